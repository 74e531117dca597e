/*
 * Command-line repair tool for one folder of a bucket, working directly on the HBase objects, md5
 * and meta tables over one shared connection. With clearMV set, it pages through the folder's
 * object rows and picks versions that have an mv cell but no values cell in the objects table, and
 * an mv cell but no v cell in the md5 table. It then removes that mv cell from all three tables
 * and counts the removals. Otherwise it collects the version histories under the folder and under
 * its top-level folder, and removes objects-table versions whose md5 record is gone. It then walks
 * the top-level folder recursively, dropping orphaned meta versions and resetting each folder's
 * stored child count to the number it found. With delete set, it first requires that every name
 * under the folder ends in '/', then deletes those folder entries deepest first.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.ObjectMeta;

import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import common.tuple.Triple;
import common.util.GetOpt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Implements Program, so it runs either through exec with the usage text below or standalone
 * through main.
 */
public class FolderFixTool implements Program {

    static {
        // Static initializers run in textual order, so this property is already set when
        // LogFactory builds the logger on the next field.
        System.setProperty("log4j.log.app", "tools");
    }
    private static final Log log = LogFactory
            .getLog(FolderFixTool.class);
    /**
     * Page size for every scan and listing; the scans ask for maxKeys + 1 rows so that the extra
     * row shows whether another page follows.
     */
    private static final int maxKeys = 1000;
    /**
     * Family and qualifier that hold the serialized metadata in the objects and meta tables; the
     * mv qualifier also lives in this family in those two tables.
     */
    private final static byte[] familyName1 = Bytes
            .toBytes("attributes");
    private final static byte[] columnName1= Bytes.toBytes("values");
    /**
     * Family and qualifier of the md5 table's record; there the mv qualifier is read from family
     * fy instead.
     */
    private final static byte[] familyName2 = Bytes.toBytes("fy");
    private final static byte[] columnName2 = Bytes.toBytes("v");
    /**
     * Version qualifier used in all three tables: doClear deletes it, and selectVersionAndLess
     * parses it with readVersionFields instead of readFields.
     */
    private final static byte[] columnVersion = Bytes.toBytes("mv");
    /** Object row keys begin with the meta region: "region/bucket/name". */
    private final static String REGION = MetaRegion.getRegion().getName() + "/";
    
    private static HBaseClient hClient = HBaseClient.getInstance();
    /**
     * One HBase connection opened at class load; every method here gets its tables from it, and an
     * IOException here aborts class initialization, so nothing runs without it.
     */
    private static HConnection connection;
    static {
        try {
            connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
        } catch (IOException e) {
            throw new RuntimeException("Create connection to hbase failed.",e);
        }
    }
    /**
     * Exit status is 0 on success and -1 when exec throws; both success paths inside exec already
     * call System.exit(0) themselves.
     */
    public static void main(String[] args) {
        try {
            new FolderFixTool().exec(args);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.exit(-1);
        }
        System.exit(0);
    }

    @Override
    public String usage() {
        // Mirrors the option spec parsed in exec: bucket and folder are required, delete and
        // clearMV are flags.
        return "bin/oos 100m folderFixTool \n"
                + "-bucket xx -folder xx [-delete 1] [-clearMV 1]\n";
    }
    
