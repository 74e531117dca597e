package cn.synoza.oos.migrate.rest;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * The answer to one request of AWSAuthConnection: the connection itself, from which the caller
 * reads the status, the headers and the body.
 */
public class Response {
	public HttpURLConnection connection;

	public Response(HttpURLConnection connection) {
		this.connection = connection;
	}

	/**
	 * The body of an error answer (the server's XML), or the status line when there is none.
	 */
	public String getErrorMessage() throws IOException {
		InputStream in = connection.getErrorStream();
		if (in == null) {
			return connection.getResponseCode() + " " + connection.getResponseMessage();
		}
		try {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
