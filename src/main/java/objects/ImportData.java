/*
 * Copies four-level bitmap images into a firmware data buffer. importData loads fixed-named .bmp
 * files from the saved directory and writes each at an offset taken from element 5 of the matching
 * image preset. customImportData shows a dialog that takes the offset, size and block layout from
 * the user and imports one chosen file. Both convert pixels through getBuffer, which packs 8
 * vertical pixels per byte into two bit planes. A missing file or failed copy skips only that one
 * image.
 */
package objects;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Вспомагательный класс для импорта данных из bmp-файлов.
 */
public class ImportData
{
	
	/**
	 * Загружает данные из .bmp файлов в буфер данных
	 * 
	 */
	public static void importData(HuEditorConfig config, byte[] buf)
	{
		String filename;
		int first_item;
		int width;
		int height;
		int item_width;
		int item_heigth;
		ArrayList entry;
		
		String pathSeparator = System.getProperty("file.separator");
		ImageLoader imageLoader = new ImageLoader();
		
		// Number2 below keeps this Symbols prefix, so it reads Symbols_4.bmp and Symbols_5.bmp.
		filename = "saved" + pathSeparator + "Symbols";
		
		entry = getConfigArrayListByName(config.imagePresetList, "Symbols");
		if(entry != null)
		{
			// Element 5 of the preset row is the start offset in buf; all three Symbols images are
			// placed relative to it.
			first_item = ((Integer)entry.get(5)).intValue();
			
			width = 456;
			height = 32;
			item_width = 1;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_Eng.bmp");
				// Only plane 0 is written: 456 × 32 / 8 = 1824 bytes. Any exception, a missing
				// file included, skips just this image.
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			// The second image starts 2336 bytes after the preset offset.
			first_item = first_item + 2336;
			width = 328;
			height = 32;
			item_width = 1;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_Rus.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			// Net offset is 1968 from the preset start, so these 88 × 32 / 8 = 352 bytes fit
			// between the end of the first image (1824) and the start of the second (2336).
			first_item = first_item + 1968 - 2336;
			width = 88;
			height = 32;
			item_width = 1;
			item_heigth = 4;
			try
			{
				imageLoader.load(filename + "_3.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
		}
		
		entry = getConfigArrayListByName(config.imagePresetList, "Number2");
		if(entry != null)
		{
			first_item = ((Integer)entry.get(5)).intValue();
			
			width = 320;
			height = 32;
			item_width = 2;
			item_heigth = 4;
			try
			{
				imageLoader.load(filename + "_4.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			// The first Number2 image is 320 × 32 / 8 = 1312 bytes long, so the second follows it
			// directly.
			first_item += 1312;
			width = 144;
			height = 32;
			item_width = 2;
			item_heigth = 4;
			try
			{
				imageLoader.load(filename + "_5.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
		}
		
		// Icon and Icon2 both read files with this Icon prefix.
		filename = "saved" + pathSeparator + "Icon";
		entry = getConfigArrayListByName(config.imagePresetList, "Icon");
		if(entry != null)
		{
			first_item = ((Integer)entry.get(5)).intValue();
			
			width = 32;
			// A tall strip: getBuffer walks it as 64 block rows of two 16 × 16 blocks, 4096 bytes
			// in all.
			height = 1024;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_1.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
		}
		
		entry = getConfigArrayListByName(config.imagePresetList, "Icon2");
		if(entry != null)
		{
			first_item = ((Integer)entry.get(5)).intValue();
			
			width = 5216;
			height = 16;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_2.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			// The first Icon2 image takes 5216 × 16 / 8 = 10432 bytes; the second starts 12352
			// bytes after the preset offset.
			first_item += 12352;
			width = 5664;
			height = 32;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_3.bmp");
				System.arraycopy(getBuffer(imageLoader.data[0], width, height, item_width, item_heigth)[0],
						0, buf, first_item, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
		}
		
		filename = "saved" + pathSeparator + "Logo";
		entry = getConfigArrayListByName(config.imagePresetList, "Logo");
		if(entry != null)
		{
			first_item = ((Integer)entry.get(5)).intValue();
			
			width = 128;
			height = 64;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_1.bmp");
				// Logo images keep both planes: plane 0 at the offset and plane 1 3072 bytes
				// later.
				byte[][] tmp = getBuffer(imageLoader.data[0], width, height, item_width, item_heigth);
				System.arraycopy(tmp[0],
						0, buf, first_item, width * height / 8);
				System.arraycopy(tmp[1],
						0, buf, first_item + 3072, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			// Each logo plane is 128 × 64 / 8 = 1024 bytes, so the three plane-0 images sit back
			// to back and their plane-1 run begins right after, at offset 3072.
			first_item += 1024;
			width = 128;
			height = 64;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_2.bmp");
				byte[][] tmp = getBuffer(imageLoader.data[0], width, height, item_width, item_heigth);
				System.arraycopy(tmp[0],
						0, buf, first_item, width * height / 8);
				System.arraycopy(tmp[1],
						0, buf, first_item + 3072, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
			first_item += 1024;
			width = 128;
			height = 64;
			item_width = 2;
			item_heigth = 2;
			try
			{
				imageLoader.load(filename + "_3.bmp");
				byte[][] tmp = getBuffer(imageLoader.data[0], width, height, item_width, item_heigth);
				System.arraycopy(tmp[0],
						0, buf, first_item, width * height / 8);
				System.arraycopy(tmp[1],
						0, buf, first_item + 3072, width * height / 8);
			}
			catch(Exception e)
			{
			}
			
		}
		
	}
	
	
	/**
	 * Opens a 240 × 240 window centred on the primary monitor and runs its own event loop until
	 * the window is disposed. The caller resumes only after an import or a close.
	 */
	public static void customImportData(Display display, final byte[] buf)
	{
		final Shell shell = new Shell(display, SWT.BORDER | SWT.MIN
				| SWT.MAX);
		shell.setSize(240, 240);
		shell.setLocation(
				(display.getPrimaryMonitor().getBounds().width - 240) / 2,
				(display.getPrimaryMonitor().getBounds().height - 240) / 2);
		shell.setLayout(new GridLayout(1, true));
		
		Composite gr = new Composite(shell, SWT.FLAT);
		gr.setLayout(new GridLayout(2, false));
		gr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		GridData gd = new GridData();
		gd.widthHint = 60;
		
		Label labelAdress = new Label(gr, SWT.FLAT);
		labelAdress.setText("Adress: ");
		final Text textAdress = new Text(gr, SWT.BORDER);
		// Each of the five fields uses the shared verify listener.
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
		
		//Default values
		textAdress.setText("3830980");
		textWidth.setText("32");
		textHeigth.setText("32");
		textBytesRow.setText("1");
		textBytesColumn.setText("1");
		
		Button okButton = new Button(shell, SWT.FLAT);
		okButton.setText("Ok");
		okButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		okButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e)
			{
				
				boolean exit = true;
				int first_item = 3830980;
				int width = 456;
				int heigth = 32;
				int item_width = 1;
				int item_heigth = 2;
				try
				{
					first_item = Integer.parseInt(textAdress.getText());
					width = Integer.parseInt(textWidth.getText());
					heigth = Integer.parseInt(textHeigth.getText());
					item_width = Integer.parseInt(textBytesRow.getText());
					item_heigth = Integer.parseInt(textBytesColumn.getText());
				}
				catch(Exception ex)
				{
					// A field that is not an int leaves exit false: nothing is imported and the
					// window stays open for correction.
					exit = false;
				}
				if(exit)
				{
					// Item sizes below 1 become 1, as in the main window. The offset is clamped so
					// the copy fits in buf; a width * height too large for buf still fails in
					// arraycopy, and the error is shown.
					if(item_width < 1)
						item_width = 1;
					if(item_heigth < 1)
						item_heigth = 1;
					if(first_item < 0)
						first_item = 0;
					if(first_item > (buf.length - (width * heigth / 8)))
						first_item = buf.length - (width * heigth / 8);
					
					FileDialog fileLoad = new FileDialog(shell, SWT.OPEN);
					fileLoad.setText("Load file");
					fileLoad.setFilterPath("");
					fileLoad.setFilterExtensions(new String[]{"*.bmp"});
					ImageLoader imageLoader = new ImageLoader();
					// open returns null on cancel; the window then closes without importing.
					String filename = fileLoad.open();
					if(filename != null)
					{
						try
						{
							imageLoader.load(filename);
							// Only plane 0 is imported here; an error box reports a failed load or
							// copy, and the window closes afterwards all the same.
							System.arraycopy(getBuffer(imageLoader.data[0],
									width, heigth, item_width, item_heigth)[0],
									0, buf, first_item, width * heigth / 8);
						}
						catch(Exception ex)
						{
							MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
							mb.setText("Error");
							mb.setMessage("Cannot import " + filename);
							mb.open();
						}
					}
					shell.close();
				}
			}
		});
		
		shell.open();
		
		// Returns once shell.close in the button handler disposes the window.
		while(!shell.isDisposed())
			if(!display.readAndDispatch())
				display.sleep();
	}
	
	
	/**
	 * Вспомагательный метод для импорта данных из bmp-файла
	 */
	private static byte[][] getBuffer(ImageData imgData, int width, int height,
			int item_width, int item_heigth)
	{
		// Two planes of width × height / 8 bytes each. Only whole blocks of item_width × 8 by
		// item_heigth × 8 pixels are read; bytes past the last whole block stay zero.
		byte[] buffer = new byte[width * height / 8];
		byte[] buffer2 = new byte[width * height / 8];
		
		int byte_c = 0;
		// Byte order: block row, block column, 8-pixel band in the block, 8-column group, then
		// pixel column. For 456 × 32 with blocks 1 × 2: 2 × 57 × 2 × 1 × 8 = 1824 bytes.
		for(int y = 0; y < height / (item_heigth * 8); y++)
			for(int x = 0; x < width / (item_width * 8); x++)
				for(int item_y = 0; item_y < item_heigth; item_y++)
					for(int item_x = 0; item_x < item_width; item_x++)
						for(int byte_x = 0; byte_x < 8; byte_x++)
						{
							for(int bit = 0; bit < 8; bit++)
							{
								// z is 2 to the power of bit, so the top pixel of the eight goes
								// to bit 0 and the bottom one to bit 7.
								int z = 1;
								for(int t = 0; t < bit; t++)
								{
									z *= 2;
								}
								
								int color = imgData.getPixel(byte_x + item_x * 8
										+ x * item_width * 8, bit + item_y * 8
										+ y * item_heigth * 8);
								// A direct-colour pixel is mapped back to its index in the default
								// palette that the export used: black 0, 84 gray 1, 168 gray 2, white 3.
								if(imgData.palette.isDirect)
									color = (imgData.palette.getRGB(color).red + 42) / 85;
								
								// Index 0 sets the bit in both planes, 1 only in the first, 2 only
								// in the second, and 3 in neither.
								if(color == 2)
									buffer2[byte_c] |= z;
								
								if(color == 1)
									buffer[byte_c] |= z;
								
								if(color == 0)
								{
									buffer[byte_c] |= z;
									buffer2[byte_c] |= z;
								}
							}
							byte_c++;
						}
		return new byte[][]{buffer, buffer2};
	}
	
	/**
	 * Возвращает элемент списка по имени.
	 */
	public static ArrayList getConfigArrayListByName(ArrayList list,
			String name)
	{
		// Each row is a list whose element 0 is the name; the first match wins, and null means no
		// row has that name.
		for(Iterator it = list.iterator(); it.hasNext();)
		{
			ArrayList row = (ArrayList)it.next();
			if(row.get(0).equals(name))
				return row;
		}
		return null;
	}
	
	/**
	 * Проверяет, что вводится именно число
	 */
	private static final VerifyListener verify = new VerifyListener() {
		
		public void verifyText(VerifyEvent e)
		{
			boolean doit = true;
			
			// An event is rejected only if its key is not a digit, keypad digit, Enter, Backspace
			// or Delete and its code is not SWT.NONE. Events with no key code pass, which lets
			// setText fill in the defaults.
			doit &= ((e.keyCode < 0x30 || e.keyCode > 0x39)
			/* number '0' to '9' */
			&& e.keyCode != SWT.CR && e.keyCode != SWT.BS
					&& e.keyCode != SWT.DEL && !(e.keyCode >= SWT.KEYPAD_0 && e.keyCode <= SWT.KEYPAD_9) && e.keyCode != SWT.NONE);
			
			if(doit)
				e.doit = false;
			
		}
	};
}
