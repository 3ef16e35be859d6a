/*
 * Passes flashing callbacks on to a HuFlasher: start disables the flash button and forbids exit,
 * and finish reverses both. Progress, status and the COM port query go to the flasher's matching
 * methods.
 */
import flash.FlashHU6X8Interface;

public class HuFlasherFlashHU6x8Interface implements FlashHU6X8Interface {

    private HuFlasher flasher;
    
    public HuFlasherFlashHU6x8Interface(HuFlasher flasher) {
        this.flasher = flasher;
    }

    public void startFlashing() {
        flasher.setFlashButtonState(false);
        flasher.setCanExit(false);
    }

    public void finishFlashing() {
        flasher.setFlashButtonState(true);
        flasher.setCanExit(true);
    }

    public void setProgress(int i, int size) {
        flasher.setProgressAsync(i, size);
    }

    public String getCOMPort() {
        return flasher.getComPortString();
    }

    public void setFlashStatus(String status) {
        flasher.setFlashStatusAsync(status);
    }

}
