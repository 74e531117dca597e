/*
 * Serves configured welcome pages for URL prefixes. loadConfig reads the indexed
 * specificUrlsWelcomePage.welcome(n) entries into a map from urlPrefix to Welcome, stopping at the
 * first missing index. handleWelcome takes the target's second path segment, looks it up as "/" +
 * segment, and when configured either passes the target on if it names an existing file under
 * resourceBase or rewrites it to that prefix's welcome file; the caller's handler writes the
 * response. It returns true only when a prefix matched.
 */
package cn.synoza.oos.website;

import common.util.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WelcomeHandler {
    static{
        // Set in a static block ahead of the logger field so the property exists when the logger
        // is created.
        System.setProperty("log4j.log.app", "WelcomePageHandler");
    }

    private static Log log = LogFactory.getLog(WelcomeHandler.class);
    
    class Welcome{
        private String urlPrefix;
        private String welcomeFile;
        
        public Welcome(String urlPrefix,String welcomeFile) {
            this.urlPrefix = urlPrefix;
            this.welcomeFile = welcomeFile;
        }
        
        public String getUrlPrefix() {
            return urlPrefix;
        }

        public String getWelcomeFile() {
            return welcomeFile;
        }

        @Override
        public String toString() {
            return "Welcome{" +
                    "urlPrefix='" + urlPrefix + '\'' +
                    ", welcomeFile='" + welcomeFile + '\'' +
                    '}';
        }
    }

    /**
     * Keyed by urlPrefix as written in config, which must include the leading "/" to match; a
     * repeated prefix keeps the last entry.
     */
    private HashMap<String,Welcome> welcomeMappings = new HashMap<>();

    public interface WelcomePageResponseHandler {
        void handle(HttpServletResponse response, String target) throws IOException;
    }
    
    public boolean handleWelcome(HttpServletResponse response, File resourceBase,String target,WelcomePageResponseHandler responseHandler) throws IOException{
        // "/web/app/x" splits to ["", "web", "app", "x"], giving prefix "/app"; "/web" splits to
        // ["", "web"], length 2, so it returns false. Trailing empty parts are dropped, so
        // "/web/app/" has length 3.
        String[] splitUrl = target.split("/");
        if(splitUrl.length>=3){
            String urlPrefix = "/" + splitUrl[2];
            Welcome wel = welcomeMappings.get(urlPrefix);
            if(wel != null){
                // The target is resolved under resourceBase; a directory or missing path falls
                // through to the welcome page.
                File file = new File(resourceBase,target);
                //如果是文件，则直接返回
                if(file.exists() && file.isFile()){
                    responseHandler.handle(response,target);
                }else{
                    /**
                     * 否则返回该前缀下配置的欢迎页: /{splitUrl[1]}{urlPrefix}/{welcomeFile}
                     */
                    responseHandler.handle(response, "/" + splitUrl[1] + urlPrefix + "/" + wel.welcomeFile);
                }
                return true;
            }
        }
        return false;
    }
    
    
    public void loadConfig(CompositeConfiguration config) {
        log.info("load specificUrlsWelcomePage Config!");
        int proxyCount = 0;
        boolean hasMoreProxy = true;
        while(hasMoreProxy){
            String prefProxy = "specificUrlsWelcomePage.welcome(" + proxyCount + ")";
            if(config.containsKey(prefProxy+".urlPrefix")){
                String urlPrefix = config.getString(prefProxy+".urlPrefix");
                String welcomeFile = config.getString(prefProxy+".welcomeFile");
                Welcome welcome = new Welcome(urlPrefix,welcomeFile);
                log.info(welcome);
                welcomeMappings.put(urlPrefix,welcome);
                proxyCount++;
            }else{
                hasMoreProxy = false;
            }
        }
    }
    
    /**
     * Loads OOS_HOME/conf/oos.xml and runs loadConfig, so each parsed Welcome entry is written to
     * the log.
     */
    public static void main(String[] args) throws Exception{
        System.out.println(System.getenv("OOS_HOME"));
        // 读取配置文件
        File[] xmlConfs = new File[] { new File(System.getenv("OOS_HOME") + "/conf/oos.xml")};

        CompositeConfiguration config = ConfigUtils.loadXmlConfig(xmlConfs);
        
        WelcomeHandler hander = new WelcomeHandler();
        hander.loadConfig(config);
    }

}
