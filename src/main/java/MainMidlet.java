/*
 * Keeps the MIDlet and its Display in statics, shows a MainScreen, and records the "URL" app
 * property; startApp forwards to the screen's showNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
  public static MainMidlet app;
  public static Display display;

  public MainMidlet()
  {
    app = this;
    display = Display.getDisplay(this);
    display.setCurrent(new MainScreen());

    // Any exception while reading the property leaves webUrl null.
    try { MainScreen.webUrl = getAppProperty("URL"); }
    catch (Exception e) { MainScreen.webUrl = null; }
  }

  public final void startApp()
  {
    MainScreen.instance.showNotify();
  }

  public final void pauseApp()
  {
    notifyPaused();
  }

  public final void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public static final void exitApp()
  {
    // Exits through destroyApp, which calls notifyDestroyed.
    app.destroyApp(false);
  }
}
