/*
 * Composite that shows text in a Label; setText and setFont update both the stored field and the
 * label, and getText returns the stored text.
 */
package util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SimpleEditor extends Composite implements PaintListener {

	Composite cmp;

	String text;
	Font font;
	Label textLabel;

	public SimpleEditor(Composite parent, int style) {
		super(parent, style);
		this.cmp = parent;
		// The label is created on the parent composite, not on this one, so it sits beside this
		// control.
		textLabel = new Label(cmp, SWT.NONE);
	}

	@Override
	public void paintControl(PaintEvent e) {
	}

	public void setFont(Font font) {
		super.setFont(font);
		this.font = font;
		textLabel.setFont(font);
	}

	public void setDoubleClickEnabled(boolean state) {
	}

	public void setSelection(Object object, Object object2) {
	}

	public Object getCaretPosition() {
		return null;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		textLabel.setText(text);
	}
}