    @Override
    public void exec(String[] args) throws Exception {
        GetOpt opt = new GetOpt("[bucket]:[folder]:[delete]:[clearMV]:", args);
        //bucket
        String bucketName = opt.getOpt("bucket", null);
        if(bucketName == null) {
            throw new IllegalArgumentException("parameter bucket must not null!");
        }
        //clearMV
        boolean clearMV = opt.getInt("clearMV", 0) == 1;
        //folder
        String folder = opt.getOpt("folder", null);
        if(folder == null) {
            throw new IllegalArgumentException("parameter folder must not null!");
        }
        // The leading slash serves as the separator between bucket and name in doClear's row keys
        // and is stripped for doRepair. The trailing slash keeps prefix scans from matching
        // siblings, so that /a/ does not match /ab.
        if(!folder.startsWith("/")) {
            throw new IllegalArgumentException("parameter folder must start with '/'!");
        }
        if(!folder.endsWith("/")) {
            throw new IllegalArgumentException("parameter folder must end with '/'!");
        }
        //delete
        boolean deleteFolder = opt.getInt("delete", 0) == 1;
        
        log.info("parm bucket:" + bucketName);
        log.info("parm folder:" + folder);
        log.info("parm delete:" + deleteFolder);
        log.info("parm clearMV:" + clearMV);

        // The clearMV path skips the bucket existence check and ends the JVM here, so no repair
        // runs in the same call.
        if (clearMV) {
            doClear(bucketName, folder);
            System.out.println("done");
            System.exit(0);
        }
        
        // Example: folder /a/b/ becomes a/b/, the form names take after region/bucket/ in object
        // row keys.
        String objectName = folder.substring(1);//remove first '/'
        
        //check bucket 
        BucketMeta bucketMeta = new BucketMeta(bucketName);
        // A missing bucket stops the run before any table is read or written.
        if (!hClient.bucketSelect(bucketMeta)) {
            log.error("fail. bucket not exist. please check bucket name.");
            throw new IllegalArgumentException("bucket not exist! bucket:" + bucketName);
        }

        doRepair(bucketName, objectName, deleteFolder);
        System.out.println("done");
        System.exit(0);
    }
    
