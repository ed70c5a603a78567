// Stand-in for the ScoreNet server (www.scorenet.example), which can't be had here.
// It takes the scores that ScoreSubmitter posts to rxscadd.php, keeps them in its
// own table and replies "200 <pid>", the name the score was recorded under.
package scorenet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class ScoreNetServer implements HttpHandler {

	// One row a score: game id, player id, score
	private Vector table = new Vector();

	// Listens on loopback, on the port given as the argument
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/rxscadd.php", new ScoreNetServer());
		server.start();
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		// Read the form fields
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		int k;
		while ((k = in.read()) >= 0) {
			body.write(k);
		}
		Hashtable fields = new Hashtable();
		String[] pairs = body.toString("UTF-8").split("&");
		for (int i = 0; i < pairs.length; i++) {
			int split = pairs[i].indexOf('=');
			if (split > 0) {
				fields.put(pairs[i].substring(0, split), URLDecoder.decode(pairs[i].substring(split + 1), "UTF-8"));
			}
		}

		String playerId = (String) fields.get("pid");
		this.table.addElement(fields.get("gid") + "\t" + playerId + "\t" + fields.get("score"));
		System.out.println("game\tplayer\tscore");
		for (int i = 0; i < this.table.size(); i++) {
			System.out.println(this.table.elementAt(i));
		}

		byte[] reply = ("200 " + playerId).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

}
