/*
 * Paints cells of a Swing hex table: the first and last columns get white text on blue, right- and
 * left-aligned, and middle cells are centered, black on white unless selected or focused, when
 * they too turn white on blue. One component is reused for every cell, so each call resets colors,
 * alignment and font rather than keeping the previous cell's state.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/** 
 * A Cell Renderer for the hex table.
 */
public class HexTableCellRenderer extends DefaultTableCellRenderer {
	
	protected static final Font FONT = new Font("monospaced", Font.PLAIN, 12);
	
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int col) {
			
		super.getTableCellRendererComponent(table, value,
			isSelected, hasFocus, row, col);
		
		int max = table.getModel().getColumnCount() - 1;
		if (col == 0 || col == max) {
			setBorder(null);
			setBackground(Color.blue);
			setForeground(Color.white);
			if (col == 0) setHorizontalAlignment(SwingConstants.RIGHT);
			else setHorizontalAlignment(SwingConstants.LEFT);
		} else {
			if (!isSelected && !hasFocus) {
				setForeground(Color.black);
				setBackground(Color.white);
			} else {
				setBackground(Color.blue);
				setForeground(Color.white);
			} 
			setHorizontalAlignment(SwingConstants.CENTER);
		}
		setFont(FONT);
		
		return this;
	}
}
