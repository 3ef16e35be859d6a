package objects;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.swt.graphics.RGB;

import util.ArrayListSorter;
import util.Comparer;

/**
 * Editor settings plus ROM offsets read from a .cfg file next to the ROM.
 */
public class HuEditorConfig {
	
	public RGB[] colorPalette;
	public ArrayList melodyList;
	public ArrayList animationList;
	public ArrayList imagePresetList;	// don't edit, using for get offsets from config files
	public ArrayList melodyPresetsList;// don't edit, using for get offsets from config files
	public int[] melodyData; // don't edit, using for get offsets from config files
	public int[] animationData;// don't edit, using for get offsets from config files
	
	public boolean grayscaledDithering;
	
	Comparer comparer = new Comparer();
	
    public HuEditorConfig(){
		grayscaledDithering = true;
		colorPalette = new RGB[4];
		melodyList = new ArrayList();
		animationList = new ArrayList();
		imagePresetList = new ArrayList();// don't edit, using for get offsets from config files
		melodyPresetsList = new ArrayList();// don't edit, using for get offsets from config files
		melodyData = new int[2]; // don't edit, using for get offsets from config files
		animationData = new int[2];// don't edit, using for get offsets from config files
		// Percent levels map to 0, 84, 168 and 255 gray.
		setGrayscaleLevels(0, 33, 66, 100);
    }
    
    public void setGrayscaleLevels(int level0, int level1, int level2, int level3){
    	// Levels are percentages, 0..100; values outside that range yield an invalid RGB.
    	colorPalette[0] = new RGB((255*level0)/100, (255*level0)/100, (255*level0)/100);
    	colorPalette[1] = new RGB((255*level1)/100, (255*level1)/100, (255*level1)/100);
    	colorPalette[2] = new RGB((255*level2)/100, (255*level2)/100, (255*level2)/100);
    	colorPalette[3] = new RGB((255*level3)/100, (255*level3)/100, (255*level3)/100);	
    }
    
    public RGB getRGB(int level){
    	return colorPalette[level];
    }
    
	/**
	 * The ROM's extension is replaced by .cfg. The lists are cleared before reading, so a failed
	 * load leaves whatever was parsed up to the error.
	 */
	public boolean loadRomConfig(String filename){
		melodyList.clear();
		animationList.clear();
		imagePresetList.clear();
		melodyPresetsList.clear(); 
		
		boolean result = true;
		
		FileInputStream fi = null;
		try{
			filename = filename.substring(0, filename.lastIndexOf('.'))+".cfg";
			fi = new FileInputStream(filename);
			Properties prop = new Properties();
			prop.load(fi);
			Iterator it;
			for(it = prop.keySet().iterator(); it.hasNext(); ){
				String tmp = (String) it.next();
				ArrayList list = getArrayListFromString(prop.getProperty(tmp));
				// check for MelodyPreset
				if(tmp.startsWith("MelodyPreset")){ // name, offset
					// Entries of the wrong length or types are dropped silently.
					if(list.size() == 2){
						if(list.get(0) instanceof String && list.get(1) instanceof Integer) melodyPresetsList.add(list);
					}
					continue;
				}
				// check image preset for recoding - 
				// name, first symbol num, symbol count, first symbol column, first symbol row, offset
				if(tmp.startsWith("ImagePreset")){
					if(list.size() == 6){
						if(list.get(0) instanceof String &&
								list.get(1) instanceof Integer &&
								list.get(2) instanceof Integer &&
								list.get(3) instanceof Integer &&
								list.get(4) instanceof Integer &&
								list.get(5) instanceof Integer) imagePresetList.add(list);
					}
					continue;
				}
				// check MelodyData offsets
				if(tmp.equals("MelodyData")){
					if(list.size() == 2){
						if(list.get(0) instanceof Integer) melodyData[0] = ((Integer)list.get(0)).intValue();
						if(list.get(1) instanceof Integer) melodyData[1] = ((Integer)list.get(1)).intValue();
					}
					continue;
				}
				// check AnimationData offsets
				if(tmp.equals("AnimationData")){
					if(list.size() == 2){
						if(list.get(0) instanceof Integer) animationData[0] = ((Integer)list.get(0)).intValue();
						if(list.get(1) instanceof Integer) animationData[1] = ((Integer)list.get(1)).intValue();
					}
					continue;
				}	
			}
			// Properties iteration order is unspecified, so the presets are sorted afterwards.
			ArrayListSorter.sort(melodyPresetsList, comparer);
			ArrayListSorter.sort(imagePresetList, comparer);
		}
		catch(Exception ex){
			return result = false;
		}
		finally{
			// fi is null if opening failed; that exception is swallowed here.
			try{ fi.close();}
			catch(Exception ex){}
		}
		return result;
	}
	
	/**
	 * Splits on commas and drops all spaces. Tokens starting with "0x" are parsed as hex and plain
	 * numbers as decimal; anything else, including an empty token, is kept as a String.
	 */
	private ArrayList getArrayListFromString(String s){
		ArrayList result = new ArrayList();
		String tmp = "";
		Integer i = null;
		try{
			for(int c=0; c<s.length()+1; c++){
				if(c == s.length() || s.charAt(c) == ','){
					i = null;
					if(tmp.startsWith("0x")){
						try{i = Integer.decode(tmp);}
						catch(NumberFormatException decodeEx){}
					}
					else{
						try{i = Integer.valueOf(tmp);}
						catch(NumberFormatException numberEx){}
					}
					if(i == null) result.add(tmp); 
					else result.add(i);
					tmp="";
				}
				else if(s.charAt(c)!=' ') tmp+=s.charAt(c);
			}
		}
		catch(Exception ex){}
		return result;
	}
}
