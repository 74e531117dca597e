package cn.synoza.oos.server.conf;

import cn.synoza.common.Consts;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Settings of the management server, from the management element of $OOS_HOME/conf/oos.xml, read
 * on every call so that a change holds from the next one.
 */
public class ManagementServerConfig {
    private static XMLConfiguration conf() {
        try {
            return new XMLConfiguration(new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "oos.xml"));
        } catch (ConfigurationException e) {
            throw new IllegalStateException("Cannot read conf/oos.xml", e);
        }
    }

    /** The port the management server's HTTP listens on. */
    public static int getPort() {
        return conf().getInt("management.port", 9095);
    }

    /** The management console's application at the UIAS sign-in service, and its secret. */
    public static String getUiasAppCode() {
        return conf().getString("management.uiasAppCode", "");
    }

    public static String getUiasAppSecret() {
        return conf().getString("management.uiasAppSecret", "");
    }

    /** The hour of the day (0-23) the activity and top-N reports are rebuilt. */
    public static int getActivityScheduleTaskStartHour() {
        return conf().getInt("management.activityScheduleTaskStartHour", 2);
    }

    /** When true, the reports are not rebuilt. */
    public static boolean getActivityScheduleTaskTemporaryStop() {
        return conf().getBoolean("management.activityScheduleTaskTemporaryStop", false);
    }
}
