/*
 * Holds the state of a ranged read of an object: the raw range text, the upload parts that back
 * it, the resolved inclusive begin and end offsets, the total object size, and the parsed range
 * result from InitialUploadPSUtil.
 */
package cn.synoza.oos.model;

import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.server.util.InitialUploadPSUtil;

import java.util.List;

public class ObjectRangeInfo {
	public String range;
	public List<UploadMeta> uploads;

	public long beginRange = 0;
	public long endRange = 0;
	public long objectSize = 0;
	public InitialUploadPSUtil.RangeResult rangeResult;

	public ObjectRangeInfo(String range) {
		this.range = range;
	}

	public void setBeginAndEndRange(long beginRange, long endRange) {
		this.beginRange = beginRange;
		this.endRange = endRange;
	}

	/**
	 * Both ends are inclusive: begin 0 and end 99 give 100. With the default 0 and 0, the result
	 * is 1.
	 */
	public long getContentLength(){
		return endRange - beginRange + 1;
	}

	@Override
	public String toString() {
		// Only the number of upload parts is printed, not the parts themselves.
		return "ObjectRangeInfo [range=" + range + ", uploads=" + (uploads == null ? "null" : String.valueOf(uploads.size())) + ", beginRange=" + beginRange
				+ ", endRange=" + endRange + ", objectSize=" + objectSize + ", rangeResult="
				+ (rangeResult == null ? " null" : rangeResult.toString()) + "]";
	}
}
