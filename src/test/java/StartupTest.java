import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StartupTest
{
  @Test
  public void logosAndLoadingLeadToTheSoundPrompt() throws Exception
  {
    // The states change inside paint, so every state after 101 is the paint loop's work.
    final List<Integer> seen = new ArrayList<Integer>();
    // Polls the state on its own thread while start runs, to see the quick early states.
    Thread watch = new Thread(() -> {
      // MainMidlet sets app before it builds the canvas, which it shows only after that.
      while (MainMidlet.app == null) {
        Thread.yield();
      }
      long end = System.currentTimeMillis() + 5000;
      // Stops at 102 or after 5 s.
      while (System.currentTimeMillis() < end && !seen.contains(102)) {
        int state = Phone.state();
        // Records only changes, so the busy loop yields the sequence of states.
        if (seen.isEmpty() || seen.get(seen.size() - 1) != state) {
          seen.add(state);
        }
      }
    });
    watch.start();
    Phone.start();
    Phone.waitFor("the canvas to be shown", () -> MainMidlet.display.getCurrent() != null, 3000);
    assertSame(MainScreen.instance, MainMidlet.display.getCurrent());
    watch.join();
    assertEquals("[101, 103, 102]", seen.toString());

    // Logo 0 stays 2.5 s; a key cuts logo 1 short, and music on (the default) asks first.
    Phone.waitFor("logo 1", () -> MainScreen.logoIndex == 1, 4000);
    Phone.press(Phone.FIRE);
    // A key moves to the next logo within 1 s rather than waiting out its time.
    Phone.waitFor("logo 1 to be cut short", () -> MainScreen.logoIndex == 2, 1000);
    // Without a logo 2 comes the loading bar (104) until step 33, if loading is not done yet.
    Phone.waitFor("the sound prompt", () -> Phone.state() == 126, 5000);
    assertTrue(MainScreen.splashFrame > 33);
    // Loading built these tables before the prompt.
    assertNotNull(MainScreen.framePartStarts);
    assertNotNull(MainScreen.tableCells);
    assertNotNull(MainScreen.lineStarts);
  }
}
