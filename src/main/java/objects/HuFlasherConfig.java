/*
 * Builds firmware version presets from a properties file and binary images. The constructor reads
 * `<filename>.cfg` and loads each listed preset's `<name>.bin`. It then attaches the preset's
 * melody entries, sorts them, and copies each referenced 64 KiB sector with its CRC16. Last, it
 * reads each melody's 32-bit original address from its sector. A failure clears the flag that
 * isLoaded returns.
 */
package objects;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import util.ArrayListSorter;
import util.CRC16;
import util.Comparer;

/**
 * Модель конфигурационного файла HuFlasher, используемая при работе с прошивкой 
 *
 */
public class HuFlasherConfig
{
	byte[] loader;
	
	/**
	 * Starts true and is only cleared: by an exception in the constructor, or by a melody whose
	 * sector lies beyond its image.
	 */
	private boolean loaded = true;
	
	/**
	 * Holds VersionPreset objects; a preset is added only when its .bin file opened and the read
	 * returned the full size.
	 */
	ArrayList versionPresetsList = new	ArrayList();
	
	private Comparer comparer = new Comparer();

	public boolean isLoaded()
	{
		return loaded;
	}

	public ArrayList getVersionPresetsList()
	{
		return versionPresetsList;
	}

	/**
	 * Конструктор: читает конфигурационный файл
	 */
	public HuFlasherConfig(String filename, int maximumSize)
	{
		versionPresetsList.clear();
		FileInputStream cfgStream = null;
		try
		{
			cfgStream = new FileInputStream(filename + ".cfg");
			
			Properties prop = new Properties();
			prop.load(cfgStream);
			
			for(Iterator it = prop.keySet().iterator(); it.hasNext();)
			{
				String tmp = (String)it.next();
				if(tmp.startsWith("VersionPreset"))
				{
					ArrayList values = getArrayListFromString(prop.getProperty(tmp));
					// Only a single-value entry makes a preset; that value is both the preset name
					// and the base name of its .bin file.
					if(values.size() == 1)
					{
						VersionPreset vp = new VersionPreset();
						vp.name = (String)values.get(0);
						vp.freeMemory = maximumSize;
						FileInputStream binStream = null;
						boolean romLoaded = true;
						try
						{
							binStream = new FileInputStream(vp.name + ".bin");
							// The file is read in one call sized by available(); a short read
							// drops the preset.
							if(binStream.available() > 0)
							{
								int size = binStream.available();
								vp.rom = new byte[size];
								if(binStream.read(vp.rom) != size)
									romLoaded = false;
								
							}
						}
						catch(Exception ex)
						{
							romLoaded = false;
						}
						finally
						{
							try
							{
								if(binStream != null)
									binStream.close();
							}
							catch(Exception ex)
							{
							}
						}
						if(romLoaded)
							versionPresetsList.add(vp);
					}
				}
			}
			
			// Runs after every preset is known, because melody keys are matched by the
			// `<name>_MelodyPreset` prefix.
			for(Iterator it = versionPresetsList.iterator(); it
					.hasNext();)
			{
				VersionPreset vp = (VersionPreset)it.next();
				String startStr = vp.name + "_";
				for(Iterator it2 = prop.keySet().iterator(); it2.hasNext();)
				{
					String tmp = (String)it2.next();
					if(tmp.startsWith(startStr + "MelodyPreset"))
					{
						ArrayList values = getArrayListFromString(prop
								.getProperty(tmp));
						// An entry needs exactly a text and an integer, e.g. "Ring, 0x3A1234"
						// gives "Ring" and 3805748; anything else is skipped.
						if(values.size() == 2 && values.get(0) instanceof String && values.get(1) instanceof Integer)
						{
							VersionPresetMelody vpm = new VersionPresetMelody();
							vpm.description = (String)values.get(0);
							vpm.reference = ((Integer)values.get(1))
									.intValue();
							vp.melodies.add(vpm);
						}
					}
				}
				
				// Properties key order is not defined, so the melodies are sorted before sectors
				// and addresses are taken from them.
				ArrayListSorter.sort(vp.melodies, comparer);
				
				for(Iterator it2 = vp.melodies.iterator(); it2.hasNext() && loaded; )
				{
					VersionPresetMelody vpm = (VersionPresetMelody)it2.next();
					// High bits pick a 64 KiB sector, the low 16 bits an offset: 0x3A1234 is
					// sector 58, offset 0x1234, needing an image of at least 59 × 65536 = 3866624
					// bytes.
					int sectorNum = vpm.reference >> 16;
					if(!vp.sectors.containsKey(new Integer(sectorNum)))
					{
						VersionPresetSector vps = new VersionPresetSector();
						vps.num = sectorNum;
						if(((sectorNum + 1) << 16) <= vp.rom.length)
						{
							vps.sector = new byte[65536];
							System.arraycopy(vp.rom, sectorNum << 16, vps.sector, 0, 65536);
							vps.crc16 = CRC16.calcCRC16(vps.sector);
							vp.sectors.put(new Integer(sectorNum), vps);
						}
						else
						{
							// сектор выходит за пределы прошивки - загрузка прерывается
							loaded = false;
							// The finally block still runs, so the .cfg stream is closed.
							return;
						}
					}
				}
				
				for(Iterator it2 = vp.melodies.iterator(); it2.hasNext();  )
				{
					VersionPresetMelody vpm = (VersionPresetMelody)it2.next();
					byte[] sector = ((VersionPresetSector)vp.sectors.get(new Integer(vpm.reference >> 16))).sector;
					vpm.original_address = getLong(sector, vpm.reference & 0xFFFF);
				}
			}
		}
		catch(Exception ex)
		{
			loaded = false;
		}
		finally
		{
			try
			{
				cfgStream.close();
			}
			catch(Exception ex)
			{
			}
		}
	}
	 
	/**
	 * Выделяет из строки массив элементов, разделённых запятыми
	 */
	private ArrayList getArrayListFromString(String text)
	{
		// Splits on commas and drops spaces. A piece becomes an Integer when it parses (decimal,
		// or hex after 0x) and stays a String otherwise. A null text throws inside the try and
		// gives an empty list.
		ArrayList result = new ArrayList();
		String tmp = "";
		try
		{
			for(int c = 0; c < text.length() + 1; c++)
				if(c == text.length() || text.charAt(c) == ',')
				{
					Integer i = null;
					if(tmp.startsWith("0x"))
						try
						{
							i = Integer.decode(tmp);
						}
						catch(NumberFormatException ne)
						{
						}
					else
						try
						{
							i = Integer.valueOf(tmp);
						}
						catch(NumberFormatException nex)
						{
						}
					if(i == null)
						result.add(tmp);
					else
						result.add(i);
					
					tmp = "";
				}
				else
					if(text.charAt(c) != ' ')
						tmp += text.charAt(c);
		}
		catch(Exception ex)
		{
		}
		
		return result;
	}

	/**
	 * Возвращает 4 байта в виде целого числа
	 */
	private int getLong(byte[] buf, int addr)
	{
		// Little-endian: bytes 78 56 34 12 at addr give 0x12345678.
		return buf[addr] & 0xFF | (buf[addr + 1] & 0xFF) << 8
				| (buf[addr + 2] & 0xFF) << 16 | (buf[addr + 3] & 0xFF) << 24;
	}
}
