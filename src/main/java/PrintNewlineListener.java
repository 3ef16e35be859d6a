/*
 * Prints an empty line to standard output on every action event it receives.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintNewlineListener implements ActionListener{
  private final JHexEdit outer;
  
  PrintNewlineListener(JHexEdit outer) {
    this.outer = outer;
  }
  public void actionPerformed(ActionEvent e) {
      System.out.println();
  }
}
