/*
 * Gives the rest of the service one place to reach its HBase metadata: three lazily created
 * clients hold separate connections to the global, region and oos clusters, and per-table methods
 * hand a table handle to the HBase helper class for that table. Object and initial-upload metadata
 * each span three tables, which are written in a fixed order with the MD5 table first. A failure
 * partway through such a write leaves the earlier tables changed and the later ones untouched. The
 * isBusy methods ask MetadataLatencyMonitor about the same rows those writes touch. Conditional
 * updates pass the helper's boolean back, and the caller decides what false means.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.conf.RegionHHZConfig;
import cn.synoza.oos.metadata.AccelerateMeta;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.CdnVendorMeta;
import cn.synoza.oos.metadata.CloudTrailMeta;
import cn.synoza.oos.metadata.DailySpaceMeta;
import cn.synoza.oos.metadata.IamChangeEvent;
import cn.synoza.oos.metadata.IllegalMeta;
import cn.synoza.oos.metadata.IllegalStaticsMeta;
import cn.synoza.oos.metadata.GlobalOrderBill;
import cn.synoza.oos.metadata.LifecycleWhiteListMeta;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.LifecycleProgress;
import cn.synoza.oos.metadata.LivePlusRecordMeta;
import cn.synoza.oos.metadata.ManageEventMeta;
import cn.synoza.oos.metadata.ManagerLogMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.NoNetIPMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.OwnerWhiteList;
import cn.synoza.oos.metadata.PicHistoryMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;
import cn.synoza.oos.metadata.ResManagerUser;
import cn.synoza.oos.metadata.RoleMeta;
import cn.synoza.oos.metadata.TokenMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.metadata.UserToRoleMeta;
import cn.synoza.oos.metadata.UserToTagMeta;
import cn.synoza.oos.metadata.UserTypeMeta;
import cn.synoza.oos.metadata.VSNTagMeta;
import cn.synoza.oos.metadata.WhiteListMeta;

import com.amazonaws.services.s3.model.ObjectListing;

import common.tuple.Pair;
import common.tuple.Triple;
import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;

/**
 * Facade over HBase. Each method borrows a table from this client's connection for
 * one call and closes it in a finally block; the connection itself stays open. The order in which
 * tables are touched is fixed here, while row building is left to the HBase helper classes.
 */
public class HBaseClient {
	/**
	 * Shared by every method and set once by the factory method that created this client.
	 */
	private HConnection connection;
	/**
	 * Each static client stays null until its factory method first succeeds, and a failed creation
	 * resets it to null, so the next call tries to connect again.
	 */
	private static HBaseClient globalClient;
	private static HBaseClient regionClient;
	private static HBaseClient oosClient;
	/**
	 * Only batchDeleteObjects logs; every other method lets its exceptions propagate.
	 */
	private static Log log = LogFactory.getLog(HBaseClient.class);

	/**
	 * Private, so instances only come from getGlobalClient and getRegionClient.
	 */
	private HBaseClient() {

	}	
	
	/**
	 * Lazily creates one client bound to the global configuration. The method is synchronized, so
	 * concurrent first calls share a single instance and connection. A connection failure is
	 * rethrown unchecked with the IOException as its cause.
	 */
	static synchronized HBaseClient getGlobalClient() {
		if (globalClient == null) {
			globalClient = new HBaseClient();
			try {
				// 公共配置
				globalClient.connection =
						HBaseConnectionManager.createConnection(GlobalHHZConfig.getConfig());
			} catch (IOException e) {
				// Resetting the half-built client matters, because otherwise every later call
				// would get back an instance whose connection is null.
				globalClient = null;
				throw new RuntimeException(
						"Create global connection to hbase failed.", e);
			}
		}
		// Later calls get this same instance without reconnecting, so every caller of the global
		// client shares one connection.
		return globalClient;
	}

	/**
	 * Same as getGlobalClient but bound to the region configuration, with its own separate
	 * connection.
	 */
	static synchronized HBaseClient getRegionClient() {
		if (regionClient == null) {
			regionClient = new HBaseClient();
			try {
				// 与region相关配置
				regionClient.connection =
						HBaseConnectionManager.createConnection(RegionHHZConfig.getConfig());
			} catch (IOException e) {
				// Same reset as in the global factory, so a failed region connection is retried on
				// the next call instead of being cached.
				regionClient = null;
				throw new RuntimeException(
						"Create region connection to hbase failed.", e);
			}
		}
		return regionClient;
	}

	/**
	 * The single-cluster client the operations commands use: the oos cluster, whose tables they
	 * also reach directly through OosHHZConfig.
	 */
	public static synchronized HBaseClient getInstance() {
		// Built like the global and region clients but against OosHHZConfig. It is public, while
		// the other two factories are package-private.
		if (oosClient == null) {
			oosClient = new HBaseClient();
			try {
				oosClient.connection = HBaseConnectionManager.createConnection(OosHHZConfig.getConfig());
			} catch (IOException e) {
				// Reset for the same reason as the other two factories: a client must never be
				// cached with a null connection.
				oosClient = null;
				throw new RuntimeException("Create oos connection to hbase failed.", e);
			}
		}
		return oosClient;
	}

	/**
	 * Checks the MD5 table, then the object table, then the meta table, and returns true at the
	 * first busy row, so later tables are not checked. For the meta table only the last row from
	 * buildMetaRows is checked. When that list is empty the meta table is skipped and only the
	 * first two tables count.
	 */
	public boolean isBusy(ObjectMeta objMeta, int requestLimit) {	
		// The rows are built from the ObjectMeta, so it must already carry what buildMD5Row,
		// buildRow and buildMetaRows need. requestLimit goes unchanged to every probe, and how it
		// is compared is up to MetadataLatencyMonitor.
		if(MetadataLatencyMonitor.isBusy(connection,
				TableName.valueOf(HBaseObject.getObjectMD5TableName()) , objMeta.buildMD5Row(), requestLimit))
		{
			return true;
		}
		if(MetadataLatencyMonitor.isBusy(connection,
				TableName.valueOf(HBaseObject.getObjectTableName()), objMeta.buildRow(), requestLimit))
		{
			return true;
		}
		List<byte[]> metaRows = objMeta.buildMetaRows();
		if(metaRows.size() > 0)
		{
			if(MetadataLatencyMonitor.isBusy(connection,
					TableName.valueOf(HBaseObject.getMetaTableName()),metaRows.get(metaRows.size() - 1), requestLimit))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Writes the MD5 table first, then the object table, then the meta table. The object and meta
	 * tables are opened only after the MD5 insert returns, so if that insert throws they stay null
	 * and the finally block skips them. Nothing is rolled back: if a later insert throws, rows
	 * already written to earlier tables stay in place.
	 */
	public void objectInsert(ObjectMeta objMeta) throws IOException {
		// The MD5 handle is taken before the try, so if getTable throws, no table is open yet and
		// there is nothing to close.
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());

		HTableInterface objectTable = null, metaTable = null;
		try {
			// objectSelect reads only this table, so what it reports depends on this write alone
			// and not on the object and meta writes after it.
			HBaseObject.ObjectsMD5.insert(objectMD5Table, objMeta);
			objectTable = connection.getTable(HBaseObject.getObjectTableName());
			// The meta table is opened before the object insert runs. If opening it throws, the
			// MD5 row is already written and neither of the other rows is.
			metaTable = connection.getTable(HBaseObject.getMetaTableName());
			HBaseObject.Objects.insert(objectTable, objMeta);
			HBaseObject.Meta.insert(metaTable, objMeta);
		} finally {
			// The nested finally blocks close every opened table even when an earlier close
			// throws. An exception thrown from a finally block replaces the one already pending,
			// so the caller sees the last failure.
			try {
				objectMD5Table.close();
			} finally {
				try {
					if (objectTable != null)
						objectTable.close();
				} finally {
					if (metaTable != null)
						metaTable.close();
				}
			}
		}
	}

	/**
	 * Updates the three tables in the same order as objectInsert, passing fromOstorId to each, and
	 * returns false at the first table that reports false. After a false return, earlier tables
	 * are already updated and later ones are untouched. The boolean does not say which table
	 * refused.
	 */
	public boolean objectUpdateOstorId(ObjectMeta objMeta, String fromOstorId) throws IOException
	{
		HTableInterface objectMD5Table = connection.getTable(HBaseObject.getObjectMD5TableName());

		HTableInterface objectTable = null, metaTable = null;
		try {
			
			// All three helpers get the same objMeta and fromOstorId, so each table's row is
			// matched against the same old id.
			boolean retMd5 = HBaseObject.ObjectsMD5.updateOstorId(objectMD5Table, objMeta, fromOstorId);
			
			// Returning here means the object and meta tables were never opened, so the finally
			// block must allow null handles.
			if (!retMd5) {
				return false;
			}
			
			objectTable = connection.getTable(HBaseObject.getObjectTableName());
			metaTable = connection.getTable(HBaseObject.getMetaTableName());
			
			boolean retObjects = HBaseObject.Objects.updateOstorId(objectTable, objMeta, fromOstorId);
			
			if (!retObjects) {
				return false;
			}
			
			// The meta table's answer becomes the method's result, so true means that all three
			// tables accepted the change.
			return HBaseObject.Meta.updateOstorId(metaTable, objMeta, fromOstorId);
			
		} finally {
			try {
				objectMD5Table.close();
			} finally {
				try {
					if (objectTable != null)
						objectTable.close();
				} finally {
					if (metaTable != null)
						metaTable.close();
				}
			}
		}	
	}

	/**
	 * Reads only the MD5 table; the object and meta tables are not consulted.
	 */
	public boolean objectSelect(ObjectMeta object) throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		try {
			// The helper's boolean is passed back unchanged; the object and meta tables play no
			// part in it.
			return HBaseObject.ObjectsMD5.select(objectMD5Table, object);
		} finally {
			objectMD5Table.close();
		}
	}

