/*
 * Shows a full-screen splash of /icon.png on black and records in StellaMobile.flag whether the
 * device sends pointer events.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StellaSplash extends Canvas 
{
  private int w,h;
  private Image splash = null;
  public Display display;
  public StellaSplash()
  {
    setFullScreenMode(true);
    if (hasPointerEvents())
	{
	  StellaMobile.flag=true;
	}
    w=getWidth();
	h=getHeight();

    try
    {
      splash = Image.createImage("/icon.png");
    }
    catch(Exception e)
    {
      // If the image fails to load, an error alert stays up until it is dismissed.
      final Alert a = new Alert("Ошибка!", "Splash Screen изображение не найдено!", null, AlertType.ERROR);
	  a.setTimeout(Alert.FOREVER);
	  display = Display.getDisplay(StellaMobile.instance);
	  display.setCurrent(a);
    }
  }
  protected void paint(Graphics g) 
  {
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    // An offset of 150 px each way centers an image 300 px square.
    g.drawImage(splash, w/2 - 150, h/2 - 150, 0);
  }
}
