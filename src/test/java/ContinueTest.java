import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class ContinueTest
{
  /** What play goes on with after a load: level, money, lives, weapon levels and ammo. */
  static String game()
  {
    // The weapon arrays are byte[], so Arrays.toString makes them comparable as text.
    return Phone.field("levelNumber") + " " + Phone.field("money") + " " + Phone.field("lifeCount") + " "
        + Arrays.toString((byte[]) Phone.field("weaponLevels")) + " " + Arrays.toString((byte[]) Phone.field("weaponAmmo"));
  }

  private static short playerX()
  {
    return ((short[]) Phone.field("posX"))[0];
  }

  @Test
  public void continueResumesTheGameAndAfterARestartLoadsTheSave() throws Exception
  {
    // Lose a life in the pit (column 1), take the money and finish level 0; level 1's start saves.
    Phone.newGame();
    Phone.play();
    Phone.hold(Phone.LEFT);
    // Below x 32 the player is over the pit.
    Phone.waitFor("the pit", () -> playerX() < 32, 5000);
    Phone.release(Phone.LEFT);
    // Play starts with 4 lives, so 3 means one fall.
    Phone.waitFor("a life lost", () -> (Integer) Phone.field("lifeCount") == 3, 10000);
    Phone.hold(Phone.RIGHT);
    Phone.waitFor("the shop", () -> Phone.state() == 120, 20000);
    Phone.release(Phone.RIGHT);
    // The shop's right soft key starts the next level, whose start writes the save.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.play();
    String saved = game();
    // Level 1, money 1, 3 lives; weapon slot 2 still locked (-1).
    assertEquals("1 1 3 [0, 0, -1] [99, 20, 20]", saved);

    // With a game in progress, "Continue" goes back to it as it was (a load would start at x 48).
    Phone.hold(Phone.RIGHT);
    Phone.waitFor("a walk", () -> playerX() > 70, 5000);
    Phone.release(Phone.RIGHT);
    // Lets the walk stop so x no longer changes before it is read.
    Phone.pause(300);
    short x = playerX();
    Phone.press(Phone.SOFT_RIGHT);
    // With a game in progress the menu opens on Continue (item 0).
    Phone.waitFor("the menu on Continue", () -> Phone.state() == 113 && (Integer) Phone.field("menuItem") == 0, 5000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the game", () -> Phone.state() == 112, 5000);
    Phone.pause(300);
    assertEquals(x, playerX());

    Phone.press(Phone.SOFT_RIGHT);
    Phone.exitFromMenu();
    // Static fields start over, but the in-memory record stores are kept.
    Phone.restart();
    Phone.waitFor("the sound prompt", () -> Phone.state() == 126, 20000);
    Phone.press(Phone.FIRE);
    // The highest level reached comes back from ss_opt; with a save and no game in progress the
    // menu opens on "Continue", which loads the save.
    Phone.waitFor("the menu on Continue", () -> Phone.state() == 113 && (Integer) Phone.field("menuItem") == 0, 5000);
    assertEquals(1, Phone.field("highestLevel"));
    Phone.press(Phone.FIRE);
    Phone.play();
    assertEquals(saved, game());
  }
}
