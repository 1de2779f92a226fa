import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class WrongCodeTest {

	@Test
	public void wrongCodeLeavesNoChats() throws Exception {
		Phone.start(null, null);
		Phone.logIn(Phone.ANNA, false);
		// A wrong code gives two notice lines in place of chats.
		assertEquals(Arrays.asList("У вас нет чатов!", "Зайдите с другого устройства."), Phone.strings(StellaMobile.chatlist));
		// no token is kept, so the next start asks to log in again
		assertEquals("", StellaUtils.readRecords());
	}
}
