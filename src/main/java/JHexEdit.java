/*
 * Swing panel showing a byte array in a hex table, with Restore and Find controls beneath it. The
 * table reads and writes the array through the HexData it was built from, and the byte[]
 * constructor keeps a copy that Restore writes back into that same array. Find searches the raw
 * bytes and scrolls the table to the match.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * A simple hex editor.
 */
public class JHexEdit extends JPanel {
	byte[] original;
  byte[] buffer;
  JTextField findField;
  JLabel findedLabel;
  JScrollPane scrollPanel;
  JTable table;
	
	/**
	 * Creates a new JHexEdit.
	 * @param buf Array to edit.
	 */
	public JHexEdit(byte[] buf) {
		// The other constructor has to run first, as Java requires; only after it returns is the
		// snapshot taken.
		this(new HexBuffer(buf));
		original = new byte[buf.length];
    System.arraycopy(buf, 0, original, 0, buf.length);
	}
	
	/**
	 * Creates a new JHexEdit.
	 * @param data Data source.
	 */
	public JHexEdit(HexData data) {
		// The table's own array, not a copy, so restore() and find() see edits made in the table.
		buffer = data.getBytes();
		JPanel control = new JPanel();
		Button restore = new Button("Restore");
		restore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restore();
			}
		});
		findField = new JTextField(10);
		Button find = new Button("Find");
		find.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				find();
			}
		});
		findedLabel = new JLabel();
		findedLabel.setText(" ");
		
		HexTableModel model = new HexTableModel(data);
		table = new HexTable(model);
    scrollPanel = new JScrollPane(table);
    

		// Widths follow the table's preferred width plus 8; the 300-pixel height is split into 250
		// for the table and 50 for the controls.
		setPreferredSize(new Dimension(table.getPreferredSize().width + 8, 300));
    scrollPanel.setPreferredSize(new Dimension(table.getPreferredSize().width + 8, 250));
    control.setPreferredSize(new Dimension(table.getPreferredSize().width + 8, 50));
    add(scrollPanel);
    add(control, BorderLayout.SOUTH);
    
    control.add(restore);
    control.add(findField);
    control.add(find);
    control.add(findedLabel);
    
	}
	
	private void restore(){
	  // Writes the snapshot back into the shared array in place; repaint makes the table draw the
	  // restored bytes.
	  System.arraycopy(original, 0, buffer, 0, original.length);
	  repaint();
	}
	
	private void find(){
	  int index = scrollPanel.getVerticalScrollBar().getValue()+16;
	  // Uses the platform default charset, then the loop below lowers bytes 0xC0 to 0xFF by 0x10.
	  byte[] find = findField.getText().getBytes();
	  byte[] tmp = new byte[find.length];
	  
	  for(int i = 0; i < find.length; i++){
	    if(find[i] > (byte)0xBF & find[i] < (byte)0x00){
	      find[i] = (byte) (find[i]-0x10);
	    }
	  }
	  
	  boolean finded = false;
	  
	  // Each start copies find.length bytes and compares them; empty search text or no match ends
	  // with the not-found message.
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
	    findedLabel.setText(String.valueOf(index));
	    int count = index / 16;
      // Scrolls to the match offset rounded down to a multiple of 16: offset 37 gives 32.
      scrollPanel.getVerticalScrollBar().setValue(count*16);
	  }else{
	    findedLabel.setText("Not find");
	  }
	}
}
