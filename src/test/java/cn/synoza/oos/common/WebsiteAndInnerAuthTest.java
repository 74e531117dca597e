/*
 * Tests the static-website helpers and the inner API signature check without a servlet container.
 * A bucket's website configuration is parsed from XML into a BucketMeta. A proxy records each
 * redirect target, so one test can assert the whole redirect sequence. The refusal helper turns
 * each expected BaseException into a "status code" string to compare. The signature test builds
 * the signed text itself, signs it with HMAC-SHA256, and checks that checkSign accepts only an
 * unchanged request under the right SK.
 */
package cn.synoza.oos.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.synoza.common.BaseException;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.model.transform.BucketWebSiteXmlParser;
import cn.synoza.oos.s3model.BucketWebsiteConfiguration;
import cn.synoza.oos.s3model.RedirectRule;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

/** Static website redirects and checks by a bucket's website rules; the inner API signature check. */
public class WebsiteAndInnerAuthTest {
    /**
     * Index suffix plus two routing rules. A key prefix "old-" is rewritten to "new-". An error
     * code of 404 sends the request to another host and protocol with a fixed key. The text "404<"
     * appears only in the error-code condition, so the replace at the end of the refusal test
     * changes only that condition.
     */
    static final String WEBSITE = "<WebsiteConfiguration><IndexDocument><Suffix>index.html</Suffix></IndexDocument>"
            + "<RoutingRules>"
            + "<RoutingRule><Condition><KeyPrefixEquals>old-</KeyPrefixEquals></Condition>"
            + "<Redirect><ReplaceKeyPrefixWith>new-</ReplaceKeyPrefixWith></Redirect></RoutingRule>"
            + "<RoutingRule><Condition><HttpErrorCodeReturnedEquals>404</HttpErrorCodeReturnedEquals></Condition>"
            + "<Redirect><Protocol>https</Protocol><HostName>errors.example</HostName><ReplaceKeyWith>404.html</ReplaceKeyWith></Redirect></RoutingRule>"
            + "</RoutingRules></WebsiteConfiguration>";

