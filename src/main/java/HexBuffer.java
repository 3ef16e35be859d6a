/**
 * A buffer of bytes to edit.
 */
public class HexBuffer implements HexData {
  /**
   * Number of columns.
   */
  public static final int ROW_SIZE = 16;
  /**
   * Edit buffer.
   */
  protected byte[] buffer;
  /**
   * Buffer size.
   */
  protected int size;
  
  /**
   * Creates a new HexBuffer wrapping the given array.
   * @param buf Buffer to edit.
   */
  public HexBuffer(byte[] buf) {
    // The array is kept, not copied, so edits through setByte show in the caller's array and in
    // getBytes.
    buffer = buf;
    size = buffer.length;
  }
  
  /**
   * Returns the number of rows in the buffer.
   */
  public int getRowCount() {
    int rows = size / ROW_SIZE;
    // Rounds up so a partial last row counts: 34 bytes gives 2 full rows plus 1, so 3 rows.
    if (rows * ROW_SIZE < size) rows++;
    return rows;
  }
  
  /**
   * Returns the number of columns in the buffer.
   */
  public int getColumnCount() {
    return ROW_SIZE;
  }
  
  /**
   * Returns the size of the last row.
   */
  public int getLastRowSize() {
    int max = (getRowCount() - 1) * ROW_SIZE;
    // A size that is an exact multiple of ROW_SIZE leaves a full last row, not an empty one: 32
    // bytes gives 16, and 34 gives 2.
    if (size - max == 0) return ROW_SIZE;
    return size - max;
  }
  
  /**
   * Returns the byte at the specified position.
   * @param row Row index.
   * @param col Column index.
   */
  public byte getByte(int row, int col) {
    // No bounds check; a column past the last row's size throws ArrayIndexOutOfBoundsException.
    return buffer[row * ROW_SIZE + col];
  }
  
  /**
   * Sets the byte at a given position in buffer.
   * @param row Row index.
   * @param col Column index.
   * @param value New byte value.
   */
  public void setByte(int row, int col, byte value) {
    buffer[row * ROW_SIZE + col] = value;
  }
  
  /**
   * Returns the bytes from a given row.
   * @param row Index of the row.
   */
  public byte[] getRow(int row) {
    int rowSize = ROW_SIZE;
    // Only the last row may be short, so only it is copied with getLastRowSize bytes.
    if (row == getRowCount() - 1) rowSize = getLastRowSize();
    
    byte[] data = new byte[rowSize];
    // Row 2 of a 34 byte buffer copies 2 bytes starting at offset 32.
    System.arraycopy(buffer, row * ROW_SIZE, data, 0, rowSize);
    return data;
  }

  /**
   * Returns the buffer.
   */
  public byte[] getBytes() {
    return buffer;
  }
}
