/*
 * Holds one melody's type, addresses, file, raw data, length and description as public fields,
 * plus private readers for a little-endian int or a single byte.
 */
package objects;

/**
 * Модель описания мелодии
 */
public class MelodyDescription
{
	
	public String type;
	
	public int melody_adr;
	
	public int length_ref;
	
	public int melody_ref;
	
	public String filename;
	
	public byte[] melodydata;
	
	public int length;
	
	public String description;
	
	/**
	 * Возвращает 4 байта в виде целого числа
	 */
	private int getLong(int addr, byte[] buf)
	{
		return buf[addr] & 0xFF | (buf[addr + 1] & 0xFF) << 8
				| (buf[addr + 2] & 0xFF) << 16 | (buf[addr + 3] & 0xFF) << 24;
	}
	
	/**
	 * Возвращает байт
	 */
	private byte getByte(int addr, byte[] buf)
	{
		return buf[addr];
	}
}
