/*
 * Checks pausing and leaving: the left soft key toggles the briefing box over the game and stops
 * levelFrame, and the right soft key goes to the menu with the game kept in progress, so fire
 * there resumes it at the same player x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest
{
  @Test
  public void leftSoftKeyPausesAndResumesAndRightSoftKeyKeepsTheGameToContinue() throws Exception
  {
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("play", () -> !MainScreen.paused && MainScreen.levelFrame > 5, 5000);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("the briefing box", () -> Phone.screen(64, 56) == NewGameTest.BRIEFING, 3000);
    // levelFrame is read once the box shows; after 500 ms it must be unchanged, and after resuming
    // it must pass that value by more than 3.
    int frame = MainScreen.levelFrame;
    Phone.pause(500);
    assertEquals("no game frame runs while paused", frame, MainScreen.levelFrame);
    Phone.press(Phone.SOFT_LEFT);
    Phone.waitFor("play again", () -> MainScreen.levelFrame > frame + 3 && Phone.screen(64, 56) != NewGameTest.BRIEFING, 5000);

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the menu", () -> Phone.state() == 113, 5000);
    assertTrue("a game is in progress", MainScreen.gameInProgress);
    // The shown item's itemNames entry must be 2, the value the Continue item holds.
    assertEquals("the menu shows Continue", 2, MainScreen.itemNames[MainScreen.menuItem]);
    int left = MainScreen.levelFrame;
    short x = MainScreen.posX[0];
    Phone.press(Phone.FIRE);
    Phone.waitFor("the same game going on", () -> Phone.state() == 112 && MainScreen.levelFrame > left, 5000);
    assertEquals(x, MainScreen.posX[0]);
  }
}
