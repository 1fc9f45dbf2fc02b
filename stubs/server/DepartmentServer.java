/*
 * Stand-in for the department's server, which can't be had here. It serves the two methods the
 * app calls, getBillingProgress and sendMessageAndroid, from a JSON data file of MR-wise billing
 * rows, and keeps the messages it receives in memory.
 * Start: java server.DepartmentServer PORT DATAFILE (see the README).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentServer {
	static final String[] MESSAGE_FIELDS = {"mrarray", "sdocode", "sdolocation", "userdesignation", "sendername", "msgtitle", "msgbody"};
	final JSONArray rows;
	public final List<JSONObject> messages = new ArrayList<>();
	final HttpServer server;

	public DepartmentServer(int port, String dataFile) throws IOException, JSONException {
		rows = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String reply;
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/getBillingProgress":
				reply = billingProgress(new JSONArray(body).getJSONObject(0).getString("sdocode"));
				break;
			case "/sendMessageAndroid":
				reply = sendMessage(new JSONObject(body));
				break;
			default:
				status = 404;
				reply = "<html><body><h1>404 Not Found</h1></body></html>";
			}
		} catch (JSONException e) {
			status = 500;
			reply = "<html><body><h1>500 Internal Server Error</h1><p>" + e.getMessage() + "</p></body></html>";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	String billingProgress(String sdocode) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("sdocode").equals(sdocode)) {
				found.put(rows.getJSONObject(i));
			}
		}
		return found.length() == 0 ? "NoData" : found.toString();
	}

	synchronized String sendMessage(JSONObject message) throws JSONException {
		for (String field : MESSAGE_FIELDS) {
			message.getString(field);
		}
		if (new JSONArray(message.getString("mrarray")).length() == 0) {
			return "NoData";
		}
		messages.add(message);
		System.out.println("sendMessageAndroid: " + message);
		return "Success";
	}

	public static void main(String[] args) throws Exception {
		new DepartmentServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Department server stand-in on http://localhost:" + args[0] + "/");
	}
}
