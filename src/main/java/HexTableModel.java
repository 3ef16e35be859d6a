import javax.swing.table.AbstractTableModel;

/**
 * Table model for the hex editor: the address, one column for each byte of a row, then the row's
 * text.
 */
public class HexTableModel extends AbstractTableModel {

  private HexData data;

  public HexTableModel(HexData data) {
    this.data = data;
  }

  public int getRowCount() {
    return data.getRowCount();
  }

  public int getColumnCount() {
    // Two more than the bytes per row: the address column and the text column.
    return data.getColumnCount() + 2;
  }

  public String getColumnName(int col) {
    if (col == 0 || col == getColumnCount() - 1) return "";
    // Byte headers give the offset within the row: 0..F for 16 bytes.
    return Integer.toHexString(col - 1).toUpperCase();
  }

  /**
   * True for a byte cell that holds a byte; the last row may be short.
   */
  private boolean isByte(int row, int col) {
    if (col == 0 || col == getColumnCount() - 1) return false;
    // Byte column col holds byte col-1, so on the last row columns 1..getLastRowSize() hold bytes.
    // With 5 bytes left, that is columns 1..5.
    return row < getRowCount() - 1 || col <= data.getLastRowSize();
  }

  public Object getValueAt(int row, int col) {
    // The row's first offset as 8 hex digits. Row 2 with 16 bytes per row shows 00000020.
    if (col == 0) return toHex(row * data.getColumnCount(), 8);
    if (col == getColumnCount() - 1) {
      // Bytes that don't print are shown as '.'
      byte[] bytes = data.getRow(row);
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < bytes.length; i++) {
        // Only 0x20..0x7E is printable. Bytes are signed, so 0x80..0xFF are negative here and also
        // become '.'.
        text.append((bytes[i] >= 0x20 && bytes[i] < 0x7F) ? (char)bytes[i] : '.');
      }
      return text.toString();
    }
    if (!isByte(row, col)) return "";
    // Masked so that byte 0xFF shows as FF, not as the sign-extended FFFFFFFF.
    return toHex(data.getByte(row, col - 1) & 0xFF, 2);
  }

  public boolean isCellEditable(int row, int col) {
    return isByte(row, col);
  }

  /**
   * A hex value sets the byte and the row's text follows; anything else leaves the byte as it was.
   */
  public void setValueAt(Object value, int row, int col) {
    int b;
    try {
      b = Integer.parseInt(value.toString().trim(), 16);
    } catch (NumberFormatException e) {
      return;
    }
    // parseInt accepts a sign and any length, so "-1" or "100" (256) are parsed and then dropped
    // here.
    if (b < 0 || b > 0xFF) return;
    data.setByte(row, col - 1, (byte)b);
    fireTableRowsUpdated(row, row);
  }

  private String toHex(int value, int digits) {
    String s = Integer.toHexString(value).toUpperCase();
    while (s.length() < digits) s = "0" + s;
    return s;
  }
}
