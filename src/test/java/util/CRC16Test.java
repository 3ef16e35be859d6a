/*
 * Checks CRC16.calcCRC16 on a five-byte vector, on empty input and on a high byte. It also checks
 * that main prints the checksum of that same vector. Separately, ArrayListSorter with Comparer
 * must order melodies by description even when descriptions repeat.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import objects.VersionPresetMelody;

import org.junit.Test;

public class CRC16Test
{
  @Test
  public void checksumOfItsVectorAndOfNothing()
  {
    assertEquals(0xF598, CRC16.calcCRC16(new byte[] {0x05, 0x01, 0x00, 0x00, 0x00}));
    // An empty input yields 0, so the register starts at zero.
    assertEquals(0, CRC16.calcCRC16(new byte[0]));
    // a byte above 0x7F must not be taken as negative
    assertEquals(0xFF00, CRC16.calcCRC16(new byte[] {(byte)0xFF}));
  }

  @Test
  public void mainPrintsTheChecksum()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Standard output is redirected into a buffer to capture what main prints.
    System.setOut(new PrintStream(printed));
    try
    {
      CRC16.main(new String[0]);
    }
    finally
    {
      // Restoring in finally keeps later tests from writing into the buffer if main throws.
      System.setOut(out);
    }
    // The checksum appears as lowercase hex after the class name.
    assertTrue(printed.toString().startsWith("util.CRC16 = f598"));
  }

  @Test
  public void sorterOrdersByDescriptionWithEqualItems()
  {
    ArrayList list = new ArrayList();
    // Ten unsorted names, with four of them repeated, so the sorter must handle equal keys.
    String[] names = {"d", "b", "a", "c", "b", "e", "a", "f", "d", "c"};
    for (int i = 0; i < names.length; i++)
    {
      VersionPresetMelody m = new VersionPresetMelody();
      m.description = names[i];
      list.add(m);
    }
    ArrayListSorter.sort(list, new Comparer());
    String sorted = "";
    for (int i = 0; i < list.size(); i++) sorted += ((VersionPresetMelody)list.get(i)).description;
    assertEquals("aabbccddef", sorted);
  }
}
