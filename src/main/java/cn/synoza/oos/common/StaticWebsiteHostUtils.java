/*
 * Serves static-website hosting for buckets: it checks that a bucket may act as a website,
 * validates a submitted website configuration, and turns a request into at most one HTTP redirect.
 * Each public redirect method passes the bucket's website configuration to redirectStaticWebsite.
 * Normal requests pass the code "200" and error pages pass their own code. That method applies
 * either RedirectAllRequestsTo or the first matching routing rule, and it falls back to an
 * optional default URL. checkWebsiteConfiguration throws a BaseException for the first invalid
 * element it reaches, so each call reports at most one problem.
 */
package cn.synoza.oos.common;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.s3model.BucketWebsiteConfiguration;
import cn.synoza.oos.s3model.RoutingRule;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StaticWebsiteHostUtils {
    private static final Log log = LogFactory.getLog(StaticWebsiteHostUtils.class);



    /**
     * Redirects a normal request with no default URL, so nothing is sent when no rule matches; the
     * result tells whether a redirect was written to resp.
     */
    public static boolean redirect(HttpServletResponse resp, BucketMeta dbBucket, String websiteHost, String reqUrl) throws BaseException, IOException {
        return redirectWithDefault(resp, dbBucket, websiteHost, reqUrl, null);
    }

    /**
     * Uses "200" as the error code, so a rule whose condition sets HttpErrorCodeReturnedEquals is
     * skipped here whenever the configuration passed checkWebsiteConfiguration, which only admits
     * 4XX and 5XX codes. The bucket's website configuration is read without a null check.
     */
    public static boolean redirectWithDefault(HttpServletResponse resp, BucketMeta dbBucket, String websiteHost, String reqUrl, String defaultUrl) throws BaseException, IOException {

        return redirectStaticWebsite(dbBucket.bucketWebsiteConfiguration, resp, websiteHost, reqUrl, "200", defaultUrl);
    }

    /**
     * Non-website requests return at once without any check. Website requests get 404 when the
     * bucket has no website configuration, and 403 otherwise unless the permission test passes.
     */
    public static void checkCnameAuth(BucketMeta dbBucket, boolean isWebsiteReq) throws BaseException {
        if(!isWebsiteReq){
            return;
        }
        if(null == dbBucket.bucketWebsiteConfiguration) {
            throw new BaseException(404, "NoSuchWebsiteConfiguration","The specified bucket does not have a website configuration.");
        }else{
            // 只有公共读(1)和公共读写(3)的bucket允许静态网站托管
            if(dbBucket.permission != 1 && dbBucket.permission != 3 ){
                throw new BaseException("bucket website no permission " + dbBucket.permission, 403, "AccessDenied", "Make sure that bucket's permissions are not private before using the static website hosting feature.");
            }
        }
    }

    /**
     * 根据特定的错误码来重定向到不同的错误页面.
     */
    public static boolean redirect(String code,HttpServletResponse resp,BucketMeta dbBucket,String websiteHost,String objectName) throws BaseException, IOException {

        // The code is compared as a string with each rule's HttpErrorCodeReturnedEquals; for
        // example, "404" only matches a condition that holds exactly "404".
        return redirectStaticWebsite(dbBucket.bucketWebsiteConfiguration, resp, websiteHost, objectName, code, null);
    }
    /**
     * 规则流程
     * 1.判断routingRules是否存在
     * 2.按照routingRules的存在顺序逐一比对，遇到第一个匹配的rule执行跳转
     * 3.如果没有匹配的rule，则跳转到defaultUrl（若defaultUrl为空则不发生跳转）
     *
     * @param defaultUrl
     *            不匹配任何规则时的默认跳转地址，为空则不发生跳转（index page rewrite场景）
     *
     */
    private static boolean redirectStaticWebsite(BucketWebsiteConfiguration website, HttpServletResponse resp, String websiteHost,
                                                 String objectName, String errorCode, String defaultUrl) throws IOException {

        log.info("request try to redirect from " + websiteHost + "/" + objectName);
        boolean isMatch = false;
        boolean isRedir = false;
        // A trailing slash is trimmed because the URL is later built as host + "/" + key; for
        // example, "host/" becomes "host". Only one slash is removed.
        String redirecthost = websiteHost.endsWith("/") ? websiteHost.substring(0, websiteHost.length() - 1) : websiteHost;
        String protocol = "http";
        // The key stays the requested object name unless a matched rule's Redirect replaces it.
        String key = objectName;

		// RedirectAllRequestsTo takes precedence over routing rules. It keeps the original key and
		// only swaps the protocol and host, which default to "http" and the trimmed website host
		// when they are unset.
		if ((website.getRedirectAllRequestsTo() != null)) {
			if (website.getRedirectAllRequestsTo().getProtocol() != null) {
				protocol = website.getRedirectAllRequestsTo().getProtocol();
			}
			if (website.getRedirectAllRequestsTo().getHostName() != null) {
				redirecthost = website.getRedirectAllRequestsTo().getHostName();
			}
			isMatch = true;
		} else if (null != website.getRoutingRules()) {
			// Rules are tried in list order and the loop stops at the first one that passes. A
			// rule without a Condition matches every request. When both condition parts are set,
			// both must hold.
			for (RoutingRule rr : website.getRoutingRules()) {
				// 有Condition的
				if (null != rr.getCondition()) {
					// 判断条件有两种情况，ErrorCode和KeyPrefixEquals
					if (null != rr.getCondition().getHttpErrorCodeReturnedEquals()
							&& !errorCode.equals(rr.getCondition().getHttpErrorCodeReturnedEquals())) {
						continue;
					}
					// The prefix test is a case-sensitive startsWith, so an empty prefix matches
					// every key.
					if (null != rr.getCondition().getKeyPrefixEquals()
							&& !objectName.startsWith(rr.getCondition().getKeyPrefixEquals())) {
						continue;
					}
				}
				// 下方是符合判断条件的情况
				// 单独存在的Redirect不符合以上两个判断项，只判断最后是否到达Redirect节点。
				if (rr.getRedirect() != null) {
					// Blank host or protocol values keep the earlier ones. A host taken from a
					// rule is not trimmed of slashes.
					if (StringUtils.isNotBlank(rr.getRedirect().getHostName())) {
						redirecthost = rr.getRedirect().getHostName();
					}
					if (StringUtils.isNotBlank(rr.getRedirect().getProtocol())) {
						protocol = rr.getRedirect().getProtocol();
					}
					// ReplaceKeyWith is checked first, so it wins when both replacements are set.
					if (null != rr.getRedirect().getReplaceKeyWith()) {
						key = rr.getRedirect().getReplaceKeyWith();
					} else if (null != rr.getRedirect().getReplaceKeyPrefixWith()) {
						// KeyPrefixEquals节点如果存在，将源Url中的前缀替换掉;
						// KeyPrefixEquals节点如果不存在，将ReplaceKeyPrefixWith在源Url之前增加即可;
						if (null != rr.getCondition()
								&& StringUtils.isNotBlank(rr.getCondition().getKeyPrefixEquals())) {
							// The condition already required objectName to start with the prefix,
							// so the substring cannot fail. For example, prefix "docs/",
							// replacement "documents/" and object "docs/a.html" give
							// "documents/a.html".
							key = rr.getRedirect().getReplaceKeyPrefixWith()
									+ objectName.substring(rr.getCondition().getKeyPrefixEquals().length());
						} else {
							// For example, replacement "new/" and object "a.html" give
							// "new/a.html".
							key = rr.getRedirect().getReplaceKeyPrefixWith() + objectName;
						}
					}
				}
				// A rule that passes its condition counts as matched even without a Redirect, and
				// then the redirect goes to the current host with the unchanged key.
				isMatch = true;
				break;
			}
		}

		// The default URL is used only when nothing matched, and it is sent exactly as given,
		// without encoding.
		if (!isMatch && StringUtils.isNotBlank(defaultUrl)) {
			// 跳转到默认的rewrite url
            resp.sendRedirect(defaultUrl);
            isRedir = true;
        } else if(isMatch) {
         // A single leading slash is dropped because the URL adds its own "/" before the key; for
         // example, "/a.html" becomes "a.html".
         key = StringUtils.isNotBlank(key)
					&& key.startsWith("/") ? key.substring(1) : key;

         // URLEncoder does form encoding, so "+" is turned back into %20 and %2F back into "/".
         // For example, "a/b c.html" gives "a/b%20c.html". A blank key redirects to the host root.
         String url = protocol + "://" + redirecthost + (StringUtils.isBlank(key) ? "" : "/" + URLEncoder.encode(key, Consts.STR_UTF8).replace("+", "%20").replace("%2F", "/"));
            log.info("request redirect from " + objectName + " to " + url);
            resp.sendRedirect(url);
            isRedir = true;
        }
        // Returns false only when nothing matched and defaultUrl is blank; in that case nothing
        // was written to resp.
        return isRedir;
    }

    /**
     * 网站配置前端检查
     */
    public static void checkWebsiteConfiguration(BucketWebsiteConfiguration config) throws BaseException {

        // True only when RedirectAllRequestsTo is present together with routing rules, an error
        // document or an index suffix.
        boolean otherParamsExist = config.getRedirectAllRequestsTo() != null && (
                        config.getRoutingRules() != null
                        || config.getErrorDocument() != null
                        || config.getIndexDocumentSuffix() != null);

        if (otherParamsExist) {
            //同时存在节点
            throw new BaseException(400, "InvalidArgument","RedirectAllRequestsTo cannot be provided in conjunction with other Routing Rules.");

        } else if (config.getRedirectAllRequestsTo() != null) {
            // An empty host name gets the "cannot be blank" message, while a null or
            // whitespace-only one falls through to "Missing required key"; the order of these two
            // checks decides which message is returned.
            if ("".equals(config.getRedirectAllRequestsTo().getHostName())) {
                throw new BaseException("RedirectAllRequestsTo hostname node exist but is blank.", 400, "InvalidArgument","The HostName cannot be blank.");
            }
            if (StringUtils.isBlank(config.getRedirectAllRequestsTo().getHostName())) {
                throw new BaseException("RedirectAllRequestsTo exist but hostName not exist", 400, "InvalidArgument","Missing required key 'HostName'.");
            }
            // The same 1024-character limit applies to host names, the index suffix, the error
            // document, prefixes and replacements.
            if (config.getRedirectAllRequestsTo().getHostName().length() > 1024) {
                throw new BaseException("RedirectAllRequestsTo host name exist but to long " + config.getRedirectAllRequestsTo().getHostName(), 400, "InvalidArgument",
                        String.format("The provided host name contains %d characters. The maximum allowed redirect page size is 1024 characters.", config.getRedirectAllRequestsTo().getHostName().length()));
            }
            if (config.getRedirectAllRequestsTo().getHostName().contains(" ")) {
                throw new BaseException("RedirectAllRequestsTo exist but hostName not exist", 400, "InvalidArgument","The HostName cannot contain spaces.");
            }
            // The protocol is optional here. When it is given, it must be exactly "http" or
            // "https", with case mattering.
            if(StringUtils.isNotBlank(config.getRedirectAllRequestsTo().getProtocol())&& !config.getRedirectAllRequestsTo().getProtocol().equals("http") && !config.getRedirectAllRequestsTo().getProtocol().equals("https")) {
                throw new BaseException("RedirectAllRequestsTo/getProtocol error ,because input is :" + config.getRedirectAllRequestsTo().getProtocol(), 400,"InvalidArgument","Invalid protocol, protocol can be http or https. If not defined the protocol will be selected automatically.");
            }
            if(StringUtils.isNotBlank(config.getErrorDocument()) || StringUtils.isNotBlank(config.getIndexDocumentSuffix()) || null != config.getRoutingRules() ){
                throw new BaseException(400, "InvalidArgument", "RedirectAllRequestsTo cannot be provided in conjunction with other Routing Rules.");
            }
        }else{
            // These flags mark an IndexDocument or ErrorDocument element whose child is absent,
            // and that case is reported as MalformedXML rather than InvalidArgument.
            if(config.isErrorDocumentExistButKey() || config.isIndexDocumentExistButSuffix() ){
                throw new BaseException("index or error document exist but all daughter node not exist", 400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            // Without RedirectAllRequestsTo an index suffix is required: "" gives "cannot be
            // blank", and null or whitespace gives "must be provided".
            if ("".equals(config.getIndexDocumentSuffix())) {
                throw new BaseException("index document exist ''", 400, "InvalidArgument","The IndexDocument Suffix cannot be blank.");
            }
            if (StringUtils.isBlank(config.getIndexDocumentSuffix())) {
                throw new BaseException("index document not exist ''", 400, "InvalidArgument","A value for IndexDocument Suffix must be provided if RedirectAllRequestsTo is empty.");
            }
            // For example, "index.html" is accepted and "a/index.html" is rejected.
            if (config.getIndexDocumentSuffix().contains("/")) {
                throw new BaseException(400, "InvalidArgument","The IndexDocument Suffix cannot contain the \"/\" character.");
            }
            if (config.getIndexDocumentSuffix().length() > 1024) {
                throw new BaseException("index document exist but to long " + config.getIndexDocumentSuffix(), 400, "InvalidArgument",getMaxmumAllowErrorMsg("home page",config.getIndexDocumentSuffix().length()));
            }
            // The error document is optional; only an empty string or more than 1024 characters is
            // rejected.
            if ("".equals(config.getErrorDocument())) {
                throw new BaseException("error document exist ''", 400, "InvalidArgument","The ErrorDocument Key cannot be blank.");
            }
            if (StringUtils.isNotBlank(config.getErrorDocument()) && config.getErrorDocument().length() > 1024) {
                throw new BaseException("error document exist but to long " + config.getErrorDocument(), 400, "InvalidArgument",getMaxmumAllowErrorMsg("error page",config.getErrorDocument().length()));
            }
            if (config.getRoutingRules() != null) {
                //RoutingRules节点存在但没有任何RoutingRule
                if(config.getRoutingRules().size() == 0 ){
                    throw new BaseException("RoutingRules exist but all daughter node not exist", 400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
                }
                for (RoutingRule routingRule : config.getRoutingRules()) {
                    if( null == routingRule.getCondition() && null == routingRule.getRedirect() ){
                        throw new BaseException("RoutingRule exist but all daughter node not exist", 400, "MalformedXML", "The XML you provided was not well-formed or did not validate against our published schema.");
                    }
                    if( null != routingRule.getCondition() ){
                        if (StringUtils.isNotBlank(routingRule.getCondition().getKeyPrefixEquals()) && routingRule.getCondition().getKeyPrefixEquals().length() > 1024) {
                            throw new BaseException("Condition KeyPrefixEquals exist but to long " + routingRule.getCondition().getKeyPrefixEquals(), 400, "InvalidArgument",
                                    getMaxmumAllowErrorMsg("prefix",routingRule.getCondition().getKeyPrefixEquals().length()));
                        }
                        if(null != routingRule.getCondition().getHttpErrorCodeReturnedEquals()){
                            try {
                                // Parse failures and out-of-range values both end in the catch
                                // below, so "abc", "200" and "418" all give the same
                                // InvalidArgument. Codes 400 to 417 and 500 to 505 pass.
                                int errorcode = Integer.parseInt(routingRule.getCondition().getHttpErrorCodeReturnedEquals());
                                if (!((400 <= errorcode && errorcode < 418) || (500 <= errorcode && errorcode < 506))) {
                                    throw new NumberFormatException("HttpErrorCodeReturnedEquals error ");
                                }
                            }catch (Exception e ){
                                throw new BaseException("HttpErrorCodeReturnedEquals "+routingRule.getCondition().getHttpErrorCodeReturnedEquals(), 400, "InvalidArgument", String.format("The provided HTTP error code (%s) is not valid. Valid codes are 4XX or 5XX.",routingRule.getCondition().getHttpErrorCodeReturnedEquals()));
                            }
                        }
                        // A Condition needs a KeyPrefixEquals element (even an empty one, since
                        // only null is tested) or a non-blank error code.
                        if (null == routingRule.getCondition().getKeyPrefixEquals() && StringUtils.isBlank(routingRule.getCondition().getHttpErrorCodeReturnedEquals())) {
                            throw new BaseException("condition exist but daughter node not exist", 400, "InvalidRequest","Condition cannot be empty. To redirect all requests without a condition, the condition element shouldn't be present.");
                        }
                    }
                    // Each rule needs a Redirect, so a rule holding only a Condition fails here.
                    if(routingRule.getRedirect() == null) {
                        throw new BaseException("Redirect not exist", 400, "InvalidArgument","Missing required key 'Redirect'.");
                    }
                    if("".equals(routingRule.getRedirect().getHostName())){
                        throw new BaseException("Redirect/HostName is ''", 400, "InvalidArgument","The HostName cannot be blank.");
                    }
                    if(StringUtils.isNotBlank(routingRule.getRedirect().getHostName()) && routingRule.getRedirect().getHostName().contains("/") ){
                        throw new BaseException("Redirect/HostName " + routingRule.getRedirect().getHostName(), 400, "InvalidArgument","The HostName cannot contain the \"/\" character.");
                    }
                    if(StringUtils.isNotBlank(routingRule.getRedirect().getHostName()) && routingRule.getRedirect().getHostName().contains(" ") ){
                        throw new BaseException("Redirect/HostName " + routingRule.getRedirect().getHostName(), 400, "InvalidArgument","The HostName cannot contain spaces.");
                    }
                    if(StringUtils.isNotBlank(routingRule.getRedirect().getHostName()) && routingRule.getRedirect().getHostName().length() > 1024) {
                        throw new BaseException("Redirect/HostName exist but to long " + routingRule.getRedirect().getHostName(), 400, "InvalidArgument", String.format(
                                        "The provided host name contains %d characters. The maximum allowed redirect page size is 1024 characters.", routingRule.getRedirect().getHostName().length()));
                    }
                    // Both replacement elements are rejected together even when they are empty.
                    if( null != routingRule.getRedirect().getReplaceKeyPrefixWith()&&  null != routingRule.getRedirect().getReplaceKeyWith()){
                        throw new BaseException("'Redirect/ReplaceKeyPrefix' 'ReplaceKey' all exist -> "+routingRule.getRedirect().getReplaceKeyPrefixWith(), 400, "InvalidRequest","You can only define ReplaceKeyPrefix or ReplaceKey but not both.");
                    }
                    if(StringUtils.isNotBlank(routingRule.getRedirect().getReplaceKeyPrefixWith()) && routingRule.getRedirect().getReplaceKeyPrefixWith().length() > 1024) {
                        throw new BaseException("Redirect/ReplaceKeyPrefixWith exist but to long " + routingRule.getRedirect().getReplaceKeyPrefixWith(), 400, "InvalidArgument", getMaxmumAllowErrorMsg("replacement",
                                routingRule.getRedirect().getReplaceKeyPrefixWith().length()));
                    }
                    if(StringUtils.isNotBlank(routingRule.getRedirect().getReplaceKeyWith()) && routingRule.getRedirect().getReplaceKeyWith().length() > 1024) {
                        throw new BaseException("Redirect/ReplaceKeyWith exist but to long " + routingRule.getRedirect().getReplaceKeyWith(), 400, "InvalidArgument", getMaxmumAllowErrorMsg("replacement",
                                routingRule.getRedirect().getReplaceKeyWith().length()));
                    }
                    // Unlike RedirectAllRequestsTo, which skips blank protocols, any non-null
                    // protocol here must be "http" or "https", so an empty string is rejected.
                    if( null != routingRule.getRedirect().getProtocol() && !routingRule.getRedirect().getProtocol().equals("http") && !routingRule.getRedirect().getProtocol().equals("https")) {
                        throw new BaseException("Redirect/getProtocol error ,because input is :" + routingRule.getRedirect().getProtocol(), 400,"InvalidArgument","Invalid protocol, protocol can be http or https. If not defined the protocol will be selected automatically.");
                    }
                }
            }
        }
    }

    /**
     * For example, ("prefix", 1500) gives "The provided prefix contains 1500 characters. The
     * maximum allowed prefix size is 1024 characters."
     */
    private static String getMaxmumAllowErrorMsg(String item, int length) {
        return String.format("The provided %s contains %d characters. The maximum allowed %s size is 1024 characters.", item, length, item);
    }
}
