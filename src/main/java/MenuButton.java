/*
 * Provides a form item that acts as a push button: an image with a text label to its right, drawn
 * on a gray bar. The fire key, or a pointer press inside the bar, sets it down. Release sets it
 * up, counts a click and calls notifyStateChanged, so the form's item state listener can poll
 * isClicked. The bevel colors swap while the button is down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

class MenuButton extends CustomItem 
{ 
  private Image _image   = null;
  private boolean _down  = false;
  private int _clicks    = 0;
  private String typo;
  private String tex;
  private int wid;

  /**
   * width fixes both the minimum and the preferred content width, while the image sets the height;
   * the size and paint methods read the image, so it must be non-null.
   */
  public MenuButton(Image image, String type, String text, int width) 
  { 
    super(""); 
    typo=type;
    _image = image;
	tex = text;
	wid = width;
  }
  
  public String getType(){
  return typo;
  }

  public void setImage(Image image) 
  { 
    _image = image; 
    repaint(); 
  } 

  public Image getImage() 
  { 
    return _image; 
  } 
  
  public void setText(String text) 
  { 
    tex = text; 
    repaint(); 
  } 

  public String getText() 
  { 
    return tex; 
  } 
  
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
   
  public void setDown(boolean down) 
  {
    if (_down) 
      _clicks++;
    if (down != _down) 
    {
      _down = down; 
      repaint();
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

  protected int getMinContentHeight() 
  { 
    return getImage().getHeight(); 
  } 
  
  protected int getMinContentWidth() 
  { 
    return wid; 
  } 
  
  protected int getPrefContentHeight(int height) 
  { 
    return getImage().getHeight() + 2; 
  } 
  
  protected int getPrefContentWidth(int width) 
  { 
    return wid; 
  } 

  protected void paint(Graphics g, int w, int h) 
  { 
    
    g.setColor(0xC0, 0xC0, 0xC0);
    g.fillRect(0, 0, this.getMinContentWidth(), h);
    
    // HCENTER at half the image width puts the image's left edge at x = 0.
    g.drawImage(getImage(), getImage().getWidth() / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER); 
    // The top and left edges are white when up and black when down; the bottom and right edges are
    // the reverse.
    g.setColor((this.isDown() ? 0x000000 : 0xFFFFFF)); 
    g.drawLine(0, 0, w, 0); 
    g.drawLine(0, 0, 0, h); 
    g.setColor((this.isDown() ? 0xFFFFFF : 0x000000)); 
    g.drawLine(0, h - 2, w, h - 2); 
    g.drawLine(w - 2, 0, w - 2, h); 
	
	g.setColor(0);
	g.drawString(tex, this.getImage().getWidth()+10, h / 2 - 14, 0);
  }   
     
  
  
  protected void keyPressed(int keyCode) 
  { 
    if (getGameAction(keyCode) == Canvas.FIRE) 
      setDown(); 
  } 
  
  protected void keyReleased(int keyCode) 
  { 
    if (getGameAction(keyCode) == Canvas.FIRE) 
      setUp(); 
    // Runs on every key release, so the listener is told even when no click was counted.
    notifyStateChanged();
  } 

  
  protected void pointerPressed(int x, int y) 
  { 
      // Only presses strictly inside the bar, with y above 0 and below the image height, set the
      // button down.
      if (!(x>0 && x<getMinContentWidth() && y<getMinContentHeight() && y>0)) return;
      setDown(); 
    } 
  
  protected void pointerReleased(int x, int y) 
  { 
    // released off the button: it comes up without a click
    if (!(x>0 && x<getMinContentWidth() && y<getMinContentHeight() && y>0)) { _down = false; repaint(); return; }
	setUp(); 
	notifyStateChanged();
  } 
  
  
  
}
