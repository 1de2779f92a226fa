/*
 * A client app that on first start shows a splash screen and asks a server for the latest build
 * number. It then either restores a saved session token from the record store and shows the chat
 * list, or runs a login by phone number and then by code. Both command callbacks share static
 * state. The token, model and sysver go into every request URL. The chat list's selected index
 * picks the chat id out of chatarr, both when a chat is opened and when a message is sent. Opening
 * a chat downloads its JSON and rebuilds one reused form with the messages, an input field and a
 * send button.
 */
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Acts as the listener for screen commands (alerts, the list, forms) and for item commands (the
 * buttons inside forms); startApp publishes the running instance in instance.
 */
public class StellaMobile extends MIDlet implements CommandListener,
		ItemCommandListener {

	/**
	 * Static guard so that startApp, which the platform calls again after a pause, runs the setup
	 * only once.
	 */
	private static boolean isStarted = false;

	public static StellaMobile instance;

	/**
	 * Drives ChatRefresher every 8700 ms, with the first run 8700 ms after scheduling in startApp.
	 */
	public Timer timer = new Timer();

	/**
	 * The server's build number with ".jar" stripped; it starts as version, so a failed check
	 * offers no update, and it also names the jar that the Yes command opens.
	 */
	public String latestversion = "";

	public static Form startfrm;
	public static RecordStore rs = null;
	static final String REC_STORE = "ReadWriteRMSSS";

	private static boolean ispaused;

	/**
	 * Numeric field whose raw text is put straight into the login.php query string.
	 */
	private final TextField telephone = new TextField("Номер телефона:", "",
			255, TextField.NUMERIC);

	private final TextField codefield = new TextField("Код:", "", 255,
			TextField.ANY);

	public StringItem btnLogin;
	public StringItem btnCode;

	/**
	 * Session token from login.php; it is written to the record store once lcode.php answers, and
	 * on start a stored string longer than 15 characters counts as a saved token.
	 */
	public static String token;
	public static Command exitCmd = new Command("Выход", Command.EXIT,
			2);
	public static Command startCmd = new Command("Далее",
			Command.SCREEN, 2);
	public static Command confirmCodeCmd = new Command("Вход",
			Command.SCREEN, 2);
	public static Command logoutCmd = new Command(
			"Разлогиниться", Command.SCREEN, 2);

	public static String model;
	public static String sysver;
	public static List chatlist;
	public static Image usericon;
	public static Image groupicon;
	/**
	 * Holds 100 slots that line up with chatlist entries: chatlist.getSelectedIndex() picks the
	 * chat id sent to chat.php and send.php.
	 */
	public static String[] chatarr;
	private static Command backCommand = null;
	int o = 0;

	public static Form frmm;
	public static Form chatfrm;
	/**
	 * Compared as an integer with the server's build number, so it must stay a decimal string.
	 */
	public static String version = "5";
	static final Command ContactsCmd = new Command("Контакты",
			Command.SCREEN, 2);
	static final Command AboutCmd = new Command("О программе",
			Command.SCREEN, 3);
	/**
	 * One shared input field that is re-appended to each rebuilt chat form and cleared after each
	 * send.
	 */
	public static final TextField inputmessage = new TextField("", "", 2000,
			TextField.ANY);
	public static StringItem btnSend;
	ChatRefresher refresher = new ChatRefresher();

	/**
	 * Creates the back command lazily and returns the same object each time, because commandAction
	 * matches it by identity with ==.
	 */
	public static Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("Назад", Command.BACK, 0);
		}

		return backCommand;
	}

	private Alert alert;
	private Command Yes;
	private Command No;

	protected void destroyApp(boolean arg0)
			throws MIDletStateChangeException {
		notifyDestroyed();
	}

	/**
	 * Nothing is released here; when the app resumes, startApp skips everything because isStarted
	 * is already true.
	 */
	protected void pauseApp() {

	}
	private boolean logoned;
	private boolean continuee;
	private ChatListCanvas ch;

	protected synchronized void startApp() throws MIDletStateChangeException {

		if (isStarted == false) {
			continuee = true;
			isStarted = true;
			timer.schedule(refresher, 8700, 8700);
			instance = this;
			chatarr = new String[100];
			model = System.getProperty("microedition.platform");
			try {
				usericon = Image.createImage("/fr.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				groupicon = Image.createImage("/group.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// guess the OS family from the platform string
			if (model.indexOf("S60") > 0) {
				if (model.indexOf("5.5") > 0)
					sysver = "SymbianBelleFP2";
				else if (model.indexOf("5.3") > 0)
					sysver = "SymbianBelleRefresh";
				else if (model.indexOf("5.2") > 0)
					sysver = "SymbianBelle";
				else if (model.indexOf("5.1") > 0)
					sysver = "SymbianAnna";
				else if (model.indexOf("5.0") > 0)
					sysver = "Symbian9.4";
				else if (model.indexOf("3.2") > 0)
					sysver = "Symbian9.3";
			} else {
				// Platform strings without S60 that name one of these model numbers count as
				// Symbian9.2, and all others as Series40.
				if (model.indexOf("5700") > 0 || model.indexOf("6110") > 0
						|| model.indexOf("6120") > 0
						|| model.indexOf("6121") > 0
						|| model.indexOf("NM705i") > 0
						|| model.indexOf("6122") > 0
						|| model.indexOf("6124") > 0
						|| model.indexOf("NM706i") > 0
						|| model.indexOf("6290") > 0 || model.indexOf("E51") > 0
						|| model.indexOf("E63") > 0 || model.indexOf("E66") > 0
						|| model.indexOf("E71") > 0 || model.indexOf("E90") > 0
						|| model.indexOf("N76") > 0 || model.indexOf("N81") > 0
						|| model.indexOf("N82") > 0 || model.indexOf("N95") > 0)
					sysver = "Symbian9.2";
				else
					sysver = "Series40";
			}
			// Cuts the platform string at the first slash, e.g. "Nokia6300/07.21" becomes
			// "Nokia6300"; this must come after the OS checks, which need the full string.
			if (model.indexOf("/") > 0) {
				model = model.substring(0, model.indexOf("/"));
			}

			// The splash stays on screen while the blocking update check and the chat loading
			// below run.
			StellaSplash splash_screen = new StellaSplash();
			splash_screen.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(splash_screen);
			if (model.indexOf("Black") > 0) {
				flag = false;
			}
			flag = false;
			logoned = false;
			latestversion = version;
			try {
				// The server replies with a file name such as "6.jar", which the next line turns
				// into "6".
				latestversion = StellaUtils.downloadHTTPS("http://stella-server.example:80/updatestella.php", "");
				latestversion = StellaUtils
						.replacee(latestversion, ".jar", "");
				String changelog = StellaUtils.urldecode(StellaUtils
						.downloadHTTPS("http://stella-server.example:80/changelogstella.php",
								""));
				System.out.println(changelog);
				// offer the update when the server has a newer build
				if ((Integer.parseInt(latestversion) > Integer.parseInt(version))
						&& (Integer.parseInt(latestversion) < 302)) {
					// A FOREVER alert waits for Yes or No; continuee = false keeps the code below
					// from replacing it, and the No branch in commandAction later shows the right
					// screen.
					alert = new Alert("Обновление!", "Доступна новая сборка - "
							+ latestversion + " Установить?" + "\n"
							+ "Список изменений:" + "\n" + changelog, null,
							AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);

					Yes = new Command("Да", Command.OK, 1);
					alert.addCommand(Yes);
					No = new Command("Нет", Command.CANCEL, 1);
					alert.addCommand(No);
					Display.getDisplay(this).setCurrent(alert);

					alert.setCommandListener(this);
					continuee = false;
				}
			} catch (NumberFormatException e) {
			} catch (NullPointerException ee) {
				alert = new Alert(
						"Either the developer did not pay for his server",
						"or there is no network", null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Command Exitapp = new Command("Выйти", Command.EXIT, 1);
				alert.addCommand(Exitapp);
				Display.getDisplay(this).setCurrent(alert);
				alert.setCommandListener(this);
				continuee = false;
			}

			StellaUtils.openRecStore();
			// A stored string longer than 15 characters is taken as a valid token, so the login
			// form is skipped.
			if (StellaUtils.readRecords().length() > 15) {
				// вход выполнен, впихнуть список чатов
				token = StellaUtils.readRecords();
				logoned = true;
				StellaUtils.loadChats();
				// The chat list is shown only when no update or error alert is waiting.
				if (continuee) {
					if (flag == false) {
						Display.getDisplay(this).setCurrent(chatlist);
						chatlist.setCommandListener(this);
					} else {
						ch = new ChatListCanvas(chatlist);
						ch.start();
						ch.addCommand(exitCmd);
						ch.addCommand(logoutCmd);
						ch.addCommand(ContactsCmd);
						ch.addCommand(AboutCmd);
						Display.getDisplay(this).setCurrent(ch);
						ch.setCommandListener(this);
					}
				}
			} else {
				// Login form: a logo if /icon.png loads, the phone field, a Next button, and the
				// detected model and sysver as plain text.
				startfrm = new Form("Stella Mobile - вход");
				Image logo;
				try {
					logo = Image.createImage("/icon.png");
					ImageItem logoitem = new ImageItem(null, logo,
							ImageItem.LAYOUT_CENTER, "");
					startfrm.append(logoitem);
				} catch (IOException e) {
					e.printStackTrace();
				}
				startfrm.append(telephone);

				btnLogin = new StringItem(null, "Далее", Item.BUTTON);
				btnLogin.setDefaultCommand(startCmd);
				btnLogin.setItemCommandListener(this);
				startfrm.append(btnLogin);
				startfrm.append(model);
				startfrm.append(sysver);
				startfrm.addCommand(exitCmd);
				startfrm.addCommand(logoutCmd);

				// While an alert is up, the form is only built here; the No handler shows it
				// later.
				if(continuee){
					startfrm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(startfrm);
				}
			}

			ispaused = false;

		}
	}

	public static boolean flag;
	static String which;
	static String glid;
	static String latest_id;

	/**
	 * Handles screen commands; each if is tested on its own, so a command that matches several of
	 * them runs each matching branch in turn.
	 */
	public void commandAction(Command c, Displayable d) {

		// Catches any EXIT-type command, including exitCmd and the error alert's Exitapp.
		if (c.getCommandType() == Command.EXIT) {
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException e1) {
				e1.printStackTrace();
			}
		}
		if (d==alert) {
			if (c==Yes) {
					try {
						// Opens the build's jar URL, e.g. latestversion "6" gives
						// ".../stella/6.jar"; the app keeps showing the alert.
						instance.platformRequest("http://stella-server.example:80/stella/"+latestversion+".jar");
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
				}
			else if (c==No){
				// Re-enables the normal flow and shows the screen that startApp held back, chosen
				// by whether a saved token was found.
				continuee = true;
				if(logoned){
					chatlist.setCommandListener(this);
					Display.getDisplay(this).setCurrent(chatlist);
				}
				else {
					startfrm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(startfrm);
				}
			}
		}
		if (c == getBackCommand()) {
			// Back from the chat list itself closes the app.
			if (d == chatlist || d == ch) {
				try {
					destroyApp(false);
				} catch (MIDletStateChangeException e1) {
					e1.printStackTrace();
				}
			} else if (d == chatfrm || d == frmm || which.equals("chatfrm")
					|| which.equals("about")) {
				if (flag == false) {
					Display.getDisplay(this).setCurrent(chatlist);
					chatlist.setCommandListener(this);
				} else {
					Display.getDisplay(this).setCurrent(ch);
					ch.setCommandListener(this);
				}
				which = "chatlist";
			}
		}
		// Deleting the record store removes the saved token, so the next start shows the login
		// form.
		if (c == logoutCmd) {
			StellaUtils.closeRecStore();
			StellaUtils.deleteRecStore();
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException e1) {
				e1.printStackTrace();
			}
		}
		if (c == AboutCmd) {
			frmm = new Form("О программе");
			frmm.append("Stella Mobile сборка "
					+ StellaMobile.version + " " + "\n"
					+ "Stella Mobile - это приложение для платформ J2ME/Symbian/Bada/Blackberry/Windows Mobile, "
					+ "позволяющее комфортно пользоваться сервисом Telegram на морально устаревших устройствах. " + "\n"
					+ "Единственный разработчик: Иван Петров (https://social.example/developer)"
					+ "\nНаша группа ВКонтакте: https://social.example/stella-group"
					+ "\nСпонсор проекта - группа Symbian Zone - https://social.example/sponsor-group"
					+ "\nВы можете поддержать проект, наши реквизиты:"
					+ "\n0000 0000 0000 0000 (Сбербанк, Mastercard)" + "\n"
					+ "\nВсе права защищены");
			frmm.addCommand(getBackCommand());
			which = "about";

			Display.getDisplay(this).setCurrent(frmm);
			frmm.setCommandListener(this);

		}

		// Shows the same about form as AboutCmd.
		if (c == ContactsCmd) {
			frmm = new Form("О программе");
			frmm.append("Stella Mobile сборка "
					+ StellaMobile.version + " " + "\n"
					+ "Stella Mobile - это приложение для платформ J2ME/Symbian/Bada/Blackberry/Windows Mobile, "
					+ "позволяющее комфортно пользоваться сервисом Telegram на морально устаревших устройствах. " + "\n"
					+ "Единственный разработчик: Иван Петров (https://social.example/developer)"
					+ "\nНаша группа ВКонтакте: https://social.example/stella-group"
					+ "\nСпонсор проекта - группа Symbian Zone - https://social.example/sponsor-group"
					+ "\nВы можете поддержать проект, наши реквизиты:"
					+ "\n0000 0000 0000 0000 (Сбербанк, Mastercard)" + "\n"
					+ "\nВсе права защищены");
			frmm.addCommand(getBackCommand());
			which = "about";

			Display.getDisplay(this).setCurrent(frmm);
			frmm.setCommandListener(this);

		}
		// Selecting a chat in the list downloads its messages and rebuilds the chat form.
		if (c == List.SELECT_COMMAND) {

			which = "chatfrm";
			// The chat form is created once and emptied on later opens, so Back and the refresher
			// always see the same object.
			if (chatfrm != null) {
				chatfrm.deleteAll();
				chatfrm.setTitle("");
			} else {
				chatfrm = new Form("");
			}

			glid = chatarr[chatlist.getSelectedIndex()];
			String chatss = StellaUtils.downloadHTTPS("http://stella-server.example:80/chat.php?token="
					+ token
					+ "&model="
					+ model
					+ "&sysver="
					+ sysver
					+ "&id="
					+ chatarr[chatlist.getSelectedIndex()], "");
			// Swaps an arrow character and a double-exclamation emoji for plain ASCII before
			// parsing.
			if (chatss != null) {
				chatss = StellaUtils.replacee(chatss, "\u27a4", ">");
				chatss = StellaUtils.replacee(chatss, "\u203c\ufe0f", "!!");
			}

			JSONObject jj = null;
			JSONArray usersarray = new JSONArray();
			JSONArray messagesarray = new JSONArray();
			// If parsing fails, jj stays null and messagesarray stays empty, so len is 0 and the
			// screen does not change.
			try {
				jj = new JSONObject(chatss);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (jj != null && !jj.isNull("messages")) {
				try {
					messagesarray = jj.getJSONArray("messages");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			int len = messagesarray.length();
			if (len > 0) {
				if (!jj.isNull("users")) {
					try {
						usersarray = jj.getJSONArray("users");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					latest_id = messagesarray.getJSONObject(0).getString("id");
				} catch (JSONException e3) {
					e3.printStackTrace();
				}
				// messages come newest first, so each one is inserted at the top
				for (int i = 0; i < len; i++) {
					String title="";
					String s = null;
					String text="";
					try {
						s = messagesarray.getJSONObject(i).getString("_");
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					// Entries whose "_" is not "message" still add an item, but with an empty
					// title and text.
					if (s.equals("message")) {
						try {
							String from_id = null;
							if (messagesarray.getJSONObject(i).isNull(
									"from_id") == false) {
								from_id = messagesarray.getJSONObject(i)
										.getString("from_id");
								int iii = 0;
								// Linear search of users for the one whose id equals from_id.
								while (iii < usersarray.length() && usersarray.getJSONObject(iii)
										.getString("id").equals(from_id) == false) {
									++iii;
								}
								if (iii == usersarray.length()) {
									// a sender missing from users keeps an empty name
								} else if (usersarray.getJSONObject(iii).isNull(
										"last_name") == false) {
									title = usersarray.getJSONObject(iii)
											.getString("first_name")
											+ " "
											+ usersarray.getJSONObject(iii)
													.getString("last_name");
								} else {
									title = usersarray.getJSONObject(iii)
											.getString("first_name");
								}

							} else {
								title = "Канал";
							}
							long time = 0;
							try {
								time = messagesarray.getJSONObject(i)
										.getLong("date");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							// The date is in seconds, e.g. 1700000000 becomes 1700000000000 ms for
							// Date.
							Date dd = new Date(time * 1000);
							String timee = StellaUtils.getTime(dd);
							title += " " + timee;
							text = messagesarray.getJSONObject(i)
									.getString("message");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}

					StringItem a = new StringItem(title, text);
					chatfrm.insert(0, a);
				}
				
				// Added after the loop, so the input field and send button stay below every
				// message.
				chatfrm.append(inputmessage);
				btnSend = new StringItem(null, "Отправить",
						Item.BUTTON);
				btnSend.setDefaultCommand(sendMessageCmd);
				
				chatfrm.addCommand(getBackCommand());
				btnSend.setItemCommandListener(this);
				chatfrm.append(btnSend);
				Display.getDisplay(this).setCurrent(chatfrm);
				Display.getDisplay(this).setCurrentItem(btnSend);
				
				// channels (no sender) get no send button
				try {
						// Only the first message is checked; if it has no from_id, the send button
						// is removed again.
						if (messagesarray.getJSONObject(0).isNull("from_id")) {
							chatfrm.delete(StellaUtils.getItemIndex(btnSend, chatfrm));
						}
					} catch (JSONException e) {e.printStackTrace();}
				chatfrm.setCommandListener(this);
				// Focus ends on the input field, replacing the earlier focus on the send button.
				Display.getDisplay(this).setCurrentItem(inputmessage);
			}
		}
	}

	/**
	 * Returns the form index of item by linear scan, or -1 if it is not on the form.
	 */
	public static int findItem(Item item, Form form) {
		for (int i = 0, count = form.size(); i < count; i++) {
			if (form.get(i).equals(item)) {
				return i;
			}
		}
		return -1;
	}

	static final Command sendMessageCmd = new Command("отправить",
			Command.ITEM, 1);

	/**
	 * Handles item commands from the send, login and code buttons.
	 */
	public void commandAction(Command cc, Item it) {
		if (cc == sendMessageCmd) {
			String messagee = inputmessage.getString();
			if (messagee.length() > 0) {
				// The text is URL-encoded, but the chat id comes from the list's current
				// selection, so that selection must still be the chat that is open.
				messagee = UrlEncoder.encode(messagee);
				inputmessage.setString("");
				StellaUtils.downloadHTTPS("http://stella-server.example:80/send.php?token="
						+ token
						+ "&model="
						+ model
						+ "&sysver="
						+ sysver
						+ "&id="
						+ chatarr[chatlist.getSelectedIndex()]
						+ "&text="
						+ messagee, "");
			}
		}
		if (cc == startCmd) {
			// The button is removed from the form before the request, so it can't be pressed
			// twice.
			btnLogin.setText("Не нажимать больше!");
			startfrm.delete(findItem(btnLogin, startfrm));
			token = StellaUtils.downloadHTTPS("http://stella-server.example:80/login.php?number="
					+ telephone.getString()
					+ "&model=" + model + "&sysver=" + sysver, "");
			// Strips CR and LF from the reply so the token can go into later query strings.
			if (token != null) {
				token = StellaUtils.replacee(token, "\n", "");
				token = StellaUtils.replacee(token, "\r", "");
			}
			startfrm.append("\nА теперь введите код в поле ниже: ");

			startfrm.append(codefield);
			btnCode = new StringItem(null, "Вход", Item.BUTTON);
			btnCode.setDefaultCommand(confirmCodeCmd);
			btnCode.setItemCommandListener(this);
			startfrm.append(btnCode);
			startfrm.setCommandListener(this);
			Display.getDisplay(this).setCurrent(startfrm);
		}
		if (cc == confirmCodeCmd) {
			btnCode.setText("Не нажимать больше!");
			// The code button is removed the same way; an IllegalArgumentException from the
			// request is ignored and leaves answer empty.
			startfrm.delete(findItem(btnCode, startfrm));
			String answer = "";
			try {
				answer = StellaUtils.downloadHTTPS("http://stella-server.example:80/lcode.php?code="
						+ codefield.getString()
						+ "&token="
						+ token
						+ "&model="
						+ model + "&sysver=" + sysver, "");
				startfrm.append("Wait...Ждите...\n");
			} catch (IllegalArgumentException c) {
			}
			// the token is kept only when the server confirmed the code
			if (answer != null && answer.length() > 0)
				StellaUtils.writeRecord(token);
			// The token is read back from the record store, so whatever was stored there is what
			// later requests use.
			token = StellaUtils.readRecords();
			StellaUtils.loadChats();
			if (flag == false) {
				Display.getDisplay(this).setCurrent(chatlist);
				chatlist.setCommandListener(this);
			} else {
				ch = new ChatListCanvas(chatlist);
				ch.start();
				Display.getDisplay(this).setCurrent(ch);
				ch.addCommand(exitCmd);
				ch.addCommand(logoutCmd);
				ch.addCommand(ContactsCmd);
				ch.addCommand(AboutCmd);
				ch.setCommandListener(this);
			}
		}
		// Closes the record store before ending the app.
		if (cc == exitCmd) {
			try {
				StellaUtils.closeRecStore();
				destroyApp(false);
			} catch (MIDletStateChangeException e1) {
				e1.printStackTrace();
			}
		}
		if (cc == logoutCmd) {
			StellaUtils.closeRecStore();
			StellaUtils.deleteRecStore();
			try {
				destroyApp(false);
			} catch (MIDletStateChangeException e1) {
				e1.printStackTrace();
			}
		}
	}

}
