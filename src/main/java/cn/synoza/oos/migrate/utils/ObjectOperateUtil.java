package cn.synoza.oos.migrate.utils;

import cn.synoza.oos.migrate.MigrateConfig;
import cn.synoza.oos.migrate.mini.ListDirectoryResponse;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.ConnectionUtil;
import cn.synoza.oos.migrate.rest.GetResponse;
import cn.synoza.oos.migrate.rest.ListEntry;
import cn.synoza.oos.migrate.rest.Response;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.MultipartUploadListing;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;

import cn.synoza.common.utils.BinaryUtils;
import common.util.HexUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;


import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The object operations of the migration tools: OOS to OOS copies (whole objects, or multipart
 * uploads part by part) over AWSAuthConnection, and reads of an EMC Atmos source over its REST API
 * (/rest/namespace/&lt;path&gt;, x-emc- headers, the request signed with HMAC-SHA1 under the
 * user's Base64 shared secret). A refused request becomes an ObjectOperateException that carries
 * the server's status and message.
 */
public class ObjectOperateUtil {
	private static final Log log = LogFactory.getLog(ObjectOperateUtil.class);
	/** OOS headers naming an upload and one of its parts: same-upload-id init, part reads, part copies. */
	private static final String X_UPLOAD_ID = "x-synoza-uploadId";
	private static final String X_PART_NUMBER = "x-synoza-partNumber";
	/** The headers of a source object that its copy keeps. */
	private static final List<String> OBJECT_HEADERS = Arrays.asList("content-type", "cache-control",
			"content-disposition", "content-encoding", "expires");

	/** The unfinished multipart uploads of exactly this key. */
	public static List<MultipartUpload> listObjectMutipartUploads(AWSAuthConnection conn, String bucket, String key)
			throws IOException {
		List<MultipartUpload> uploads = new ArrayList<MultipartUpload>();
		Map<String, String> args = new HashMap<String, String>();
		args.put("uploads", null);
		args.put("prefix", key);
		while (true) {
			GetResponse resp = conn.get(bucket, "", null, args);
			check(resp, null, bucket, key, "listMultipartUploads");
			MultipartUploadListing listing = new XmlResponsesSaxParser()
					.parseListMultipartUploadsResponse(resp.connection.getInputStream()).getListMultipartUploadsResult();
			for (MultipartUpload upload : listing.getMultipartUploads()) {
				if (upload.getKey().equals(key)) {
					uploads.add(upload);
				}
			}
			if (!listing.isTruncated()) {
				return uploads;
			}
			args.put("key-marker", listing.getNextKeyMarker());
			args.put("upload-id-marker", listing.getNextUploadIdMarker());
		}
	}

	public static List<PartSummary> listAllParts(AWSAuthConnection conn, String ak, String bucket, String key,
			String uploadId) throws IOException {
		List<PartSummary> parts = new ArrayList<PartSummary>();
		Map<String, String> args = new HashMap<String, String>();
		args.put("uploadId", uploadId);
		while (true) {
			GetResponse resp = conn.get(bucket, key, null, args);
			check(resp, ak, bucket, key, "listParts");
			PartListing listing = new XmlResponsesSaxParser().parseListPartsResponse(resp.connection.getInputStream())
					.getListPartsResult();
			parts.addAll(listing.getParts());
			if (!listing.isTruncated()) {
				return parts;
			}
			args.put("part-number-marker", String.valueOf(listing.getNextPartNumberMarker()));
		}
	}

	/**
	 * Starts an upload of the entry's target key with the source object's headers, asking OOS for
	 * the source's upload id (x-synoza-uploadId); returns the id the target gave.
	 */
	public static String initMutipartUpload(AWSAuthConnection conn, ListEntry record, String uploadId,
			Map<String, List<String>> srcHeaders) throws IOException {
		Map<String, List<String>> headers = objectHeaders(srcHeaders);
		headers.put(X_UPLOAD_ID, Collections.singletonList(uploadId));
		Response resp = new Response(conn.send("POST", record.targetBucket, record.getTargetKey(), headers,
				Collections.singletonMap("uploads", (String) null), null, -1));
		check(resp, record.targetAk, record.targetBucket, record.getTargetKey(), "initMultipartUpload");
		return new XmlResponsesSaxParser().parseInitiateMultipartUploadResponse(resp.connection.getInputStream())
				.getInitiateMultipartUploadResult().getUploadId();
	}

	/**
	 * OOS's copy-part: the target copies part N of the source upload (x-amz-copy-source with the
	 * source upload id and part number) into part N of its own upload.
	 */
	public static void copyMutiUploadPart(AWSAuthConnection src, AWSAuthConnection dst, String ak, String srcBucket,
			String dstBucket, ListEntry record, Map<String, List<String>> srcHeaders,
			Map<String, List<String>> dstHeaders, String srcUploadId, String dstUploadId, PartSummary part)
			throws IOException {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		if (dstHeaders != null) {
			headers.putAll(dstHeaders);
		}
		headers.put("x-amz-copy-source", Collections.singletonList("/" + srcBucket + "/"
				+ URLEncoder.encode(record.getKey(), "UTF-8").replace("+", "%20").replace("%2F", "/")));
		headers.put(X_UPLOAD_ID, Collections.singletonList(srcUploadId));
		headers.put(X_PART_NUMBER, Collections.singletonList(String.valueOf(part.getPartNumber())));
		Response resp = dst.put(dstBucket, record.getTargetKey(), null, 0, new ByteArrayInputStream(new byte[0]),
				headers, partArgs(dstUploadId, part));
		check(resp, ak, dstBucket, record.getTargetKey(), "copyPart");
		String etag = new XmlResponsesSaxParser().parseCopyObjectResponse(resp.connection.getInputStream())
				.getETag();
		checkEtag(ak, dstBucket, record.getTargetKey(), "copyPart", part.getETag(), etag);
	}

	/**
	 * Copies part N through a ranged read of the whole source object (bytes start to end) and an
	 * upload of part N; the part's MD5 must match the source part's ETag.
	 */
	public static void copyMutiUploadPartUseRange(AWSAuthConnection src, AWSAuthConnection dst, String ak,
			String srcBucket, String dstBucket, ListEntry record, Map<String, List<String>> srcHeaders,
			Map<String, List<String>> dstHeaders, String srcUploadId, String dstUploadId, PartSummary part, long start,
			long end) throws IOException {
		Map<String, List<String>> range = new HashMap<String, List<String>>();
		if (srcHeaders != null) {
			range.putAll(srcHeaders);
		}
		range.put("Range", Collections.singletonList("bytes=" + start + "-" + end));
		GetResponse get = src.get(srcBucket, record.getKey(), range);
		check(get, ak, srcBucket, record.getKey(), "getRange");
		if (get.connection.getContentLengthLong() != part.getSize()) {
			throw new ObjectOperateException(ak, srcBucket, record.getKey(), "getRange", get.connection.getResponseCode(),
					"range length:" + get.connection.getContentLengthLong() + " part size:" + part.getSize());
		}
		String md5 = putChecked(dst, ak, dstBucket, record.getTargetKey(), get.connection.getInputStream(),
				part.getSize(), dstHeaders, partArgs(dstUploadId, part));
		checkEtag(ak, dstBucket, record.getTargetKey(), "uploadPart", part.getETag(), md5);
	}

	/** Completes the upload with the given parts; the object's headers went with its init. */
	public static void completeMutipartUpload(AWSAuthConnection conn, String ak, String bucket, ListEntry record,
			String uploadId, List<PartSummary> parts, Map<String, List<String>> srcHeaders) throws IOException {
		StringBuilder xml = new StringBuilder("<CompleteMultipartUpload>");
		for (PartSummary part : parts) {
			xml.append("<Part><PartNumber>").append(part.getPartNumber()).append("</PartNumber><ETag>")
					.append(part.getETag()).append("</ETag></Part>");
		}
		byte[] body = xml.append("</CompleteMultipartUpload>").toString().getBytes(StandardCharsets.UTF_8);
		Response resp = new Response(conn.send("POST", bucket, record.getTargetKey(), null,
				Collections.singletonMap("uploadId", uploadId), new ByteArrayInputStream(body), body.length));
		check(resp, ak, bucket, record.getTargetKey(), "completeMultipartUpload");
		// S3 may answer 200 and carry the failure in the body.
		XmlResponsesSaxParser.CompleteMultipartUploadHandler handler = new XmlResponsesSaxParser()
				.parseCompleteMultipartUploadResponse(resp.connection.getInputStream());
		if (handler.getCompleteMultipartUploadResult() == null) {
			throw new ObjectOperateException(ak, bucket, record.getTargetKey(), "completeMultipartUpload", 200,
					handler.getAmazonS3Exception() == null ? "no result" : handler.getAmazonS3Exception().getMessage());
		}
	}

	public static void abortMultipartUpload(AWSAuthConnection conn, String bucket, String key, String uploadId)
			throws IOException {
		Response resp = new Response(conn.send("DELETE", bucket, key, null,
				Collections.singletonMap("uploadId", uploadId), null, -1));
		check(resp, null, bucket, key, "abortMultipartUpload");
	}

	/**
	 * Rebuilds a multipart object on the target from the last of its source uploads (the one that
	 * made the object): a new upload, each part copied (copy-part or ranged), then completed.
	 */
	public static void copyMutipartObject(AWSAuthConnection src, AWSAuthConnection dst, String ak, String srcBucket,
			String dstBucket, ListEntry record, Map<String, List<String>> srcHeaders) throws IOException {
		List<MultipartUpload> uploads = listObjectMutipartUploads(src, srcBucket, record.getKey());
		if (uploads.isEmpty()) {
			throw new ObjectOperateException(ak, srcBucket, record.getKey(), "listMultipartUploads", 404,
					"no multipart upload of the object");
		}
		String srcUploadId = uploads.get(uploads.size() - 1).getUploadId();
		if (srcHeaders == null) {
			Response head = src.head(srcBucket, record.getKey(), null);
			check(head, ak, srcBucket, record.getKey(), "headObject");
			srcHeaders = head.connection.getHeaderFields();
		}
		String dstUploadId = initMutipartUpload(dst, record, srcUploadId, srcHeaders);
		if (MigrateConfig.supportSameUploadId && !srcUploadId.equals(dstUploadId)) {
			abortMultipartUpload(dst, dstBucket, record.getTargetKey(), dstUploadId);
			throw new ObjectOperateException(ak, dstBucket, record.getTargetKey(), "initMultipartUpload", 200,
					"upload id not equal. create:" + dstUploadId + " expect:" + srcUploadId);
		}
		List<PartSummary> parts = listAllParts(src, ak, srcBucket, record.getKey(), srcUploadId);
		long start = 0;
		for (PartSummary part : parts) {
			if (MigrateConfig.supportCopyPart) {
				copyMutiUploadPart(src, dst, ak, srcBucket, dstBucket, record, null, null, srcUploadId, dstUploadId,
						part);
			} else {
				copyMutiUploadPartUseRange(src, dst, ak, srcBucket, dstBucket, record, null, null, srcUploadId,
						dstUploadId, part, start, start + part.getSize() - 1);
			}
			start += part.getSize();
		}
		completeMutipartUpload(dst, ak, dstBucket, record, dstUploadId, parts, srcHeaders);
		record.realSize = start;
	}

	/**
	 * Streams the source object to the target key, with its headers. The target's ETag must be the
	 * MD5 of the bytes sent; with checkContentMD5 and an MD5 ETag in the listing, the target also
	 * checks the bytes against it (Content-MD5).
	 */
	public static void copyNormalObject(AWSAuthConnection src, AWSAuthConnection dst, String ak, String srcBucket,
			String dstBucket, ListEntry record) throws IOException {
		GetResponse get = src.get(srcBucket, record.getKey(), null);
		check(get, ak, srcBucket, record.getKey(), "getObject");
		Map<String, List<String>> headers = objectHeaders(get.connection.getHeaderFields());
		if (MigrateConfig.checkContentMD5 && isMd5(record.eTag)) {
			headers.put("Content-MD5", Collections.singletonList(
					Base64.getEncoder().encodeToString(HexUtils.toByteArray(record.eTag))));
		}
		long length = get.connection.getContentLengthLong();
		record.realEtag = putChecked(dst, ak, dstBucket, record.getTargetKey(), get.connection.getInputStream(),
				length, headers, null);
		record.realSize = length;
	}

	/** The target holds the object with the listed size and ETag. */
	public static boolean isNormalObjectExists(AWSAuthConnection dst, ListEntry record) throws IOException {
		Response head = headTarget(dst, record.targetBucket, record.getTargetKey());
		return head != null && head.connection.getContentLengthLong() == record.size
				&& unquote(head.connection.getHeaderField("ETag")).equals(record.eTag);
	}

	/** The target holds an object of the source object's size; ETags are not compared. */
	public static boolean isMutiPartObjectExistsNotCheckEtag(AWSAuthConnection src, AWSAuthConnection dst,
			ListEntry record) throws IOException {
		Response target = headTarget(dst, record.targetBucket, record.getTargetKey());
		if (target == null) {
			return false;
		}
		Response source = src.head(record.sourceBucket, record.getKey(), null);
		check(source, record.sourceAk, record.sourceBucket, record.getKey(), "headObject");
		return source.connection.getContentLengthLong() == target.connection.getContentLengthLong();
	}

	/** The key exists with this size; the ETag is not compared. */
	public static boolean isObjectExistsHeadNotCheckEtag(AWSAuthConnection conn, String bucket, String key, long size,
			String etag) throws IOException {
		Response head = headTarget(conn, bucket, key);
		return head != null && head.connection.getContentLengthLong() == size;
	}

	public static Response deleteObject(AWSAuthConnection conn, String ak, String bucket, String key) throws IOException {
		return conn.delete(bucket, key, null);
	}

	/** HEAD of the Atmos object pool/[folder/]key. */
	public static Response headObjectFromMini(String endpoint, String uid, String secret, String pool, ListEntry record)
			throws IOException {
		return new Response(atmos("HEAD", endpoint, uid, secret, atmosPath(pool, record), null));
	}

	/** Copies the Atmos object to the target; its MD5 must match Atmos's checksum (x-emc-content-checksum). */
	public static void copyObjectFromMiniToOOS(String endpoint, String uid, String secret, AWSAuthConnection dst,
			ListEntry record) throws IOException {
		copyFromMini(endpoint, uid, secret, dst, record, true);
	}

	public static void copyObjectFromMiniToOOSNotCheckEtag(String endpoint, String uid, String secret,
			AWSAuthConnection dst, ListEntry record) throws IOException {
		copyFromMini(endpoint, uid, secret, dst, record, false);
	}

	private static void copyFromMini(String endpoint, String uid, String secret, AWSAuthConnection dst,
			ListEntry record, boolean checkEtag) throws IOException {
		HttpURLConnection get = atmos("GET", endpoint, uid, secret, atmosPath(record.sourceBucket, record), null);
		check(new Response(get), uid, record.sourceBucket, record.getKey(), "getAtmosObject");
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		if (get.getContentType() != null) {
			headers.put("Content-Type", Collections.singletonList(get.getContentType()));
		}
		long length = get.getContentLengthLong();
		String md5 = putChecked(dst, record.targetAk, record.targetBucket, record.getTargetKey(), get.getInputStream(),
				length, headers, null);
		String checksum = get.getHeaderField("x-emc-content-checksum");
		if (checkEtag && checksum != null && checksum.startsWith("MD5/")) {
			checkEtag(uid, record.sourceBucket, record.getKey(), "checkAtmosEtag", checksum.substring(4), md5);
		}
		record.realSize = length;
		record.realEtag = md5;
	}

	/**
	 * Lists limit entries of the Atmos folder path ("" the namespace's top) from token on; with
	 * withMeta each entry carries its system metadata.
	 */
	public static ListDirectoryResponse listObjectFromAtmos(String endpoint, String uid, String secret, String path,
			int limit, String token, boolean withMeta) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("x-emc-limit", String.valueOf(limit));
		if (token != null && !token.isEmpty()) {
			headers.put("x-emc-token", token);
		}
		if (withMeta) {
			headers.put("x-emc-include-meta", "1");
		}
		return new ListDirectoryResponse(atmos("GET", endpoint, uid, secret, path.isEmpty() ? "" : path + "/", headers));
	}

	private static String atmosPath(String pool, ListEntry record) {
		return pool + "/" + (record.folder == null || record.folder.isEmpty() ? "" : record.folder + "/")
				+ record.getKey();
	}

	/**
	 * One Atmos request. The signature is the Base64 HMAC-SHA1, under the Base64-decoded secret, of
	 * "method\ncontent-type\nrange\ndate\n" + the lower-case resource + "\nname:value" for each
	 * x-emc- header in name order.
	 */
	private static HttpURLConnection atmos(String method, String endpoint, String uid, String secret, String path,
			Map<String, String> emcHeaders) throws IOException {
		StringBuilder resource = new StringBuilder("/rest/namespace/");
		for (String part : path.split("/", -1)) {
			resource.append(resource.length() > 16 ? "/" : "").append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		}
		HttpURLConnection conn = ConnectionUtil.getHttpURLConnection(
				new URL((endpoint.contains("://") ? "" : "http://") + endpoint + resource));
		conn.setRequestMethod(method);
		TreeMap<String, String> headers = new TreeMap<String, String>();
		if (emcHeaders != null) {
			headers.putAll(emcHeaders);
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		headers.put("x-emc-date", format.format(new Date()));
		headers.put("x-emc-uid", uid);
		StringBuilder toSign = new StringBuilder(method).append("\n\n\n\n")
				.append(resource.toString().toLowerCase(Locale.ENGLISH));
		for (Map.Entry<String, String> header : headers.entrySet()) {
			toSign.append('\n').append(header.getKey()).append(':').append(header.getValue());
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		try {
			conn.setRequestProperty("x-emc-signature", Base64.getEncoder().encodeToString(BinaryUtils.sign(
					toSign.toString().getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(secret),
					SigningAlgorithm.HmacSHA1)));
		} catch (IllegalStateException | IllegalArgumentException e) {
			throw new IOException("cannot sign the Atmos request of uid " + uid + ": " + e.getMessage(), e);
		}
		return conn;
	}

	/** PUTs length bytes of in and checks the target's ETag against their MD5, which it returns. */
	private static String putChecked(AWSAuthConnection dst, String ak, String bucket, String key, InputStream in,
			long length, Map<String, List<String>> headers, Map<String, String> args) throws IOException {
		try (MD5DigestCalculatingInputStream md5In = new MD5DigestCalculatingInputStream(in)) {
			Response put = dst.put(bucket, key, null, length, md5In, headers, args);
			check(put, ak, bucket, key, "putObject");
			String md5 = HexUtils.toHexString(md5In.getMd5Digest());
			checkEtag(ak, bucket, key, "putObject", md5, put.connection.getHeaderField("ETag"));
			return md5;
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** The HEAD of a target key, or null when it is not there. */
	private static Response headTarget(AWSAuthConnection conn, String bucket, String key) throws IOException {
		Response head = conn.head(bucket, key, null);
		if (head.connection.getResponseCode() == 404) {
			return null;
		}
		check(head, null, bucket, key, "headObject");
		return head;
	}

	private static Map<String, String> partArgs(String uploadId, PartSummary part) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("uploadId", uploadId);
		args.put("partNumber", String.valueOf(part.getPartNumber()));
		return args;
	}

	private static Map<String, List<String>> objectHeaders(Map<String, List<String>> source) {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		if (source != null) {
			for (Map.Entry<String, List<String>> header : source.entrySet()) {
				String name = header.getKey() == null ? "" : header.getKey().toLowerCase(Locale.ENGLISH);
				if (OBJECT_HEADERS.contains(name) || name.startsWith("x-amz-meta-")) {
					headers.put(header.getKey(), header.getValue());
				}
			}
		}
		return headers;
	}

	private static boolean isMd5(String etag) {
		return etag != null && etag.matches("[0-9a-fA-F]{32}");
	}

	private static String unquote(String etag) {
		return etag == null ? "" : etag.replaceAll("\"", "");
	}

	private static void checkEtag(String ak, String bucket, String key, String action, String expect, String got)
			throws ObjectOperateException {
		if (!unquote(expect).equalsIgnoreCase(unquote(got))) {
			throw new ObjectOperateException(ak, bucket, key, action, 200, "etag not equal. expect:" + expect
					+ " get:" + got);
		}
	}

	private static void check(Response resp, String ak, String bucket, String key, String action) throws IOException {
		int code = resp.connection.getResponseCode();
		if (code >= 300) {
			throw new ObjectOperateException(ak, bucket, key, action, code, resp.getErrorMessage());
		}
	}

	/**
	 * A refused object operation: the key and action, with the server's status and message.
	 */
	public static class ObjectOperateException extends IOException {
		private static final long serialVersionUID = -3511446718624127303L;

		String ak;
		String bucket;
		String key;
		String action;
		int serverResponseCode;
		public String serverResponseMessage;

		public ObjectOperateException(String ak, String bucket, String key, String action, int serverResponseCode,
				String serverResponseMessage) {
			this.ak = ak;
			this.bucket = bucket;
			this.key = key;
			this.action = action;
			this.serverResponseCode = serverResponseCode;
			this.serverResponseMessage = serverResponseMessage;
		}

		@Override
		public String getMessage() {
			return "ObjectOperateException [ak=" + ak + ", bucket=" + bucket + ", key=" + key + ", action=" + action
					+ ", serverResponseCode=" + serverResponseCode + ", serverResponseMessage=" + serverResponseMessage
					+ "]";
		}

		public int getServerResponseCode() {
			return serverResponseCode;
		}
	}
}
