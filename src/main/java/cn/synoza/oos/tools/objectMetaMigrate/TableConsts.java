package cn.synoza.oos.tools.objectMetaMigrate;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * 该类用于定义表的常量
 */
public class TableConsts {

    /**
     * version 5 表相关常量
     */
    static class ObjectMD5Table5 {
        static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
        static final byte[] COLUMN_NAME = Bytes.toBytes("v");
        static final byte[] COLUMN_VERSION = Bytes.toBytes("mv");
    }

    static class InitialTable5 {
        public static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
        public static final byte[] COLUMN_NAME = Bytes.toBytes("v");
        public static final char MIN_CHAR = '\u0000';
        public static final char MAX_CHAR = '\uffff';
    }

    /**
     * version 6 表相关常量
     */
    static class ObjectsTable6 {
        static final byte[] FAMILY_NAME = Bytes.toBytes("attributes");
        static final byte[] COLUMN_NAME = Bytes.toBytes("values");
        static final byte[] COLUMN_MV = Bytes.toBytes("mv");
    }

    static class ObjectMetaTable6 {
        static final byte[] FAMILY_NAME = Bytes.toBytes("attributes");
        static final byte[] COLUMN_NAME = Bytes.toBytes("values");
        static final byte[] COLUMN_MV = Bytes.toBytes("mv");
    }

    static class ObjectMD5Table6 {
        static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
        static final byte[] COLUMN_NAME = Bytes.toBytes("v");
        static final byte[] COLUMN_COMPLETEPART = Bytes.toBytes("completePart");
        static final byte[] COLUMN_ATIME = Bytes.toBytes("atime");
        static final byte[] COLUMN_VERSION = Bytes.toBytes("mv");
    }

    static class InitialTable6 {

        public static String TABLE_MD5_NAME = "oos-initialUploadMD5";
        public static String TABLE_META_NAME = "oos-initialUploadMeta";
        public static String TABLE_UPLOAD_NAME = "oos-initialUpload";

        public static final byte[] FAMILY_NAME = Bytes.toBytes("fy");
        public static final byte[] COLUMN_NAME = Bytes.toBytes("v");
        public static final byte[] COLUMN_PAGESIZE = Bytes.toBytes("ps");
        public static final byte[] COLUMN_COMPLETE = Bytes.toBytes("isComplete");
        public static final char MIN_CHAR = '\u0000';
        public static final char MAX_CHAR = '\uffff';
        public static String DELIMITER = "/";
    }
}
