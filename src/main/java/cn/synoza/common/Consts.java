package cn.synoza.common;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class Consts {
    public static final Charset CS_UTF8 = StandardCharsets.UTF_8;
    public static final String STR_UTF8 = "UTF-8";
    /** The install folder: $OOS_HOME, or the working folder when it is unset. */
    public static final String SYSTEM_ENV_OOS_HOME = System.getenv("OOS_HOME") != null
            ? System.getenv("OOS_HOME") : System.getProperty("user.dir");

    /** A minute in milliseconds. */
    public static final long ONE_MINITE = 60 * 1000L;
}
