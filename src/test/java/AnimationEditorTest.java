/*
 * Opens AnimationEditor twice on Gui.image(), using Gui.later to act inside the editor's own event
 * loop. The first run checks both table rows, saves to files, has a too-long file refused and a
 * short one accepted, and then cancels, after which buf must be unchanged. The second run loads
 * the short file into row 2 and presses OK, and only those three bytes may change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import objects.AnimationDescription;
import objects.HuEditorConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

public class AnimationEditorTest
{
  /**
   * A bar follows every column, so an empty file-name column ends the row in two bars.
   */
  static String row(TableItem item)
  {
    String s = "";
    for (int i = 0; i < item.getParent().getColumnCount(); i++) s += item.getText(i) + "|";
    return s;
  }

  /** Double-clicks a row and answers the file dialog with path, and the error box if there is one. */
  static void loadRow(Table table, int index, String path, boolean refused)
  {
    table.setSelection(index);
    // The answers are started on another thread before the event fires, because the dialog blocks
    // this thread until it is answered.
    Gui.fileDialog(path);
    if (refused) Gui.messageBox();
    table.notifyListeners(SWT.DefaultSelection, new Event());
  }

  private static HuEditorConfig config(byte[] buf)
  {
    HuEditorConfig config = new HuEditorConfig();
    // The two entries sit 40 bytes apart, where Gui.image writes them.
    config.animationList.add(new AnimationDescription(0x22000, buf));
    config.animationList.add(new AnimationDescription(0x22028, buf));
    return config;
  }

  @Test
  public void tableSaveToFilesAndLoadOnOkOnly() throws Exception
  {
    final byte[] buf = Gui.image();
    final byte[] original = buf.clone();
    final File file = new File("frames.bin").getAbsoluteFile();
    final File tooLong = new File("long.bin").getAbsoluteFile();
    Files.write(file.toPath(), new byte[] {9, 8, 7});
    // One byte more than the 48 the first animation holds, from 0x23000 to 0x23030.
    Files.write(tooLong.toPath(), new byte[49]);
    // Deleted so that the check below reads a file written by this run.
    new File("saved/1_0x23000").delete();
    final HuEditorConfig config = config(buf);
    Gui.later(() -> {
      Shell s = Gui.shell("AnimationEditor");
      Table table = (Table)Gui.all(s, Table.class).get(0);
      assertEquals("1|0x22000|0x23000|0x3 = 3|0x64 = 100|0x1f4 = 500|0x10 = 16|0x8 = 8||", row(table.getItem(0)));
      assertEquals("2|0x22028|0x23100|0xc8 = 200|0x32 = 50|0x0 = 0|0x8 = 8|0x8 = 8||", row(table.getItem(1)));
      Gui.click(s, Button.class, "Save to files");
      loadRow(table, 0, tooLong.getPath(), true);
      assertEquals("", table.getItem(0).getText(8));
      loadRow(table, 0, file.getPath(), false);
      assertEquals("frames.bin", table.getItem(0).getText(8));
      Gui.click(s, Button.class, "Отмена");
    });
    // Blocks until the scheduled block above clicks Cancel.
    new AnimationEditor(Gui.display(), buf, config);
    // Cancel leaves buf as it was, even though frames.bin had been accepted for row 1.
    assertArrayEquals(original, buf);
    assertArrayEquals(Arrays.copyOfRange(buf, 0x23000, 0x23030), Files.readAllBytes(new File("saved/1_0x23000").toPath()));
    assertArrayEquals(Arrays.copyOfRange(buf, 0x23100, 0x23740), Files.readAllBytes(new File("saved/2_0x23100").toPath()));

    Gui.later(() -> {
      Shell s = Gui.shell("AnimationEditor");
      loadRow((Table)Gui.all(s, Table.class).get(0), 1, file.getPath(), false);
      Gui.click(s, Button.class, "OK");
    });
    new AnimationEditor(Gui.display(), buf, config);
    // The second row's data starts at 0x23100, so the three file bytes land there.
    original[0x23100] = 9; original[0x23101] = 8; original[0x23102] = 7;
    assertArrayEquals(original, buf);
  }
}
