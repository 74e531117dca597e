/*
 * Builds and signs S3-style HTTP requests. Each public operation assembles its headers, query
 * arguments and optional body and passes them to send. send encodes the key, orders the query,
 * signs the request through sign and opens the connection through ConnectionUtil. The instance
 * holds only the final endpoint and key pair; all per-request state is local to send. Any body is
 * written before send returns, and the caller then reads the status and body from the returned
 * connection.
 */
package cn.synoza.oos.migrate.rest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;


import org.apache.commons.io.IOUtils;

import com.amazonaws.auth.SigningAlgorithm;

import cn.synoza.oos.common.Utils;

/**
 * The S3 REST client of the migration tools (the OOS API is S3's). Each call sends one path-style
 * request (http://endpoint/bucket/key) signed with the account's keys (header "Authorization: AWS
 * ak:signature", HMAC-SHA1 over the method, Content-MD5, Content-Type, Date, the x-amz- headers and
 * the resource with its sub-resources) and hands back the connection in a Response, from which the
 * caller reads the status, the headers and the body.
 */
public class AWSAuthConnection {
	/** The query arguments that name a sub-resource and so are signed. */
	private static final List<String> SUB_RESOURCES = Arrays.asList("acl", "cors", "delete", "lifecycle",
			"location", "logging", "partNumber", "policy", "tagging", "uploadId", "uploads", "versionId",
			"versioning", "versions", "website");

	private final String endpoint;
	private final String ak;
	private final String sk;

	private AWSAuthConnection(String endpoint, String ak, String sk) {
		this.endpoint = endpoint;
		this.ak = ak;
		this.sk = sk;
	}

	/** endpoint is host[:port], or a URL with its scheme. */
	public static AWSAuthConnection createNewConnection(String endpoint, String ak, String sk) {
		return new AWSAuthConnection(endpoint.contains("://") ? endpoint : "http://" + endpoint, ak, sk);
	}

	public GetResponse get(String bucket, String key, Map<String, List<String>> headers) throws IOException {
		return get(bucket, key, headers, null);
	}

	/** pathArgs are query arguments, a null value giving a bare name ({"website": null}). */
	public GetResponse get(String bucket, String key, Map<String, List<String>> headers, Map<String, String> pathArgs)
			throws IOException {
		// A null body and length -1 mean send writes no request body.
		return new GetResponse(send("GET", bucket, key, headers, pathArgs, null, -1));
	}

	public Response head(String bucket, String key, Map<String, List<String>> headers) throws IOException {
		return new Response(send("HEAD", bucket, key, headers, null, null, -1));
	}

	public Response delete(String bucket, String key, Map<String, List<String>> headers) throws IOException {
		return new Response(send("DELETE", bucket, key, headers, null, null, -1));
	}

	/**
	 * Sends contentLength bytes of body; with no body, the object's data. The object's metadata
	 * goes as x-amz-meta- headers.
	 */
	public Response put(String bucket, String key, S3Object object, long contentLength, InputStream body,
			Map<String, List<String>> headers, Map<String, String> pathArgs) throws IOException {
		// Headers are merged into a new map, so the metadata headers added below never change the
		// caller's map.
		Map<String, List<String>> all = new HashMap<String, List<String>>();
		if (headers != null) {
			all.putAll(headers);
		}
		if (object != null) {
			if (object.metadata != null) {
				for (Object name : object.metadata.keySet()) {
					// Each metadata value becomes one header through String.valueOf, so a null
					// value is sent as "null"; a name matching a caller header replaces that
					// header.
					all.put("x-amz-meta-" + name, Collections.singletonList(String.valueOf(object.metadata.get(name))));
				}
			}
			// An explicit body takes precedence. Only without one is the object's data sent, and
			// then its array length replaces the contentLength argument.
			if (body == null) {
				body = new ByteArrayInputStream(object.data);
				contentLength = object.data.length;
			}
		}
		return new Response(send("PUT", bucket, key, all, pathArgs, body, contentLength));
	}

