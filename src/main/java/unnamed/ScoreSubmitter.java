/*
 * Sends a score to a remote server over HTTP on a background thread. submitScore returns early
 * unless the game id, client id and password were set. Otherwise it builds the form-encoded body
 * and URL into static fields. start or restart then spawns the thread, whose run sends one POST,
 * reads the whole reply and stores the text after its status code in response. response is preset
 * to the player id, so that value remains when the reply cannot be parsed. finished becomes true
 * once the request ends, whether or not it succeeded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter implements Runnable {

	public static String response = "";

	private static Thread worker;

	private static boolean running;

	public boolean finished;

	private static String requestUrl;

	public static String requestBody;

	private static String rawReply;

	private static String serverUrl = "http://www.scorenet.example/";

	private static int gameId = -99;

	private static int clientId = -99;

	private static String clientPassword = "";

	private static int sgdId = -99;

	private static String protocolVersion = "11";

	public ScoreSubmitter() {
		worker = null;
	}

	public static final void setGameId(int id) {
		gameId = id;
	}

	public static final void setClientId(int id) {
		clientId = id;
	}

	public static final void setClientPassword(String password) {
		clientPassword = password;
	}

	public final void restart() {
		this.finished = false;
		worker = null;
		start();
	}

	public final void start() {
		if (worker == null) {
			worker = new Thread(this);
			running = true;
			worker.start(); 
		}
	}

	public static final void submitScore(String playerId, int score, String encScore) {
		if (clientId == -99) {
			return;
		}
		if (clientPassword == "") {
			return;
		}
		if (gameId == -99) {
			return;
		}

		String body = "gid=" + gameId;
		body = body + "&cid=" + clientId;
		body = body + "&cpw=" + clientPassword;

		if (sgdId >= 0) {
			body = body + "&sgd=" + sgdId;
		}
		response = playerId;
		body = body + "&pid=" + playerId;
		body = body + "&score=" + Integer.toString(score);

		body = body + "&scp=" + encScore;
		body = body + "&rxv=" + protocolVersion;

		requestUrl = serverUrl + "rxscadd.php";

		requestBody = body;
	}

	public final void run() {
		HttpConnection connection = null;
		DataInputStream dataIn = null;
		DataOutputStream dataOut = null;

		StringBuffer buffer = new StringBuffer();
		rawReply = "";
		Thread current = Thread.currentThread();
		// The finally block clears running, so the loop body runs once. Checking worker against
		// the current thread lets restart drop an old thread by nulling worker.
		while ((worker == current) && (running)) {
			try {
				int code;
				connection = (HttpConnection) Connector.open(requestUrl);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				dataOut = connection.openDataOutputStream();
				dataOut.write(requestBody.getBytes());
				dataOut.close();
				dataIn = new DataInputStream(connection.openInputStream());
				while ((code = dataIn.read()) != -1) {
					buffer.append((char) code);
				}
				rawReply = buffer.toString();
				try {
					// The reply starts with a three digit status code
					if (rawReply != "") {
						// A reply such as "200 ok" gives response "ok", taken from index 4 on. A
						// reply without three leading digits and a fourth character throws, which
						// is ignored, leaving response unchanged.
						code = Integer.parseInt(rawReply.substring(0, 3));
						response = rawReply.substring(4, rawReply.length());
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				running = false;
			} finally {
				try {
					if (connection != null)
						connection.close();
					connection = null;
				} catch (IOException e) {
				}
				try {
					if (dataIn != null)
						dataIn.close();
					dataIn = null;
				} catch (IOException e) {
				}
				try {
					if (dataOut != null)
						dataOut.close();
					dataOut = null;
				} catch (IOException e) {
				}
				running = false;
				this.finished = true;
			}
		}
	}
}
