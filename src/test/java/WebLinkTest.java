/*
 * Writes a temporary descriptor with a URL property so the menu offers item 5; opening it must
 * call platformRequest with that URL and then notifyDestroyed, with no other host calls.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import org.junit.Test;

public class WebLinkTest
{
  @Test
  public void theDescriptorsUrlShowsTheItemWhichOpensItAndExits() throws Exception
  {
    File jad = File.createTempFile("game", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    out.write("URL: http://localhost/game\n");
    out.close();
    Phone.startAtMenu("--propertiesjad", jad.getPath());
    Phone.openMenuItem(5);
    Phone.waitFor("the exit", () -> Phone.hostCalls.contains("notifyDestroyed"), 5000);
    assertEquals(Arrays.asList("platformRequest http://localhost/game", "notifyDestroyed"), Phone.hostCalls);
  }
}
