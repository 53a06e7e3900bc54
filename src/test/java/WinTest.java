import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest
{
  @Test
  public void finishingLevel15ShowsTheWinScreenAndBackDeletesTheSave() throws Exception
  {
    Phone.newGame();
    Phone.play();
    // Levels count from 0, so after 15 skips this is level 15.
    Phone.skipLevels(15);
    assertEquals(15, MainScreen.levelNumber);
    // The boss (entity 2) starts on its refill spot at full health, and the spot keeps it there.
    Phone.waitFor("some frames", () -> MainScreen.levelFrame > 20, 5000);
    assertEquals(100, MainScreen.hitPoints[2]);
    // The player drops onto the start platform (entity 3) while the enemy walks on it: it lands.
    Phone.waitFor("the landing", () -> MainScreen.targetIndex[0] == 3 && MainScreen.posY[0] == 128, 5000);
    assertEquals("lives", 4, MainScreen.lifeCount);
    // The level's start wrote the save.
    assertTrue(Phone.record("ss_save") != null);
    // The code completes level 15, which leads to the win screen (122).
    Phone.type("0538350");
    Phone.waitFor("the win screen", () -> Phone.state() == 122, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the menu", () -> Phone.state() == 113, 5000);
    // Back from the win screen deletes the save.
    assertFalse(Phone.record("ss_save") != null);
    // With no game in progress and no save, the menu skips "Continue" and shows "New game".
    assertEquals(1, MainScreen.menuItem);
  }
}
