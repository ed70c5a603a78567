/*
 * Plays a game-over with a score good enough for the table against a local ScoreNet server. It
 * checks that the score is posted, inserted in order and saved. A free port comes from opening and
 * closing a ServerSocket on port 0, the server starts there, and the HTTP proxy properties send
 * the game's requests to it. The server's System.out printout is captured to check the posted row.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.press;
import static unnamed.Phone.waitForState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

import scorenet.ScoreNetServer;

public class ScoreUploadTest {

	@Test
	public void highScoreIsUploadedUnderTheNameTheServerReturns() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		String port = Integer.toString(socket.getLocalPort());
		socket.close();
		ScoreNetServer.main(new String[] { port });
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);

		RocketBoyCanvas game = Phone.start();
		waitForState(1);
		// With a table of 5000 down to 1000 and digits 003500, the score of 3500 belongs third.
		RocketBoyCanvas.highScoreValues = new int[] { 5000, 4000, 3000, 2000, 1000 };
		RocketBoyCanvas.highScoreNames = new String[] { "a", "b", "c", "d", "e" };
		Phone.startLevel();
		Phone.loseLastLife();
		RocketBoyCanvas.scoreDigits = new int[] { 0, 0, 3, 5, 0, 0 };

		// Key 2 on game over, with a score above the lowest entry, opens the nickname form in
		// state 4.
		press(Canvas.KEY_NUM2);
		assertEquals(4, RocketBoyCanvas.state);
		NicknameForm form = (NicknameForm) Display.getDisplay(RocketBoyCanvas.midlet).getCurrent();
		NicknameForm.nicknameField.setString("ace");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// OK submits the name. The captured output must hold the row with ace and 3500, and
			// the table must hold the name the server returned.
			game.commandAction(NicknameForm.okCommand, form);
			waitForState(1);
		} finally {
			System.setOut(out);
		}

		assertTrue(printed.toString().contains("22\tace\t3500"));
		String[] names = { "a", "b", "ace", "c", "d" };
		int[] values = { 5000, 4000, 3500, 3000, 2000 };
		assertArrayEquals(names, RocketBoyCanvas.highScoreNames);
		assertArrayEquals(values, RocketBoyCanvas.highScoreValues);
		// Reloading gives the same table, so it was saved to the store as well as updated in
		// memory.
		RocketBoyCanvas.loadHighScores();
		assertArrayEquals(names, RocketBoyCanvas.highScoreNames);
		assertArrayEquals(values, RocketBoyCanvas.highScoreValues);
	}

}
