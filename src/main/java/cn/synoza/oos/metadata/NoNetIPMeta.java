/*
 * Holds one IP segment string that is its own key and, converted to UTF-8 bytes by Bytes.toBytes,
 * its row; copy overwrites it from another instance.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

public class NoNetIPMeta {
	
	public String noNetIPSegment;
	
	public NoNetIPMeta(String noNetIPSegment){
		this.noNetIPSegment = noNetIPSegment;
	}

	public NoNetIPMeta(){
		
	}

	public String getKey() {
		return this.noNetIPSegment;
	}
	
	public byte[] getRow(){
		return Bytes.toBytes(getKey());
	}
	
	public void copy(NoNetIPMeta meta) {
		this.noNetIPSegment = meta.noNetIPSegment;
	}

	public String getNoNetIPSegment() {
		return noNetIPSegment;
	}

	public void setNoNetIPSegment(String noNetIPSegment) {
		this.noNetIPSegment = noNetIPSegment;
	}

}
