package objects;

/**
 * Класс описание единичного сектора во флэш-памяти(64 кб)
 */
public class VersionPresetSector
{
	/**
	 * Номер сектора во флэш
	 */
	public int num;
	
	/**
	 * Данные сектора
	 */
	public byte[] sector;
	
	/**
	 * Контрольная сумма сектора
	 */
	public int crc16;
}
