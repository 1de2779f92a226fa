/*
 * Shows a full-screen canvas of fixed placeholder chat rows, 72 px tall, that scroll with pointer
 * drags and display the drag values as text. The constructor stores its arguments and resets image
 * and player fields before a garbage collection pass. Several of these fields are static and
 * shared by all instances. Fire presses and pointer presses drive the same down/up click counter
 * used by the other canvases.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class chatfrm extends Canvas implements CommandListener
{
    boolean mySayHello = true;
    static void toggleHello()
    {
       
    }
    
    String songurl = "";
    public static Player player = null;
    public static InputStream is;
    static String namee, secn;
    int ind;
    
    private chatfrm p;
    /**
     * namee and secn are static, so each new instance replaces them for all instances. The fields
     * reset below include the statics player, gg, imageData and byteIn.
     */
    public chatfrm(String songuri, String name, String secname, int index) 
    { 
    songurl = songuri;
    namee = name;
    secn = secname;
    ind = index;
    p=this;
    
    gg = null;
    imageData = null;
    byteIn = null;
    ima = null;
	playimg = null;
	avaimg = null;
	player = null;
	offset = 0;
	yy = 0;
	System.gc();
	}  
	public static boolean repaint;
	public static Graphics gg;
	Image ima;
	Image playimg;
	Image pll;
	Image avaimg;
	
	
  
	public synchronized void paint(Graphics g)
	{
    setFullScreenMode(true);
    
    int width = this.getWidth();
    int height = this.getHeight();
    
    g.setColor(0xffffff);
    g.fillRect(0, 0, width, height);
    int py = yy;
	int ii;
	// Row ii's top is at yy + 72*ii, and the loop ends once a top reaches the screen height, so
	// the rows always fill the screen. The three drag values are drawn at fixed y positions, once
	// per row.
	for (ii = 0; py<height; ++ii)
	{
	if (avaimg != null)  g.drawImage(avaimg, 11, 11 + py, 0);
    g.setColor(0x000000);
    g.drawString("Отправитель", 68, 8 + py, 0);
    g.setColor(0x808080);
    g.drawString("Сообщение "+String.valueOf(ii), 68, 40 + py, 0);
    g.drawLine(0, 72 + py, width, 72 + py);
    g.drawString("lasty: "+String.valueOf(lasty), 68, 108, 0);
    g.drawString("ccyy-lasty: "+String.valueOf(ccyy-lasty), 68, 138, 0);
    g.drawString("cyc-lasty: "+String.valueOf(cyc-lasty), 68, 168, 0);
	py = py + 72;
	}
    }
	
	public void commandAction(Command c, Displayable d) 
	   {
   // что выполняем если  
   // чем-то командуем 
    }

  
  protected void keyPressed(int keyCode) 
  { 
    if (getGameAction(keyCode) == Canvas.FIRE) 
      setDown();
  } 
  
  protected void keyReleased(int keyCode) 
  { 
    if (getGameAction(keyCode) == Canvas.FIRE || getGameAction(keyCode) == -5) 
      setUp(); 
  } 
  
  int yy = 0;
  private int lastx;
  private int lasty;
  
  protected void pointerPressed(int x, int y) 
  { 
  lastx=x;
  lasty=y;
  setDown();
  } 
  
  int offset;
  int cyc;
  int ccyy;
  protected void pointerReleased(int x, int y) 
  { 
    setUp(); 
	// ccyy keeps the release y for the debug line drawn in paint.
	ccyy=y;
			  } 
  
  /**
   * Moves yy one pixel per pixel dragged since the previous event, then sets lasty to cy, so the
   * scroll follows the pointer: lasty 100 and cy 90 lower yy by 10. Steps that would make yy zero
   * or positive are skipped.
   */
  protected synchronized void pointerDragged(int cx, int cy) 
  {
    cyc=cy;
	offset=cyc-lasty;
	int i;
	for (i = 1; i <= Math.abs(offset); i+=1)
	{
		int pp;
		pp = 1;
		if (offset<0) pp*=-1;
		if ((yy+pp)<0) yy+=pp;
		      this.repaint();
	}
	lasty=cyc;
	
  }
  
  
  
  
  

  private boolean _down   = false;
  private int _clicks     = 0;
   
  public boolean isClicked() 
  {
    if (_clicks > 0) 
    { 
      _clicks--; 
      return true; 
    } 
    return false; 
  } 

  public boolean isDown() 
  { 
    return _down; 
  } 
   
  /**
   * A click is counted each time this runs while already down. repaint runs only when the state
   * changes.
   */
  public void setDown(boolean down) 
  {
    if (_down) 
      _clicks++;
    if (down != _down) 
    {
      _down = down; 
      this.repaint();
    } 
  } 

  public void setDown() 
  { 
    setDown(true); 
  } 
  
  public void setUp() 
  { 
    setDown(false); 
  } 
 
  
  public static byte imageData[] ;
  public static VolumeControl vc;
  public static double lv;
  public static ByteArrayInputStream byteIn;
  boolean stopped;
  private long curpos;
    
  
}
