package ng.games;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game as the phone runs it: MainMIDlet started once in headless MicroEmulator, reached through
 * the MIDlet's own class loader, and driven by its keys.
 */
public class Phone {

	static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, MAIN_MENU = 256;

	/**
	 * Everything written to System.err since the last newErrors call.
	 */
	static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	/**
	 * Null until the first start. Each launch points it at the new MIDlet's loader, through which
	 * all game classes and their statics are reached.
	 */
	static ClassLoader loader;

	/** Starts the phone once, with no records left from an earlier run. */
	static synchronized void start() throws Exception {
		if (loader != null) {
			return;
		}
		PrintStream tee = new PrintStream(new OutputStream() {
			// Read when the tee is built, before setErr replaces System.err, so bytes go to the
			// old stream and not back into the tee.
			PrintStream err = System.err;

			public void write(int b) {
				output.write(b);
				err.write(b);
			}
		}, true);
		System.setErr(tee);
		// A new phone has no records, which the jobs rely on for a first time to set a record.
		delete(new File("target/phone-home/.microemulator"));
		launch();
	}

	/** Starts the MIDlet again, as the player does after an exit: the records stay. */
	static void launch() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Thread thread = new Thread(() -> Headless.main(new String[] { "--device", "phone/device.xml", "--rms", "file",
				"ng.games.MainMIDlet" }));
		// Daemon, so the emulator's thread does not keep the JVM alive after the tests.
		thread.setDaemon(true);
		thread.start();
		waitFor(() -> {
			MIDlet current = MIDletBridge.getCurrentMIDlet();
			// An earlier MIDlet that is still current must not pass for the new one.
			return current != before && current != null && current.getClass().getName().equals("ng.games.MainMIDlet");
		}, 20000);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		waitFor(() -> canvas() != null && state() == MAIN_MENU, 30000);
	}

	static void delete(File file) {
		File[] files = file.listFiles();
		// Children go first, since a directory is deleted only when empty. listFiles gives null
		// for a plain file.
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** The exceptions printed since the last call, but for MicroEmulator's note of a missing sound device. */
	static String newErrors() {
		StringBuilder errors = new StringBuilder();
		for (String line : output.toString().split("\n")) {
			// Only the lines naming an exception are kept, not their stack frames.
			if (line.contains("Exception") && !line.contains("Midi") && !line.contains("SourceDataLine")) {
				errors.append(line).append('\n');
			}
		}
		output.reset();
		return errors.toString();
	}

	static Class<?> type(String name) {
		try {
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static Class<?> canvasClass() {
		return type("app.anim.RaceCanvas");
	}

	static Object canvas() {
		return invoke(canvasClass(), "getInstance");
	}

	static Object race() {
		return invoke(type("app.anim.RaceView"), "getInstance");
	}

	static int state() {
		return (Integer) get(canvas(), "state");
	}

	/** Calls a method, static when the target is a Class, by its name and number of arguments. */
	static Object invoke(Object target, String name, Object... args) {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with that name and number of arguments wins, with the own class
				// searched before superclasses. Overloads with the same number of arguments are
				// not told apart.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target instanceof Class ? null : target, args);
					} catch (Exception e) {
						// The exception that the called method threw is unwrapped from the
						// invocation wrapper.
						throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Field field(Object target, String name) throws NoSuchFieldException {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		// Unlike invoke, this finds only fields declared on the class itself.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, and waits for the game's loop to take it. */
	static void press(int key) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		// The key counts as taken once the game's loop has cleared both its pending key and its
		// pending command.
		waitFor(() -> (Integer) get(canvas(), "pendingKey") == 0 && get(canvas(), "pendingCommand") == null, 5000);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(60);
	}

	/** Presses a key and waits for the given state. */
	static void press(int key, int state) throws InterruptedException {
		press(key);
		waitFor(() -> state() == state, 20000);
	}

	/** Picks a menu's item, counted from the top, and waits for the state it opens. */
	static void menu(int item, int state) throws InterruptedException {
		for (int i = 0; i < item; i++) {
			press(DOWN);
		}
		press(LEFT_SOFT, state);
	}

	/** Holds a key down until the condition holds. */
	static void hold(int key, BooleanSupplier condition) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		waitFor(condition, 20000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(100);
	}

	/** A 128 x 116 screen that counts the glyphs drawn on it by the y of their row, and keeps its clip. */
	static class Screen extends Graphics {
		final Map<Integer, Integer> glyphs = new TreeMap<>();
		int[] clip = { 0, 0, 128, 116 };

		public void drawImage(Image image, int x, int y, int anchor) {
			// Only images are counted, by their y; the other drawing calls do nothing.
			glyphs.merge(y, 1, Integer::sum);
		}

		public void setClip(int x, int y, int width, int height) {
			clip = new int[] { x, y, width, height };
		}

		public int getClipX() {
			return clip[0];
		}

		public int getClipY() {
			return clip[1];
		}

		public int getClipWidth() {
			return clip[2];
		}

		public int getClipHeight() {
			return clip[3];
		}

		public void setColor(int rgb) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void drawRect(int x, int y, int width, int height) {
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
		}
	}

	static String text(int id) {
		return (String) invoke(canvasClass(), "getText", id);
	}

	static int raceInt(String name) {
		return (Integer) invoke(race(), name);
	}
}
