package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Gamelet in MicroEmulator's Headless mode and reaches the running game by
 * reflection, since its classes come from MicroEmulator's class loader. Paths name fields from
 * the GameScreen, e.g. "menu.world.player.hp"; "Constants.currentLevel" names a static field.
 */
public class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;
	/**
	 * The game sets lastKey and releasedKey to this once it has read a key; press waits on both.
	 */
	private static final int NO_KEY = 268435455;
	private static Phone running;
	public final Object midlet;
	public final Object screen;

	private Phone(Object midlet) throws Exception {
		this.midlet = midlet;
		this.screen = field(midlet, "screen");
	}

	/** A new game's run up to the title screen; extra arguments go to MicroEmulator. */
	public static Phone start(String... args) throws Exception {
		// One game runs at a time: the last one is told to stop and given 200 ms to end.
		if (running != null) {
			running.set("stopped", true);
			Thread.sleep(200);
		}
		// start("--rms", "file") runs Headless with --quiet --rms file game.Gamelet.
		String[] all = new String[args.length + 2];
		all[0] = "--quiet";
		System.arraycopy(args, 0, all, 1, args.length);
		all[args.length + 1] = "game.Gamelet";
		Headless.main(all);
		running = new Phone(MIDletBridge.getCurrentMIDlet());
		running.waitFor("menu.state", 0);
		return running;
	}

	/** Opens the title menu and starts a new game, up to the end of script section 0. */
	public static Phone newGame() throws Exception {
		Phone phone = start();
		phone.press(FIVE, FIVE);
		phone.waitFor("menu.world.state", 4);
		phone.press(RIGHT_SOFT);
		phone.waitFor("menu.world.state", 0);
		return phone;
	}

	/** Presses each key and releases it once the game has read it; a held walk key walks on every tick. */
	public void press(int... keys) throws Exception {
		for (int key : keys) {
			call("keyPressed", key);
			waitFor("lastKey", NO_KEY);
			call("keyReleased", key);
			// A stopped game is not waited on for the release.
			if (!(Boolean) get("stopped")) {
				waitFor("releasedKey", NO_KEY);
			}
		}
	}

	public void waitFor(String path, Object value) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// equals compares boxed types too, so an Integer never matches a Byte or Short field.
		while (!value.equals(get(path))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(path + " stays " + get(path) + ", expected " + value);
			}
			Thread.sleep(2);
		}
	}

	/** Waits for the given number of game ticks to pass. */
	public void ticks(int count) throws Exception {
		// Assumes a tick of 75 ms.
		Thread.sleep(count * 75L);
	}

	public Object get(String path) throws Exception {
		Object target = screen;
		String[] names = path.split("\\.");
		int i = 0;
		// An upper-case first name is a class in package unnamed, and the next name is its static
		// field.
		if (Character.isUpperCase(names[0].charAt(0))) {
			target = gameClass(names[0]);
			i = 1;
		}
		for (; i < names.length; i++) {
			target = field(target, names[i]);
		}
		return target;
	}

	public int getInt(String path) throws Exception {
		return ((Number) get(path)).intValue();
	}

	public void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? screen : get(path.substring(0, dot));
		Field field = find(owner, path.substring(dot + 1));
		field.set(owner instanceof Class ? null : owner, value);
	}

	/** Calls a method of the object at the path, e.g. call("menu.world.player.useItem", 0). */
	public Object call(String path, Object... args) throws Exception {
		int dot = path.lastIndexOf('.');
		Object owner = dot < 0 ? screen : get(path.substring(0, dot));
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		for (; type != null; type = type.getSuperclass()) {
			for (Method method : type.getDeclaredMethods()) {
				// The first method with this name and argument count wins, searching from the
				// class upward; overloads with the same count are not told apart.
				if (method.getName().equals(path.substring(dot + 1)) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					return method.invoke(owner instanceof Class ? null : owner, args);
				}
			}
		}
		throw new NoSuchMethodException(path);
	}

	public Class<?> gameClass(String name) throws Exception {
		String qualified = name.indexOf('.') < 0 ? "unnamed." + name : name;
		return Class.forName(qualified, true, midlet.getClass().getClassLoader());
	}

	private static Object field(Object owner, String name) throws Exception {
		return find(owner, name).get(owner instanceof Class ? null : owner);
	}

	private static Field find(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		// Superclasses are searched too, so inherited private fields are found.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
