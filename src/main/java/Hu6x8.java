/*
 * Opens a small launcher window with two buttons, one creating a HuEditor and one a HuFlasher,
 * both on the launcher's own Display. The constructor runs the event loop until the window is
 * disposed and then disposes the Display, so it returns only when the launcher closes.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Hu6x8 {
    
    private Shell shell;
    /**
     * Created in the field initializer, which runs before the constructor body, so the shell below
     * can use it.
     */
    private Display display = new Display();
    private Button binExplorer;
    private Button huFlash;
    
    public Hu6x8() {
        shell = new Shell(display, SWT.BORDER | SWT.MAX | SWT.MIN);
        shell.setSize(240, 120);
        // Centers the 240 by 120 window on the primary monitor.
        shell.setLocation((display.getPrimaryMonitor().getBounds().width-240)/2,(display.getPrimaryMonitor().getBounds().height-120)/2);
        shell.setText("hu6x8");
        // Two columns, so the buttons sit side by side, each filling its cell.
        GridLayout mainLayout = new GridLayout(2, false);
        shell.setLayout(mainLayout);
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
            }
        });
        
        createButton();
        
        shell.open();
        
        while(!shell.isDisposed()) { 
            if (!Display.getCurrent().readAndDispatch()) { 
                Display.getCurrent().sleep(); 
            } 
        }
        display.dispose();
    }
    
    private void createButton(){
        binExplorer = new Button(shell, SWT.FLAT);
        binExplorer.setText("huEditor");
        binExplorer.setLayoutData(new GridData(GridData.FILL_BOTH));
        binExplorer.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Passes the shared Display rather than creating another one.
                new HuEditor(display);
            }
        });
        
        huFlash = new Button(shell, SWT.FLAT);
        huFlash.setText("huFlasher");
        huFlash.setLayoutData(new GridData(GridData.FILL_BOTH));
        huFlash.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                new HuFlasher(display);
            }
        });
    }
}
