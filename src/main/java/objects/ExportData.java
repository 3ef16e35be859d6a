/*
 * Turns regions of a byte buffer into BMP files through SWT. exportData looks up named image
 * presets in the config, takes each preset's start offset and saves fixed-size regions from there
 * into the saved directory. customExportData instead asks for offset, size and tile layout in a
 * small window and saves one region where the user picks. Both hand the copied bytes to getImage,
 * which lays 8x8 tiles into a 2-bit image colored with the config's four gray levels.
 */
package objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExportData {
	/**
	 * Each preset block runs only if a preset of that name is loaded, and every region is
	 * width*heigth/8 bytes copied from the preset's offset or a fixed distance past it; one_color
	 * stays true until the Logo block.
	 */
	public static void exportData(HuEditorConfig config, byte[] buf){
		String pathSeparator = System.getProperty("file.separator");
		boolean one_color = true;

		int first_item;
		int width;
		int heigth;
		int item_width;
		int item_heigth;
		String filename;
		
		ImageLoader imageLoader = new ImageLoader();
		
		File dir = new File("saved");
		// A plain file named saved would block the directory, so it is removed first; mkdir leaves
		// an existing directory as it is.
		if(dir.isFile()) dir.delete();
		dir.mkdir();
		
		filename = "saved" + pathSeparator + "Symbols";
		ArrayList list = getConfigArrayListByName(config.imagePresetList, "Symbols");
		if(list != null){
			// Element 5 of an image preset is its offset, as the config loader only accepts
			// six-element presets in the order name, four numbers, offset.
			first_item = (Integer)list.get(5);
			width = 456;
			heigth = 32;
			item_width = 1;
			item_heigth = 2;
			// 456*32/8 = 1824 bytes, read as 1x2-tile items.
			byte[] tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_Eng.bmp", SWT.IMAGE_BMP);
			}
			
			// The second region starts 2336 bytes after the preset offset and is 328*32/8 = 1312
			// bytes long.
			first_item += 2336;
			width = 328;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_Rus.bmp", SWT.IMAGE_BMP);
			}
			
			// Adding 1968-2336 = -368 to an offset already 2336 past the start places this region
			// 1968 bytes after the preset offset; it is 88*32/8 = 352 bytes in 1x4-tile items.
			first_item += 1968 - 2336;
			width = 88;
			item_width = 1;
			item_heigth = 4;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_3.bmp", SWT.IMAGE_BMP);
			}
		}
		
		// filename is not reset here, so both Number2 regions are saved as Symbols_4.bmp and
		// Symbols_5.bmp.
		list = getConfigArrayListByName(config.imagePresetList, "Number2");
		if(list != null){
			first_item = (Integer)list.get(5);
			width = 320;
			item_width = 2;
			item_heigth = 4;
			heigth = 32;
			byte[] tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_4.bmp", SWT.IMAGE_BMP);
			}
			
			// 0x52*16 = 1312 bytes past the first Number2 region's start; that first region is
			// 320*32/8 = 1280 bytes.
			first_item += (0x52)*16;
			width = 144;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_5.bmp", SWT.IMAGE_BMP);
			}
		}
		
		filename = "saved" + pathSeparator + "Icon";
		list = getConfigArrayListByName(config.imagePresetList, "Icon");
		if(list != null){
			first_item = (Integer)list.get(5);
			width = 32;
			heigth = 1024;
			item_width = 2;
			item_heigth = 2;
			// 32*1024/8 = 4096 bytes, a single column of 2x2-tile items 64 items tall.
			byte[] tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_1.bmp", SWT.IMAGE_BMP);
			}			
		}
		
		list = getConfigArrayListByName(config.imagePresetList, "Icon2");
		if(list != null){
			first_item = (Integer)list.get(5);
			width = 5216;
			heigth = 16;
			item_width = 2;
			item_heigth = 2;
			// 5216*16/8 = 10432 bytes; with 16-pixel-tall items this is one row of 5216/16 = 326
			// items.
			byte[] tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_2.bmp", SWT.IMAGE_BMP);
			}
			
			// The second Icon2 region starts 12352 bytes past the first and is 5664*32/8 = 22656
			// bytes.
			first_item += 12352;
			width = 5664;
			heigth = 32;
			item_width = 2;
			item_heigth = 2;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_3.bmp", SWT.IMAGE_BMP);
			}
		}
		
		filename = "saved" + pathSeparator + "Logo";
		list = getConfigArrayListByName(config.imagePresetList, "Logo");
		if(list != null){
			first_item = (Integer)list.get(5);

			width = 128;
			heigth = 64;
			item_width = 2;
			item_heigth = 2;
			byte[] tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			byte[] tmp2 = new byte[(width*heigth)/8];
			// Each logo has a second bit plane of 1024 bytes lying 3072 bytes after its first;
			// with one_color false the two planes give four gray levels.
			System.arraycopy(buf, first_item+3072, tmp2, 0, (width*heigth)/8);
			one_color = false;
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp2, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_1.bmp", SWT.IMAGE_BMP);
			}
			
			// The three logos' first planes are 1024 bytes apart: offset, offset+1024 and
			// offset+2048.
			first_item += 1024;
			
			width = 128;
			heigth = 64;
			item_width = 2;
			item_heigth = 2;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			tmp2 = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item+3072, tmp2, 0, (width*heigth)/8);
			one_color = false;
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp2, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_2.bmp", SWT.IMAGE_BMP);
			}
			
			first_item += 1024;
			
			width = 128;
			heigth = 64;
			item_width = 2;
			item_heigth = 2;
			tmp = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp, 0, (width*heigth)/8);
			// Advancing first_item itself instead of adding 3072 inline gives the same
			// second-plane start, offset+2048+3072.
			first_item += 3072;
			tmp2 = new byte[(width*heigth)/8];
			System.arraycopy(buf, first_item, tmp2, 0, (width*heigth)/8);
			one_color = false;
			if(filename != null){
				imageLoader.data = new ImageData[] {getImage(config, tmp, tmp2, width, heigth, item_width, item_heigth, one_color) };
			    imageLoader.save(filename+"_3.bmp", SWT.IMAGE_BMP);
			}
			
		}		
	}
	
	/**
	 * Runs its own event loop until the window is disposed, so it returns only after the user
	 * closes the window or an export finishes.
	 */
	public static void customExportData(final Display display, final HuEditorConfig config, final byte[] buf){
	
		final Shell shell = new Shell(display, SWT.MIN | SWT.MAX | SWT.BORDER);
		shell.setSize(240, 240);
		// Centers the 240x240 window on the primary monitor.
		shell.setLocation((display.getPrimaryMonitor().getBounds().width - 240)/2, (display.getPrimaryMonitor().getBounds().height - 240)/2);
		shell.setLayout(new GridLayout(1, true));
		Composite gr = new Composite(shell,SWT.FLAT);
		gr.setLayout(new GridLayout(2, false));
		gr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// One GridData with a 60-pixel width hint is shared by all five text fields.
		GridData gd = new GridData();
		gd.widthHint = 60;
		Label labelAdress = new Label(gr, SWT.FLAT);
		labelAdress.setText("Adress: ");
		final Text textAdress = new Text(gr, SWT.BORDER);
		textAdress.addVerifyListener(verify);
		textAdress.setLayoutData(gd);
		Label labelWidth = new Label(gr, SWT.FLAT);
		labelWidth.setText("Width: ");
		final Text textWidth = new Text(gr, SWT.BORDER);
		textWidth.addVerifyListener(verify);
		textWidth.setLayoutData(gd);
		Label labelHeigth = new Label(gr, SWT.FLAT);
		labelHeigth.setText("Heigth: ");
		final Text textHeigth = new Text(gr, SWT.BORDER);
		textHeigth.addVerifyListener(verify);
		textHeigth.setLayoutData(gd);
		Label labelBytesRow = new Label(gr, SWT.FLAT);
		labelBytesRow.setText("Bytes at row: ");
		final Text textBytesRow = new Text(gr, SWT.BORDER);
		textBytesRow.addVerifyListener(verify);
		textBytesRow.setLayoutData(gd);
		Label labelBytesColumn = new Label(gr, SWT.FLAT);
		labelBytesColumn.setText("Bytes at column: ");
		final Text textBytesColumn = new Text(gr, SWT.BORDER);
		textBytesColumn.addVerifyListener(verify);
		textBytesColumn.setLayoutData(gd);
		
		// The default offset is shown in decimal because the Ok handler reads every field with
		// Integer.parseInt, which takes base 10 only.
		textAdress.setText(Integer.toString(0x3A74C4));
		textWidth.setText(Integer.toString(32));
		textHeigth.setText(Integer.toString(32));
		textBytesRow.setText(Integer.toString(1));
		textBytesColumn.setText(Integer.toString(1));
		
		Button okButton = new Button(shell, SWT.FLAT);
		okButton.setText("Ok");
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Any field that fails to parse, an empty one for example, sets exit to false, so
				// nothing is saved and the window stays open for correction.
				boolean exit = true;
				int first_item = 0x3A74C4;
				int width = 456; //(16*28+8);
				int heigth = 32;
				int item_width = 1;
				int item_heigth = 2;
				ImageLoader imageLoader = new ImageLoader();
				boolean one_color = true; 
				try{
					first_item = Integer.parseInt(textAdress.getText());
					width = Integer.parseInt(textWidth.getText());
					heigth = Integer.parseInt(textHeigth.getText());
					item_width = Integer.parseInt(textBytesRow.getText());
					item_heigth = Integer.parseInt(textBytesColumn.getText());
				}catch(Exception ex){
					exit = false;
				}
				if(exit){
					// Item sizes below 1 become 1, as in the main window. The offset is clamped so
					// that the copy of width*heigth/8 bytes stays inside buf, the end first and the
					// start second; a region larger than buf is exported from 0 with its end blank.
					if(item_width < 1) item_width = 1;
					if(item_heigth < 1) item_heigth = 1;
					if(first_item > buf.length-(width*heigth)/8) first_item = buf.length-(width*heigth)/8;
					if(first_item < 0) first_item = 0;
					
					FileDialog fileSave = new FileDialog(shell, SWT.SAVE);
					fileSave.setText("Save file");
					fileSave.setFilterPath("");
					fileSave.setFilterExtensions(new String[] {"*.bmp"});
					// A cancelled dialog returns null; the window is closed either way.
					String filename = fileSave.open(); 
					if(filename != null){
						byte[] tmp = new byte[(width*heigth)/8];
						System.arraycopy(buf, first_item, tmp, 0, Math.min((width*heigth)/8, buf.length));
						imageLoader.data = new ImageData[] {getImage(config, tmp, tmp, width, heigth, item_width, item_heigth, one_color) };
						imageLoader.save(filename, SWT.IMAGE_BMP);
					}
					shell.close();
				}
			}
		});
		
		shell.open();

		while(!shell.isDisposed()){
			if(!display.readAndDispatch()) display.sleep();
		}
	}
	
	/**
	 * Decodes two bit planes into a 4-color image. Every byte is a vertical strip of 8 pixels, bit
	 * 0 on top. 8 consecutive bytes form an 8x8 tile; tiles fill an item item_width across and
	 * item_heigth down, and items run left to right, then top to bottom. Pixels beyond a whole
	 * number of items stay 0. SWT writes no 2-bit BMP, so the data is taken from an Image made of
	 * it, which is freed at once.
	 */
	private static ImageData getImage(HuEditorConfig config, byte[] buffer, byte[] buffer2, int width, int height, int item_width, int item_heigth, boolean one_color){
		// A 2-bit image with a four-entry palette taken from the config's gray levels, entry 0 to
		// 3.
		ImageData data = new ImageData(width, height, 2, new PaletteData(new RGB[] {config.getRGB(0), config.getRGB(1), config.getRGB(2), config.getRGB(3)}));
		int byte_c = 0;
		int c = 0;
		// Only whole items are drawn, and byte_c walks the buffer item by item, tile by tile, byte
		// by byte. For width 456, heigth 32 and 1x2 items that is 57 columns and 2 rows of items,
		// 57*2*2*8 = 1824 bytes, the full buffer.
		for(int y=0; y<height/(item_heigth*8); y++){
			for(int x=0; x<width/(item_width*8); x++){
				for(int item_y=0; item_y < item_heigth; item_y++){
					for(int item_x=0; item_x < item_width; item_x++){
						for(int byte_x=0; byte_x<8; byte_x++){
							for(int bit=0; bit<8; bit++){
								int z = 1;
								// z ends as 1 shifted left by bit, the mask of this pixel's bit.
								for(int t=0; t<bit; t++) z = z * 2;
								// Both planes set give 0, only the first gives 1, only the second
								// gives 2, neither gives 3. When the same array is passed twice
								// the planes always agree, so each pixel is 0 or 3.
								if(((buffer[byte_c] & z) == z) & ((buffer2[byte_c] & z) == z)) c=0;
								else if((buffer[byte_c] & z) == z) c=1;
								else if((buffer2[byte_c] & z) == z) c=2;
								else c=3;
 								if(one_color){
									if (c == 1) c = 0;
 									if (c == 2) c = 0;
 								}
 								// For example, byte_x 3 in tile item_x 1 of item x 2 with
 								// item_width 2 lands at column 3+8+32 = 43.
 								data.setPixel(byte_x+item_x*8+x*item_width*8, bit+item_y*8+y*item_heigth*8, c);
 							}
 							byte_c ++;
							}
						}
					}
				}
			}
		Image image = new Image(null, data);
		data = image.getImageData();
		image.dispose();
		return data;
	}
	
	/**
	 * Returns the first preset list whose element 0 equals name, or null when none matches; every
	 * entry must be a non-empty list.
	 */
	public static ArrayList getConfigArrayListByName(ArrayList lists, String name){
		Iterator it = lists.iterator();
		while(it.hasNext()){
			ArrayList list = (ArrayList)it.next();
			if(list.get(0).equals(name)) return list;
		}
		return null;
	}
	
	// only digits, Enter, Backspace, Delete and keypad digits are accepted
	private static final VerifyListener verify = new VerifyListener() {
		// Events that come from no key carry keyCode 0 and are let through, so text set by
		// setText, such as the dialog's defaults, is accepted.
		public void verifyText(VerifyEvent e){
			if(!((e.keyCode>='0' & e.keyCode<='9') |
					(e.keyCode == SWT.CR)	|
					(e.keyCode == SWT.BS)	|
					(e.keyCode == SWT.DEL)|
					(e.keyCode>=SWT.KEYPAD_0 & e.keyCode<=SWT.KEYPAD_9) |
					e.keyCode == 0x0)) e.doit = false;
		}
	};
	
}
