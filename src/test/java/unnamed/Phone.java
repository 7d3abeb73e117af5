package unnamed;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import src.gameMidlet;

/**
 * The game as its players run it: src.gameMidlet in MicroEmulator's headless host, on the phone of
 * stubs/phone, with its buttons pressed through the host and waits, with a time limit, for what the
 * game shows.
 */
final class Phone {
	private static Phone running;

	/** What the game printed of a picture it could not load or a frame it could not draw. */
	private static final StringBuffer faults = new StringBuffer();

	static {
		System.setOut(watch(System.out, "load Image Error"));
		System.setErr(watch(System.err, "\tat unnamed.GameCanvas.paint("));
	}

	final gameMidlet midlet;
	final GameCanvas canvas;

	private Phone(gameMidlet midlet) {
		this.midlet = midlet;
		this.canvas = midlet.canvas;
	}

	/** Starts the MIDlet; fresh removes the record stores that earlier runs left. */
	static Phone start(boolean fresh) {
		if (running != null && MIDletBridge.getCurrentMIDlet() == running.midlet) {
			running.midlet.destroyApp(true);
		}
		faults.setLength(0);
		if (fresh) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		Object before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "file",
				"--appclassloader", "system", "src.gameMidlet" });
		Object now = MIDletBridge.getCurrentMIDlet();
		if (!(now instanceof gameMidlet) || now == before) {
			fail("the host did not start src.gameMidlet");
		}
		running = new Phone((gameMidlet) now);
		return running;
	}

	/** Starts the game and waits for the title menu to take keys. */
	static Phone title(boolean fresh) {
		Phone phone = start(fresh);
		phone.waitFor("the title menu", () -> phone.canvas.screenState == 1 && phone.canvas.menuActive);
		return phone;
	}

	/** From the title, a new game played through its intro and story to the town. */
	static Phone town() {
		Phone phone = title(true);
		phone.press("SELECT");
		phone.waitFor("the intro text", () -> phone.canvas.screenState == 11);
		phone.press("SELECT", "SELECT");
		phone.waitFor("the story", () -> phone.canvas.screenState == 18);
		phone.press("SELECT", "SELECT");
		phone.waitFor("the town", () -> phone.canvas.screenState == 2 && !phone.canvas.sceneSlideIn);
		return phone;
	}

	/**
	 * Presses and releases the named buttons of the phone (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT,
	 * SELECT) one after another, each held for a few frames as a thumb would.
	 */
	void press(String... names) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (String name : names) {
			J2SEButton button = button(name);
			input.buttonPressed(button, '\0');
			pause(150);
			input.buttonReleased(button, '\0');
			pause(60);
		}
		checkFaults();
	}

	/** Presses and releases the second button while the first is held down. */
	void pressWhileHolding(String held, String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button(held), '\0');
		pause(150);
		press(name);
		input.buttonReleased(button(held), '\0');
		pause(60);
	}

	/** In the town: opens the action menu, where the cursor stays on the entry last used, and chooses an entry. */
	void act(int entry) {
		press("SELECT");
		for (int i = 0; canvas.cursor != entry; i++) {
			if (i == 4) {
				fail("the action menu has no entry " + entry);
			}
			press("DOWN");
		}
		press("SELECT");
	}

	/** Goes to the place at that index of the destination list, past the farewell line of a house. */
	void moveTo(int destination) {
		byte from = canvas.location;
		act(0);
		for (int i = 0; i < destination; i++) {
			press("DOWN");
		}
		press("SELECT");
		if (canvas.leavingHouse == 1) {
			dismiss();
		}
		waitFor("the move", () -> canvas.location != from);
	}

	/** Pages through the open line until it closes; a line that opens after it stays. */
	void dismiss() {
		String line = canvas.dialogText;
		for (int i = 0; canvas.dialogOpen && canvas.dialogText == line; i++) {
			if (i == 8) {
				fail("the line did not close: " + canvas.dialogText);
			}
			press("SELECT");
		}
	}

	void waitFor(String what, BooleanSupplier reached) {
		long end = System.currentTimeMillis() + 15000;
		while (!reached.getAsBoolean()) {
			checkFaults();
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (screenState " + canvas.screenState + " subState " + canvas.subState + " dialog " + canvas.dialogOpen + " " + canvas.dialogText + ")");
			}
			pause(10);
		}
	}

	private static void checkFaults() {
		if (faults.length() > 0) {
			fail("the game printed: " + faults);
		}
	}

	private static PrintStream watch(PrintStream stream, String fault) {
		return new PrintStream(stream, true) {
			@Override
			public void println(String line) {
				println((Object) line);
			}

			@Override
			public void println(Object line) {
				if (String.valueOf(line).startsWith(fault)) {
					faults.append(line).append('\n');
				}
				super.println(line);
			}
		};
	}

	static byte[] record(String store) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, false);
		try {
			return records.getRecord(1);
		} finally {
			records.closeRecordStore();
		}
	}

	static void writeRecord(String store, byte[] data) throws Exception {
		RecordStore records = RecordStore.openRecordStore(store, true);
		records.addRecord(data, 0, data.length);
		records.closeRecordStore();
	}

	private static J2SEButton button(String name) {
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals(name)) {
				return (J2SEButton) button;
			}
		}
		throw new IllegalArgumentException(name);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
