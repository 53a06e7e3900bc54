/*
 * Checks the main menu with no game, save or URL: it opens on New game (1), each key press starts
 * a slide, and right and left skip items 0 and 5 while wrapping round the rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class MainMenuTest
{
  private static List<Integer> items(int key, int presses)
  {
    List<Integer> shown = new ArrayList<Integer>();
    for (int i = 0; i < presses; i++) {
      // Each press waits for menuSlide to return to 0 first, so no key arrives mid-slide; the list
      // records menuItem after each press.
      Phone.waitFor("the slide to end", () -> (Integer) Phone.field("menuSlide") == 0, 3000);
      Phone.press(key);
      shown.add((Integer) Phone.field("menuItem"));
    }
    return shown;
  }

  @Test
  public void itemsSlideAndSkipContinueAndTheWebLinkWithoutThem() throws Exception
  {
    Phone.startAtMenu();
    assertTrue((Boolean) Phone.field("musicOn"));
    assertEquals(1, Phone.field("menuItem"));
    Phone.press(Phone.RIGHT);
    assertTrue("the item slides in", (Integer) Phone.field("menuSlide") > 0);
    // No game, no save and no URL: "Continue" (0) and the web link (5) are left out.
    assertEquals("[3, 4, 6, 1, 2]", items(Phone.RIGHT, 5).toString());
    // From item 2, left goes to 1, wraps past 0 to 6, then skips 5 to 4, the about item that fire
    // then opens.
    assertEquals("[1, 6, 4]", items(Phone.LEFT, 3).toString());
    Phone.press(Phone.FIRE);
    Phone.waitFor("the about screen", () -> Phone.state() == 114, 3000);
  }
}
