package cn.synoza.oos.s3model;

/**
 * A bucket's object lock: whether it is enabled and the default retention of new objects.
 */
public class ObjectLockConfiguration {
    public String objectLockEnabled;
    public ObjectLockRule rule;

    public static class ObjectLockRule {
        public DefaultRetention defaultRetention;
    }

    /** Mode, with Days or Years; an unset one is null. */
    public static class DefaultRetention {
        public Integer days;
        public Integer years;
        public String mode;
    }

    public enum ObjectLockStatus {
        Enabled, Disabled;

        public static boolean isValidName(String name) {
            for (ObjectLockStatus status : values()) {
                if (status.name().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    public enum ObjectLockRetentionMode {
        GOVERNANCE, COMPLIANCE;

        public static boolean isValidName(String name) {
            for (ObjectLockRetentionMode mode : values()) {
                if (mode.name().equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
