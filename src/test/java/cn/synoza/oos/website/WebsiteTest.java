/*
 * Tests the website proxy, welcome-page, resource-access and session classes against settings read
 * once from the OOS home's conf/oos.xml, so the ports, paths and redirects asserted are the ones
 * in that file. The proxy and welcome mains run as child processes through bin/oos and are checked
 * by the text they print. Everything else runs in this JVM. The session tests drive ProxySession
 * with real sleeps against short timeouts, so their result rests on elapsed time.
 */
package cn.synoza.oos.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;

import common.tuple.Pair;
import common.util.ConfigUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The portal's website pieces over conf/oos.xml: the proxy map, welcome pages, login policy and sessions. */
public class WebsiteTest {
    /**
     * Loaded once per class and only read by the tests.
     */
    static CompositeConfiguration config;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        config = ConfigUtils.loadXmlConfig(new File[] { new File(Consts.SYSTEM_ENV_OOS_HOME, "conf/oos.xml") });
    }

    /**
     * Uses a 100m heap and merges stderr into stdout. The whole output is read before waiting, and
     * the wait is capped at one minute.
     */
    static String oos(String command) throws Exception {
        Process p = new ProcessBuilder(new File(Consts.SYSTEM_ENV_OOS_HOME, "bin/oos").getPath(), "100m", command)
                .redirectErrorStream(true).start();
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor(1, TimeUnit.MINUTES);
        return out;
    }

    /**
     * Each main is expected to print its loaded entries in their toString form: the 8089 target,
     * the /management/ location and the /docs welcome entry.
     */
    @Test
    public void mainsLoadTheProxyAndWelcomeSettings() throws Exception {
        String out = oos("cn.synoza.oos.website.HttpProxy");
        assertTrue(out, out.contains("Target{scheme='http', host='127.0.0.1', port=8089, enableCookie=false}"));
        assertTrue(out, out.contains("Location{path='/management/', redirect='/'}"));
        out = oos("cn.synoza.oos.website.WelcomeHandler");
        assertTrue(out, out.contains("Welcome{urlPrefix='/docs', welcomeFile='index.html'}"));
    }

    /**
     * getProxy returns a location and target pair for a request path. /oos-api/... gets port 8089
     * with redirect /, and /management/... gets port 9095 with cookies on. /site/oos-api/ gets
     * null because it does not start with a configured prefix.
     */
    @Test
    public void proxyMapsEachPrefixToItsBackend() {
        HttpProxy proxy = new HttpProxy();
        proxy.loadConfig(config);
        Pair<HttpProxy.Location, HttpProxy.Target> api = proxy.getProxy("/oos-api/bucket/key");
        assertEquals("/", api.first().getRedirect());
        assertEquals(8089, api.second().getPort());
        Pair<HttpProxy.Location, HttpProxy.Target> management = proxy.getProxy("/management/users");
        assertEquals("/management/", management.first().getPath());
        assertEquals(9095, management.second().getPort());
        assertTrue(management.second().isEnableCookie());
        assertNull(proxy.getProxy("/site/oos-api/"));
    }

    /**
     * Files live under site/docs in the temporary root. An existing file is served as is. The
     * folder and a missing file under it both fall back to index.html. A path outside docs is not
     * handled and records nothing.
     */
    @Test
    public void welcomePageForFoldersAndMissingFiles() throws Exception {
        WelcomeHandler welcome = new WelcomeHandler();
        welcome.loadConfig(config);
        File site = dir.newFolder("site", "docs");
        new File(site, "a.html").createNewFile();
        List<String> served = new ArrayList<>();
        assertTrue(welcome.handleWelcome(null, dir.getRoot(), "/site/docs/a.html", (resp, target) -> served.add(target)));
        assertTrue(welcome.handleWelcome(null, dir.getRoot(), "/site/docs/", (resp, target) -> served.add(target)));
        assertTrue(welcome.handleWelcome(null, dir.getRoot(), "/site/docs/b/c.html", (resp, target) -> served.add(target)));
        assertFalse(welcome.handleWelcome(null, dir.getRoot(), "/site/other/", (resp, target) -> served.add(target)));
        assertEquals("[/site/docs/a.html, /site/docs/index.html, /site/docs/index.html]", served.toString());
    }

    /**
     * Policies are loaded for the site prefix. Only the exact path /site/synoza/console.html
     * matches; the trailing-slash form and the form without the prefix do not, so the login
     * redirect is recorded once.
     */
    @Test
    public void loginPolicyHandlesOnlyItsExactPaths() throws Exception {
        ResourceAccessHandler access = new ResourceAccessHandler();
        access.loadConfig(config, "site");
        List<String> redirects = new ArrayList<>();
        // Records the redirect URL built for oos and the login-from cookie name of the matched
        // policy.
        ResourceAccessHandler.ResourceAccessResponseHandler toLogin = (resp, url, policy) ->
                redirects.add(policy.getRedirect().getRedirectUrl("oos") + " " + policy.getRedirect().getLoginFromCookieName());
        assertTrue(access.isHandled(null, "/site/synoza/console.html", access.getPolicyLogin(), toLogin));
        assertFalse(access.isHandled(null, "/site/synoza/console.html/", access.getPolicyLogin(), toLogin));
        assertFalse(access.isHandled(null, "/synoza/console.html", access.getPolicyLogin(), toLogin));
        assertEquals("[/site/synoza/login.html loginFrom]", redirects.toString());
        assertEquals("https://portal.example/h5/auth/login", access.getPolicyLogin().getRedirect().getRedirectUrl("portal"));
    }

    /**
     * Exposes newUserLogin with a fixed address and the current time, so a test can log an account
     * in.
     */
    static class Logins extends LoginManage {
        void login(String account, boolean allowSimultaneous) {
            newUserLogin(account, allowSimultaneous, "127.0.0.1", System.currentTimeMillis());
        }
    }

    /**
     * Expects get to throw a BaseException with status 403 and returns its error code. The
     * AssertionError from fail is not a BaseException, so it passes through the catch.
     */
    static String code(ProxySession<String, String> sessions, String key) {
        try {
            sessions.get(key);
            fail("no error for " + key);
            return null;
        } catch (BaseException e) {
            assertEquals(403, e.status);
            return e.code;
        }
    }

    /**
     * With a 1000 ms idle timeout, short has its own 100 ms and times out by the 200 ms sleep,
     * while getAndUpdate refreshes idle at that point. kept and other are both mapped to acct. A
     * login that allows simultaneous sessions leaves them usable, and one that does not makes both
     * refuse. About 500 ms later idle still answers. After a further 1100 ms, idle and other have
     * expired, and get returns null rather than an error.
     */
    @Test
    public void sessionsExpireAndAreInvalidatedByAnotherLogin() throws Exception {
        Logins logins = new Logins();
        ProxySession<String, String> sessions = new ProxySession<>(logins, 1000, null);
        sessions.update("idle", "a");
        sessions.update("short", "b", 100);
        sessions.update("kept", "c");
        sessions.addSessionMapping("acct", "kept");
        sessions.update("other", "d");
        sessions.addSessionMapping("acct", "other");
        Thread.sleep(200);
        assertEquals("SessionTimeout", code(sessions, "short"));
        assertEquals("a", sessions.getAndUpdate("idle"));
        logins.login("acct", true);
        assertEquals("c", sessions.get("kept"));
        logins.login("acct", false);
        assertEquals("ForbiddenSimultaneousLogin", code(sessions, "kept"));
        assertEquals("ForbiddenSimultaneousLogin", code(sessions, "other"));
        // remove still hands back the value of a session that was refused for simultaneous login.
        assertEquals("c", sessions.remove("kept"));
        Thread.sleep(300);
        assertEquals("a", sessions.get("idle"));
        Thread.sleep(1100);
        assertNull(sessions.get("idle"));
        assertNull(sessions.get("other"));
    }

    /**
     * With a 100 ms timeout, both sessions, mapped and unmapped, reach the handler within 500 ms.
     * The list is synchronized for handler calls from other threads and is sorted because the
     * order of those calls is not fixed.
     */
    @Test
    public void timedOutSessionsReachTheCallersHandler() throws Exception {
        List<String> ended = Collections.synchronizedList(new ArrayList<>());
        ProxySession<String, String> sessions = new ProxySession<>(new Logins(), 100, e -> ended.add(e.getKey()));
        sessions.update("a", "1");
        sessions.update("b", "2");
        sessions.addSessionMapping("acct", "a");
        Thread.sleep(500);
        Collections.sort(ended);
        assertEquals("[a, b]", ended.toString());
    }
}
