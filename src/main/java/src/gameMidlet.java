/*
 * MIDlet entry point that restores a one-byte music setting from the record store "Set", builds
 * the game canvas and shows it. The static musicOn flag is read in at construction and written
 * back in destroyApp before the platform is notified. Pausing stops music when it is on and moves
 * the canvas from screen state 2 to 15.
 */
package src;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.GameCanvas;

public class gameMidlet extends MIDlet {
    public Display display;
    public static boolean musicOn;
    public GameCanvas canvas;

    /**
     * Settings load first, so musicOn already holds the stored value when the canvas is
     * constructed.
     */
    public gameMidlet() {
        //readRMS
        loadSettings();
        //create gameCanvas
        this.canvas = new GameCanvas(this);
        //gameDisplay
        this.display = Display.getDisplay(this);
        //setCurrent
        this.display.setCurrent(this.canvas);
    }

    public final void startApp() {

    }

    public final void pauseApp() {
        if (musicOn) {
            GameCanvas.stopMusic();
        }
        // Only state 2 is remapped on pause; every other screen state is left unchanged.
        if (this.canvas.screenState == 2) {
            this.canvas.screenState = 15;
        }
    }

    public final void destroyApp(boolean unconditional) {
        saveSettings();
        this.canvas = null;
        this.notifyDestroyed();
    }

    private static void loadSettings() {
        byte[] data = new byte[1];
        // Failures are only logged and the store is closed; the flag keeps whatever value it had
        // reached.
        RecordStore store = null;
        try {
            // An empty store is treated as a first run: music defaults on and a record holding 1
            // is added, which then has ID 1.
            if ((store = RecordStore.openRecordStore("Set", true)).getNumRecords() == 0) {
                musicOn = true;
                data[0] = 1;
                store.addRecord(data, 0, data.length);
            } else {
                byte[] record = store.getRecord(1);
                // A byte other than 1 or 0 leaves musicOn unchanged.
                if (record[0] == 1) {
                    musicOn = true;
                } else if (record[0] == 0) {
                    musicOn = false;
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("open set Rms is Error:");
            e.printStackTrace();
            GameCanvas.closeStore(store);
        }
    }

    private static void saveSettings() {
        byte[] data = new byte[1];
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Set", true);
            data[0] = (byte)(musicOn ? 1 : 0);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Overwrites record 1, the record loadSettings reads, with 1 for on or 0 for off.
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // On failure the flag is not persisted; the error is only logged.
            System.out.println("write set Rms is Error:");
            e.printStackTrace();
            GameCanvas.closeStore(store);
        }
    }
}
