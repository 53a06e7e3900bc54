/*
 * Checks the options screen (state 115): fire changes the setting of the current row, up and down
 * wrap over the three rows, and leaving with the right soft key writes the settings to ss_opt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest
{
  @Test
  public void fireChangesEachRowAndLeavingSavesTheOptions() throws Exception
  {
    Phone.startAtMenu();
    Phone.openMenuItem(2);
    Phone.waitFor("the options", () -> Phone.state() == 115, 3000);
    // Fire cycles difficulty through three values; the run 2, 0, 1 ends on 1, the value the saved
    // record holds.
    for (int expected : new int[] {2, 0, 1}) {
      Phone.press(Phone.FIRE);
      assertEquals("difficulty has three values", expected, Phone.field("difficultySetting"));
    }
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(false, Phone.field("musicOn"));
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(false, Phone.field("vibraOn"));
    Phone.press(Phone.DOWN);
    // Row 0 is difficulty, 1 music and 2 vibration, so a third down from row 2 wraps to 0.
    assertEquals("down wraps to the top", 0, Phone.field("optionRow"));
    Phone.press(Phone.UP);
    assertEquals("up wraps to the bottom", 2, Phone.field("optionRow"));

    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 5000);
    // music, sound, difficulty, highest level reached
    assertArrayEquals(new byte[] {0, 0, 1, 0}, Phone.record("ss_opt"));
  }
}
