/*
 * Maps an owner or bucket name, marked by an enum type, to a pool name. The row key carries the
 * type and name, and the JSON value holds only the pool, so readFields restores nothing but
 * poolName.
 */
package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class BucketOwnerConsistencyMeta {
	public enum BucketOwnerConsistencyType {
		OWNER,
		BUCKET
	}
	public String name;
	public BucketOwnerConsistencyType type;
	public String poolName;

	public BucketOwnerConsistencyMeta(String name, BucketOwnerConsistencyType type, String poolName) {
		this.name = name;
		this.type = type;
		this.poolName = poolName;
	}

	/**
	 * poolName stays null until readFields finds a "pool" key.
	 */
	public BucketOwnerConsistencyMeta(String name, BucketOwnerConsistencyType type) {
		this(name, type, null);
	}

	/**
	 * The key is the enum constant's name, "|", then the name, so BUCKET with "b1" gives
	 * "BUCKET|b1".
	 */
	public byte[] getRow() {
		return Bytes.toBytes(type + "|" + name);
	}

	public byte[] write() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			// A null poolName makes org.json drop the key, so the value is "{}" and reading it
			// leaves poolName unchanged.
			jo.put("pool", poolName);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}

	public void readFields(byte[] data) throws IOException {
		try {
			if (data == null)
				return;
			JSONObject jo = new JSONObject(Bytes.toString(data));
			String str = null;
			if (jo.has("pool")) {
				str = jo.getString("pool");
				poolName = str;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
