import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StartupTest
{
  @Test
  public void canvasIsCurrentAndThePaintLoopRunsTheStates() throws Exception
  {
    // The states change inside paint, so every state after 101 is the paint loop's work.
    final List<Integer> seen = new ArrayList<Integer>();
    Thread watch = new Thread(() -> {
      // MainMidlet sets app before it builds the canvas, which it shows only after that.
      while (MainMidlet.app == null) {
        Thread.yield();
      }
      long end = System.currentTimeMillis() + 5000;
      while (System.currentTimeMillis() < end && !seen.contains(102)) {
        int state = (Integer) Phone.field("gameState");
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
  }
}
