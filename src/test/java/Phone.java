import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/** Starts MainMidlet in MicroEmulator headless and presses its keys as the host delivers them. */
final class Phone
{
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  /** The URLs that the MIDlet asked the host to open. */
  static final List<String> platformRequests = new ArrayList<String>();

  /** Starts the MIDlet in this JVM, with the game's classes on the system class loader. */
  static void start(String... descriptor) throws Exception
  {
    List<String> args = new ArrayList<String>();
    args.add("--usesystemclassloader");
    args.add("--rms");
    args.add("memory");
    args.add("MainMidlet");
    for (String a : descriptor) {
      args.add(a);
    }
    Headless.main(args.toArray(new String[0]));
    final MicroEmulator host = MIDletBridge.getMicroEmulator();
    MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(),
        new Class[] {MicroEmulator.class}, (proxy, method, params) -> {
          if (method.getName().equals("platformRequest")) {
            platformRequests.add((String) params[0]);
          }
          return method.invoke(host, params);
        }));
  }

  /** Starts the MIDlet and waits for the first screen after the logos and loading. */
  static void startToMenu(String... descriptor) throws Exception
  {
    start(descriptor);
    waitFor("the screen after loading", () -> state() == 126 || state() == 113, 20000);
  }

  static int state()
  {
    return MainScreen.gameState;
  }

  /** Presses and releases a key once the game takes keys again (no screen change under way). */
  static void press(int key)
  {
    waitFor("the game to take keys", () -> MainScreen.nextState == 0 && MainScreen.pendingAction == 0, 5000);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    pause(60);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    pause(60);
  }

  static void pressUntil(int key, String what, BooleanSupplier done)
  {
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

  /** Reads a private static field of MainScreen. */
  static Object field(String name)
  {
    try {
      Field f = MainScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Presses a key and keeps it down (walking reads the keys held) until release. */
  static void hold(int key)
  {
    waitFor("the game to take keys", () -> MainScreen.nextState == 0 && MainScreen.pendingAction == 0, 5000);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
  }

  static void release(int key)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
  }

  /** Presses digit keys in turn ('0'..'9' are key codes 48..57); MicroEmulator queues key events in order. */
  static void type(String digits)
  {
    waitFor("the game to take keys", () -> MainScreen.nextState == 0 && MainScreen.pendingAction == 0, 5000);
    for (char c : digits.toCharArray()) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(c);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(c);
    }
  }

  /** From the sound prompt or the menu (on "New game"), starts a new game and plays its first level. */
  static void newGame()
  {
    if (state() == 126) {
      press(FIRE);
    }
    waitFor("the menu", () -> state() == 113, 5000);
    press(FIRE);
    play();
  }

  /** Waits for a level's first frame, which pauses on the level briefing, and resumes play. */
  static void play()
  {
    waitFor("the level briefing", () -> state() == 112 && MainScreen.dragX > 0 && MainScreen.paused, 10000);
    press(SOFT_LEFT);
  }

  static boolean hasRecordStore(String name)
  {
    String[] names = javax.microedition.rms.RecordStore.listRecordStores();
    return names != null && java.util.Arrays.asList(names).contains(name);
  }
}
