import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContinueTest
{
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  /** What play goes on with after a load: level, money, lives, weapon levels and ammo. */
  static String game()
  {
    return MainScreen.gameMode + " " + MainScreen.ammoCount + " " + MainScreen.checkpointY + " "
        + Arrays.toString(MainScreen.keyState) + " " + Arrays.toString(MainScreen.weaponAmmo);
  }

  /** The first run: loses a life, takes the money, finishes level 0 and ends once level 1 has started. */
  public static void main(String[] args)
  {
    try {
      Phone.startToMenu("--rms", "file");
      Phone.newGame();
      // Left, into the pit in column 1.
      Phone.hold(Phone.LEFT);
      Phone.waitFor("the pit", () -> MainScreen.posX[0] < 32, 5000);
      Phone.release(Phone.LEFT);
      Phone.waitFor("a life lost", () -> MainScreen.checkpointY == 3, 10000);
      Phone.hold(Phone.RIGHT);
      Phone.waitFor("the shop", () -> Phone.state() == 120, 20000);
      Phone.release(Phone.RIGHT);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.play();
      System.out.println("game " + game());
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  @Test
  public void continueResumesTheGameAndAfterARestartLoadsTheSave() throws Exception
  {
    // "--rms file" keeps the record stores in files under user.home: they outlast the first run's
    // JVM, and the second run starts with MainScreen's static fields fresh.
    File log = new File("target/ContinueTest-first-run.log");
    Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + home.getRoot(), "-cp", System.getProperty("java.class.path"), "ContinueTest")
        .redirectErrorStream(true).redirectOutput(log).start();
    assertTrue("the first run ends", first.waitFor(60, TimeUnit.SECONDS));
    assertEquals("the first run's exit code (see " + log + ")", 0, first.exitValue());
    String saved = Files.readAllLines(log.toPath()).stream().filter(s -> s.startsWith("game ")).findFirst().get();
    assertEquals("game 1 1 3 [0, -1, -1] [99, 20, 20]", saved);

    System.setProperty("user.home", home.getRoot().getPath());
    Phone.startToMenu("--rms", "file");
    if (Phone.state() == 126) {
      Phone.press(Phone.FIRE);
    }
    // The highest level reached comes back from ss_opt.
    assertEquals(1, MainScreen.slotCount);
    // A save and no game in progress: the menu opens on "Continue", which loads the save.
    Phone.waitFor("the menu on Continue", () -> Phone.state() == 113 && MainScreen.iconIndex == 0, 5000);
    Phone.press(Phone.FIRE);
    Phone.play();
    assertEquals(saved, "game " + game());

    // With a game in progress, "Continue" goes back to it as it was (a load would start at x 48).
    Phone.hold(Phone.RIGHT);
    Phone.waitFor("a walk", () -> MainScreen.posX[0] > 70, 5000);
    Phone.release(Phone.RIGHT);
    Phone.pause(300);
    short x = MainScreen.posX[0];
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the menu on Continue", () -> Phone.state() == 113 && MainScreen.iconIndex == 0, 5000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the game", () -> Phone.state() == 112, 5000);
    Phone.pause(300);
    assertEquals(x, MainScreen.posX[0]);
    assertEquals(1, MainScreen.gameMode);
  }
}
