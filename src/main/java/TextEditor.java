/*
 * Shows buf in a fixed-size Swing window holding a JHexEdit component. It then pumps the current
 * SWT display's events until the frame is hidden, so the constructor returns only after the window
 * closes.
 */
import java.awt.GridLayout;

import javax.swing.JFrame;

import org.eclipse.swt.widgets.Display;

public class TextEditor {
	
	public TextEditor(final byte[] buf) {
		JFrame frame = new JFrame("Text Editor");
		frame.getContentPane().setLayout(new GridLayout());
		frame.getContentPane().add(new JHexEdit(buf));
		frame.setResizable(false);
		frame.setLocation((Display.getCurrent().getClientArea().width-300)/2, (Display.getCurrent().getClientArea().height-300)/2);
		frame.pack();
        frame.show();
		while (frame.isVisible() ) {
			if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
		}
	}
}
