package objects;

/**
 * Модель описания мелодии.
 */
public class VersionPresetMelody
{
	/**
	 * Адрес, определяющий адрес мелодии, номер сектора начала и адрес текущее
	 * мелодии
	 */
	public int reference;
	
	/**
	 * Настоящий адрес мелодии
	 */
	public int address;
	
	/**
	 * Изначальный адрес мелодии
	 */
	public int original_address;
	
	/**
	 * Сама "сырая" мелодия
	 */
	public byte[] melodydata;
	
	/**
	 * Описание мелодии, которое видит пользователь
	 */
	public String description;
	
	/**
	 * Тип мелодии
	 */
	public String type;
	
	/**
	 * имя файла с исходной мелодией.
	 */
	public String filename;
	
	/**
	 * Восстановить 4 байта
	 */
	private int getLong(int addr, byte[] buf)
	{
		return buf[addr] & 0xFF | (buf[addr + 1] & 0xFF) << 8
				| (buf[addr + 2] & 0xFF) << 16 | (buf[addr + 3] & 0xFF) << 24;
	}
	
	/**
	 * Восстановить один байт
	 */
	private byte getByte(int addr, byte[] buf)
	{
		return buf[addr];
	}
}
