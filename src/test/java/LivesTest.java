/*
 * Uses up all four lives by walking into the pit, then checks that the right soft key on game over
 * (state 123) deletes ss_save, ends the game in progress and opens the menu on New game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class LivesTest
{
  @Test
  public void aFallCostsALifeAndAfterTheLastTheGameOverBackKeyDeletesTheSave() throws Exception
  {
    Phone.newGame();
    Phone.press(Phone.SOFT_LEFT);
    assertEquals(4, MainScreen.lifeCount);
    // Each pass waits for lifeCount to fall to lives, from 3 down to 0; the respawn check is
    // skipped on the last pass, after which game over follows instead.
    for (int lives = 3; lives >= 0; lives--) {
      final int left = lives;
      // Walking left from x 48 drops the player into the pit at x 16..31: falling off the map
      // bottom calls loseLife(), which takes a life.
      Phone.hold(Phone.LEFT);
      Phone.waitFor("a life lost", () -> MainScreen.lifeCount == left, 10000);
      Phone.release(Phone.LEFT);
      if (lives > 0) {
        Phone.waitFor("the player back at the start", () -> Phone.state() == 112
            && MainScreen.posX[0] == 48 && MainScreen.posY[0] == 128 && MainScreen.state[0] == 0, 3000);
      }
    }
    Phone.waitFor("game over", () -> Phone.state() == 123, 5000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the menu", () -> Phone.state() == 113, 5000);
    String[] stores = RecordStore.listRecordStores();
    // listRecordStores returns null when no store exists, which also counts as the save being
    // gone.
    assertFalse(stores != null && Arrays.asList(stores).contains("ss_save"));
    assertFalse(MainScreen.gameInProgress);
    assertEquals("Continue is gone: the menu shows New game", 1, MainScreen.menuItem);
  }
}
