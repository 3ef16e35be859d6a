/*
 * Lists each animation of config.animationList in a table and lets a row's data be replaced by a
 * file chosen with a double-click. It can also write every animation's current bytes to the saved
 * directory. Loaded files wait in loadedData, keyed by the row's AnimationDescription. OK copies
 * them into buf, and every other way of closing drops them, so buf changes only through OK. The
 * table is filled once, in list order, and each row carries its description as item data for
 * loadFile to find.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import objects.AnimationDescription;
import objects.HuEditorConfig;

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

/**
 * Editor for the animation table, after MusicEditor: a shell that blocks in its own event loop
 * until closed, editing animation bytes held in buf.
 */
public class AnimationEditor {

	private Shell shell;
	/**
	 * Shared image buffer; only copyData writes into it, at each animation's anim_adr.
	 */
	private byte[] buf;

	private Button saveButton;

	private Display display;
	private Table animationTable;
	/**
	 * Parallel to TAB_NAMES, nine entries each; column 8, the file name, stays empty until
	 * loadFile fills it.
	 */
	private static final int[] TAB_WIDTHS = {55, 80, 125, 90, 140, 140, 90, 90, 115};
	private static final String[] TAB_NAMES = {"№ п/п", "Адрес", "Адрес данных", "Кадров", "Между кадрами", "Перед выходом", "Ширина", "Высота", "Имя файла"};
	private Button okButton;
	private Button cancelButton;
	private HuEditorConfig config;
	/**
	 * Files loaded for the rows, by AnimationDescription; they reach buf only on OK.
	 */
	private HashMap loadedData = new HashMap();

	/**
	 * Used only to build the paths under saved.
	 */
	private String pathSeparator = System.getProperty("file.separator");

