package flash;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

import objects.Transaction;
import util.CRC16;

/**
 * Поток прошивки: по очереди передаёт транзакции в телефон через COM порт и сверяет ответы.
 */
public class FlashHU6X8 extends Thread
{
  /**
   * Переводит порт из режима AT команд в режим DM. Передаётся как есть, без упаковки.
   */
  public static final byte[] HU6X8COMMAND_DM_MODE = {'A', 'T', '$', 'Q', 'C', 'D', 'M', 'G', '\r'};
  /**
   * Compared byte for byte against exactly this many bytes read back.
   */
  public static final byte[] HU6X8COMMAND_DM_MODE_ANSWER = {'\r', '\n', 'O', 'K', '\r', '\n'};
  public static final byte[] HU6X8COMMAND_GET_VERSION = {0x00};
  public static final byte[] HU6X8COMMAND_GET_ESN = {0x01};
  /**
   * Перевод телефона в offline
   */
  public static final byte[] HU6X8COMMAND_UPDATE1 = {0x29, 0x01, 0x00};
  /**
   * Перезапуск телефона в режим загрузки
   */
  public static final byte[] HU6X8COMMAND_UPDATE2 = {0x3A};
  public static final byte[] HU6X8COMMAND7E_SUCCESSFUL = {0x02};
  /**
   * Запуск флешлоадера с адреса 0x01000000
   */
  public static final byte[] HU6X8COMMAND7E_EXECUTEFLASHER = {0x05, 0x01, 0x00, 0x00, 0x00};
  public static final byte[] HU6X8COMMAND7E_RESET = {0x0A};
  /**
   * Флешлоадер, который выполняется в телефоне. Читается из flash/flasher.bin.
   */
  public static final byte[] FLASHER = loadFlasher();

  private static final int RECEIVE_TIMEOUT = 3000; // Время ожидания ответа, мс
  private static final int BLOCK_SIZE = 1024;      // Размер блока данных в одном пакете

  private Vector transactions;
  private FlashHU6X8Interface flashInterface;
  private boolean debug = false;

