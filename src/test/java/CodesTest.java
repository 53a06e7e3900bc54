/*
 * Checks two digit codes typed during play: the first toggles MainScreen.cheatFlag on and then
 * off, and the second finishes level 0, opening the shop (state 120) with levelNumber at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodesTest
{
  @Test
  public void digitCodesToggleTheFlagAndCompleteTheLevel() throws Exception
  {
    Phone.newGame();
    Phone.play();
    Phone.type("0967760");
    Phone.waitFor("the flag set", () -> MainScreen.cheatFlag, 2000);
    Phone.type("0967760");
    Phone.waitFor("the flag cleared", () -> !MainScreen.cheatFlag, 2000);
    Phone.type("0538350");
    Phone.waitFor("the shop", () -> Phone.state() == 120, 5000);
    assertEquals(1, MainScreen.levelNumber);
  }
}