	public AnimationEditor(Display dsp, byte[] buffer, HuEditorConfig cfg) {

		buf = buffer;
		config = cfg;
		display = dsp;

		shell = new Shell(display, SWT.BORDER | SWT.MAX | SWT.MIN | SWT.RESIZE);

		shell.setSize(700, 340);
		// Centres a window of the size set just above; the two numbers must be kept in step with
		// setSize.
		shell.setLocation((display.getPrimaryMonitor().getBounds().width-700)/2, (display.getPrimaryMonitor().getBounds().height-340)/2);
		shell.setText("AnimationEditor");
		shell.setLayout(new GridLayout(1, false));

		// Closing the window any way other than OK throws away loaded files.
		shell.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				loadedData.clear();
			}
		});

		createGUI(shell);

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Builds, top to bottom, the save button, the animation table and the OK and Cancel row. The
	 * table is filled before the buttons exist.
	 */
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
				// Writes what buf holds now, so files loaded but not yet committed by OK are not
				// in the output.
				saveAllAnimations(config.animationList);
			}
		});

		Group animationTableGroup = new Group(parentComposite, SWT.FLAT);
		animationTableGroup.setLayout(new GridLayout(1, false));
		animationTableGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// создание таблицы анимаций
		animationTable = new Table(animationTableGroup, SWT.BORDER | SWT.FULL_SELECTION);
		animationTable.setLayoutData(new GridData(GridData.FILL_BOTH));
		animationTable.setHeaderVisible(true);
		animationTable.setLinesVisible(true);
		animationTable.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// если двойной клик на строке, то нужно загрузить анимацию
				FileDialog fileLoad = new FileDialog(shell, SWT.OPEN);
				fileLoad.setText("Open file");
				fileLoad.setFilterPath("");
				String filename = fileLoad.open();
				if (filename != null) {
					loadFile(animationTable.getSelectionIndex(), filename);
				}
			}
		});

		// Columns must exist before fillAnimationTable sets nine texts per row.
		for (int i=0; i<TAB_NAMES.length; i++) {
			TableColumn column = new TableColumn(animationTable, SWT.NONE);
			column.setText(TAB_NAMES[i]);
			column.setWidth(TAB_WIDTHS[i]);
		}

		fillAnimationTable(config.animationList);

		// кнопки ОК и Отмена
		Composite gr2 = new Composite(parentComposite, SWT.FLAT);
		gr2.setLayout(new GridLayout(2, false));
		gr2.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.HORIZONTAL_ALIGN_CENTER));

		okButton = new Button(gr2, SWT.FLAT);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// copyData must run before close, because the close listener empties loadedData.
				copyData();
				shell.close();
			}
		});

		cancelButton = new Button(gr2, SWT.FLAT);
		cancelButton.setText("Отмена");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.close();
			}
		});
	}

	/**
	 * Holds the file for the row when it is no longer than the animation's data; a longer one is
	 * refused with an error box.
	 */
	void loadFile(int index, String filename) {
		// setData(buf) comes before the length check, so the limit is ad.animdata as read from buf
		// now.
		AnimationDescription ad = (AnimationDescription) animationTable.getItem(index).getData();
		ad.setData(buf);
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(filename);
			// available() serves as the file size, so a file exactly as long as the data is
			// accepted, and one byte more is refused.
			if (fi.available() <= ad.animdata.length) {
				byte[] data = new byte[fi.available()];
				fi.read(data);
				// Loading another file for the same row replaces the earlier one, since the key is
				// that row's description object.
				loadedData.put(ad, data);
				// Only the part after the last separator is shown, e.g. /tmp/frames.bin shows as
				// frames.bin.
				animationTable.getItem(index).setText(8, filename.substring(filename.lastIndexOf(File.separator)+1));
			} else {
				// ошибка
				MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
				mb.setText("Ошибка");
				mb.setMessage("Файл слишком длинный");
				mb.open();
			}
		} catch (IOException ex) {
			MessageBox mb = new MessageBox(shell, SWT.ICON_ERROR);
			mb.setText("Ошибка");
			mb.setMessage("Файл не читается");
			mb.open();
		} finally {
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Commits the loaded files into buf at each animation's data address.
	 */
	private void copyData() {
		// Each file is written from anim_adr for its own length only; e.g. a 3-byte file at
		// 0x23100 changes 0x23100 to 0x23102 and leaves the rest of the old data.
		Iterator it = loadedData.keySet().iterator();
		while (it.hasNext()) {
			AnimationDescription ad = (AnimationDescription) it.next();
			byte[] data = (byte[]) loadedData.get(ad);
			System.arraycopy(data, 0, buf, ad.anim_adr, data.length);
		}
		// Emptied after the commit, so the close that follows has nothing left to drop.
		loadedData.clear();
	}

	private void fillAnimationTable(ArrayList animationList) {
		// One-based row number; saveAllAnimations counts the same list the same way, so row N
		// matches the saved file N_0x....
		int count = 1;
		Iterator it = animationList.iterator();
		while (it.hasNext()) {
			AnimationDescription ad = (AnimationDescription) it.next();
			TableItem item = new TableItem(animationTable, SWT.NONE);
			item.setText(new String[] {
				count+"",
				"0x"+Integer.toHexString(ad.addr),
				"0x"+Integer.toHexString(ad.anim_adr),
				toHexAndDecimal(ad.num_frames & 0xFF),
				toHexAndDecimal(ad.time_between_frames),
				toHexAndDecimal(ad.time_before_exit),
				toHexAndDecimal(ad.width),
				toHexAndDecimal(ad.height),
				""});
			// Links the row to its description for loadFile.
			item.setData(ad);
			count++;
		}
	}

	// Shown both ways, e.g. 0x1a = 26, as MusicEditor shows lengths.
	private String toHexAndDecimal(int value) {
		return "0x"+Integer.toHexString(value)+" = "+value;
	}

	/**
	 * Writes every animation's data from buf into ./saved, named by row number and data address,
	 * e.g. 3_0x1f40.
	 */
	private void saveAllAnimations(ArrayList animationList) {
		// The directory is relative to the working directory; a plain file named saved is removed
		// first so mkdir can create the directory, and an existing directory is simply reused.
		File dir = new File("saved");
		if (dir.isFile()) dir.delete();
		dir.mkdir();
		int count = 1;
		Iterator it = animationList.iterator();
		while (it.hasNext()) {
			AnimationDescription animation = (AnimationDescription) it.next();
			// Refreshes animdata from buf so that the file holds the current image bytes.
			animation.setData(buf);
			saveFile(animation.animdata, "saved"+pathSeparator+count+"_0x"+Integer.toHexString(animation.anim_adr));
			count++;
		}
	}

	private void saveFile(byte[] data, String path) {
		// The stream is closed either way, and a failed write is only printed, so the remaining
		// animations are still saved.
		try (FileOutputStream fileOutput = new FileOutputStream(path)) {
			fileOutput.write(data);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
