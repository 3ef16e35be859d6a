/*
 * Checks the packet building and the transaction run of FlashHU6X8. Commands get a CRC, escaping
 * and a closing 0x7E. Data is split into addressed blocks of up to 1024 bytes. A full
 * sector-flashing sequence is played against a PhoneStandIn, which must leave the sector in its
 * flash, stop on a wrong answer, and report a missing answer.
 */
package flash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import objects.Transaction;

import org.junit.Test;

public class FlashHU6X8Test
{
  @Test
  public void packetIsCommandCrcLowFirstEscapedAndClosed()
  {
    // util.CRC16.main prints f598 for these bytes
    assertArrayEquals(new byte[] {0x05, 0x01, 0x00, 0x00, 0x00, (byte)0x98, (byte)0xF5, 0x7E},
                      FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND7E_EXECUTEFLASHER));
    byte[] packet = FlashHU6X8.makeCommand(new byte[] {0x7E, 0x11, 0x7D});
    // Inside a packet, 0x7E becomes 7D 5E and 0x7D becomes 7D 5D, while other bytes pass
    // unchanged.
    assertArrayEquals(new byte[] {0x7D, 0x5E, 0x11, 0x7D, 0x5D}, java.util.Arrays.copyOf(packet, 5));
    assertEquals(0x7E, packet[packet.length - 1]);
    byte[] packet7E = FlashHU6X8.makeCommand7E(new byte[] {0x7E, 0x11, 0x7D});
    assertEquals(0x7E, packet7E[0]);
    // makeCommand7E is the same packet with one leading 0x7E.
    assertArrayEquals(packet, java.util.Arrays.copyOfRange(packet7E, 1, packet7E.length));
  }

  @Test
  public void dataBlocksSplitAt1024BytesWithTheirAddresses()
  {
    byte[] buf = new byte[2100];
    for (int i = 0; i < buf.length; i++) buf[i] = (byte)(i % 50);
    Vector blocks = FlashHU6X8.makeDataBlocks(buf, 0x01010000, buf.length);
    // 2100 bytes split into 1024 + 1024 + 52.
    assertEquals(3, blocks.size());
    byte[] last = new byte[7 + 52];
    last[0] = 0x0F;
    // Each block starts with 0x0F, a 4-byte address high byte first and a 2-byte length. The last
    // block starts at 0x01010000 + 2048 = 0x01010800.
    last[1] = 0x01; last[2] = 0x01; last[3] = 0x08; last[4] = 0x00;
    last[5] = 0x00; last[6] = 52;
    System.arraycopy(buf, 2048, last, 7, 52);
    assertArrayEquals(FlashHU6X8.makeCommand7E(last), (byte[])blocks.get(2));
    // The leading 0x7E shifts the header by one, so packet byte 4 is the third address byte.
    assertEquals(0x04, ((byte[])blocks.get(1))[4]); // 0x01010400
  }

  private static Vector sectorTransactions(byte[] sector, int number)
  {
    Vector v = new Vector();
    // These are the steps of one sector write in order: DM mode, ESN and version queries, two
    // update commands echoed back, data blocks each acknowledged, flasher start, sector number, a
    // zero byte and reset.
    v.add(Transaction.addTransaction(FlashHU6X8.HU6X8COMMAND_DM_MODE, FlashHU6X8.HU6X8COMMAND_DM_MODE_ANSWER, 0, "Switching to DM mode..."));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_ESN), null, 0, null));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_VERSION), null, 0, null));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1), FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1), 0, null));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2), FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2), 0, null));
    byte[] ack = FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL);
    Vector blocks = FlashHU6X8.makeDataBlocks(sector, 0x01010000, sector.length);
    for (int i = 0; i < blocks.size(); i++)
      v.add(Transaction.addTransaction((byte[])blocks.get(i), ack, 0, i == 0 ? "Load relocation table..." : null));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_EXECUTEFLASHER), ack, 0, "Execute flashloader..."));
    v.add(Transaction.addTransaction(new byte[] {(byte)number}, null, 0, null));
    v.add(Transaction.addTransaction(new byte[] {0}, null, 0, null));
    v.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_RESET), ack, 0, null));
    return v;
  }

  @Test
  public void runWritesTheSectorIntoThePhoneAndStopsOnAWrongAnswer() throws Exception
  {
    byte[] flash = new byte[0x30000];
    byte[] sector = new byte[0x10000];
    // The values run through 0x7D and 0x7E, so escaping is exercised inside the data.
    for (int i = 0; i < sector.length; i++) sector[i] = (byte)(i * 7 + 0x7D); // escaped bytes too
    PhoneStandIn phone = new PhoneStandIn(flash, "/dev/ttyS81");
    try
    {
      Vector v = sectorTransactions(sector, 2);
      phone.run(v);
      assertTrue(phone.finished);
      assertEquals(v.size(), phone.progress);
      assertEquals("Flashing finished", phone.statuses.lastElement());
      byte[] expected = flash.clone();
      // Sector number 2 lands at 2 × 0x10000 = 0x20000.
      System.arraycopy(sector, 0, expected, 0x20000, sector.length);
      assertArrayEquals(expected, phone.flash());

      // a block whose CRC no longer fits gets a nak
      Vector bad = sectorTransactions(new byte[0x10000], 2);
      ((Transaction)bad.get(5)).transmit[10] ^= 1;
      PhoneStandIn wrong = new PhoneStandIn(flash, "/dev/ttyS82");
      wrong.run(bad);
      assertTrue(wrong.finished);
      // Progress stays at 5, the transactions that were answered before the nak.
      assertEquals(5, wrong.progress);
      assertEquals("Error: wrong answer", wrong.statuses.lastElement());
      // half a packet: no answer comes
      Vector silent = new Vector();
      // One byte without a closing 0x7E is no complete packet, so the phone stays silent.
      silent.add(Transaction.addTransaction(new byte[] {0x41}, new byte[] {0x02}, 0, null));
      wrong.run(silent);
      wrong.stop();
      assertEquals("Error: no answer", wrong.statuses.lastElement());
    }
    finally
    {
      phone.stop();
    }
  }
}
