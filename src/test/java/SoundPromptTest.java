/*
 * Checks the sound prompt (state 126) at first start: other keys keep it, the right soft key turns
 * music off and writes 0 as ss_opt's first byte, and after exit and restart the prompt is skipped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest
{
  @Test
  public void musicOffIsSavedAndReadAtTheNextStart() throws Exception
  {
    Phone.startToMenu();
    assertEquals(126, Phone.state());
    Phone.press(Phone.DOWN);
    assertEquals("other keys keep the prompt", 126, Phone.state());
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitFor("the main menu", () -> Phone.state() == 113, 5000);
    assertFalse((Boolean) Phone.field("musicOn"));
    assertEquals(0, Phone.record("ss_opt")[0]);

    Phone.exitFromMenu();
    Phone.restart();
    // Load step 7 reads music off back, so the prompt is not asked again.
    Phone.waitFor("the main menu", () -> Phone.state() == 113 || Phone.state() == 126, 20000);
    // Waiting for either state and then asserting 113 makes a prompt shown again fail at once
    // rather than time out.
    assertEquals(113, Phone.state());
    assertFalse((Boolean) Phone.field("musicOn"));
    assertTrue((Boolean) Phone.field("vibraOn"));
  }
}
