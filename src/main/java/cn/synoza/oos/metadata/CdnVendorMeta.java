/*
 * Stores a CDN vendor's name and its list of IP whitelist strings as JSON. The row key is the MD5
 * of the vendor name, so vendorName must be set before getRow is called. readFields replaces each
 * field only when its key is present, and copy takes a separate copy of the list.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CdnVendorMeta {
	public CdnVendorMeta() {
		
	}
	
	public CdnVendorMeta(String vendorName, List<String> ipWhiteList) {
		this.vendorName = vendorName;
		this.ipWhiteList = ipWhiteList;
	}
	
	public String vendorName;
	public List<String> ipWhiteList;
	
	/**
	 * MD5Hash.toString gives the digest as 32 hex characters, so the same vendor name always maps
	 * to the same row.
	 */
	public byte[] getRow() {
		return Bytes.toBytes(MD5Hash.digest(vendorName).toString());
	}
	
	public byte[] write() throws IOException {
		JSONObject jo = new JSONObject();
		try {
			jo.put("vendorName", vendorName);
			// org.json stores the list as a JSON array, which readFields reads back with
			// getJSONArray.
			jo.put("ipWhiteList", ipWhiteList);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return Bytes.toBytes(jo.toString());
	}
	
	public void readFields(byte[] data) throws IOException {
		try {
			if (data == null)
				return;
			String str = Bytes.toString(data);
			JSONObject jo = new JSONObject(str);
			if (jo.has("vendorName")) {
				vendorName = jo.getString("vendorName");
			}
			if (jo.has("ipWhiteList")) {
				JSONArray ja = jo.getJSONArray("ipWhiteList");
				// A fresh list replaces the old one, so entries from earlier reads are not kept.
				ipWhiteList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					ipWhiteList.add(ja.getString(i));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public void copy(CdnVendorMeta value) {
		vendorName = value.vendorName;
		// Copies into a new list, so later changes to either object's list do not reach the other.
		ipWhiteList = new ArrayList<String>(value.ipWhiteList);
	}
}
