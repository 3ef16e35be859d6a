/*
 * Computes a 16-bit CRC bit by bit with polynomial 0x8408, start value 0xFFFF and a final
 * inversion; main prints the checksum of a sample frame, then lists serial ports through gnu.io.
 */
package util;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

/**
 * Helper class for calculation of CRC16 checksum.
 */
public class CRC16
{
  /**
   * Returns CRC16 checksum.
   * 
   * @param arr
   *          - byte array.
   * @return CRC16 checksum.
   */
  public static int calcCRC16(byte[] arr)
  {
    int crc = 0xFFFF;

    for (int i = 0; i < arr.length; i++)
    {
      // Masking turns the signed byte into 0 to 255, so -1 becomes 0xFF rather than
      // sign-extending.
      int nextByte = (0x00FF & arr[i]);

      crc ^= nextByte;

      for (int j = 0; j < 8; j++)
      {
        if ((crc & 0x0001) != 0)
          crc = (crc >> 1) ^ 0x8408;
        else
          crc = (crc >> 1);
      }
    }

    return (crc ^ 0xFFFF);
  }

  /**
   * Test
   */
  public static void main(String[] args)
  {
    byte[] data = {0x05, 0x01, 0x00, 0x00, 0x00};

    System.out.println("util.CRC16 = " + Integer.toHexString(CRC16.calcCRC16(data)));

    Enumeration portList = CommPortIdentifier.getPortIdentifiers();
    CommPortIdentifier portId;

    while (portList.hasMoreElements())
    {
      portId = (CommPortIdentifier) portList.nextElement();
      
      // Only serial ports are printed; ports of other types are skipped.
      if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
      {
        System.out.println(portId.getName());
      }
    }
  }
}
