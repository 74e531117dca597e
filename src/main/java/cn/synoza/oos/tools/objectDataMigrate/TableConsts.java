/*
 * Column families and qualifiers of the three HBase tables this tool reads. All three share family
 * "fy" and column "v". The ostor table adds "e", the etag column used by OstorObjectUtil.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import org.apache.hadoop.hbase.util.Bytes;

public class TableConsts {

	static class OstorObjectTable {
		final static byte[] FAMILY_NAME = Bytes.toBytes("fy"); //$NON-NLS-1$
		final static byte[] COLUMN_NAME_V = Bytes.toBytes("v");
		final static byte[] COLUMN_NAME_ETAG = Bytes.toBytes("e");
	}

	static class ObjectMD5Table {
		final static byte[] FAMILY_NAME = Bytes.toBytes("fy"); //$NON-NLS-1$
		final static byte[] COLUMN_NAME = Bytes.toBytes("v");
	}

	static class UploadTable {
		final static byte[] FAMILY_NAME = Bytes.toBytes("fy"); //$NON-NLS-1$
		final static byte[] COLUMN_NAME = Bytes.toBytes("v");
	}
}