    /**
     * Targets passed to sendRedirect, in call order; a call that redirects nothing adds no entry.
     */
    final List<String> redirects = new ArrayList<>();
    /**
     * Every method call on this response is ignored except sendRedirect, whose single argument is
     * recorded.
     */
    final HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("sendRedirect")) {
                    redirects.add((String) args[0]);
                }
                return null;
            });

    /**
     * A null XML leaves the bucket with no website configuration, which checkCnameAuth refuses
     * with 404 NoSuchWebsiteConfiguration.
     */
    static BucketMeta bucket(String websiteXml, int permission) throws Exception {
        BucketMeta bucket = new BucketMeta("website");
        bucket.permission = permission;
        bucket.bucketWebsiteConfiguration = websiteXml == null ? null : new BucketWebSiteXmlParser()
                .parse(new ByteArrayInputStream(websiteXml.getBytes(StandardCharsets.UTF_8)));
        return bucket;
    }

    @Test
    public void redirectsByTheBucketsRules() throws Exception {
        BucketMeta bucket = bucket(WEBSITE, BucketMeta.PERM_PUBLIC_READ);
        StaticWebsiteHostUtils.checkWebsiteConfiguration(bucket.bucketWebsiteConfiguration);
        StaticWebsiteHostUtils.checkCnameAuth(bucket, true);
        // The key "old-a.html" matches the prefix rule and becomes "new-a.html" on http under the
        // request host; the trailing slash of "site.example/" is not doubled in the recorded
        // target.
        assertTrue(StaticWebsiteHostUtils.redirect(response, bucket, "site.example/", "old-a.html"));
        // No rule matches "img/a.png" and no error code is given, so the call returns false and
        // records nothing.
        assertFalse(StaticWebsiteHostUtils.redirect(response, bucket, "site.example", "img/a.png"));
        // With no matching rule, redirectWithDefault sends the given default "/index.html" as it
        // stands, without adding host or protocol.
        assertTrue(StaticWebsiteHostUtils.redirectWithDefault(response, bucket, "site.example", "img/a.png", "/index.html"));
        // Passing "404" as the error code selects the second rule, so the protocol, host and
        // replacement key all come from that rule.
        assertTrue(StaticWebsiteHostUtils.redirect("404", response, bucket, "site.example", "img/b.png"));
        // Three entries, not four: the unmatched call in between recorded no redirect.
        assertEquals("[http://site.example/new-a.html, /index.html, https://errors.example/404.html]", redirects.toString());
    }

    /**
     * A non-null bucket is run through checkCnameAuth; otherwise only the configuration is
     * checked. If the check passes, fail throws an AssertionError, which is not a BaseException
     * and so escapes this method.
     */
    static String refusal(BucketMeta bucket, BucketWebsiteConfiguration config) {
        try {
            if (bucket != null) {
                StaticWebsiteHostUtils.checkCnameAuth(bucket, true);
            } else {
                StaticWebsiteHostUtils.checkWebsiteConfiguration(config);
            }
            fail("accepted");
        } catch (BaseException e) {
            return e.status + " " + e.code;
        }
        return null;
    }

    @Test
    public void websiteChecksRefuseWhatTheRulesForbid() throws Exception {
        assertEquals("404 NoSuchWebsiteConfiguration", refusal(bucket(null, BucketMeta.PERM_PUBLIC_READ), null));
        // The configuration is valid, yet a private bucket is refused with 403 before it can serve
        // as a website.
        assertEquals("403 AccessDenied", refusal(bucket(WEBSITE, BucketMeta.PERM_PRIVATE), null));
        BucketWebsiteConfiguration both = bucket(WEBSITE, 1).bucketWebsiteConfiguration;
        RedirectRule all = new RedirectRule();
        all.setHostName("other.example");
        // Adding redirect-all-requests to a configuration that already has an index document and
        // routing rules makes the mix invalid, so the check gives 400 InvalidArgument.
        both.setRedirectAllRequestsTo(all);
        assertEquals("400 InvalidArgument", refusal(null, both));
        // The error-code condition now reads 302 instead of 404, and checkWebsiteConfiguration
        // refuses it with 400 InvalidArgument.
        assertEquals("400 InvalidArgument", refusal(null, bucket(WEBSITE.replace("404<", "302<"), 1).bucketWebsiteConfiguration));
    }

    /** The signature a caller of the inner API sends: Base64 HMAC-SHA256 of the signed text under the SK. */
    static String signature(String text, String sk) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sk.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void innerApiSignatureIsChecked() throws Exception {
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        // The body is covered by its lowercase hex SHA-256, which the signed text carries in place
        // of the raw bytes.
        String bodyHash = Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(body));
        Map<String, String> headers = new HashMap<>();
        headers.put(CtApiHeaders.CTAPI_DATE, "20240105T000000Z");
        headers.put(CtApiHeaders.CTAPI_USER_AK, "user-ak");
        headers.put(CtApiHeaders.CTAPI_SIGNATURE_HEADERS, "ctapi-inner-date;auth-ak");
        // The signed text has one line each for host, path and query. Then comes one "name:value"
        // line per header, in the order the signature-headers list names them. The body hash
        // follows, and the inner AK is appended to it with no newline in between.
        String text = "oos.example\n/v1/bill\nmonth=202401\nctapi-inner-date:20240105T000000Z\nauth-ak:user-ak\n" + bodyHash + "inner-ak";
        headers.put(CtApiHeaders.CTAPI_SIGNATURE, signature(text, "inner-sk"));
        assertTrue(CtApiInnerAuthUtils.checkSign("oos.example", "/v1/bill", "month=202401", headers, body, "inner-ak", "inner-sk"));
        // Only the query differs from the signed one, so the recomputed signature no longer
        // matches.
        assertFalse(CtApiInnerAuthUtils.checkSign("oos.example", "/v1/bill", "month=202402", headers, body, "inner-ak", "inner-sk"));
        // The same text under another SK gives a different HMAC, so the check fails.
        assertFalse(CtApiInnerAuthUtils.checkSign("oos.example", "/v1/bill", "month=202401", headers, body, "inner-ak", "other-sk"));
        headers.remove(CtApiHeaders.CTAPI_DATE);
        // With a signed header missing, checkSign returns false rather than throwing.
        assertFalse(CtApiInnerAuthUtils.checkSign("oos.example", "/v1/bill", "month=202401", headers, body, "inner-ak", "inner-sk"));
    }
}
