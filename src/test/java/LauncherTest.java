/*
 * Runs Starter.main on the test thread and steers its launcher window "hu6x8" from a helper
 * thread. Each launcher button must open its window on the launcher's own display.
 */
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class LauncherTest
{
  @Test
  public void eachButtonOpensItsWindowOnTheSameDisplay() throws Exception
  {
    // The launcher reads huFlasher.cfg from the working directory, so the project's copy is placed
    // there.
    Files.copy(new File(System.getProperty("basedir"), "huFlasher.cfg").toPath(), new File("huFlasher.cfg").toPath(),
               java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    // Any display left on this thread is disposed, so Starter creates a new display here.
    if (Display.getCurrent() != null) Display.getCurrent().dispose();
    final Thread main = Thread.currentThread();
    final String[] opened = new String[2];
    // The launcher makes its own display: the work is handed to it once it is there
    new Thread()
    {
      public void run()
      {
        Display d = null;
        while (d == null) d = Display.findDisplay(main);
        final Display display = d;
        display.asyncExec(() -> {
          Shell launcher = Gui.shell("hu6x8");
          // The timer is armed before the click, because the click only returns after the opened
          // window closes, and the timer is what closes it.
          display.timerExec(300, () -> {
            Shell editor = Gui.shell("huEditor");
            assertSame(display, editor.getDisplay());
            opened[0] = editor.getText();
            editor.close();
          });
          Gui.click(launcher, Button.class, "huEditor");
          display.timerExec(300, () -> {
            Shell flasher = Gui.shell("huFlasher");
            opened[1] = flasher.getText();
            flasher.close();
          });
          Gui.click(launcher, Button.class, "huFlasher");
          launcher.close();
        });
      }
    }.start();
    Starter.main(new String[0]);
    // Both windows must have opened, in the order the buttons were clicked.
    org.junit.Assert.assertArrayEquals(new String[] {"huEditor", "huFlasher"}, opened);
  }
}
