/*
 * Shows a byte array in an SWT window as a virtual table, 24 bytes per row after a decimal address
 * column, and lets the user overwrite bytes by typing, search for text and undo all edits. The
 * caller's array is edited in place, and a copy taken at construction is what Restore writes back;
 * closing the window without Ok also writes it back. The constructor builds the widgets and then
 * runs the event loop itself, so it returns only after the window is disposed. Cells and search
 * text go through Cp1251, with bytes 0xB0 to 0xEF shown and searched sixteen places higher.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableCursor;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class HexEditor_2 {
    /**
     * Cleared only by the Ok button; while it stays true, closing the window reverts every edit.
     */
    private boolean restore = true;
	private Shell shell;
    private Button restoreButton;
    private Button findButton;
    private Text findText;
	private Color gray;
	private Color black;
    private Composite tablePanel;
    private Table table;
	private Composite buttonsPanel;
	/**
	 * Snapshot of the array as passed in, copied back by restore().
	 */
	byte[] original;
	/**
	 * The caller's own array; key presses and restore() write into it directly.
	 */
	byte[] buffer;
	private Font font;
	private int byteIndex;
	private Table adressTable;
	private Label findedLabel;
	private TableCursor cursor;
	private String[] titles;
	private Button okButton;
	/**
	 * Digit table for byteToHex, indexed by a nibble from 0 to 15.
	 */
	private String HEX = "0123456789ABCDEF";

    public HexEditor_2(byte[] buf, Display display) {
    	original = new byte[buf.length];
    	System.arraycopy(buf, 0, original, 0, original.length);
        // No copy is made here, so edits in the table reach the caller through this same array.
        buffer = buf;
        
		font = new Font(display, "monospaced", 8, SWT.NORMAL);
		
		shell = new Shell(display, SWT.CLOSE | SWT.MIN | SWT.BORDER);
		shell.setSize(640, 480);
		shell.setLocation((display.getPrimaryMonitor().getBounds().width-640)/2,(display.getPrimaryMonitor().getBounds().height-480)/2);
		shell.setText("TextEditor");
		// Any close other than through Ok, including the window's close box, undoes the edits
		// before the window goes away.
		shell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                if(restore){
                    restore();
                }
            }
        });
		
		gray = display.getSystemColor(SWT.COLOR_GRAY);
		black = display.getSystemColor(SWT.COLOR_BLACK);
		
		// The widgets must exist before the resize listener below is added, because it sets bounds
		// on tablePanel, buttonsPanel and table directly; the shell has no layout, so the listener
		// places the panels by hand.
		create();
        shell.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                tablePanel.setBounds( 0, 0, shell.getClientArea().width - 10, shell.getClientArea().height - 60);
                buttonsPanel.setBounds( 0,tablePanel.getBounds().height+10, shell.getClientArea().width - 10, tablePanel.getBounds().height+50); 
                table.setBounds( 10, 10, tablePanel.getClientArea().width - 10, tablePanel.getClientArea().height - 10);
            }
        });
		shell.open();
		// Blocks here until the shell is disposed; the font is disposed only after that, when no
		// widget uses it any more.
		while(!shell.isDisposed()) { 
			if (!Display.getCurrent().readAndDispatch()) { 
				Display.getCurrent().sleep(); 
			} 
		} 
		font.dispose();
    }
    
    private void create() {
        tablePanel = new Composite(shell, SWT.NONE);
        buttonsPanel = new Composite(shell, SWT.NONE);
        buttonsPanel.setLayout(new GridLayout(5, false));
        createTable(tablePanel);
        createControl(buttonsPanel);
    }
    
    private void createTable(Composite parent) {
        // SWT.VIRTUAL makes the table ask for a row's text through SWT.SetData only when that row
        // is needed.
        table = new Table(parent, SWT.VIRTUAL | SWT.HIDE_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        table.setHeaderVisible(true);
        
        // Column 0 holds the address and the other 24 one byte each; titles.length - 1 is the row
        // width used in all offset arithmetic below.
        titles = new String[25]; 
        table.setFont(font);
        
        byteIndex = 0;
        // Rounds up so that a partial last row still gets an item: 50 bytes give (50 + 23) / 24 =
        // 3 rows, the last holding 2 bytes.
        int rowCount = (buffer.length + (titles.length-2)) / (titles.length-1);
        
        TableColumn column = new TableColumn(table, SWT.RIGHT);
        column.setText("Adress");
        column.setWidth(50);
        column.setAlignment(SWT.RIGHT);
        
        for(int columnIndex = 1; columnIndex < titles.length; columnIndex++) {
            titles[columnIndex] = String.valueOf(columnIndex);
            column = new TableColumn(table, SWT.CENTER);
            column.setText(String.valueOf(columnIndex));
            column.setAlignment(SWT.CENTER);
            column.setWidth(12);
        }
        
        table.addListener(SWT.SetData, new Listener() { 
            public void handleEvent(Event event) { 
                TableItem item = (TableItem)event.item; 
                // Row number of the item being filled; its first byte is at offset row * 24.
                int index = table.indexOf(item);
                for(int i = 0; i < titles.length-1; i++){
                    // Cells past the end of the buffer in the last row stay blank.
                    if(i + index * (titles.length - 1) < buffer.length) {
                        item.setText(i+1, getSymbol(buffer[i + index * (titles.length - 1)]));
                    }
                    byteIndex++;
                }
                // The address column shows the row's first offset in decimal, for example 48 for
                // row 2.
                item.setText(String.valueOf(index * (titles.length - 1)));
            } 
        });
        
        // The count is set after the SetData listener is added, so every row's text comes from
        // that handler.
        table.setItemCount(rowCount);
        
        for (int columnIndex = 0; columnIndex < titles.length; columnIndex++) {
            table.getColumn(columnIndex).pack();
        }
        
        // Create a TableCursor to navigate around the table
        cursor = new TableCursor(table, SWT.NONE);
        cursor.setBackground(gray);
        cursor.setForeground(black);
        // Put the cursor on the first data cell
        cursor.setSelection(0, 1);
        
        cursor.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Keep the cursor off the address column
                if(cursor.getColumn() == 0){
                    cursor.setSelection(cursor.getRow(), 1);
                }
                table.setSelection(cursor.getRow());
                // Byte offset of the cursor cell: row * 24 plus column minus one, since column 1
                // holds the row's first byte; row 1, column 3 is offset 26.
                int index = table.getSelectionIndex()*(titles.length - 1) + cursor.getColumn() - 1;
                // Cursor cells past the buffer end in the last row leave the label unchanged.
                if(index < buffer.length){
                    findedLabel.setText("Hex: "+byteToHex(buffer[index]));
                }
            }
        });

        
        cursor.addListener(SWT.KeyDown, new Listener() {
            public void handleEvent(Event event) {
                // Enter moves one cell right except from the last column; Backspace and Left move
                // one cell left but never onto the address column.
                if (event.keyCode == SWT.CR && (cursor.getColumn() + 1 < table.getColumns().length)) {
                    cursor.setSelection(cursor.getRow(), cursor.getColumn() + 1);
                }
                if ((event.keyCode == SWT.BS || event.keyCode == SWT.ARROW_LEFT) && (cursor.getColumn() - 1 > 0)) {
                    cursor.setSelection(cursor.getRow(), cursor.getColumn() - 1);
                }
                table.setSelection(cursor.getRow());
                // Computed after any move above, so a typed character goes to the cell the cursor
                // is on now.
                int index = table.getSelectionIndex()*(titles.length - 1) + cursor.getColumn() - 1;
                if(cursor.getColumn() != 0 && index < buffer.length){
                    // Only characters 0x21 to 0x7A and 0x410 to 0x451 change a byte; other keys,
                    // such as Enter and the arrows, only move the cursor.
                    if(event.character > 0x20 && event.character < 0x7B || event.character > 0x40F && event.character < 0x452){
                        int byteValue = event.character;
                        // Cyrillic characters are mapped onto their Cp1251 byte values
                        if(byteValue >0x40F & byteValue < 0x452){
                            // Subtracting 0x460 and narrowing maps 0x410 to byte 0xB0 and 0x44F to
                            // 0xEF, matching the +0x10 shift getSymbol applies when showing bytes
                            // 0xB0 to 0xEF.
                            byteValue = (byte)(byteValue-0x460);
                            buffer[index] = (byte) byteValue;
                        }else if(byteValue > 0x20 & byteValue < 0x7B){
                            buffer[index] = (byte) byteValue;
                        }
                        // The cell shows the typed character and the cursor advances: to the next
                        // column, else to column 1 of the next row, else it stays on the final
                        // cell and is redrawn.
                        if(cursor.getColumn() + 1 < table.getColumns().length){
                            cursor.getRow().setText(cursor.getColumn(), String.valueOf(event.character));
                            cursor.setSelection(cursor.getRow(), cursor.getColumn() + 1);
                        }else if(table.getSelectionIndex() + 1 < table.getItemCount()){
                            cursor.getRow().setText(cursor.getColumn(), String.valueOf(event.character));
                            cursor.setSelection(table.getSelectionIndex() + 1, 1);
                        }else{
                            cursor.getRow().setText(cursor.getColumn(), String.valueOf(event.character));
                            cursor.redraw();
                        }
                    }
                }
            }
        });
    }
    
    private void createControl(Composite parent){
        okButton = new Button(parent, SWT.FLAT);
        okButton.setText("Ok");
        restoreButton = new Button(parent, SWT.FLAT);
        restoreButton.setText("Restore");
        findText = new Text(parent, SWT.BORDER);
        findText.setTabs(10);
        findButton = new Button(parent, SWT.FLAT);
        findButton.setText("Find");
        findedLabel = new Label(parent, SWT.FLAT);
        findedLabel.setText("Hex:                    ");
        findButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                find();
            }
        });
        
        restoreButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                restore();
            }
        });
        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                restore = false;
                shell.close();
            }
        });
        
    }
    
    /**
     * Because Java bytes are signed, the casts make the first test cover -80 to -17, that is bytes
     * 0xB0 to 0xEF, which are raised by 0x10 before decoding; bytes 0x21 to 0x7A pass as they are
     * and any other byte becomes 0x2E.
     */
    private String getSymbol(byte b){
        byte[] tmp = new byte[1];
        if(b > (byte)0xAF & b < (byte)0xF0){
            tmp[0] = (byte) (b+0x10);
        }else if(b > 0x20 & b < 0x7B){
            tmp[0] = b;
        }else{
            tmp[0] = 0x2E;
        }
        if(tmp[0] == 0){
            tmp[0] = 0x2E;
        }
        return toCp1251(tmp);
    }

    /**
     * Decodes the bytes with Cp1251; a write or charset failure is printed and an empty string is
     * returned.
     */
    private String toCp1251(byte[] b){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(b);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        try {
            return baos.toString("Cp1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Looks for the search text starting after the cursor byte, then moves the cursor to the first
     * byte of the match and shows its decimal offset, or reports no match.
     */
    private void find() {
        table.setSelection(cursor.getRow());
        // The search starts at the byte after the cursor's byte, so Find again goes on to the
        // next match.
        int index = table.getSelectionIndex()*(titles.length - 1) + cursor.getColumn();
        // The search text is turned into bytes with Cp1251, the charset the table is shown in.
        byte[] find = findText.getText().getBytes(Charset.forName("Cp1251"));
        byte[] tmp = new byte[find.length];
        
        for(int i = 0; i < find.length; i++){
            // With the casts this range is -64 to -1, that is bytes 0xC0 to 0xFF, lowered by 0x10
            // to undo the shift getSymbol applies for display.
            if(find[i] > (byte)0xBF & find[i] < (byte)0x00){
                find[i] = (byte) (find[i]-0x10);
            }
        }
        
        boolean finded = false;
        
        // Each candidate start copies find.length bytes and compares them; a mismatch ends the
        // inner loop by setting y to its bound. Empty search text leaves finded false and so
        // reports no match, and a start too near the end runs no iterations.
        for(int i = index; i <= buffer.length-tmp.length; i++){
            System.arraycopy(buffer, i, tmp, 0, tmp.length);
            for(int y = 0; y < tmp.length; y++){
                if(tmp[y] == find[y]) {
                    finded = true;
                }else{
                    finded = false;
                    y = tmp.length;
                }
            }
            if (finded) {
                index = i;
                break;
            }
        }
        if (finded) {
            findedLabel.setText("Adress: "+String.valueOf(index));
            int count = index / (titles.length-1);
            // Turns the offset back into a cell: offset 50 gives row 2 and column 50 - 48 + 1 = 3.
            cursor.setSelection(index / (titles.length-1), index - count*(titles.length-1) + 1);
            table.showItem(cursor.getRow());
        }else{
            findedLabel.setText("Not finded");
        }
    }
    
    /**
     * Copies the snapshot back into the caller's array; clearAll drops the virtual table's filled
     * rows so they are refilled from the restored bytes.
     */
    private void restore(){
        System.arraycopy(original, 0, buffer, 0, original.length);
        table.clearAll();
        table.setData(buffer);
    }

    /**
     * Masking with 0xF0 and 0x0F keeps only the low eight bits, so a negative byte widened to int
     * still gives two digits: -1 gives FF.
     */
    private String byteToHex(int val) {
        int hi = (val & 0xF0) >> 4;
        int lo = val & 0x0F;
        return "" + HEX.charAt(hi) + HEX.charAt(lo);
    }
}
