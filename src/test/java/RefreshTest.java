/*
 * Checks the timed refresh of an open chat: after a spell of refused requests, messages put
 * straight into the server's store show up between the old messages and the input field, for a
 * person's chat and for a channel.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class RefreshTest {

	@Test
	public void newMessagesAppearAboveTheFieldOldestFirst() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, true);
		Phone.open(2);
		// a refused refresh leaves the later ones running
		Phone.server.signedIn.remove(StellaMobile.token);
		// While the token is out of signedIn, any refresh made gets 401 and must not stop the ones
		// after it.
		Thread.sleep(9000);
		Phone.server.signedIn.add(StellaMobile.token);
		long now = System.currentTimeMillis() / 1000;
		// handle and add both lock the server, so holding it lets no request see only one of the
		// two messages.
		synchronized (Phone.server) {
			// both arrive within one refresh
			Phone.server.add(new JSONObject().put("from_id", 102).put("peer_id", 101).put("date", now).put("message", "new1"));
			Phone.server.add(new JSONObject().put("from_id", 102).put("peer_id", 101).put("date", now).put("message", "new2"));
		}
		// Six items: two old messages, two new ones, the field and the send button.
		Phone.await(() -> StellaMobile.chatfrm.size() == 6);
		assertEquals(Arrays.asList("Анна Смирнова " + Phone.time(1764581000) + "|Привет, Борис!",
				"Борис " + Phone.time(1764582000) + "|Привет! Как дела?",
				"Борис " + Phone.time(now) + "|new1", "Борис " + Phone.time(now) + "|new2", "[field]", "[send]"), Phone.chat());

		// a channel's new post comes under the channel's name
		StellaMobile.instance.commandAction(StellaMobile.getBackCommand(), StellaMobile.chatfrm);
		Phone.open(1);
		Phone.server.add(new JSONObject().put("channel_id", 500).put("date", now).put("message", "post"));
		Phone.await(() -> StellaMobile.chatfrm.size() == 4);
		assertEquals("Канал " + Phone.time(now) + "|post", Phone.chat().get(2));
	}
}
