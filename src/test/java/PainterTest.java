/*
 * Opens BinPainter on small two-plane byte buffers. It clicks pixels on its canvas and saves. It
 * checks that the canvas cycles pixel colours through the two planes and that a save without edits
 * writes both planes back unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import objects.HuEditorConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PainterTest
{
  /** Clicks pixel (x, y) of the canvas at the starting zoom of 8. */
  static void clickPixel(Shell s, int x, int y)
  {
    Event e = new Event();
    e.button = 1;
    // Adding 3 puts the click inside the 8-pixel cell. For example, pixel (2, 0) is clicked at
    // (19, 3).
    e.x = x * 8 + 3;
    e.y = y * 8 + 3;
    ((Canvas)Gui.all(s, Canvas.class).get(0)).notifyListeners(SWT.MouseDown, e);
  }

  @Test
  public void clicksCyclePixelsAndSaveWritesBothPlanes()
  {
    byte[] b1 = new byte[8];
    byte[] b2 = new byte[8];
    b1[0] = 0x01;
    Gui.later(() -> {
      Shell s = Gui.shell("BinPainter");
      Button preview = (Button)Gui.all(Gui.shell("Preview"), Button.class).get(0);
      // Painting first makes the preview's current image available for the disposal check.
      s.update();
      Image shown = preview.getImage();
      // One click on an empty pixel sets only its second-plane bit, so b2[1] becomes 1. Two clicks
      // on pixel (2, 0) leave only the first-plane bit, so b1[2] becomes 1.
      clickPixel(s, 1, 0);
      assertTrue(shown.isDisposed()); // the image before the click is freed
      clickPixel(s, 2, 0);
      clickPixel(s, 2, 0);
      Gui.click(s, Button.class, "Save and close");
    });
    new Painter(b1, b2, 8, 8, 1, 1, false, new HuEditorConfig());
    assertArrayEquals(new byte[] {1, 0, 1, 0, 0, 0, 0, 0}, b1);
    assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0}, b2);
  }

  @Test
  public void unchangedSaveKeepsBothPlanes()
  {
    // These bytes mix set and clear bits in both planes, so the save must write each plane back
    // bit for bit.
    byte[] b1 = {(byte)0xF0, 0x0F, 0x55, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte)0x80};
    byte[] b2 = {(byte)0xFF, 0x3C, 0x00, (byte)0xAA, 1, 0, 3, 0, 5, 0, 7, 0, 9, 0, 11, 0};
    byte[] c1 = b1.clone();
    byte[] c2 = b2.clone();
    Gui.later(() -> Gui.click(Gui.shell("BinPainter"), Button.class, "Save and close"));
    new Painter(b1, b2, 16, 8, 1, 1, false, new HuEditorConfig());
    assertArrayEquals(c1, b1);
    assertArrayEquals(c2, b2);
  }
}
