/*
 * Decides which request paths need login handling and holds the redirect settings used for it.
 * loadConfig reads the indexed exactMatch paths, prefixed with "/" + webpages, into the
 * PolicyLogin set, then fills Redirect with configured or default cookie names and login URLs.
 * isHandled compares a target with that set by exact string equality and, on a hit, lets the
 * caller's ResourceAccessResponseHandler write the response and returns its result; a miss returns
 * false without touching the response.
 */
package cn.synoza.oos.website;

import cn.synoza.common.BaseException;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceAccessHandler {

    static{
        // Runs before the logger field below is initialised because static initialisers run in
        // textual order, so the property is already set when LogFactory.getLog runs.
        System.setProperty("log4j.log.app", "resourceAccessHandler");
    }

    private static Log log = LogFactory.getLog(ResourceAccessHandler.class);
    
    class PolicyLogin{

        /**
         * Holds full paths already carrying the "/" + webpages prefix.
         */
        private final HashSet<String> exactMatchSet = new HashSet<>();
        
        private final Redirect redirect = new Redirect();

        public Redirect getRedirect() {
            return this.redirect;
        }

       
        @Override
        public String toString() {
            return "PolicyLogin{" + "exactMatchSet=" + exactMatchSet + ", redirect=" + redirect + '}';
        }
    }
    
    static class Redirect{
        private String loginFromCookieName;
        private String synozaLoginFrom;
        private String synozaLoginUrl;
        private String oosLoginFrom;
        private String oosLoginUrl;
        private String accountIdCookieName;
        private String loginTypeCookieName;
        private String loginTypeIAM;


        public String getLoginFromCookieName() {
            return loginFromCookieName;
        }

        public String getAccountIdCookieName() {
            return accountIdCookieName;
        }

        public String getLoginTypeCookieName() {
            return loginTypeCookieName;
        }
        
        public String getLoginTypeIAM() {
            return loginTypeIAM;
        }

        /**
         * Picks the login page from the login-from cookie value. With defaults, "oos" gives the
         * oosLoginUrl, while "portal", any other value or null gives synozaLoginUrl.
         */
        public String getRedirectUrl(String loginFrom) {
            if (synozaLoginFrom.equals(loginFrom)) {
                return synozaLoginUrl;
            } else if (oosLoginFrom.equals(loginFrom)) {
                return oosLoginUrl;
            }
            return synozaLoginUrl;
        }


        @Override
        public String toString() {
            return "Redirect{" +
                    "loginFromCookieName='" + loginFromCookieName + '\'' +
                    ", synozaLoginFrom='" + synozaLoginFrom + '\'' +
                    ", synozaLoginUrl='" + synozaLoginUrl + '\'' +
                    ", oosLoginFrom='" + oosLoginFrom + '\'' +
                    ", oosLoginUrl='" + oosLoginUrl + '\'' +
                    ", accountIdCookieName='" + accountIdCookieName + '\'' +
                    ", loginTypeCookieName='" + loginTypeCookieName + '\'' +
                    ", loginTypeIAM='" + loginTypeIAM + '\'' +
                    '}';
        }
    }
    
    private PolicyLogin policyLogin = new PolicyLogin();

    public PolicyLogin getPolicyLogin() {
        return this.policyLogin;
    }

    
    /**
     * Checks the policyLogin passed in, not this instance's field. With webpages "web" and a
     * configured path "/index.html", only the exact target "/web/index.html" matches.
     */
    public boolean isHandled(HttpServletResponse response, String target, PolicyLogin policyLogin, ResourceAccessResponseHandler responseHandler) throws IOException, BaseException {
        if(policyLogin.exactMatchSet.contains(target)){
            return responseHandler.handle(response, target, policyLogin);
        }
        return false;
    }
    
    public void loadConfig(CompositeConfiguration config, String webpages) {
        log.info("load resourceAccess Config!");
        int matchCount = 0;
        boolean hasMore =true;
        while (hasMore){
            String exactMatch = "resourceAccess.policyLogin.exactMatch.path("+matchCount+")";
            if(config.containsKey(exactMatch)){
                // Plain concatenation: webpages "site" and path "/a.html" give "/site/a.html", so
                // configured paths need their own leading slash.
                String path = "/" + webpages + config.getString(exactMatch);
                if (!policyLogin.exactMatchSet.contains(path)) {
                    policyLogin.exactMatchSet.add(path);
                }
                matchCount++;
            }else {
                hasMore = false;
            }
        }

        // Each default applies only when its key is missing, and the config must use these key
        // names exactly as spelled here.
        policyLogin.redirect.loginFromCookieName = config.getString("resourceAccess.policyLogin.redirect.cookieName", "loginFrom");
        policyLogin.redirect.synozaLoginFrom = config.getString("resourceAccess.policyLogin.redirect.synozaLogin.cookieCalue", "portal");
        policyLogin.redirect.synozaLoginUrl = config.getString("resourceAccess.policyLogin.redirect.synozaLogin.url", "https://portal.example/h5/auth/login");
        policyLogin.redirect.oosLoginFrom = config.getString("resourceAccess.policyLogin.redirect.oosLogin.cookieCalue", "oos");
        // Unlike synozaLoginUrl, the oos login URL is made site-relative with the webpages prefix,
        // giving "/web/synoza/login.html" for webpages "web" and the default.
        policyLogin.redirect.oosLoginUrl = "/" + webpages + config.getString("resourceAccess.policyLogin.redirect.oosLogin.url", "/synoza/login.html");
        policyLogin.redirect.accountIdCookieName = config.getString("resourceAccess.policyLogin.redirect.subAccountCookie.accountIdName", "x-synoza-iam-login-user-accountId");
        policyLogin.redirect.loginTypeCookieName = config.getString("resourceAccess.policyLogin.redirect.subAccountCookie.loginTypeName", "x-synoza-login-user-type");
        policyLogin.redirect.loginTypeIAM = config.getString("resourceAccess.policyLogin.redirect.subAccountCookie.loginTypeIAM", "IAM");
        log.info(policyLogin);
    }

    /**
     * The returned boolean becomes the result of isHandled.
     */
    public interface ResourceAccessResponseHandler {
        boolean handle(HttpServletResponse response, String url, PolicyLogin policyLogin) throws BaseException, IOException;
    }
}
