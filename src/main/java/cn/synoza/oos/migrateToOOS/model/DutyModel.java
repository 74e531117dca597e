/*
 * Holds one migration duty: source and destination connection settings, transfer tuning numbers,
 * status flags and the list of objects to move. loadDuty parses a JSON string into a new instance
 * and hands each object entry to MigrateObjectElement.loadObject. dutyToJson writes the same keys
 * back out, so a field added to one method needs adding to the other. Object elements are only
 * appended here, through addObject or setObjects, and are never replaced or removed.
 */
package cn.synoza.oos.migrateToOOS.model;

import cn.synoza.oos.migrateToOOS.common.Consts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DutyModel {

	protected static final Log log = LogFactory.getLog(DutyModel.class);
	/**
	 * Every instance built with new gets a fresh random UUID. loadDuty then overwrites it with the
	 * stored id, so a duty keeps the same id across a save and reload.
	 */
	private String id = UUID.randomUUID().toString();
	private String srcType;
	private boolean loadFinish = false;
	private boolean clientFinish = false;
	/**
	 * A new duty starts in the loaded status. Neither this value nor the two finish flags is
	 * written by dutyToJson or read by loadDuty, so a duty rebuilt from JSON always comes back
	 * with these starting values.
	 */
	private int dutyStatus = Consts.DUTY_STATUS_LOADED;
	/**
	 * The list is created once and kept for the object's life. getObjects returns this same list,
	 * so a caller that adds to the returned list changes the duty directly.
	 */
	private List<MigrateObjectElement> objects = new ArrayList<MigrateObjectElement>();
	private String srcEndpoint;
	private String srcAccessKey;
	private String srcSecretKey;
	private String srcBucket;
	private String srcRegionName;
	private String destEndpoint;
	private String destAccessKey;
	private String destSecretKey;
	private String destBucket;
	private boolean isSkipExistFile;
	private int threadNum;
	private long maxSimpleObjectSizeM;
	private long partSizeM;
	private int maxThroughput;
	private int destLimitRateK;	//上传时的限流单位为KB

	private String contentType;
	private String storageClass;

	public String getId(){
		return id;
	}

	public void setId(String id){
		this.id = id;
	}

	public String getSrcType(){
		return srcType;
	}

	public void setSrcType(String srcType){
		this.srcType = srcType;
	}

	public boolean isLoadFinish(){
		return loadFinish;
	}

	public void setLoadFinish(boolean loadFinish){
		this.loadFinish = loadFinish;
	}

	public boolean isClientFinish(){
		return clientFinish;
	}

	public void setClientFinish(boolean clientFinish){
		this.clientFinish = clientFinish;
	}

	public int getDutyStatus(){
		return dutyStatus;
	}

	public void setDutyStatus(int dutyStatus){
		this.dutyStatus = dutyStatus;
	}

	public List<MigrateObjectElement> getObjects(){
		return objects;
	}

	/**
	 * Appends to the existing list instead of replacing it. Null or empty input leaves the list
	 * unchanged, and passing the same list twice stores each of its elements twice.
	 */
	public void setObjects(List<MigrateObjectElement> objects){
		if (objects != null && !objects.isEmpty()) {
			this.objects.addAll(objects);
		}
	}

	/**
	 * Null elements are dropped, so the list never holds null and dutyToJson can call toJsonString
	 * on every element.
	 */
	public void addObject(MigrateObjectElement object){
		if (object != null) {
			objects.add(object);
		}
	}

	public String getSrcEndpoint(){
		return srcEndpoint;
	}

	public void setSrcEndpoint(String srcEndpoint){
		this.srcEndpoint = srcEndpoint;
	}

	public String getSrcAccessKey(){
		return srcAccessKey;
	}

	public void setSrcAccessKey(String srcAccessKey){
		this.srcAccessKey = srcAccessKey;
	}

	public String getSrcSecretKey(){
		return srcSecretKey;
	}

	public void setSrcSecretKey(String srcSecretKey){
		this.srcSecretKey = srcSecretKey;
	}

	public String getSrcBucket(){
		return srcBucket;
	}

	public void setSrcBucket(String srcBucket){
		this.srcBucket = srcBucket;
	}

	public String getSrcRegionName(){
		return srcRegionName;
	}

	public void setSrcRegionName(String srcRegionName){
		this.srcRegionName = srcRegionName;
	}

	public String getDestEndpoint(){
		return destEndpoint;
	}

	public void setDestEndpoint(String destEndpoint){
		this.destEndpoint = destEndpoint;
	}

	public String getDestAccessKey(){
		return destAccessKey;
	}

	public void setDestAccessKey(String destAccessKey){
		this.destAccessKey = destAccessKey;
	}

	public String getDestSecretKey(){
		return destSecretKey;
	}

	public void setDestSecretKey(String destSecretKey){
		this.destSecretKey = destSecretKey;
	}

	public String getDestBucket(){
		return destBucket;
	}

	public void setDestBucket(String destBucket){
		this.destBucket = destBucket;
	}

	public boolean isSkipExistFile(){
		return isSkipExistFile;
	}

	public void setSkipExistFile(boolean isSkipExistFile){
		this.isSkipExistFile = isSkipExistFile;
	}

	public int getThreadNum(){
		return threadNum;
	}

	public void setThreadNum(int threadNum){
		this.threadNum = threadNum;
	}

	public long getMaxSimpleObjectSizeM(){
		return maxSimpleObjectSizeM;
	}

	public void setMaxSimpleObjectSizeM(long maxSimpleObjectSizeM){
		this.maxSimpleObjectSizeM = maxSimpleObjectSizeM;
	}

	public long getPartSizeM(){
		return partSizeM;
	}

	public void setPartSizeM(long partSizeM){
		this.partSizeM = partSizeM;
	}

	public int getMaxThroughput(){
		return maxThroughput;
	}

	public void setMaxThroughput(int maxThroughput){
		this.maxThroughput = maxThroughput;
	}

	public int getDestLimitRateK(){
		return destLimitRateK;
	}

	public void setDestLimitRateK(int destLimitRateK){
		this.destLimitRateK = destLimitRateK;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	@Override
	public String toString(){
		// Reports the object list only by its size. srcType is not part of this text.
		return "id=" + id
				+ ";loadFinish=" + loadFinish
				+ ";clientFinish=" + clientFinish
				+ ";dutyStatus=" + dutyStatus
				+ ";objectsNum=" + objects.size()
				+ ";srcEndpoint=" + srcEndpoint
				+ ";srcAccessKey=" + srcAccessKey
				+ ";srcSecretKey=" + srcSecretKey
				+ ";srcBucket=" + srcBucket
				+ ";srcRegionName=" + srcRegionName
				+ ";destEndpoint=" + destEndpoint
				+ ";destAccessKey=" + destAccessKey
				+ ";destSecretKey=" + destSecretKey
				+ ";destBucket=" + destBucket
				+ ";isSkipExistFile=" + isSkipExistFile
				+ ";threadNum=" + threadNum
				+ ";maxSimpleObjectSizeM=" + maxSimpleObjectSizeM
				+ ";partSizeM=" + partSizeM
				+ ";maxThroughput=" + maxThroughput
				+ ";destLimitRateK=" + destLimitRateK
				+ ";contentType=" + contentType
				+ ";storageClass=" + storageClass;
	}

	/**
	 * The keys id, srcType, the four dest keys, isSkipExistFile and the five numeric tuning keys
	 * are required. A missing one, or one of the wrong type, throws JSONException, which is logged
	 * and makes the whole result null. The source settings, objects, contentType and storageClass
	 * are optional: when absent they stay null, or the list stays empty.
	 */
	public static DutyModel loadDuty(String dutyInfo){
		try {
			JSONObject json = new JSONObject(dutyInfo);
			DutyModel duty = new DutyModel();
			duty.setId(json.getString("id"));
			duty.setSrcType(json.getString("srcType"));
			if (json.has("srcEndpoint")) {
				duty.setSrcEndpoint(json.getString("srcEndpoint"));
			}
			if (json.has("srcAccessKey")) {
				duty.setSrcAccessKey(json.getString("srcAccessKey"));
			}
			if (json.has("srcSecretKey")) {
				duty.setSrcSecretKey(json.getString("srcSecretKey"));
			}
			if (json.has("srcBucket")) {
				duty.setSrcBucket(json.getString("srcBucket"));
			}
			if (json.has("srcRegionName")) {
				duty.setSrcRegionName(json.getString("srcRegionName"));
			}
			duty.setDestEndpoint(json.getString("destEndpoint"));
			duty.setDestAccessKey(json.getString("destAccessKey"));
			duty.setDestSecretKey(json.getString("destSecretKey"));
			duty.setDestBucket(json.getString("destBucket"));
			duty.setSkipExistFile(json.getBoolean("isSkipExistFile"));
			duty.setThreadNum(json.getInt("threadNum"));
			duty.setMaxSimpleObjectSizeM(json.getLong("maxSimpleObjectSizeM"));
			duty.setPartSizeM(json.getLong("partSizeM"));
			duty.setMaxThroughput(json.getInt("maxThroughput"));
			duty.setDestLimitRateK(json.getInt("destLimitRateK"));
			if (json.has("objects")) {
				JSONArray jsonObjects = json.getJSONArray("objects");
				for(int i = 0 ; i < jsonObjects.length() ; i++){
					// getJSONObject throws JSONException if an array entry is not an object, which
					// again ends in a null duty.
					JSONObject jsonObject = jsonObjects.getJSONObject(i);
					// Each entry is turned back into text because loadObject takes a string. If
					// loadObject returns null, addObject skips that element without error.
					MigrateObjectElement object = MigrateObjectElement.loadObject(jsonObject.toString());
					duty.addObject(object);
				}
			}
			if (json.has("contentType")) {
				duty.setContentType(json.getString("contentType"));
			}
			if (json.has("storageClass")) {
				duty.setStorageClass(json.getString("storageClass"));
			}
			return duty;
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns null when the object list is empty, before anything is built. Null is also returned
	 * when a JSONException is caught and logged, so a null result does not tell these two cases
	 * apart.
	 */
	public String dutyToJson(){
		String dutyInfo = null;
		if (objects.isEmpty()) {
			return dutyInfo;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("id", id);
			json.put("srcType", srcType);
			// org.json's put removes the key when the value is null, so unset source settings,
			// contentType and storageClass are left out of the text. loadDuty checks has() for
			// exactly these keys. A dest field left null is also omitted, and loadDuty then fails
			// on that key.
			json.put("srcEndpoint", srcEndpoint);
			json.put("srcAccessKey", srcAccessKey);
			json.put("srcSecretKey", srcSecretKey);
			json.put("srcBucket", srcBucket);
			json.put("srcRegionName", srcRegionName);
			json.put("destEndpoint", destEndpoint);
			json.put("destAccessKey", destAccessKey);
			json.put("destSecretKey", destSecretKey);
			json.put("destBucket", destBucket);
			json.put("isSkipExistFile", isSkipExistFile);
			json.put("threadNum", threadNum);
			json.put("maxSimpleObjectSizeM", maxSimpleObjectSizeM);
			json.put("partSizeM", partSizeM);
			json.put("maxThroughput", maxThroughput);
			json.put("destLimitRateK", destLimitRateK);
			List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
			for (MigrateObjectElement obj : objects){
				// Each element's JSON text is parsed into a JSONObject so that it nests as an
				// object inside the array, not as a quoted string.
				JSONObject jsonObject = new JSONObject(obj.toJsonString());
				jsonObjects.add(jsonObject);
			}
			// org.json wraps the List as a JSONArray, which is the form loadDuty reads back with
			// getJSONArray.
			json.put("objects", jsonObjects);
			json.put("contentType", contentType);
			json.put("storageClass", storageClass);
			dutyInfo = json.toString();
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		return dutyInfo;
	}
}
