/*
 * Helper routines for a Java ME messaging client: they fetch text and images over HTTP, turn JSON
 * replies into LCDUI screens, and keep strings in a record store. loadChats downloads the dialog
 * list through downloadHTTPS, matches each dialog with its top message and its user or channel,
 * and fills StellaMobile.chatlist and StellaMobile.chatarr with entries that share the same index.
 * RefreshDialog polls for messages newer than StellaMobile.latest_id and inserts them into
 * StellaMobile.chatfrm ahead of the input field, with times formatted by getTime. The record-store
 * helpers all act on the shared StellaMobile.rs, which openRecStore sets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class StellaUtils{
	
	/**
	 * Replaces every non-overlapping match, scanning left to right, and copies the text between
	 * matches unchanged. For example, replacee("a<br>b<br>", "<br>", "\n") finds matches at 1 and
	 * 6, appends "a\n" and then "b\n", and ends with an empty tail, giving "a\nb\n".
	 */
	public static String replacee(String _text, String _searchStr, String _replacementStr)
	{
		StringBuffer sb = new StringBuffer();
		int searchStringPos = _text.indexOf(_searchStr);
		int startPos = 0;
		int searchStringLength = _searchStr.length();
		while (searchStringPos != -1)
		{
			sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
			// Resuming after the whole match keeps the replacement text itself from being searched
			// again.
			startPos = searchStringPos + searchStringLength;
			searchStringPos = _text.indexOf(_searchStr, startPos);
		}
		// Copies whatever follows the last match, or the whole text when there was no match.
		sb.append(_text.substring(startPos, _text.length()));
		return sb.toString();
	}
	
	/**
	 * Linear search that compares each form item with equals and returns the first matching
	 * position, or -1 when the item is not in the form.
	 */
	public static int getItemIndex(Item item, Form form){
		int size = form.size();
		for(int i=0; i<size; i++){
			if(form.get(i).equals(item)){
				return i;
			}
		}    
		return -1;
	}

	/**
	 * Returns the response body as a string for status 200 or 401, an empty string for any other
	 * status, and null when the connection fails before the body is read or a NullPointerException
	 * occurs.
	 */
	public static String downloadHTTPS(String url, String ppp){
		String answer = null;
		InputStreamReader is = null; 
		HttpConnection connection = null;
		StringBuffer buf = new StringBuffer();
		InputStream inS = null;
		int iii = 0;
		// Device models containing this marker get extra connection parameters appended to the
		// URL.
		if(StellaMobile.model.indexOf("BlackBerry") >=0 ){
			url = url + ";deviceside=true;interface=wifi";		 
		}
			try {
				connection = (HttpConnection)Connector.open(url);
				connection.setRequestMethod(HttpConnection.GET);
				connection.setRequestProperty("User-Agent", "KateMobileAndroid/51.1 lite-442 (Symbian; SDK 17; x86; Nokia; ru)");
				inS = connection.openInputStream();
				is = new InputStreamReader( inS ); 

				// The input stream is opened before the status is checked, so the request has
				// already been sent when the status is read.
				int code = connection.getResponseCode();
				
				if( code == HttpConnection.HTTP_OK || code == HttpConnection.HTTP_UNAUTHORIZED ){
					// Reads in chunks of up to 256K chars, appending only the count that each read
					// reports, until end of stream.
					char[] ack = new char[256 * 1024];
					while((iii = is.read(ack, 0, 256*1024))!=-1){

						buf.append(ack, 0, iii);
					}
				}

				answer = buf.toString();
				// Encodes the text with the platform default encoding and decodes those bytes as
				// UTF-8. If this step throws, answer keeps the string built on the line above.
				answer = new String(answer.getBytes(),"UTF-8");

			}

			catch (NullPointerException e) {  
				answer = null;
			} catch (UnsupportedEncodingException e) {
			} catch (IOException e) {
			}
		

		// Each close is wrapped separately, so a null or failing resource does not stop the others
		// from closing.
		try {
			is.close();
		} catch (Exception e) {
		}
	
		try {
			inS.close();
		} catch (Exception e) {
		}
		
		try {
			connection.close();
		} catch (Exception e) {
		}
		return answer;
	}
	/**
	 * Opens the store named StellaMobile.REC_STORE, creating it if absent, and keeps it in
	 * StellaMobile.rs for the other record helpers. Failures are swallowed and leave rs as it was.
	 */
	public static void openRecStore()
	{
		try
		{
			StellaMobile.rs = RecordStore.openRecordStore(StellaMobile.REC_STORE, true );
		} catch (Exception e) { }
	}

	public static void closeRecStore()
	{
		try
		{
			StellaMobile.rs.closeRecordStore() ;
		} catch (Exception e) { }
	}
	
	
	/**
	 * On the MIDP platform listRecordStores returns null when the suite owns no stores, so that
	 * case returns before any delete is tried.
	 */
	public static void deleteRecStore()
	{
		 // return if no record stores exist
		if ( RecordStore.listRecordStores() == null )

		return;
		try {
		RecordStore.deleteRecordStore( StellaMobile.REC_STORE );

		} catch (Exception e) {
		// Record store does not exist
		}
	}
	public static void writeRecord( String str )
	{
		// Stores the string as bytes in the platform default encoding, appended as a new record.
		byte[] rec = str.getBytes();

		try
		{
			StellaMobile.rs.addRecord( rec, 0, rec.length );
		} catch (Exception e) { }
	}
		
	
	/**
	 * Concatenates every record without separators, decoding each with the platform default
	 * encoding. On any exception it returns the text gathered so far.
	 */
	public static String readRecords()
	{
		
		String st = "";
		
		try
		{
			// The buffer is reused across records and only grows. len limits each decode to the
			// current record, so bytes left from a longer earlier record are never included.
			byte[] recData = new byte[10] ;
			int len ;

			// Record ids are visited from 1 up to the record count.
			for ( int i = 1; i <= StellaMobile.rs.getNumRecords(); i++ )
			{
				if ( StellaMobile.rs.getRecordSize( i ) > recData.length )

					recData = new byte[ StellaMobile.rs.getRecordSize( i ) ];

				len = StellaMobile.rs.getRecord( i, recData, 0 );
				
				st = st + new String( recData, 0, len );

			}
			return st;

		} catch( Exception e ) {  }
		return st;
	}


	/**
	 * Rebuilds StellaMobile.chatlist on every call, so the previous list object is replaced rather
	 * than cleared.
	 */
	public static void loadChats() {
		String chats = "";
		StellaMobile.chatlist = new List( "Stella Mobile - Сообщения:", Choice.IMPLICIT ); 
		try {
			chats = downloadHTTPS("http://messenger-relay.example:80/chats.php?token=" + StellaMobile.token + "&model=" + StellaMobile.model + "&sysver=" + StellaMobile.sysver , "");
		} catch (IllegalArgumentException  e) {
			
		}
		
		
		
		StellaMobile.chatlist.setFitPolicy(Choice.TEXT_WRAP_ON);
		StellaMobile.chatlist.addCommand(List.SELECT_COMMAND);
		StellaMobile.chatlist.addCommand(StellaMobile.getBackCommand());
		StellaMobile.chatlist.addCommand(StellaMobile.ContactsCmd);
		StellaMobile.chatlist.addCommand(StellaMobile.AboutCmd);

		JSONObject jj = null;
		JSONArray dialogsarray = null;
		JSONArray chatsarray = null;
		JSONArray usersarray = null;
		// Starts as an empty array, so a reply with no messages key still leaves something to
		// search.
		JSONArray messagesarray = new JSONArray();

		try {
			jj = new JSONObject(chats);
		} catch (JSONException e1) {
			e1.printStackTrace();
			// A reply that cannot be parsed as JSON shows two fixed placeholder lines instead of
			// dialogs.
			StellaMobile.chatlist.append("У вас нет чатов!", null);
			StellaMobile.chatlist.append("Зайдите с другого устройства.", null);
		}
		
		// The dialog branch runs only for a parsed reply that has dialogs. A parsed reply without
		// them falls to the else branch below.
		if(jj != null && !jj.isNull("dialogs")){
			try {
				dialogsarray = jj.getJSONArray("dialogs");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(!jj.isNull("chats")){
				try {
					chatsarray = jj.getJSONArray("chats");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} 
			

		if(!jj.isNull("messages")){
			try {
				messagesarray = jj.getJSONArray("messages");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
			
			if(!jj.isNull("users")){
				try {
					usersarray = jj.getJSONArray("users");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}	
			int len = dialogsarray.length();

			for(int i=0; i<len;i++){
				String title = "";
				String chat_id = "";
				String s = null;
				
				
				String text = "";
				
				String mid = "";
				
				try {
					// The peer's "_" field tells the dialog kind, and it decides which lookup
					// below supplies the title and id.
					s = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("_");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
				
				try {
					mid = dialogsarray.getJSONObject(i).getString("top_message");
					

					int ii = 0;
					
					try {


						// Walks messages until one has the dialog's top_message id, and that
						// message's text becomes the preview line.
						while(!messagesarray.getJSONObject(ii).getString("id").equals(mid)){
							ii = ii + 1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						if(!messagesarray.getJSONObject(ii).isNull("message")){
							text = messagesarray.getJSONObject(ii).getString("message");
							
						}
						else{
							// A message with no text field is shown as a fixed attachment label.
							text = "[Вложение]";
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			
				if(s.equals("peerChannel")){
					
					
					try {
						chat_id = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("channel_id");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					int ii = 0;
					
					try {


						// Finds the channel's entry in chats by matching channel_id, to get its
						// title.
						while(!chatsarray.getJSONObject(ii).getString("id").equals(chat_id)){
							ii = ii + 1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// %23 is the percent-encoded '#', so the stored id reads as "channel#" plus
					// the number once decoded. The "channel" prefix is also what picks the group
					// icon below.
					chat_id = "channel%23" + chat_id;
					
					try {
						title = chatsarray.getJSONObject(ii).getString("title");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					try {
						// User dialogs take their title from the matching users entry: first name,
						// plus last name when present. Peers of any other kind keep an empty id
						// and title.
						if(dialogsarray.getJSONObject(i).getJSONObject("peer").getString("_").equals("peerUser")){
							chat_id = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("user_id");

							int ii = 0;
							while(!usersarray.getJSONObject(ii).getString("id").equals(chat_id)){
								ii = ii + 1;
							}
							if(!usersarray.getJSONObject(ii).isNull("last_name"))
							title = usersarray.getJSONObject(ii).getString("first_name") + " " + usersarray.getJSONObject(ii).getString("last_name");
							else
							title = usersarray.getJSONObject(ii).getString("first_name");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Each dialog appends exactly one list entry, so chatarr[i] holds the id for list
				// row i.
				StellaMobile.chatarr[i] = chat_id;
				

				if(chat_id.indexOf("channel")>=0){
					StellaMobile.chatlist.append(title + "\n" + text, StellaMobile.groupicon);
				}
				
				else{

					StellaMobile.chatlist.append(title + "\n" + text, StellaMobile.usericon);

				}
			}
		}
		else if(jj != null){
			StellaMobile.chatlist.append("Чатов пока нет", null);
		}


        // Records which screen is current for the rest of the application.
        StellaMobile.which = "chatlist";
	}
	
	
	
	/**
	 * Runs the same steps as loadChats but as an instance method. The two bodies are separate
	 * copies, so an edit to one does not reach the other.
	 */
	public void loadChatss() {
		String chats = "";
		StellaMobile.chatlist = new List( "Stella Mobile - Сообщения:", Choice.IMPLICIT ); 
		try {
			chats = downloadHTTPS("http://messenger-relay.example:80/chats.php?token=" + StellaMobile.token + "&model=" + StellaMobile.model + "&sysver=" + StellaMobile.sysver , "");
		} catch (IllegalArgumentException  e) {
			
		}
		
		
		
		StellaMobile.chatlist.setFitPolicy(Choice.TEXT_WRAP_ON);
		StellaMobile.chatlist.addCommand(List.SELECT_COMMAND);
		StellaMobile.chatlist.addCommand(StellaMobile.getBackCommand());
		StellaMobile.chatlist.addCommand(StellaMobile.ContactsCmd);
		StellaMobile.chatlist.addCommand(StellaMobile.AboutCmd);

		JSONObject jj = null;
		JSONArray dialogsarray = null;
		JSONArray chatsarray = null;
		JSONArray usersarray = null;
		JSONArray messagesarray = new JSONArray();

		try {
			jj = new JSONObject(chats);
		} catch (JSONException e1) {
			e1.printStackTrace();
			StellaMobile.chatlist.append("У вас нет чатов!", null);
			StellaMobile.chatlist.append("Зайдите с другого устройства.", null);
		}
		
		if(jj != null && !jj.isNull("dialogs")){
			try {
				dialogsarray = jj.getJSONArray("dialogs");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(!jj.isNull("chats")){
				try {
					chatsarray = jj.getJSONArray("chats");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			} 
			

		if(!jj.isNull("messages")){
			try {
				messagesarray = jj.getJSONArray("messages");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
			
			if(!jj.isNull("users")){
				try {
					usersarray = jj.getJSONArray("users");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}	
			int len = dialogsarray.length();

			for(int i=0; i<len;i++){
				String title = "";
				String chat_id = "";
				String s = null;
				
				
				String text = "";
				
				String mid = "";
				
				try {
					s = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("_");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
				
				try {
					mid = dialogsarray.getJSONObject(i).getString("top_message");
					

					int ii = 0;
					
					try {


						while(!messagesarray.getJSONObject(ii).getString("id").equals(mid)){
							ii = ii + 1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						if(!messagesarray.getJSONObject(ii).isNull("message")){
							text = messagesarray.getJSONObject(ii).getString("message");
							
						}
						else{
							text = "[Вложение]";
						}


					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			
				if(s.equals("peerChannel")){
					
					
					try {
						chat_id = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("channel_id");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					int ii = 0;
					
					try {


						while(!chatsarray.getJSONObject(ii).getString("id").equals(chat_id)){
							ii = ii + 1;
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					chat_id = "channel%23" + chat_id;
					
					try {
						title = chatsarray.getJSONObject(ii).getString("title");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else{
					try {
						if(dialogsarray.getJSONObject(i).getJSONObject("peer").getString("_").equals("peerUser")){
							chat_id = dialogsarray.getJSONObject(i).getJSONObject("peer").getString("user_id");

							int ii = 0;
							while(!usersarray.getJSONObject(ii).getString("id").equals(chat_id)){
								ii = ii + 1;
							}
							if(!usersarray.getJSONObject(ii).isNull("last_name"))
							title = usersarray.getJSONObject(ii).getString("first_name") + " " + usersarray.getJSONObject(ii).getString("last_name");
							else
							title = usersarray.getJSONObject(ii).getString("first_name");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				StellaMobile.chatarr[i] = chat_id;
				

				if(chat_id.indexOf("channel")>=0){
					StellaMobile.chatlist.append(title + "\n" + text, StellaMobile.groupicon);
				}
				
				else{

					StellaMobile.chatlist.append(title + "\n" + text, StellaMobile.usericon);

				}
			}
		}
		else if(jj != null){
			StellaMobile.chatlist.append("Чатов пока нет", null);
		}


        StellaMobile.which = "chatlist";
	}
	
	

    /**
     * Makes up to two requests. The first checks the status and takes the Location header for a
     * status other than 200 or 401. The second, a ContentConnection on the original or redirected
     * URL, reads the bytes. It returns null when the bytes are not a decodable image.
     */
    public static Image getImage(String imgurl) throws IOException
    { 
        HttpConnection hci = null; 
        DataInputStream dis = null; 
        ContentConnection cc = null; 
        Image img = null; 
        ByteArrayOutputStream baos = null;
        String url = imgurl;
		
		// An exception from opening this connection propagates before the try, so no close is
		// needed for it.
		hci = (HttpConnection) Connector.open(url);
		try {
        hci.setRequestMethod(HttpConnection.GET);
		hci.setRequestProperty("User-Agent", "KateMobileAndroid/51.1 lite-442 (Symbian; SDK 17; x86; Nokia; ru)");
        
		
		 // Only one redirect hop is followed. A status with a Location header is fetched from that
		 // address without its own status being checked.
		 if( hci.getResponseCode() != HttpConnection.HTTP_OK && hci.getResponseCode() != HttpConnection.HTTP_UNAUTHORIZED ){
				url = hci.getHeaderField("Location");
                System.out.println(url);
				// an error status with no redirect has no image to fetch
				if (url == null) throw new IOException("HTTP " + hci.getResponseCode());
        }
		
		} finally {
		// The status connection is closed before the image connection opens, whether the check
		// passed or threw.
		hci.close();
		}
		
		cc = (ContentConnection)Connector.open(url); 
		
        
		
        try { 
		dis = cc.openDataInputStream(); 
            int length = (int ) cc.getLength();
            byte byyte[];

            // A length of -1 means the server sent no content length, so the bytes are read one at
            // a time until end of stream. Otherwise exactly that many bytes are read.
            if (length==-1){

                baos = new ByteArrayOutputStream();
                int ch;

                while((ch = dis.read()) != -1){

                    baos.write(ch);
                }
                byyte = baos.toByteArray();
                baos.close();
            }
            else{
                byyte = new byte[length];
                dis.readFully(byyte);
            }
            try {
			// The return inside this catch still runs the finally block, so the streams close on
			// that path too.
			img = Image.createImage(byyte,0,byyte.length); 
			} catch (IllegalArgumentException e) { 
			return null;
			}
			
        } 
        finally { 
            if (dis != null) { 
                dis.close(); 
            } 
            if (cc != null) { 
                cc.close(); 
            }   
            if (baos != null) { 
                baos.close(); 
            }
			
        } 
        return img;
    } 

	// decodes percent-encoded UTF-8 Cyrillic letters and <br> line breaks
	public static String urldecode( String answer ){
							
						// Replacements run one after another over the whole string, each turning a
						// fixed escape sequence into the literal character beside it. Sequences
						// not listed here stay percent-encoded.
						answer = StellaUtils.replacee(answer, "<br>", "\n");
						answer = StellaUtils.replacee(answer, "%D0%B0", "а");
						answer = StellaUtils.replacee(answer, "%D0%B1", "б");
						answer = StellaUtils.replacee(answer, "%D0%B2", "в");
						answer = StellaUtils.replacee(answer, "%D0%B3", "г");
						answer = StellaUtils.replacee(answer, "%D0%B4", "д");
						answer = StellaUtils.replacee(answer, "%D0%B5", "е");
						answer = StellaUtils.replacee(answer, "%D0%B6", "ж");
						answer = StellaUtils.replacee(answer, "%D0%B7", "з");
						answer = StellaUtils.replacee(answer, "%D0%B8", "и");
						answer = StellaUtils.replacee(answer, "%D0%B9", "й");
						answer = StellaUtils.replacee(answer, "%D0%BA", "к");
						answer = StellaUtils.replacee(answer, "%D0%BB", "л");
						answer = StellaUtils.replacee(answer, "%D0%BC", "м");
						answer = StellaUtils.replacee(answer, "%D0%BD", "н");
						answer = StellaUtils.replacee(answer, "%D0%BE", "о");
						answer = StellaUtils.replacee(answer, "%D0%BF", "п");
						answer = StellaUtils.replacee(answer, "%D1%80", "р");
						answer = StellaUtils.replacee(answer, "%D1%81", "с");
						answer = StellaUtils.replacee(answer, "%D1%82", "т");
						answer = StellaUtils.replacee(answer, "%D1%83", "у");
						answer = StellaUtils.replacee(answer, "%D1%84", "ф");
						answer = StellaUtils.replacee(answer, "%D1%85", "х");
						answer = StellaUtils.replacee(answer, "%D1%86", "ц");
						answer = StellaUtils.replacee(answer, "%D1%87", "ч");
						answer = StellaUtils.replacee(answer, "%D1%88", "ш");
						answer = StellaUtils.replacee(answer, "%D1%89", "щ");
						answer = StellaUtils.replacee(answer, "%D1%8A", "ъ");
						answer = StellaUtils.replacee(answer, "%D1%8B", "ы");
						answer = StellaUtils.replacee(answer, "%D1%8C", "ь");
						answer = StellaUtils.replacee(answer, "%D1%8D", "э");
						answer = StellaUtils.replacee(answer, "%D1%8E", "ю");
						answer = StellaUtils.replacee(answer, "%D1%8F", "я");
						
						answer = StellaUtils.replacee(answer, "%D0%90", "А");
						answer = StellaUtils.replacee(answer, "%D0%91", "Б");
						answer = StellaUtils.replacee(answer, "%D0%92", "В");
						answer = StellaUtils.replacee(answer, "%D0%93", "Г");
						answer = StellaUtils.replacee(answer, "%D0%94", "Д");
						answer = StellaUtils.replacee(answer, "%D0%95", "Е");
						answer = StellaUtils.replacee(answer, "%D0%96", "Ж");
						answer = StellaUtils.replacee(answer, "%D0%97", "З");
						answer = StellaUtils.replacee(answer, "%D0%98", "И");
						answer = StellaUtils.replacee(answer, "%D0%99", "Й");
						answer = StellaUtils.replacee(answer, "%D0%9A", "К");
						answer = StellaUtils.replacee(answer, "%D0%9B", "Л");
						answer = StellaUtils.replacee(answer, "%D0%9C", "М");
						answer = StellaUtils.replacee(answer, "%D0%9D", "Н");
						answer = StellaUtils.replacee(answer, "%D0%9E", "О");
						answer = StellaUtils.replacee(answer, "%D0%9F", "П");
						answer = StellaUtils.replacee(answer, "%D0%A0", "Р");
						answer = StellaUtils.replacee(answer, "%D0%A1", "С");
						answer = StellaUtils.replacee(answer, "%D0%A2", "Т");
						answer = StellaUtils.replacee(answer, "%D0%A3", "У");
						answer = StellaUtils.replacee(answer, "%D0%A4", "Ф");
						answer = StellaUtils.replacee(answer, "%D0%A5", "Х");
						answer = StellaUtils.replacee(answer, "%D0%A6", "Ц");
						answer = StellaUtils.replacee(answer, "%D0%A7", "Ч");
						answer = StellaUtils.replacee(answer, "%D0%A8", "Ш");
						answer = StellaUtils.replacee(answer, "%D0%A9", "Щ");
						answer = StellaUtils.replacee(answer, "%D0%AA", "Ъ");
						answer = StellaUtils.replacee(answer, "%D0%AB", "Ы");
						answer = StellaUtils.replacee(answer, "%D0%AC", "Ь");
						answer = StellaUtils.replacee(answer, "%D0%AD", "Э");
						answer = StellaUtils.replacee(answer, "%D0%AE", "Ю");
						answer = StellaUtils.replacee(answer, "%D0%AF", "Я");

						answer = StellaUtils.replacee(answer, "%D1%91", "ё");
						answer = StellaUtils.replacee(answer, "%D0%81", "Ё");

						return answer;

	}
	
		
	/**
	 * Fetches messages of chat StellaMobile.glid above StellaMobile.latest_id and adds them to
	 * StellaMobile.chatfrm, advancing latest_id so the next call asks only for newer ones.
	 */
	public static void RefreshDialog() throws InterruptedException{

		String chatss = StellaUtils.downloadHTTPS("http://messenger-relay.example:80/chat.php?token=" + StellaMobile.token + "&model=" + StellaMobile.model + "&sysver=" + StellaMobile.sysver + "&id=" + StellaMobile.glid + "&min_id=" + StellaMobile.latest_id,"");
		JSONObject jj = null;
		JSONArray usersarray = new JSONArray();
		JSONArray messagesarray = new JSONArray();

		try {
			jj = new JSONObject(chatss);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// If parsing failed, jj stays null and messagesarray stays empty, so len is 0 and the jj
		// calls inside the branch below are never reached.
		if(jj != null && !jj.isNull("messages")){
				try {
					messagesarray = jj.getJSONArray("messages");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
			
			int len = messagesarray.length();
			
			if(len > 0){
		
			if(!jj.isNull("users")){
				try {
					usersarray = jj.getJSONArray("users");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
				
			try {
				// The first element is taken as the newest, so its id becomes the lower bound for
				// the next poll.
				StellaMobile.latest_id = messagesarray.getJSONObject(0).getString("id");
			} catch (JSONException e3) {
				e3.printStackTrace();
			}
			
			
			// messages come newest first: each goes in at the field's first place, above the newer ones
			int at = StellaUtils.getItemIndex(StellaMobile.inputmessage, StellaMobile.chatfrm);
			for(int i=0; i<len;i++){
				String title = "";
				String s = null;
				String text = "";
				
				try {
					s = messagesarray.getJSONObject(i).getString("_");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				    // Entries of any other kind still add a StringItem below, with an empty label
				    // and text.
				    if(s.equals("message")){

					try {
						String from_id = null;
						if(!messagesarray.getJSONObject(i).isNull("from_id")){
							from_id = messagesarray.getJSONObject(i).getString("from_id");


							int ii = 0;
							while(ii < usersarray.length() && !usersarray.getJSONObject(ii).getString("id").equals(from_id)){
								ii = ii + 1;
							}
							// Sender lookup is bounded by the users length. A sender absent from
							// users keeps the label empty, and a message without from_id gets a
							// fixed label instead.
							if(ii == usersarray.length()){
								// a sender missing from users keeps an empty name
							}
							else if(!usersarray.getJSONObject(ii).isNull("last_name"))
							title = usersarray.getJSONObject(ii).getString("first_name") + " " + usersarray.getJSONObject(ii).getString("last_name");
							else
							title = usersarray.getJSONObject(ii).getString("first_name");
						}
						else{
							title = "Канал";
						}

						long time = 0;
						try {
							time = messagesarray.getJSONObject(i).getLong("date");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The date field is in seconds, and Date takes milliseconds, hence the
						// factor of 1000.
						Date dd = new Date(time*1000);
						String timee = StellaUtils.getTime(dd);
						title = title + " " + timee;
						text = messagesarray.getJSONObject(i).getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				    }
				    
				    StringItem item = new StringItem(title, text);
				    
				    // at is computed once, so each insert pushes earlier inserts down by one. With
				    // messages [m3, m2, m1] and at = 5, the form ends up with m1, m2, m3 at 5 to 7
				    // and the input field at 8.
				    StellaMobile.chatfrm.insert(at, item);
			}
			}
		}
	
	/**
	 * Formats the date in the default time zone as hours and minutes. Hours are not padded and
	 * minutes are padded to two digits, so 9:05 gives "9:05" and 14:30 gives "14:30".
	 */
	public static String getTime(Date date) 
	{ 
		int h,m;
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		h = c.get(Calendar.HOUR_OF_DAY);
		
		m = c.get(Calendar.MINUTE);
		
		String tim = h + ":";
		
		// A single-digit minute gets a leading zero, so 7 becomes "07".
		if(m < 10){
			tim = tim + "0";
			tim = tim + m;
		}
		else{
			tim = tim + m;
		}
		
		
		
		return tim;
		
		} 
	
	

	
}
