import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * The hex editor's table: every cell drawn by HexTableCellRenderer, fixed column widths and
 * rows 16 pixels high, which JHexEdit.find() counts on when it scrolls.
 */
public class HexTable extends JTable {

  private static final int ADDRESS_WIDTH = 70;
  private static final int BYTE_WIDTH = 25;
  private static final int TEXT_WIDTH = 140;

  private HexTableCellRenderer renderer = new HexTableCellRenderer();

  public HexTable(HexTableModel model) {
    super(model);
    setRowHeight(16);
    setAutoResizeMode(AUTO_RESIZE_OFF);
    getTableHeader().setReorderingAllowed(false);
    for (int i = 0; i < model.getColumnCount(); i++) {
      int width = BYTE_WIDTH;
      if (i == 0) width = ADDRESS_WIDTH;
      // Column 0 is the address and the last column is the text. Every column in between holds one
      // byte.
      if (i == model.getColumnCount() - 1) width = TEXT_WIDTH;
      TableColumn column = getColumnModel().getColumn(i);
      // Equal min, max and preferred widths keep the user from resizing columns. With
      // AUTO_RESIZE_OFF, the table does not stretch them either.
      column.setMinWidth(width);
      column.setMaxWidth(width);
      column.setPreferredWidth(width);
    }
  }

  /**
   * One renderer instance draws every cell, whatever its row or column.
   */
  public javax.swing.table.TableCellRenderer getCellRenderer(int row, int col) {
    return renderer;
  }
}
