/*
 * Checks the help (118) and about (114) screens: up and down move listScroll only on the longer
 * help text, scrolling stops at 0, and the right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextScreensTest
{
  /**
   * Presses the key, allows 250 ms for the screen to react, then reads listScroll.
   */
  private static int scrollAfter(int key)
  {
    Phone.press(key);
    Phone.pause(250);
    return (Integer) Phone.field("listScroll");
  }

  @Test
  public void onlyALongTextScrollsAndBackReturnsToTheMenu() throws Exception
  {
    Phone.startAtMenu();
    Phone.openMenuItem(3);
    Phone.waitFor("the help screen", () -> Phone.state() == 118, 3000);
    assertEquals(1, scrollAfter(Phone.DOWN));
    assertEquals(0, scrollAfter(Phone.UP));
    assertEquals("the top is a limit", 0, scrollAfter(Phone.UP));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 3000);

    Phone.openMenuItem(4);
    Phone.waitFor("the about screen", () -> Phone.state() == 114, 3000);
    assertEquals("a text that fits stays", 0, scrollAfter(Phone.DOWN));
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 3000);
  }
}
