/*
 * Keeps an object's metadata and converts it to and from its stored forms as UTF-8 JSON bytes: a
 * full value with short keys (getValue and readFields), a list-view subset, a completed-multipart
 * value and a version value. It also builds the row keys: the plain region/bucket/name row, which
 * readFieldFromObjectRow splits back, an MD5 row, and meta rows for each directory level of the
 * name. The readers overwrite only fields whose keys are present, so the defaults set here survive
 * a value that omits them.
 */
package cn.synoza.oos.metadata;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.MetaRegion;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the object metadata.
 *
 */
public class ObjectMeta {
	public String name = "";
	public String bucketName = "";
	public long size = 0;
	public String etag = "";
	public long lastModified = System.currentTimeMillis();
	/**
	 * Properties-format text, used only through getProperties, setProperties and the M key.
	 */
	private String meta = "";
	public String cacheControl = "";
	public String contentMD5 = "";	
	public String contentEncoding ="";
	public String contentType = "";
	public String contentDisposition = "";
	public String storageId = "";
	/**
	 * Null means no storage class. getValue writes it as an empty SC string, which readFields
	 * skips, so null survives a round trip.
	 */
	public ReplicaMode storageClass = null;
	public String storageClassString = "STANDARD";
	private static Log log = LogFactory.getLog(ObjectMeta.class);
	/**
	 * Identify which ostor super is used to store the object.
	 */
	public String ostorId;
	/**
	 * Page size of the object in ostor.
	 */
	public int ostorPageSize = 524288;
	/**
	 * Stays -1 unless a stored value supplies TS.
	 */
	public long timestamp = -1;
	public String expires = "";
	public String websiteRedirectLocation;
	
    public String dataRegion;
    public String originalDataRegion;
    
    public String metaRegionName;
	
	/**
	 * 记录最新的未完成分段上传的uploadId
	 */
	public String initialUploadId = "";	
	/**
	 * 完成分段的分段号列表
	 */
	public ArrayList<Integer> partNum = new ArrayList<Integer>();

    // 对象的版本号
    public String version = null;
    // 对象的版本类型
    public VersionType versionType;
    
    private static final String DELIMITER = "/";
    
    /**
     * 对象存储版本的类型
     *
     */
    public enum VersionType {
        PUT, DELETE
    }

    /**
     * The name is not checked and may be null or empty; only the bucket and the meta region are
     * required.
     */
    public ObjectMeta(String name, String bucketName, String metaRegionName) {
		super();
		this.name = name;
		if(bucketName == null || bucketName.length() == 0 || (metaRegionName == null || metaRegionName.length() == 0) ){
			throw new RuntimeException("The bucket name and metaRegion should not be null or \"\":" + bucketName + " " + metaRegionName );
		}
		this.bucketName = bucketName;
		this.metaRegionName = metaRegionName;		
	}
	
	/** In the local meta region. */
	public ObjectMeta(String name, String bucketName) {
		this(name, bucketName, MetaRegion.getRegion().getName());
	}

	/**
	 * Leaves bucketName empty and metaRegionName null; set them, for example with
	 * readFieldFromObjectRow, before building rows.
	 */
	public ObjectMeta() {
		super();
	}

	/**
	 * Hex MD5 of the name alone, so objects with the same name in different buckets share an id.
	 */
	public String getId() {
		return MD5Hash.digest(name).toString();
	}
	
	public void setVersion(String version){
		
	}

	public Properties getProperties() {
		// Each call parses meta again into a new Properties, so changes to the result are kept
		// only after they are passed to setProperties.
		StringReader sr = new StringReader(meta);
		Properties p = new Properties();
		try {
			p.load(sr);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			sr.close();
		}
		return p;
	}

