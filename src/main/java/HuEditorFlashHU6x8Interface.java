/*
 * Passes flashing callbacks on to a HuEditor: start disables the flash button, creates status
 * composite 1 and forbids exit, and finish re-enables both. Progress, status and the COM port
 * query go to the editor's matching methods.
 */
import flash.FlashHU6X8Interface;

public class HuEditorFlashHU6x8Interface implements FlashHU6X8Interface {

    private HuEditor editor;
    
    public HuEditorFlashHU6x8Interface(HuEditor editor) {
        this.editor = editor;
    }

    public void startFlashing() {
        editor.setFlashButtonStateAsync(false);
        editor.createStatusCompositeAsync(1);
        editor.setCanExit(false);
    }

    public void finishFlashing() {
        editor.setFlashButtonStateAsync(true);
        editor.createStatusCompositeAsync(1);
        editor.setCanExit(true);
    }

    public void setProgress(int i, int size) {
        editor.setProgressAsync(i, size);
    }

    public String getCOMPort() {
        return editor.getComPortString();
    }

    public void setFlashStatus(String status) {
        editor.setFlashStatusAsync(status);
    }
    
}
