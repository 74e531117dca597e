/*
 * Plain holder for a bucket's location, split into the region of its metadata and the location of
 * its data; both are null until they are set.
 */
package cn.synoza.oos.model;

import cn.synoza.oos.s3model.SynozaBucketDataLocation;

public class SynozaGetBucketLocationResult {
	private String metaRegion = null;
	
	private SynozaBucketDataLocation dataLocation = null;
	
	public String getMetaRegion() {
		return metaRegion;
	}
	
	public void setMetaRegion(String metaRegion) {
		this.metaRegion = metaRegion;
	}
	
	public SynozaBucketDataLocation getDataLocation() {
		return dataLocation;
	}
	
	public void setDataLocation(SynozaBucketDataLocation dataLocation) {
		this.dataLocation = dataLocation;
	}
	
	
	
}
