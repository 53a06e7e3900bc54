/*
 * Checks the exit screen (state 125): its right soft key returns to the main menu without
 * notifyDestroyed, and confirming exit during a game in progress rewrites ss_save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import org.junit.Test;

public class ExitTest
{
  @Test
  public void backStaysAndFireSavesTheGameInProgressAndExits() throws Exception
  {
    Phone.startAtMenu();
    Phone.openMenuItem(6);
    Phone.waitFor("the exit screen", () -> Phone.state() == 125, 3000);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 3000);
    assertFalse(Phone.hostCalls.contains("notifyDestroyed"));

    // A new game writes ss_save at its start; leaving it to the menu keeps it in progress.
    Phone.openMenuItem(1);
    Phone.waitFor("the game", () -> Phone.state() == 112, 10000);
    byte[] atStart = Phone.record("ss_save");
    // The left soft key starts play from the briefing, and the half-second pause lets game frames
    // run before leaving to the menu.
    Phone.press(Phone.SOFT_LEFT);
    Phone.pause(500);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 5000);
    Phone.exitFromMenu();
    // The record must differ from the one written at the level start yet keep its length, so
    // exiting writes a new save of the same size.
    assertFalse("saved again on exit", Arrays.equals(atStart, Phone.record("ss_save")));
    assertEquals(atStart.length, Phone.record("ss_save").length);
  }
}
