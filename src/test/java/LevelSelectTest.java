/*
 * Checks that once level 5 has been reached, New game opens the level select (state 121) instead
 * of starting level 0, and that its second stage starts level 5 with the default weapon levels and
 * the beam unlocked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest
{
  @Test
  public void fromLevel5NewGameOpensTheLevelSelectWhichStartsStage2() throws Exception
  {
    Phone.newGame();
    Phone.play();
    Phone.skipLevels(5);
    assertEquals(5, MainScreen.highestLevel);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the menu on Continue", () -> Phone.state() == 113 && MainScreen.menuItem == 0, 5000);
    Phone.press(Phone.RIGHT);
    Phone.waitFor("New game", () -> MainScreen.menuItem == 1, 2000);
    Phone.press(Phone.FIRE);
    Phone.waitFor("the level select", () -> Phone.state() == 121, 5000);
    // Levels 5-9 reached offer two stages; up and down wrap round them.
    Phone.press(Phone.DOWN);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.UP);
    assertEquals(1, (int) (Integer) Phone.field("levelChoice"));
    assertEquals(2, (int) (Integer) Phone.field("levelChoices"));
    Phone.press(Phone.FIRE);
    Phone.play();
    assertEquals(5, MainScreen.levelNumber);
    assertArrayEquals(new byte[] {0, 0, -1}, MainScreen.weaponLevels);
    assertTrue(MainScreen.beamUnlocked);
  }
}
