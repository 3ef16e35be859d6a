/*
 * Drives the SWT hex editor HexEditor_2 over a 60-byte buffer from work queued with Gui.later,
 * which finds the editor's "TextEditor" shell once it is open. Each constructor call returns only
 * after that shell closes, so the checks after it see the buffer as the session left it. The first
 * session ends with Ok and keeps one typed byte. The second session is closed through the window,
 * and its typed byte does not survive.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class HexEditor2Test
{
  static void type(Shell s, String text)
  {
    // Keys go to the first TableCursor of the shell; each character becomes a KeyDown event that
    // carries only that character.
    TableCursor cursor = (TableCursor)Gui.all(s, TableCursor.class).get(0);
    for (int i = 0; i < text.length(); i++)
    {
      Event e = new Event();
      e.character = text.charAt(i);
      cursor.notifyListeners(SWT.KeyDown, e);
    }
  }

  static String status(Shell s)
  {
    return ((Label)Gui.all(s, Label.class).get(0)).getText();
  }

  @Test
  public void typingFindRestoreAndOk()
  {
    final byte[] buf = new byte[60];
    buf[40] = 'X'; buf[41] = 'Y';
    final byte[] original = buf.clone();
    Gui.later(() -> {
      Shell s = Gui.shell("TextEditor");
      type(s, "AB");
      // Typing writes into buf at once, before Ok, starting at offset 0.
      assertEquals('A', buf[0]);
      assertEquals('B', buf[1]);
      ((Text)Gui.all(s, Text.class).get(0)).setText("XY");
      Gui.click(s, Button.class, "Find");
      // The search text is matched against the bytes, so "XY" is found at offset 40, where buf[40]
      // and buf[41] were set.
      assertEquals("Adress: 40", status(s));
      ((Text)Gui.all(s, Text.class).get(0)).setText("XZ");
      Gui.click(s, Button.class, "Find");
      assertEquals("Not finded", status(s));
      // Restore undoes the typed "AB", and since buf is the array edited in place, it equals the
      // kept copy again.
      Gui.click(s, Button.class, "Restore");
      assertArrayEquals(original, buf);
      // the cursor stands where XY was found
      type(s, "C");
      Gui.click(s, Button.class, "Ok");
    });
    new HexEditor_2(buf, Gui.display());
    // "C" was typed at offset 40, so the kept copy is patched there before the comparison.
    original[40] = 'C';
    assertArrayEquals(original, buf);

    Gui.later(() -> {
      Shell s = Gui.shell("TextEditor");
      type(s, "D");
      s.close();
    });
    new HexEditor_2(buf, Gui.display());
    // Closing the shell rather than pressing Ok leaves buf as the first session saved it, although
    // typing "D" wrote into it during the session.
    assertArrayEquals(original, buf);
  }
}
