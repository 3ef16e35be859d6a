/*
 * Checks the Swing hex view JHexEdit that TextEditor shows for a 50-byte buffer. The test covers
 * the table's address, hex and text columns, cell editing, Restore, and Find. Gui.later picks the
 * view out of the newest frame and hides that frame, and the checks then run on the view after the
 * constructor returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import org.junit.Test;

public class TextEditorTest
{
  private static Component find(Container c, Class type)
  {
    // This is a depth-first search that returns the first component of the given type or null.
    for (int i = 0; i < c.getComponentCount(); i++)
    {
      Component child = c.getComponent(i);
      if (type.isInstance(child)) return child;
      Component found = child instanceof Container ? find((Container)child, type) : null;
      if (found != null) return found;
    }
    return null;
  }

  private static void press(JHexEdit hex, String label)
  {
    // Component 1 of the view holds the control buttons, which are plain AWT buttons.
    Container control = (Container)hex.getComponent(1);
    for (int i = 0; i < control.getComponentCount(); i++)
      if (control.getComponent(i) instanceof java.awt.Button && ((java.awt.Button)control.getComponent(i)).getLabel().equals(label))
        control.getComponent(i).dispatchEvent(new ActionEvent(control.getComponent(i), ActionEvent.ACTION_PERFORMED, label));
  }

  @Test
  public void showsRowsEditsRestoresAndFinds()
  {
    final byte[] buf = new byte[50];
    for (int i = 0; i < buf.length; i++) buf[i] = (byte)i;
    buf[20] = 'X'; buf[21] = 'Y'; buf[22] = 'Z';
    final byte[] original = buf.clone();
    final JHexEdit[] shown = new JHexEdit[1];
    Gui.later(() -> {
      Frame[] frames = Frame.getFrames();
      JFrame frame = (JFrame)frames[frames.length - 1];
      // The newest frame is taken as the one TextEditor opened.
      shown[0] = (JHexEdit)find(frame.getContentPane(), JHexEdit.class);
      frame.setVisible(false);
    });
    new TextEditor(buf);
    JHexEdit hex = shown[0];
    HexTable table = (HexTable)hex.table;
    // 50 bytes make three full rows of 16 and one row of 2.
    assertEquals(4, table.getRowCount());
    assertEquals("00000010", table.getValueAt(1, 0));
    // Column 0 is the address, columns 1 to 16 are the bytes, and column 17 is the text. Cell (1,
    // 5) is byte 16 + 4 = 20, 'X', shown as 58.
    assertEquals("58", table.getValueAt(1, 5));
    assertEquals("....XYZ.........", table.getValueAt(1, 17));
    // Cell (3, 3) would be byte 48 + 2 = 50, past the end, so it is empty.
    assertEquals("", table.getValueAt(3, 3));
    assertEquals(table.getPreferredSize().width, table.getColumnModel().getTotalColumnWidth());
    assertEquals(16, table.getRowHeight());

    // Cell (1, 3) is byte 18. A valid hex pair is written through, while "zz" is ignored and byte
    // 19 keeps its value.
    table.setValueAt("41", 1, 3);
    table.setValueAt("zz", 1, 4);
    assertEquals(0x41, buf[18]);
    assertEquals(19, buf[19]);
    assertEquals("..A.XYZ.........", table.getValueAt(1, 17));
    press(hex, "Restore");
    assertArrayEquals(original, buf);

    hex.findField.setText("XYZ");
    press(hex, "Find");
    // The find result label shows the offset of the match in decimal.
    assertEquals("20", hex.findedLabel.getText());
    hex.findField.setText("XYQ");
    press(hex, "Find");
    assertEquals("Not find", hex.findedLabel.getText());
  }
}
