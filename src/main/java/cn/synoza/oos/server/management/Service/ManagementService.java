/*
 * Serves management queries against bucket and owner metadata through the shared global MetaClient
 * and returns S3-style XML strings. Owner and bucket lookups fill the passed meta objects in
 * place, and a failed lookup becomes a 404 BaseException before any XML is written. Bucket
 * attributes are written section by section into one XmlWriter, in a fixed order that does not
 * follow the order requested. A separate factory builds a UIAS client from external and
 * management-server configuration.
 */
package cn.synoza.oos.server.management.Service;

import cn.synoza.common.BaseException;
import cn.synoza.common.conf.ExternalServiceConfig;
import com.amazonaws.services.s3.internal.XmlWriter;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.XmlTransformer;
import cn.synoza.oos.server.conf.ManagementServerConfig;
import cn.synoza.oos.server.util.LoggingUtils;
import cn.synoza.uias.client.service.UIASService;
import cn.synoza.uias.client.service.impl.UIASServiceImpl;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagementService {
	private ManagementService() {

	}

	private static final Log log = LogFactory.getLog(ManagementService.class);
	private static MetaClient client = MetaClient.getGlobalClient();
	/**
	 * Looks the owner up by name, then lists buckets for the id that lookup filled in, so the
	 * select must succeed first; an unknown name raises 404 NoSuchUser.
	 */
	public static String getUserBuckets(String ownerName) throws Exception {
		OwnerMeta owner = new OwnerMeta(ownerName);
		if (!client.ownerSelect(owner)) {
			throw new BaseException(HttpURLConnection.HTTP_NOT_FOUND, "NoSuchUser", "User not exist");
		}

		List<BucketMeta> bucketList = client.bucketList(owner.getId());
		return XmlTransformer.listAllMyBucketsResult(owner, bucketList);
	}

	public static String getBucketAttrs(String bucketName, String subresource) throws Exception {
		// Names are matched exactly after splitting on commas, with no trimming or case folding;
		// e.g. "acl,cors" yields both sections, "acl, cors" only acl, and unknown or repeated
		// names add nothing.
		String[] subresourceArr = subresource.split(",");
		Set<String> attrSet = new HashSet<String>(Arrays.asList(subresourceArr));

		BucketMeta dbBucket = new BucketMeta(bucketName);
		if (!client.bucketSelect(dbBucket)) {
			throw new BaseException(HttpURLConnection.HTTP_NOT_FOUND, "NoSuchBucket",
					"Bucket not exist");
		}

		XmlWriter xml = new XmlWriter();
		xml.start("BucketSubresource", "xmlns", "http://s3.amazonaws.com/doc/2006-03-01/");

		if (attrSet.contains("acl")) {
			OwnerMeta owner = new OwnerMeta(dbBucket.ownerId);
			// The ACL section needs the bucket's owner reloaded by id; a bucket whose owner is
			// missing is reported as a 500 rather than a 404.
			if (!client.ownerSelectById(owner)) {
				throw new BaseException(HttpURLConnection.HTTP_INTERNAL_ERROR, "InternalError",
						"Owner of the bucket can not be found");
			}

			XmlTransformer.aclToSubresourceXml(dbBucket, xml, owner);
		}

		if (attrSet.contains("location")) {
			XmlTransformer.locationToSubresourceXml(dbBucket, xml, true, true);
		}

		if (attrSet.contains("policy")) {
			XmlTransformer.policyToSubresourceXml(dbBucket, xml);
		}

		if (attrSet.contains("website")) {
			XmlTransformer.websiteToSubresourceXml(dbBucket, xml);
		}

		if (attrSet.contains("logging")) {
			// The logging section is built with a target bucket that LoggingUtils resolves from
			// this bucket.
			BucketMeta targetBucket = LoggingUtils.getTargetBucket(dbBucket);
			XmlTransformer.loggingToSubresourceXml(dbBucket, xml, targetBucket);
		}

		if (attrSet.contains("lifecycle")) {
			XmlTransformer.lifecycleToSubresourceXml(dbBucket, xml);
		}

		if (attrSet.contains("cors")) {
			XmlTransformer.corsToSubresourceXml(dbBucket, xml);
		}

		if (attrSet.contains("object-lock")) {
			XmlTransformer.objectlockToSubresourceXml(dbBucket, xml);
		}

		if (attrSet.contains("inventory")) {
			List<BucketInventoryMeta> configurations = client.listBucketInventory(dbBucket, null, -1);
			XmlTransformer.inventoryToSubresourceXml(null, false, null, configurations, xml, true, false);
		}

		xml.end();
		if (log.isDebugEnabled()) {
			log.debug(xml.toString());
		}
		// The declaration is added only to the returned string, so the debug log above shows the
		// body without it.
		String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml.toString();
		// Every "&quote;" in the finished document is rewritten to "&quot;".
		str = str.replaceAll("&quote;", "&quot;");
		return str;
	}

	/**
	 * Builds a new UIAS client on every call, addressed by https to the configured EOP host and
	 * port, with the app code, app secret and access keys taken from configuration.
	 */
	public static UIASService getUiasServiceEop() {
		return new UIASServiceImpl(
				"https://" + ExternalServiceConfig.getEopHost() + ":" + ExternalServiceConfig.getEopPort(),
				ManagementServerConfig.getUiasAppCode(), ManagementServerConfig.getUiasAppSecret(), "",
				ExternalServiceConfig.getUiasEopAk(), ExternalServiceConfig.getUiasEopSk());
	}


}