    public void doClear(String bucket, String folder) {
    	String startRow = REGION + bucket + folder;
    	String stopRow = REGION + bucket + folder + (char)Integer.parseInt("FFFF", 16);
    	long num = 0;
    	// A failed page is logged and stops the run with an exception. Otherwise the loop ends
    	// only when a page reports no more rows.
    	do {
    		try {
	    		// first is where the next page starts, second says whether more rows follow, and
	    		// third holds the candidate versions of this page.
	    		Triple<String, Boolean, List<ObjectMeta>> triple = objectListMV(bucket, startRow, stopRow, null, maxKeys);
	    		for (ObjectMeta objMeta : triple.third()) {
                    // A version is cleared only when the md5 table agrees: its md5 row must have
                    // an mv cell and no v cell.
                    boolean md5flag = selectMD5(objMeta);
                    if (!md5flag) {
                        continue;
                    }
	    			// 删除版本
	    			deleteByColumn(objMeta);
	    			num++;
	    		}
	    		// The returned row is the look-ahead row that this page did not process, so the
	    		// next page starts there and nothing is skipped.
	    		startRow = triple.first();
	    		if (!triple.second())
	    			break;
    		} catch (Exception e) {
    			log.error(e.getMessage(), e);
    			throw new RuntimeException(e);
    		}
    	} while (true);
    	
    	System.out.println("clear mv total num is : " + num);
    }
    //比listObjects多搜索了mv列
    public Triple<String, Boolean, List<ObjectMeta>> objectListMV(String bucketName, String startRow, String stopRow,
            String delimiter, int maxKeys) throws IOException {

        // Each page opens and closes its own table handle from the shared connection.
        try (HTableInterface table = connection.getTable(HBaseObject
                .getObjectTableName());) {
            return listMV(table, bucketName, startRow, stopRow, maxKeys);
        }
    }
    // 从object表中列出有mv列但没有values列的对象
    public Triple<String, Boolean, List<ObjectMeta>> listMV(HTableInterface table,
            String bucketName, String startRow, String stopRow, int maxKeys)
            throws IOException {
        // Example: with maxKeys 1000, the scan asks for 1001 rows; the 1001st only shows that more
        // exist and is left for the next call.
        int truncated = maxKeys + 1;
        int i = 0;
        String row = null;
        String pref = REGION + bucketName + "/";
        Result[] results = HBaseUtil.scan(table, Bytes.toBytes(pref),
                Bytes.toBytes(startRow), Bytes.toBytes(stopRow), familyName1, null, 
                truncated, truncated, 1); // maxCount为maxKeys加1 目的是查看还有无后续行
        List<ObjectMeta> objectMetas = new ArrayList<ObjectMeta>();
        for (Result result : results) {
        	ObjectMeta objMeta = new ObjectMeta();
            i++;
            row = Bytes.toString(result.getRow());
            // row is assigned before this check, so on the look-ahead row it carries that row's
            // key back to the caller.
            if (i == truncated) {
                break;
            }
            // The name is whatever follows region/bucket/ in the row key, which is the form that
            // buildRow and buildMD5Row need.
            objMeta = new ObjectMeta(row.substring(pref.length()), bucketName);
            byte[] value = result.getValue(familyName1, columnName1);
            Cell cell = result.getColumnLatestCell(familyName1, columnVersion);
            // Only versions with an mv cell and no values cell are kept; the mv cell's timestamp
            // identifies the exact version that deleteByColumn removes.
            if (value == null && cell != null) {
            	objMeta.timestamp = cell.getTimestamp();
            	objectMetas.add(objMeta);
            }
        }
        // more is true only when the look-ahead row was reached. Example: 500 rows give i = 500
        // and false; an empty scan leaves row null and also returns false.
        if (i == 0 || i != truncated) {
            return new Triple<String, Boolean, List<ObjectMeta>>(row, false, objectMetas);
        } else {
            return new Triple<String, Boolean, List<ObjectMeta>>(row, true, objectMetas);
        }
    }
 // 判断md5表中是否存在相应key，并且有mv列而没有v列
    public boolean selectMD5(ObjectMeta objMeta) throws IOException {

        try (HTableInterface table = connection.getTable(HBaseObject
                .getObjectMD5TableName());) {
            Result r = HBaseUtil.get(table, objMeta.buildMD5Row());
            // No md5 row at all means the version is not cleared.
            if (r.isEmpty()) {
                return false;
            }
            Cell cell = r.getColumnLatestCell(familyName2, columnVersion);
            byte[] value = r.getValue(familyName2, columnName2);
            // A v value or a missing mv cell means the version is not cleared; the test mirrors
            // the objects-table test in listMV.
            if (value != null || cell == null) {
                return false;
            }
            return true;
        }
    }
    // 删除objects、md5及meta表中该版本的mv列
    public void deleteByColumn(ObjectMeta objMeta)
            throws IOException {
        try (HTableInterface table = connection.getTable(HBaseObject
                .getObjectTableName());) {
            // Auto flush, with the buffer cleared on failure, sends each Delete to the server at
            // once instead of holding it in the client buffer.
            table.setAutoFlush(true, true);
            Delete delete = new Delete(objMeta.buildRow());
            // Only the mv cell at this exact timestamp is removed; the values column and other
            // versions stay.
            delete.deleteColumn(familyName1, columnVersion, objMeta.timestamp);
            HBaseUtil.delete(table, delete);
        }
        try (HTableInterface table = connection.getTable(HBaseObject
                .getObjectMD5TableName());) {
            table.setAutoFlush(true, true);
            // The md5 table keeps mv in family fy, so the same version is deleted there under
            // familyName2.
            Delete delete = new Delete(objMeta.buildMD5Row());
            delete.deleteColumn(familyName2, columnVersion, objMeta.timestamp);
            HBaseUtil.delete(table, delete);
        }
        try (HTableInterface table = connection.getTable(HBaseObject.getMetaTableName());) {
            table.setAutoFlush(true, true);
            // The meta row key comes back as a String and is converted here, unlike the byte-array
            // rows above.
            Delete delete = new Delete(Bytes.toBytes(objMeta.buildMetaRow()));
            delete.deleteColumn(familyName1, columnVersion, objMeta.timestamp);
            HBaseUtil.delete(table, delete);
        }
    }