  public FlashHU6X8(Vector transactions, FlashHU6X8Interface flashInterface)
  {
    this.transactions = transactions;
    this.flashInterface = flashInterface;
  }

  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }

  public void run()
  {
    String result = "Flashing finished";
    SerialPort port = null;
    flashInterface.startFlashing();
    try
    {
      String portName = flashInterface.getCOMPort();
      // Goes to the catch below, so the error text becomes the final status.
      if (portName == null) throw new IOException("no COM port");
      try
      {
        // Any failure to open is reported as "port busy".
        port = (SerialPort)CommPortIdentifier.getPortIdentifier(portName).open("hu6x8", RECEIVE_TIMEOUT);
      }
      catch (Exception e)
      {
        throw new IOException("port busy");
      }
      // 115200 baud, 8 data bits, 1 stop bit, no parity.
      port.setSerialPortParams(115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
      // With a receive timeout, a silent phone ends read() after 3000 ms instead of blocking the
      // thread forever.
      port.enableReceiveTimeout(RECEIVE_TIMEOUT);
      OutputStream out = port.getOutputStream();
      InputStream in = port.getInputStream();
      for (int i = 0; i < transactions.size(); i++)
      {
        Transaction tr = (Transaction)transactions.get(i);
        // The status is shown before the step's bytes are sent.
        if (tr.status != null) flashInterface.setFlashStatus(tr.status);
        if (tr.transmit != null)
        {
          print("> ", tr.transmit);
          out.write(tr.transmit);
          out.flush();
        }
        if (tr.receive != null)
        {
          // The answer must match exactly. Any difference stops all remaining transactions.
          if (!Arrays.equals(read(in, tr.receive.length, false), tr.receive)) throw new IOException("wrong answer");
        }
        else if ((tr.transmit != null) && (tr.transmit[tr.transmit.length - 1] == 0x7E))
        {
          // На упакованную команду телефон всегда отвечает пакетом: его читаем до конца и пропускаем
          read(in, 0, true);
        }
        // The pause follows the answer, before the next transaction.
        if (tr.pause > 0) sleep(tr.pause);
        // Reports transactions done so far, 1..size.
        flashInterface.setProgress(i + 1, transactions.size());
      }
    }
    catch (Exception e)
    {
      result = "Error: " + e.getMessage();
    }
    finally
    {
      // The port is closed on every path, including errors before the loop starts.
      if (port != null) port.close();
      flashInterface.finishFlashing();
      // Итог сообщается последним, чтобы окно не стёрло его при завершении прошивки
      flashInterface.setFlashStatus(result);
    }
  }

  /**
   * Читает length байт, а если untilFlag, то пакет до закрывающего 0x7E.
   */
  private byte[] read(InputStream in, int length, boolean untilFlag) throws IOException
  {
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    int b = 0;
    // In flag mode at least two bytes are read, so a leading 0x7E does not end the packet. Reading
    // stops at the next 0x7E after that.
    while (untilFlag ? ((answer.size() < 2) || (b != 0x7E)) : (answer.size() < length))
    {
      b = in.read();
      if (b < 0)
      {
        print("< ", answer.toByteArray());
        throw new IOException("no answer");
      }
      answer.write(b);
    }
    print("< ", answer.toByteArray());
    return answer.toByteArray();
  }

  private void print(String prefix, byte[] packet)
  {
    if (!debug) return;
    StringBuffer sb = new StringBuffer(prefix);
    for (int i = 0; i < packet.length; i++)
      sb.append(Integer.toHexString((packet[i] & 0xFF) | 0x100).substring(1)).append(' ');
    System.out.println(sb);
  }

  /**
   * Пакет: команда, CRC16 младшим байтом вперёд, экранирование 0x7E и 0x7D, в конце 0x7E.
   */
  public static byte[] makeCommand(byte[] command)
  {
    // The CRC covers the unescaped command only.
    int crc = CRC16.calcCRC16(command);
    ByteArrayOutputStream packet = new ByteArrayOutputStream();
    // Runs past the command through both CRC bytes, so the CRC is escaped as well.
    for (int i = 0; i < command.length + 2; i++)
    {
      int b;
      if (i < command.length) b = command[i] & 0xFF;
      else if (i == command.length) b = crc & 0xFF;
      else b = (crc >> 8) & 0xFF;
      if ((b == 0x7E) || (b == 0x7D))
      {
        packet.write(0x7D);
        // Escapes 0x7E as 7D 5E and 0x7D as 7D 5D, so 0x7E appears only as the closing flag.
        packet.write(b ^ 0x20);
      }
      else packet.write(b);
    }
    packet.write(0x7E);
    return packet.toByteArray();
  }

  /**
   * Пакет режима загрузки: такой же, как makeCommand, но с 0x7E в начале.
   */
  public static byte[] makeCommand7E(byte[] command)
  {
    byte[] packet = makeCommand(command);
    byte[] result = new byte[packet.length + 1];
    result[0] = 0x7E;
    System.arraycopy(packet, 0, result, 1, packet.length);
    return result;
  }

  /**
   * Разбивает buf[0..length) на пакеты записи в память телефона по адресам start, start+1024, ...
   */
  public static Vector makeDataBlocks(byte[] buf, int start, int length)
  {
    Vector result = new Vector();
    for (int off = 0; off < length; off += BLOCK_SIZE)
    {
      int count = Math.min(BLOCK_SIZE, length - off);
      int addr = start + off;
      // The 7-byte header is 0x0F, a 4-byte big-endian address and a 2-byte big-endian count. For
      // 2500 bytes from 0x01000000, the blocks are 1024 at 0x01000000, 1024 at 0x01000400 and 452
      // at 0x01000800.
      byte[] command = new byte[7 + count];
      command[0] = 0x0F;
      command[1] = (byte)(addr >> 24);
      command[2] = (byte)(addr >> 16);
      command[3] = (byte)(addr >> 8);
      command[4] = (byte)addr;
      command[5] = (byte)(count >> 8);
      command[6] = (byte)count;
      System.arraycopy(buf, off, command, 7, count);
      result.add(makeCommand7E(command));
    }
    return result;
  }

  private static byte[] loadFlasher()
  {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try
    {
      // The relative name is resolved in this class's package. A missing resource gives null,
      // which lands in the catch below.
      InputStream in = FlashHU6X8.class.getResourceAsStream("flasher.bin");
      byte[] tmp = new byte[4096];
      int n;
      while ((n = in.read(tmp)) > 0) result.write(tmp, 0, n);
      in.close();
    }
    catch (Exception e)
    {
      // Без флешлоадера передаётся пустой блок
    }
    return result.toByteArray();
  }
}
