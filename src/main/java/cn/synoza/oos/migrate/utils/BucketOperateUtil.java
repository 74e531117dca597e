/*
 * Copies a bucket's settings from a source store to a target store. It creates the bucket with the
 * source's canned ACL and timestamp, and it copies the website, policy, logging, CORS and
 * lifecycle configurations. Each public copy method wraps one inner step in a retry loop bounded
 * by MigrateConfig counts. Failed HTTP calls surface as BucketOperateException, which carries the
 * status and server message that callers inspect. Over the REST connection, copyBucketConfigBase
 * streams each configuration subresource from a source GET into a target PUT while computing a
 * CRC32, and it can read the target back to compare length and checksum. A second website path
 * uses AWS SDK clients built from key pairs, and listBucket returns the source account's buckets
 * sorted by name.
 */
package cn.synoza.oos.migrate.utils;

import cn.synoza.oos.migrate.MigrateConfig;
import cn.synoza.oos.migrate.model.AkSkInfo;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.Bucket;
import cn.synoza.oos.migrate.rest.GetResponse;
import cn.synoza.oos.migrate.rest.ListAllMyBucketsResponse;
import cn.synoza.oos.migrate.rest.Response;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.transform.XmlResponsesSaxParser;

import common.threadlocal.ThreadLocalBytes;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BucketOperateUtil {
	private static final Log log = LogFactory.getLog(BucketOperateUtil.class);
	static String logFolder = null;
	
	/**
	 * Each of these is put into pathArgs as a key with a null value, which selects the bucket
	 * configuration that a GET or PUT addresses; the same name also appears in log and exception
	 * text.
	 */
	public static final String CONFIG_POLICY = "policy";
	public static final String CONFIG_WEBSITE = "website";
	public static final String CONFIG_LOGGING = "logging";
	public static final String CONFIG_LIFE_CYCLE = "lifecycle";	
	public static final String CONFIG_CORS = "cors";
	
	/**
	 * Creates the target bucket with the given canned ACL and stamps the current time as
	 * last-modified. It makes up to bucketCopyRetryTimes + 1 attempts with no pause (a count of 3
	 * gives 4 tries) and then rethrows the last IOException.
	 */
	public static void copyBucketMini(String sourceAk, String sourcePool, String acl, AWSAuthConnection targetConnection, String targetBucketName, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(true) {
			try {
				putBucket(targetConnection, sourceAk, targetBucketName, acl, System.currentTimeMillis(), isCheck);
				log.info("create bucket:" + targetBucketName + " acl:" + acl + " success");
				break;
			} catch (IOException e) {
				if (retryTimes >= MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}
	
	/**
	 * Reads the source bucket's canned ACL, then creates the target bucket with the source
	 * creation time and the given regions. If the ACL read fails, the error is only logged and the
	 * bucket is created as "private". It makes up to bucketCopyRetryTimes + 1 attempts without
	 * pausing.
	 */
	public static void copyBucket(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, Bucket sourceBucket, String targetBucketName, boolean isCheck,
			String metaRegion, String dataRegions) throws IOException {
		String acl = "private";
		try {
			acl = getBucketAcl(sourceConnection, sourceBucket.name);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		
		int retryTimes = 0;
		while(true) {
			try {
				putBucket(targetConnection, ak, targetBucketName, acl, sourceBucket.creationDate.getTime(), isCheck, metaRegion, dataRegions);
				log.info("create bucket:" + targetBucketName + " acl:" + acl + " success");
				break;
			} catch (IOException e) {
				// A 405 whose message contains MethodNotAllowed triggers one immediate attempt
				// without regions, which ends the method if it succeeds. If that attempt fails,
				// its error is only logged, and the original exception goes through the normal
				// retry count. Each later retry again tries with regions first.
				if (e instanceof BucketOperateException ) {
					log.info("create bucket:" + targetBucketName + " with location error, try no location");
					
					BucketOperateException e1 = (BucketOperateException)e;
					if ( e1.getServerResponseCode() == 405 && e1.getServerResponseMessage().contains("MethodNotAllowed") ) {
						try {
							putBucket(targetConnection, ak, targetBucketName, acl, sourceBucket.creationDate.getTime(), isCheck, null, null);
							log.info("create bucket:" + targetBucketName + " acl:" + acl + " success, no location");
							return;
						} catch (IOException e2) {
							log.error(e2.getMessage(), e2);
						}
					} 					
				}
				
				if (retryTimes >= MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}
	
	/**
	 * Delegates with null regions, which makes putBucket call the createBucket overload that takes
	 * no region arguments.
	 */
	public static void putBucket(AWSAuthConnection targetConnection, String ak, String bucket, String acl, long timestamp, boolean isCheck) throws MalformedURLException, IOException {
		putBucket(targetConnection, ak, bucket, acl, timestamp, isCheck, null, null);
	}
	
	/**
	 * Sends the create request with a last-modified header, holding epoch millis as decimal text,
	 * and an x-amz-acl header. Any status of 300 or above becomes BucketOperateException, so
	 * copyBucket can inspect the code. With isCheck, the ACL is read back and compared as a
	 * string, so acl must be in the form getBucketAcl returns, such as "public-read".
	 */
	public static void putBucket(AWSAuthConnection targetConnection, String ak, String bucket, String acl, long timestamp, boolean isCheck, String metaRegion, String dataRegions) throws MalformedURLException, IOException {
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("x-synoza-lastModified", Arrays.asList(new String[] { timestamp + "" }));
		headers.put("x-amz-acl", Arrays.asList(new String[] { acl }));
		
		Response response = null;
		// 如果区域都为空，则目标端不传区域
		if (metaRegion == null && dataRegions == null) {
			response = targetConnection.createBucket(bucket, null, headers);
		} else {
			response = targetConnection.createBucket(bucket, null, headers, metaRegion, dataRegions);
		}
		
		if (response.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, bucket, "putBucket", response.connection.getResponseCode(), response.getErrorMessage());
		}
		
		if (isCheck) {
			String currentAcl  = getBucketAcl(targetConnection, bucket);
			if (!acl.equals(currentAcl)) {
				throw new IOException("bucket create check fail. expect acl:" + acl + " but get:" + currentAcl);
			}
		}
	}

	/**
	 * Reduces the bucket's ACL XML to a canned ACL name from a single grant, the first in the
	 * set's iteration order. FULL_CONTROL maps to public-read-write, READ to public-read, a grant
	 * with no permission to private, and any other permission throws. For example, a first grant
	 * of READ returns "public-read". A status of 300 or more, a null ACL, or an empty grant set
	 * also throws.
	 */
	public static String getBucketAcl(AWSAuthConnection connection, String bucket) throws IOException {
		Response getBucketAclResponse = connection.getBucketACL(bucket, null);
		if (getBucketAclResponse.connection.getResponseCode() >= 300) {
			throw new IOException("get bucketacl fail. responseCode:" + getBucketAclResponse.connection.getResponseCode() + " bucket:" + bucket);
		} else {
			XmlResponsesSaxParser xmlResponsesSaxParser = new XmlResponsesSaxParser();
			// The SAX parser consumes the connection's response stream, so that response cannot be
			// read again afterwards.
			XmlResponsesSaxParser.AccessControlListHandler accessControlListHandler = xmlResponsesSaxParser.parseAccessControlListResponse(getBucketAclResponse.connection.getInputStream());
			AccessControlList accessControlList = accessControlListHandler.getAccessControlList();
			if (accessControlList != null) {
				Set<Grant> grants = accessControlList.getGrants();
				if (grants == null || grants.isEmpty()) {
					throw new IOException("get bucketacl fail. grants is null or empty.");
				}

				CannedAccessControlList ca = null;
				
				// 只根据第一个授权判断
				for (Grant grant : grants) {
					Permission permission = grant.getPermission();
					if (permission == Permission.FullControl) {
						ca = CannedAccessControlList.PublicReadWrite;
						break;
					} else if (permission == Permission.Read) {
						ca = CannedAccessControlList.PublicRead;
						break;
					} else if (permission == null) {
						ca = CannedAccessControlList.Private;
						break;
					} else {
						throw new IOException("unknown permission. permission:" + permission + " bucket:" + bucket);
					}
				}
				// ca is never null here: the grant set is non-empty, and every loop path either
				// sets ca and breaks or throws.
				return ca.toString();
			} else {
				throw new IOException("get bucketacl fail. accessControlList is null.");
			}
		}
	}
	
	/**
	 * Retries the SDK-based website copy with a one-second pause, catching the SDK's unchecked
	 * AmazonClientException as well as IOException. The loop runs while retryTimes <= N and
	 * rethrows when retryTimes equals N, which gives N + 1 attempts, each failure logged.
	 */
	public static void copyBucketWebSite(AkSkInfo sourceAksk, AkSkInfo targetAksk, String sorceEndPoint, String targetEndPoint, String sourceBucket, String targetBucket) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketWebSiteInner(sourceAksk, targetAksk, sorceEndPoint, targetEndPoint, sourceBucket, targetBucket);
				return;
			} catch (IOException | AmazonClientException e) {
				log.error(e.getMessage(), e);
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				
				retryTimes++;
			}
		}
	}

	/**
	 * Builds one SDK client per side from the given key pairs, pointed over plain http at each
	 * endpoint. It reads the source website configuration, writes that object to the target, and
	 * then reads the target back to confirm.
	 */
	private static void copyBucketWebSiteInner(AkSkInfo sourceAksk, AkSkInfo targetAksk, String sorceEndPoint, String targetEndPoint, String sourceBucket, String targetBucket) throws IOException {
		AmazonS3Client client = new AmazonS3Client(new AWSCredentials() {
			
			@Override
			public String getAWSSecretKey() {
				return sourceAksk.getSk();
			}
			
			@Override
			public String getAWSAccessKeyId() {
				return sourceAksk.getAk();
			}
		});
		client.setEndpoint("http://" + sorceEndPoint);
		
		AmazonS3Client targetClient = new AmazonS3Client(new AWSCredentials() {
			
			@Override
			public String getAWSSecretKey() {
				return targetAksk.getSk();
			}
			
			@Override
			public String getAWSAccessKeyId() {
				return targetAksk.getAk();
			}
		});
		targetClient.setEndpoint("http://" + targetEndPoint);
		
		BucketWebsiteConfiguration bucketWebsiteConfiguration = client.getBucketWebsiteConfiguration(sourceBucket);
		// The SDK gives null for a bucket without a website configuration.
		String indexDocumentSuffix = bucketWebsiteConfiguration == null ? null : bucketWebsiteConfiguration.getIndexDocumentSuffix();
		String errorDocument = bucketWebsiteConfiguration == null ? null : bucketWebsiteConfiguration.getErrorDocument();
		
		// No configuration, or an empty or blank index suffix, is treated as "no website
		// configured", and nothing is written to the target.
		if ( (indexDocumentSuffix == null || indexDocumentSuffix.trim().length() == 0) ) {
			// 源端没有配置websit时，sdk返回null，或返回一个bucketWebsiteConfiguration，只不过实际上为null
		} else {
			// The whole source configuration object is written, but only the index suffix and the
			// error document are compared afterwards.
			targetClient.setBucketWebsiteConfiguration(targetBucket, bucketWebsiteConfiguration);
			
			BucketWebsiteConfiguration targetBucketWebsiteConfiguration = targetClient.getBucketWebsiteConfiguration(targetBucket);
			String index = targetBucketWebsiteConfiguration.getIndexDocumentSuffix();
			String error = targetBucketWebsiteConfiguration.getErrorDocument();
			
			if ( ! indexDocumentSuffix.equals(index) ) {
				throw new BucketOperateException(sourceAksk.getAk(), sourceBucket, "checkWebsiteIndexDocumentSuffix", 200, "getIndexDocumentSuffix:" + index + " expect:" + indexDocumentSuffix);
			}
			
			// Null-safe equality: a source of "error.html" with a target of null throws, while
			// null on both sides passes. Mismatch errors name the source bucket and carry a fixed
			// 200 instead of a server status.
			if ( (errorDocument != null || error != null) && (errorDocument == null || ! errorDocument.equals(error)) ) {
				throw new BucketOperateException(sourceAksk.getAk(), sourceBucket, "checkWebsiteErrorDocument", 200, "getErrorDocument:" + error + " expect:" + errorDocument);
			}
		}
	}

	/**
	 * Same retry shape as the SDK overload (N + 1 attempts with a one-second pause), but only
	 * IOException is caught.
	 */
	public static void copyBucketWebSite(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketWebSiteInner(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, isCheck);
				return;
			} catch (IOException e) {
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
				}
				
				retryTimes++;
			}
		}
	}

	/**
	 * Parses the source website configuration only to decide whether one exists. The copy itself
	 * goes through copyBucketConfigBase, which issues its own GET, so the source is read twice. It
	 * passes isCheck as false there because this method verifies the target by comparing parsed
	 * fields instead of bytes.
	 */
	private static void copyBucketWebSiteInner(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		String configName = CONFIG_WEBSITE;
		Map<String, String> pathArgs = new HashMap<String, String>();
		pathArgs.put(configName, null);
		GetResponse getResponse = sourceConnection.get(sourceBucket, "", null, pathArgs);
		if (getResponse.connection.getResponseCode() == 404) {
			log.info("source bucket not config:" + configName + " bucket:" + sourceBucket + " ak:" + ak);
			return;
		} else if (getResponse.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, sourceBucket, "get:" + configName, getResponse.connection.getResponseCode(), getResponse.getErrorMessage());
		}
		
		XmlResponsesSaxParser xmlResponsesSaxParser = new XmlResponsesSaxParser();
		final XmlResponsesSaxParser.BucketWebsiteConfigurationHandler handler = xmlResponsesSaxParser.parseWebsiteConfigurationResponse(getResponse.connection.getInputStream());
		
		String indexDocumentSuffix = handler.getConfiguration().getIndexDocumentSuffix();
		String errorDocument = handler.getConfiguration().getErrorDocument();
		
		// 源端没有配置websit时，sdk还是返回一个bucketWebsiteConfiguration结构，只不过实际上该结构是空的
		if ( (indexDocumentSuffix == null || indexDocumentSuffix.trim().length() == 0) ) {
			log.info("source bucket not config:" + configName + " bucket:" + sourceBucket + " ak:" + ak);
			return;
		} 
		
		HashMap<String, List<String>> otherHeaders = new HashMap<String, List<String>>();
		// Sent on the PUT in addition to the Content-Length header that copyBucketConfigBase sets.
		otherHeaders.put("Content-Type", Arrays.asList(new String[] {"application/xml"}));
		
		copyBucketConfigBase(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, configName, otherHeaders, false);
		
		if (isCheck) {
			// Reuses pathArgs, so this reads the same website subresource back from the target
			// bucket.
			getResponse = targetConnection.get(targetBucket, "", null, pathArgs);
			if (getResponse.connection.getResponseCode() >= 300) {
				throw new BucketOperateException(ak, targetBucket, "checkWebsite:" + configName, getResponse.connection.getResponseCode(), getResponse.getErrorMessage());
			}
			
			xmlResponsesSaxParser = new XmlResponsesSaxParser();
			final XmlResponsesSaxParser.BucketWebsiteConfigurationHandler webSiteHeader = xmlResponsesSaxParser.parseWebsiteConfigurationResponse(getResponse.connection.getInputStream());
			
			String index = webSiteHeader.getConfiguration().getIndexDocumentSuffix();
			String error = webSiteHeader.getConfiguration().getErrorDocument();
			
			// Mismatch exceptions carry the successful status of the verification GET, not an
			// error status.
			if ( ! indexDocumentSuffix.equals(index) ) {
				throw new BucketOperateException(ak, targetBucket, "checkWebsiteIndexDocumentSuffix:" + configName, getResponse.connection.getResponseCode(), "getIndexDocumentSuffix:" + index + " expect:" + indexDocumentSuffix);
			}
			
			if ( (errorDocument != null || error != null) && (errorDocument == null || ! errorDocument.equals(error)) ) {
				throw new BucketOperateException(ak, targetBucket, "checkWebsiteErrorDocument:" + configName, getResponse.connection.getResponseCode(), "getErrorDocument:" + error + " expect:" + errorDocument);
			}
		}
		
		log.info("copy bucket:" + sourceBucket + " website success");
	}
	
	/**
	 * Retries the policy copy up to N + 1 times with no pause. A source 404 returns normally from
	 * copyBucketConfigBase, so the success line is logged even when nothing was copied.
	 */
	public static void copyBucketPolicy(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketConfigBase(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, CONFIG_POLICY, null, isCheck);
				log.info("copy bucket:" + sourceBucket + " policy success");
				return;
			} catch (IOException e) {
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}

	/**
	 * Same retry and 404 behaviour as copyBucketPolicy, applied to the logging subresource.
	 */
	public static void copyBucketLogging(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketConfigBase(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, CONFIG_LOGGING, null, isCheck);
				log.info("copy bucket:" + sourceBucket + " logging success");
				return;
			} catch (IOException e) {
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}
	
	/**
	 * Same retry and 404 behaviour as copyBucketPolicy, applied to the cors subresource.
	 */
	public static void copyBucketCors(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketConfigBase(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, CONFIG_CORS, null, isCheck);
				log.info("copy bucket:" + sourceBucket + " cors success");
				return;
			} catch (IOException e) {
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}

	/**
	 * Retries the lifecycle copy up to N + 1 times with no pause; only IOException is caught.
	 */
	public static void copyBucketLifecycle(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String sourceBucket, String targetBucket, boolean isCheck) throws IOException {
		int retryTimes = 0;
		while(retryTimes <= MigrateConfig.bucketCopyRetryTimes) {
			try {
				copyBucketLifecycleInner(sourceConnection, targetConnection, ak, sourceBucket, targetBucket, isCheck);
				return;
			} catch (IOException e) {
				if (retryTimes == MigrateConfig.bucketCopyRetryTimes) {
					throw e;
				}
				retryTimes++;
			}
		}
	}
	
	/**
	 * Sends three GETs to the source. The first detects a missing lifecycle configuration. The
	 * second is drained only to compute its MD5. The third, inside copyBucketConfigBase, is
	 * streamed to the target with that MD5 as Content-MD5, so the digest describes the bytes of
	 * the second fetch.
	 */
	private static void copyBucketLifecycleInner(AWSAuthConnection sourceConnection, AWSAuthConnection targetConnection, String ak, String soruceBucket, String targetBucket, boolean isCheck) throws IOException {
		String configName = CONFIG_LIFE_CYCLE;
		
		Map<String, String> pathArgs = new HashMap<String, String>();
		pathArgs.put(configName, null);
		GetResponse getResponse = sourceConnection.get(soruceBucket, "", null, pathArgs);
		if (getResponse.connection.getResponseCode() == 404) {
			log.info("source bucket not config:" + configName + " bucket:" + soruceBucket + " ak:" + ak);
			return;
		} else if (getResponse.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, soruceBucket, "get:" + configName, getResponse.connection.getResponseCode(), getResponse.getErrorMessage());
		}
		
		String md5;
		
		// The first response's body is never read; only its status is used.
		GetResponse getResponseMd5 = sourceConnection.get(soruceBucket, "", null, pathArgs);
		
		try(MD5DigestCalculatingInputStream md5DigestCalculatingInputStream = new MD5DigestCalculatingInputStream(getResponseMd5.connection.getInputStream())) {
			
			// The buffer contents are discarded, because reading to end of stream is what feeds
			// the digest.
			byte[] bts = ThreadLocalBytes.current().get8KBytes();
			int len = -1;
			while ((len = md5DigestCalculatingInputStream.read(bts)) >= 0){
			}
			
			// The header value is the base64 of the raw digest bytes, not a hex string.
			md5 = Base64.getEncoder().encodeToString(md5DigestCalculatingInputStream.getMd5Digest());
		} catch (NoSuchAlgorithmException e1) {
			// Wrapping it as IOException lets the caller's retry loop handle it.
			throw new IOException(e1);
		}
		
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Content-MD5", Arrays.asList(new String[] {md5 + ""}));

		copyBucketConfigBase(sourceConnection, targetConnection, ak, soruceBucket, targetBucket, configName, headers, isCheck);
		
		log.info("copy bucket:" + soruceBucket + " lifecycle success");
	}
	
	// 配置数据不读入内存，通过流的方式进行传输
	private static void copyBucketConfigBase(AWSAuthConnection sourceConnection, AWSAuthConnection destConnection, String ak, String sourceBucket, String targetBucket, String configName, 
			HashMap<String, List<String>> otherHeaders, boolean isCheck) throws IOException {
		// Streams one configuration subresource from source to target without holding it in
		// memory. A source 404 returns quietly, and any other status of 300 or more throws. The
		// source body is piped straight into the target PUT, and with isCheck the target is
		// re-read until its length and CRC32 match the bytes that were sent.
		Map<String, String> pathArgs = new HashMap<String, String>();
		pathArgs.put(configName, null);
		
		GetResponse getResponse = sourceConnection.get(sourceBucket, "", null, pathArgs);
		if (getResponse.connection.getResponseCode() == 404) {
			log.info("source bucket not config:" + configName + " bucket:" + sourceBucket + " ak:" + ak);
			return;
		} else if (getResponse.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, sourceBucket, "get:" + configName, getResponse.connection.getResponseCode(), getResponse.getErrorMessage());
		}
		
		// The source's declared length becomes the PUT's Content-Length and later the expected
		// length in checkResponse.
		long sourceConentLength = getResponse.connection.getContentLengthLong();
		
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Content-Length", Arrays.asList(new String[] {sourceConentLength + ""}));
		// putAll runs after Content-Length is set, so an otherHeaders entry with the same key
		// replaces it.
		if (otherHeaders != null) {
			headers.putAll(otherHeaders);
		}
		
		// The CRC32 updates as the PUT reads the CheckedInputStream, so afterwards it holds the
		// checksum of the bytes the PUT consumed, which checkResponse compares with the target.
		CRC32 inputCheckSum = new CRC32();

		CheckedInputStream checkedInputStream = new CheckedInputStream(getResponse.connection.getInputStream(), inputCheckSum);
		Response putResponse = destConnection.put(targetBucket, "", null, sourceConentLength , checkedInputStream, headers, pathArgs);
		if (putResponse.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, targetBucket, "put:" + configName, putResponse.connection.getResponseCode(), putResponse.getErrorMessage());
		}
		
		// Only BucketOperateException is retried here, up to objectCopyRetryTimes + 1 reads with a
		// one-second pause. Other IOExceptions leave at once, and the caller's retry then repeats
		// the whole GET and PUT.
		if (isCheck) {
			// 延时验证
			int retryTimes = 0;
			while(true) {
				try {
					GetResponse checkResponse = destConnection.get(targetBucket, "", null, pathArgs);
					checkResponse(ak, targetBucket, configName, checkResponse, sourceConentLength, inputCheckSum.getValue());
					break;
				} catch (BucketOperateException e) {
					if (retryTimes >= MigrateConfig.objectCopyRetryTimes) {
						throw e;
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {}
					retryTimes++;
				}
			} 
		}
	}
	
	/**
	 * Checks run in order: status, then header length, then the CRC32 of the full body, then the
	 * number of bytes actually read. For example, an expected length of 120 with a target
	 * Content-Length of 0 fails at the second check before the body is read. Every mismatch is
	 * thrown as BucketOperateException so the caller's verification loop retries it.
	 */
	private static void checkResponse(String ak, String bucket, String configName, GetResponse checkResponse, long sourceConentLength, long sorceContentChecksum) throws BucketOperateException, IOException {
		if (checkResponse.connection.getResponseCode() >= 300) {
			throw new BucketOperateException(ak, bucket, "check:" + configName, checkResponse.connection.getResponseCode(), checkResponse.getErrorMessage());
		}
		
		long checkConentLength = checkResponse.connection.getContentLengthLong();
		if (sourceConentLength != checkConentLength) {
			throw new BucketOperateException(ak, bucket, "check:" + configName, checkResponse.connection.getResponseCode(), "content length error.expect:" + sourceConentLength + " get:" + checkConentLength);
		}
		
		CRC32 checkCheckSum = new CRC32();
		CheckedInputStream checkedInputStream = new CheckedInputStream(checkResponse.connection.getInputStream(), checkCheckSum);
		byte[] tmp = new byte[4 * 1024];
		int len = -1;
		int readedLen = 0;
		// The body is drained through the CheckedInputStream, and the byte count catches a body
		// that differs from its declared length.
		while (-1 != (len = checkedInputStream.read(tmp))) {
			readedLen += len;
		}
		
		if (checkCheckSum.getValue() != sorceContentChecksum) {
			throw new BucketOperateException(ak, bucket, "check:" + configName, checkResponse.connection.getResponseCode(), "checksum error.expect:" + sorceContentChecksum + " get:" + checkCheckSum.getValue());
		}
		
		if (sourceConentLength != readedLen) {
			throw new BucketOperateException(ak, bucket, "check:" + configName, checkResponse.connection.getResponseCode(), "content length error.expect:" + sourceConentLength + " read:" + readedLen);
		}
	}
	
	/**
	 * Calls listAllMyBuckets up to objectCopyRetryTimes times with no pause, stopping at the first
	 * response whose entries list is non-null; exceptions are only logged. If no call returned a
	 * response, including when the count is zero, it throws without a status. If the last response
	 * lacks entries, it throws with that response's status and error.
	 */
	public static List<Bucket> listBucket(String ak, AWSAuthConnection sourceConnection) throws IOException {
		ListAllMyBucketsResponse listSourceBucketsResponse = null;
		for (int i = 0 ; i < MigrateConfig.objectCopyRetryTimes ; i++) {
			try {
				listSourceBucketsResponse = sourceConnection.listAllMyBuckets(null);
				if (listSourceBucketsResponse.entries != null) {
					break;
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}

		if (listSourceBucketsResponse == null) {
			throw new IOException("ak:" + ak + " list bucket fail.");
		}

		List<Bucket> sourceBuckets = listSourceBucketsResponse.entries;
		
		if (sourceBuckets == null) {
			throw new IOException("ak:" + ak + " list bucket fail. responseCode:" + listSourceBucketsResponse.connection.getResponseCode() + ", errorMessage:" + listSourceBucketsResponse.getErrorMessage());
		}
		
		// The TreeMap orders buckets by name and keeps the last Bucket for a repeated name, so
		// entries b, a, b yield [a, b].
		TreeMap<String, Bucket> map = new TreeMap<String, Bucket>();
		for (Bucket bucket : sourceBuckets) {
			map.put(bucket.name, bucket);
		}
		
		List<Bucket> list = new ArrayList<Bucket>();
		list.addAll(map.values());
		return list;
	}

	
	/**
	 * Subclasses IOException so that every retry loop catching IOException also sees it.
	 * serverResponseCode is the failing HTTP status for request errors, but the status of a
	 * successful read-back for verification mismatches.
	 */
	public static class BucketOperateException extends IOException {
		private static final long serialVersionUID = 5730724774496574407L;
		
		String ak;
		String bucket;
		String action;
		int serverResponseCode;
		String serverResponseMessage;
		
		
		/**
		 * No message is passed to super, because getMessage builds the text from the fields on
		 * demand.
		 */
		public BucketOperateException(String ak, String bucket, String action, int serverResponseCode, String serverResponseMessage) {
			super();
			this.ak = ak;
			this.bucket = bucket;
			this.action = action;
			this.serverResponseCode = serverResponseCode;
			this.serverResponseMessage = serverResponseMessage;
		}
		
		/**
		 * Returning toString makes logged messages include the ak, bucket, action, code and server
		 * message.
		 */
		@Override
		public String getMessage() {
			return toString();
		}
		
		@Override
		public String toString() {
			return "BucketOperateException [ak=" + ak + ", bucket=" + bucket + ", action=" + action + ", serverResponseCode=" + serverResponseCode + ", serverResponseMessage=" + serverResponseMessage + "]";
		}

		public String getAk() {
			return ak;
		}

		public void setAk(String ak) {
			this.ak = ak;
		}

		public String getBucket() {
			return bucket;
		}

		public void setBucket(String bucket) {
			this.bucket = bucket;
		}

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public int getServerResponseCode() {
			return serverResponseCode;
		}

		public void setServerResponseCode(int serverResponseCode) {
			this.serverResponseCode = serverResponseCode;
		}

		public String getServerResponseMessage() {
			return serverResponseMessage;
		}

		public void setServerResponseMessage(String serverResponseMessage) {
			this.serverResponseMessage = serverResponseMessage;
		}
	}

}