    /**
     * 修复目录树
     * @param objectName 去掉开头'/'的目录名
     */
    public void doRepair(String bucketName, String objectName, boolean deleteFolder) throws Exception {
        // Top-level folder of the target: a/b/ gives a/. An empty name, from the folder argument
        // /, leaves rootFolder empty so the whole bucket is walked.
        String rootFolder = "";
        if (objectName.indexOf("/") >= 0) {
            rootFolder = (objectName.substring(0, objectName.indexOf("/"))) + "/";
        }
        HTableInterface metaTable = null;
        HTableInterface objectsTable = null;
        // Both tables are opened once and shared by every step below; auto flush makes each write
        // reach the server before the next read checks it.
        try {
            metaTable = connection.getTable(HBaseObject.getMetaTableName());
            metaTable.setAutoFlush(true, true);
            objectsTable = connection.getTable(HBaseObject.getObjectTableName());
            objectsTable.setAutoFlush(true, true);
            
            //查询objectName指定的目录是否为空，若不空则记录到objectsMap
            TreeMap<String, List<ObjectMeta>> objectsMap = listAndCheckObjects(objectsTable, bucketName, objectName, deleteFolder);
            //查询rootFolder指定的目录是否为空，若不空则记录到rootObjectsMap，用于修复
            TreeMap<String, List<ObjectMeta>> rootObjectsMap = listAndCheckObjects(objectsTable, bucketName, rootFolder, false);
            
            //修复objects表：检查md5表里的信息是否存在，如果不存在，则保证objects/meta表中对应的记录一并删除
            log.info("objects table repair begin.");
            // Must run before repairFolder, because it prunes rootObjectsMap to names that still
            // have a live version, and repairFolder counts a folder's own entry only if it remains
            // there.
            repairObjectsTable(objectsTable, rootObjectsMap);
            log.info("objects table repair finish.");

            //修复meta表：遍历目录下的object，
            //1.检查md5表里的信息是否存在，如果不存在，则删除meta表中对应的记录
            //2.如果存在，若meta表中记录的引用计数不正确，则根据子目录数修复计数
            log.info("objectsMeta table repair begin.");
            //递归修复，并修复父目录
            repairFolder(metaTable, bucketName, rootFolder, objectsMap, rootObjectsMap, true);
            log.info("objectsMeta table repair finish.");
            
            //删除空目录
            if (deleteFolder) {
                log.info("empty folder delete begin.");
                deleteFodlers(objectsMap);
                log.info("empty folder delete finish.");
            }
        } finally {
            // The nested finally closes objectsTable even when closing metaTable throws.
            try {
                if (metaTable != null) {
                    metaTable.close();
                }
            } finally {
                if (objectsTable != null) {
                    objectsTable.close();
                }
            }
        }
    }
    
