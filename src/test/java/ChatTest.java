import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ChatTest {

	@Test
	public void opensAPersonsChatAndAChannelOldestFirst() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, true);
		// Index 2 is the third chat in the order LoginTest shows.
		Phone.open(2);
		assertEquals(Arrays.asList("Анна Смирнова " + Phone.time(1764581000) + "|Привет, Борис!",
				"Борис " + Phone.time(1764582000) + "|Привет! Как дела?", "[field]", "[send]"), Phone.chat());

		// Back returns to the list
		StellaMobile.instance.commandAction(StellaMobile.getBackCommand(), StellaMobile.chatfrm);
		// a refused answer opens nothing, and no exception is thrown
		Phone.server.signedIn.remove(StellaMobile.token);
		StellaMobile.instance.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, StellaMobile.chatlist);
		// The token is signed in again before the channel at index 1 is opened.
		Phone.server.signedIn.add(StellaMobile.token);
		// the channel has no send button
		Phone.open(1);
		assertEquals(Arrays.asList("Канал " + Phone.time(1764580000) + "|Вышла сборка 5",
				"Канал " + Phone.time(1764590000) + "|Сервер обновлён", "[field]"), Phone.chat());
	}
}
