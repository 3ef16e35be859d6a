/*
 * Запуск HuEditor
 */
public class StartEditor {

	/**
	 * Starts the editor, passing null to the HuEditor constructor.
	 */
	public static void main(String[] args) {
		new HuEditor(null);
	}

}
