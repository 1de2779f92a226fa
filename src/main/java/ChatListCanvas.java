/*
 * Draws a scrollable list of chats on a GameCanvas and, on fire or a tap, downloads the chosen
 * chat and shows it as a form. start() launches a thread running run(), which repeats tick, input
 * and render every mFrameDelay ms until stop() clears mTrucking. The scroll offset yy starts at 0
 * and stays zero or negative. render, the key polling in input and the pointer handlers all share
 * it. Each row is 72 px tall, so a screen y maps to row (y - yy)/72. Opening a chat fills the
 * shared StellaMobile.chatfrm with one StringItem per message, adds the input field and a send
 * button, and makes the form current.
 */
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDletStateChangeException;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class ChatListCanvas extends GameCanvas implements  Runnable {
        /** Whether the game is looping or not. */
        private boolean mTrucking;
        /** How long between frames. */
        private long mFrameDelay;

        /**
         * Canvas that draws the chat list in a loop and opens
         * the selected chat.
         */
        List chatlistt;
        public ChatListCanvas(List chatlist) 
		{
            // false leaves ordinary key events enabled, so keyPressed still runs alongside the
            // getKeyStates polling in input().
            super(false);


            /* Put the coordinate at the center of the screen. */
            mX = super.getWidth() / 2;
            mY = super.getHeight() / 2;

            /* Set the initial state to 0 and change ~5 times
               per second. */
            mState = 0;
            mFrameDelay = 200;

			chatlistt = chatlist;
            
        }

        /* As the program begins, set the game to loop, and start the
           thread we created. */
        public void start() {
            // Set before the thread starts so that run() sees true on its first check.
            mTrucking = true;
            Thread t = new Thread(this);
            t.start();
        }

        /* When the program stops looping, set the state so that
           the loop can be exited. */
        public void stop() {
            // run() sees the change only at its next loop check, so one more frame may be drawn
            // after this returns.
            mTrucking = false;
        }


        /**
         * As long as we're in the game loop, keep updating the
         * the state, checking for input, repainting the screen.
         */
        public void run() {
            // This is the GameCanvas off-screen buffer: render draws into it and flushGraphics
            // copies it to the screen.
            Graphics g = getGraphics();

            while (mTrucking) {
                /* Update the state of the game. */
                tick();
                /* Check user input. */
                input();

                /* Render the screen. */
                render(g);

                /* Pause for a bit... */
                try {
                    // An interruption is ignored and only shortens this pause; the loop carries on
                    // while mTrucking is true.
                    Thread.sleep(mFrameDelay);
                } catch (InterruptedException ie) {
                }

            }
        }


        /**
         * Advances the state counter, cycling from 0 to 19.
         */

        int yy = 0;

        private void tick() {
            mState = (mState + 1) % 20;
        }


        /**
         * Checks the current state of the keys: fire opens the
         * chat, up and down scroll the list.
         */
        private void input() {
            // getKeyStates reports keys pressed since the last call as well as keys held, so a
            // short press between frames is still seen.
            int keyStates = getKeyStates();
			if ((keyStates & FIRE_PRESSED) != 0) {
			// Marks which screen is showing and reuses the shared form: an existing one is emptied
			// and untitled, otherwise a new one is made, so the items below always start from an
			// empty form.
			StellaMobile.which = "chatfrm";
            if (StellaMobile.chatfrm != null)
        {
         StellaMobile.chatfrm.deleteAll();
         StellaMobile.chatfrm.setTitle("");
        }
         else StellaMobile.chatfrm = new Form("");
		 
		 
		 
            // (0 - yy)/72 is the row at the top of the screen: with yy = -144 it picks chatarr[2].
            // glid keeps the id of the opened chat.
            StellaMobile.glid = StellaMobile.chatarr[(0-yy)/72];
            // Fetches the chat as JSON, passing token, model, sysver and the chat id as query
            // parameters; the code allows for a null result.
            String chatss = StellaUtils.downloadHTTPS("http://chat-backend.example:80/chat.php?token="+StellaMobile.token+"&model="+StellaMobile.model+"&sysver="+StellaMobile.sysver+"&id="+StellaMobile.chatarr[(0-yy)/72],"");
			if (chatss != null)
			{
			// Swaps two symbols for plain ASCII text before the parse.
			chatss = StellaUtils.replacee(chatss, "➤", ">");
			chatss = StellaUtils.replacee(chatss, "‼️", "!!");
			}
            JSONObject jj = null;
            JSONArray usersarray = new JSONArray();
            JSONArray messagesarray = new JSONArray();
            
            try
            {
             // A parse failure is only printed and leaves jj null.
             jj = new JSONObject(chatss);
            }
            catch (JSONException g)
            {
            g.printStackTrace();
            }
            
            int len;
            
            // Without a parsed object or a messages entry, messagesarray stays empty and len is 0.
            // The whole block below is then skipped, so the emptied form is never shown.
            if(jj != null && !jj.isNull("messages"))
            try
            {
            messagesarray = jj.getJSONArray("messages");
            }
            catch (JSONException g)
            {
            g.printStackTrace();
            }
            
            len = messagesarray.length();
            
            if(len > 0)
            {
             
             // A missing users entry leaves usersarray empty, so every sender lookup below fails
             // and keeps an empty name.
             if(!jj.isNull("users"))
             try
             {
              usersarray = jj.getJSONArray("users");
             }
             catch (JSONException g)
             {
              g.printStackTrace();
             }
             
             try
             {
              // Entry 0's id becomes latest_id; entry 0 also ends up last on the form, because
              // each item is inserted at the top.
              StellaMobile.latest_id = messagesarray.getJSONObject(0).getString("id");
             }
             catch (JSONException g)
             {
              g.printStackTrace();
              }
			 
			 int i;
			 
			 for (i=0; i<len; i++)
			 {
			  
				String title = "";
				String s = null;
                String text = "";
                	
				try
				{
				 // The "_" field gives the entry type. Only entries of type message get a title
				 // and text; every other entry still adds a StringItem with an empty label and
				 // empty text.
				 s = messagesarray.getJSONObject(i).getString("_");
                }
				catch (JSONException g)
				{
				 g.printStackTrace();
				}
				
				if (s.equals("message")) 
				{
				
				   try
				   {
					String from_id = null;
					
					// With from_id, the sender is found by a linear search of users by id; without
					// it, the entry gets the fixed title below.
					if(!messagesarray.getJSONObject(i).isNull("from_id"))
					{
					int ii=0;
					from_id = messagesarray.getJSONObject(i).getString("from_id");
					
				    // Stops at the first user whose id matches; ii equals the users length when
				    // none match.
				    while(ii < usersarray.length())
					{
					 if(usersarray.getJSONObject(ii).getString("id").equals(from_id))
					{
					break;
					 }
                    ii++;
                   }
				   
				   if(ii == usersarray.length())
				   {
				   // a sender missing from users keeps an empty name
				   }
				   else if(!usersarray.getJSONObject(ii).isNull("last_name"))
				   title = usersarray.getJSONObject(ii).getString("first_name")+" "+usersarray.getJSONObject(ii).getString("last_name");
				   
				   else
				   title = usersarray.getJSONObject(ii).getString("first_name");
				   }
				   else
					{
					// Entry 0 lacking from_id is also what removes the send button further down.
					title = "Канал";
					} 
				   
				   // A missing or bad date is printed and leaves time at 0, which becomes the Date
				   // at the epoch.
				   long time = 0;
				   try
				   {
                    time = messagesarray.getJSONObject(i).getLong("date");
                   }
				   catch (JSONException g)
					{
						g.printStackTrace();
					}
					
					// date is in seconds and Date takes milliseconds: a value of 1700 becomes
					// 1,700,000 ms.
					Date dd = new Date(time*1000);
					String timee = StellaUtils.getTime(dd);
					// The label is the sender name, a space and the formatted time, so an unknown
					// sender gives a label that starts with a space.
					title = title+" "+timee;
                   // A failure on any field in this try, including message, is printed; the title
                   // and text built so far are kept.
                   text = messagesarray.getJSONObject(i).getString("message");
					}
					catch (JSONException g)
					{
					 g.printStackTrace();
					}
				}
				
				
				StringItem a = new StringItem(title, text);
                // Inserting at index 0 reverses the array order on the form: entries [A, B, C] are
                // shown as C, B, A.
                StellaMobile.chatfrm.insert(0, a);
			 
			 
			 }
			 
			 // The input field and the send button go after all the messages, at the bottom of the
			 // form.
			 StellaMobile.chatfrm.append(StellaMobile.inputmessage);
    // A new button is made on each open; deleteAll above has already taken any previous one off
    // the form.
    StellaMobile.btnSend = new StringItem(null, "Отправить", Item.BUTTON);
    StellaMobile.btnSend.setDefaultCommand(StellaMobile.sendMessageCmd);
	StellaMobile.chatfrm.addCommand(StellaMobile.getBackCommand());
	// Activating the button sends sendMessageCmd to the MIDlet instance's listener.
	StellaMobile.btnSend.setItemCommandListener(StellaMobile.instance);
    StellaMobile.chatfrm.append(StellaMobile.btnSend);
    // Shows the form; focus goes to the button here and moves to the input field at the end.
    Display.getDisplay(StellaMobile.instance).setCurrent(StellaMobile.chatfrm);
	Display.getDisplay(StellaMobile.instance).setCurrentItem(StellaMobile.btnSend);
	try
	{
     // When entry 0 has no from_id, the send button is taken off again, leaving only the input
     // field.
     if(messagesarray.getJSONObject(0).isNull("from_id"))
     {
     StellaMobile.chatfrm.delete(StellaUtils.getItemIndex(StellaMobile.btnSend, StellaMobile.chatfrm));
     }
	}
catch (JSONException g)
{
g.printStackTrace();
}
      StellaMobile.chatfrm.setCommandListener(StellaMobile.instance);
    // This is the last focus request, so the input field ends up focused.
    Display.getDisplay(StellaMobile.instance).setCurrentItem(StellaMobile.inputmessage);
			
            }
            
			}
			if ((keyStates & UP_PRESSED) != 0) {
            // Moves up one row without going past yy = 0: from -72 it goes to 0, then stops.
            if ((yy + 72) <= 0) yy += 72;
			this.repaint();
            }
			if ((keyStates & DOWN_PRESSED) != 0) {
			// (72 - yy)/72 is the top row index plus one, so the top row can reach size - 1 but no
			// further. With 3 chats, yy goes 0, -72, -144 and then stays.
			if ((72 - yy)/72 < chatlistt.size()) yy -= 72;
			this.repaint();
            }
        }

        /**
         * Draws the visible part of the chat list.
         */
		 public int py;
        /**
         * Rows start at yy and step by 72 px. Drawing stops at the first row whose top reaches the
         * screen height, or after the last chat. Rows above the screen (negative py) are still
         * drawn, off-screen.
         */
        private void render(Graphics g) {
            int width = this.getWidth();
            int height = this.getHeight();
    
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);
            py = yy;
			
			
		for (int ii = 0; py<height && ii<chatlistt.size(); ii++)
		{
		 // Any error in one row is swallowed, so the rows after it still draw.
		 try{
			g.setColor(0x000000);
            String ct = chatlistt.getString(ii);
            // Only strings whose first newline comes after position 0 get text drawn; the others
            // get only the divider.
            if (ct.indexOf("\n")>0)
            {
		    // The name line is prefixed with the row index (py - yy)/72 and with py itself.
		    g.drawString(String.valueOf((py-yy)/72)+" "+ String.valueOf(py)+" "+ ct.substring(0, ct.indexOf("\n")), 68, 8 + py, 0);
		    g.setColor(0x808080);
            String mes = ct.substring(ct.indexOf("\n")+1);
            // A preview longer than 100 chars is cut to the 99 chars after the newline, because
            // the end index is newline + 100.
            if (mes.length() > 100) mes = ct.substring(ct.indexOf("\n")+1, ct.indexOf("\n")+100);
            g.drawString(mes, 68, 40 + py, 0);
            }
            g.drawLine(0, 72 + py, width, 72 + py);
        }
		   catch (Exception j){}
	    py = py + 72;
		}
					
            // Copies the off-screen buffer to the display in one step.
            flushGraphics();
        }
        
        
       
       /**
        * Scrolls one pixel per step, with the step count taken from the distance to the press
        * point rather than to the previous drag event, because lasty is set only in
        * pointerPressed. A 70 px drag gives offset 14 and steps at i = 1, 3, ..., 13, which is
        * seven pixels per event. A step is taken only if it keeps yy below zero, so dragging never
        * brings yy back to 0.
        */
       protected void pointerDragged(int cx, int cy) 
  {
   
	int cyc = cy;
	int offset = (cyc - lasty)/5;
	int i;
	for (i = 1; i < Math.abs(offset); i+=2)
	{
		int pp;
		pp = 1;
		if (offset<0) pp*=-1;
		if ((yy+pp)<0) yy+=pp;
		      this.repaint();
	}
	
  }
       
       
       /**
        * The constructor sets mX and mY to the screen center; mState is the 0..19 counter that
        * tick() advances.
        */
       private int mX, mY, mState;
       
       /**
        * Every key that maps to no game action ends the MIDlet through destroyApp(false).
        */
       protected void keyPressed(int keyCode) 
       {
       // the keys that move and open (game actions) stay for input()
       if (getGameAction(keyCode) == 0)
       try 
             { 
              StellaMobile.instance.destroyApp(false); 
             } 
        catch (MIDletStateChangeException e) 
             { 
              e.printStackTrace(); 
             }
 } 
  
  protected void keyReleased(int keyCode) 
       {
  } 
  
  
  
  
  
  /**
   * Records the press point that pointerDragged and pointerReleased measure from.
   */
  protected void pointerPressed(int x, int y) 
  { 
  setDown();  
  lastx=x;
  lasty=y;
  } 
  

  
  /**
   * A release within 50 px vertically of the press counts as a tap. (y - yy)/72 is the tapped row:
   * y = 100 with yy = -144 gives row 3. Rows at or past the list size are ignored. The rest
   * repeats the chat-opening steps of input(), with the tapped row in place of the top row.
   */
  protected void pointerReleased(int x, int y) 
  { 
setUp(); 
if (Math.abs(lasty-y)<50 && (y-yy)/72 < chatlistt.size())
{
StellaMobile.which = "chatfrm";
            if (StellaMobile.chatfrm != null)
        {
         StellaMobile.chatfrm.deleteAll();
         StellaMobile.chatfrm.setTitle("");
        }
         else StellaMobile.chatfrm = new Form("");
		 
		 
		 
            StellaMobile.glid = StellaMobile.chatarr[(y-yy)/72];
            String chatss = StellaUtils.downloadHTTPS("http://chat-backend.example:80/chat.php?token="+StellaMobile.token+"&model="+StellaMobile.model+"&sysver="+StellaMobile.sysver+"&id="+StellaMobile.chatarr[(y-yy)/72],"");
			if (chatss != null)
			{
			chatss = StellaUtils.replacee(chatss, "➤", ">");
			chatss = StellaUtils.replacee(chatss, "‼️", "!!");
			}
            JSONObject jj = null;
            JSONArray usersarray = new JSONArray();
            JSONArray messagesarray = new JSONArray();
            
            try
            {
             jj = new JSONObject(chatss);
            }
            catch (JSONException g)
            {
            g.printStackTrace();
            }
            
            int len;
            
            if(jj != null && !jj.isNull("messages"))
            try
            {
            messagesarray = jj.getJSONArray("messages");
            }
            catch (JSONException g)
            {
            g.printStackTrace();
            }
            
            len = messagesarray.length();
            
            if(len > 0)
            {
             
             if(!jj.isNull("users"))
             try
             {
              usersarray = jj.getJSONArray("users");
             }
             catch (JSONException g)
             {
              g.printStackTrace();
             }
             
             try
             {
              StellaMobile.latest_id = messagesarray.getJSONObject(0).getString("id");
             }
             catch (JSONException g)
             {
              g.printStackTrace();
              }
			 
			 int i;
			 
			 for (i=0; i<len; i++)
			 {
			  
				String title = "";
				String s = null;
                String text = "";
                	
				try
				{
				 s = messagesarray.getJSONObject(i).getString("_");
                }
				catch (JSONException g)
				{
				 g.printStackTrace();
				}
				
				if (s.equals("message")) 
				{
				
				   try
				   {
					String from_id = null;
					
					if(!messagesarray.getJSONObject(i).isNull("from_id"))
					{
					int ii=0;
					from_id = messagesarray.getJSONObject(i).getString("from_id");
					
				    while(ii < usersarray.length())
					{
					 if(usersarray.getJSONObject(ii).getString("id").equals(from_id))
					{
					break;
					 }
                    ii++;
                   }
				   
				   if(ii == usersarray.length())
				   {
				   // a sender missing from users keeps an empty name
				   }
				   else if(!usersarray.getJSONObject(ii).isNull("last_name"))
				   title = usersarray.getJSONObject(ii).getString("first_name")+" "+usersarray.getJSONObject(ii).getString("last_name");
				   
				   else
				   title = usersarray.getJSONObject(ii).getString("first_name");
				   }
				   else
					{
					title = "Канал";
					} 
				   
				   long time = 0;
				   try
				   {
                    time = messagesarray.getJSONObject(i).getLong("date");
                   }
				   catch (JSONException g)
					{
						g.printStackTrace();
					}
					
					Date dd = new Date(time*1000);
					String timee = StellaUtils.getTime(dd);
					title = title+" "+timee;
                   text = messagesarray.getJSONObject(i).getString("message");
					}
					catch (JSONException g)
					{
					 g.printStackTrace();
					}
				}
				
				
				StringItem a = new StringItem(title, text);
                StellaMobile.chatfrm.insert(0, a);
			 
			 
			 }
			 
			 StellaMobile.chatfrm.append(StellaMobile.inputmessage);
    StellaMobile.btnSend = new StringItem(null, "Отправить", Item.BUTTON);
    StellaMobile.btnSend.setDefaultCommand(StellaMobile.sendMessageCmd);
	StellaMobile.chatfrm.addCommand(StellaMobile.getBackCommand());
	StellaMobile.btnSend.setItemCommandListener(StellaMobile.instance);
    StellaMobile.chatfrm.append(StellaMobile.btnSend);
    Display.getDisplay(StellaMobile.instance).setCurrent(StellaMobile.chatfrm);
	Display.getDisplay(StellaMobile.instance).setCurrentItem(StellaMobile.btnSend);
	try
	{
     if(messagesarray.getJSONObject(0).isNull("from_id"))
     {
     StellaMobile.chatfrm.delete(StellaUtils.getItemIndex(StellaMobile.btnSend, StellaMobile.chatfrm));
     }
	}
catch (JSONException g)
{
g.printStackTrace();
}
      StellaMobile.chatfrm.setCommandListener(StellaMobile.instance);
    Display.getDisplay(StellaMobile.instance).setCurrentItem(StellaMobile.inputmessage);
}
}
}
  
  
  /**
   * The press state and click counter; in this class only the pointer handlers change them,
   * through setDown and setUp.
   */
  private boolean _down   = false;
  private int lastx;
  private int lasty;
  private int _clicks     = 0;
  
  /**
   * Each call uses up one counted click, so each click is reported once.
   */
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
   * A click is counted whenever this runs while already down, so a press followed by a release
   * counts one. A second press without a release also counts one. repaint runs only when the state
   * actually changes.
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
        
        
        
        
}
