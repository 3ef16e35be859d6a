/*
 * Checks that loading a ROM path reads the .cfg file with the same base name beside it. The load
 * keeps only well-formed image and melody presets, parses decimal and 0x-prefixed numbers, and
 * fills the melody and animation data arrays. It returns false and leaves no image presets when
 * the config file is absent.
 */
package objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class HuEditorConfigTest
{
  @Test
  public void loadsPresetsSortedAndTablesAndDropsBadEntries() throws Exception
  {
    File dir = Files.createTempDirectory("cfg").toFile();
    Files.writeString(new File(dir, "rom.cfg").toPath(),
        "ImagePreset1=Logo, 128, 64, 2, 2, 20000\n" +
        "ImagePreset2=Frames, 16, 8, 1, 1, 0x10000\n" +
        "ImagePreset3=Bad, 16, 8, 1, 1\n" +
        "ImagePreset4=Bad, 16, x, 1, 1, 5\n" +
        "MelodyPreset2=Ring, 0x20000\n" +
        "MelodyPreset1=Alarm, 0x20040\n" +
        "MelodyPreset3=0x5, Bad\n" +
        "MelodyData=0x20000, 0x20100\n" +
        "AnimationData=0x22000, 2\n");
    HuEditorConfig config = new HuEditorConfig();
    // The empty entry is seeded before loading, so the count of two below proves that a load
    // replaces earlier contents rather than appending to them.
    config.imagePresetList.add(new ArrayList());
    assertTrue(config.loadRomConfig(new File(dir, "rom.bin").getPath()));
    // ImagePreset3 is dropped for having five fields instead of six, and ImagePreset4 for its
    // non-numeric "x".
    assertEquals(2, config.imagePresetList.size());
    // Frames comes first although it is defined second, and its 0x10000 is stored as 65536.
    assertEquals("[Frames, 16, 8, 1, 1, 65536]", config.imagePresetList.get(0).toString());
    assertEquals("[Logo, 128, 64, 2, 2, 20000]", config.imagePresetList.get(1).toString());
    // MelodyPreset3 is dropped because its second field, "Bad", is not a number; Alarm, defined
    // first, sorts ahead of Ring.
    assertEquals("[[Alarm, 131136], [Ring, 131072]]", config.melodyPresetsList.toString());
    assertArrayEquals(new int[] {0x20000, 0x20100}, config.melodyData);
    assertArrayEquals(new int[] {0x22000, 2}, config.animationData);

    // No missing.cfg exists, so the load fails and clears the presets kept by the previous call.
    assertFalse(config.loadRomConfig(new File(dir, "missing.bin").getPath()));
    assertEquals(0, config.imagePresetList.size());
  }
}
