package com.veldavex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs JSON to the department's server and returns the reply body, an error page included.
 * An unreachable server throws.
 */
public class SendRequest {
	/**
	 * The server's address, to which the method name is appended. Set with -Dserver.url.
	 */
	public static String serverUrl = System.getProperty("server.url", "http://localhost:8080/");

	public String uploadToServer(String method, JSONArray params) throws IOException {
		return post(method, params.toString());
	}

	public String uploadToServer3(String method, JSONObject params) throws IOException {
		return post(method, params.toString());
	}

	private String post(String method, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + method).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		Scanner reply = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = reply.hasNext() ? reply.next() : "";
		reply.close();
		connection.disconnect();
		return text;
	}
}
