/*
 * Loads reverse-proxy rules from a configuration tree and answers which rule applies to a request
 * path. loadConfig walks the indexed keys proxyServer.proxy(n) and, inside each,
 * locations.location(m), and maps every location path to a pair of that Location and the Target
 * shared by its proxy. It then copies the map's keys into the locations array, which getProxy
 * scans for the first key that is a prefix of the given path, so getProxy needs loadConfig to have
 * run first. Because the keys come from a HashMap, the config order does not decide the winner
 * when several paths are prefixes of one target.
 */
package cn.synoza.oos.website;

import common.tuple.Pair;
import common.util.ConfigUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpProxy {

    private static Log log = LogFactory.getLog(HttpProxy.class);
    
    class Location{
        private String path;//location路径
        private String redirect;//location对应的替换
        
        public Location(String path,String redirect) {
            this.path = path;
            this.redirect = redirect;
        }

       
        public String getPath() {
            return path;
        }

       
        public String getRedirect() {
            return redirect;
        }


        @Override
        public String toString() {
            return "Location{" +
                    "path='" + path + '\'' +
                    ", redirect='" + redirect + '\'' +
                    '}';
        }
    }
    
    class Target{
        private String scheme;
        private String host;//被代理服务器路径
        private int port;
        private boolean enableCookie;
        
        public Target(String scheme,String host,int port,boolean enableCookie) {
            this.scheme = scheme;
            this.host = host;
            this.port = port;
            this.enableCookie = enableCookie;
        }
       
        @Override
        public String toString() {
            return "Target{" +
                    "scheme='" + scheme + '\'' +
                    ", host='" + host + '\'' +
                    ", port=" + port +
                    ", enableCookie=" + enableCookie +
                    '}';
        }

        public String getScheme() {
            return scheme;
        }


        public String getHost() {
            return host;
        }
        
        public int getPort() {
            return port;
        }
       
        public boolean isEnableCookie() {
            return enableCookie;
        }
    }
    
    /**
     * Keyed by location path; a path repeated anywhere in the config keeps only the pair put last.
     * The map is never cleared, so a second loadConfig adds to it.
     */
    private HashMap<String,Pair<Location,Target>> proxyMappings = new HashMap<>();
    
    /**
     * Snapshot of the mapping keys, rebuilt only at the end of loadConfig and null until then.
     */
    private String[] locations = null;
    
    /**
     * indexOf(...)==0 is a prefix test, so "/api/v1/x" matches a location "/api", but so does
     * "/apix". Returns null when no location is a prefix.
     */
    public Pair<Location,Target> getProxy(String target){
        for(int i=0;i<locations.length;i++){
            if(target.indexOf(locations[i])==0){
                return proxyMappings.get(locations[i]);
            }
        }
        return null;
    }
    
    public void loadConfig(CompositeConfiguration config) {
        log.info("load proxyServer Config!");
        int proxyCount = 0;
        boolean hasMoreProxy = true;
        // Reading stops at the first index without a target.scheme key, so with proxy(0), proxy(1)
        // and proxy(3) the entry proxy(3) is never read.
        while(hasMoreProxy){
            String prefProxy = "proxyServer.proxy(" + proxyCount + ")";
            if(config.containsKey(prefProxy+".target.scheme")) {
                String scheme = config.getString(prefProxy+".target.scheme");
                String host = config.getString(prefProxy+".target.host");
                // Port and enableCookie have no defaults here; Commons Configuration throws when a
                // primitive-typed key is missing.
                int port = config.getInt(prefProxy+".target.port");
                boolean enableCookie = config.getBoolean(prefProxy+".target.enableCookie");
                
                // One Target instance is shared by every location of this proxy.
                Target target = new Target(scheme,host,port,enableCookie);
                log.info(target);
                
                int locationCount = 0;
                boolean hasMoreLocation = true;
                // Same rule as the outer loop: the first index with no path key ends this proxy's
                // locations.
                while(hasMoreLocation){
                    String prefLocation = "proxyServer.proxy(" + proxyCount + ").locations.location(" + locationCount + ")";
                    if(config.containsKey(prefLocation+".path")){
                        String path = config.getString(prefLocation+".path");
                        String redirect = config.getString(prefLocation+".redirect");
                        Location location = new Location(path,redirect);
                        log.info(location);
                        proxyMappings.put(path,new Pair<>(location,target));
                        locationCount++;
                    }else{
                        hasMoreLocation = false;
                    }
                }
                proxyCount++;
            }else{
                hasMoreProxy = false;
            }
        }
        
        locations = proxyMappings.keySet().toArray(new String[0]);

    }

    /**
     * Loads OOS_HOME/conf/oos.xml and runs loadConfig, so each parsed Target and Location is
     * written to the log.
     */
    public static void main(String[] args) throws Exception{
        System.out.println(System.getenv("OOS_HOME"));
        // 读取配置文件
        File[] xmlConfs = new File[] { new File(System.getenv("OOS_HOME") + "/conf/oos.xml")};

        CompositeConfiguration config = ConfigUtils.loadXmlConfig(xmlConfs);
        
        HttpProxy httpProxy = new HttpProxy();
        httpProxy.loadConfig(config);
    }
}
