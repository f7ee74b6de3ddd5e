/*
 * Serves as the MIDlet entry point and keeps static handles to itself, its Display and the single
 * Game canvas, so other code can read properties, show alerts, request URLs and exit without
 * passing references around.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
  public static String language = null;
  public static Game gameCanvas;
  public static Display display;
  public static GameMidlet instance;
  
  public GameMidlet()
  {
    instance = this;
    display = Display.getDisplay(this);
    // Falls back to "en" when the application descriptor has no gamelet-Language property.
    String langProp = getAppProperty("gamelet-Language");
    if (langProp == null)
      language = "en";
    else
      language = langProp;
  }

  public void startApp() throws MIDletStateChangeException 
  {
    // Only the first start builds and shows the canvas; a later resume reuses it and calls
    // showNotify on it directly.
    if (gameCanvas == null)
      {
	Display.getDisplay(this).getCurrent();
        gameCanvas = new Game(this);
	Display.getDisplay(this).setCurrent(gameCanvas);
      }
    else
      gameCanvas.showNotify();
  }

  public void pauseApp() 
  {
  }

  public void destroyApp(boolean unconditional) 
  {
  }

  public static String getProperty(String prop)
  {
    return instance.getAppProperty(prop);
  }
  
  public static void showAlert
    (String title, String text, Image icon, AlertType type)
  {
    Alert alert = new Alert(title, text, icon, type);
    display.setCurrent(alert);
  }

  public static void quit()
  {
    // Afterwards instance is null, so none of the static helpers here may be called again.
    instance.destroyApp(true);
    instance.notifyDestroyed();
    instance = null;
  }
  
  public static boolean openUrl(String url)
  {
    try
    {
       // Returns true only when platformRequest reports that the MIDlet must exit before the
       // request can be served; a false report or any exception gives false.
       if(!instance.platformRequest(url))
       {
           return false;
       }
    }
   catch(Exception ee)
      {
       return false;
       }
    return true;
  }
}
