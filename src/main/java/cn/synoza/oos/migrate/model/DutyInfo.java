/*
 * Describes one migration duty: source and target endpoints, thread count, the batch of objects, a
 * status, a retry count and the command to run. Factory methods build a duty with a fresh UUID id
 * and status STATUS_LOADED. Duties are written to JSON bytes with Jackson and read back either
 * from a string or from a stream whose CRC32 must match an expected value. The source endpoint may
 * hold several comma-separated addresses, and one of them is picked at random on each call.
 */
package cn.synoza.oos.migrate.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;
import org.codehaus.jackson.map.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DutyInfo {
	/**
	 * Values kept in dutyStatus; every new duty starts at STATUS_LOADED.
	 */
	public static final int STATUS_LOADED = 1;
	public static final int STATUS_FINISH = 2;
	private boolean loadFinish;
	private int retryTimes;
	private String sourceEndpoint;
	private String destEndpoint;
	/**
	 * Set in epoch milliseconds when the object is constructed; reading JSON replaces it through
	 * setCreateTime.
	 */
	private long createTime = System.currentTimeMillis();
	private int threadCount;
	private String id;
	private MigrateObjectEntry[] objects;
	private int dutyStatus=STATUS_LOADED;
	private boolean onExistIgnore=true;
	
	/**
	 * Serialized as its code string through getCode, and turned back into a constant through
	 * getItem; for example "2" maps to DeleteSource.
	 */
	public enum DutyCommand{
		CopySource("1"),
		DeleteSource("2"),
		DeleteTarget("3");
		private String code;
		DutyCommand(String code){
			this.code = code;
		}
		@JsonCreator
		public static DutyCommand getItem(String code) {
			for (DutyCommand item : DutyCommand.values()) {
				if (item.getCode().equals(code)) {
					return item;
				}
			}
			// An unknown or null code yields null rather than an exception, so a duty read from
			// JSON can end up with a null command.
			return null;
		}
		@JsonValue
		public String getCode() {
			return code;
		}
		/**
		 * Changing the code alters the shared enum constant, which affects how it serializes and
		 * how getItem matches it everywhere.
		 */
		public void setCode(String code) {
			this.code = code;
		}
	}
	
	private DutyCommand command = DutyCommand.CopySource;
	/**
	 * 生产一个源端的DutyInfo
	 * @param sourceEndpoint
	 * @param targetEndpoint
	 * @param threadCount
	 * @param onExistIgnore
	 * @return
	 */
	public static DutyInfo createDutyInfo(String sourceEndpoint,String targetEndpoint,
			int threadCount,boolean onExistIgnore){
		// Uses CopySource as the default command.
		return createDutyInfo(sourceEndpoint, targetEndpoint, threadCount, onExistIgnore, DutyCommand.CopySource); 
	}
	/**
	 * 生产一个源端的DutyInfo
	 * @param sourceEndpoint
	 * @param targetEndpoint
	 * @param threadCount
	 * @param onExistIgnore
	 * @param command 生成一个执行什么动作的任务，源端，目标端 
	 * @return
	 */
	public static DutyInfo createDutyInfo(String sourceEndpoint,String targetEndpoint,
			int threadCount,boolean onExistIgnore,DutyCommand command){
		DutyInfo dutyInfo = new DutyInfo();
		// The constructor has already set a UUID, so this replaces it with another random one.
		dutyInfo.setId(UUID.randomUUID().toString());
		dutyInfo.setSourceEndpoint(sourceEndpoint);
		dutyInfo.setDestEndpoint(targetEndpoint);
		dutyInfo.setDutyStatus(STATUS_LOADED);
		dutyInfo.setThreadCount(threadCount);
		dutyInfo.setOnExistIgnore(onExistIgnore);
		dutyInfo.setCommand(command);
		return dutyInfo;
	}
	public DutyInfo(){
		super();
		this.setId(UUID.randomUUID().toString());
	}
	
	/**
	 * A new ObjectMapper is made on each call. Jackson also writes a sourceEndpointRandom property
	 * from getSourceEndpointRandom; reading ignores it because unknown properties are ignored.
	 */
	public byte[] toJsonBytes() throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.writeValueAsBytes(this);
	}
	
	public static DutyInfo readDutyInfo(String jsonStr) throws IOException{
		ObjectMapper objectMapper = new ObjectMapper();
		return objectMapper.readValue(jsonStr, DutyInfo.class);
	}
	
	public static DutyInfo readDutyInfo(InputStream inputStream,long crc,int len) throws IOException{
		CRC32 crc32 = new CRC32();
		DutyInfo dutyInfo = null;
		// The checksum covers the bytes Jackson pulls through this stream. Closing the checked
		// stream also closes the caller's stream.
		try(CheckedInputStream checkedInputStream = new CheckedInputStream(inputStream,crc32);){
			ObjectMapper objectMapper = new ObjectMapper();
			dutyInfo = objectMapper.readValue(checkedInputStream, DutyInfo.class);
			// The check runs after parsing, so a duty that parsed correctly is still rejected with
			// an IOException if the CRC differs.
			if(crc32.getValue() != crc){
				throw new IOException("crc not match. need:"+crc+" get:"+crc32.getValue());
			}
		}
		return dutyInfo;
	}
	
	public int getRetryTimes() {
		return retryTimes;
	}
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	
	public boolean isLoadFinish() {
		return loadFinish;
	}
	public void setLoadFinish(boolean loadFinish) {
		this.loadFinish = loadFinish;
	}
	public String getSourceEndpoint() {
		return sourceEndpoint;
	}
	
	/**
	 * 把多个源端地址，用逗号分隔，返回随机其中一个
	 * @return
	 */
	public String getSourceEndpointRandom(){
		// A null endpoint gives null. A single entry is returned whole and untrimmed.
		if(sourceEndpoint == null)
			return null;
		
		String[] endPoints = sourceEndpoint.split(",");
		if(endPoints.length == 1){
			return sourceEndpoint;
		}
		// For example, "a:80, b:80" splits into two entries; index 1 is returned trimmed as
		// "b:80".
		int pos = ThreadLocalRandom.current().nextInt(endPoints.length); 
		return endPoints[pos].trim();
	}
	public static void main(String[] args) throws IOException{
		
		DutyInfo d = new DutyInfo();
		d.setSourceEndpoint("192.168.216.10:80");
		System.out.println(d.getSourceEndpointRandom());
		URL url = new URL("http://192.168.216.10:80/rest/namespace/abc");
		HttpURLConnection	conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.connect();
	}
	public void setSourceEndpoint(String sourceEndpoint) {
		this.sourceEndpoint = sourceEndpoint;
	}
	public String getDestEndpoint() {
		return destEndpoint;
	}
	public void setDestEndpoint(String destEndpoint) {
		this.destEndpoint = destEndpoint;
	}
	public int getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public MigrateObjectEntry[] getObjects() {
		return objects;
	}
	public void setObjects(MigrateObjectEntry[] objects) {
		this.objects = objects;
	}
	public int getDutyStatus() {
		return dutyStatus;
	}
	public void setDutyStatus(int dutyStatus) {
		this.dutyStatus = dutyStatus;
	}
	public boolean isOnExistIgnore() {
		return onExistIgnore;
	}
	public void setOnExistIgnore(boolean onExistIgnore) {
		this.onExistIgnore = onExistIgnore;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public DutyCommand getCommand() {
		return command;
	}
	public void setCommand(DutyCommand command) {
		this.command = command;
	}
}