    /**
     * 查询对象，并记录到treeMap返回。同时查询是否有非空文件，根据入参文件名和是否删除空文件，判断是否返回错误
     */
    public TreeMap<String, List<ObjectMeta>> listAndCheckObjects(HTableInterface objectsTable, 
            String bucketName, String objectName, boolean deleteFolder) throws Exception {
        TreeMap<String, List<ObjectMeta>> objectsMap = new TreeMap<String, List<ObjectMeta>>();
        
        // pref stays fixed as both filter and stop bound, while marker advances to each page's
        // look-ahead row.
        String pref = REGION + bucketName + "/"+ objectName;
        String marker = REGION + bucketName + "/"+ objectName;
        boolean truncated = false;
        int listCount = maxKeys + 1;
        do {
            int i = 0;
            // 从object表中查询相关信息
            Result[] results = HBaseUtil.scan(objectsTable, Bytes
                    .toBytes(pref), Bytes.toBytes(marker), Bytes.toBytes(pref
                    + (char) Integer.parseInt("FFFF", 16)), familyName1, columnName1,
                    listCount, listCount, 1); // maxCount为maxKeys加1 目的是查看还有无后续行
            for (Result result : results) {
                i++;
                byte[] rowKey = result.getRow();
                String rowKeyStr = Bytes.toString(rowKey);
                String name = rowKeyStr.substring((REGION + bucketName + "/").length());
                // 是否删除
                if (deleteFolder && !name.endsWith("/")) {
                    log.error("fail. folder not empty, please set param 'delete' to 0.");
                    throw new Exception("folder has one or more objects, cannot delete! file:" + name);
                }
                // The look-ahead row becomes the next scan's start and is handled on that page.
                if (i == listCount) {
                    marker = rowKeyStr;
                    break;
                }
                byte[] value = result.getValue(familyName1, columnName1);
                
                ObjectMeta objMeta = new ObjectMeta(name, bucketName);
                // The timestamp read from the current values cell bounds the history lookup below.
                objMeta.readFields(value, 0, value.length);
                log.info("key in objects:" + name);
                // Every version up to and including that timestamp is stored under the name,
                // oldest first.
                List<ObjectMeta> objs = selectVersionAndLess(objectsTable, rowKey, bucketName, name, familyName1, objMeta.timestamp);
                log.info("[listAndCheckObjects]" + name + " selectVersionAndLess count:" + objs.size());
                
                objectsMap.put(name, objs);
            }
            // Example: exactly 1001 rows means another page is needed; 1000 or fewer end the loop.
            if (i == 0 || i != listCount) {
                truncated = false;
            } else {
                truncated = true;
            }
        } while (truncated);
        
       return objectsMap; 
    }

    /**
     * 取指定versionTimeStamp对应的版本及所有比它小的版本
     */
    public static List<ObjectMeta> selectVersionAndLess(HTableInterface table, byte[] row, 
            String bucketName, String objName, byte[] familyName, long versionTimeStamp) throws IOException {
        Result result = HBaseUtil.getVersionAndLess(table, row, familyName, null, versionTimeStamp);
        List<ObjectMeta> objs = new ArrayList<>();
        // An empty result yields an empty list, so the caller stores a name with no versions.
        if (result.isEmpty()) {
            return objs;
        }
        // Cells are grouped by timestamp, so an mv cell and a values cell written at the same time
        // merge into one ObjectMeta; the TreeMap returns them in ascending timestamp order.
        TreeMap<Long, ObjectMeta> treeObjs = new TreeMap<>();
        CellScanner scanner = result.cellScanner();
        ObjectMeta obj;
        while (scanner.advance()) {
            Cell cell = scanner.current();
            long versionTimeStamp2 = cell.getTimestamp();
            obj = treeObjs.get(versionTimeStamp2);
            if (obj == null) {
                obj = new ObjectMeta(objName, bucketName);
                obj.timestamp = versionTimeStamp2;
                treeObjs.put(versionTimeStamp2, obj);
            }
            // mv cells fill the version fields; any other qualifier in the family, such as values,
            // is parsed as the full metadata.
            if (Bytes.equals(cell.getQualifierArray(), cell.getQualifierOffset(), 
                    cell.getQualifierLength(), columnVersion, 0, columnVersion.length)) {
                obj.readVersionFields(cell.getValueArray(), cell.getValueOffset(), 
                        cell.getValueLength());
            } else {
                obj.readFields(cell.getValueArray(), cell.getValueOffset(), 
                        cell.getValueLength());
            }
        }
        
        objs.addAll(treeObjs.values());
        
        return objs;
    }