	/**
	 * Also reads only the MD5 table; the version filtering is done by selectVersionOrLess.
	 */
	public boolean objectSelectVersionOrLess(ObjectMeta object)
			throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		try {
			// The version bound is taken from the given object by the helper; this method adds
			// nothing to it.
			return HBaseObject.ObjectsMD5.selectVersionOrLess(objectMD5Table,
					object);
		} finally {
			objectMD5Table.close();
		}
	}

	/**
	 * Passes 9223372036854775797, ten below Long.MAX_VALUE, as the upper version bound, so every
	 * stored version up to that value is returned in one list.
	 */
	public List<ObjectMeta> objectSelectAllVersion(ObjectMeta object)
			throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		try {
			// The row comes from buildMD5Row while the region, bucket and name are also passed
			// separately, so the object must carry all four and they must agree.
			return HBaseObject.ObjectsMD5.selectVersionAndLess(objectMD5Table,
					object.buildMD5Row(), object.metaRegionName,
					object.bucketName, object.name, 9223372036854775797L);
		} finally {
			objectMD5Table.close();
		}
	}

	/**
	 * Both timestamps go through unchecked; a start after the end is not rejected here.
	 */
	public List<ObjectMeta> objectSelectRangeVersion(ObjectMeta object,
			long versionTimestampStart, long versionTimestampEnd)
			throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		try {
			// Both bounds reach the helper as given; whether each end is inclusive is decided
			// there.
			return HBaseObject.ObjectsMD5.selectVersionRange(objectMD5Table,
					object.buildMD5Row(), object.metaRegionName,
					object.bucketName, object.name, versionTimestampStart,
					versionTimestampEnd);
		} finally {
			objectMD5Table.close();
		}
	}

	/**
	 * Same order as objectInsert: MD5, object, then meta. A failure partway leaves the earlier
	 * tables updated.
	 */
	public void objectUpdate(ObjectMeta objMeta) throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		HTableInterface objectTable = null, metaTable = null;
		try {
			// If this update throws, the object and meta tables are never opened and keep their
			// old rows.
			HBaseObject.ObjectsMD5.update(objectMD5Table, objMeta);
			objectTable = connection.getTable(HBaseObject.getObjectTableName());
			// A failure opening either of these leaves only the MD5 row updated.
			metaTable = connection.getTable(HBaseObject.getMetaTableName());
			HBaseObject.Objects.update(objectTable, objMeta);
			HBaseObject.Meta.update(metaTable, objMeta);
		} finally {
			try {
				objectMD5Table.close();
			} finally {
				try {
					if (objectTable != null)
						objectTable.close();
				} finally {
					if (metaTable != null)
						metaTable.close();
				}
			}
		}
	}

	/**
	 * Deletes from the MD5 table first. If that throws, the object and meta rows are left in place
	 * and those tables are never opened.
	 */
	public void objectDelete(ObjectMeta objMeta) throws IOException {
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		HTableInterface objectTable = null, metaTable = null;
		try {
			// The MD5 row goes first. If the object or meta delete below throws, their rows stay
			// for an object whose MD5 row is already gone.
			HBaseObject.ObjectsMD5.delete(objectMD5Table, objMeta);
			objectTable = connection.getTable(HBaseObject.getObjectTableName());
			metaTable = connection.getTable(HBaseObject.getMetaTableName());
			HBaseObject.Objects.delete(objectTable, objMeta);
			HBaseObject.Meta.delete(metaTable, objMeta);
		} finally {
			try {
				objectMD5Table.close();
			} finally {
				try {
					if (objectTable != null)
						objectTable.close();
				} finally {
					if (metaTable != null)
						metaTable.close();
				}
			}
		}
	}

	/**
	 * Unlike objectDelete, this deletes from the meta table first, one object at a time, then
	 * batch-deletes from the object table and last from the MD5 table. Each step catches and logs
	 * its own exception, so a failure in one table or for one object does not stop the others.
	 * Callers only see exceptions raised while the tables are being opened or closed.
	 */
	public void batchDeleteObjects(List<ObjectMeta> objects) throws IOException {
		// All three handles are opened before any delete, in the order meta, MD5, object.
		// objectDelete instead opens two of them only after its MD5 delete.
		HTableInterface metaTable = connection.getTable(HBaseObject
				.getMetaTableName());
		HTableInterface objectMD5Table = connection.getTable(HBaseObject
				.getObjectMD5TableName());
		HTableInterface objectTable = connection.getTable(HBaseObject
				.getObjectTableName());
		try {
		// A failed meta delete for one object is logged, and the loop moves on to the next object.
		for(ObjectMeta object:objects){
			try{
				HBaseObject.Meta.delete(metaTable, object);	
			}catch (Exception e) {
				log.error(e.getMessage(),e);  
			}
			
		}
		try{
			// The whole list goes to the object table in one batch call. If that call throws, it
			// is logged and the MD5 batch below still runs.
			HBaseObject.Objects.batchDelete(objectTable, objects);	
		}catch (Exception e) {
			log.error(e.getMessage(),e);  
		}
		try{
			// The MD5 rows go last. If only this batch fails, the MD5 rows remain for objects
			// whose meta and object rows were removed above.
			HBaseObject.ObjectsMD5.batchDelete(objectMD5Table, objects);	
		}catch (Exception e) {
			log.error(e.getMessage(),e);  
		}
		} finally {
			try {
				// Closed in opening order: meta, MD5, then object. The nested finally blocks still
				// close the later handles if an earlier close throws.
				metaTable.close();
			} finally {
				try {
					objectMD5Table.close();
				} finally {
					objectTable.close();
				}
			}
		}
	}

	/**
	 * Asks for at most one key with no prefix and no marker; a single key is enough to prove the
	 * bucket is not empty.
	 */
	public boolean bucketIsEmpty(String metaRegionName, String bucketName)
			throws IOException {
		// Any single key under the bucket in the object table makes the list non-empty. The meta
		// table is not consulted.
		List<String> list=hbaseObjectListNames(metaRegionName, bucketName, null,
				null, 1);
		return list.isEmpty();
	}

	// hbase versioned object
	private List<String> hbaseObjectListNames(String metaRegionName,
			String bucketName, String prefix, String marker, int maxKeys)
			throws IOException {
		// Reads the object table without a delimiter, so the keys come back flat, with no grouping
		// into common prefixes.
		HTableInterface table = connection.getTable(HBaseObject
				.getObjectTableName());
		try {
			return HBaseObject.Objects.listKeys(table, metaRegionName, bucketName,
					prefix, marker, maxKeys);
		} finally {
			table.close();
		}
	}

	/**
	 * The returned listing always carries the request values: bucket, prefix, marker, max keys and
	 * delimiter. A null or empty delimiter lists from the object table without grouping. "/" lists
	 * from the meta table grouped on "/". Any other delimiter returns the listing with only those
	 * request fields set and no entries.
	 */
	public ObjectListing objectList(String metaRegionName, String bucketName,
			String prefix, String marker, String delimiter, int maxKeys)
			throws IOException {

		ObjectListing objList = new ObjectListing();
		objList.setBucketName(bucketName);
		objList.setPrefix(prefix);
		objList.setMarker(marker);
		objList.setMaxKeys(maxKeys);
		objList.setDelimiter(delimiter);

		// Both null and "" mean no delimiter. In that case the object-table helper fills objList
		// in place, and the listing is returned afterwards.
		if (delimiter == null || delimiter.length() == 0) {

			HTableInterface table = connection.getTable(HBaseObject
					.getObjectTableName());
			try {
				HBaseObject.Objects.list(table, metaRegionName, bucketName,
						prefix, marker, maxKeys, objList);
			} finally {
				table.close();
			}
		} else if (delimiter.equals("/")) {
			// The meta-table helper receives the literal "/", so its grouping is always on that
			// character.
			HTableInterface table = connection.getTable(HBaseObject
					.getMetaTableName());
			try {
				HBaseObject.Meta.list(table, metaRegionName, bucketName,
						prefix, marker, "/", maxKeys, objList);
			} finally {
				table.close();
			}
		}
		return objList;
	}
	
	/**
	 * The listing of the local meta region.
	 */
	public ObjectListing objectList(String bucketName, String prefix, String marker, String delimiter,
			int maxKeys) throws IOException {
		// The region comes from MetaRegion.getRegion(), so listing another region's bucket needs
		// the overload that takes metaRegionName.
		return objectList(MetaRegion.getRegion().getName(), bucketName, prefix, marker, delimiter, maxKeys);
	}

	/**
	 * Lists object-table keys between the two markers. Whether each marker is inclusive, and how
	 * maxKeys caps the list, are decided by HBaseObject.Objects.listRangeKeys.
	 */
	public List<ObjectMeta> listRangeKeys(String metaRegionName,
			String bucketName, String startMarker, String endMarker, int maxKeys)
			throws IOException {
		HTableInterface table = connection.getTable(HBaseObject
				.getObjectTableName());
		try {
			return HBaseObject.Objects.listRangeKeys(table, metaRegionName, bucketName,
					startMarker, endMarker, maxKeys);
		} finally {
			table.close();
		}
	}

	/**
	 * The delimiter parameter is not passed on, so the result is always a flat read of the object
	 * table. The Triple is built by the helper and returned unchanged.
	 */
	public Triple<String, Boolean, List<ObjectMeta>> listObjectMeta(String metaRegionName,
            String bucketName, String prefix, String marker, String delimiter,
            int maxKeys) throws IOException {
	
		Triple<String, Boolean, List<ObjectMeta>> triple = null;
		HTableInterface table = connection.getTable(HBaseObject.getObjectTableName());
		try {
			triple = HBaseObject.Objects.list(table, metaRegionName, bucketName, prefix, marker, maxKeys);
		} finally {
			table.close();
		}
		return triple;
	}
	
	/**
	 * Same table and arguments as the overload above, plus a minStamp to maxStamp window. Here too
	 * the delimiter is not passed on, and the helper returns a list of lists.
	 */
	public List<List<ObjectMeta>>	listObjectMeta(String metaRegionName,
            String bucketName, String prefix, String marker, String delimiter,
            int maxKeys,long minStamp,long maxStamp) throws IOException {
		List<List<ObjectMeta>> triple = null;
		HTableInterface table = connection.getTable(HBaseObject.getObjectTableName());
		try {
			triple = HBaseObject.Objects.list(table, metaRegionName, bucketName, prefix, marker, maxKeys,minStamp,maxStamp);
		} finally {
			table.close();
		}
		return triple;
		
	}
	
	/**
	 * The helper's boolean is passed back unchanged, so the caller learns the insert's outcome
	 * only from HBaseAkSk.insert.
	 */
	public boolean akskInsert(AkSkMeta aksk) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			return HBaseAkSk.insert(htable, aksk);
		}finally{
			htable.close();
		}
	}

	/**
	 * The same select as hbaseAkskSelect, open to callers outside this package.
	 */
	public boolean akskSelect(AkSkMeta aksk) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			return HBaseAkSk.select(htable, aksk);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * Package-private twin of akskSelect: same table, same select call.
	 */
	boolean hbaseAkskSelect(AkSkMeta asKey) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			return HBaseAkSk.select(htable,asKey);
		}finally{
			htable.close();
		}
	}

	/**
	 * Only ownerId is taken from asKey; the other fields are ignored here.
	 */
	public List<AkSkMeta> akskSelectAll(AkSkMeta asKey, String marker,
			int maxItems) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			// maxItems caps the page and marker resumes it. getAvailableAk in Utils passes a null
			// marker and 100, so it sees only that first page.
			return HBaseAkSk.selectAll(htable,asKey.ownerId,marker,maxItems);
		}finally{
			htable.close();
		}
	}


	/**
	 * All keys go to one helper call on one handle, so the lookup of the whole list shares a
	 * single table open.
	 */
	public List<AkSkMeta> akskList(List<String> keys) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			return HBaseAkSk.list(htable, keys);
		}finally{
			htable.close();
		}
	}

	/**
	 * The given meta goes to the helper as is; the boolean is the helper's.
	 */
	public boolean akskSelectPrimaryKeyByOwnerId(AkSkMeta asKey) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			return HBaseAkSk.selectOnePrimaryKeyByOwnerId(htable,asKey);
		}finally{
			htable.close();
		}
	}

	/**
	 * The count is requested with 3 as its last argument. A count above one means the owner has
	 * more than one primary key, so the key is not unique. Otherwise the owner's single primary
	 * key is loaded into a fresh AkSkMeta and compared with the given access key.
	 */
	public boolean akskIsUniquePrimaryKey(AkSkMeta asKey) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			int n=HBaseAkSk.selectPrimayKeyCount(htable, asKey, 3);
			if(n>1)
				return false;
			
			// This check runs only when assertions are enabled; without them a zero count goes on
			// to the lookup below.
			assert n!=0;
			
			// A fresh meta holding only the owner id receives what the lookup loads, so the
			// caller's asKey is not overwritten.
			AkSkMeta aksk=new AkSkMeta(asKey.ownerId);
			HBaseAkSk.selectOnePrimaryKeyByOwnerId(htable, aksk);
			// Case-sensitive comparison: unique only when the loaded primary key is exactly the
			// access key passed in.
			if(aksk.accessKey.equals(asKey.accessKey))
				return true;
			else
				return false;
			
		}finally{
			htable.close();
		}
	}

	/**
	 * The key goes straight to HBaseAkSk.delete; what identifies the row is decided there.
	 */
	public void akskDelete(AkSkMeta key) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			HBaseAkSk.delete(htable, key);
		}finally{
			htable.close();
		}	
	}

	/**
	 * A single helper call on one handle; no read-before-write is done here.
	 */
	public void akskUpdate(AkSkMeta asKey) throws IOException {
		HTableInterface htable=connection.getTable(HBaseAkSk.getTableName());
		try{
			HBaseAkSk.update(htable, asKey);
		}finally{
			htable.close();
		}
	}

	/**
	 * STS tokens use their own table through HBaseTokenMeta. Insert and delete return nothing, so
	 * they report failure only by throwing IOException.
	 */
	public void stsTokenInsert(TokenMeta tokenMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseTokenMeta.getTableName());
		try{
			HBaseTokenMeta.insert(htable, tokenMeta);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The helper's boolean is returned unchanged.
	 */
	public boolean stsTokenSelect(TokenMeta tokenMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseTokenMeta.getTableName());
		try{
			return HBaseTokenMeta.select(htable, tokenMeta);
		}finally{
			htable.close();
		}
	}

	public void stsTokenDelete(TokenMeta tokenMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseTokenMeta.getTableName());
		try{
			HBaseTokenMeta.delete(htable, tokenMeta);
		}finally{
			htable.close();
		}
	}
	
	// uploads
	public String getUploadKey(UploadMeta upload) {
		// The id and the part number are joined with no separator: upload id "abc" with part 12
		// gives "abc12", the same string as "abc1" with part 2.
		return upload.initialUploadId + String.valueOf(upload.partNum);
	}

	/**
	 * Uploads have a single table, so one busy check decides the result.
	 */
	public boolean isBusy(UploadMeta upload, int requestLimit) {	
		if(MetadataLatencyMonitor.isBusy(connection, TableName.valueOf(HBaseUpload.getTableName()),upload.buildRow(), requestLimit))
		{
			return true;
		}
		return false;
	}
	
	public void uploadInsert(UploadMeta upload) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			HBaseUpload.insert(htable, upload);
		} finally {
			htable.close();
		}
	}
	/**
	 * The whole list goes to one helper call on one handle; how it is split into HBase operations
	 * is up to HBaseUpload.batchInsert.
	 */
	public void uploadBatchInsert(List<UploadMeta> uploads) throws IOException{
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try{
			HBaseUpload.batchInsert(htable, uploads);
		}finally{
			htable.close();
		}
	}

	public void uploadDelete(UploadMeta upload) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			HBaseUpload.delete(htable, upload);
		} finally {
			htable.close();
		}
	}
	public void uploadUpdate(UploadMeta upload) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			HBaseUpload.update(htable, upload);
		} finally {
			htable.close();
		}
	}	
	/**
	 * oldOstorId goes to the helper with the upload, and the helper's boolean comes back
	 * unchanged, as in objectUpdateOstorId.
	 */
	public boolean uploadUpdateOstorId(UploadMeta upload,String oldOstorId) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			return HBaseUpload.updateOstorId(htable, upload,oldOstorId);
		} finally {
			htable.close();
		}
	}

	public boolean uploadSelect(UploadMeta upload) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			return HBaseUpload.select(htable, upload);
		} finally {
			htable.close();
		}
	}

	/**
	 * Only metaRegion and initialUploadId are taken from the given upload.
	 */
	public void uploadDeleteByUploadId(UploadMeta upload) throws IOException,
			JSONException {

		// The JSONException in the signature comes from the helper; this method adds no handling
		// of its own.
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			HBaseUpload.deleteByUploadId(htable, upload.metaRegion,
					upload.initialUploadId);
		} finally {
			htable.close();
		}
	}

	public List<UploadMeta> uploadSelectByUploadId(UploadMeta upload)
			throws IOException {

		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			// The whole upload meta goes to the helper here, unlike uploadDeleteByUploadId, which
			// passes only the region and the upload id.
			return HBaseUpload.selectByUploadId(htable, upload);
		} finally {
			htable.close();
		}
	}

	/**
	 * Unlike uploadListAllParts, this passes limit straight to a single listPart call with no
	 * paging.
	 */
	public List<UploadMeta> uploadListPart(UploadMeta upload, int prefixNum,
			int limit) throws IOException {

		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			List<UploadMeta> result = HBaseUpload.listPart(htable,
					upload.metaRegion, upload.initialUploadId, prefixNum, limit);
			return result;
		} finally {
			htable.close();
		}
	}
	
	/**
	 * A limit of up to 1000 is served by one listPart call. Larger limits are read in pages of at
	 * most 1000. After each page, prefixNum becomes the last part number returned and starts the
	 * next call. For example, a limit of 2500 fetches 1000, 1000 and then 500 parts. The loop also
	 * ends when a page comes back empty, so fewer than limit parts are returned when fewer exist.
	 */
	public List<UploadMeta> uploadListAllParts(UploadMeta upload,
			int prefixNum, int limit) throws IOException {

		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			if (limit <= 1000) {
				return HBaseUpload.listPart(htable, upload.metaRegion,
						upload.initialUploadId, prefixNum, limit);
			} else {
				int size = 0;
				List<UploadMeta> result = new ArrayList<UploadMeta>();
				// The first page always asks for 1000 parts from the caller's prefixNum, since
				// limit is above 1000 on this branch.
				List<UploadMeta> uploads = HBaseUpload.listPart(htable, upload.metaRegion,
						upload.initialUploadId, prefixNum, 1000);

				// Ends when size reaches limit or a page comes back empty. A short page does not
				// end the loop by itself, so one more call runs and returns empty when no parts
				// remain.
				while (size < limit && uploads.size() != 0) {
					result.addAll(uploads);
					// prefixNum moves to the last part number read. For example, after a first
					// page holding parts 1 to 1000, the next call starts from 1000.
					prefixNum = uploads.get(uploads.size() - 1).partNum;
					size += uploads.size();
					// The next page holds 1000 or the remaining count, whichever is smaller; with
					// limit 2500 and 2000 already read, that is 500.
					int num = limit - size > 1000 ? 1000 : limit - size;
					// When size has just reached limit, num is 0 and this call still runs. The
					// loop test then stops before its result is added.
					uploads = HBaseUpload.listPart(htable, upload.metaRegion,
							upload.initialUploadId, prefixNum, num);
				}

				// result holds every page in the order read, so parts come back in the order
				// listPart returned them.
				return result;
			}
		} finally {
			htable.close();
		}
	}


	// initialupload

	public String getInitialCacheId(InitialUploadMeta upload) {
		// Builds "<object name digest>*<bucket name half digest>": the full MD5 digest string of
		// the object name, a "*", then the half digest of the bucket name.
		return MD5Hash.digest(upload.objectName).toString() + "*"
				+ MD5Hash.digest(upload.bucketName).halfDigest();
	}

	/**
	 * Same pattern as the object check: the MD5 table, then the meta table, then the upload table
	 * keyed by the upload's own row. The first busy table returns true.
	 */
	public boolean isBusy(InitialUploadMeta upload, int requestLimit) {	
		if(MetadataLatencyMonitor.isBusy(connection, TableName.valueOf(HBaseInitialUpload.getTableMd5Name()),upload.buildMD5Row(), requestLimit))
		{
			return true;
		}
		if(MetadataLatencyMonitor.isBusy(connection, TableName.valueOf(HBaseInitialUpload.getTableMetaName()),upload.buildMetaRow(), requestLimit))
		{
			return true;
		}
		if(MetadataLatencyMonitor.isBusy(connection,
				TableName.valueOf(HBaseInitialUpload.getTableUploadName()), upload.buildRow(), requestLimit))
		{
			return true;
		}
		return false;
	}
	/**
	 * Writes the MD5 table first and opens the other two only after that succeeds. It then writes
	 * the upload table before the meta table, even though the meta table is opened first. Nothing
	 * is undone if a later write throws.
	 */
	public void initialUploadInsert(InitialUploadMeta upload)
			throws IOException {

		// As in objectInsert, the MD5 handle is taken outside the try, and a failure to open it
		// leaves nothing to close.
		HTableInterface htableMD5 = connection
				.getTable(HBaseInitialUpload.getTableMd5Name());
		HTableInterface htableUpload = null;
		HTableInterface htableMeta = null;
		try {
			// insert md5 table
			HBaseInitialUpload.Md5.insert(htableMD5, upload);

			// The meta handle is opened before the upload handle but written after it. If opening
			// the upload table throws, htableMeta is already set and is still closed.
			htableMeta = connection.getTable(HBaseInitialUpload
					.getTableMetaName());
			htableUpload = connection.getTable(HBaseInitialUpload
					.getTableUploadName());

			// insert upload table
			HBaseInitialUpload.Upload.insert(htableUpload, upload);

			// insert meta table
			HBaseInitialUpload.Meta.insert(htableMeta, upload);

		} finally {
			try {
				htableMD5.close();
				
			} finally {
				try {
					if (htableUpload != null)
						htableUpload.close();
				} finally {
					if (htableMeta != null)
						htableMeta.close();
				}
			}
		}

	}
	
	/**
	 * Same order and cleanup as initialUploadInsert, using each table's version-aware insert.
	 */
	public void initialUploadInsertWithVersion(InitialUploadMeta upload)
			throws IOException {

		// The open, write and close order is the same as in initialUploadInsert; only the helper
		// calls differ.
		HTableInterface htableMD5 = connection
				.getTable(HBaseInitialUpload.getTableMd5Name());
		HTableInterface htableUpload = null;
		HTableInterface htableMeta = null;
		try {
			// insert md5 table
			HBaseInitialUpload.Md5.insertWithVersion(htableMD5, upload);

			htableMeta = connection.getTable(HBaseInitialUpload
					.getTableMetaName());
			htableUpload = connection.getTable(HBaseInitialUpload
					.getTableUploadName());

			// insert upload table
			HBaseInitialUpload.Upload.insertWithVersion(htableUpload, upload);

			// insert meta table
			HBaseInitialUpload.Meta.insertWithVersion(htableMeta, upload);

		} finally {
			try {
				htableMD5.close();
				
			} finally {
				try {
					if (htableUpload != null)
						htableUpload.close();
				} finally {
					if (htableMeta != null)
						htableMeta.close();
				}
			}
		}

	}
	
	/**
	 * Updates the MD5, upload and meta tables in that order with the same oldValue. Returns false
	 * at the first table that reports false; tables already updated stay updated.
	 */
	public boolean initialUploadUpdateOstorId(InitialUploadMeta upload,byte[] oldValue)
			throws IOException {

		// oldValue is raw bytes, unlike objectUpdateOstorId's String, and the same array goes to
		// all three helpers.
		HTableInterface htableMD5 = connection
				.getTable(HBaseInitialUpload.getTableMd5Name());
		HTableInterface htableUpload = null;
		HTableInterface htableMeta = null;
		try {
			// update md5 table
			boolean retMd5 = HBaseInitialUpload.Md5.updateOstorId(htableMD5, upload,oldValue);

			// Returning here leaves the upload and meta handles null, and the finally block skips
			// them.
			if (!retMd5) {
				return false;
			}
			
			htableMeta = connection.getTable(HBaseInitialUpload
					.getTableMetaName());
			htableUpload = connection.getTable(HBaseInitialUpload
					.getTableUploadName());

			// update upload table
			boolean retUpload = HBaseInitialUpload.Upload.updateOstorId(htableUpload, upload,oldValue);
			
			// The meta table is tried only when the upload table accepted the change. The result
			// of the meta table then becomes the method's result.
			if (!retUpload) {
				return false;
			}
			
			// update meta table
			return HBaseInitialUpload.Meta.updateOstorId(htableMeta, upload,oldValue);

		} finally {
			try {
				htableMD5.close();
				
			} finally {
				try {
					if (htableUpload != null)
						htableUpload.close();
				} finally {
					if (htableMeta != null)
						htableMeta.close();
				}
			}
		}

	}

	/**
	 * Deletes in the same order as the insert: MD5, upload, then meta. If the MD5 delete throws,
	 * the other two tables are not touched.
	 */
	public void initialUploadDelete(InitialUploadMeta upload)
			throws IOException {

		// If opening the MD5 table throws, no row of the upload is deleted.
		HTableInterface htableMD5 = connection
				.getTable(HBaseInitialUpload.getTableMd5Name());
		HTableInterface htableUpload = null;
		HTableInterface htableMeta = null;
		try {
			// delete md5 table
			HBaseInitialUpload.Md5.delete(htableMD5, upload);

			// If either of these opens throws, the MD5 row is already gone while the upload and
			// meta rows remain.
			htableMeta = connection.getTable(HBaseInitialUpload
					.getTableMetaName());
			htableUpload = connection.getTable(HBaseInitialUpload
					.getTableUploadName());

			// delete upload table
			HBaseInitialUpload.Upload.delete(htableUpload, upload);

			// delete meta table
			HBaseInitialUpload.Meta.delete(htableMeta, upload);

		} finally {
			try {
				htableMD5.close();
			} finally {
				try {
					if (htableUpload != null)
						htableUpload.close();
				} finally {
					if (htableMeta != null)
						htableMeta.close();
				}
			}
		}

	}

	/**
	 * Reads only the MD5 table, like hbaseInitialUploadSelect.
	 */
	public boolean initialUploadSelect(InitialUploadMeta upload)
			throws IOException {
		HTableInterface htableMD5 = connection.getTable(HBaseInitialUpload
				.getTableMd5Name());
		try {
			// The helper's boolean is returned unchanged; the upload and meta tables are not
			// consulted.
			return HBaseInitialUpload.Md5.select(htableMD5, upload);
		} finally {
			htableMD5.close();
		}
	}

	/**
	 * Package-private twin of initialUploadSelect: same table, same select call.
	 */
	boolean hbaseInitialUploadSelect(InitialUploadMeta upload)
			throws IOException {
		HTableInterface ht = connection.getTable(HBaseInitialUpload
				.getTableMd5Name());
		try {
			return HBaseInitialUpload.Md5.select(ht, upload);
		} finally {
			ht.close();
		}
	}

	/**
	 * Reads the upload table, not the MD5 table that initialUploadSelect uses.
	 */
	public boolean initialSelectByObjectId(InitialUploadMeta upload)
			throws IOException {
		HTableInterface ht = connection.getTable(HBaseInitialUpload
				.getTableUploadName());
		try {
			return HBaseInitialUpload.Upload.selectByObjectName(ht, upload);
		} finally {
			ht.close();
		}
	}
	/**
	 * Also reads the upload table, but returns every match as a list instead of a boolean.
	 */
	public List<InitialUploadMeta> initialSelectAllByObjectId(InitialUploadMeta upload)
			throws IOException {
		HTableInterface ht = connection.getTable(HBaseInitialUpload
				.getTableUploadName());
		try {
			return HBaseInitialUpload.Upload.selectAllByObjectId(ht, upload);
		} finally {
			ht.close();
		}
	}

	/**
	 * Uses the same delimiter rule as objectList. A null or empty delimiter reads the upload table
	 * and "/" reads the meta table. Any other delimiter returns an empty list without reading
	 * HBase.
	 */
	public List<InitialUploadMeta> initialListMultipartUploads(
			String metaRegion, String bucketName, String prefix,
			String delimiter, int maxUploads, String keyMarker,
			String uploadIdMarker) throws IOException {
		// keyMarker and uploadIdMarker go unchanged to whichever helper runs, so where the listing
		// resumes is decided there.
		if (delimiter == null || delimiter.length() == 0) {
			HTableInterface ht = connection.getTable(HBaseInitialUpload
					.getTableUploadName());
			try {
				return HBaseInitialUpload.Upload.listMultipartUploads(ht,
						metaRegion, bucketName, prefix, maxUploads, keyMarker,
						uploadIdMarker);
			} finally {
				ht.close();
			}
		} else if (delimiter.equals("/")) {
			HTableInterface ht = connection.getTable(HBaseInitialUpload
					.getTableMetaName());
			try {
				return HBaseInitialUpload.Meta.listMultipartUploads(ht,
						metaRegion, bucketName, prefix, maxUploads, keyMarker,
						uploadIdMarker);
			} finally {
				ht.close();
			}
		} else {
			return new ArrayList<InitialUploadMeta>();
		}

	}

	public static void main(String[] args) throws Exception {

	}

	// manager log

	public void managerLogPut(ManagerLogMeta managerLog) throws IOException {
		// Manager log entries go to their own table through HBaseManagerLog; put and delete return
		// nothing.
		HTableInterface table = connection.getTable(HBaseManagerLog.getTableName());
		try {
			HBaseManagerLog.put(table,managerLog);
		} finally {
			table.close();
		}
	}


	/**
	 * The helper's list of strings is returned as is. The method takes no marker, so any paging is
	 * done inside HBaseManagerLog.list.
	 */
	public List<String> managerLogList() throws IOException {
		HTableInterface table = connection.getTable(HBaseManagerLog.getTableName());
		try {
			return HBaseManagerLog.list(table);
		} finally {
			table.close();
		}
	}

	public void managerLogDelete(ManagerLogMeta managerLog) throws IOException {
		HTableInterface table = connection.getTable(HBaseManagerLog.getTableName());
		try {
			HBaseManagerLog.delete(table, managerLog);
		} finally {
			table.close();
		}
	}
	
	/**
	 * Every stored version of the upload's row comes back from HBaseUpload.getAllVersions, one
	 * UploadMeta each.
	 */
	public List<UploadMeta> uploadSelectAllVersions(UploadMeta upload) throws IOException{
		HTableInterface htable = connection.getTable(HBaseUpload.getTableName());
		try {
			return HBaseUpload.getAllVersions(htable, upload);
		} finally {
			htable.close();
		}
	}

	// buckets

	public void bucketInsert(BucketMeta bucket) throws IOException {
		// Returns nothing, so the caller cannot learn from this call whether the bucket row was
		// new.
		HTableInterface ht = connection.getTable(HBaseBucket.getTableName());
		try {
			HBaseBucket.insert(ht, bucket);
		} finally {
			ht.close();
		}
	}
	
	/**
	 * Returns atomicInsert's boolean, which bucketInsert does not report.
	 */
	public boolean atomicBucketInsert(BucketMeta bucket) throws IOException {
		HTableInterface ht=connection.getTable(HBaseBucket.getTableName());
		try {
			return HBaseBucket.atomicInsert(ht, bucket);
		} finally {
			ht.close();
		}
	}

	/**
	 * The helper's boolean is returned unchanged.
	 */
	public boolean bucketSelect(BucketMeta bucket) throws IOException {
		HTableInterface ht=connection.getTable(HBaseBucket.getTableName());
		try {
			return HBaseBucket.select(ht, bucket);
		} finally {
			ht.close();
		}	
	}
	
	/**
	 * Lists one owner's buckets. ownerId and marker go to HBaseBucket.selectAll as given.
	 */
	public List<BucketMeta> bucketList(long ownerId,String marker) throws IOException {
		HTableInterface ht=connection.getTable(HBaseBucket.getTableName());
		try {
			return HBaseBucket.selectAll(ht, ownerId, marker);
		} finally {
			ht.close();
		}
	}

	/**
	 * 列出所有桶
	 * 
	 * @throws IOException
	 */
	public List<BucketMeta> bucketListAll(String metaRegion, byte[] marker,int n) throws IOException {
		// Unlike bucketList, this pages by raw row bytes and a count n within one meta region
		// rather than by owner.
		HTableInterface ht = connection.getTable(HBaseBucket.getTableName());
		try {
			return HBaseBucket.listAll(ht, metaRegion, marker, n);
		} finally {
			ht.close();
		}
	}

	/**
	 * Update and delete both take the whole BucketMeta, and the helper decides which row it names.
	 */
	public void bucketUpdate(BucketMeta bucket) throws IOException {
		HTableInterface ht = connection.getTable(HBaseBucket.getTableName());
		try {
			HBaseBucket.update(ht, bucket);
		} finally {
			ht.close();
		}
	}
	
	public void bucketDelete(BucketMeta bucket) throws IOException {
		HTableInterface ht = connection.getTable(HBaseBucket.getTableName());
		try {
			HBaseBucket.delete(ht, bucket);
		} finally {
			ht.close();
		}	
	}

	// owners

	public boolean ownerSelectById(OwnerMeta owner) throws Exception {
		// ownerSelectById and ownerSelect call different helper lookups on the same table. Every
		// owner method throws Exception, not only IOException.
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			return HBaseOwner.selectById(ht,owner);
		}finally{
			ht.close();
		}
	}
	
	public boolean ownerSelect(OwnerMeta owner) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			return HBaseOwner.select(ht, owner);
		}finally{
			ht.close();
		}
	}
	/**
	 * columnName, pageSize and prefix go unchanged to HBaseOwner.selectByColumn, and the list
	 * comes back as the helper built it.
	 */
	public List<OwnerMeta> ownerSelectByColumn(String columnName,
			int pageSize, String prefix) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			return HBaseOwner.selectByColumn(ht,columnName,pageSize,prefix);
		}finally{
			ht.close();
		}
	}
    /**
     * Unlike the overload above, this one also takes a marker and countFlag and returns a Pair
     * whose Integer is filled by the helper.
     */
    public Pair<Integer,List<OwnerMeta>> ownerSelectByColumn(String columnName,
                                                                 int pageSize, String prefix,String marker,boolean countFlag) throws Exception {
                HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
                try{
                    return HBaseOwner.selectByColumn(ht,columnName,pageSize,prefix,marker,countFlag);
                }finally{
                    ht.close();
                }
      }
       /**
        * Same shape as the marker overload above, but matches an int value instead of a string
        * prefix.
        */
       public Pair<Integer,List<OwnerMeta>> ownerSelectByIntColumn(String columnName,
                                                        int pageSize, int value,String marker,boolean countFlag)  throws Exception {
                HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
                try{
                    return HBaseOwner.selectByIntColumn(ht,columnName,pageSize,value,marker,countFlag);
                }finally{
                    ht.close();
                }
      }
    /**
     * Both dates are strings in whatever form HBaseOwner.selectNewOwnerByRange reads, and the
     * helper's map is returned as is.
     */
    public HashMap<String,Long> ownerSelectNewOwnerByRange(String beginDate,String endDate) throws Exception {
        HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
        try{
        	return HBaseOwner.selectNewOwnerByRange(ht,beginDate,endDate);
        }finally{
        	ht.close();
        }
  }

	/**
	 * startRow is raw row bytes, so the caller pages through owners by row key.
	 */
	public List<OwnerMeta> ownerList(byte[] startRow, int num) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			return HBaseOwner.list(ht, startRow, num);
		}finally{
			ht.close();
		}
	}

	public void ownerInsert(OwnerMeta owner) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			HBaseOwner.insert(ht, owner);
		}finally{
			ht.close();
		}
	}
	
	public void ownerUpdate(OwnerMeta owner) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			HBaseOwner.update(ht, owner);
		}finally{
			ht.close();
		}
	}

	/**
	 * isAdd goes to the helper unchanged with the owner.
	 */
	public void ownerUpdateCurrentAKNum(OwnerMeta owner, boolean isAdd)
			throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
		HBaseOwner.updateCurrentAKNum(ht, owner, isAdd);
		}finally{
			ht.close();
		}
	}
	
	public void ownerDelete(OwnerMeta owner) throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
			HBaseOwner.delete(ht, owner);
		}finally{
			ht.close();
		}
	}


	/**
	 * columnName goes to HBaseOwner.deleteColumn with the owner.
	 */
	public void ownerDeleteColumn(OwnerMeta owner, String columnName)
			throws Exception {
		HTableInterface ht=connection.getTable(HBaseOwner.getTableName());
		try{
		HBaseOwner.deleteColumn(ht, owner, columnName);
		}finally{
			ht.close();
		}
	}
	
	// hostRoom
	public void hostRoomInsert(String host, String room) throws IOException {
		// The host room table is keyed by host: put takes a host and a room, while get and delete
		// take only the host.
		HTableInterface table = connection.getTable(HBaseHostRoom.getTableName());
		try {
			HBaseHostRoom.put(table, host, room);
		} finally {
			table.close();
		}
	}


	public String hostRoomSelect(String host) throws IOException {
		HTableInterface table = connection.getTable(HBaseHostRoom.getTableName());
		try {
			// The helper's string is returned as is, so a host with no row gets whatever
			// HBaseHostRoom.get returns for it.
			return HBaseHostRoom.get(table, host);
		} finally {
			table.close();
		}
	}
	
	public void hostRoomDelete(String host) throws IOException {
		HTableInterface table = connection.getTable(HBaseHostRoom.getTableName());
		try {
			HBaseHostRoom.delete(table, host);
		} finally {
			table.close();
		}
	}
	
	/**
	 * The same host-keyed pattern as the host room methods, on the disker mode table.
	 */
	public void diskerModeInsert(String host, String diskerMode) throws IOException {
		HTableInterface table = connection.getTable(HBaseDiskerMode.getTableName());
		try {
			HBaseDiskerMode.put(table, host, diskerMode);
		} finally {
			table.close();
		}
	}


	public String diskerModeSelect(String host) throws IOException {
		HTableInterface table = connection.getTable(HBaseDiskerMode.getTableName());
		try {
			return HBaseDiskerMode.get(table, host);
		} finally {
			table.close();
		}
	}
	
	public void diskerModeDelete(String host) throws IOException {
		HTableInterface table = connection.getTable(HBaseDiskerMode.getTableName());
		try {
			HBaseDiskerMode.delete(table, host);
		} finally {
			table.close();
		}
	}
	// users
	public void managementUserPut(ManagementUser user) throws IOException{
		// The user object writes itself to the table; this method only supplies and closes the
		// handle.
		HTableInterface table = connection.getTable(ManagementUser.getTableName());
		try {
			user.put(table);
		} finally {
			table.close();
		}
		
	}
	/**
	 * Returns the boolean from the user object's own get.
	 */
	public boolean managementUserGet(ManagementUser user) throws IOException{
		HTableInterface table = connection.getTable(ManagementUser.getTableName());
		try {
			return user.get(table);
		} finally {
			table.close();
		}
	}


	// hbase Lifecycle
	public void progressInsert(LifecycleProgress progress)
			throws IOException {
		// Lifecycle progress rows go through HBaseProgress, and the list call below takes a
		// status, a bucket name, a count n and a direction flag.
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			HBaseProgress.insert(ht, progress);
		} finally {
			ht.close();
		}
	}

	public boolean progressSelect(LifecycleProgress progress)
			throws IOException {
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			return HBaseProgress.select(ht, progress);
		} finally {
			ht.close();
		}
	}

	public List<LifecycleProgress> progressList(String status, String bucketName,
			int n, boolean reversed) throws IOException {
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			// reversed goes to the helper unchanged; the order of the result is decided there.
			return HBaseProgress.list(ht, status, bucketName, n, reversed);
		} finally {
			ht.close();
		}
	}

	/**
	 * The put and the delete go to the progress table in one helper call, and the handle is closed
	 * whether it throws or not.
	 */
	public void progressPutAndDelete(LifecycleProgress toPut,
			LifecycleProgress toDelete) throws IOException {
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			 HBaseProgress.putAndDelete(ht, toPut, toDelete);
		} finally {
			ht.close();
		}
		
	}
	
	/**
	 * Returns the helper's boolean unchanged; the comparison against oldProgress happens inside
	 * HBaseProgress.
	 */
	public boolean progressCheckAndPut(LifecycleProgress oldProgress,
			LifecycleProgress progress) throws IOException{
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			return HBaseProgress.checkAndPut(ht,oldProgress,progress);
		} finally {
			ht.close();
		}
	}
	/**
	 * Current usage rows: select, insert and usageCurrentDelete at the end of the class all use
	 * the same table through HBaseUsageCurrent.
	 */
	public boolean usageCurrentSelect(UsageCurrentMeta usage) throws IOException {
		HTableInterface ht = connection.getTable(HBaseUsageCurrent.getTableName());
		try {
			return HBaseUsageCurrent.select(ht, usage);
		} finally {
			ht.close();
		}
	}

	public void usageCurrentInsert(UsageCurrentMeta usage) throws IOException {
		HTableInterface ht = connection.getTable(HBaseUsageCurrent.getTableName());
		try {
			HBaseUsageCurrent.insert(ht, usage);
		} finally {
			ht.close();
		}
	}

	/**
	 * Deletes a single progress row; progressPutAndDelete is the call that pairs a delete with a
	 * put.
	 */
	public void progressDelete(LifecycleProgress progress) throws IOException {
		HTableInterface ht = connection.getTable(HBaseProgress.getTableName());
		try {
			HBaseProgress.delete(ht, progress);
		} finally {
			ht.close();
		}
	}

	// accelerate
	public void accelerateAdd(AccelerateMeta acceMeta) throws IOException {
		// Acceleration settings live in their own table. The select below returns a meta built by
		// the helper rather than filling one passed in.
		HTableInterface htable = connection.getTable(HBaseAccelerate.getTableName());
		try {
			HBaseAccelerate.insert(htable, acceMeta);
		} finally {
			htable.close();
		}	
	}
	
	public AccelerateMeta accelerateSelect(String bucketName) throws IOException {
		HTableInterface htable = connection.getTable(HBaseAccelerate.getTableName());
		try {
			return HBaseAccelerate.select(htable, bucketName);
		} finally {
			htable.close();
		}
	}

	// cdn vendor
	public void vendorAdd(CdnVendorMeta vendorMeta) throws IOException {
		HTableInterface htable = connection.getTable(HBaseCdnVendor.getTableName());
		try {
			HBaseCdnVendor.insert(htable, vendorMeta);
		} finally {
			htable.close();
		}		
	}
	
	/**
	 * Like accelerateSelect, the vendor comes back as a new object from the helper, keyed by the
	 * vendor name.
	 */
	public CdnVendorMeta vendorSelect(String vendorName) throws IOException {
		HTableInterface htable = connection.getTable(HBaseCdnVendor.getTableName());
		try {
			return HBaseCdnVendor.select(htable, vendorName);
		} finally {
			htable.close();
		}		
	}

	/**
	 * The whole vendor table is listed in one helper call, with no marker or limit.
	 */
	public List<CdnVendorMeta> vendorList() throws IOException {
		HTableInterface htable = connection.getTable(HBaseCdnVendor.getTableName());
		try {
			return HBaseCdnVendor.list(htable);
		} finally {
			htable.close();
		}
	}

	public void vendorDelete(CdnVendorMeta vendorMeta) throws IOException {
		HTableInterface htable = connection.getTable(HBaseCdnVendor.getTableName());
		try {
			HBaseCdnVendor.delete(htable, vendorMeta);
		} finally {
			htable.close();
		}
	}
	
	// roles
	public void roleInsert(RoleMeta role) throws IOException {
		// Role rows go through HBaseRole: insert and delete return nothing, and select returns the
		// helper's boolean.
		HTableInterface htable=connection.getTable(HBaseRole.getTableName());
		try{
			HBaseRole.insert(htable,role);	
		}finally{
			htable.close();
		}	
	}

	public boolean roleSelect(RoleMeta role) throws IOException {
		HTableInterface htable=connection.getTable(HBaseRole.getTableName());
		try{
			return HBaseRole.select(htable,role);
		}finally{
			htable.close();
		}
	}

	/**
	 * Throws Exception, unlike the other role methods, which throw only IOException.
	 */
	public List<RoleMeta> roleSelectAll() throws Exception {
		HTableInterface htable=connection.getTable(HBaseRole.getTableName());
		try{
			return HBaseRole.selectAll(htable);
		}finally{
			htable.close();
		}
	}

	public void roleDelete(RoleMeta role) throws IOException {
		HTableInterface htable=connection.getTable(HBaseRole.getTableName());
		try{
			HBaseRole.delete(htable, role);
		}finally{
			htable.close();
		}
	}

	// userToRole
	
	public void userToRoleInsert(UserToRoleMeta userToRole) throws IOException {
		// User-to-role rows go through HBaseUserToRole, on a table of their own.
		HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
		try{
			HBaseUserToRole.insert(htable,userToRole);
		}finally{
			htable.close();
		}
	}

	public boolean userToRoleSelect(UserToRoleMeta userToRole) throws IOException {
		HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
		try{
			return HBaseUserToRole.select(htable, userToRole);
		}finally{
			htable.close();
		}
	}
	
	public List<UserToRoleMeta> userToRoleSelectAll() throws IOException {
		HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
		try{
			return HBaseUserToRole.selectAll(htable);
		}finally{
			htable.close();
		}
	}

	public void userToRoleDelete(UserToRoleMeta userToRole) throws IOException {
		HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
		try{
			HBaseUserToRole.delete(htable, userToRole);
		}finally{
			htable.close();
		}
	}

