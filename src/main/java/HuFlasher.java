/*
 * Runs an SWT window that replaces melodies in a phone ROM image and flashes them over a serial
 * port. The constructor reads presets from HuFlasherConfig, builds the controls and then runs the
 * event loop until the window closes. Each table row holds a VersionPresetMelody of the selected
 * VersionPreset. Loading, restoring and the bulk save and load change that melody's data and the
 * preset's freeMemory, and restoring also writes the melody's original pointer back into its
 * sector table. flash() packs all loaded melodies into one buffer, patches pointers into the
 * sector tables and hands an ordered list of Transaction objects to a FlashHU6X8 thread, which
 * reports back through the public async setters and setCanExit.
 */
import flash.FlashHU6X8;

import gnu.io.CommPortIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import objects.HuFlasherConfig;
import objects.Transaction;
import objects.VersionPreset;
import objects.VersionPresetMelody;
import objects.VersionPresetSector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class HuFlasher
{

    private Shell shell;
    private Button saveAllButton;
    private Display display;
    private Table musicTable;
    /**
     * Column widths in pixels, matched by index to TAB_NAMES; both arrays must keep the same
     * length because createTable walks them together.
     */
    private static final int[] TAB_WIDTHS = {50, 170, 100, 140, 185};
    private static final String[] TAB_NAMES = {"№", "Description", "Reference", "Length", "Name of file"};
    private ProgressBar progressBar;
    /**
     * Presets from the config, in the same order as the entries of versionCombo, so a combo
     * selection index is also an index into this list.
     */
    ArrayList versionPresetsList;
    private Button loadButton;
    private Button saveButton;
    private Button restoreButton;
    private Button restoreAllButton;
    private Combo portCombo;
    private Combo versionCombo;
    private Button flashButton;
    private Label freeMemoryLabel;
    private ProgressBar freeMemoryBar;
    /**
     * Preset whose melodies are shown in the table. Its freeMemory is the budget that load and
     * loadAllMusic check against and that setMemSize displays.
     */
    private VersionPreset vp;
    /**
     * While false, shellClosed vetoes closing the window; setCanExit is the only setter.
     */
    private boolean canExit = true;
    private Label flashStatusLabel;

    /**
     * Size of the packed melody buffer in flash() and the maximum of the memory bar; used memory
     * is shown as MAX_MEMORY minus vp.freeMemory.
     */
    public static final int MAX_MEMORY = 1024 * 1024;
    private static final String INVALID_CONFIG = "Invalid config";
    private static final String NO_COM_PORTS = "No COM ports";
    /**
     * Base added to each melody's offset in the packed buffer to form the pointer that flash()
     * writes into a sector table.
     */
    private static final int ADR_MEMORY = 0x600000;
    /**
     * Load addresses for the three kinds of transfer in flash(): melody data, sector table and
     * flash loader.
     */
    private static final int STARTMEMORY_DATA = 0x1030000;
    private static final int STARTMEMORY_SECTOR = 0x1010000;
    private static final int STARTMEMORY_LOADER = 0x1000000;
    private static String pathSeparator = System.getProperty("file.separator");
    private static final boolean DEBUG = false;

    /**
     * Port name picked in portCombo; getComPortString returns it, and it is null until a selection
     * is made.
     */
    private String comPortString;

    public HuFlasher(Display disp)
    {
        // Without a supplied Display the window makes its own, so it can run as a standalone
        // application.
        if (disp == null)
            disp = new Display();
        display = disp;

        shell = new Shell(display, SWT.BORDER | SWT.MIN | SWT.MAX | SWT.RESIZE);
        shell.setSize(900, 340);
        // Centres the fixed 900x340 window on the primary monitor.
        shell.setLocation(
                (display.getPrimaryMonitor().getBounds().width - 900) / 2,
                (display.getPrimaryMonitor().getBounds().height - 340) / 2);
        shell.setText("huFlasher");
        shell.setLayout(new GridLayout(1, false));
        // Vetoing the close event by clearing doit keeps the window open while canExit is false.
        shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                if (!canExit) {
                    e.doit = false;
                }
            }
        });

        HuFlasherConfig config = new HuFlasherConfig("huFlasher", MAX_MEMORY);
        versionPresetsList = config.getVersionPresetsList();

        // With an unloaded config no controls are built and the shell is never opened, so the
        // constructor returns at once.
        if (config.isLoaded()) {
            // Order matters: createTable reads versionCombo's selection to fill the first preset,
            // so the top group must exist first.
            createTopGroup(shell);
            createTable(shell);
            createFlashStatusBar(shell);

            //All build... create window
            shell.open();
            // Standard SWT loop; the constructor blocks here until the window is disposed.
            while (!shell.isDisposed())
            {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        }
    }

    private void createTopGroup(Composite parentComposite)
    {
        // Zero margins and spacing so the two inner rows sit flush inside the group's border.
        GridLayout grLayout = new GridLayout(1, false);
        grLayout.marginHeight = 0;
        grLayout.marginWidth = 0;
        grLayout.horizontalSpacing = 0;
        grLayout.verticalSpacing = 0;
        Group gr = new Group(parentComposite, SWT.FLAT);
        gr.setLayout(grLayout);
        gr.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Composite gr1 = new Composite(gr, SWT.FLAT);
        // Nine columns hold exactly the nine controls of the first row: four buttons, two label
        // and combo pairs, and the flash button.
        gr1.setLayout(new GridLayout(9, false));
        gr1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        loadButton = new Button(gr1, SWT.FLAT);
        loadButton.setText("Load All");
        loadButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        loadButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                loadAllMusic();
            }
        });

        saveButton = new Button(gr1, SWT.FLAT);
        saveButton.setText("Save All");
        saveButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        saveButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                saveAllMusic(versionPresetsList);
            }
        });

        restoreButton = new Button(gr1, SWT.FLAT);
        restoreButton.setText("Restore");
        restoreButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        restoreButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                restore();
            }
        });

        restoreAllButton = new Button(gr1, SWT.FLAT);
        restoreAllButton.setText("RestoreAll");
        restoreAllButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
        restoreAllButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                restoreAll();
            }
        });

        final Label versionLabel = new Label(gr1, SWT.NONE);
        versionLabel.setText("Select ROM version: ");

        versionCombo = new Combo(gr1, SWT.READ_ONLY);
        for (Iterator presetIterator = versionPresetsList.iterator(); presetIterator.hasNext();) {
            versionCombo.add(((VersionPreset)presetIterator.next()).name);
        }
        // With no presets a placeholder entry is shown; every handler that indexes
        // versionPresetsList first compares the combo text with this placeholder.
        if (versionCombo.getItemCount() == 0)
            versionCombo.add(INVALID_CONFIG);
        versionCombo.select(0);
        versionCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if ( !versionCombo.getText().equals(INVALID_CONFIG) ) {
                    // Switching version rebuilds the table from the new preset's melodies and
                    // updates the memory bar from that preset's own freeMemory.
                    vp = (VersionPreset)versionPresetsList.get(versionCombo.getSelectionIndex());
                    fillMusicTable(vp.melodies);
                    setMemSize();
                }
            }
        });

        final Label portLabel = new Label(gr1, SWT.NONE);
        portLabel.setText("Select COM port: ");

        portCombo = new Combo(gr1, SWT.READ_ONLY);
        // enumComPorts never returns an empty array, so there is always an entry to pick.
        portCombo.setItems(enumComPorts());
        // The list shows no entry, so comPortString stays null until the user picks a port.
        portCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                comPortString = portCombo.getItem(portCombo.getSelectionIndex());
            }
        });

        flashButton = new Button(gr1, SWT.FLAT);
        flashButton.setText("FLASH TO PHONE");
        // GRAB_HORIZONTAL gives this column the spare width, which pushes the flash button to the
        // right edge.
        flashButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL));
        flashButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                flash();
            }
        });

        Composite gr2 = new Composite(gr, SWT.FLAT);
        gr2.setLayout(new GridLayout(2, false));
        gr2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        freeMemoryLabel = new Label(gr2, SWT.FLAT);
        // Trailing spaces reserve label width, because the layout sizes the label to its first
        // text and later, longer texts would be clipped.
        freeMemoryLabel.setText("Used memory: 0 of " + MAX_MEMORY + "                 ");

        freeMemoryBar = new ProgressBar(gr2, SWT.FLAT);
        freeMemoryBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        freeMemoryBar.setMaximum(MAX_MEMORY);

    }

    private void createTable(Composite parentComposite)
    {
        Group musicTableGroup = new Group(parentComposite, SWT.FLAT);
        musicTableGroup.setLayout(new GridLayout(1, false));
        musicTableGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

        musicTable = new Table(musicTableGroup, SWT.BORDER | SWT.FULL_SELECTION);
        musicTable.setLayoutData(new GridData(GridData.FILL_BOTH));
        musicTable.setHeaderVisible(true);
        musicTable.setLinesVisible(true);

        musicTable.addSelectionListener(new SelectionAdapter() {
            // Default selection, such as a double click or Enter on a row, opens the file chooser
            // for that row.
            public void widgetDefaultSelected(SelectionEvent e) {
                load();
            }
        }
);
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final TableColumn column = new TableColumn(musicTable, SWT.NONE);
            column.setText(TAB_NAMES[i]);
            column.setWidth(TAB_WIDTHS[i]);
        }

        // Fills the table with the first preset at start-up; the combo has already been set to
        // index 0.
        if (!versionCombo.getText().equals(INVALID_CONFIG)) {
            vp = (VersionPreset)versionPresetsList.get(versionCombo.getSelectionIndex());
            fillMusicTable(vp.melodies);
        }

    }

    private void createFlashStatusBar(Composite parentComposite)
    {
        Composite gr2 = new Composite(parentComposite, SWT.FLAT);
        gr2.setLayout(new GridLayout(4, false));
        gr2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        Label progressLabel = new Label(gr2, SWT.FLAT);
        progressLabel.setText("Flashing progress:");

        progressBar = new ProgressBar(gr2, SWT.SMOOTH);
        progressBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        progressBar.setMinimum(0);
        progressBar.setSelection(0);

        Label statusLabel = new Label(gr2, SWT.FLAT);
        statusLabel.setText("Flashing status:");

        flashStatusLabel = new Label(gr2, SWT.FLAT);
        // Blank text reserves width for status messages set later by setFlashStatusAsync.
        flashStatusLabel.setText("                                            ");
    }

    /**
     * Uses asyncExec so it can be called from the flashing thread; the update runs later on the UI
     * thread and is skipped if the window has been disposed by then.
     */
    public void setFlashButtonState(final boolean state)
    {
        display.asyncExec(new Runnable(){
            public void run() {
                if (flashButton.isDisposed())
                    return;
                flashButton.setEnabled(state);
            }
        });
    }

    /**
     * A null status is dropped, so callers can pass null to leave the current text unchanged.
     */
    public void setFlashStatusAsync(final String status)
    {
        if (status == null)
            return;
        display.asyncExec(new Runnable() {
            public void run() {
                if (flashStatusLabel.isDisposed())
                    return;
                flashStatusLabel.setText(status);
            }
        });
    }

    /**
     * Lists serial ports only, skipping other port types; when none exist the array holds the
     * single NO_COM_PORTS entry.
     */
    private String[] enumComPorts() {
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        Vector ports = new Vector();

        while (portList.hasMoreElements()) {
            CommPortIdentifier id = (CommPortIdentifier)portList.nextElement();
            if ( id.getPortType() ==  CommPortIdentifier.PORT_SERIAL ) {
                ports.add(id.getName());
            }
        }

        if (ports.isEmpty()) {
            ports.add(NO_COM_PORTS);
        }
        return (String[])ports.toArray(new String[0]);
    }

    /**
     * Replaces the selected row's melody with a chosen file, accepting it only if it fits the
     * preset's free memory once the row's current data is counted as freed.
     */
    private void load()
    {
        if (musicTable.getSelectionCount() == 0)
            return;
        VersionPresetMelody md = (VersionPresetMelody)musicTable.getItem(
                musicTable.getSelectionIndex()).getData();
        FileDialog fileLoad = new FileDialog(shell, SWT.OPEN);
        fileLoad.setText("Open file");
        fileLoad.setFilterPath("");
        String[] filterExt = { "*.mid;*.pmd", "*.pmd", "*.mid", "*.*" };
        fileLoad.setFilterExtensions(filterExt);
        String filename = fileLoad.open();

        FileInputStream fi = null;
        if (filename != null)
        {
            try
            {
                fi = new FileInputStream(filename);
                int oldlength = 0;
                // oldlength is the size the new file replaces, so reloading a row does not count
                // its old data twice.
                if (md.melodydata != null)
                    oldlength = md.melodydata.length;
                // Uses available() as the file size; the test is strict. Example: freeMemory 1000
                // and oldlength 200 accept a 1199-byte file, leaving freeMemory 1000 - 1199 + 200
                // = 1; a 1200-byte file is refused.
                if (fi.available() < vp.freeMemory + oldlength)
                {
                    md.melodydata = new byte[fi.available()];
                    fi.read(md.melodydata);
                    if (md.melodydata != null)
                    {
                        TableItem ti = musicTable.getItem(musicTable.getSelectionIndex());
                        // Keeps only the base name after the last separator for display and for
                        // saveAllMusic's file names.
                        md.filename = filename.substring(filename.lastIndexOf(File.separator) + 1);
                        ti.setText(3, "0x" + Integer.toHexString(md.melodydata.length) + " = " +
                                md.melodydata.length);
                        ti.setText(4, md.filename);
                        vp.freeMemory = vp.freeMemory - md.melodydata.length + oldlength;
                        setMemSize();
                    }
                }
                else
                {
                    MessageBox mb = new MessageBox(shell,
                            SWT.ICON_ERROR);
                    mb.setText("Error");
                    mb.setMessage("File too long");
                    mb.open();
                }
            }
            catch (Exception ex)
            {
                MessageBox mb = new MessageBox(shell,
                        SWT.ICON_ERROR);
                mb.setText("Error");
                mb.setMessage("Cannot read file");
                mb.open();
            }
            finally
            {
                if (fi != null)
                {
                    try
                    {
                        fi.close();
                    }
                    catch (Exception ex1)
                    {
                    }
                }
            }
        }
    }

    private void save()
    {
        if (musicTable.getSelectionCount() == 0)
            return;

    }

    /**
     * Safe to call from the flashing thread; the maximum is reset on every call so each transfer
     * can report against its own size.
     */
    public void setProgressAsync(final int progress, final int size)
    {
        display.asyncExec(new Runnable() {
            public void run() {
                if (progressBar.isDisposed())
                    return;
                progressBar.setMaximum(size);
                progressBar.setSelection(progress);
            }
        });
    }

    /**
     * Builds the whole flashing conversation up front as an ordered Vector of transactions, then
     * runs it on a separate FlashHU6X8 thread so the UI stays responsive.
     */
    private void flash()
    {
        if (versionCombo.getText().equals(INVALID_CONFIG))
            return;
        HashMap sectors = ((VersionPreset)versionPresetsList.get(versionCombo.getSelectionIndex())).sectors;
        HashMap usedSectors = new HashMap();
        ArrayList melodies = ((VersionPreset)versionPresetsList.get(versionCombo.getSelectionIndex())).melodies;

        int off = 0;
        // Melodies are packed back to back in table order, starting at offset 0; off ends as the
        // total packed length.
        byte[] buf = new byte[MAX_MEMORY];
        for (Iterator melodyIterator = melodies.iterator(); melodyIterator.hasNext();)
        {
            VersionPresetMelody vpm = (VersionPresetMelody)melodyIterator.next();
            if (vpm.melodydata != null)
            {
                System.arraycopy(vpm.melodydata, 0, buf, off, vpm.melodydata.length);
                // reference packs two values: the high 16 bits choose the sector and the low 16
                // bits give the byte offset inside that sector's table. Example: reference 0x20010
                // with off 0x1200 writes 0x601200 at offset 0x10 of sector 2.
                int sectorNumber = vpm.reference >> 16;
                VersionPresetSector currentSector = (VersionPresetSector)sectors.get(new Integer(sectorNumber));
                byte[] sector = currentSector.sector;
                putLong(sector, vpm.reference & 0xffff, ADR_MEMORY + off);
                if (!usedSectors.containsKey(new Integer(sectorNumber)))
                    usedSectors.put(new Integer(sectorNumber), currentSector);
                off = off + vpm.melodydata.length;
            }
        }

        // With no loaded melodies no transactions are built and no thread is started.
        if (off == 0)   // Nothing to flash
            return;

        Vector transactionVector = new Vector();

        // Fixed opening sequence, in the order the phone must receive it: switch to DM mode, query
        // ESN and version, then the two update commands.
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.HU6X8COMMAND_DM_MODE,
                FlashHU6X8.HU6X8COMMAND_DM_MODE_ANSWER, 0, "Switching to DM mode..."));
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_ESN),
                null, 0, null));
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_GET_VERSION),
                null, 0, null));
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1),
                FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE1), 0, null));
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2),
                FlashHU6X8.makeCommand(FlashHU6X8.HU6X8COMMAND_UPDATE2), 5000, null));
        transactionVector.add(Transaction.addTransaction(null,
                null, 2000, null));

        int sectorsCount = 0;
        // Each sector gets its own round: upload its table, upload the loader, execute it, then
        // send the sector number and a block count. values() is a HashMap view, so the round order
        // follows the map's iteration order.
        while (sectorsCount < sectors.values().size())
        {
            VersionPresetSector vps = (VersionPresetSector)sectors.values().toArray()[sectorsCount++];

            transactionVector.addAll(transferDataBlock(vps.sector, vps.sector.length, STARTMEMORY_SECTOR, "Load relocation table..."));
            // The packed melody data is uploaded only in the final round, so it is sent once.
            if (sectorsCount == sectors.values().size())
                transactionVector.addAll(transferDataBlock(buf, off, STARTMEMORY_DATA, "Load data..."));
            transactionVector.addAll(transferDataBlock(FlashHU6X8.FLASHER, FlashHU6X8.FLASHER.length, STARTMEMORY_LOADER, "Load flashloader..."));
            transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_EXECUTEFLASHER),
                    FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL), 0, "Execute flashloader..."));
            // makeByteArray keeps only the low 8 bits, so sector numbers and block counts go out
            // as single bytes.
            transactionVector.add(Transaction.addTransaction(makeByteArray(new Integer(vps.num)), null, 0, null));
            transactionVector.add(Transaction.addTransaction(makeByteArray(
                    new Integer(sectorsCount == sectors.values().size() ? (off + 0xffff) >> 16 : 0)), null, 0, null));

        }

        // After all rounds a reset command is sent and must be answered with the success reply.
        transactionVector.add(Transaction.addTransaction(FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_RESET),
                FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL), 0, null));
        // Start flash thread
        FlashHU6X8 flashThread = new FlashHU6X8(transactionVector, new HuFlasherFlashHU6x8Interface(this));
        flashThread.setDebug(DEBUG);
        flashThread.start();
    }

    /**
     * Splits a buffer into the block commands built by makeDataBlocks for the given load address.
     * Each block expects the success reply, and only the first carries the status text, so the
     * status label changes once per upload.
     */
    private Vector transferDataBlock(final byte [] buf, final int length, final int start, final String status)
    {
        Vector result = new Vector();

        Vector v = FlashHU6X8.makeDataBlocks(buf, start, length);

        for (int i=0; i < v.size(); i++)
        {
            result.add(Transaction.addTransaction((byte [])v.get(i),
                    FlashHU6X8.makeCommand7E(FlashHU6X8.HU6X8COMMAND7E_SUCCESSFUL), 0,
                    i == 0 ? status : null));
        }

        return result;
    }

    /**
     * Only Integer input gives a result, one byte holding the value's low 8 bits; other types give
     * null.
     */
    private byte[] makeByteArray(Object obj)
    {
        if(obj instanceof Integer)
            return new byte[]{((Integer)obj).byteValue()};
        return null;
    }

    private void restore()
    {
        if (musicTable.getSelectionCount() == 0)
            return;
        restoreItem(musicTable.getItem(musicTable.getSelectionIndex()));
    }

    private void restoreAll()
    {
        TableItem[] items  = musicTable.getItems();
        if (items != null)
        {
            for (int i = 0; i < items.length; i++)
                restoreItem(items[i]);
        }
    }

    /**
     * Undoes a loaded melody: returns its size to freeMemory and writes its original_address back
     * into the sector table, so the pointer again refers to the built-in melody.
     */
    private void restoreItem(TableItem item)
    {
        VersionPresetMelody vpm = (VersionPresetMelody)item.getData();
        if (vpm.melodydata != null)
        {
            vp.freeMemory += vpm.melodydata.length;
            vpm.melodydata = null;
            HashMap sectors = ((VersionPreset)versionPresetsList.get(versionCombo.getSelectionIndex())).sectors;
            byte[] sector = ((VersionPresetSector)sectors.get(new Integer(vpm.reference >> 16))).sector;
            putLong(sector, vpm.reference & 0xffff, vpm.original_address);
        }
        // The row's length and file columns are cleared even when no data was loaded.
        item.setText(3, "0x0 = 0");
        item.setText(4, "");
        setMemSize();
    }

    /**
     * Rebuilds every row, numbered from 1, and stores each melody as the row's data; load, restore
     * and loadAllMusic read the melody back through getData, so rows and melodies stay in step.
     */
    private void fillMusicTable(ArrayList melodyList)
    {
        int count = 1;
        musicTable.removeAll();
        for (Iterator melodyIterator = melodyList.iterator(); melodyIterator.hasNext();)
        {
            VersionPresetMelody vpm = (VersionPresetMelody)melodyIterator.next();
            TableItem item = new TableItem(musicTable, SWT.NONE);
            item.setText(new String[]
            {
                count + "",
                vpm.description == null ? "" : vpm.description,
                vpm.reference == 0 ? "" : "0x" + Integer.toHexString(vpm.reference),
                "0x" + Integer.toHexString(vpm.melodydata == null ? 0 : vpm.melodydata.length) +
                " = " + (vpm.melodydata == null ? 0 : vpm.melodydata.length),
                vpm.filename == null ? "" : vpm.filename});
            item.setData(vpm);
            count++;
        }
    }

    /**
     * Writes every loaded melody of the selected preset into a saved folder under the working
     * directory, as description - filename, the pattern loadAllMusic later searches for.
     */
    private void saveAllMusic(ArrayList presets)
    {
        File dir = new File("saved");
        // A plain file named saved would block mkdir, so it is deleted first; mkdir does nothing
        // when the folder already exists.
        if (dir.isFile())
            dir.delete();
        dir.mkdir();
        for (Iterator presetIterator = presets.iterator(); presetIterator.hasNext();)
        {
            VersionPreset preset = (VersionPreset)presetIterator.next();
            if (preset.name.equals(versionCombo.getItem(versionCombo.getSelectionIndex())))
                for (Iterator melodyIterator = preset.melodies.iterator(); melodyIterator.hasNext();)
                {
                    VersionPresetMelody melody = (VersionPresetMelody)melodyIterator.next();
                    if (melody.melodydata != null)
                        saveFile(melody.melodydata, 0, melody.melodydata.length, "saved" + pathSeparator + melody.description + " - " + melody.filename);
                }
        }
    }

    private void saveFile(byte[] buf, int off, int length, String path)
    {
        // try-with-resources closes the stream even when write fails; a failure is reported for
        // that file only, and the other melodies are still saved.
        try (FileOutputStream fileOutput = new FileOutputStream(path))
        {
            fileOutput.write(buf, off, length);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            MessageBox mb = new MessageBox(shell,
                    SWT.ICON_ERROR);
            mb.setText("Error");
            mb.setMessage("Cannot write " + path);
            mb.open();
        }
    }

    /**
     * Shows used bytes as MAX_MEMORY minus the selected preset's freeMemory; vp must already be
     * set.
     */
    private void setMemSize()
    {
        freeMemoryLabel.setText("Used memory: " + Integer.toString(MAX_MEMORY - vp.freeMemory) + " of " +
                MAX_MEMORY);
        freeMemoryBar.setSelection(MAX_MEMORY - vp.freeMemory);
    }

    /**
     * Writes value as 4 bytes, least significant first, at addr through addr + 3. Example:
     * 0x601200 becomes 00 12 60 00.
     */
    private void putLong(byte[] buf, int addr, int value)
    {
        buf[addr++] = (byte)(value & 0xFF);
        buf[addr++] = (byte)(value >> 8 & 0xFF);
        buf[addr++] = (byte)(value >> 16 & 0xFF);
        buf[addr++] = (byte)(value >> 24 & 0xFF);
    }

    /**
     * For each table row, reloads the first file in saved whose name starts with the row's
     * description followed by " - " and ends in mid or pmd, under the same size rule as load.
     */
    private void loadAllMusic()
    {
        // Nothing to load without a "saved" directory
        if (!new File("saved").isDirectory())
            return;
        for (int itemCount = 0; itemCount < musicTable.getItemCount(); itemCount++)
        {
            VersionPresetMelody md = (VersionPresetMelody)musicTable.getItem(itemCount).getData();
            // saveAllMusic writes a missing description as "null"
            String description = String.valueOf(md.description);

            String filename = "";
            // File order from list() is not specified, so with several matches the chosen file can
            // vary.
            String[] files = new File("saved" + pathSeparator).list();
            for (int fileIndex = 0; fileIndex < files.length; fileIndex++)
                if ((files[fileIndex].toLowerCase().indexOf(description.toLowerCase() + " - ") == 0) &&
                        (files[fileIndex].toLowerCase().lastIndexOf("mid") == files[fileIndex].length() - 3 || files[fileIndex].toLowerCase().lastIndexOf("pmd") == files[fileIndex].length() - 3))
                {
                    filename = "saved" + pathSeparator + files[fileIndex];
                    break;
                }

            FileInputStream fi = null;
            // When nothing matched, filename is still the empty string, so opening it throws and
            // the catch leaves that row unchanged.
            if (filename != null)
            {
                try
                {
                    fi = new FileInputStream(filename);
                    int oldlength = 0;
                    if (md.melodydata != null)
                        oldlength = md.melodydata.length;
                    // Same fit test as load: the file must be strictly smaller than freeMemory
                    // plus the size of the data it replaces.
                    if (fi.available() < vp.freeMemory + oldlength)
                    {
                        md.melodydata = new byte[fi.available()];
                        fi.read(md.melodydata);
                        if (md.melodydata != null)
                        {
                            TableItem ti = musicTable.getItem(itemCount);
                            // The file name is kept and shown without the "description - " prefix
                            // that the match above found, so Save All writes the same name again.
                            md.filename = filename.substring(filename.lastIndexOf(File.separator) + 1 +
                                    description.length() + 3);
                            ti.setText(3, "0x" + Integer.toHexString(md.melodydata.length) +
                                    " = " + md.melodydata.length);
                            ti.setText(4, md.filename);
                            vp.freeMemory = vp.freeMemory - md.melodydata.length + oldlength;
                            setMemSize();
                        }
                    }
                    else
                    {
                        MessageBox mb = new MessageBox(shell,
                                SWT.ICON_ERROR);
                        mb.setText("Ошибка");
                        mb.setMessage("Файл слишком длинный");
                        mb.open();
                    }
                }
                catch (Exception ex)
                {
                    // ignore...
                }
                finally
                {
                    if (fi != null)
                    {
                        try
                        {
                            fi.close();
                        }
                        catch (Exception ex1)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until a port has been selected in portCombo.
     */
    public String getComPortString()
    {
        return comPortString;
    }

    /**
     * Sets whether closing the window is allowed; while it is false, shellClosed cancels the
     * close.
     */
    public void setCanExit(boolean canExit)
    {
        this.canExit = canExit;
    }

}
