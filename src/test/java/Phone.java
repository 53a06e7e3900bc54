import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import javax.microedition.rms.RecordStore;

/** Starts MainMidlet in MicroEmulator headless and presses its keys as the host delivers them. */
final class Phone
{
  /**
   * The host's key codes; digits are sent as their character codes.
   */
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** What the MIDlet asked of the host: "platformRequest URL" and "notifyDestroyed". */
  static final List<String> hostCalls = new ArrayList<String>();

  /** The MainScreen class of the running MIDlet: restart loads the game's classes afresh. */
  static Class<?> game = MainScreen.class;
  private static MicroEmulator host;

  /** Starts the MIDlet in this JVM, with the game's classes on the system class loader. */
  static void start(String... descriptor) throws Exception
  {
    List<String> args = new ArrayList<String>();
    // The MIDlet then runs the same MainScreen class the tests read directly.
    args.add("--usesystemclassloader");
    // An in-memory record store: it outlives restart but not this JVM.
    args.add("--rms");
    args.add("memory");
    // The MIDlet class, followed by any descriptor arguments.
    args.add("MainMidlet");
    for (String a : descriptor) {
      args.add(a);
    }
    Headless.main(args.toArray(new String[0]));
    // The real emulator, kept so the proxy can forward to it.
    host = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class[] {MicroEmulator.class}, (proxy, method, params) -> {
          if (method.getName().equals("platformRequest")) {
            hostCalls.add("platformRequest " + params[0]);
          } else if (method.getName().equals("notifyDestroyed")) {
            hostCalls.add("notifyDestroyed");
          }
          // Every call still reaches the real host, so the link opens and the MIDlet ends.
          return method.invoke(host, params);
        }));
  }

  /** Starts the MIDlet and waits for the first screen after the logos and loading. */
  static void startToMenu(String... descriptor) throws Exception
  {
    start(descriptor);
    // 126 is the sound prompt, 113 the menu when music is already off.
    waitFor("the screen after loading", () -> state() == 126 || state() == 113, 20000);
  }

  /**
   * Starts the MIDlet again after it exited, as the host's launcher does, with the game's classes
   * loaded afresh (so its static fields start over) and the same record stores.
   */
  static void restart() throws Exception
  {
    URL classes = MainScreen.class.getProtectionDomain().getCodeSource().getLocation();
    ClassLoader fresh = new URLClassLoader(new URL[] {classes}, Phone.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        // Only the game's own classes load afresh; stubs, the library and Phone stay shared with
        // the parent.
        if (!name.startsWith("Main") && !name.equals("SmsSender")) {
          return super.loadClass(name, resolve);
        }
        // Takes the same lock as ClassLoader.loadClass; findLoadedClass keeps a class from being
        // defined twice.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          return c != null ? c : findClass(name);
        }
      }
    };
    // From here field() reads the reloaded class; tests naming MainScreen directly still see the
    // old one.
    game = fresh.loadClass("MainScreen");
    Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
    start.setAccessible(true);
    // Starts the reloaded MIDlet with the existing MIDletAccess.
    start.invoke(host, fresh.loadClass("MainMidlet"), MIDletBridge.getMIDletAccess());
  }

  /** From the main menu, chooses Exit and confirms it with fire; the MIDlet ends. */
  static void exitFromMenu()
  {
    openMenuItem(6);
    waitFor("the exit screen", () -> state() == 125, 3000);
    press(FIRE);
    waitFor("the exit", () -> hostCalls.contains("notifyDestroyed"), 5000);
  }

  /** Starts the MIDlet, answers the sound prompt with fire (music on) and waits for the menu. */
  static void startAtMenu(String... descriptor) throws Exception
  {
    startToMenu(descriptor);
    press(FIRE);
    waitFor("the main menu", () -> state() == 113, 5000);
  }

  /** Selects main menu item i (0 continue ... 6 exit) with the right key and opens it. */
  static void openMenuItem(int i)
  {
    // The menu wraps, so right reaches any shown item within the 20 presses.
    pressUntil(RIGHT, "menu item " + i, () -> (Integer) field("menuItem") == i);
    // Fire during a slide could hit the item being left.
    waitFor("the slide to end", () -> (Integer) field("menuSlide") == 0, 3000);
    press(FIRE);
  }

  static int state()
  {
    return (Integer) field("gameState");
  }

  /** Presses and releases a key once the game takes keys again (no screen change under way). */
  static void press(int key)
  {
    hold(key);
    // 60 ms each way gives the paint loop time to see the key down and then up.
    pause(60);
    release(key);
    pause(60);
  }

  static void pressUntil(int key, String what, BooleanSupplier done)
  {
    // At most 20 presses, then up to 3 s for the effect to show.
    for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
      press(key);
    }
    waitFor(what, done, 3000);
  }

  static void waitFor(String what, BooleanSupplier done, long millis)
  {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        // The current state helps tell where the game stopped.
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      }
      pause(20);
    }
  }

  static void pause(long millis)
  {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads a static field of the running MIDlet's MainScreen. */
  static Object field(String name)
  {
    try {
      // Goes through game, so after restart it reads the reloaded class.
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** The first record of a record store, or null when the store does not exist. */
  static byte[] record(String name)
  {
    try {
      // false: a missing store is not created; record ids start at 1.
      RecordStore store = RecordStore.openRecordStore(name, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  /** Starts the MIDlet and chooses New game, the menu's first item, up to the level's briefing. */
  static void newGame() throws Exception
  {
    startAtMenu();
    // With no save the menu opens on New game.
    press(FIRE);
    briefing();
  }

  /** Waits for a level's first frame, which pauses on the level briefing. */
  static void briefing()
  {
    // levelFrame > 0 means the level's first frame has run.
    waitFor("the level briefing", () -> state() == 112 && (Integer) field("levelFrame") > 0 && (Boolean) field("paused"), 10000);
  }

  /** Waits for a level's first frame, which pauses on the level briefing, and resumes play. */
  static void play()
  {
    briefing();
    press(SOFT_LEFT);
  }

  /** Completes levels with the game's digit code, each through the shop to the next level. */
  static void skipLevels(int count)
  {
    for (int i = 0; i < count; i++) {
      type("0538350");
      waitFor("the shop", () -> state() == 120, 5000);
      press(SOFT_RIGHT);
      play();
    }
  }

  /** Presses digit keys in turn ('0'..'9' are key codes 48..57); MicroEmulator queues key events in order. */
  static void type(String digits)
  {
    for (char c : digits.toCharArray()) {
      // The char widens to its key code, '0' = 48; hold waits per digit.
      hold(c);
      // No pause between press and release: the queued events keep their order.
      release(c);
    }
  }

  /** Presses a key and keeps it down (the game walks while a key's bit stays set in heldKeys). */
  static void hold(int key)
  {
    // Keys go in only when no state change or action is pending.
    waitFor("the game to take keys", () -> (Integer) field("nextState") == 0 && (Integer) field("pendingAction") == 0, 5000);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void release(int key)
  {
    // A key that made the MIDlet exit leaves no display to release it on.
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    if (display != null) {
      display.keyReleased(key);
    }
  }

  /** The RGB colour at (x, y) of what the headless display shows. */
  static int screen(int x, int y)
  {
    J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
    // The mask drops alpha, so results compare with 0xRRGGBB constants.
    return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
  }
}
