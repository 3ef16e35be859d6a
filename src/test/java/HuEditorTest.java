/*
 * Drives the SWT window huEditor end to end. Each test loads a generated image through LOAD, works
 * on the window inside a Gui.later callback, and then closes it. Because the constructor returns
 * only after the shell closes, the checks on the editor's private fields config and buf run after
 * every edit is done. Together the tests cover frame navigation and the input filters, the
 * painter, the melody editor, saving, the about window, layout, and flashing. Flashing goes to a
 * PhoneStandIn whose port name differs from the ones used in other test classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Consumer;

import objects.AnimationDescription;
import objects.HuEditorConfig;
import objects.MelodyDescription;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import flash.PhoneStandIn;

public class HuEditorTest
{
  /** Opens huEditor, loads the test image through LOAD, runs work on its window and closes it. */
  static HuEditor open(final File bin, final Consumer<Shell> work)
  {
    // The callback runs once the "huEditor" shell exists. It sets up the file dialog answer before
    // LOAD is clicked, so LOAD reads the given image.
    Gui.later(() -> {
      Shell s = Gui.shell("huEditor");
      Gui.fileDialog(bin.getPath());
      Gui.click(s, Button.class, "LOAD");
      work.accept(s);
      s.close();
    });
    // This blocks until the queued work closes the shell, and then hands back the editor for field
    // checks.
    return new HuEditor(Gui.display());
  }

  static File image() throws Exception
  {
    return Gui.writeImage(Files.createTempDirectory("image").toFile());
  }

  static Text text(Shell s, int index)
  {
    return (Text)Gui.all(s, Text.class).get(index);
  }

  /** The frame buttons, which show their address as tooltip. */
  static Vector frames(Shell s)
  {
    // Only frame buttons carry a tooltip, so this filter skips LOAD, NEXT and the other plain
    // buttons.
    Vector frames = new Vector();
    Vector buttons = Gui.all(s, Button.class);
    for (int i = 0; i < buttons.size(); i++)
      if (((Button)buttons.get(i)).getToolTipText() != null) frames.add(buttons.get(i));
    return frames;
  }

  static String frame(Shell s, int index)
  {
    return ((Button)frames(s).get(index)).getToolTipText();
  }

  static boolean allowed(Text t, int keyCode)
  {
    // A Verify event with one typed character. The listeners clear doit to reject it, so doit
    // tells whether the field accepts that character.
    Event e = new Event();
    e.keyCode = keyCode;
    e.text = String.valueOf((char)keyCode);
    t.notifyListeners(SWT.Verify, e);
    return e.doit;
  }

  static void enter(Text t, String value)
  {
    t.setText(value);
    // The new value takes effect on Enter, not on setText alone.
    Gui.key(t, SWT.CR);
  }

  @Test
  public void loadParsesTheCfgAndTheButtonsNavigate() throws Exception
  {
    HuEditor editor = open(image(), s -> {
      assertEquals("HuEditor - ", s.getText().substring(0, 11));
      assertArrayEquals(new String[] {"Frames", "Logo"}, ((Combo)Gui.all(s, Combo.class).get(0)).getItems());
      // Text 1 holds the start address in decimal, text 2 holds the same address in hex, and text
      // 3 holds the frame width.
      Text adr = text(s, 1);
      assertEquals("65536", adr.getText());
      assertEquals("10000", text(s, 2).getText());
      // At the starting 16x8 size a frame takes 16x8/8 = 16 bytes, so frame 1 starts at 65536 + 16
      // = 65552.
      assertEquals("65536 = 0x10000", frame(s, 0));
      assertEquals("65552 = 0x10010", frame(s, 1));
      // NEXT moves by one page, that is, the number of frame buttons times the 16 bytes of a
      // frame. SHIFT and BACK SHIFT move by 8 bytes.
      int page = frames(s).size() * 16;
      Gui.click(s, Button.class, "NEXT");
      assertEquals(String.valueOf(65536 + page), adr.getText());
      Gui.click(s, Button.class, "PREV");
      assertEquals("65536", adr.getText());
      Gui.click(s, Button.class, "SHIFT");
      assertEquals("65544", adr.getText());
      Gui.click(s, Button.class, "BACK SHIFT");
      assertEquals("65536", adr.getText());
      enter(adr, "70000");
      // An address typed in decimal is shown again in the tooltip with its hex form: 70000 =
      // 0x11170.
      assertEquals("70000 = 0x11170", frame(s, 0));
      enter(text(s, 2), "10000");
      // The hex field "10000" sets the decimal address back to 65536.
      assertEquals("65536", adr.getText());
      assertEquals("65536 = 0x10000", frame(s, 0));
      enter(text(s, 3), "35");
      // Width 35 is stored as 32, so a frame is now 32x8/8 = 32 bytes and frame 1 starts at 65536
      // + 32 = 65568.
      assertEquals("32", text(s, 3).getText());
      assertEquals("65568 = 0x10020", frame(s, 1));
      enter(text(s, 3), ""); // a cleared width keeps the last one
      assertEquals("32", text(s, 3).getText());
      assertEquals("65568 = 0x10020", frame(s, 1));
      // The address field takes decimal digits only, the hex field also takes a to f, and the
      // width field rejects a sign.
      assertTrue(allowed(adr, '7'));
      assertFalse(allowed(adr, 'a'));
      assertFalse(allowed(text(s, 3), '-'));
      assertTrue(allowed(text(s, 2), 'f'));
      assertFalse(allowed(text(s, 2), 'g'));
    });
    // The config parsed at LOAD is read from the editor's private field after the window has
    // closed.
    HuEditorConfig config = (HuEditorConfig)Gui.field(editor, "config");
    assertEquals(3, config.melodyList.size());
    MelodyDescription ring = (MelodyDescription)config.melodyList.get(0);
    assertEquals("Ring", ring.description);
    assertEquals(0x21004, ring.length_ref);
    assertEquals("pmd", ((MelodyDescription)config.melodyList.get(1)).type);
    assertEquals(0x61, ((MelodyDescription)config.melodyList.get(2)).length);
    assertEquals(2, config.animationList.size());
    assertEquals(0x23100, ((AnimationDescription)config.animationList.get(1)).anim_adr);
  }

  @Test
  public void twoLayersOpenThePainterAndSaveWritesTheImage() throws Exception
  {
    final File saved = new File("saved-image.bin").getAbsoluteFile();
    HuEditor editor = open(image(), s -> {
      // This is queued before the frame clicks: the second frame click opens the BinPainter, and
      // the queued work edits it and closes it.
      Gui.later(() -> {
        Shell painter = Gui.shell("BinPainter");
        PainterTest.clickPixel(painter, 0, 0);
        Gui.click(painter, Button.class, "Save and close");
      });
      // Selecting frame 0 and then frame 1 picks them as the first and the second layer.
      Gui.select((Button)frames(s).get(0));
      Gui.select((Button)frames(s).get(1));
      // The dialog answer must be set before SAVE, which writes the whole buffer to that path.
      Gui.fileDialog(saved.getPath());
      Gui.click(s, Button.class, "SAVE");
    });
    byte[] expected = Gui.image();
    // Frame 1 begins at 65552, so its byte 0 holds pixel (0, 0).
    expected[65552] = 1; // pixel (0, 0) to colour 2: the second layer's bit
    assertArrayEquals(expected, (byte[])Gui.field(editor, "buf"));
    assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
  }

  @Test
  public void melodyEditorSavesAndLoadsOnOkOnly() throws Exception
  {
    final File melody = new File("melody.pmd").getAbsoluteFile();
    final File tooLong = new File("long.pmd").getAbsoluteFile();
    Files.write(melody.toPath(), "cmid new".getBytes());
    Files.write(tooLong.toPath(), new byte[97]);
    // The first MusicEditor session ends with Отмена, and only the second one ends with OK, so
    // only the second one's load may reach buf.
    HuEditor editor = open(image(), s -> {
      Gui.later(() -> {
        Shell m = Gui.shell("MusicEditor");
        Table table = (Table)Gui.all(m, Table.class).get(0);
        // The columns are the row number, slot address, description, data address, length, a
        // second address, file and one more column. The rows come from the three melodies parsed
        // at LOAD.
        assertEquals("1|0x20000|Ring|0x21000|0x40 = 64|0x21004||", AnimationEditorTest.row(table.getItem(0)));
        assertEquals("2|0x20040|||0x60 = 96|0x0||", AnimationEditorTest.row(table.getItem(1)));
        assertEquals("3|0x200a0|||0x61 = 97|0x0||", AnimationEditorTest.row(table.getItem(2)));
        // Each melody is saved under saved/. The file name is built from the row's description,
        // number and, when present, data address and length. For row 2, whose description is
        // empty, this gives "null - 2.pmd".
        Gui.click(m, Button.class, "Save to files");
        // A 97-byte file does not fit row 1's 0x60 = 96 bytes and is refused, so its file column
        // stays empty.
        AnimationEditorTest.loadRow(table, 1, tooLong.getPath(), true);
        assertEquals("", table.getItem(1).getText(6));
        AnimationEditorTest.loadRow(table, 1, melody.getPath(), false);
        assertEquals("melody.pmd", table.getItem(1).getText(6));
        // Closing here must drop the melody loaded into row 1, which the final buf check at
        // 0x20040 confirms.
        Gui.click(m, Button.class, "Отмена");
      });
      Gui.click(s, Button.class, "Melody editor");
      Gui.later(() -> {
        Shell m = Gui.shell("MusicEditor");
        // Row 2 is 0x61 = 97 bytes long, so the 8-byte file fits.
        AnimationEditorTest.loadRow((Table)Gui.all(m, Table.class).get(0), 2, melody.getPath(), false);
        Gui.click(m, Button.class, "OK");
      });
      Gui.click(s, Button.class, "Melody editor");
    });
    byte[] expected = Gui.image();
    // The saved files hold exactly each row's bytes from the image: 0x40 bytes from 0x20000 and
    // 0x60 bytes from 0x20040.
    assertArrayEquals(Arrays.copyOfRange(expected, 0x20000, 0x20040), Files.readAllBytes(new File("saved/Ring - 1_0x21000_0x40.mid").toPath()));
    assertArrayEquals(Arrays.copyOfRange(expected, 0x20040, 0x200A0), Files.readAllBytes(new File("saved/null - 2.pmd").toPath()));
    // The loaded melody fills the start of row 2's slot, and the rest of the slot, up to 0x200A0 +
    // 0x61 = 0x20101, is cleared.
    System.arraycopy("cmid new".getBytes(), 0, expected, 0x200A0, 8);
    Arrays.fill(expected, 0x200A8, 0x20101, (byte)0);
    assertArrayEquals(expected, (byte[])Gui.field(editor, "buf"));
  }

  @Test
  public void atButtonOpensTheAboutWindow() throws Exception
  {
    open(image(), s -> {
      // A one-element array lets the callback pass the label text back out of the lambda.
      final String[] shown = new String[1];
      Gui.later(() -> {
        Shell about = Gui.shell("About huEditor");
        shown[0] = ((Label)Gui.all(about, Label.class).get(0)).getText();
        Gui.click(about, Button.class, "OK");
      });
      Gui.click(s, Button.class, "@");
      assertEquals("huEditor", shown[0]);
      // After OK, no shell with the about title is left open on the display.
      for (Shell shell : s.getDisplay().getShells()) assertFalse(shell.getText().equals("About huEditor"));
    });
  }

  /** Every frame button of the page lies whole inside the frame area. */
  static void assertFramesShown(Shell s)
  {
    Vector frames = frames(s);
    // The frame area is the grandparent of a frame button.
    Composite area = ((Button)frames.get(0)).getParent().getParent();
    for (int i = 0; i < frames.size(); i++)
    {
      Button frame = (Button)frames.get(i);
      // Each button's bounds are mapped into the area's coordinates. The rectangle is whole inside
      // the client area exactly when its intersection with that area equals the rectangle itself.
      Rectangle r = s.getDisplay().map(frame.getParent(), area, frame.getBounds());
      assertEquals(frame.getToolTipText(), r, area.getClientArea().intersection(r));
    }
  }

  @Test
  public void everyFrameOfAPageIsShownAtTheOpeningSize() throws Exception
  {
    open(image(), s -> {
      assertFramesShown(s); // 16x8
      Combo preset = (Combo)Gui.all(s, Combo.class).get(0);
      // Preset 1 is Logo. It moves the start address to 98304 and makes the frames larger, so the
      // layout check is repeated at that size.
      preset.select(1);
      Gui.select(preset);
      assertEquals("98304 = 0x18000", frame(s, 0)); // Logo, 128x64
      assertFramesShown(s);
    });
  }

  /** Presses the flash button and runs the display until the flashing status shows a result. */
  static String flash(Shell s, Button flash)
  {
    ((Label)Gui.all(s, Label.class).lastElement()).setText("");
    Gui.select(flash);
    // This pumps the display itself for up to 60 seconds, because flashing reports back through UI
    // events.
    long end = System.currentTimeMillis() + 60000;
    String status = "";
    while (System.currentTimeMillis() < end)
    {
      if (!s.getDisplay().readAndDispatch())
      {
        // The status is read only when no event is waiting. An empty string or any other text
        // keeps the loop going until a finished or error line appears.
        status = ((Label)Gui.all(s, Label.class).lastElement()).getText();
        if (status.startsWith("Flashing finished") || status.startsWith("Error")) return status;
        s.getDisplay().sleep();
      }
    }
    return "no result: " + status;
  }

  /** Edits frame 0 alone in the Painter: one click on pixel (x, y) sets its bit. */
  static void editFrame(Shell s, final int x, final int y)
  {
    Gui.later(() -> {
      Shell painter = Gui.shell("BinPainter");
      PainterTest.clickPixel(painter, x, y);
      Gui.click(painter, Button.class, "Save and close");
    });
    // Selecting frame 0 twice picks it as both layers. A single click on pixel (x, y) sets bit y
    // of byte x, so (3, 1) gives 0x02 at 65536 + 3.
    Gui.select((Button)frames(s).get(0));
    Gui.select((Button)frames(s).get(0));
  }

  @Test
  public void updatePhoneWritesTheChangedSectorsToThePhone() throws Exception
  {
    final File bin = image();
    // The phone starts with the unedited image, so only the editor's changes can make its flash
    // differ.
    final PhoneStandIn phone = new PhoneStandIn(Gui.image(), "/dev/ttyS83");
    try
    {
      open(bin, s -> {
        editFrame(s, 3, 1);
        Button flash = (Button)Gui.find(s, Button.class, "Update phone");
        assertEquals("", ((Combo)Gui.all(s, Combo.class).get(1)).getText()); // no port is shown until one is picked
        // Without a chosen port, flashing stops with an error and re-enables the button.
        assertEquals("Error: no COM port", flash(s, flash));
        assertTrue(flash.getEnabled());
      });
      // The image is loaded fresh, so the same edit is made again before the port is chosen.
      open(bin, s -> {
        editFrame(s, 3, 1);
        Button flash = (Button)Gui.find(s, Button.class, "Update phone");
        Combo port = (Combo)Gui.all(s, Combo.class).get(1);
        port.select(port.indexOf(phone.port));
        Gui.select(port);
        assertEquals("Flashing finished", flash(s, flash));
        assertTrue(flash.getEnabled());
        // the flashing status bar stays until the next edit brings back the editing one
        Gui.select((Button)frames(s).get(0));
        // One frame click brings back the editing status, which asks for the second layer.
        assertEquals("First layer at adress - 65536. Select second layer ", ((Label)Gui.all(s, Label.class).lastElement()).getText());
      });
      // A flash leaves rom_changed.bin and rom_changed.cfg next to the loaded image, and the phone
      // must end up holding exactly that changed image.
      byte[] changed = Files.readAllBytes(new File(bin.getParentFile(), "rom_changed.bin").toPath());
      assertEquals(0x02, changed[65536 + 3]);
      assertArrayEquals(changed, phone.flash());
      assertTrue(new File(bin.getParentFile(), "rom_changed.cfg").exists());
    }
    finally
    {
      // The phone's script process is stopped even when an assertion fails.
      phone.stop();
    }
  }
}
