package objects;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Модель версии прошивки, хранимая HuFlasher
 *
 */
public class VersionPreset
{
	/**
	 * Имя версии прошивки (соответствует имени файла)
	 */
	public String name = "";
	
	/**
	 * Прошивка в "чистом" виде.
	 */
	public byte[] rom;
	
	/**
	 * Разобранная прошивка на рабочий равмер.
	 */
	public HashMap sectors = new HashMap();
	
	/**
	 * Список мелодий
	 */
	public ArrayList melodies = new ArrayList();
	
	/**
	 * Set to the maximumSize passed to the config on load.
	 */
	public int freeMemory = 0; 

}
