/*
 * Checks that a saved login survives a restart: a second Headless launch on the same file-backed
 * store reaches a chat list without logging in again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class RestartTest {

	@Test
	public void startsAgainOnTheChatListAfterALogin() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, true);

		// the phone starts the MIDlet again: MicroEmulator loads it anew in its own class loader
		Headless.main(new String[] {"--rms", "file", "StellaMobile"});
		MIDlet again = MIDletBridge.getCurrentMIDlet();
		// A distinct Class means the new instance shares no static state, such as the token, with
		// the first.
		assertNotSame(StellaMobile.class, again.getClass());
		Phone.await(() -> Display.getDisplay(again).getCurrent() instanceof List);
		assertEquals("Вера Козлова\n[Вложение]", ((List) Display.getDisplay(again).getCurrent()).getString(0));
	}
}
