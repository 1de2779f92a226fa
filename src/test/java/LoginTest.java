/*
 * Checks a first start through login: with no newer build published the login form shows at once,
 * then each chat row reads name, line break, last message.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class LoginTest {

	@Test
	public void logsInWithNumberAndCodeAndListsTheChats() throws Exception {
		Phone.start(null, null);
		// no newer build: the login form comes at once
		Phone.await(() -> Phone.current() == StellaMobile.startfrm);
		Phone.logIn(Phone.ANNA, true);
		assertEquals(Arrays.asList("Вера Козлова\n[Вложение]", "Новости Stella\nСервер обновлён", "Борис\nПривет! Как дела?"),
				Phone.strings(StellaMobile.chatlist));
	}
}
