/*
 * Carries one source object through the migration: source and destination keys, size, etag, types,
 * storage class, optional target key and size, local file path, version, status and accumulated
 * error text. The constructor derives destKey from the destination prefix, and toJsonString and
 * loadObject convert an element to and from a JSON string with unset optional fields omitted.
 */
package cn.synoza.oos.migrateToOOS.model;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老系统的对象列表元素
 */
public class MigrateObjectElement {

	protected final static Log log = LogFactory.getLog(MigrateObjectElement.class);

	/**
	 * New elements start in the wait status; loadObject does not read the status back, so loaded
	 * elements also start here.
	 */
	private MigrateStatusEnum migrateStatus = MigrateStatusEnum.wait;
	private String errorMessage;
	private String srcKey;
	private ObjectTypeEnum srcType = ObjectTypeEnum.Normal;	// 原始类型
	private String destKey; // 目标Key
	private long size;
	private String etag;
	private String storageClass;
	/**
	 * Boxed so null can mean no target size; null values are left out of the JSON.
	 */
	private Long targetSize;
	private String targetKey; // 迁移目标Key
	private ObjectTypeEnum targetType = ObjectTypeEnum.Normal;	// 迁移目标类型
	private String localFilePath;
	/**
	 * -1 means unset; only values above 0 are written by toJsonString or shown by toString.
	 */
	private long version = -1;

	public MigrateObjectElement() {}

	public MigrateObjectElement(String srcKey, String destPrefix, long size, String etag) {
		this.srcKey = srcKey;
		this.size = size;
		this.etag = etag;
		// With destPrefix "backup/", the srcKeys "a/b.txt" and "/a/b.txt" both give
		// "backup/a/b.txt". Only one leading slash is removed, and with no prefix destKey equals
		// srcKey.
		if(destPrefix == null){
			this.destKey = srcKey;
		}else {
			if(!srcKey.startsWith("/")) {
				this.destKey = destPrefix + srcKey;
			} else {
				this.destKey = destPrefix + srcKey.substring(1);
			}
		}
	}

	public MigrateStatusEnum getMigrateStatus() {
		return migrateStatus;
	}

	public void setMigrateStatus(MigrateStatusEnum migrateStatus) {
		this.migrateStatus = migrateStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		// Messages accumulate: setting "timeout" and then "etag mismatch" leaves "timeout, etag
		// mismatch".
		if (this.errorMessage == null) {
			this.errorMessage = errorMessage;
		} else {
			this.errorMessage += (", " + errorMessage);
		}
	}

	public String getSrcKey() {
		return srcKey;
	}

	public void setSrcKey(String srcKey) {
		this.srcKey = srcKey;
	}

	public String getDestKey() {
		return destKey;
	}

	public void setDestKey(String destKey) {
		this.destKey = destKey;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	public Long getTargetSize() {
		return targetSize;
	}

	public void setTargetSize(Long targetSize) {
		this.targetSize = targetSize;
	}

	public String getTargetKey() {
		return targetKey;
	}

	public void setTargetKey(String targetKey) {
		this.targetKey = targetKey;
	}

	public ObjectTypeEnum getTargetType() {
		return targetType;
	}

	public void setTargetType(ObjectTypeEnum targetType) {
		this.targetType = targetType;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) { this.version = version; }

	public ObjectTypeEnum getSrcType() {
		return srcType;
	}

	public void setSrcType(ObjectTypeEnum srcType) {
		this.srcType = srcType;
	}

	public String getStorageClass() {
		return storageClass;
	}

	public void setStorageClass(String storageClass) {
		this.storageClass = storageClass;
	}

	/**
	 * Returns null instead of throwing if JSON building fails; the error is only logged.
	 */
	public String toJsonString() {
		String value = null;
		try {
			JSONObject json = new JSONObject();
			json.put("srcKey", srcKey);
			if (srcType != null) {
				json.put("srcType", srcType.toString());
			}
			json.put("destKey", destKey);
			json.put("size", size);
			if (etag != null) {
				json.put("etag", etag);
			}
			if (storageClass != null) {
				json.put("storageClass", storageClass);
			}
			if (targetSize != null) {
				json.put("targetSize", targetSize);
			}
			if (targetKey != null) {
				json.put("targetKey", targetKey);
			}
			if (targetType != null) {
				json.put("targetType", targetType.toString());
			}
			if (localFilePath != null) {
				json.put("localFilePath", localFilePath);
			}
			if (migrateStatus != null) {
				json.put("migrateStatus", migrateStatus.toString());
			}
			if (errorMessage != null) {
				json.put("errorMessage", errorMessage);
			}
			if (version > 0) {
				json.put("version", version);
			}
			value = json.toString();
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
		}
		return value;
	}

	/**
	 * srcKey, destKey, size and targetType must be present, otherwise the JSONException is logged
	 * and null is returned. migrateStatus and errorMessage are not read, so the element keeps the
	 * default wait status and no message.
	 */
	public static MigrateObjectElement loadObject(String objInfo) {
		try {
			MigrateObjectElement element = new MigrateObjectElement();
			JSONObject json = new JSONObject(objInfo);
			element.setSrcKey(json.getString("srcKey"));
			if(json.has("srcType"))
				element.setSrcType(ObjectTypeEnum.parse(json.getString("srcType")));
			element.setDestKey(json.getString("destKey"));
			element.setSize(json.getLong("size"));
			if(json.has("etag"))
				element.setEtag(json.getString("etag"));
			if(json.has("storageClass"))
				element.setStorageClass(json.getString("storageClass"));
			if(json.has("targetSize"))
				element.setTargetSize(json.getLong("targetSize"));
			if(json.has("targetKey"))
				element.setTargetKey(json.getString("targetKey"));
			// Unlike the optional fields above, targetType is read without a has() check, so a
			// missing value makes the whole load return null.
			element.setTargetType(ObjectTypeEnum.parse(json.getString("targetType")));
			if(json.has("localFilePath"))
				element.setLocalFilePath(json.getString("localFilePath"));
			if (json.has("version")) {
				element.setVersion(json.getLong("version"));
			}
			return element;
		} catch (JSONException e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public String toString() {
		// Target and local-path parts are omitted when their fields are null; the version part is
		// omitted unless the version is above 0.
		String targetStr = null == targetKey ? "" : ";targetKey=" + targetKey + ";targetType=" + targetType.toString();
		String local = null == localFilePath ? "" : ";localFilePath=" + localFilePath;
		String version = this.version <= 0 ? "" : ";version=" + this.version;

		return "srcKey=" + srcKey + ";destKey=" + destKey + ";size=" + size + ";etag=" + etag + targetStr + local + version
				+ ";migrateStatus=" + migrateStatus.toString() + ";errorMessage=" + errorMessage;
	}

}
