import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives the windows, which run their own event loops: work is scheduled on the display first,
 * widgets are found by type and text, and selections are fired on them.
 */
public class Gui
{
  public static Display display()
  {
    // Reuses this thread's display if it has one, so every test shares it.
    return Display.getCurrent() != null ? Display.getCurrent() : new Display();
  }

  /** Runs r in the event loop of the window that the caller opens next. */
  public static void later(Runnable r)
  {
    // The 300 ms delay lets the caller's window open first. The runnable can only run once that
    // window's event loop is dispatching.
    display().timerExec(300, r);
  }

  public static Shell shell(String text)
  {
    Shell[] shells = Display.getCurrent().getShells();
    // Searched newest first, so the latest matching window wins. An empty text matches any visible
    // shell.
    for (int i = shells.length - 1; i >= 0; i--)
      if (!shells[i].isDisposed() && shells[i].isVisible() && shells[i].getText().startsWith(text)) return shells[i];
    throw new AssertionError("no window " + text);
  }

  /** The controls of a type in a window, in the order they were made. */
  public static Vector all(Composite parent, Class type)
  {
    Vector result = new Vector();
    Control[] children = parent.getChildren();
    for (int i = 0; i < children.length; i++)
    {
      if (type.isInstance(children[i])) result.add(children[i]);
      // Depth first, so controls inside Groups and Composites come in creation order.
      if (children[i] instanceof Composite) result.addAll(all((Composite)children[i], type));
    }
    return result;
  }

  public static Widget find(Composite parent, Class type, String text)
  {
    Vector v = all(parent, type);
    for (int i = 0; i < v.size(); i++)
      if (text.equals(text((Widget)v.get(i)))) return (Widget)v.get(i);
    throw new AssertionError("no " + type.getSimpleName() + " " + text);
  }

  public static String text(Widget w)
  {
    try
    {
      // Reflection is used because Widget itself has no getText. Widgets without it give null and
      // never match.
      return (String)w.getClass().getMethod("getText").invoke(w);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public static void click(Composite parent, Class type, String text)
  {
    select(find(parent, type, text));
  }

  public static void select(Widget w)
  {
    w.notifyListeners(SWT.Selection, new Event());
  }

  public static void key(Widget w, int keyCode)
  {
    Event e = new Event();
    e.keyCode = keyCode;
    w.notifyListeners(SWT.KeyDown, e);
  }

  /** Fills the next native file dialog with path, from another thread, through xdotool. */
  public static void fileDialog(String path)
  {
    dialog("^(Open|Save|Load) file$", path);
  }

  /** The dialog's window; a message box has no title, so it is the small untitled window. */
  private static String window(String title) throws Exception
  {
    // "^$" matches only untitled windows.
    String[] ids = xdotool("search", "--onlyvisible", "--name", title == null ? "^$" : title).trim().split("\n");
    for (int i = 0; i < ids.length; i++)
    {
      String geometry = xdotool("getwindowgeometry", ids[i]);
      // Untitled windows of 1x1 or 1280x1024 are skipped. The first other untitled window is taken
      // as the message box.
      if (!ids[i].isEmpty() && (title != null || !(geometry.contains(" 1x1") || geometry.contains(" 1280x1024")))) return ids[i];
    }
    // An empty id means not found yet, so dialog() keeps polling.
    return "";
  }

  /** Answers the next message box with Return, from another thread. */
  public static void messageBox()
  {
    dialog(null, null);
  }

  /**
   * Answers the next native dialog whose title matches: types text, if any, into its location
   * field, then presses Return.
   */
  public static void dialog(final String title, final String text)
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          String id = "";
          // Polls every 100 ms, at most 100 times, about 10 seconds in all.
          for (int i = 0; i < 100 && id.isEmpty(); i++)
          {
            Thread.sleep(100);
            id = window(title);
          }
          xdotool("windowfocus", "--sync", id);
          Thread.sleep(300);
          if (text != null)
          {
            // ctrl+l opens the location field and ctrl+a selects its contents, so the typed text
            // replaces them.
            xdotool("key", "--window", id, "ctrl+l");
            Thread.sleep(300);
            xdotool("key", "--window", id, "ctrl+a");
            xdotool("type", "--window", id, text);
            Thread.sleep(300);
          }
          xdotool("key", "--window", id, "Return");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }.start();
  }

  private static String xdotool(String... args) throws Exception
  {
    String[] command = new String[args.length + 1];
    command[0] = "xdotool";
    System.arraycopy(args, 0, command, 1, args.length);
    Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Output is read before waitFor so that a full pipe cannot stall the child process.
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  public static Object field(Object o, String name) throws Exception
  {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  public static void putLong(byte[] buf, int addr, int value)
  {
    // Little-endian: 0x20000 is written as 00 00 02 00.
    for (int i = 0; i < 4; i++) buf[addr + i] = (byte)(value >> (8 * i));
  }

  /**
   * A flash image with its .cfg: two image presets, three melodies from 0x20000 (the first one
   * referenced at 0x21000 with its length after it) and a table of two animations at 0x22000.
   */
  public static byte[] image()
  {
    byte[] buf = new byte[0x30000];
    System.arraycopy("MThd".getBytes(), 0, buf, 0x20000, 4);
    System.arraycopy("cmid".getBytes(), 0, buf, 0x20040, 4);
    System.arraycopy("MThd".getBytes(), 0, buf, 0x200A0, 4);
    putLong(buf, 0x21000, 0x20000);
    putLong(buf, 0x21004, 0x40);
    int[][] animations = {{0x23000, 100, 3, 500, 16, 8}, {0x23100, 50, 200, 0, 8, 8}};
    for (int i = 0; i < animations.length; i++)
    {
      // Entries are 40 bytes apart: 0x22000 and 0x22028.
      int a = 0x22000 + 40 * i;
      putLong(buf, a, animations[i][0]);
      putLong(buf, a + 4, animations[i][1]);
      buf[a + 8] = (byte)animations[i][2];
      putLong(buf, a + 12, animations[i][3]);
      putLong(buf, a + 28, animations[i][4]);
      putLong(buf, a + 32, animations[i][5]);
    }
    // Bytes 0x23000..0x236A4 get the pattern i*3+1, so saved and copied data is not uniform.
    for (int i = 0; i < 1700; i++) buf[0x23000 + i] = (byte)(i * 3 + 1);
    return buf;
  }

  /** Writes image() as dir/rom.bin with its rom.cfg; returns the .bin. */
  public static File writeImage(File dir) throws Exception
  {
    File bin = new File(dir, "rom.bin").getAbsoluteFile();
    Files.write(bin.toPath(), image());
    // The cfg matches image(): melodies from 0x20000 and two animations at 0x22000.
    Files.writeString(new File(dir, "rom.cfg").toPath(),
        "ImagePreset2=Logo, 128, 64, 2, 2, 0x18000\nImagePreset1=Frames, 16, 8, 1, 1, 0x10000\n" +
        "MelodyPreset1=Ring, 0x20000\nMelodyData=0x20000, 0x20100\nAnimationData=0x22000, 2\n");
    return bin;
  }
}
