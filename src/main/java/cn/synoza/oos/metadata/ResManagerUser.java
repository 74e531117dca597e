package cn.synoza.oos.metadata;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resource-manager user of table res-manager-user: the row is the user name, the value
 * {"userName":...}.
 */
public class ResManagerUser {

	public String userName;

	public ResManagerUser(String userName) {
		this.userName = userName;
	}

	public byte[] buildRow() {
		return Bytes.toBytes(userName);
	}

	public byte[] getValue() {
		JSONObject jo = new JSONObject();
		jo.put("userName", userName);
		return Bytes.toBytes(jo.toString());
	}

	public void readFields(byte[] value) throws IOException {
		try {
			userName = new JSONObject(Bytes.toString(value)).getString("userName");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
