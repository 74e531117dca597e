/*
 * Chooses a data region for a user and uploads one object to an OOS endpoint with a single signed
 * PUT over HttpURLConnection. putObjectToOOS encodes the key into the path and collects headers on
 * an HttpPut so that RestUtils can build the S3 canonical string. It signs that string with
 * HmacSHA1 as "AWS ak:signature", copies the headers onto the connection and streams the body. Any
 * reply other than 200 becomes a BaseException that carries the status and the body returned by
 * readResponse.
 */
package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.conf.DataRegion;
import cn.synoza.common.region.DataRegions;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.services.s3.internal.RestUtils;

import common.io.StreamUtils;
import common.time.TimeUtils;
import common.tuple.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpPut;

public class UploadToOOSUtil {
	private static final Log log = LogFactory.getLog(UploadToOOSUtil.class);
	/**
	 * Taken from the service.name system property, or "-" when it is blank, and sent as the
	 * ServiceName header.
	 */
	private static final String SERVICE_NAME = StringUtils.defaultIfBlank(
			System.getProperty("service.name"), "-");
	/**
	 * The connect and read timeouts are each 30 seconds.
	 */
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final MetaClient metaClient = MetaClient.getGlobalClient();
	
	/**
	 * Throws a 403 InvalidUser when either region set is empty. It prefers the region serving the
	 * current request and otherwise takes the first element of the user's data-region set as an
	 * array.
	 */
	public static DataRegions.DataRegionInfo getUserDataRegionInfo(OwnerMeta owner) throws IOException, BaseException {
		// 1.获取用户的数据节点的信息
		Pair<Set<String>, Set<String>> regions = metaClient.getRegions(owner.getId());
		if (regions.first().size() == 0 || regions.second().size() == 0) {
			throw new BaseException("the user does not allocate the regions.", 403, "InvalidUser");
		}
		// 2.获取当前请求的数据节点
		String regionName = DataRegion.getRegion().getName();
		// 3.获取用户数据节点集合
		Set<String> ownerDataRegions = regions.second();
		if (ownerDataRegions.contains(regionName)) {
			// 4.1.如果用户的数据节点包含当前请求的数据节点的信息
			return DataRegions.getRegionDataInfo(regionName);
		} else {
			// 4.2.如果用户的数据节点不包含当前请求的数据节点的信息
			// 4.3.获取用户数据节点中任意的节点的信息
			return DataRegions.getRegionDataInfo((String) ownerDataRegions.toArray()[0]);
		}
	}
	
	public static void putObjectToOOS(String host, int port,
			String bucketName, String objectName, String ak, String sk,
			InputStream input, long length) throws BaseException, IOException {
		// Uses plain "http" as the protocol.
		putObjectToOOS("http", host, port, bucketName, objectName, ak, sk, input, length);
	}
	
	public static void putObjectToOOS(String protocol, String host, int port,
			String bucketName, String objectName, String ak, String sk,
			InputStream input, long length) throws BaseException, IOException {
		String path = "/" + bucketName + "/";
		try {
			// URLEncoder turns "/" in the key into %2F and a space is sent as %20, so the key stays one
			// path segment.
			path += URLEncoder.encode(objectName, Consts.STR_UTF8).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		// For example, bucket "b" and key "a b/c" give the path "/b/a%20b%2Fc".
		URL url = new URL(protocol, host, port, path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// The HttpPut is never sent; it only gathers the headers used for the canonical
			// string, and they are then copied onto the connection.
			HttpPut httpPut = new HttpPut();
			httpPut.setURI(URI.create(path));
			String date = TimeUtils.toGMTFormat(new Date());
			// The signature covers the path as it is sent, with the key encoded.
			String resourcePath = path;
			
			httpPut.addHeader("ServiceName", SERVICE_NAME);
			httpPut.addHeader("Date", date);
			// The port is part of Host, so the header matches the URL host and port.
			httpPut.addHeader("Host", host + ":" + port);
			httpPut.addHeader("User-Agent", "");
			String canonicalString = RestUtils.makeS3CanonicalString("PUT", resourcePath,
					new cn.synoza.oos.common.http.OOSRequest(httpPut), null);
			String signature = Utils.sign(canonicalString, sk, SigningAlgorithm.HmacSHA1);
			String authorization = "AWS " + ak + ":" + signature;
			conn.setRequestProperty("Authorization", authorization);
			
			for (Header e : httpPut.getAllHeaders()) {
				conn.setRequestProperty(e.getName(), e.getValue());
			}
			
			// These are set after the copy and are not part of the signed header set.
			conn.setRequestProperty("Connection", "close");
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// The request declares exactly length bytes as its body, so the copy below must supply
			// that many.
			conn.setFixedLengthStreamingMode(length);
			conn.connect();
			OutputStream out = conn.getOutputStream();
			try {
				if (input != null) {
					StreamUtils.copy(input, out, length);
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
			int oosCode = conn.getResponseCode();
			// Only 200 counts as success. The request id and body are logged and put into the
			// exception, with the OOS status as its code.
			if (oosCode != 200) {
				String requestId = conn.getHeaderField("x-amz-request-id");
				String response = readResponse(conn);
				log.error("Put object to oos failed, the error code is: "
						+ oosCode + ". Url: " + url + ", size: " + length
						+ ", requestId: " + requestId + ", resp: " + response);
				throw new BaseException("RequestId: " + requestId + ", resp: "
						+ response, oosCode, "UploadFail",
						"Upload object to OOS fail.");
			}
			log.info("Put object to oos success. Url: " + url + ", size: "
					+ length);
		} finally {
			// The connection is disconnected on both success and failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * The error stream is read first when present. A read failure is logged and yields "" so that
	 * building the error message does not fail.
	 */
	public static String readResponse(HttpURLConnection conn) {
		try {
			if (conn.getErrorStream() != null) {
				return IOUtils.toString(conn.getErrorStream(),
						Consts.CS_UTF8);
			} else if (conn.getInputStream() == null) {
				return "";
			}
			return IOUtils.toString(conn.getInputStream(), Consts.CS_UTF8);
		} catch (IOException e) {
			log.error("Read response fail.", e);
			return "";
		}
	}
	
}
