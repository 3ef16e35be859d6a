/*
 * Shows a window listing the melody slots in config.melodyList, each at an address inside the
 * shared byte buffer. The user can replace a slot's bytes from a file or dump every slot to disk.
 * Double-clicking a row stages file contents in the slot's melodydata. OK copies staged data into
 * buf, while Cancel and closing the window discard it. The constructor runs its own event loop, so
 * it returns only once the window is disposed.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import objects.HuEditorConfig;
import objects.MelodyDescription;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MusicEditor {

	private Shell shell;	
	/**
	 * Byte image edited in place: OK writes staged melodies into it, and saving reads each slot
	 * straight from it.
	 */
	private byte[] buf;

	private Button saveButton;
	
	private Display display;
	private Table musicTable;
	/**
	 * Parallel to TAB_NAMES, one width per column; both arrays hold seven entries, matching the
	 * seven cells filled per row and column index 6 used for the file name.
	 */
	private static final int[] TAB_WIDTHS = {50, 80, 140, 80, 100, 80, 115};
	private static final String[] TAB_NAMES = {"№ п/п", "Адрес", "Описание", "Ссылка", "Длина", "Ссылка на длину", "Имя файла"};
	private Button okButton;
	private Button cancelButton;
	private HuEditorConfig config;
	
	private String pathSeparator = System.getProperty("file.separator");
	
	public MusicEditor(Display dsp, byte[] buffer, HuEditorConfig cfg) {
		
		buf = buffer;
		config = cfg;
		display = dsp;

		shell = new Shell(display, SWT.BORDER | SWT.MAX | SWT.MIN | SWT.RESIZE);
		
		shell.setSize(700, 340);
		// Centres the 700x340 window on the primary monitor, e.g. a 1920-pixel-wide screen gives x
		// = (1920-700)/2 = 610.
		shell.setLocation((display.getPrimaryMonitor().getBounds().width-700)/2, (display.getPrimaryMonitor().getBounds().height-340)/2);
		shell.setText("MusicEditor");
		shell.setLayout(new GridLayout(1, false));
        
		// Runs when the shell is about to close, including through the window's own close box, so
		// file data that was staged but not committed is dropped.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				clearData();
			}
        });
		
		createGUI(shell);
        
        shell.open();
        // Blocks while pumping events until the shell is disposed, so the caller sees buf changed
        // only after the constructor returns.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }

	}

	private void createGUI(Composite parentComposite) {
		
        GridLayout grLayout = new GridLayout(1, false);
        grLayout.marginHeight = 0;
        grLayout.marginWidth = 0;
        grLayout.horizontalSpacing = 0;
        grLayout.verticalSpacing = 0;

        Group gr = new Group(parentComposite, SWT.FLAT);
        gr.setLayout(grLayout);
        gr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        Composite gr1 = new Composite(gr, SWT.FLAT);
		gr1.setLayout(new GridLayout(1, false));
		gr1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		
		
		saveButton = new Button(gr1, SWT.FLAT);
		saveButton.setText("Save to files");
		saveButton.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_BEGINNING));
        saveButton.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	saveAllMusic(config.melodyList);
		    }
        });
		saveButton.setVisible(true);
        
        Group musicTableGroup = new Group(parentComposite, SWT.FLAT);
        musicTableGroup.setLayout(new GridLayout(1, false));
        musicTableGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // создание таблицы мелодий
        musicTable = new Table(musicTableGroup, SWT.BORDER | SWT.FULL_SELECTION);
        musicTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        musicTable.setHeaderVisible(true);
        musicTable.setLinesVisible(true);
        musicTable.addSelectionListener(new SelectionAdapter() {
		    // Default selection (double-click or Enter) loads a file into the chosen row's slot;
		    // the row's data is the MelodyDescription attached in fillMusicTable.
		    public void widgetDefaultSelected(SelectionEvent e) {
		    	// если двойной клик на строке, то нужно загрузить мелодию
		    	MelodyDescription md = (MelodyDescription) musicTable.getItem(musicTable.getSelectionIndex()).getData();
		    	
	    		FileDialog fileLoad = new FileDialog(shell, SWT.OPEN);
	    		fileLoad.setText("Open file");
	    		fileLoad.setFilterPath("");
	    		fileLoad.setFilterExtensions(new String[]{"*.pmd", "*.mid", "*.mid;*.pmd"});
	    		String filename = fileLoad.open();
	    		FileInputStream fi = null;
	    		if (filename != null) {
	    			try {
	    				fi = new FileInputStream(filename);
						// Files up to the slot length are accepted; a shorter file leaves the tail
						// of data as zeros, which OK then writes over the rest of the slot, e.g. a
						// 200-byte file in a 300-byte slot zeroes bytes 200 to 299.
						if (fi.available() <= md.length) {
							byte[] data = new byte[md.length];
							// A single read may return fewer bytes than available; the count is
							// not checked. A read that fails leaves the slot as it was.
							fi.read(data);
							md.melodydata = data;
							// Keeps only the name after the last separator; with no separator,
							// lastIndexOf gives -1, so the whole string is kept.
							md.filename = filename.substring(filename.lastIndexOf(File.separator)+1);
							musicTable.getItem(musicTable.getSelectionIndex()).setText(6, md.filename);
						} else {
							// ошибка
							MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
							mb.setText("Ошибка");
							mb.setMessage("Файл слишком длинный");
							mb.open();
						}
	    			} catch (Exception ex) {
						MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
						mb.setText("Ошибка");
						mb.setMessage("Файл не читается");
						mb.open();
	    			} finally {
	    				if (fi != null) {
		    				try {
								fi.close();
							} catch (Exception ex) {
								// обработчика нет
								}
	    				}
	    			}
	    		}
		    }
		  });

        for (int i=0; i<TAB_NAMES.length; i++) {
        	TableColumn column = new TableColumn(musicTable, SWT.NONE);
        	column.setText(TAB_NAMES[i]);
        	column.setWidth(TAB_WIDTHS[i]);
        }

        // Rows are filled after the columns exist, since setText(String[]) spreads the cells
        // across existing columns.
        fillMusicTable(config.melodyList);
        
        // кнопки ОК и Отмена
		Composite gr2 = new Composite(parentComposite, SWT.FLAT);
		gr2.setLayout(new GridLayout(2, false));
		gr2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));		
		
		okButton = new Button(gr2, SWT.FLAT);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	// Commits staged data into buf before closing, because closing discards anything
		    	// still staged.
		    	copyData();
		    	shell.close();
		    }
        });
		
		cancelButton = new Button(gr2, SWT.FLAT);
		cancelButton.setText("Отмена");
		cancelButton.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		    	clearData();
		    	shell.close();
		    }
        });

	}
	
	/**
	 * Drops staged bytes and file names, but only for slots that still hold data, so names stay on
	 * slots already committed by copyData.
	 */
	private void clearData() {
		Iterator it = config.melodyList.iterator();
		while (it.hasNext()) {
			MelodyDescription md = (MelodyDescription) it.next();
			if (md.melodydata != null) {
				md.melodydata = null;
				md.filename = null;
			}
		}
	}

	private void copyData() {
		Iterator it = config.melodyList.iterator();
		while (it.hasNext()) {
			MelodyDescription md = (MelodyDescription) it.next();
			if (md.melodydata != null) {
				// Writes md.length bytes at melody_adr; staged arrays are allocated with exactly
				// md.length bytes, and the slot must lie within buf or arraycopy throws.
				System.arraycopy(md.melodydata, 0, buf, md.melody_adr, md.length);
				// Clearing marks the slot as committed, so a later clearData leaves its file name
				// alone.
				md.melodydata = null;
			}
		}
	}
	
	private void fillMusicTable(ArrayList melodyList) {
		String[] cells;
		int count = 1;
		Iterator it = melodyList.iterator();
		while (it.hasNext()) {
			MelodyDescription md = (MelodyDescription) it.next();
			TableItem item = new TableItem(musicTable, SWT.NONE);
			cells = new String[7];
			// Row numbers start at 1 and follow list order.
			cells[0] = count+"";
			cells[1] = "0x"+Integer.toHexString(md.melody_adr);
			cells[2] = (md.description == null) ? "" : md.description;
			// A reference of 0 shows an empty cell; lengths show hex and decimal, e.g. 300 gives
			// "0x12c = 300".
			cells[3] = (md.melody_ref == 0) ? "" : "0x"+Integer.toHexString(md.melody_ref);
			cells[4] = "0x"+Integer.toHexString(md.length)+" = "+md.length;
			cells[5] = "0x"+Integer.toHexString(md.length_ref);
			cells[6] = (md.filename == null) ? "" : md.filename;
			item.setText(cells);
			item.setData(md);
			count++;
		}
	}
	
	private void saveAllMusic(ArrayList melodyList) {
		// Output goes to a "saved" directory relative to the working directory; a plain file of
		// that name is deleted first, and mkdir simply returns false when the directory already
		// exists.
		File dir = new File("saved");
		if (dir.isFile()) dir.delete();
		dir.mkdir();
		String fileName;
		int count = 1;
		Iterator it = melodyList.iterator();
		while (it.hasNext()) {
			MelodyDescription melody = (MelodyDescription) it.next();
			// Name is the row number plus optional hex reference and length, e.g. row 3, reference
			// 0x4f0, length 300 and a non-zero length reference give "3_0x4f0_0x12c", saved as
			// "<description> - 3_0x4f0_0x12c.<type>".
			fileName = count+(melody.melody_ref == 0 ? "" : "_0x"+Integer.toHexString(melody.melody_ref));
			if (melody.length_ref != 0) {
				fileName += "_0x"+Integer.toHexString(melody.length);
			}
			// Saves bytes straight from buf, so files staged but not yet committed with OK are not
			// included.
			saveFile(buf, melody.melody_adr, melody.length, "saved"+pathSeparator+melody.description+" - "+fileName+"."+melody.type);
			count++;
		}
	}
		
	private void saveFile(byte[] buf, int offset, int length, String path) {
		try (FileOutputStream fileOutput = new FileOutputStream(path)) {
			fileOutput.write(buf, offset, length);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