	public ListBucketResponse listBucket(String bucket, String prefix, String marker, Integer maxKeys,
			Map<String, List<String>> headers) throws IOException {
		// Empty prefix and marker are left out. None of these arguments is a sub-resource, so they
		// go into the URL but not into the signature.
		Map<String, String> args = new LinkedHashMap<String, String>();
		if (prefix != null && !prefix.isEmpty()) {
			args.put("prefix", prefix);
		}
		if (marker != null && !marker.isEmpty()) {
			args.put("marker", marker);
		}
		if (maxKeys != null) {
			args.put("max-keys", maxKeys.toString());
		}
		return new ListBucketResponse(send("GET", bucket, "", headers, args, null, -1));
	}

	public ListAllMyBucketsResponse listAllMyBuckets(Map<String, List<String>> headers) throws IOException {
		// An empty bucket and key give resource "/", the service root that lists every bucket of
		// the account.
		return new ListAllMyBucketsResponse(send("GET", "", "", headers, null, null, -1));
	}

	public Response createBucket(String bucket, String location, Map<String, List<String>> headers) throws IOException {
		return createBucket(bucket, location, headers, null, null);
	}

	/**
	 * With a location, or with OOS's metadata region and data regions (comma-separated), the
	 * request carries a CreateBucketConfiguration.
	 */
	public Response createBucket(String bucket, String location, Map<String, List<String>> headers, String metaRegion,
			String dataRegions) throws IOException {
		StringBuilder conf = new StringBuilder();
		if (location != null) {
			conf.append("<LocationConstraint>").append(location).append("</LocationConstraint>");
		}
		if (metaRegion != null) {
			conf.append("<MetadataLocationConstraint><Location>").append(metaRegion)
					.append("</Location></MetadataLocationConstraint>");
		}
		if (dataRegions != null) {
			conf.append("<DataLocationConstraint><Type>Specified</Type><LocationList>");
			// For example, "r1, r2" becomes two Location elements, r1 and r2, after trimming.
			for (String region : dataRegions.split(",")) {
				conf.append("<Location>").append(region.trim()).append("</Location>");
			}
			conf.append("</LocationList></DataLocationConstraint>");
		}
		if (conf.length() == 0) {
			// With no configuration, length 0 and a null body make send open and close an empty
			// output stream, so the PUT goes out with Content-Length 0.
			return new Response(send("PUT", bucket, "", headers, null, null, 0));
		}
		byte[] body = ("<CreateBucketConfiguration>" + conf + "</CreateBucketConfiguration>")
				.getBytes(StandardCharsets.UTF_8);
		return new Response(send("PUT", bucket, "", headers, null, new ByteArrayInputStream(body), body.length));
	}

	public Response getBucketACL(String bucket, Map<String, List<String>> headers) throws IOException {
		// The null value makes the query a bare "?acl". Because acl is a sub-resource, "?acl" is
		// also signed.
		return get(bucket, "", headers, Collections.singletonMap("acl", (String) null));
	}

	/** True on 200, false on 404; any other answer is an error. */
	public boolean checkBucketExists(String bucket) throws IOException {
		Response response = head(bucket, "", null);
		// getResponseCode is the call that sends the HEAD request and waits for its answer.
		int code = response.connection.getResponseCode();
		if (code == 404) {
			return false;
		}
		if (code >= 300) {
			throw new IOException("check bucket fail. bucket:" + bucket + " responseCode:" + code);
		}
		return true;
	}

