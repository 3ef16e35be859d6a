/*
 * Drives the SWT window huFlasher. It reads melody presets from a written huFlasher.cfg for the
 * firmware v1.bin and lists them in a table sorted by address. The test loads melodies into rows,
 * refuses a file that does not fit, and round-trips the rows through Save All, RestoreAll and Load
 * All. It then flashes to a PhoneStandIn and checks both the stored sector and the phone's final
 * flash.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import objects.HuFlasherConfigTest;
import objects.VersionPreset;
import objects.VersionPresetSector;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Test;

import flash.PhoneStandIn;

public class HuFlasherTest
{
  static String memory(Shell s)
  {
    // Label 2 shows the used-memory line.
    return ((Label)Gui.all(s, Label.class).get(2)).getText().trim();
  }

  @Test
  public void loadsMelodiesSavesRestoresAndFlashesThem() throws Exception
  {
    final byte[] firmware = HuFlasherConfigTest.firmware();
    Files.write(new File("v1.bin").toPath(), firmware);
    // Each line after the first gives a preset's name and slot address for version v1.
    Files.writeString(new File("huFlasher.cfg").toPath(), "VersionPreset1=v1\nv1_MelodyPreset1=Intro, 0x20100\nv1_MelodyPreset2=Alarm, 0x10040\n");
    final File melody = new File("melody.mid").getAbsoluteFile();
    final File tooLong = new File("huge.mid").getAbsoluteFile();
    Files.write(melody.toPath(), "MThd tune".getBytes());
    Files.write(tooLong.toPath(), new byte[HuFlasher.MAX_MEMORY]);
    // Deleting the saved file first means that reading it at the end proves this run wrote it.
    new File("saved/Alarm - melody.mid").delete();
    final PhoneStandIn phone = new PhoneStandIn(firmware, "/dev/ttyS84");
    try
    {
      Gui.later(() -> {
        Shell s = Gui.shell("huFlasher");
        Table table = (Table)Gui.all(s, Table.class).get(0);
        // Alarm's slot at 0x10040 comes before Intro's at 0x20100, although the config lists Intro
        // first.
        assertEquals("1|Alarm|0x10040|0x0 = 0||", AnimationEditorTest.row(table.getItem(0)));
        assertEquals("2|Intro|0x20100|0x0 = 0||", AnimationEditorTest.row(table.getItem(1)));
        assertEquals("Used memory: 0 of 1048576", memory(s));
        AnimationEditorTest.loadRow(table, 0, melody.getPath(), false);
        assertEquals("1|Alarm|0x10040|0x9 = 9|melody.mid|", AnimationEditorTest.row(table.getItem(0)));
        // The 9-byte file counts fully toward used memory.
        assertEquals("Used memory: 9 of 1048576", memory(s));
        // A file of MAX_MEMORY bytes is refused, and row 2 keeps its empty state.
        AnimationEditorTest.loadRow(table, 1, tooLong.getPath(), true);
        assertEquals("2|Intro|0x20100|0x0 = 0||", AnimationEditorTest.row(table.getItem(1)));
        Gui.click(s, Button.class, "Save All");
        Gui.click(s, Button.class, "RestoreAll");
        // RestoreAll empties row 1 again and sets used memory back to 0. Load All then brings back
        // the file kept by Save All.
        assertEquals("1|Alarm|0x10040|0x0 = 0||", AnimationEditorTest.row(table.getItem(0)));
        assertEquals("Used memory: 0 of 1048576", memory(s));
        Gui.click(s, Button.class, "Load All");
        assertEquals("1|Alarm|0x10040|0x9 = 9|melody.mid|", AnimationEditorTest.row(table.getItem(0)));

        Button flash = (Button)Gui.find(s, Button.class, "FLASH TO PHONE");
        Combo port = (Combo)Gui.all(s, Combo.class).get(1);
        assertEquals("", port.getText()); // no port is shown until one is picked
        assertEquals("Error: no COM port", HuEditorTest.flash(s, flash));
        assertTrue(flash.getEnabled());
        port.select(port.indexOf(phone.port));
        Gui.select(port);
        assertEquals("Flashing finished", HuEditorTest.flash(s, flash));
        assertTrue(flash.getEnabled());
        ProgressBar progress = (ProgressBar)Gui.all(s, ProgressBar.class).get(1);
        // The second progress bar ends at its maximum after a successful flash.
        assertEquals(progress.getMaximum(), progress.getSelection());
        table.setSelection(0);
        Gui.click(s, Button.class, "Restore");
        s.close();
      });
      // This constructor runs the queued work above and returns once that work closes the shell.
      HuFlasher flasher = new HuFlasher(Gui.display());
      byte[] sector = ((VersionPresetSector)((VersionPreset)flasher.versionPresetsList.get(0)).sectors.get(new Integer(1))).sector;
      // Sector 1 of the preset still holds the untouched firmware bytes 0x10000 to 0x20000.
      assertArrayEquals(Arrays.copyOfRange(firmware, 0x10000, 0x20000), sector);
      assertArrayEquals("MThd tune".getBytes(), Files.readAllBytes(new File("saved/Alarm - melody.mid").toPath()));

      // The phone ends with the firmware extended to 0x610000. Slot 0x10040 points to 0x600000,
      // and the 9 melody bytes are placed there.
      byte[] expected = Arrays.copyOf(firmware, 0x610000);
      Gui.putLong(expected, 0x10040, 0x600000);
      System.arraycopy("MThd tune".getBytes(), 0, expected, 0x600000, 9);
      assertArrayEquals(expected, phone.flash());
    }
    finally
    {
      phone.stop();
    }
  }
}
