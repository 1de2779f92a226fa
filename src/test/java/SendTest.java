/*
 * Checks sending from Anna's chat with Борис: an empty field sends nothing, while typed text is
 * stored unchanged with the right sender and peer, and the field is cleared.
 */
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class SendTest {

	@Test
	public void sendsTheTypedTextToTheOpenChat() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, true);
		Phone.open(2);
		int held = Phone.server.messages.size();
		StellaMobile.instance.commandAction(StellaMobile.sendMessageCmd, StellaMobile.btnSend);
		assertEquals("an empty field sends nothing", held, Phone.server.messages.size());

		// &, %, +, ? and non-ASCII letters must all be percent-encoded to come back whole from the
		// query; an unencoded + would decode as a space.
		String text = "Встреча в 18:00 & 100% + ёж?";
		StellaMobile.inputmessage.setString(text);
		StellaMobile.instance.commandAction(StellaMobile.sendMessageCmd, StellaMobile.btnSend);
		assertEquals("", StellaMobile.inputmessage.getString());
		JSONObject sent = Phone.server.messages.get(held);
		assertEquals(text, sent.getString("message"));
		assertEquals(101, sent.getInt("from_id"));
		assertEquals(102, sent.getInt("peer_id"));
		// chat lists newest first, so its first message is the one just stored.
		assertEquals(sent.getInt("id"), Phone.server.chat(102, "101", null).getJSONArray("messages").getJSONObject(0).getInt("id"));
	}
}
