/*
 * HBase command that, by its first argument, writes ("put") or removes ("delete") one object's
 * rows across the MD5, meta and object tables, or ("refresh") scans meta rows under a bucket
 * prefix. For each scanned row with neither an MD5 nor an object row, refresh deletes the meta
 * cell. One static HConnection is shared, and each helper opens its own table handle and closes it
 * in finally. Standard output is redirected to ObjectsMetaTest.txt before any work.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseObject;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.metadata.ObjectMeta;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class ClearObjectsMetaTool implements Program {
  
  
  /**
   * Used both as the row-key separator and to tell names ending in "/", whose last meta row is a
   * counter, from plain objects.
   */
  private static String delimiter = "/";
  /** Row keys begin with the meta region: "region/bucket/...". */
  private static String metaRegion = MetaRegion.getRegion().getName();

  /**
   * attributes:values holds a counter on meta counter rows and the value on object and object-list
   * rows; fy:v is used only for MD5 rows.
   */
  private static byte[] familyName1 = Bytes.toBytes("attributes");
  private static byte[] columnName1 = Bytes.toBytes("values");
  private static byte[] familyName2 = Bytes.toBytes("fy");
  private static byte[] columnName2 = Bytes.toBytes("v");

  private static HConnection connection = null;

  static {
    try {
      // Runs once at class load. An IOException becomes a RuntimeException, which fails the
      // class's static initialisation.
      connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
    } catch (IOException e) {
      throw new RuntimeException("Create connection to hbase failed.", e);
    }
  }

  /**
   * Removes only the last occurrence of m, e.g. "r/b/d/" + (char)0 + "x" becomes "r/b/d/x". src
   * must contain m: with none, lastIndexOf gives -1 and substring(0, -1) throws.
   */
  private static String decode(String src, char m) {

    if (src == null)
      return null;
    return src.substring(0, src.lastIndexOf(m))
        + src.substring(src.lastIndexOf(m) + 1);

  }

  private void deleteObjectMD5(ObjectMeta object) throws IOException {

    HTableInterface objectMD5Table = connection.getTable(HBaseObject.getObjectMD5TableName());
    try {
      Delete delete = new Delete(object.buildMD5Row());

      HBaseUtil.delete(objectMD5Table, delete);
    } finally {
      objectMD5Table.close();
    }
  }
  
  
  /**
   * Reverses insertMetaObject and requires buildMetaRows to return at least one row, since
   * get(size - 1) is always called. Each row but the last is decremented by one, then
   * checkAndDelete removes it only if the counter now equals 0L. The decrement must come first, or
   * a row would never be seen at zero.
   */
  private void deleteObjectMeta(ObjectMeta object) throws IOException {

    HTableInterface objectMetaTable = connection.getTable(HBaseObject.getMetaTableName());


    try {

      objectMetaTable.setAutoFlush(true, true);

      List<byte[]> rows = object.buildMetaRows();
      int size = rows.size();
      for (int i = 0; i < size - 1; i++) {
        byte[] row = rows.get(i);
        HBaseUtil.incrementColumnValue(objectMetaTable, row, familyName1, columnName1, -1);
        HBaseUtil.checkAndDelete(objectMetaTable, row, familyName1, columnName1, Bytes.toBytes(0L));
      }

      // A name ending in "/" has a counter as its last row, handled like the others; otherwise the
      // last row's cell is deleted at the object's timestamp.
      if (object.name.endsWith(delimiter)) {

        byte[] row = rows.get(size - 1);
        HBaseUtil.incrementColumnValue(objectMetaTable, row, familyName1, columnName1, -1);
        HBaseUtil.checkAndDelete(objectMetaTable, row, familyName1, columnName1, Bytes.toBytes(0L));
      } else {

        HBaseUtil.delete(objectMetaTable, rows.get(size - 1), familyName1, columnName1,
                object.timestamp);
      }

    } finally {
      objectMetaTable.close();
    }
  }
  
  private void deleteObject(ObjectMeta object) throws IOException {

    HTableInterface objectTable = connection.getTable(HBaseObject.getObjectTableName());
   
    try {
      Delete delete = new Delete(object.buildRow());
      HBaseUtil.delete(objectTable, delete);
    } finally {
      objectTable.close();
    }
  }
  
  /**
   * True when a row exists under buildMD5Row(); selectObjects does the same check against the
   * object table.
   */
  private boolean selectObjectMD5(ObjectMeta object) throws IOException {

    HTableInterface objectMD5Table = connection.getTable(HBaseObject.getObjectMD5TableName());
    try {
      Get get = new Get(object.buildMD5Row());
      Result result = objectMD5Table.get(get);
      if(!result.isEmpty()){
        return true;
      }else{
        return false;
      }
    } finally {
      objectMD5Table.close();
    }
  }
  
  private boolean selectObjects(ObjectMeta object) throws IOException {

    HTableInterface objectTable = connection.getTable(HBaseObject.getObjectTableName());

    try {
      Get get = new Get(object.buildRow());
      Result result = objectTable.get(get);
      if(!result.isEmpty()){
        return true;
      }else{
        return false;
      }
    } finally {
      objectTable.close();
    }
  }
  
  private void insertMD5Object(ObjectMeta object) throws IOException {

    HTableInterface objectTable = connection.getTable(HBaseObject.getObjectMD5TableName());

    try {
      objectTable.setAutoFlush(true, true);

      byte[] row = object.buildMD5Row();
      HBaseUtil.put(objectTable, row, familyName2, columnName2, object.getValue(), object.timestamp);
    } finally {
      objectTable.close();
    }
  }

  /**
   * Mirror of deleteObjectMeta: each row but the last is incremented by one. The last row is
   * incremented too for names ending in "/", and otherwise gets valueForList() at the object's
   * timestamp.
   */
  private void insertMetaObject(ObjectMeta object) throws IOException {
    HTableInterface objectTable = connection.getTable(HBaseObject.getMetaTableName());
    try {
      List<byte[]> rows = object.buildMetaRows();
      int size = rows.size();

      for (int i = 0; i < size - 1; i++) {
        byte[] row = rows.get(i);
        HBaseUtil.incrementColumnValue(objectTable, row, familyName1, columnName1, 1);
      }

      if (object.name.endsWith(delimiter)) {
        byte[] row = rows.get(size - 1);
        HBaseUtil.incrementColumnValue(objectTable, row, familyName1, columnName1, 1);

      } else {
        byte[] row = rows.get(size - 1);
        HBaseUtil.put(objectTable, row, familyName1, columnName1, object.valueForList(),
                object.timestamp);
      }

    } finally {
      objectTable.close();
    }
  }

  private void insertObject(ObjectMeta object) throws IOException {

    HTableInterface objectTable = connection.getTable(HBaseObject.getObjectTableName());
    try {
      objectTable.setAutoFlush(true, true);

      byte[] row = object.buildRow();
      HBaseUtil
              .put(objectTable, row, familyName1, columnName1, object.getValue(), object.timestamp);
    } finally {
      objectTable.close();
    }
  }
  
  private void refreshObjectMeta(ObjectMeta object) throws IOException {

      HTableInterface objectMetaTable =
              connection.getTable(HBaseObject.getMetaTableName());

      try {
          objectMetaTable.setAutoFlush(true, true);

          // buildMetaRow() yields a String, so it is converted to bytes before the cell at
          // object.timestamp is deleted.
          HBaseUtil.delete(objectMetaTable, Bytes.toBytes(object.buildMetaRow()), familyName1,
                  columnName1, object.timestamp);
      } finally {
          objectMetaTable.close();
      }
  }

  /**
   * Walks the meta rows under the bucket, or under one file's prefix, rebuilds each object's name
   * and calls refreshObjectMeta for rows whose object has neither an MD5 nor an object row.
   */
  void testRefresh(String bucketName, String fileName) throws IOException {

    HTableInterface objectTable = connection.getTable(HBaseObject.getMetaTableName());
    ResultScanner scanner=null;
    
    try {

      Scan scan = new Scan();
      String filterName=bucketName;
      if(fileName!=null){
        // fileName must contain "/", and only its first two segments are used. For example, bucket
        // "b" and "d/x" give the prefix "r/b/d/" + (char)0 + "x" in meta region r.
        filterName=filterName+"/"+fileName.split("/")[0]+"/"+((char)0)+fileName.split("/")[1];
      }
      // filterName is null only when bucketName is null and fileName is null; the scan then has no
      // filter and covers the whole meta table.
      if (filterName != null) {
        PrefixFilter prefixFilter = new PrefixFilter(Bytes.toBytes(metaRegion + delimiter + filterName));
        scan.setFilter(prefixFilter);
        System.out.println(prefixFilter.toString());

      }

      scanner = objectTable.getScanner(scan);
      String rowKey;

      for (Result result : scanner) {
        ObjectMeta objMeta = new ObjectMeta();
        
        rowKey = Bytes.toString(result.getRow());
        rowKey = decode(rowKey, (char) 0);
        // With the separator removed, dropping "region/bucket/" leaves the object name.
        rowKey = rowKey.substring((metaRegion + delimiter + bucketName + delimiter).length());
        objMeta.name = rowKey;
        objMeta.bucketName=bucketName;
        objMeta.metaRegionName = metaRegion;

        // Diagnostic line. Bytes.toLong reads the cell as an 8-byte long, and the two select calls
        // each issue a separate get, repeated again in the condition below.
        System.out.println("list object meta "+objMeta.bucketName+" "+objMeta.name+" "+ result.containsEmptyColumn(familyName1, columnName1)+" "+result.containsColumn(familyName1, columnName1)+" "+result.containsNonEmptyColumn(familyName1, columnName1)+" "+Bytes.toLong(result.getValue(familyName1, columnName1))+" "+objMeta.name.endsWith(delimiter)+" "+selectObjectMD5(objMeta)+" "+selectObjects(objMeta));

        
        // && short-circuits, so the object table is queried only when no MD5 row exists.
        if(!selectObjectMD5(objMeta)&&!selectObjects(objMeta)){
          System.out.println("refresh "+objMeta.name+" "+objMeta.bucketName);
          refreshObjectMeta(objMeta);
        }
      }
    } finally {
      if (scanner != null)
        scanner.close();
      objectTable.close();
    }

  }
  
  /**
   * Writes the MD5, meta, then object rows. Any Throwable is caught, "create fail" is printed and
   * the error is rethrown as an IOException; earlier writes stay in place.
   */
  void testCreate(String bucketName,String fileName) throws IOException {
    try {
      // Prints bucketName immediately followed by its length, e.g. "create file: b1" for bucket
      // "b".
      System.out.println("create file: "+bucketName+bucketName.length());
      ObjectMeta objectfile=new ObjectMeta(fileName,bucketName);
   
      System.out.println("created file: ");
      insertMD5Object(objectfile);
      insertMetaObject(objectfile);
      insertObject(objectfile);
      
    }catch(Throwable e){
      System.out.println("create fail");
      throw new IOException("create fail", e);
    }
  }
  
  /**
   * Same table order as testCreate, MD5, meta, object. No catch here, so a failure leaves the
   * later deletes undone.
   */
  public void testDelete(String bucketName,String fileName) throws IOException{
    ObjectMeta object=new ObjectMeta(fileName, bucketName);
    System.out.println("delete file: "+fileName);
    deleteObjectMD5(object);
    deleteObjectMeta(object);
    deleteObject(object);
  }

  public static void main(String[] args) throws Exception {

    new ClearObjectsMetaTool().exec(args);
  }

  @Override
  public String usage() {
    
    return null;
  }
  @Override
  public void exec(String[] args) throws Exception {
    try{
    // The file is created in the working directory. If that fails, the message goes to the
    // original stdout and the command still runs.
    System.setOut(new PrintStream(new FileOutputStream("ObjectsMetaTest.txt")));
    }catch(Exception e){
      System.out.println("log fail"+e.getMessage());
    }
    try {
      for(String s:args){
        System.out.println(s+" "+args.length);
      }
      // Arguments are type, bucket, file, matched case-sensitively against "put", "delete" and
      // "refresh". With no arguments, type is null and type.equals throws; the Throwable catch
      // prints that trace to stderr.
      String type=args.length>0?args[0]:null;
      String bucketName=args.length>1?args[1]:null;
      String fileName=args.length>2?args[2]:null;
      ClearObjectsMetaTool test = new ClearObjectsMetaTool();
      if(type.equals("put")){
        System.out.println("put "+type+bucketName+fileName);
        test.testCreate(bucketName, fileName);
      }else if(type.equals("delete")){
        System.out.println("delete "+type+bucketName+fileName);
        test.testDelete(bucketName, fileName);
      }else if(type.equals("refresh")){
        System.out.println("refresh "+type+bucketName+fileName);
        test.testRefresh(bucketName,fileName);
      }else{
        System.out.println("error input type: "+type);
      }
      
      
    } catch (Throwable t) {
      t.printStackTrace();
    } finally {
        // Runs in finally, so it is printed after every command, including failed ones.
        System.out.println("Help: Put Delete Refresh");
    }
  }
}
