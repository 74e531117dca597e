package cn.synoza.oos.tools.objectMetaMigrate;

import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.DataRegion;
import cn.synoza.oos.hbase.HBaseInitialUpload;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;
import cn.synoza.oos.server.OpObject;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.server.count.Pin;
import cn.synoza.oos.server.count.PinData;
import cn.synoza.oos.server.storage.Storage;

import common.tuple.Pair;
import org.apache.hadoop.io.MD5Hash;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class MetaUtils {
	private static final MetaClient client5 = MetaClient.getInstance();
	private static final String DELIMITER = "/";
	private static final String FAKE_STORAGE_ID = Storage
			.setStorageId(Storage.generateOstorKey());

	public static boolean isNormal(ObjectMeta objectMeta5) {
		return StringUtils.isNotEmpty(objectMeta5.storageId);
	}

	public static boolean isMultiPartUpload(ObjectMeta objectMeta5) {
		return StringUtils.isEmpty(objectMeta5.storageId);
	}

	public static boolean isCompletePart(ObjectMeta objectMeta5) {
		return "-".equals(objectMeta5.etag);
	}

	public static boolean checkAndPutObjectMeta(byte[] latestValue6,
			cn.synoza.oos.metadata.ObjectMeta objectMeta6, HConnection connection)
			throws IOException {
		try (HTableInterface md5Table = connection
				.getTable(HBaseObject.getObjectMD5TableName())) {
			if (!checkAndPutObjectMD5Table(md5Table, latestValue6, objectMeta6)) {
				return false;
			}
		}

		// 更新OBJECTS表
		putToObjectsTable(objectMeta6, connection);

		// 更新meta
		putToObjectMetaTable(objectMeta6, connection);
		return true;
	}

	public static void putToObjectMetaTable(
			cn.synoza.oos.metadata.ObjectMeta objectMeta6, HConnection connection)
			throws IOException {
		String delimiter = DELIMITER;
		try (HTableInterface metaTable = connection.getTable(HBaseObject.getMetaTableName())) {
			metaTable.setAutoFlush(true, true);
			List<byte[]> rows = objectMeta6.buildMetaRows();
			int size = rows.size();
			for (int i = 0; i < size - 1; i++) {
				byte[] row = rows.get(i);
				HBaseUtil.incrementColumnValue(metaTable, row,
						TableConsts.ObjectMetaTable6.FAMILY_NAME,
						TableConsts.ObjectMetaTable6.COLUMN_NAME, 1L);
			}
			byte[] row = rows.get(size - 1);
			if (objectMeta6.name.endsWith(delimiter)) {
				HBaseUtil.incrementColumnValue(metaTable, row,
						TableConsts.ObjectMetaTable6.FAMILY_NAME,
						TableConsts.ObjectMetaTable6.COLUMN_NAME, 1L);
			} else {
				Put put = new Put(row);
				put.add(TableConsts.ObjectMetaTable6.FAMILY_NAME,
						TableConsts.ObjectMetaTable6.COLUMN_NAME,
						objectMeta6.timestamp, objectMeta6.valueForList());
				byte[] versionValue = objectMeta6.getVersionValue();
				if (versionValue != null) {
					put.add(TableConsts.ObjectMetaTable6.FAMILY_NAME,
							TableConsts.ObjectMetaTable6.COLUMN_MV,
							objectMeta6.timestamp, versionValue);
				}
				HBaseUtil.put(metaTable, put);
			}
		}
	}

	public static void putToObjectsTable(
			cn.synoza.oos.metadata.ObjectMeta objectMeta6, HConnection connection)
			throws IOException {
		try (HTableInterface objectTable = connection
				.getTable(HBaseObject.getObjectTableName())) {
			byte[] row = objectMeta6.buildRow();
			objectTable.setAutoFlush(true, true);
			Put put = new Put(row);
			put.add(TableConsts.ObjectMetaTable6.FAMILY_NAME,
					TableConsts.ObjectMetaTable6.COLUMN_NAME,
					objectMeta6.timestamp, objectMeta6.getValue());
			byte[] versionValue = objectMeta6.getVersionValue();
			if (versionValue != null) {
				put.add(TableConsts.ObjectMetaTable6.FAMILY_NAME,
						TableConsts.ObjectMetaTable6.COLUMN_MV,
						objectMeta6.timestamp, versionValue);
			}
			HBaseUtil.put(objectTable, put);
			objectTable.flushCommits();
		}
	}

	private static boolean checkAndPutObjectMD5Table(HTableInterface md5Table,
			byte[] latestValue,
			cn.synoza.oos.metadata.ObjectMeta objectMeta6)
			throws IOException {
		md5Table.setAutoFlush(true, true);
		byte[] rowKey = objectMeta6.buildMD5Row();
		Put put = new Put(rowKey);
		put.add(TableConsts.ObjectMD5Table6.FAMILY_NAME,
				TableConsts.ObjectMD5Table6.COLUMN_NAME,
				objectMeta6.timestamp, objectMeta6.getValue());
		put.add(TableConsts.ObjectMD5Table6.FAMILY_NAME,
				TableConsts.ObjectMD5Table6.COLUMN_COMPLETEPART,
				objectMeta6.timestamp, objectMeta6.getCompletePartValue());
		byte[] versionValue = objectMeta6.getVersionValue();
		if (versionValue != null) {
			put.add(TableConsts.ObjectMD5Table6.FAMILY_NAME,
					TableConsts.ObjectMD5Table6.COLUMN_VERSION,
					objectMeta6.timestamp, versionValue);
		}
		if (objectMeta6.lastAccessTime > 0) {
			put.add(TableConsts.ObjectMD5Table6.FAMILY_NAME,
					TableConsts.ObjectMD5Table6.COLUMN_ATIME,
					objectMeta6.timestamp, Bytes.toBytes(objectMeta6.lastAccessTime));
		}

		return md5Table.checkAndPut(rowKey, TableConsts.ObjectMD5Table6.FAMILY_NAME,
				TableConsts.ObjectMD5Table6.COLUMN_NAME, latestValue, put);
	}

	public static void initialUploadInsert(
			InitialUploadMeta initialUploadMeta6, HConnection connection)
			throws Exception {
		try (HTableInterface initialMD5Table = connection
				.getTable(TableConsts.InitialTable6.TABLE_MD5_NAME)) {
			insertInitialUploadMD5(initialUploadMeta6, initialMD5Table);
		}
		try (HTableInterface initialTable = connection
				.getTable(TableConsts.InitialTable6.TABLE_UPLOAD_NAME)) {
			insertInitialUploadTable(initialUploadMeta6, initialTable);
		}
		try (HTableInterface initialMetaTable = connection
				.getTable(TableConsts.InitialTable6.TABLE_META_NAME)) {
			insertInitialUploadMeta(initialUploadMeta6, initialMetaTable);
		}
	}

	private static void insertInitialUploadMD5(
			InitialUploadMeta initialUploadMeta6, HTableInterface initialMD5Table)
			throws IOException {
		initialMD5Table.setAutoFlush(true, true); // explicitly turn on
		byte[] row = initialUploadMeta6.buildMD5Row();
		byte[] data = initialUploadMeta6.write();
		Put put = new Put(row);
		put.add(TableConsts.InitialTable6.FAMILY_NAME,
				TableConsts.InitialTable6.COLUMN_NAME,
				initialUploadMeta6.timestamp, data);
		put.add(TableConsts.InitialTable6.FAMILY_NAME,
				TableConsts.InitialTable6.COLUMN_COMPLETE,
				initialUploadMeta6.timestamp,
				Bytes.toBytes(initialUploadMeta6.isComplete));
		if (null != initialUploadMeta6.pageSize) {
			put.add(TableConsts.InitialTable6.FAMILY_NAME,
					TableConsts.InitialTable6.COLUMN_PAGESIZE,
					initialUploadMeta6.timestamp, initialUploadMeta6.pageSize);
		}
		HBaseUtil.put(initialMD5Table, put);
	}

	private static void insertInitialUploadTable(
			InitialUploadMeta initialUploadMeta6, HTableInterface initialTable)
			throws IOException {
		initialTable.setAutoFlush(true, true); // explicitly turn on
		byte[] row = initialUploadMeta6.buildRow();
		byte[] data = initialUploadMeta6.write();
		Put put = new Put(row);
		put.add(TableConsts.InitialTable6.FAMILY_NAME,
				TableConsts.InitialTable6.COLUMN_NAME,
				initialUploadMeta6.timestamp, data);
		put.add(TableConsts.InitialTable6.FAMILY_NAME,
				TableConsts.InitialTable6.COLUMN_COMPLETE,
				initialUploadMeta6.timestamp,
				Bytes.toBytes(initialUploadMeta6.isComplete));
		HBaseUtil.put(initialTable, put);
	}

	private static void insertInitialUploadMeta(
			InitialUploadMeta initialUploadMeta6, HTableInterface initialMetaTable)
			throws IOException {
		initialMetaTable.setAutoFlush(true, true); // explicitly turn on
		List<byte[]> rows = initialUploadMeta6.buildMetaRows();
		int size = rows.size();
		for (int i = 0; i < size - 1; i++) {
			byte[] row = rows.get(i);
			HBaseUtil.incrementColumnValue(initialMetaTable, row,
					TableConsts.InitialTable6.FAMILY_NAME,
					TableConsts.InitialTable6.COLUMN_NAME, 1L);
		}
		byte[] row = rows.get(size - 1);
		if (initialUploadMeta6.objectName
				.endsWith(DELIMITER)) {
			HBaseUtil.incrementColumnValue(initialMetaTable, row,
					TableConsts.InitialTable6.FAMILY_NAME,
					TableConsts.InitialTable6.COLUMN_NAME, 1L);
		} else {
			byte[] data = initialUploadMeta6.write();
			Put put = new Put(row);
			put.add(TableConsts.InitialTable6.FAMILY_NAME,
					TableConsts.InitialTable6.COLUMN_NAME,
					initialUploadMeta6.timestamp, data);
			put.add(TableConsts.InitialTable6.FAMILY_NAME,
					TableConsts.InitialTable6.COLUMN_COMPLETE,
					initialUploadMeta6.timestamp,
					Bytes.toBytes(initialUploadMeta6.isComplete));
			HBaseUtil.put(initialMetaTable, put);
		}
	}

	public static List<cn.synoza.oos.metadata.InitialUploadMeta> initialSelectAllByObjectId5(
			cn.synoza.oos.metadata.InitialUploadMeta upload, HConnection connection)
			throws IOException {
		HTableInterface table = null;
		ResultScanner scanner = null;
		List<cn.synoza.oos.metadata.InitialUploadMeta> uploads = new ArrayList<cn.synoza.oos.metadata.InitialUploadMeta>();
		byte[] startRow;
		byte[] stopRow;
		try {
			table = connection
					.getTable(HBaseInitialUpload.getTableUploadName());
			startRow = Bytes.toBytes(upload.bucketName + DELIMITER
					+ upload.objectName + '\u0000');
			stopRow = Bytes.toBytes(upload.bucketName + DELIMITER
					+ upload.objectName + '\u0000' + '\uffff');
			int num = 1000;
			scanner = HBaseUtil.getScanner(table, null, startRow, stopRow,
					TableConsts.InitialTable5.FAMILY_NAME, null, num,
					Integer.MAX_VALUE, 1);
			Result[] results;
			while ((results = scanner.next(num)).length != 0) {
				for (Result rs : results) {
					cn.synoza.oos.metadata.InitialUploadMeta u = new cn.synoza.oos.metadata.InitialUploadMeta(
							upload.bucketName, upload.objectName, null);
					String row = Bytes.toString(rs.getRow());
					u.uploadId = row.substring(row.lastIndexOf(0) + 1);
					Cell cell = rs.getColumnLatestCell(
							TableConsts.InitialTable5.FAMILY_NAME,
							TableConsts.InitialTable5.COLUMN_NAME);
					byte[] value = cell.getValue();
					u.readFields(value);
					u.timestamp = cell.getTimestamp();
					uploads.add(u);
				}
			}
		} finally {
			if (scanner != null)
				scanner.close();
			if (table != null)
				table.close();
		}
		return uploads;
	}

	public static List<InitialUploadMeta> initialSelectAllByObjectId6(
			InitialUploadMeta upload, HConnection connection) throws IOException {
		List<InitialUploadMeta> uploads = new ArrayList<InitialUploadMeta>();
		HTableInterface table = null;
		ResultScanner scanner = null;
		byte[] startRow = Bytes.toBytes(upload.metaRegion
				+ TableConsts.InitialTable6.DELIMITER + upload.bucketName
				+ TableConsts.InitialTable6.DELIMITER + upload.objectName
				+ '\u0000');
		byte[] stopRow = Bytes.toBytes(upload.metaRegion
				+ TableConsts.InitialTable6.DELIMITER + upload.bucketName
				+ TableConsts.InitialTable6.DELIMITER + upload.objectName
				+ '\u0000' + '\uffff');
		int num = 1000;
		try {
			table = connection
					.getTable(TableConsts.InitialTable6.TABLE_UPLOAD_NAME);
			scanner = cn.synoza.oos.hbase.HBaseUtil.getScanner(table, (byte[]) null, startRow, stopRow,
					TableConsts.InitialTable6.FAMILY_NAME, (byte[]) null, num,
					Integer.MAX_VALUE, 1);
			Result[] results;
			while ((results = scanner.next(num)).length != 0) {
				for (Result rs : results) {
					InitialUploadMeta u = new InitialUploadMeta(upload.metaRegion,
							upload.bucketName, upload.objectName, null, false);
					String row = Bytes.toString(rs.getRow());
					u.uploadId = row.substring(row.lastIndexOf(0) + 1);
					Cell cell = rs.getColumnLatestCell(
							TableConsts.InitialTable6.FAMILY_NAME,
							TableConsts.InitialTable6.COLUMN_NAME);
					byte[] value = cell.getValue();
					u.readFields(value);
					u.timestamp = cell.getTimestamp();
					u.isComplete = Bytes.toBoolean(rs.getValue(
							TableConsts.InitialTable6.FAMILY_NAME,
							TableConsts.InitialTable6.COLUMN_COMPLETE));
					uploads.add(u);
				}
			}
		} finally {
			if (scanner != null)
				scanner.close();
			if (table != null)
				table.close();
		}
		return uploads;
	}

	public static void copyInitialUploadMeta(
			cn.synoza.oos.metadata.InitialUploadMeta initialUploadMeta5,
			InitialUploadMeta initialUploadMeta6) {
		initialUploadMeta6.bucketName = initialUploadMeta5.bucketName;
		initialUploadMeta6.objectName = initialUploadMeta5.objectName;
		initialUploadMeta6.uploadId = initialUploadMeta5.uploadId;
		initialUploadMeta6.initiator = initialUploadMeta5.initiator;
		initialUploadMeta6.initiated = initialUploadMeta5.initiated;
		initialUploadMeta6.timestamp = initialUploadMeta5.timestamp;
		initialUploadMeta6.storageClass = initialUploadMeta5.storageClass;
		initialUploadMeta6.ostorIds = initialUploadMeta5.ostorIds;

	}

	public static InitialUploadMeta convertInitialUploadMeta(
			cn.synoza.oos.metadata.InitialUploadMeta initialUploadMeta5,
			String metaRegion, String bucketName, String objectName,
			boolean isComplete, byte[] pageSize) {
		InitialUploadMeta initialUploadMeta6 = new InitialUploadMeta(
				metaRegion, bucketName, objectName,
				initialUploadMeta5.uploadId, isComplete);
		copyInitialUploadMeta(initialUploadMeta5, initialUploadMeta6);
		initialUploadMeta6.storageClass = "STANDARD";
		initialUploadMeta6.ostorIds.clear();
		initialUploadMeta6.pageSize = pageSize;
		return initialUploadMeta6;
	}

	public static cn.synoza.oos.metadata.ObjectMeta convertMultiPartObjectMeta(
			ObjectMeta objectMeta5, boolean isComplete, long size,
			ArrayList<Integer> partNum) {
		cn.synoza.oos.metadata.ObjectMeta objectMeta6 = new cn.synoza.oos.metadata.ObjectMeta(
				objectMeta5.name, objectMeta5.bucketName,
				TaskConfig.metaRegion);
		copyObjectMeta(objectMeta5, objectMeta6);

		objectMeta6.storageClass = null;
		objectMeta6.storageClassString = "STANDARD";
		objectMeta6.ostorId = "";
		objectMeta6.storageId = "";
		objectMeta6.etag = "";
		objectMeta6.dataRegion = DataRegion.getRegion().getName();
		objectMeta6.originalDataRegion = objectMeta6.dataRegion;
		objectMeta6.ostorPageSize = 0;

		if (isComplete) {
			objectMeta6.etag = "-";
			objectMeta6.initialUploadId = String.valueOf(objectMeta5.timestamp);
			objectMeta6.size = size;
			objectMeta6.storageId = FAKE_STORAGE_ID;
			objectMeta6.partNum = partNum;
		}
		return objectMeta6;
	}

	public static void copyObjectMeta(ObjectMeta objectMeta5,
			cn.synoza.oos.metadata.ObjectMeta objectMeta6) {
		objectMeta6.name = objectMeta5.name;
		objectMeta6.bucketName = objectMeta5.bucketName;
		objectMeta6.size = objectMeta5.size;
		objectMeta6.etag = objectMeta5.etag;
		objectMeta6.lastModified = objectMeta5.lastModified;
		objectMeta6.setProperties(objectMeta5.getProperties());
		objectMeta6.cacheControl = objectMeta5.cacheControl;
		objectMeta6.contentMD5 = objectMeta5.contentMD5;
		objectMeta6.contentEncoding = objectMeta5.contentEncoding;
		objectMeta6.contentType = objectMeta5.contentType;
		objectMeta6.contentDisposition = objectMeta5.contentDisposition;
		objectMeta6.storageId = objectMeta5.storageId;
		if (objectMeta5.storageClass != null) {
			objectMeta6.storageClass = new ReplicaMode(
					objectMeta5.storageClass.ec_n,
					objectMeta5.storageClass.ec_m,
					objectMeta5.storageClass.minReplicaNum);
		}
		objectMeta6.storageClassString = objectMeta5.storageClassString;
		objectMeta6.ostorId = objectMeta5.ostorId;
		objectMeta6.ostorPageSize = objectMeta5.ostorPageSize;
		objectMeta6.timestamp = objectMeta5.timestamp;
		objectMeta6.expires = objectMeta5.expires;
		objectMeta6.websiteRedirectLocation = objectMeta5.websiteRedirectLocation;
		objectMeta6.version = objectMeta5.version;
		if (objectMeta5.versionType != null) {
			objectMeta6.versionType = cn.synoza.oos.metadata.ObjectMeta.VersionType
					.valueOf(objectMeta5.versionType.toString());
		}
	}

	public static cn.synoza.oos.metadata.ObjectMeta convertNormalObjectMeta(
			ObjectMeta objectMeta5, String metaRegion) {
		String ostorKey = cn.synoza.oos.server.storage.Storage.getStorageId(objectMeta5.storageId);
		cn.synoza.oos.metadata.ObjectMeta objectMeta6 = new cn.synoza.oos.metadata.ObjectMeta();
		objectMeta6.metaRegionName = metaRegion;

		copyObjectMeta(objectMeta5, objectMeta6);
		objectMeta6.dataRegion = DataRegion.getRegion().getName();
		objectMeta6.originalDataRegion = objectMeta6.dataRegion;
		objectMeta6.storageClassString = "STANDARD";
		objectMeta6.storageId = Storage.setStorageId(ostorKey);

		if (OOSConfig.isFromOstor5(objectMeta5.ostorId)) {
			Pair<String, cn.synoza.common.ReplicaMode> ostorIdAndMode6 = OpObject
					.getOstorIdAndMode6(ostorKey, objectMeta5.storageClass);
			String ostorId6 = ostorIdAndMode6.first();
			cn.synoza.common.ReplicaMode replicaMode5 = ostorIdAndMode6.second();
			objectMeta6.storageClass = new ReplicaMode(replicaMode5.ec_n,
					replicaMode5.ec_m, replicaMode5.minReplicaNum);
			objectMeta6.ostorId = ostorId6;
		}
		return objectMeta6;
	}

	public static cn.synoza.oos.metadata.UploadMeta converUploadMeta(
			UploadMeta upload5, String uploadId) throws IOException {
		String ostorKey = cn.synoza.oos.server.storage.Storage.getStorageId(upload5.storageId);
		cn.synoza.oos.metadata.UploadMeta upload6 = new cn.synoza.oos.metadata.UploadMeta(
				TaskConfig.metaRegion, uploadId, upload5.partNum);
		copyUploadMeta(upload5, upload6);
		upload6.pageSize = upload5.pageSize;
		upload6.storageId = Storage.setStorageId(ostorKey);

		if (OOSConfig.isFromOstor5(upload5.ostorId)) { // ostor IDs中有ostorId
			Pair<String, cn.synoza.common.ReplicaMode> ostorIdAndMode6 = OpObject
					.getOstorIdAndMode6(ostorKey,
							upload5.replicaMode);
			String ostorId6 = ostorIdAndMode6.first();
			cn.synoza.common.ReplicaMode replicaMode5 = ostorIdAndMode6.second();
			upload6.replicaMode = new ReplicaMode(replicaMode5.ec_n,
					replicaMode5.ec_m, replicaMode5.minReplicaNum);
			upload6.ostorId = ostorId6;
		}
		return upload6;
	}

	public static void copyUploadMeta(UploadMeta upload5,
			cn.synoza.oos.metadata.UploadMeta upload6) {
		upload6.initialUploadId = upload5.initialUploadId;
		upload6.partNum = upload5.partNum;
		upload6.size = upload5.size;
		upload6.etag = upload5.etag;
		upload6.lastModified = upload5.lastModified;
		upload6.storageId = upload5.storageId;
		upload6.contentMD5 = upload5.contentMD5;
		upload6.timestamp = upload5.timestamp;
		if (StringUtils.isNotEmpty(upload5.ostorId)) {
			upload6.ostorId = upload5.ostorId;
			cn.synoza.common.ReplicaMode replicaMode5 = upload5.replicaMode;
			upload6.replicaMode = new ReplicaMode(replicaMode5.ec_n,
					replicaMode5.ec_m, replicaMode5.minReplicaNum);
			upload6.pageSize = upload5.pageSize;
		}
	}

	public static boolean getReplicaMeta(UploadMeta upload5, String uploadId,
			List<ObjectMeta> objectMetas5, HConnection hConnection5)
			throws IOException {
		long timeStamp = Long.parseLong(uploadId);
		for (ObjectMeta objectMeta : objectMetas5) {
			if (objectMeta.timestamp == timeStamp && isMultiPartUpload(objectMeta)
					&& StringUtils.isNotEmpty(objectMeta.ostorId)) {
				upload5.ostorId = objectMeta.ostorId;
				upload5.replicaMode = objectMeta.storageClass;
				upload5.pageSize = objectMeta.ostorPageSize;
				return true;
			}
		}

		List<String> ostorIds5 = OOSConfig.getOstorIds5();
		String ostorKey = cn.synoza.oos.server.storage.Storage.getStorageId(upload5.storageId);
		for (String ostorId : ostorIds5) {
			OstorProxy.OstorObjectMeta ostorMeta = getOstorObject(ostorId, ostorKey,
					hConnection5);
			if (ostorMeta != null) {
				upload5.ostorId = ostorId;
				upload5.replicaMode = ostorMeta.replica;
				upload5.pageSize = ostorMeta.pageSize;
				return true;
			}
		}
		return false;
	}

	public static void increaseStorage(long ownerId, Pin pin,
			String bucketName, long size, ReplicaMode replicaMode,
			int pageSize, String dataRegion, String originalDataRegion,
			String storageClassString, long lastModified, boolean isMultiPart) {
		PinData pinData = new PinData();
		long redundantSize = Utils.getRedundantSize(size, replicaMode);
		long alinSize = Utils.getAlinSize(size, pageSize, replicaMode);
		pinData.setSize(size, redundantSize, alinSize, dataRegion,
				originalDataRegion, storageClassString, lastModified);
		if (isMultiPart)
			pinData.setIsMultipartUploadTrue();
		Utils.pinStorage(ownerId, pin, pinData, bucketName);
	}

	public static void increaseStorageByObject(
			cn.synoza.oos.metadata.ObjectMeta objV6, BucketMeta bucket)
			throws Exception {
		if (bucket.getOwnerId() != 0L) {
			long ownerId = selectOwner(bucket.getOwnerId());
			increaseStorage(ownerId, new Pin(), objV6.bucketName, objV6.size,
					objV6.storageClass, objV6.ostorPageSize,
					objV6.dataRegion, objV6.originalDataRegion,
					objV6.storageClassString, objV6.lastModified, false);
		}
	}

	public static synchronized long selectOwner(long ownerId) throws Exception {
		long ownerId2 = 0L;
		OwnerMeta ownerMeta = new OwnerMeta(ownerId);
		if (client5.ownerSelectById(ownerMeta)) {
			ownerId2 = MD5Hash.digest(ownerMeta.name).halfDigest();
		}
		return ownerId2;
	}

	public static OstorProxy.OstorObjectMeta getOstorObject(String ostorId, String ostorKey,
			HConnection connection) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseOstorObject
				.getTableName(ostorId))) {
			Result result = cn.synoza.oos.hbase.HBaseUtil
					.get(table, Bytes.toBytes(ostorKey),
							HBaseOstorObject.getFamilyName(),
							HBaseOstorObject.getColumnName());
			if (result == null || result.isEmpty()) {
				return null;
			}
			OstorProxy.OstorObjectMeta ostorObjectMeta = new OstorProxy.OstorObjectMeta(ostorKey);
			byte[] value = result.getValue(HBaseOstorObject.getFamilyName(),
					HBaseOstorObject.getColumnName());
			HBaseOstorObject.readFields(ostorObjectMeta, value, 0, value.length);
			return ostorObjectMeta;
		}
	}

	public static byte[] serializeUploads(List<UploadMeta> uploadList) throws IOException {
		ByteArrayOutputStream byteOS = new ByteArrayOutputStream(uploadList.size()*(4+8));
		DataOutputStream dos = new DataOutputStream(byteOS);
		for (UploadMeta upload : uploadList) {
			dos.writeInt(upload.partNum);
			dos.writeLong(upload.size);
		}
		return byteOS.toByteArray();
	}

	public static boolean needCheckAndPut(Long timestamp, String objectName) {
		for (Pair<Long, String> specialObject : TaskConfig.specialObjects) {
			if (timestamp.equals(specialObject.first()) && objectName.contains(specialObject.second()))
				return true;
		}
		return false;
	}
}