/**
 * columnName goes to HBaseUserToRole.deleteColumn with the mapping.
 */
public void userToRoleDeleteColumn(UserToRoleMeta userToRole,String columnName) throws IOException {
		
		HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
		try{
			HBaseUserToRole.deleteColumn(htable,userToRole,columnName);
		}finally{
			htable.close();
		}
	}

/**
 * roleId and maxKeys go to the helper's scanByRole, so how rows are reached by role is decided
 * there.
 */
public List<UserToRoleMeta> userToRoleScanByRole(long roleId,int maxKeys) throws IOException {
	
	HTableInterface htable=connection.getTable(HBaseUserToRole.getTableName());
	try{
		return HBaseUserToRole.scanByRole(htable,roleId,maxKeys);
	}finally{
		htable.close();
	}
}

	// VSNTag
	public void vsnTagInsert(VSNTagMeta tag) throws IOException {
		// VSN tag rows go through HBaseVSNTag; selectAll and scanByRegion both take the tag type.
		HTableInterface htable=connection.getTable(HBaseVSNTag.getTableName());
		try{
			HBaseVSNTag.insert(htable,tag);
		}finally{
			htable.close();
		}
	}

	public boolean vsnTagSelect(VSNTagMeta tag) throws IOException {
		HTableInterface htable=connection.getTable(HBaseVSNTag.getTableName());
		try{
			return HBaseVSNTag.select(htable,tag);
		}finally{
			htable.close();
		}
	}
	
	public List<VSNTagMeta> vsnTagSelectAll(VSNTagMeta.VSNTagType type) throws IOException {
		HTableInterface htable=connection.getTable(HBaseVSNTag.getTableName());
		try{
			return HBaseVSNTag.selectAll(htable,type);
		}finally{
			htable.close();
		}
	}
	
	public void vsnTagDelete(VSNTagMeta tag) throws IOException {
		HTableInterface htable=connection.getTable(HBaseVSNTag.getTableName());
		try{
			HBaseVSNTag.delete(htable,tag);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * type and prefix go unchanged to scanByRegion.
	 */
	public List<VSNTagMeta> vsnTagScanByRegion(VSNTagMeta.VSNTagType type, String prefix) throws IOException {
		HTableInterface htable=connection.getTable(HBaseVSNTag.getTableName());
		try{
			return HBaseVSNTag.scanByRegion(htable,type, prefix);
		}finally{
			htable.close();
		}
	}
	
	// userToTag
	public void userToTagInsert(UserToTagMeta metaTag, UserToTagMeta dataTag) throws IOException{
		// The meta tag and the data tag are written by one helper call on one handle. The
		// single-tag overload below writes only one.
		HTableInterface htable=connection.getTable(HBaseUserToTag.getTableName());
		try{
			HBaseUserToTag.insert(htable, metaTag, dataTag);
		}finally{
			htable.close();
		}
	}
	
	public void userToTagInsert(UserToTagMeta userToTag) throws IOException{
		HTableInterface htable = connection.getTable(HBaseUserToTag.getTableName());
		try{
			HBaseUserToTag.insert(htable, userToTag);
		}finally{
			htable.close();
		}
	}
	
	public boolean userToTagSelect(UserToTagMeta userToTag) throws IOException {
		HTableInterface htable = connection.getTable(HBaseUserToTag.getTableName());
		try{
			return HBaseUserToTag.select(htable, userToTag);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * Tag type, tag name, start owner id and maxKeys go straight to HBaseUserToTag.scanByTag.
	 */
	public List<UserToTagMeta> userToTagScanByTag(VSNTagMeta.VSNTagType type, String tagName, String startOwnerId, int maxKeys) throws IOException {
		HTableInterface htable=connection.getTable(HBaseUserToTag.getTableName());
		try{
			return HBaseUserToTag.scanByTag(htable, type, tagName, startOwnerId, maxKeys);
		}finally{
			htable.close();
		}
	}
	
	public void userToTagDelete(UserToTagMeta userToTag) throws IOException{
		HTableInterface htable=connection.getTable(HBaseUserToTag.getTableName());
		try{
			HBaseUserToTag.delete(htable, userToTag);
		}finally{
			htable.close();
		}
	}

	/**
	 * The two tags are passed together as one array, so a single helper call deletes both.
	 */
	public void userToTagDelete(UserToTagMeta metaTag, UserToTagMeta dataTag) throws IOException{
		HTableInterface htable=connection.getTable(HBaseUserToTag.getTableName());
		try{
			HBaseUserToTag.delete(htable, new UserToTagMeta[]{metaTag, dataTag});
		}finally{
			htable.close();
		}
	}
	
	// noNetIP
	public void noNetIPInsert(NoNetIPMeta noNetIPMeta) throws IOException {
		// Rows of the non-internet IP table go through HBaseNoninternetIP.
		HTableInterface htable=connection.getTable(HBaseNoninternetIP.getTableName());
		try{
			HBaseNoninternetIP.insert(htable,noNetIPMeta);
		}finally{
			htable.close();
		}	
	}

	public boolean noNetIPSelect(NoNetIPMeta noNetIPMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseNoninternetIP.getTableName());
		try{
			return HBaseNoninternetIP.select(htable,noNetIPMeta);
		}finally{
			htable.close();
		}	
	}

	/**
	 * The list is built by listIPSegment and returned as strings.
	 */
	public List<String> noNetIPList() throws IOException {
		HTableInterface htable=connection.getTable(HBaseNoninternetIP.getTableName());
		try{
			return HBaseNoninternetIP.listIPSegment(htable);
		}finally{
			htable.close();
		}	
	}

	/**
	 * Both the old and the new entry go to the helper, in that order.
	 */
	public void noNetIPUpdate(NoNetIPMeta oldMeta, NoNetIPMeta newMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseNoninternetIP.getTableName());
		try {
			HBaseNoninternetIP.update(htable, oldMeta, newMeta);
		}finally{
			htable.close();
		}
	}

	public void noNetIPDelete(NoNetIPMeta noNetIPMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseNoninternetIP.getTableName());
		try{
			HBaseNoninternetIP.delete(htable, noNetIPMeta);
		}finally{
			htable.close();
		}	
	}

	// liveplus
	public void livePlusCreateTable(String tableName) throws IOException {
		// Create, delete, list, truncate and exists pass the name unmapped to HbaseLivePlus
		// together with the connection, not a table handle.
		HbaseLivePlus.createTable(connection,tableName);
	}

	/**
	 * Deletes by the caller's unmapped name, like create, list, truncate and exists.
	 */
	public void livePlusDeleteTable(String tableName) throws IOException {
		HbaseLivePlus.deleteTable(connection,tableName);
	}

	public LinkedHashSet<String> livePlusListTables() throws IOException {
		return HbaseLivePlus.listTables(connection);
	}

	public void livePlusTruncateTable(String tableName) throws IOException {
		HbaseLivePlus.truncateTable(connection,tableName);
	}

	/**
	 * The caller's table name is first mapped through getActualTableName, and only the mapped name
	 * is opened. The row-level live plus methods below do the same.
	 */
	public void livePlusInsert(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			HbaseLivePlus.insert(htable,recordsDataIn);
		}finally{
			htable.close();
		}
	}

	/**
	 * update's boolean is returned unchanged; deleteIf below does the same.
	 */
	public boolean livePlusUpdate(String tableName, LivePlusRecordMeta dataIn) throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			return HbaseLivePlus.update(htable,dataIn);
		}finally{
			htable.close();
		}
	}

	public void livePlusDelete(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			HbaseLivePlus.delete(htable,recordsDataIn);
		}finally{
			htable.close();
		}
	}

	public boolean livePlusDeleteIf(String tableName, LivePlusRecordMeta dataIn) throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			return HbaseLivePlus.deleteIf(htable,dataIn);
		}finally{
			htable.close();
		}
	}

	public ArrayList<LivePlusRecordMeta> livePlusSelect(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			return HbaseLivePlus.select(htable,recordsDataIn);
		}finally{
			htable.close();
		}
	}

	/**
	 * prefix, startKey, stopKey and maxKeys go to selectByCondition unchanged, on the mapped
	 * table.
	 */
	public ArrayList<LivePlusRecordMeta> livePlusSelectByCondition(String tableName, String prefix, String startKey, String stopKey, int maxKeys)
			throws IOException {
		String actualTableName = HbaseLivePlus.getActualTableName(tableName);
		HTableInterface htable = connection.getTable(actualTableName);
		try{
			return HbaseLivePlus.selectByCondition(htable,prefix,startKey,stopKey,maxKeys);
		}finally{
			htable.close();
		}
	}

	public boolean livePlusTableExists(String tableName) throws IOException{
		return HbaseLivePlus.tableExists(connection,tableName);
	}
	
	//pichistory
    public List<PicHistoryMeta> picHistoryList(String startRow,String endRow,String regionCode,int num) throws Exception{
        // Throws Exception, while insert and delete throw only IOException. The row range,
        // regionCode and num all go to the helper.
        HTableInterface ht=connection.getTable(HBasePicHistory.getTableName());
        try{
            return HBasePicHistory.list(ht, startRow, endRow, regionCode, num);
        }finally{
            ht.close();
        }
    }
    public void picHistoryInsert(PicHistoryMeta picHistory) throws IOException{
        HTableInterface ht=connection.getTable(HBasePicHistory.getTableName());
        try{
            HBasePicHistory.insert(ht, picHistory);
        }finally{
            ht.close();
        }
    }
    public void picHistoryDelete(PicHistoryMeta picHistory) throws IOException{
        HTableInterface ht=connection.getTable(HBasePicHistory.getTableName());
        try{
            HBasePicHistory.delete(ht, picHistory);
        }finally{
            ht.close();
        }
    }
    
    
    //dailyspace
    
    public void dailySpaceInsert(DailySpaceMeta dailySpace) throws IOException {
		
		// Daily space rows go through HbaseDailySpace; insert returns nothing and select returns
		// the helper's boolean.
		HTableInterface htable=connection.getTable(HbaseDailySpace.getTableName());			
		try{
			HbaseDailySpace.insert(htable, dailySpace);		
		}finally{
			htable.close();
		}	
		
	}
	
	public boolean dailySpaceSelect(DailySpaceMeta dailySpace)throws IOException {
		HTableInterface htable=connection.getTable(HbaseDailySpace.getTableName());			
		try{
			return HbaseDailySpace.select(htable, dailySpace);		
		}finally{
			htable.close();
		}	
		
	}
	
	
	/**
	 * This method and dailySpaceSelectRange take the same arguments and differ only in which
	 * helper runs, selectRangeWithEnd or selectRange.
	 */
	public List<DailySpaceMeta> dailySpaceSelectRangeWithEnd(String regionName,
			LocalDate beginDate, LocalDate endDate) throws IOException {
		HTableInterface htable=connection.getTable(HbaseDailySpace.getTableName());			
		try{
			return HbaseDailySpace.selectRangeWithEnd(htable, regionName, beginDate, endDate);		
		}finally{
			htable.close();
		}	
	}

	
	public List<DailySpaceMeta> dailySpaceSelectRange(String regionName,
			LocalDate beginDate, LocalDate endDate) throws IOException {
		HTableInterface htable=connection.getTable(HbaseDailySpace.getTableName());			
		try{
			return HbaseDailySpace.selectRange(htable, regionName, beginDate, endDate);		
		}finally{
			htable.close();
		}	
	}
	
	
	//resmanage user
	public void resManagerUserInsert(ResManagerUser user) throws IOException {
		// Resource-manager users go through HBaseResManagerUser; list below reads them all in one
		// call.
		HTableInterface htable=connection.getTable(HBaseResManagerUser.getTableName());
		try{
			HBaseResManagerUser.insert(htable, user);
			
		} finally{
			htable.close();
		}	
	}
	
	public boolean resManagerUserSelect(ResManagerUser user) throws IOException {
		HTableInterface htable = connection.getTable(HBaseResManagerUser.getTableName());
		try{
			return HBaseResManagerUser.select(htable, user);
		} finally {
			htable.close();
		}	
	}
	
	public void resManagerUserDelete(ResManagerUser user) throws IOException {
		HTableInterface htable = connection.getTable(HBaseResManagerUser.getTableName());
		try{
			HBaseResManagerUser.delete(htable, user);	
		} finally {
			htable.close();
		}			
	}
	
	public List<ResManagerUser> resManagerUserList() throws IOException {
		HTableInterface htable = connection.getTable(HBaseResManagerUser.getTableName());
		try{
			return HBaseResManagerUser.list(htable);
		} finally {
			htable.close();
		}
	}
	
	//BucketOwnerConsistency

	public boolean bucketOwnerConsistencyInsert(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {
		// Insert and select return the helper's boolean, while delete returns nothing.
		HTableInterface htable = connection.getTable(HBaseBucketOwnerConsistency.getTableName());
			try{
			    return HBaseBucketOwnerConsistency.insert(htable,bucketOwnerConsistency);
			}finally{
			    htable.close();
			}	
    }
	
	public boolean bucketOwnerConsistencySelect(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {		
	    HTableInterface htable = connection.getTable(HBaseBucketOwnerConsistency.getTableName());
		try{
			return HBaseBucketOwnerConsistency.select(htable,bucketOwnerConsistency);
		}finally{
			htable.close();
		}			
	}

	public void bucketOwnerConsistencyDelete(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws IOException {
		HTableInterface htable = connection.getTable(HBaseBucketOwnerConsistency.getTableName());
			try{
			    HBaseBucketOwnerConsistency.delete(htable,bucketOwnerConsistency);
			}finally{
			htable.close();
			}	
	}			

	//MinutesUsageMeta begin
	
	/**
	 * 查询当前所有的username、5MinUsage信息
	 * @throws Exception 
	 */
	public LinkedHashMap<String,TreeMap<Long,MinutesUsageMeta>> minutesUsageCurrentAll5Mins(
			long startTime, long endTime, String regionName, long userId, String bucketName, MinutesUsageMeta.UsageMetaType type, byte[] nextKey, int num) throws Exception {
		// nextKey is raw row bytes and num a count. Each TreeMap in the result is ordered by its
		// Long keys, and the outer LinkedHashMap keeps the order the helper put its entries in.
		HTableInterface htable = connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			return HBaseMinutesUsage.listAllCurrent5MinUsage(htable, startTime, endTime, regionName, userId, bucketName, type, nextKey, num);
		}finally{
			htable.close();
		}				
	}
	
	public void minutesUsageInsert(MinutesUsageMeta usageMeta) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.insert(htable,usageMeta);
    	}finally{
    		htable.close();
    	}
	}

	/**
	 * The region, user id, bucket, time and num go to incrementConns unchanged. The nonet method
	 * below takes the same arguments and calls incrementNonetConns instead.
	 */
	public void minutesUsageIncrementConns(String regionName,
			long userId, String bucket, long num, String time)
			throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.incrementConns(htable,
					regionName, userId, bucket, num, time);
    	}finally{
    		htable.close();
    	}
	}

	public void minutesUsageIncrementNonetConns(
			String regionName, long userId, String bucket,
			long num, String time) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.incrementNonetConns(htable,
					regionName, userId, bucket, num, time);
    	}finally{
    		htable.close();
    	}
	}

	public boolean minutesUsageSelect(MinutesUsageMeta meta) throws IOException{
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			return HBaseMinutesUsage.select(htable,meta);
		}finally{
			htable.close();
		}
	}
	
	public Map<String, MinutesUsageMeta> minutesUsageBatchSelect(List<String> rowKeyList) throws Exception{
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			return HBaseMinutesUsage.batchSelect(htable,rowKeyList);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The row and timeStamp go to deleteAllVersions unchanged.
	 */
	public void minutesUsageDeleteAllVersions(byte[] row, long timeStamp) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.deleteAllVersions(htable,row,timeStamp);
    	}finally{
    		htable.close();
    	}		
	}

	/**
	 * Each pair holds a row and a timestamp, as in the single-row call above, and all of them go
	 * to one helper call.
	 */
	public void minutesUsageBatchDeleteAllVersions(List<Pair<byte[], Long>> toDelete) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			HBaseMinutesUsage.batchDeleteAllVersions(htable,toDelete);
		}finally{
			htable.close();
		}
	}

	/**
	 * This method and listMinutesUsage below use the same helper name with different arguments:
	 * region, user, bucket and type here, raw rows with a stamp range and a size there.
	 */
	public List<MinutesUsageMeta> minutesUsageList(String regionName, long userId, String bucketName,
			MinutesUsageMeta.UsageMetaType type, String startTime, String endTime)throws Exception{
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.listMinutesUsage(htable,regionName,userId,bucketName,type,startTime,endTime);
		}finally{
			htable.close();
		}
	}

	public List<MinutesUsageMeta> listMinutesUsage(String startRow, String stopRow, long minStamp, long maxStamp, int size)throws Exception{
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.listMinutesUsage(htable,startRow,stopRow,minStamp,maxStamp,size);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The common-stats list and the connection-stats list below take the same arguments and call
	 * different helpers.
	 */
	public List<MinutesUsageMeta> minutesUsageCommonStatsList(String regionName,
			long userId, String bucketName, MinutesUsageMeta.UsageMetaType type,
			String startTime, String endTime) throws Exception {

		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.listMinutesUsageCommonStats(htable,
					regionName, userId, bucketName,type, startTime, endTime);
		}finally{
			htable.close();
		}
	}

	
	public List<MinutesUsageMeta> minutesUsageConnectionStatsList(
			String regionName, long userId, String bucketName,
			MinutesUsageMeta.UsageMetaType type, String startTime, String endTime) throws Exception {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.listMinutesUsageConnectionStats(htable,
					regionName, userId, bucketName, type,startTime, endTime);
		}finally{
			htable.close();
		}
	}

	/**
	 * Same arguments as the two stats lists above, read through list95PeakBW.
	 */
	public List<MinutesUsageMeta> peakBW95List(String regionName,
			long userId, String bucketName, MinutesUsageMeta.UsageMetaType type,
			String startTime, String endTime) throws Exception {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.list95PeakBW(htable, 
					regionName, userId, bucketName, type, startTime, endTime);
		}finally{
			htable.close();
		}
	}
	
	public void minutesUsageBatchInsert(List<MinutesUsageMeta> usageMetas) throws IOException{
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			HBaseMinutesUsage.batchInsert(htable,usageMetas);
		}finally{
			htable.close();
		}
	}
	
	public void minutesUsageDelete(MinutesUsageMeta usageMeta) throws Exception {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			HBaseMinutesUsage.delete(htable,usageMeta);
		}finally{
			htable.close();
		}
	}

	/**
	 * The last fill date and the last period time live in the usage table itself and are read and
	 * written through their own helper calls.
	 */
	public String minutesUsageSelectLastFillDate() throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try {
			return HBaseMinutesUsage.selectLastFillDate(htable);
		}finally{
			htable.close();
		}
	}
	
	public long minutesUsageSelectLastPeriodTime() throws IOException {
		HTableInterface htable = connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			return HBaseMinutesUsage.selectLastPeriodTime(htable);
		}finally{
			htable.close();
		}
	}
	
	public void minutesUsageInsertLastFillDate(String date) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.insertLastFillDate(htable,date);
    	}finally{
    		htable.close();
    	}
	}
	
	public void minutesUsageInsertLastPeriodTime(long time) throws IOException {
		HTableInterface htable=connection.getTable(HBaseMinutesUsage.getTableName());
		try{
			HBaseMinutesUsage.insertLastPeriodTime(htable,time);
    	}finally{
    		htable.close();
    	}
	}
	
	//MinutesUsageMeta end
	
	// UserType
	public void userTypeInsert(UserTypeMeta meta) throws IOException{
		// User types go through HBaseUserType; listAll returns a map keyed by String.
		HTableInterface htable = connection.getTable(HBaseUserType.getTableName());
		try{
			HBaseUserType.insert(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public boolean userTypeSelect(UserTypeMeta meta) throws IOException{
		HTableInterface htable = connection.getTable(HBaseUserType.getTableName());
		try{
			return HBaseUserType.select(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public Map<String, UserTypeMeta> userTypeListAll() throws IOException {
		HTableInterface htable = connection.getTable(HBaseUserType.getTableName());
		try{
			return HBaseUserType.listAll(htable);
		}finally{
			htable.close();
		}
	}
	
	
	//CloudTrail Begin
	public boolean cloudTrailInsert(CloudTrailMeta meta) throws IOException, JSONException {
		// The helper's boolean is returned unchanged. Like most CloudTrail methods here, this one
		// also throws JSONException from the helper.
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.insert(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The owner's count comes from cloudTrailTotalNum and is returned as an int.
	 */
	public int cloudTrailNum(long ownerId) throws IOException, JSONException {
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.cloudTrailTotalNum(htable, ownerId);
		}finally{
			htable.close();
		}
	}
	
	public boolean cloudTrailSelect(CloudTrailMeta meta) throws IOException, JSONException{
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.select(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public List<CloudTrailMeta> cloudTrailBatchSelect(List<String> rowKeys) throws IOException, JSONException{
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.batchSelect(htable, rowKeys);
		}finally{
			htable.close();
		}
	}
	
	public List<CloudTrailMeta> cloudTrailList(long ownerId) throws IOException, JSONException {
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.list(htable, ownerId);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The result maps Long keys to lists of trails, as the helper built it for the given status.
	 */
	public Map<Long, List<CloudTrailMeta>> cloudTrailListByStatus(
			long ownerId, boolean status) throws IOException, JSONException {
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			return HBaseCloudTrail.listByStatus(htable, ownerId, status);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * The two time fields are written by one helper call, separately from updateCommon and
	 * updateStatus.
	 */
	public void cloudTrailUpdateLastTrailTimeAndLastEventTime(CloudTrailMeta meta) throws IOException{
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			HBaseCloudTrail.updateLastTrailTimeAndLastEventTime(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public void cloudTrailUpdateCommon(CloudTrailMeta meta) throws IOException, JSONException {
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			HBaseCloudTrail.updateCommon(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public void cloudTrailUpdateStatus(CloudTrailMeta meta) throws IOException{
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			HBaseCloudTrail.updateStatus(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public void cloudTrailDelete(CloudTrailMeta meta) throws IOException{
		HTableInterface htable = connection.getTable(HBaseCloudTrail.getTableName());
		try{
			HBaseCloudTrail.delete(htable, meta);
		}finally{
			htable.close();
		}
	}
	//CloudTrail End
	
	
	//ManageEvent begin 
	public void manageEventInsert(ManageEventMeta meta) throws IOException, JSONException {
		// Management events go through HBaseManageEvent; insert returns nothing.
		HTableInterface htable = connection.getTable(HBaseManageEvent.getTableName());
		try{
			HBaseManageEvent.insert(htable, meta);
		}finally{
			htable.close();
		}
	}
	
	public ManageEventMeta manageEventSelectByEventId(long ownerId,
			long eventId) throws IOException, JSONException {

		HTableInterface htable = connection.getTable(HBaseManageEvent.getTableName());
		try{
			return HBaseManageEvent.selectByEventId(htable, ownerId, eventId);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * All six query arguments go unchanged to listByTimeRangeWithRWType, with nextToken resuming
	 * and num bounding what the helper reads.
	 */
	public List<ManageEventMeta> manageEventListByTimeRangeWithRWType(
			long ownerId, long startTime, long stopTime,
			CloudTrailMeta.CloudTrailReadWriteType readWriteType, String nextToken, int num) throws IOException, JSONException {
		
		HTableInterface htable = connection.getTable(HBaseManageEvent.getTableName());
		try{
			return HBaseManageEvent.listByTimeRangeWithRWType(htable, ownerId, startTime, stopTime, readWriteType, nextToken, num);
		}finally{
			htable.close();
		}
	}
	
	/**
	 * attributesCol maps a name to a Pair of column bytes and a string, in the form listByColumn
	 * expects.
	 */
	public List<ManageEventMeta> manageEventListByColumn(
			long ownerId, long startTime, long stopTime,
			Map<String, Pair<byte[], String>> attributesCol, String nextToken, int maxReturnNum) throws IOException, JSONException {
		
		HTableInterface htable = connection.getTable(HBaseManageEvent.getTableName());
		try{
			return HBaseManageEvent.listByColumn(htable, ownerId, startTime, stopTime, attributesCol, nextToken, maxReturnNum);
		}finally{
			htable.close();
		}
	}
	//ManageEvent end
	
	//iamevent
	public void iamChangeEventInsert(IamChangeEvent event) throws IOException {
		HTableInterface htable = connection.getTable(HBaseIamChangeEvent.getTableName());
		try{
			HBaseIamChangeEvent.changeEventInsert(htable, event);
		} finally {
			htable.close();
		}
	}
	/**
	 * minStamp is the only filter passed, and every change event at or after it is up to the
	 * helper.
	 */
	public List<IamChangeEvent> iamChangeEventList(long minStamp) throws IOException {
		HTableInterface htable = connection.getTable(HBaseIamChangeEvent.getTableName());
		try {
			return HBaseIamChangeEvent.changeEventList(htable, minStamp);
		} finally {
			htable.close();
		}
	}

	// illegal objects: the record of the illegal table, or with history of the illegal-history table
	public boolean illegalSelect(IllegalMeta illegal, boolean history) throws IOException {
		HTableInterface htable = connection.getTable(history ? HBaseIllegal.getHistoryTableName() : HBaseIllegal.getTableName());
		try {
			return HBaseIllegal.select(htable, illegal);
		} finally {
			htable.close();
		}
	}

	public void illegalBatchInsert(List<IllegalMeta> illegals, boolean history) throws IOException {
		HTableInterface htable = connection.getTable(history ? HBaseIllegal.getHistoryTableName() : HBaseIllegal.getTableName());
		try {
			HBaseIllegal.batchInsert(htable, illegals);
		} finally {
			htable.close();
		}
	}

	/**
	 * Deletes only from the current illegal table, so this method has no history flag.
	 */
	public void illegalBatchDelete(List<IllegalMeta> illegals) throws IOException {
		HTableInterface htable = connection.getTable(HBaseIllegal.getTableName());
		try {
			HBaseIllegal.batchDelete(htable, illegals);
		} finally {
			htable.close();
		}
	}

	public void illegalStaticBatchUpdate(List<IllegalStaticsMeta> statics) throws IOException {
		// Statistics have their own table, and all rows are written by one batch call.
		HTableInterface htable = connection.getTable(HBaseIllegal.getStatisticsTableName());
		try {
			HBaseIllegal.staticBatchUpdate(htable, statics);
		} finally {
			htable.close();
		}
	}

	/**
	 * Each Triple goes to HBaseObject.batchUpdateAtime against the MD5 table, not the object
	 * table.
	 */
	public void batchUpdateAtime(List<Triple<String, Long, Long>> atimes) throws IOException {
		HTableInterface htable = connection.getTable(HBaseObject.getObjectMD5TableName());
		try {
			HBaseObject.batchUpdateAtime(htable, atimes);
		} finally {
			htable.close();
		}
	}

	// the ps column of the initial upload's MD5 row
	public void initialUploadDeletePs(InitialUploadMeta upload) throws IOException {
		HTableInterface htable = connection.getTable(HBaseInitialUpload.getTableMd5Name());
		try {
			HBaseInitialUpload.deletePs(htable, upload);
		} finally {
			htable.close();
		}
	}

	/**
	 * expected goes to the helper as the value the ps column is compared against, and the helper's
	 * boolean is returned unchanged.
	 */
	public boolean initialUploadPsCheckAndPut(InitialUploadMeta upload, byte[] expected) throws IOException {
		HTableInterface htable = connection.getTable(HBaseInitialUpload.getTableMd5Name());
		try {
			return HBaseInitialUpload.psCheckAndPut(htable, upload, expected);
		} finally {
			htable.close();
		}
	}

	/** Only the MD5 table's region server, the one the ps column lives on. */
	public boolean isInitialUploadMD5Busy(InitialUploadMeta upload, int requestLimit) {
		return MetadataLatencyMonitor.isBusy(connection, TableName.valueOf(HBaseInitialUpload.getTableMd5Name()), upload.buildMD5Row(), requestLimit);
	}

	/**
	 * The whole list of bills goes to one batch call, and batch select below takes the row keys as
	 * strings.
	 */
	public void globalOrderBillsBatchInsert(List<GlobalOrderBill> bills) throws IOException {
		HTableInterface htable = connection.getTable(HBaseGlobalOrderBill.getTableName());
		try {
			HBaseGlobalOrderBill.batchInsert(htable, bills);
		} finally {
			htable.close();
		}
	}

	public List<GlobalOrderBill> globalOrderBillsBatchSelect(List<String> rowKeys) throws IOException {
		HTableInterface htable = connection.getTable(HBaseGlobalOrderBill.getTableName());
		try {
			return HBaseGlobalOrderBill.batchSelect(htable, rowKeys);
		} finally {
			htable.close();
		}
	}

	//bucket inventory and public object events
	/**
	 * An open scan of the bucket's objects from startMarker (at least prefix) to endMarker (or the
	 * end of prefix), reading the given columns of family "attributes" in caching rows a trip.
	 */
	public ObjectScanner getObjectScanner(String metaRegionName, String bucketName, String prefix,
			String startMarker, String endMarker, int caching, Long minStamp, Long maxStamp, int maxVersions,
			String[] columns) throws IOException {
		prefix = prefix == null ? "" : prefix;
		String base = metaRegionName + "/" + bucketName + "/";
		// A marker that sorts below the prefix starts the scan at the prefix instead: prefix "b/"
		// with marker "a" starts at base + "b/".
		String start = startMarker == null || startMarker.compareTo(prefix) < 0 ? prefix : startMarker;
		Scan scan = new Scan(Bytes.toBytes(base + start),
				Bytes.toBytes(base + (endMarker == null ? prefix + '\uffff' : endMarker)));
		for (String column : columns) {
			scan.addColumn(Bytes.toBytes("attributes"), Bytes.toBytes(column));
		}
		scan.setCaching(caching);
		scan.setMaxVersions(maxVersions);
		// A time range is set only when both stamps are given; one stamp alone is ignored.
		if (minStamp != null && maxStamp != null) {
			scan.setTimeRange(minStamp, maxStamp);
		}
		// On success the handle is not closed here; it passes to the returned ObjectScanner
		// together with the open scanner.
		HTableInterface table = connection.getTable(HBaseObject.getObjectTableName());
		try {
			return new ObjectScanner(table, table.getScanner(scan), metaRegionName, bucketName);
		} catch (IOException e) {
			// No scanner holds the handle when getScanner fails, so it is closed here before the
			// exception goes on.
			table.close();
			throw e;
		}
	}

	public Pair<List<BucketInventoryMeta>, BucketInventoryMeta> scanInventory(String metaRegion,
			BucketInventoryMeta marker, int limit) throws IOException {
		// marker is the last configuration of the previous page. The second value of the Pair is
		// the marker for the next call, and it is null once a page comes back short of limit.
		HTableInterface table = connection.getTable(HBaseBucketInventory.getTableName());
		try {
			return HBaseBucketInventory.scan(table, metaRegion, marker, limit);
		} finally {
			table.close();
		}
	}

	public List<BucketInventoryMeta> listBucketInventory(BucketMeta bucket, String marker, int maxKeys)
			throws IOException {
		// base limits the rows to one bucket. marker + '\0' starts just after the marker's own
		// row: marker "x" starts at base + "x\0", and a null marker starts at base.
		String base = bucket.metaLocation + "/" + bucket.getId() + "/";
		HTableInterface table = connection.getTable(HBaseBucketInventory.getTableName());
		try {
			return HBaseBucketInventory.list(table, Bytes.toBytes(base + (marker == null ? "" : marker + '\0')),
					Bytes.toBytes(base + (char) 65535), maxKeys);
		} finally {
			table.close();
		}
	}

	/**
	 * The claim goes through a check-and-put on the claim column, so false means the stored claim
	 * is no longer the one in inventory.
	 */
	public boolean bucketInventoryUpdateStatus(BucketInventoryMeta inventory, String host, long time)
			throws IOException {
		HTableInterface table = connection.getTable(HBaseBucketInventory.getTableName());
		try {
			return HBaseBucketInventory.updateStatus(table, inventory, host, time);
		} finally {
			table.close();
		}
	}

	/**
	 * Only the refresh time changes, and only while the claim still matches.
	 */
	public boolean bucketInventoryRefresh(BucketInventoryMeta inventory, long time) throws IOException {
		HTableInterface table = connection.getTable(HBaseBucketInventory.getTableName());
		try {
			return HBaseBucketInventory.refresh(table, inventory, time);
		} finally {
			table.close();
		}
	}

	/**
	 * The result is stored and the claim dropped in one checked mutation of the row.
	 */
	public boolean bucketInventoryUpdateRunResult(BucketInventoryMeta inventory) throws IOException {
		HTableInterface table = connection.getTable(HBaseBucketInventory.getTableName());
		try {
			return HBaseBucketInventory.updateRunResult(table, inventory);
		} finally {
			table.close();
		}
	}

	/**
	 * Public object events go through HBasePublicObjectEvent, and the list below is filtered by a
	 * status string.
	 */
	public void publicObjectEventInsert(PublicObjectEvent event) throws IOException {
		HTableInterface table = connection.getTable(HBasePublicObjectEvent.getTableName());
		try {
			HBasePublicObjectEvent.insert(table, event);
		} finally {
			table.close();
		}
	}

	public void publicObjectEventDelete(PublicObjectEvent event) throws IOException {
		HTableInterface table = connection.getTable(HBasePublicObjectEvent.getTableName());
		try {
			HBasePublicObjectEvent.delete(table, event);
		} finally {
			table.close();
		}
	}

	public List<PublicObjectEvent> publicObjectEventList(String status) throws IOException {
		HTableInterface table = connection.getTable(HBasePublicObjectEvent.getTableName());
		try {
			return HBasePublicObjectEvent.list(table, status);
		} finally {
			table.close();
		}
	}

	// management console: management users, owner whitelists, bucket lifecycle whitelist
	public cn.synoza.oos.metadata.ManagementUser managementUserGet(String userName) throws IOException {
		// These overloads take cn.synoza.oos.metadata.ManagementUser. The earlier
		// managementUserPut and managementUserGet take the unqualified ManagementUser, which
		// resolves in this package and reads and writes itself.
		cn.synoza.oos.metadata.ManagementUser user = new cn.synoza.oos.metadata.ManagementUser(userName);
		// Unlike the finally blocks above, try-with-resources adds a failed close as a suppressed
		// exception, so the helper's own exception is the one the caller sees.
		try (HTableInterface table = connection.getTable(HBaseManagementUser.getTableName())) {
			HBaseManagementUser.get(table, user);
		}
		return user;
	}

	public List<cn.synoza.oos.metadata.ManagementUser> listAllManagementUsers() throws IOException {
		try (HTableInterface table = connection.getTable(HBaseManagementUser.getTableName())) {
			return HBaseManagementUser.list(table);
		}
	}

	public void managementUserPut(cn.synoza.oos.metadata.ManagementUser user) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseManagementUser.getTableName())) {
			HBaseManagementUser.put(table, user);
		}
	}

	/**
	 * Owner whitelist entries go through HBaseUserWhiteList, and the list below pages by type,
	 * name prefix, marker and count.
	 */
	public void userWhiteListInsert(OwnerWhiteList entry) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseUserWhiteList.getTableName())) {
			HBaseUserWhiteList.insert(table, entry);
		}
	}

	public void userWhiteListDelete(OwnerWhiteList entry) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseUserWhiteList.getTableName())) {
			HBaseUserWhiteList.delete(table, entry);
		}
	}

	public boolean userWhiteListSelect(OwnerWhiteList entry) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseUserWhiteList.getTableName())) {
			return HBaseUserWhiteList.select(table, entry);
		}
	}

	public List<OwnerWhiteList> listUserWhiteList(WhiteListMeta.Type type, String namePrefix, String marker, int n)
			throws IOException {
		try (HTableInterface table = connection.getTable(HBaseUserWhiteList.getTableName())) {
			return HBaseUserWhiteList.list(table, type, namePrefix, marker, n);
		}
	}

	public LifecycleWhiteListMeta selectLifecycleWhiteList(String bucketName) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseLifecycleWhiteList.getTableName())) {
			return HBaseLifecycleWhiteList.select(table, bucketName);
		}
	}

	public void insertLifecycleWhiteList(LifecycleWhiteListMeta meta) throws IOException {
		try (HTableInterface table = connection.getTable(HBaseLifecycleWhiteList.getTableName())) {
			HBaseLifecycleWhiteList.insert(table, meta);
		}
	}

	public void moveLifecycleWhiteListToHistory(LifecycleWhiteListMeta meta) throws IOException {
		// Both handles are opened in one try. On exit Java closes history first and table last,
		// the reverse of the opening order.
		try (HTableInterface table = connection.getTable(HBaseLifecycleWhiteList.getTableName());
				HTableInterface history = connection.getTable(HBaseLifecycleWhiteList.getHistoryTableName())) {
			HBaseLifecycleWhiteList.moveToHistory(table, history, meta);
		}
	}

	public void updateLifecycleWhiteList(LifecycleWhiteListMeta newMeta, LifecycleWhiteListMeta oldMeta)
			throws IOException {
		// newMeta and oldMeta go to the helper with both handles, in that order, so the change can
		// touch both tables.
		try (HTableInterface table = connection.getTable(HBaseLifecycleWhiteList.getTableName());
				HTableInterface history = connection.getTable(HBaseLifecycleWhiteList.getHistoryTableName())) {
			HBaseLifecycleWhiteList.update(table, history, newMeta, oldMeta);
		}
	}

	public List<LifecycleWhiteListMeta> listLifecycleWhiteListByBucketPrefix(String prefix, String marker, int n)
			throws IOException {
		try (HTableInterface table = connection.getTable(HBaseLifecycleWhiteList.getTableName())) {
			return HBaseLifecycleWhiteList.list(table, prefix, marker, n);
		}
	}

	/**
	 * Same table and handle pattern as usageCurrentSelect and usageCurrentInsert.
	 */
	public void usageCurrentDelete(UsageCurrentMeta usage) throws IOException {
		HTableInterface ht = connection.getTable(HBaseUsageCurrent.getTableName());
		try {
			HBaseUsageCurrent.delete(ht, usage);
		} finally {
			ht.close();
		}
	}
}
