/*
 * Checks ExportData and ImportData together. The first test exports a whole config with two
 * presets and imports it into a zeroed buffer. The second edits one pixel of an exported BMP and
 * imports it back. The third runs a custom region export and import through the dialogs. Each
 * import target starts zeroed, so any byte outside the exported blocks must stay zero.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import objects.ExportData;
import objects.HuEditorConfig;
import objects.ImportData;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

public class DataTest
{
  private static HuEditorConfig config(String name, int address)
  {
    HuEditorConfig config = new HuEditorConfig();
    // The list mirrors one image preset: a name, four numbers and an address, taken as they stand.
    ArrayList preset = new ArrayList(Arrays.asList(new Object[] {name, 8, 8, 1, 1, address}));
    config.imagePresetList.add(preset);
    return config;
  }

  /** Where an import writes: the bytes of the exported blocks, and nothing else. */
  private static byte[] exported(byte[] buf, int[] blocks)
  {
    // A zeroed copy, so bytes outside the blocks are expected to be zero.
    byte[] expected = new byte[buf.length];
    // Blocks come in start, length pairs; e.g. {100, 128} copies buf[100] to buf[227].
    for (int i = 0; i < blocks.length; i += 2)
      System.arraycopy(buf, blocks[i], expected, blocks[i], blocks[i + 1]);
    return expected;
  }

  @Test
  public void exportThenImportGivesBackTheImage()
  {
    // Creates the display that the SWT image code needs.
    Gui.display();
    byte[] buf = new byte[200000];
    // The fixed seed gives the same bytes on every run.
    new Random(1).nextBytes(buf);
    HuEditorConfig config = config("Symbols", 1000);
    // Borrows the preset from a second config, so that one list holds both presets.
    config.imagePresetList.add(config("Logo", 20000).imagePresetList.get(0));
    ExportData.exportData(config, buf);
    byte[] buf2 = new byte[buf.length];
    ImportData.importData(config, buf2);
    // Symbols: Eng, Rus and _3; Logo: three logos of two planes, the second 3072 bytes on
    assertArrayEquals(exported(buf, new int[] {1000, 1824, 3336, 1312, 2968, 352, 20000, 3072, 23072, 3072}), buf2);
  }

  @Test
  public void aPixelEditedInTheBmpChangesJustItsBits()
  {
    Gui.display();
    // A zeroed image, so after the import only the edited pixel can leave a set bit.
    byte[] buf = new byte[30000];
    HuEditorConfig config = config("Logo", 20000);
    ExportData.exportData(config, buf);
    ImageLoader loader = new ImageLoader();
    ImageData data = loader.load("saved/Logo_2.bmp")[0];
    // pixel (9, 3) of logo 2 from white (3) to 84 gray (1): its bit in the first plane only
    data.setPixel(9, 3, data.palette.getPixel(new RGB(84, 84, 84)));
    loader.save("saved/Logo_2.bmp", SWT.IMAGE_BMP);
    ImportData.importData(config, buf);
    byte[] expected = new byte[buf.length];
    expected[21024 + 9] = 0x08;
    assertArrayEquals(expected, buf);
  }

  @Test
  public void customExportThenImportOfARegion() throws Exception
  {
    final File bmp = new File("region.bmp").getAbsoluteFile();
    // Deleted so that the export must write it anew.
    bmp.delete();
    byte[] buf = new byte[5000];
    new Random(2).nextBytes(buf);
    // both dialogs: the region, then the file
    Runnable region = () -> {
      Shell s = Gui.shell("");
      fill(s, new String[] {"100", "64", "16", "2", "1"});
      // Started before Ok is clicked, because the click opens the file dialog and blocks.
      Gui.fileDialog(bmp.getPath());
      Gui.click(s, Button.class, "Ok");
    };
    Gui.later(region);
    ExportData.customExportData(Gui.display(), new HuEditorConfig(), buf);
    byte[] buf2 = new byte[buf.length];
    Gui.later(region);
    ImportData.customImportData(Gui.display(), buf2);
    // Only the 128 bytes from offset 100 come back.
    assertArrayEquals(exported(buf, new int[] {100, 128}), buf2);
  }

  private static void fill(Shell s, String[] values)
  {
    // Gui.all returns fields in creation order, so the i-th value goes into the i-th Text.
    for (int i = 0; i < values.length; i++)
      ((Text)Gui.all(s, Text.class).get(i)).setText(values[i]);
  }
}
