package cn.synoza.test;

/**
 * Settings the SDK samples share: the bucket their requests name (the trail's delivery bucket in
 * CloundTrailTest, the bucket whose statistics ManagementTest asks for).
 */
public class TestConfig {
    public static String bucketName = "javatest6";
}
