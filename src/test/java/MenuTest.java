/*
 * Drives the chat list's menu: About shows a form whose first item starts with the running build,
 * Back returns to the list, and logging out deletes the saved login and ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	@Test
	public void aboutShowsTheBuildAndLogOutForgetsTheLogin() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, true);
		StellaMobile midlet = StellaMobile.instance;
		midlet.commandAction(StellaMobile.AboutCmd, StellaMobile.chatlist);
		Phone.await(() -> Phone.current() == StellaMobile.frmm);
		assertTrue(((StringItem) StellaMobile.frmm.get(0)).getText().startsWith("Stella Mobile сборка 5 "));
		midlet.commandAction(StellaMobile.getBackCommand(), StellaMobile.frmm);
		Phone.await(() -> Phone.current() == StellaMobile.chatlist);

		// Phone.start runs the emulator with file-backed record stores under the temporary home,
		// so exactly one ReadWriteRMSSS file there shows the login was saved.
		assertEquals(1, Files.walk(Phone.home.toPath()).filter(f -> f.toString().contains("ReadWriteRMSSS")).count());
		midlet.commandAction(StellaMobile.logoutCmd, StellaMobile.startfrm);
		assertEquals(0, Files.walk(Phone.home.toPath()).filter(f -> f.toString().contains("ReadWriteRMSSS")).count());
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
