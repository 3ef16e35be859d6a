/*
 * Builds a fixed-size dialog showing the program name, a one-line description and an OK button
 * that closes it. The window is centred on the primary monitor, and the constructor returns only
 * once the window has been disposed.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Окно "О программе". Работает в своём цикле событий на текущем дисплее, главное окно при этом
 * остаётся доступным.
 */
public class AboutHuEditor {

	private Shell shell;

	public AboutHuEditor() {
		// Display.getCurrent() is null off the UI thread, so this must be constructed on the
		// thread that owns the display.
		Display display = Display.getCurrent();
		shell = new Shell(display, SWT.BORDER | SWT.TITLE | SWT.CLOSE);
		shell.setText("About huEditor");
		shell.setLayout(new GridLayout(1, false));

		Label nameLabel = new Label(shell, SWT.NONE);
		nameLabel.setText("huEditor");
		Label textLabel = new Label(shell, SWT.NONE);
		textLabel.setText("Views and edits the graphics, bytes, melodies and animations of a phone's flash image.");

		Button okButton = new Button(shell, SWT.FLAT);
		okButton.setText("OK");
		okButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.GRAB_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});

		// Packing first gives the shell its real size, which the centring below needs; e.g. a
		// 400-pixel-wide shell on a 1920-pixel monitor lands at x = 760.
		shell.pack();
		shell.setLocation((display.getPrimaryMonitor().getBounds().width-shell.getSize().x)/2, (display.getPrimaryMonitor().getBounds().height-shell.getSize().y)/2);
		shell.open();
		// Closing the shell, by OK or the title bar, disposes it and ends this loop.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
