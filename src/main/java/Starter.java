/**
 * Entry point whose main method only constructs a new Hu6x8 instance.
 */
public class Starter {

	public static void main(String[] args) {
		new Hu6x8();
	}

}
