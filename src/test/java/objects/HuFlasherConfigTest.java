/*
 * Writes a 0x30000-byte firmware image and a flasher config into the working directory, then loads
 * them through the HuFlasherConfig constructor. The tests expect four results. Only presets whose
 * .bin exists and whose line is well formed are kept. Each melody's original address is read from
 * the firmware at its listed offset as a little-endian 32-bit value. Melodies are sorted by
 * description. The sectors holding the references are stored with their CRC16. A second test
 * covers the failures: a reference beyond the image end, or a config file that does not exist,
 * leaves the config unloaded.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import util.CRC16;

public class HuFlasherConfigTest
{
  /** A firmware of three sectors whose melody references at 0x20100 and 0x10040 hold addresses. */
  public static byte[] firmware()
  {
    // Three sectors of 0x10000 bytes each; filling them with i*13 gives every sector different
    // contents, so the sector comparison below cannot pass by accident.
    byte[] rom = new byte[0x30000];
    for (int i = 0; i < rom.length; i++) rom[i] = (byte)(i * 13);
    // Little-endian bytes 44 33 22 00 read as 0x223344, the address expected for Intro.
    rom[0x20100] = 0x44; rom[0x20101] = 0x33; rom[0x20102] = 0x22; rom[0x20103] = 0x00;
    // Bytes 10 00 25 00 read as 0x250010, the address expected for Alarm.
    rom[0x10040] = 0x10; rom[0x10041] = 0x00; rom[0x10042] = 0x25; rom[0x10043] = 0x00;
    return rom;
  }

  private static HuFlasherConfig load(String cfg) throws Exception
  {
    Files.write(new File("v1.bin").toPath(), firmware());
    Files.writeString(new File("flashertest.cfg").toPath(), cfg);
    // "flashertest" selects flashertest.cfg, and each version's name selects its .bin, both
    // relative to the working directory; 1000 becomes each preset's freeMemory.
    return new HuFlasherConfig("flashertest", 1000);
  }

  @Test
  public void presetsSectorsAndOriginalAddresses() throws Exception
  {
    HuFlasherConfig config = load("VersionPreset1=v1\nVersionPreset2=nobin\nVersionPreset3=v1, v2\n" +
        "v1_MelodyPreset1=Intro, 0x20100\nv1_MelodyPreset2=Alarm, 0x10040\nv1_MelodyPreset3=Bad\n");
    assertTrue(config.isLoaded());
    // Only v1 survives: nobin has no .bin file, and the two-name entry is not kept.
    assertEquals(1, config.getVersionPresetsList().size());
    VersionPreset vp = (VersionPreset)config.getVersionPresetsList().get(0);
    assertEquals("v1", vp.name);
    assertEquals(1000, vp.freeMemory);
    assertEquals(2, vp.melodies.size());
    VersionPresetMelody alarm = (VersionPresetMelody)vp.melodies.get(0);
    VersionPresetMelody intro = (VersionPresetMelody)vp.melodies.get(1);
    assertEquals("Alarm", alarm.description);
    assertEquals(0x250010, alarm.original_address);
    assertEquals(0x223344, intro.original_address);
    VersionPresetSector sector = (VersionPresetSector)vp.sectors.get(new Integer(2));
    // Two sectors are kept, matching the references at 0x10040 and 0x20100, which lie in sectors 1
    // and 2.
    assertEquals(2, vp.sectors.size());
    assertTrue(Arrays.equals(Arrays.copyOfRange(firmware(), 0x20000, 0x30000), sector.sector));
    assertEquals(CRC16.calcCRC16(sector.sector), sector.crc16);
  }

  @Test
  public void referencePastTheImageStopsTheLoad() throws Exception
  {
    // Offset 0x30010 lies past the 0x30000-byte image, so loading fails instead of reading out of
    // range.
    assertFalse(load("VersionPreset1=v1\nv1_MelodyPreset1=Far, 0x30010\n").isLoaded());
    assertFalse(new HuFlasherConfig("missing", 1000).isLoaded());
  }
}