    /**
     * 修复objects表：检查md5表里的信息是否存在，如果不存在，则保证objects/meta表中对应的记录一并删除
     */
    private void repairObjectsTable(HTableInterface objectsTable, TreeMap<String, List<ObjectMeta>> rootObjectsMap) throws IOException {
        
        // Descending key order visits longer names under a prefix before the prefix itself, for
        // example a/b/c before a/b/.
        for (Iterator<Map.Entry<String, List<ObjectMeta>>> it = rootObjectsMap.descendingMap().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<ObjectMeta>> entry = it.next();
            List<ObjectMeta> objMetas = entry.getValue();
            List<ObjectMeta> objMetasDelete = new ArrayList<ObjectMeta>();
            for (ObjectMeta objMeta : objMetas) {
                // objectSelect tells whether this version still has its md5 record; versions that
                // have one are left untouched.
                boolean md5Exist = hClient.objectSelect(objMeta);
                //当md5表里的信息不存在时，保证objects表对应记录已经一并删除
                if (!md5Exist) {
                    //删除后再查询objects表，确认记录已删除
                    log.info("objects record not in md5 table, begin delete, object:" + objMeta.bucketName + "/" + objMeta.name + ", ts:" + objMeta.timestamp);

                    hClient.objectDelete(objMeta);
                    
                    // The objects row is re-read at this timestamp to confirm the delete; if
                    // values is still present, the version stays in the list and the failure is
                    // only logged.
                    Result result = HBaseUtil.get(objectsTable, objMeta.buildRow(), familyName1, null, -1, objMeta.timestamp);
                    if (!result.isEmpty()) {
                        byte[] meta = result.getValue(familyName1, columnName1);
                        if (meta != null) {
                            log.info("objects record not in md5 table, delete faild, object:" + objMeta.bucketName + "/" + objMeta.name +", ts:" + objMeta.timestamp);
                            continue;
                        }
                    }
                    log.info("objects record not in md5 table, delete success, object:" + objMeta.bucketName + "/" + objMeta.name + ", ts:" + objMeta.timestamp);
                    objMetasDelete.add(objMeta);
                }
            }
            // Confirmed deletions leave the list, and a name with no version left leaves the map,
            // which changes how repairFolder counts that folder.
            objMetas.removeAll(objMetasDelete);
            if (objMetas.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * 遍历目录下的ObjectMeta，
     * 1.检查md5表里的信息是否存在，如果不存在，则删除meta表中对应的记录
     * 2.如果存在，若meta表中记录的引用计数不正确，则根据子目录数修复计数
     * @param objectsMap 
     *          为删除空目录，查的一份objectName下的所有对象列表
     * @param rootObjectsMap 
     *          为修复父目录，查的一份rootFolder下的所有对象列表
     * @param repairParentFolders 
     *          是否同时修复父目录的计数，如果为false，只修复自己的目录，例如/aa/bb/不包含/aa/
     * @return 目录下的子对象计数
     * @throws IOException
     */
    private long repairFolder(HTableInterface metaTable, String bucketName, String objectName, 
            TreeMap<String, List<ObjectMeta>> objectsMap, 
            TreeMap<String, List<ObjectMeta>> rootObjectsMap, boolean repairParentFolders) throws IOException {
        log.info("repairFolder, object:" + bucketName + "/" + objectName);
        long childCount = 0;
        
        // A null marker starts at the first key; later pages continue from the listing's next
        // marker.
        String marker = null;

        while (true) {
            // list当前所有子对象
            ObjectListing listing = hClient.objectList(bucketName, objectName, marker, "/", maxKeys);
            // 遍历所有子对象
            for (S3ObjectSummary objectSummary : listing.getObjectSummaries()) {
                String key = objectSummary.getKey();
                ObjectMeta objMeta = new ObjectMeta(key, bucketName);
                
                // 找到并修复目录树
                boolean md5Exist = hClient.objectSelect(objMeta);
                //当md5表里的信息不存在时，保证meta表对应记录已经删除
                if (!md5Exist) {
                    log.info("meta record not in md5 table, begin delete, object:" + objMeta.bucketName + "/" + objMeta.name);
                    byte[] metaRow = Bytes.toBytes(objMeta.buildMetaRow());
                    Result result = HBaseUtil.get(metaTable, metaRow, familyName1, columnName1);
                    // A key with no meta row, or no values cell, has nothing to purge and adds
                    // nothing to the count.
                    if (result.isEmpty()) {
                        log.info("object not in meta table, object:" + objMeta.bucketName + "/" + objMeta.name);
                        continue;
                    }
                    byte[] value = result.getValue(familyName1, columnName1);
                    if (value == null) {
                        log.info("get value from metaTable is null, object:" + objMeta.bucketName + "/" + objMeta.name);
                        continue;
                    }
                    //先读出meta表记录的各个版本，再逐个删除
                    objMeta.readFields(value, 0, value.length);
                    log.info("key in objectMeta:" + objMeta.name);
                    // Every meta version up to the current one is purged, both its values cell and
                    // its mv cell at that timestamp.
                    List<ObjectMeta> objs = selectVersionAndLess(metaTable, metaRow, bucketName, objMeta.name, familyName1, objMeta.timestamp);
                    log.info("[repairFolder]" + objMeta.name + " selectVersionAndLess count:" + objs.size());
                    for (ObjectMeta meta : objs) {
                        // 删除元数据和引用计数
                        HBaseUtil.delete(metaTable, metaRow, familyName1, null, meta.timestamp);
                        HBaseUtil.delete(metaTable, metaRow, familyName1, columnVersion, meta.timestamp);
                        // The meta row is re-read at that timestamp; a values cell that is still
                        // present is logged as a failed delete and the loop moves on.
                        Result result2 = HBaseUtil.get(metaTable, metaRow, familyName1, null, -1, meta.timestamp);
                        if (!result2.isEmpty()) {
                            byte[] detailInfo = result2.getValue(familyName1, columnName1);
                            if (detailInfo != null) {
                                log.info("meta record not in md5 table, delete faild, object:" + meta.bucketName + "/" + meta.name +", ts:" + meta.timestamp);
                                continue;
                            }
                        }
                        log.info("meta record not in md5 table, delete success, object:" + meta.bucketName + "/" + meta.name + ", ts:" + meta.timestamp);
                    }
                } else {
                    log.info("object in Meta and MD5 table, object:" + objMeta.bucketName + "/" + objMeta.name + ", ts:" + objMeta.timestamp);
                    childCount ++;
                }
            }
            // 子目录继续查找
            for (String commonPrefix : listing.getCommonPrefixes()) {
                // Each subfolder is repaired for itself alone, and its whole total is added.
                // Example: a/ with a live x and subfolder a/b/ holding a live y plus its own entry
                // gets 1 + (1 + 1) = 3, plus 1 more if a/ has its own entry.
                long count = repairFolder(metaTable, bucketName, commonPrefix, objectsMap, rootObjectsMap, false);
                childCount += count;
                log.info("folder in objectsMeta:" + commonPrefix + ", childCount:" + count);
            }
            
            // 没有更多目录，返回计数
            if (!listing.isTruncated()) {
                // A folder's own entry counts once for itself, but only if repairObjectsTable left
                // it in rootObjectsMap.
                if (rootObjectsMap.containsKey(objectName)) {
                    childCount ++;
                }
                // fixFolder runs only after the last page, once the count is complete.
                fixFolder(metaTable, bucketName, objectName, childCount, objectsMap, repairParentFolders);
                return childCount;
            }
            marker = listing.getNextMarker();
        }
    }

    /**
     * 修复目录树，找到对应的目录，将其记录的引用计数，修改为实际的目录下文件数
     * @param objectName 目录名
     * @param newReferCount 新的引用计数
     * @param fixParentFolders 是否修复所有途经的父目录计数
     * @throws IOException 
     */
    public static void fixFolder(HTableInterface metaTable, String bucketName, String objectName, long newReferCount, 
            TreeMap<String, List<ObjectMeta>> objectsMap, boolean fixParentFolders) throws IOException {
        log.info("fixFolder, object:" + bucketName + "/" + objectName);
        
        // 不是目录
        if (!objectName.endsWith("/")) {
            log.info("not folder, ignore. object:" + bucketName + "/" + objectName + ", newValue:" + newReferCount);
            return;
        }

        // 找到目录，直接修改引用计数
        ObjectMeta objMeta = new ObjectMeta(objectName, bucketName);
        // The code treats the last of these rows as this folder's counter and the whole list as
        // the counters shifted when parents are adjusted.
        List<byte[]> rows = objMeta.buildMetaRows();
        byte[] lastRow = rows.get(rows.size() - 1);
        Result result = HBaseUtil.get(metaTable, lastRow, familyName1, columnName1);
        // 目录不存在，忽略
        if (result.isEmpty()) {
            log.info("objectMeta not found. object:" + bucketName + "/" + objectName + ", newValue:" + newReferCount);
            return;
        }

        // 得到引用计数原始值
        byte[] valueByte = result.getValue(familyName1, columnName1);
        // The counter is read as an 8-byte long from the values column.
        long currentValue = Bytes.toLong(valueByte);

        // 得到应该增加的计数
        long adjust = newReferCount - currentValue;
        // 不必修改
        if (adjust == 0) {
            log.info("not need to adjust. object:" + bucketName + "/" + objectName + ", from:" + currentValue + " to:" + newReferCount + ", adjust:" + adjust);
        } else {
            log.info("adjust object:" + objMeta.bucketName + "/" + objMeta.name + " adjust:" + adjust);
            if(fixParentFolders) {
                // 修复每个层级上目录的计数
                for (int i = 0; i < rows.size(); i++) {
                    byte[] row = rows.get(i); // 每个层级上目录的ID
                    log.info("adjust row. object:" + Bytes.toString(row) + ", adjust:" + adjust + ", fixParentFolders:" + fixParentFolders);
                    HBaseUtil.incrementColumnValue(metaTable, row, familyName1, columnName1, adjust);
                    //计数为0时，删除对应的计数
                    HBaseUtil.checkAndDelete(metaTable, row, familyName1, columnName1, Bytes.toBytes(0L));
                }
            } else {
                // 修复当前目录的计数
                log.info("adjust row. object:" + Bytes.toString(lastRow) + ", from:" + currentValue + " to:" + newReferCount + ", adjust:" + adjust + ", fixParentFolders:" + fixParentFolders);
                HBaseUtil.incrementColumnValue(metaTable, lastRow, familyName1, columnName1, adjust);
                //计数为0时，删除对应的计数
                HBaseUtil.checkAndDelete(metaTable, lastRow, familyName1, columnName1, Bytes.toBytes(0L));
            }
        }
        // The row is re-read afterwards; if it is gone, the folder is dropped from objectsMap, so
        // deleteFodlers does not delete it.
        Result result2 = HBaseUtil.get(metaTable, lastRow, familyName1, columnName1);
        long metaCount = 0;
        if (!result2.isEmpty()) {
            metaCount = Bytes.toLong(result2.getValue(familyName1, columnName1));
        } else if (objectsMap.containsKey(objectName)) {
            //meta表中已删除这个目录时，从objectsMap中移除该目录
            objectsMap.remove(objectName);
        }
        log.info("object:" + bucketName + "/" + objectName + ", newReferCount:" + newReferCount + " metaCount:" + metaCount);
    }

    /**
     * 删除空目录
     * @throws IOException 
     */
    private void deleteFodlers(TreeMap<String, List<ObjectMeta>> objectsMap) throws IOException {
        // Descending key order deletes deeper folder names before their parents, for example
        // a/b/c/ before a/b/.
        for (Iterator<Map.Entry<String, List<ObjectMeta>>> it = objectsMap.descendingMap().entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, List<ObjectMeta>> entry = it.next();
            List<ObjectMeta> objMetas = entry.getValue();
            for (ObjectMeta objMeta : objMetas) {
                if (!objMeta.name.endsWith("/")) {
                    continue;
                }
                //删除目录
                log.info("delete folder:" + objMeta.bucketName + "/" + objMeta.name + ", ts:" + objMeta.timestamp);
                // Every stored version of the folder entry is deleted through the client's object
                // delete, one timestamp at a time.
                hClient.objectDelete(objMeta);
            }
        }
        
    }
}
