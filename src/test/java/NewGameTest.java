import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
  static final int BRIEFING = 0x850101;   // the fill of the briefing box drawn over a paused game

  @Test
  public void newGameShowsTheStageThenTheLevelBriefingUntilTheLeftSoftKey() throws Exception
  {
    Phone.startAtMenu();
    assertEquals("the menu opens on New game", 1, MainScreen.menuItem);
    Phone.press(Phone.FIRE);
    // The stage card (black, "STAGE 1 LEVEL 1") stays while action 1003 loads the level.
    Phone.waitFor("the stage card", () -> MainScreen.pendingAction == 1003 && Phone.screen(2, 2) == 0, 3000);
    Phone.waitFor("the game screen", () -> Phone.state() == 112 && MainScreen.paused, 10000);
    assertEquals(0, MainScreen.levelNumber);
    // Text 43 is level 1's briefing.
    assertEquals("level 1's briefing", 43, Phone.field("layoutTextId"));
    Phone.waitFor("the briefing box", () -> Phone.screen(64, 56) == BRIEFING, 3000);
    // Fire does not close the briefing.
    Phone.press(Phone.FIRE);
    assertTrue("only the left soft key starts play", MainScreen.paused);
    Phone.press(Phone.SOFT_LEFT);
    // More than 5 frames shows play has run, not just the first frame.
    Phone.waitFor("play", () -> MainScreen.levelFrame > 5 && Phone.screen(64, 56) != BRIEFING, 5000);
  }
}
