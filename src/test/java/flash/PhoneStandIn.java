/*
 * Runs stubs/phone.sh under bash on a temporary copy of a flash image, on a given port. It
 * implements FlashHU6X8Interface so that a FlashHU6X8 thread can report its progress, statuses and
 * end into public fields for tests to read. flash() reads the image as the script has left it, and
 * stop() ends the process and removes the image and its log.
 */
package flash;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Runs stubs/phone.sh on a copy of an image, and records what a flashing thread reports.
 */
public class PhoneStandIn implements FlashHU6X8Interface
{
  public final String port;
  public final File image;
  public Vector statuses = new Vector();
  public int progress, size;
  public boolean finished;
  private Process process;

  public PhoneStandIn(byte[] flash, String port) throws Exception
  {
    this.port = port;
    image = File.createTempFile("phone", ".bin");
    File log = new File(image.getPath() + ".log");
    Files.write(image.toPath(), flash);
    // Script output and errors both go to a log next to the image.
    process = new ProcessBuilder("bash", System.getProperty("basedir", ".") + "/stubs/phone.sh", image.getPath(), port)
        .redirectErrorStream(true).redirectOutput(log).start();
    // This waits up to 100 × 50 ms = 5 seconds for the script to log that it is ready. If it never
    // does, the constructor returns anyway.
    for (int i = 0; i < 100 && !Files.readString(log.toPath()).contains("phone stand-in on"); i++)
      Thread.sleep(50);
  }

  public byte[] flash() throws Exception
  {
    return Files.readAllBytes(image.toPath());
  }

  public void stop() throws Exception
  {
    process.destroy();
    // The process is waited for before the image is deleted.
    process.waitFor();
    image.delete();
    new File(image.getPath() + ".log").delete();
  }

  /** Runs the transactions on this stand-in's port to their end. */
  public void run(Vector transactions) throws Exception
  {
    // The thread reports back to this object. After 60 seconds the caller goes on, even if the
    // thread has not ended.
    FlashHU6X8 thread = new FlashHU6X8(transactions, this);
    thread.start();
    thread.join(60000);
  }

  public void startFlashing() {}
  /**
   * This sets finished, which the flashing thread calls and the test reads.
   */
  public synchronized void finishFlashing() { finished = true; }
  public void setProgress(int i, int size) { progress = i; this.size = size; }
  public String getCOMPort() { return port; }
  public void setFlashStatus(String status) { statuses.add(status); }
}