	/**
	 * One signed request. A body (length bytes; -1 none) is written before the connection is
	 * handed back; Content-Length is taken from length, not from headers.
	 */
	public HttpURLConnection send(String method, String bucket, String key, Map<String, List<String>> headers,
			Map<String, String> pathArgs, InputStream body, long length) throws IOException {
		String resource = "/" + bucket;
		if (key != null && !key.isEmpty()) {
			// URLEncoder turns spaces into "+" and already encodes a literal "+" as %2B, so only
			// spaces become %20. For example, key "a b/c~*" encodes to "a+b%2Fc%7E*" and ends as
			// "a%20b/c~%2A". The same path is used in the URL and in the string to sign.
			resource += "/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20").replace("%2F", "/")
					.replace("%7E", "~").replace("*", "%2A");
		}
		StringBuilder query = new StringBuilder();
		StringBuilder signedQuery = new StringBuilder();
		if (pathArgs != null) {
			// The TreeMap sorts arguments by name, giving the sub-resources the sorted order the
			// signature needs. For example, {uploadId=x, partNumber=2} yields
			// "?partNumber=2&uploadId=x". The URL carries URL-encoded values, while the signed
			// string carries the raw ones.
			for (Map.Entry<String, String> arg : new TreeMap<String, String>(pathArgs).entrySet()) {
				String value = arg.getValue() == null ? "" : "=" + arg.getValue();
				query.append(query.length() == 0 ? "?" : "&").append(arg.getKey());
				if (arg.getValue() != null) {
					query.append("=").append(URLEncoder.encode(arg.getValue(), "UTF-8"));
				}
				if (SUB_RESOURCES.contains(arg.getKey())) {
					signedQuery.append(signedQuery.length() == 0 ? "?" : "&").append(arg.getKey()).append(value);
				}
			}
		}
		HttpURLConnection conn = ConnectionUtil.getHttpURLConnection(new URL(endpoint + resource + query));
		conn.setRequestMethod(method);
		TreeMap<String, String> amzHeaders = new TreeMap<String, String>();
		String contentMd5 = "";
		// Without a body the signed Content-Type is empty. With a body it defaults to
		// application/octet-stream unless a caller header overrides it.
		String contentType = body == null ? "" : "application/octet-stream";
		if (headers != null) {
			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				// The lower-cased name is used for matching and as the canonical signed name; the
				// header is still sent under the caller's spelling.
				String name = header.getKey().toLowerCase(Locale.ENGLISH);
				// Multiple values are joined with commas, so ["a", "b"] is sent and signed as
				// "a,b".
				String value = String.join(",", header.getValue());
				if (name.equals("content-length")) {
					// A caller's Content-Length is neither signed nor sent, because the
					// fixed-length streaming mode below sets it.
					continue;
				} else if (name.equals("content-md5")) {
					contentMd5 = value;
				} else if (name.equals("content-type")) {
					contentType = value;
				} else if (name.startsWith("x-amz-")) {
					amzHeaders.put(name, value);
				}
				// Content-Type is set only once below, from contentType, so the value sent is the
				// value signed.
				if (!name.equals("content-type")) {
					conn.setRequestProperty(header.getKey(), value);
				}
			}
		}
		if (!contentType.isEmpty()) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String date = format.format(new Date());
		// The Date header and the signed date are the same string.
		conn.setRequestProperty("Date", date);
		// Method, Content-MD5, Content-Type and Date each end with a newline, even when empty; the
		// sorted x-amz- headers follow as "name:value" lines, then the resource and the signed
		// sub-resources.
		StringBuilder toSign = new StringBuilder(method).append('\n').append(contentMd5).append('\n')
				.append(contentType).append('\n').append(date).append('\n');
		for (Map.Entry<String, String> header : amzHeaders.entrySet()) {
			toSign.append(header.getKey()).append(':').append(header.getValue()).append('\n');
		}
		toSign.append(resource.equals("/") ? "/" : resource).append(signedQuery);
		conn.setRequestProperty("Authorization", "AWS " + ak + ":" + sign(toSign.toString()));
		if (body != null) {
			conn.setDoOutput(true);
			// length must equal the number of bytes the stream yields; HttpURLConnection rejects a
			// negative length here.
			conn.setFixedLengthStreamingMode(length);
			try (OutputStream out = conn.getOutputStream()) {
				// Only the output stream is closed; the body stream passed in is left for its
				// owner to close.
				IOUtils.copyLarge(body, out);
			}
		} else if (length == 0) {
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(0L);
			conn.getOutputStream().close();
		}
		// The response has not been read yet; the caller's first getResponseCode or getInputStream
		// call reads it.
		return conn;
	}

	private String sign(String toSign) {
		// The signature is Utils.sign over the string with the secret key and HmacSHA1.
		return Utils.sign(toSign, sk, SigningAlgorithm.HmacSHA1);
	}
}
