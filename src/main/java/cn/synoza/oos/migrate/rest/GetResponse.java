package cn.synoza.oos.migrate.rest;

import java.net.HttpURLConnection;

/**
 * The answer to a GET; the body is read from connection.getInputStream().
 */
public class GetResponse extends Response {
	public GetResponse(HttpURLConnection connection) {
		super(connection);
	}
}
