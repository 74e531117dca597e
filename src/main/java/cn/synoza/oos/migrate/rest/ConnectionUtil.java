/*
 * Opens HttpURLConnections that already carry read and connect timeouts, a fixed User-Agent and an
 * x-synoza-migrate: true header. The connection is returned unconnected, so callers can still set
 * the method and other headers.
 */
package cn.synoza.oos.migrate.rest;

import cn.synoza.oos.migrate.MigrateConfig;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {
	/**
	 * Taken from MigrateConfig when this class initializes; later changes there are not picked up.
	 */
	public static final int HTTP_READ_TIME_OUT_MS=MigrateConfig.httpReadTimeOutMs;
	public static final int HTTP_CONNECT_TIME_OUT_MS=MigrateConfig.httpConnectTimeOutMs;
	
	public static final String USER_AGENT="Migrate";
	public static final String X_SYNOZA_MIGRATE="x-synoza-migrate";
	public static HttpURLConnection getHttpURLConnection(URL url) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(HTTP_READ_TIME_OUT_MS);
		conn.setConnectTimeout(HTTP_CONNECT_TIME_OUT_MS);
		conn.setRequestProperty("User-Agent",USER_AGENT);
		conn.setRequestProperty(X_SYNOZA_MIGRATE,"true");
		return conn;
	}
}
