import java.util.TimerTask;

public class ChatRefresher extends TimerTask {

	// refreshes the open chat: new messages go above the input field
	public void run() {
		// This runs on the timer's thread and does nothing unless the chat form was the last one
		// opened.
		if ("chatfrm".equals(StellaMobile.which)) {
			try {
				StellaUtils.RefreshDialog();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
