/**
 * Interface representing the data used by the hex editor.
 */
public interface HexData {
  public int getRowCount();

  public int getColumnCount();

  /**
   * For the case where the last row doesn't have the maximum column size.
   * For instance if the editor is displaying 16 bytes per row and your buffer is
   * 34 bytes long, then the last row will only have 2 bytes.
   */
  public int getLastRowSize();

  public byte getByte(int row, int col);

  public void setByte(int row, int col, byte b);

  /**
   * Returns a copy of the row's bytes; the last row may be shorter than getColumnCount.
   */
  public byte[] getRow(int row);

  /**
   * HexBuffer returns its backing array itself, so writes to it change the data.
   */
  public byte[] getBytes();
}
