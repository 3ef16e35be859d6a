package flash;

/**
 * Окно, которое запускает прошивку: поток прошивки сообщает ему о ходе работы.
 */
public interface FlashHU6X8Interface
{
  /**
   * Вызывается в начале прошивки
   */
  public void startFlashing();

  /**
   * Вызывается в конце прошивки, в том числе после ошибки
   */
  public void finishFlashing();

  /**
   * Called after each transaction with the number done so far and the total.
   */
  public void setProgress(int i, int size);

  /**
   * Название COM порта, null если порт не выбран
   */
  public String getCOMPort();

  /**
   * Called from the flashing thread. The last call carries the final result.
   */
  public void setFlashStatus(String status);
}
