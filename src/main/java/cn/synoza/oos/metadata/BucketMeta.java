/*
 * Holds one bucket's metadata in public fields and turns it to and from byte arrays of UTF-8 JSON
 * text using HBase Bytes. write and readFields carry the core fields and lifecycle rules, while
 * data location, meta location, CORS and versioning each have their own writer and reader, and
 * each reader only understands its own writer's format. Every reader overwrites only the fields
 * whose keys are present, so values not in the input keep their defaults or earlier contents.
 * getRow builds the row key from ownerId and id, and the name-based constructors derive id from
 * the name.
 */
package cn.synoza.oos.metadata;

import com.amazonaws.services.s3.internal.ServiceUtils;
import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration.Rule;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.CORSRule.AllowedMethods;
import cn.synoza.oos.s3model.BucketWebsiteConfiguration;
import cn.synoza.oos.s3model.SynozaBucketDataLocation;
import cn.synoza.oos.s3model.SynozaBucketDataLocation.SynozaBucketDataScheduleStrategy;
import cn.synoza.oos.s3model.SynozaBucketDataLocation.SynozaBucketDataType;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BucketMeta {
	/**
	 * Values stored in permission: canPublicRead treats both 1 and 3 as public, and 2 has no
	 * constant here.
	 */
	public static final int PERM_PRIVATE = 0;
	public static final int PERM_PUBLIC_READ = 1;
	public static final int PERM_PUBLIC_READ_WRITE = 3;

	// permission
	public int permission = PERM_PRIVATE;
	// create date
	public long createDate = System.currentTimeMillis();
	// bucket policy
	public String policy = "";
	// static website: index document
	public String indexDocument = "";
	// static website: error document
	public String errorDocument = "";
	// logging: target bucket id
	public long logTargetBucket = 0;
	// logging: target prefix
	public String logTargetPrefix = "";

	/**
	 * Null means no lifecycle: write then leaves out the "lifecycle" key, and readFields replaces
	 * this only when that key is present.
	 */
	public BucketLifecycleConfiguration lifecycle = null;

	/**
	 * Stored as the plain string's bytes by writeMetaLocation, not as JSON; readMeta reverses it.
	 */
	public String metaLocation = null;

	/**
	 * Starts non-null because writeDataLocation calls its getters without checking for null.
	 */
	public SynozaBucketDataLocation dataLocation = new SynozaBucketDataLocation();

	/**
	 * When null, writeCors produces the empty object "{}" and readCors then leaves this field as
	 * it is.
	 */
	public BucketCrossOriginConfiguration cors = null;

	/**
	 * When null, writeVersioning produces "{}"; readVersioning sets it only when
	 * "VersioningConfiguration" is present.
	 */
	public BucketVersioningConfiguration versioning = null;

	/**
	 * Leaves name as "" and ownerId as 0 until they are set or read.
	 */
	public BucketMeta(long id) {
		this.id = id;
	}

	public BucketMeta(long id, long ownerID) {
		this.id = id;
		this.ownerId = ownerID;
	}

	/**
	 * halfDigest keeps 8 of the 16 MD5 bytes as a long, so the same name always gives the same id,
	 * which can be negative.
	 */
	public BucketMeta(String name) {
		this.name = name;
		this.id = MD5Hash.digest(name).halfDigest();
	}

	public BucketMeta(String name, long ownerID) {
		this.name = name;
		this.id = MD5Hash.digest(name).halfDigest();
		this.ownerId = ownerID;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getOwnerId() {
		return ownerId;
	}

	/**
	 * The key is the decimal owner id, "/", then the decimal bucket id, so owner 7 with id -42
	 * gives "7/-42".
	 */
	public byte[] getRow() {
		return Bytes.toBytes(ownerId + "/" + id);
	}

	/**
	 * Writes only the core fields and lifecycle; metaLocation, dataLocation, cors and versioning
	 * need their own writers. A null string field makes org.json drop its key, so readFields keeps
	 * that field's old value.
	 */
	public byte[] write() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			jo.put("ownerId", ownerId);
			jo.put("id", id);
			jo.put("name", name);
			jo.put("permission", permission);
			jo.put("createDate", createDate);
			jo.put("policy", policy);
			jo.put("indexDocument", indexDocument);
			jo.put("errorDocument", errorDocument);
			jo.put("logTargetBucket", logTargetBucket);
			jo.put("logTargetPrefix", logTargetPrefix);
			if (lifecycle != null) {
				JSONArray ja = new JSONArray();
				for (Rule r : lifecycle.getRules()) {
					JSONObject jt = new JSONObject();
					jt.put("status", r.getStatus());
					jt.put("prefix", r.getPrefix());
					// A rule with no expiration date gets no "date" key, and readFields then
					// leaves its date unset.
					jt.put("days", r.getExpirationInDays());
					if (r.getExpirationDate() != null)
						jt.put("date",
								ServiceUtils.formatIso8601Date(r
										.getExpirationDate()));
					// A null rule id or prefix is dropped by org.json; on reading, the id stays
					// unset and the prefix becomes "".
					jt.put("id", r.getId());
					ja.put(jt);
				}
				jo.put("lifecycle", ja);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

	/**
	 * strategy is saved by enum name() so that readData can rebuild it with valueOf; "list" holds
	 * the region names in order.
	 */
	public byte[] writeDataLocation() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			jo.put("type", dataLocation.getType());
			jo.put("list", dataLocation.getDataRegions());
			jo.put("strategy", dataLocation.getStragegy().name());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

	public byte[] writeMetaLocation() throws IOException {
		return Bytes.toBytes(metaLocation);
	}

	/**
	 * Builds {"CORSConfiguration":{"CORSRule":[...]}}. In each rule, origins and methods are
	 * always written, the ID only when it is non-empty, MaxAgeSeconds only when it is non-zero,
	 * and header lists only when they have entries. Key names match those readCors looks for.
	 */
	public byte[] writeCors() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			if (cors != null) {
				JSONArray ja = new JSONArray();
				for (CORSRule r : cors.getRules()) {
					JSONObject j = new JSONObject();
					if (r.getId() != null && !r.getId().isEmpty()) {
						j.put("ID", r.getId());
					}
					JSONArray oa = new JSONArray();
					for (String allowedOrigin : r.getAllowedOrigins()) {
						oa.put(allowedOrigin);
					}
					j.put("AllowedOrigin", oa);

					JSONArray ma = new JSONArray();
					for (AllowedMethods allowedMethod : r.getAllowedMethods()) {
						// Methods are saved as their toString text, which readCors turns back with
						// AllowedMethods.fromValue.
						ma.put(allowedMethod.toString());
					}
					j.put("AllowedMethod", ma);

					if (r.getMaxAgeSeconds() != 0) {
						j.put("MaxAgeSeconds", r.getMaxAgeSeconds());
					}
					JSONArray ha = new JSONArray();
					List<String> allowedHeaders = r.getAllowedHeaders();
					if (allowedHeaders != null && allowedHeaders.size() != 0) {
						for (String allowedHeader : allowedHeaders) {
							ha.put(allowedHeader);
						}
						j.put("AllowedHeader", ha);
					}

					JSONArray ea = new JSONArray();
					List<String> exposeHeaders = r.getExposedHeaders();
					if (exposeHeaders != null && exposeHeaders.size() != 0) {
						for (String exposedHeader : exposeHeaders) {
							ea.put(exposedHeader);
						}
						j.put("ExposeHeader", ea);
					}
					ja.put(j);
				}
				JSONObject rule = new JSONObject();
				rule.put("CORSRule", ja);
				jo.put("CORSConfiguration", rule);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

	/**
	 * A status that is null or only whitespace is left out, giving {"VersioningConfiguration":{}};
	 * reading that creates a configuration with no status set.
	 */
	public byte[] writeVersioning() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			if (versioning != null) {
				JSONObject status = new JSONObject();
				if (versioning.getStatus() != null
						&& versioning.getStatus().trim().length() != 0) {
					status.put("Status", versioning.getStatus());
				}
				jo.put("VersioningConfiguration", status);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

	/**
	 * Catches every exception, not only JSONException, so any parse failure reaches the caller as
	 * an IOException.
	 */
	public void readVersioning(byte[] data) throws IOException {
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data));
			if (jo.has("VersioningConfiguration")) {
				JSONObject conf = jo.getJSONObject("VersioningConfiguration");
				versioning = new BucketVersioningConfiguration();
				if (conf.has("Status"))
					versioning.setStatus(conf.getString("Status"));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * In each lifecycle rule, "days" and "status" are required, and a missing one throws. A missing
	 * id leaves the rule's id unset. A missing prefix becomes "".
	 */
	public void readFields(byte[] data) throws IOException {
		// Null data leaves the object unchanged. Each key that is present overwrites its field, so
		// missing keys keep their current values.
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data));
			if (jo.has("ownerId"))
				ownerId = jo.getLong("ownerId");
			if (jo.has("id"))
				id = jo.getLong("id");
			if (jo.has("name"))
				name = jo.getString("name");
			if (jo.has("permission"))
				permission = jo.getInt("permission");
			if (jo.has("createDate"))
				createDate = jo.getLong("createDate");
			if (jo.has("policy"))
				policy = jo.getString("policy");
			if (jo.has("indexDocument"))
				indexDocument = jo.getString("indexDocument");
			if (jo.has("errorDocument"))
				errorDocument = jo.getString("errorDocument");
			if (jo.has("logTargetBucket"))
				logTargetBucket = jo.getLong("logTargetBucket");
			if (jo.has("logTargetPrefix"))
				logTargetPrefix = jo.getString("logTargetPrefix");
			if (jo.has("lifecycle")) {
				// The whole lifecycle is rebuilt from the array, in array order, and replaces any
				// earlier rules instead of merging with them.
				lifecycle = new BucketLifecycleConfiguration();
				List<Rule> rules = new ArrayList<Rule>();
				JSONArray ja = jo.getJSONArray("lifecycle");
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jt = ja.getJSONObject(i);
					Rule r = new Rule();
					r.setExpirationInDays(jt.getInt("days"));
					if (jt.has("date")) {
						r.setExpirationDate(ServiceUtils.parseIso8601Date(jt
								.getString("date")));
					}
					if (jt.has("id")) {
						r.setId(jt.getString("id"));
					}
					if (jt.has("prefix")) {
						r.setPrefix(jt.getString("prefix"));
					} else {
						r.setPrefix("");
					}
					r.setStatus(jt.getString("status"));
					rules.add(r);
				}
				lifecycle.setRules(rules);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Null data leaves metaLocation as it is; otherwise the bytes are decoded as UTF-8 with no
	 * parsing.
	 */
	public void readMeta(byte[] data) throws IOException {
		if (data == null)
			return;
		metaLocation = Bytes.toString(data);
	}

	/**
	 * type and strategy go through enum valueOf, so the names must match constants exactly. An
	 * unknown name throws IllegalArgumentException, which the JSONException catch does not wrap.
	 */
	public void readData(byte[] data) throws IOException {
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data));
			if (jo.has("type")) {
				dataLocation.setType(SynozaBucketDataType.valueOf(jo
						.getString("type")));
			}
			if (jo.has("list")) {
				List<String> regions = new ArrayList<String>();
				JSONArray ja = jo.getJSONArray("list");
				for (int i = 0; i < ja.length(); i++) {
					// Inserting at i appends, since i always equals the list's current size.
					regions.add(i, ja.getString(i));
				}
				dataLocation.setDataRegions(regions);
			}
			if (jo.has("strategy")) {
				dataLocation.setStragegy(SynozaBucketDataScheduleStrategy
						.valueOf(jo.getString("strategy")));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * If "CORSConfiguration" is present, it must contain a "CORSRule" array; otherwise a
	 * JSONException is thrown and wrapped. Inside each rule, every key is optional and is set only
	 * when present.
	 */
	public void readCors(byte[] data) throws IOException {
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data));
			if (jo.has("CORSConfiguration")) {
				cors = new BucketCrossOriginConfiguration();
				List<CORSRule> rules = new ArrayList<CORSRule>();
				JSONArray ruleArray = jo.getJSONObject("CORSConfiguration")
						.getJSONArray("CORSRule");
				for (int i = 0; i < ruleArray.length(); i++) {
					CORSRule rule = new CORSRule();
					JSONObject ruleJson = ruleArray.getJSONObject(i);
					if (ruleJson.has("ID")) {
						rule.setId(ruleJson.getString("ID"));
					}
					if (ruleJson.has("AllowedOrigin")) {
						JSONArray originArray = ruleJson
								.getJSONArray("AllowedOrigin");
						List<String> allowedOrigins = new ArrayList<String>();
						for (int j = 0; j < originArray.length(); j++) {
							allowedOrigins.add(originArray.getString(j));
						}
						rule.setAllowedOrigins(allowedOrigins);
					}
					if (ruleJson.has("AllowedMethod")) {
						JSONArray methodArray = ruleJson
								.getJSONArray("AllowedMethod");
						List<AllowedMethods> allowedMethods = new ArrayList<AllowedMethods>();
						for (int j = 0; j < methodArray.length(); j++) {
							allowedMethods.add(AllowedMethods
									.fromValue(methodArray.getString(j)));
						}
						rule.setAllowedMethods(allowedMethods);
					}
					if (ruleJson.has("MaxAgeSeconds")) {
						rule.setMaxAgeSeconds(ruleJson.getInt("MaxAgeSeconds"));
					}
					if (ruleJson.has("AllowedHeader")) {
						JSONArray headerArray = ruleJson
								.getJSONArray("AllowedHeader");
						List<String> allowedHeaders = new ArrayList<String>();
						for (int j = 0; j < headerArray.length(); j++) {
							allowedHeaders.add(headerArray.getString(j));
						}
						rule.setAllowedHeaders(allowedHeaders);
					}
					if (ruleJson.has("ExposeHeader")) {
						JSONArray exposeArray = ruleJson
								.getJSONArray("ExposeHeader");
						List<String> exposeHeaders = new ArrayList<String>();
						for (int j = 0; j < exposeArray.length(); j++) {
							exposeHeaders.add(exposeArray.getString(j));
						}
						rule.setExposedHeaders(exposeHeaders);
					}
					rules.add(rule);
				}
				cors.setRules(rules);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Copies every field shown here except id, so the target keeps its own id while taking the
	 * source's ownerId. lifecycle, dataLocation, cors and versioning are copied as references, so
	 * later changes through either object show in both.
	 */
	public void copy(BucketMeta bucket) {
		this.createDate = bucket.createDate;
		this.errorDocument = bucket.errorDocument;
		this.indexDocument = bucket.indexDocument;
		this.logTargetBucket = bucket.logTargetBucket;
		this.logTargetPrefix = bucket.logTargetPrefix;
		this.permission = bucket.permission;
		this.policy = bucket.policy;
		this.ownerId = bucket.ownerId;
		this.name = bucket.name;
		this.lifecycle = bucket.lifecycle;
		this.dataLocation = bucket.dataLocation;
		this.metaLocation = bucket.metaLocation;
		this.cors = bucket.cors;
		this.versioning = bucket.versioning;
	}

	/**
	 * Set only by the constructors and readFields; there is no setter.
	 */
	private long id = 0;
	public String name = "";
	public long ownerId = 0;

	/** Whether the acl lets anyone read the bucket's objects. */
	public boolean canPublicRead() {
		return permission == PERM_PUBLIC_READ || permission == PERM_PUBLIC_READ_WRITE;
	}

	/** The static website rules of the bucket (the S3 API's website configuration); null when it has none. */
	public BucketWebsiteConfiguration bucketWebsiteConfiguration = null;
}