	public void setProperties(Properties prop) {
		StringWriter sw = new StringWriter();
		try {
			// store also writes a comment line with the current time, so the text differs between
			// calls even when the properties are equal.
			prop.store(sw, null);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		this.meta = sw.toString();
	}

	/**
	 * An IllegalArgumentException is wrapped in IOException just like a JSON error. A bad SC value
	 * is only logged and leaves storageClass unchanged.
	 */
	public void readFields(byte[] data, int offset, int length) throws IOException {
		try {
			if (data == null) {
				return;
			}
			JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
			if (jo.has("S")) {
				this.size = jo.getLong("S");
			}
			if (jo.has("E")) {
				this.etag = jo.getString("E");
			}
			if (jo.has("LM")) {
				this.lastModified = jo.getLong("LM");
			}
			if (jo.has("M")) {
				this.meta = jo.getString("M");
			}
			
			if (jo.has("CC")){
				this.cacheControl = jo.getString("CC");
			}
			
			if (jo.has("CM")){
				this.contentMD5 = jo.getString("CM");
			}
			
			if (jo.has("CE")){
				this.contentEncoding = jo.getString("CE");
			}
			
			if (jo.has("CT")){
				this.contentType = jo.getString("CT");
			}
			
			if (jo.has("CD")){
				this.contentDisposition = jo.getString("CD");
			}
			
			if (jo.has("SID")){
				this.storageId = jo.getString("SID");
			}
			
			if ((jo.has("SC")) && (jo.getString("SC").length() != 0)){
				try{
					this.storageClass = ReplicaMode.parser(jo.getString("SC"));
				}catch(Exception e){
					log.error(e.getMessage(), e);
				}
			}
			
			if (jo.has("TS")){
				this.timestamp = jo.getLong("TS");
			}
			
			if (jo.has("OSTORID")){
				this.ostorId = jo.getString("OSTORID");
			}
			
			if (jo.has("PS")){
				this.ostorPageSize = jo.getInt("PS");
			}
			
			if (jo.has("EX")){
				this.expires = jo.getString("EX");
			}
			
			if (jo.has("WRL")){
				this.websiteRedirectLocation = jo.getString("WRL");
			}
			
			if (jo.has("DR")) {
			    this.dataRegion = jo.getString("DR");
			}
			
			if (jo.has("ODR")) {
			    this.originalDataRegion = jo.getString("ODR");
			}
			
			if (jo.has("SCS")) {
				this.storageClassString = jo.getString("SCS");
			}
			if (jo.has("IL")) {
				this.illegalFlag = jo.getBoolean("IL");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Appends to partNum without clearing it, so reading twice into the same instance repeats the
	 * part numbers.
	 */
	public void readCompletePartFields(byte[] data, int offset, int length) throws IOException {
		try {
			if (data == null) {
				return;
			}
			JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
			if(jo.has("uploadId")){
				this.initialUploadId = jo.getString("uploadId");
			}
			
			if(jo.has("partNum")){
				JSONArray ja = jo.getJSONArray("partNum");
				
				for(int i = 0; i<ja.length(); i++){
					this.partNum.add(ja.getInt(i));
				}
			}
			
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void readVersionFields(byte[] data, int offset, int length) throws IOException {
	    try {
	        if (data == null) {
	            return;
	        }
	        JSONObject jo = new JSONObject(Bytes.toString(data, offset, length));
	        if (jo.has("version")){
	            this.version = jo.getString("version");
                }
	        if (jo.has("type")){
	            // The type must equal a VersionType name exactly, such as PUT; anything else
	            // becomes an IOException.
	            this.versionType = VersionType.valueOf(jo.getString("type"));
                }
	    } catch (JSONException | IllegalArgumentException e) {
	        throw new IOException(e);
	    }
	}

	public byte[] getValue() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			jo.put("S", this.size);
			jo.put("E", this.etag);
			jo.put("LM", this.lastModified);
			jo.put("M", this.meta);
			jo.put("CC", this.cacheControl);
			jo.put("CM", this.contentMD5);
			jo.put("CE", this.contentEncoding);
			jo.put("CT", this.contentType);
			jo.put("CD", this.contentDisposition);
			jo.put("SID", this.storageId);
			if (this.storageClass != null){
				jo.put("SC", this.storageClass);
			}else{
				jo.put("SC", "");
			}
			jo.put("TS", this.timestamp);
			// org.json drops a key whose value is null, so a null ostorId, dataRegion or
			// originalDataRegion is left out, and readFields then keeps its default.
			jo.put("OSTORID", this.ostorId);
			jo.put("PS", this.ostorPageSize);
			jo.put("EX", this.expires);
			jo.put("DR", dataRegion);
            jo.put("ODR", originalDataRegion);
            if (this.websiteRedirectLocation != null){
				jo.put("WRL", this.websiteRedirectLocation);
			}
            jo.put("SCS", this.storageClassString);
			// IL is written only when true, so unflagged objects carry no key and read back as
			// false.
			if (this.illegalFlag) {
				jo.put("IL", true);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}
	
	public byte[] getCompletePartValue() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			// The part list is written as a JSON array, the form readCompletePartFields reads with
			// getJSONArray.
			jo.put("uploadId", this.initialUploadId);
			jo.put("partNum", this.partNum);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

    public byte[] getVersionValue() throws IOException {
        // With no version there is no version value: callers get null, not empty bytes.
        if (version == null) {
            return null;
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("version", version);
            jo.put("type", versionType);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }
	
	/**
	 * A smaller value holding size, etag, times, storage class and ostor id; readFields can read
	 * it, and the missing keys keep their defaults.
	 */
	public byte[] valueForList() throws IOException {
		try{
			JSONObject jo = new JSONObject();
			jo.put("S", this.size);
			jo.put("E", this.etag);
			jo.put("LM", this.lastModified);

			if (this.storageClass != null){
				jo.put("SC", this.storageClass);
			}else{
				jo.put("SC", "");
			}
			jo.put("TS", this.timestamp);
			jo.put("OSTORID", this.ostorId);
			jo.put("SCS", this.storageClassString);
			return Bytes.toBytes(jo.toString());
		}catch(JSONException e){
			throw new IOException(e);
		}
	}

	public byte[] buildRow(){
		// Example: region r1, bucket b and name a/c.txt give "r1/b/a/c.txt";
		// readFieldFromObjectRow splits it back.
		return Bytes.toBytes(metaRegionName + DELIMITER + bucketName + DELIMITER + name);		
	}
	
	/**
	 * 构建row：region/md5(桶名/对象名)
	 */
	public byte[] buildMD5Row(){		
		// Example: region r1, bucket b and name c.txt give "r1/" followed by the 32-character hex
		// MD5 of "b/c.txt".
		return Bytes.toBytes(metaRegionName + DELIMITER + MD5Hash.digest(bucketName + DELIMITER + name).toString());
	}
	
	public static void main(String args[]){
		System.out.println(MD5Hash.digest("nm2189cloud/94135b15-e0ba-4ebf-8d72-5a12c34b5b9e").toString());
	}

	/**
	 * 对对象路径上的每一级目录及对象本身，构建MetaRow。
	 * 格式：region/bucket/父路径/\0文件名或目录名
	 */
	public List<byte[]> buildMetaRows(){
		// Trace for region r, bucket bk and name a/b/c.txt: the parts are a, b and c.txt, and the
		// rows are r/bk/NULa/, r/bk/a/NULb/ and r/bk/a/b/NULc.txt. Here NUL is the zero char,
		// placed before the last path segment of each row.
		boolean endsWithDelimiter = false;
		String rowKey = this.name;
		// Only one trailing slash is cut, and it is put back on the last row: name a/b/ gives
		// r/bk/NULa/ and r/bk/a/NULb/.
		if(rowKey.endsWith(DELIMITER)){
			rowKey = rowKey.substring(0, rowKey.lastIndexOf(DELIMITER));
			endsWithDelimiter = true;
		}

		// The -1 limit keeps empty segments, so a//b yields an empty middle part, and an empty
		// name gives the single row r/bk/NUL.
		String[] parts = rowKey.split(DELIMITER, -1);
		final int size = parts.length;
		List<byte[]> rows = new ArrayList<byte[]>(size);
		StringBuilder pref = new StringBuilder(metaRegionName + DELIMITER + bucketName + DELIMITER);
		for(int i = 0 ; i < size - 1 ; i++){
			rows.add(Bytes.toBytes(pref.toString() + (char)0 + parts[i] + DELIMITER));
			pref.append(parts[i]);
			pref.append(DELIMITER);
		}
		
		pref.append((char)0).append(parts[size - 1]);
		if(endsWithDelimiter){
			pref.append(DELIMITER);
		}
		rows.add(Bytes.toBytes(pref.toString()));
		return rows;
	}

	/**
	 * 获取一级目录、目录、文件和文件名的Row信息
	 */
	public String buildMetaRow(){
		// Returns the same text as the last row of buildMetaRows, without building the rows for
		// the parent directories.
		boolean endsWithDelimiter = false;
		String rowKey = this.name;
		if (rowKey.endsWith(DELIMITER)){
			rowKey = rowKey.substring(0,rowKey.lastIndexOf(DELIMITER));
			endsWithDelimiter = true;
		}
		StringBuilder sb = new StringBuilder(metaRegionName + DELIMITER + bucketName + DELIMITER);
		int pos = rowKey.lastIndexOf(DELIMITER);

		// With no slash, the name sits directly under the bucket: a.txt gives r/bk/NULa.txt.
		if (pos < 0) {
			sb.append((char)0).append(rowKey);
		} else {
			sb.append(rowKey.substring(0, pos)).append(DELIMITER);
			sb.append((char)0).append(rowKey.substring(pos + 1));
		}
		
		if(endsWithDelimiter){
			sb.append(DELIMITER);
		}
		return sb.toString();
	}
	
	/**
	 * 通过Bytes读取对象的信息<br/>
	 * 包含数据所在的分区、桶名、文件名
	 * @param row
	 */
	public void readFieldFromObjectRow(byte[] row) {
		String r = Bytes.toString(row);
		if (StringUtils.isBlank(r)){
			throw new java.lang.IllegalArgumentException();
		}
		// At most three parts, so a "/" inside the name (or at its end) stays in the name. A row
		// without region, bucket and name throws.
		String[] splits = r.split(DELIMITER, 3);
		if(splits.length != 3){
			throw new java.lang.IllegalArgumentException("illegal parameter row: " + r );
		}
		this.metaRegionName = splits[0];
		this.bucketName = splits[1];
		this.name = splits[2];
	}

	/**
	 * Set on an object found illegal; the API server refuses it (IllegalService.checkObjectValid).
	 * Stored as "IL" in the MD5 and object rows' value, only when set.
	 */
	public boolean illegalFlag = false;

	/**
	 * An object whose data is stored under its own storage id. A multipart object has none: its
	 * data is in the parts of its upload.
	 */
	public boolean isNormalObject() {
		// The exact opposite of isMultipartObject: both test for a null or empty storageId.
		return storageId != null && storageId.length() != 0;
	}

	/** An object with no storage id of its own is stored as the parts of a multipart upload. */
	public boolean isMultipartObject() {
		return StringUtils.isEmpty(storageId);
	}

	/** The last access time (ms) kept in the MD5 row's atime column; 0 when not read. */
	public long lastAccessTime = 0;
}
