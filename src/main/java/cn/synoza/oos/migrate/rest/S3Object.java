/*
 * Holds an object's bytes together with a raw metadata map, as given.
 */
package cn.synoza.oos.migrate.rest;

import java.util.Map;

public class S3Object {
	public byte[] data;
	public Map metadata;
	public S3Object(byte[] data,Map metadata){
		this.data=data;
		this.metadata=metadata;
	}
}
