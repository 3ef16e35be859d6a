package objects;

/**
 * Модель основной транзакции HuFlasher: передаваемые пакеты и ответ на них.
 */
public class Transaction
{
	/**
	 * Передаваемые данные
	 */
	public byte[] transmit;
	
	/**
	 * Принятые данные
	 */
	public byte[] receive;
	
	/**
	 * Пауза при передаче транзакции
	 */
	public int pause;
	
	/**
	 * Краткое описание передаваемых пакетов информации и намерений 
	 */
	public String status;
	
	/**
	 * Вспомагательная функция, создающая транзакцию с заданными полями
	 */
	public static Transaction addTransaction(byte[] transmit, byte[] receive, int pause, String status)
	{
		// Arrays are stored as given, so the caller and the transaction share them.
		Transaction tr = new Transaction();
		tr.transmit = transmit;
		tr.receive = receive;
		tr.pause = pause;
		tr.status = status;
		return tr;
	}
}
