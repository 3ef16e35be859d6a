/*
 * Запуск HuFlasher
 */
public class StartFlasher {

	/**
	 * Starts the flasher, passing null to the HuFlasher constructor.
	 */
	public static void main(String[] args) {
		new HuFlasher(null);
	}

}
