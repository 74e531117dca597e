/*
 * Records a user's switches for service listing, bucket operations and object operations, plus a
 * disable reason in Chinese and English, and converts them to and from JSON. The setters write
 * booleans into the Permission objects this instance owns, so the getters return live objects that
 * callers can change. getJsonByte and getJsonStringWithOutUserId build the same nested structure;
 * only the first includes the user and account ids and returns bytes. fromJsonObject fills an
 * instance after checking each value against enabled or disabled, with missing or empty values
 * taken as enabled. allOperationFrozen and violatOperationFrozen report whether every switch, or
 * every non-delete switch, is off.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class BssPermission {

	/**
	 * The only two values accepted for a permission in JSON, compared ignoring case by
	 * isValidPermission.
	 */
	private static final String PERMISSION_ENABLED = "enabled";
	private static final String PERMISSION_DISABLED = "disabled";

	// user's id
	private String userId;
	// account's id
	private String accountId;
	// GET service permission
	private Permission servicePermission = new Permission();
	// bucket permission
	private Permission bucketPermission = new Permission();
	// object permission
	private Permission objectPermission = new Permission();

	/*
	 * disable Reason
	 */
	private String reason_ch;
	private String reason_en;

	public Permission getServicePermission() {
		return servicePermission;
	}

	/**
	 * The service category has only a GET switch, so put and delete on servicePermission are never
	 * set here.
	 */
	public void setServicePermission(boolean get) {
		this.servicePermission.get = get;
	}

	public Permission getBucketPermission() {
		return bucketPermission;
	}

	public void setBucketPermission(boolean put, boolean get, boolean delete) {
		this.bucketPermission.put = put;
		this.bucketPermission.get = get;
		this.bucketPermission.delete = delete;
	}

	public Permission getObjectPermission() {
		return objectPermission;
	}

	public void setObjectPermission(boolean put, boolean get, boolean delete) {
		this.objectPermission.put = put;
		this.objectPermission.get = get;
		this.objectPermission.delete = delete;
	}

	public String getReason_ch() {
		return reason_ch;
	}

	public void setReason_ch(String reason_ch) {
		this.reason_ch = reason_ch;
	}

	public String getReason_en() {
		return reason_en;
	}

	public void setReason_en(String reason_en) {
		this.reason_en = reason_en;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Returns true only when no switch in any category is on; a null category is skipped rather
	 * than counted as open.
	 */
	public boolean allOperationFrozen() {
		if (null != servicePermission && servicePermission.hasGet()) {
			return false;
		}
		if (null != bucketPermission) {
			if (bucketPermission.hasPut()) {
				return false;
			}
			if (bucketPermission.hasGet()) {
				return false;
			}
			if (bucketPermission.hasDelete()) {
				return false;
			}
		}
		if (null != objectPermission) {
			if (objectPermission.hasPut()) {
				return false;
			}
			if (objectPermission.hasGet()) {
				return false;
			}
			if (objectPermission.hasDelete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each category maps an operation name to Permission.getPermission of its boolean, and the
	 * reasons nest under "Chinese" and "English". With org.json, putting a null value drops the
	 * key, so an unset user id or reason is simply absent from the output.
	 */
	public byte[] getJsonByte() throws IOException {
		JSONObject objAuth = new JSONObject();
		try {
			objAuth.put("userId", this.getUserId());
			objAuth.put("accountId", this.getAccountId());
			// service permission for GET
			JSONObject service = new JSONObject();
			service.put("GET",
					Permission.getPermission(this.getServicePermission().get));

			objAuth.put("servicePermission", service);

			JSONObject bucket = new JSONObject();
			bucket.put("PUT",
					Permission.getPermission(this.getBucketPermission().put));
			bucket.put("GET",
					Permission.getPermission(this.getBucketPermission().get));
			bucket.put(
					"DELETE",
					Permission.getPermission(this.getBucketPermission().delete));

			objAuth.put("bucketPermission", bucket);

			JSONObject objcet = new JSONObject();
			objcet.put("PUT",
					Permission.getPermission(this.getObjectPermission().put));
			objcet.put("GET",
					Permission.getPermission(this.getObjectPermission().get));
			objcet.put(
					"DELETE",
					Permission.getPermission(this.getObjectPermission().delete));

			objAuth.put("objectPermission", objcet);

			JSONObject reason = new JSONObject();
			reason.put("Chinese", this.getReason_ch());
			reason.put("English", this.getReason_en());

			objAuth.put("reason", reason);

		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(objAuth.toString());
	}

	/**
	 * Same structure as getJsonByte but without userId and accountId, returned as a String instead
	 * of bytes.
	 */
	public String getJsonStringWithOutUserId() throws IOException {
		JSONObject objAuth = new JSONObject();
		try {

			// service permission for GET
			JSONObject service = new JSONObject();
			service.put("GET",
					Permission.getPermission(this.getServicePermission().get));

			objAuth.put("servicePermission", service);

			JSONObject bucket = new JSONObject();
			bucket.put("PUT",
					Permission.getPermission(this.getBucketPermission().put));
			bucket.put("GET",
					Permission.getPermission(this.getBucketPermission().get));
			bucket.put(
					"DELETE",
					Permission.getPermission(this.getBucketPermission().delete));

			objAuth.put("bucketPermission", bucket);

			JSONObject objcet = new JSONObject();
			objcet.put("PUT",
					Permission.getPermission(this.getObjectPermission().put));
			objcet.put("GET",
					Permission.getPermission(this.getObjectPermission().get));
			objcet.put(
					"DELETE",
					Permission.getPermission(this.getObjectPermission().delete));

			objAuth.put("objectPermission", objcet);

			JSONObject reason = new JSONObject();
			reason.put("Chinese", this.getReason_ch());
			reason.put("English", this.getReason_en());

			objAuth.put("reason", reason);

		} catch (JSONException e) {
			throw new IOException(e);
		}
		return objAuth.toString();
	}

	/**
	 * The booleans are copied into this instance's own Permission objects instead of sharing
	 * auth's, so later changes to auth do not reach this one.
	 */
	public void copy(BssPermission auth) {
		this.setUserId(auth.getUserId());
		this.setAccountId(auth.getAccountId());
		this.setServicePermission(auth.getServicePermission().get);
		this.setBucketPermission(auth.getBucketPermission().put, auth
				.getBucketPermission().get, auth.getBucketPermission().delete);
		this.setObjectPermission(auth.getObjectPermission().put, auth
				.getObjectPermission().get, auth.getObjectPermission().delete);
		this.setReason_ch(auth.getReason_ch());
		this.setReason_en(auth.getReason_en());
	}

	/**
	 * optString yields an empty string for an absent key, so a JSON object without userId or
	 * accountId clears any earlier values to "". Categories are applied in order: service, then
	 * bucket, then object. An invalid value in a later category throws after the earlier ones have
	 * already been written into bp.
	 */
	public static void fromJsonObject(BssPermission bp, JSONObject jo)
			throws IOException, JSONException {
		if (bp == null) {
			bp = new BssPermission();
		}
		bp.setUserId(jo.optString("userId"));
		bp.setAccountId(jo.optString("accountId"));

		if (jo.has("servicePermission")) {
			// A missing or empty GET becomes "enabled". An unrecognized word throws before the
			// service switch changes.
			String serviceGet = nvl(jo.getJSONObject("servicePermission")
					.optString("GET"), PERMISSION_ENABLED);

			if (!isValidPermission(serviceGet)) {
				throw new JSONException("InvalidPermission");
			}
			Permission.setPermission(bp.getServicePermission(),
					PermissionType.GET, serviceGet);
		}

		if (jo.has("bucketPermission")) {
			String bucketGet = nvl(jo.getJSONObject("bucketPermission")
					.optString("GET"), PERMISSION_ENABLED);
			String bucketPut = nvl(jo.getJSONObject("bucketPermission")
					.optString("PUT"), PERMISSION_ENABLED);
			String bucketDel = nvl(jo.getJSONObject("bucketPermission")
					.optString("DELETE"), PERMISSION_ENABLED);

			// All three values are checked before any is applied, so a bad DELETE leaves the
			// bucket's PUT and GET unchanged too.
			if (!isValidPermission(bucketGet) || !isValidPermission(bucketPut)
					|| !isValidPermission(bucketDel)) {
				throw new JSONException("InvalidPermission");
			}

			Permission.setPermission(bp.getBucketPermission(),
					PermissionType.PUT, bucketPut);
			Permission.setPermission(bp.getBucketPermission(),
					PermissionType.GET, bucketGet);
			Permission.setPermission(bp.getBucketPermission(),
					PermissionType.DELETE, bucketDel);
		}

		if (jo.has("objectPermission")) {
			String objectGet = nvl(jo.getJSONObject("objectPermission")
					.optString("GET"), PERMISSION_ENABLED);
			String objectPut = nvl(jo.getJSONObject("objectPermission")
					.optString("PUT"), PERMISSION_ENABLED);
			String objectDel = nvl(jo.getJSONObject("objectPermission")
					.optString("DELETE"), PERMISSION_ENABLED);

			if (!isValidPermission(objectGet) || !isValidPermission(objectPut)
					|| !isValidPermission(objectDel)) {
				throw new JSONException("InvalidPermission");
			}

			Permission.setPermission(bp.getObjectPermission(),
					PermissionType.PUT, objectPut);
			Permission.setPermission(bp.getObjectPermission(),
					PermissionType.GET, objectGet);
			Permission.setPermission(bp.getObjectPermission(),
					PermissionType.DELETE, objectDel);
		}

		// nvl falls back to the current field, so an absent or empty reason keeps the value bp
		// already had instead of clearing it.
		if (jo.has("reason")) {
			bp.setReason_ch(nvl(jo.getJSONObject("reason").optString("Chinese"), bp.reason_ch));
			bp.setReason_en(nvl(jo.getJSONObject("reason").optString("English"), bp.reason_en));
		}
	}

	/**
	 * A null string returns at once and leaves the given instance unchanged.
	 */
	public static void fromJsonObject(BssPermission auth, String jsonAuth) throws IOException, JSONException{
		if (jsonAuth == null) {
			auth = new BssPermission();
			return;
		}
		if (auth == null) {
			auth = new BssPermission();
		}
		fromJsonObject(auth, new JSONObject(jsonAuth));
	}

	@Override
	public String toString() {
		return "accountId=" + this.accountId
				+ ";userId=" + this.userId + 
				";servicePermission={GET:"+ this.servicePermission.hasGet() + 
				"};bucketPermission={PUT:" + this.bucketPermission.hasPut() + 
				"/GET:" + this.bucketPermission.hasGet() + 
				"/DELETE:"+ this.bucketPermission.hasDelete() + 
				"};objectPermission={PUT:"+ this.objectPermission.hasPut() + 
				"/GET:"+ this.objectPermission.hasGet() + 
				"/DELETE:"+ this.objectPermission.hasDelete() + 
				"};reason_ch="+ this.reason_ch + ";reason_en="+ this.reason_en + ";";
	}
	
	/**
	 * Empty counts the same as null. For example, nvl("", "enabled") gives "enabled", while
	 * nvl("disabled", "enabled") keeps "disabled".
	 */
	public static String nvl(String originStr, String defaultStr){
		if(originStr == null || originStr.length() == 0){
			return defaultStr;
		}
		return originStr;
	}
	
	/**
	 * The permission must not be null. Case is ignored, so "Enabled" or "DISABLED" pass, but any
	 * other word, including an empty string, fails.
	 */
	public static boolean isValidPermission(String permission){
		return permission.equalsIgnoreCase(PERMISSION_DISABLED)
				|| permission.equalsIgnoreCase(PERMISSION_ENABLED);
	}

	/**
	 * A freeze for a violation: every read and write is closed (service listing, bucket and object
	 * GET and PUT), while the owner may still delete.
	 */
	public boolean violatOperationFrozen() {
		// Differs from allOperationFrozen only by ignoring both delete switches and by not
		// checking for null. A user whose bucket DELETE is on counts as frozen here but not there.
		return !servicePermission.hasGet() && !bucketPermission.hasPut() && !bucketPermission.hasGet()
				&& !objectPermission.hasPut() && !objectPermission.hasGet();
	}
}
