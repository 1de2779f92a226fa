/*
 * Checks the update prompt: with build 6 published, an alert names it and ends with its changelog,
 * No moves on to the login form, and Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class UpdateTest {

	@Test
	public void offersNewerBuildWithItsChangelogAndGoesOnToLoginOnNo() throws Exception {
		Phone.start("6", "Исправлены ошибки\nПоиск по чатам");
		Phone.await(() -> Phone.current() instanceof Alert);
		Alert alert = (Alert) Phone.current();
		assertTrue(alert.getString(), alert.getString().contains("Доступна новая сборка - 6 Установить?"));
		// The changelog arrives with <br> breaks and percent-encoded UTF-8, so this shows the
		// MIDlet turns both back.
		assertTrue(alert.getString(), alert.getString().endsWith("Список изменений:\nИсправлены ошибки\nПоиск по чатам"));

		StellaMobile midlet = StellaMobile.instance;
		// No is a private field, so reflection fetches the command to press it.
		java.lang.reflect.Field no = StellaMobile.class.getDeclaredField("No");
		no.setAccessible(true);
		midlet.commandAction((Command) no.get(midlet), alert);
		Phone.await(() -> Phone.current() == StellaMobile.startfrm);

		midlet.commandAction(StellaMobile.exitCmd, StellaMobile.startfrm);
		Phone.await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
