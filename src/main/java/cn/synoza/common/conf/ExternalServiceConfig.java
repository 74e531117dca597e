package cn.synoza.common.conf;

/**
 * Outside services the back office calls, from the externalService element of conf/oos.xml: the
 * EOP gateway in front of the UIAS sign-in service, and the access key pair it is called with.
 */
public class ExternalServiceConfig {
    public static String getEopHost() {
        return OOSConfig.conf.getString("externalService.eopHost", "127.0.0.1");
    }

    public static int getEopPort() {
        return OOSConfig.conf.getInt("externalService.eopPort", 443);
    }

    public static String getUiasEopAk() {
        return OOSConfig.conf.getString("externalService.uiasEopAk", "");
    }

    public static String getUiasEopSk() {
        return OOSConfig.conf.getString("externalService.uiasEopSk", "");
    }
}
