package cn.synoza.oos.server;

import cn.synoza.oos.common.OOSActions;

/**
 * What the server learned about one request while serving it: the action, the body it read, and
 * who is to get a management event of it.
 */
public class JettyAttributes {
    public ManageEventAttribute manageEventAttribute = new ManageEventAttribute();
    public BucketOwnerAttribute bucketOwnerAttribute = new BucketOwnerAttribute();
    public OOSActions action;
    public byte[] body;

    /** The requester, and whether its trail records management events. */
    public static class ManageEventAttribute {
        public boolean ifRecordManageEvent;
        public long reqReceiveTime;
        public String bucketName;
        public boolean anonymous;
        public long ownerId;
        public String userType;
        public String userName;
        public String principleId;
        public String userArn;
        public String accessKeyId;

        public boolean isAnonymous() {
            return anonymous;
        }
    }

    /** The owner of the bucket the request names, and whether its trail records management events. */
    public static class BucketOwnerAttribute {
        public boolean ifRecordManageEvent;
        public boolean exists;
        public long bucketOwnerId;
        public String bucketAccountId;

        public boolean bucketExists() {
            return exists;
        }
    }
}
