import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

/** The phone as the tests use it: the server stand-in on a free port, and the MIDlet in MicroEmulator's Headless host. */
class Phone {

	static final String ANNA = "5550001";
	static StellaServer server;
	static File home;

	/** Starts the stand-in, with build (and its changelog) published when build isn't null, then the MIDlet. */
	static void start(String build, String changelog) throws IOException {
		// A fresh temporary home for each start keeps record stores from earlier tests out of
		// sight.
		home = Files.createTempDirectory("stella").toFile();
		File releases = new File(home, "releases");
		releases.mkdir();
		if (build != null) {
			Files.writeString(new File(releases, build + ".jar").toPath(), "jar");
			Files.writeString(new File(releases, build + ".txt").toPath(), changelog);
		}
		// data.json seeds the server, and released builds are read from releases. The path is
		// relative to the working directory.
		server = new StellaServer(new File("stubs/server/data.json"), releases);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Port 0 takes a free port. That port becomes the HTTP proxy, so the MIDlet's http URLs to
		// any host reach this server.
		System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
		// The MIDlet's record files end up under this home, where MenuTest looks for them.
		System.setProperty("user.home", home.getPath());
		// --usesystemclassloader keeps StellaMobile in the tests' class loader, so they can read
		// its statics. "--rms file" keeps records as files.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "StellaMobile"});
	}

	/** Waits until the condition holds, as the phone's display works by events. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails after 15 s.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	static Displayable current() {
		return Display.getDisplay(StellaMobile.instance).getCurrent();
	}

	/** Types the number and the code (the right one, or a wrong one) into the login form, pressing its buttons. */
	static void logIn(String number, boolean rightCode) throws InterruptedException {
		StellaMobile midlet = StellaMobile.instance;
		await(() -> current() == StellaMobile.startfrm);
		textFields(StellaMobile.startfrm).get(0).setString(number);
		midlet.commandAction(StellaMobile.startCmd, midlet.btnLogin);
		// The code exists only after the number is sent, keyed by the token that step gives.
		String code = server.codes.get(StellaMobile.token);
		// A wrong code is the right one with a leading 0.
		textFields(StellaMobile.startfrm).get(1).setString(rightCode ? code : "0" + code);
		midlet.commandAction(StellaMobile.confirmCodeCmd, midlet.btnCode);
		await(() -> current() == StellaMobile.chatlist);
	}

	/** Selects the list's chat at index and opens it, as the list's select key does. */
	static void open(int index) throws InterruptedException {
		await(() -> current() == StellaMobile.chatlist);
		StellaMobile.chatlist.setSelectedIndex(index, true);
		StellaMobile.instance.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, StellaMobile.chatlist);
		await(() -> current() == StellaMobile.chatfrm);
	}

	/** What the chat form shows: "title|text" a message, then [field] and [send] for the input field and the send button. */
	static List<String> chat() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < StellaMobile.chatfrm.size(); i++) {
			Item item = StellaMobile.chatfrm.get(i);
			// Any item other than the field and the button is taken to be a StringItem.
			lines.add(item == StellaMobile.inputmessage ? "[field]" : item == StellaMobile.btnSend ? "[send]"
					: item.getLabel() + "|" + ((StringItem) item).getText());
		}
		return lines;
	}

	/** The time of day the phone shows for a message's date. */
	static String time(long date) {
		// The hour has no leading zero, as in 9:05, in the JVM's default zone.
		return DateTimeFormatter.ofPattern("H:mm").format(Instant.ofEpochSecond(date).atZone(ZoneId.systemDefault()));
	}

	/**
	 * Fields come in form order, so the number field comes before the code field.
	 */
	static List<TextField> textFields(Form form) {
		List<TextField> fields = new ArrayList<>();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof TextField) {
				fields.add((TextField) form.get(i));
			}
		}
		return fields;
	}

	static List<String> strings(javax.microedition.lcdui.List list) {
		List<String> strings = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			strings.add(list.getString(i));
		}
		return strings;
	}
}
