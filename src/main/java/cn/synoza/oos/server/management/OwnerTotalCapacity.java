/*
 * Ranks storage owners by their peak usage or by how much that peak changed. Each instance sums
 * size_peak per region for four dates that are fixed when it is created: 1, 15, 30 and 60 days
 * back. The static capacityType, regionName and time are shared by all instances and choose what
 * getTodaySize, getChangeSize and compareTo measure, so they must be set before instances are
 * sorted.
 */
package cn.synoza.oos.server.management;

import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.server.util.Misc;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

class OwnerTotalCapacity implements Comparable<OwnerTotalCapacity>{
	public enum TopNType{peakSizeCapacity, reducedCapacity,incrementalCapacity};
	public String ownerName;
	public static TopNType capacityType;
	public static String regionName;
	public static String time;
	/**
	 * This holds yesterday's date, and addRegionUsage ignores records dated on any day other than
	 * these four.
	 */
	private String today = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -1));
	private String todayFifteen = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -15));
	private String todayThirty = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -30));
	private String todaySixty = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -60));
	private Map<String,RegionTopN> topNMap = new HashMap<String,RegionTopN>();
	
	class RegionTopN{
		public long topNTodayTotalSize = 0;
		public long topNSubSizeFifteen = 0;
		public long topNSubSizeThirty = 0;
		public long topNSubSizeSixty = 0;
		RegionTopN(MinutesUsageMeta usage){
			addRegionUsage(usage);
		}
		private RegionTopN addRegionUsage(MinutesUsageMeta usage){
			if(usage.time.equals(today))
				topNTodayTotalSize += usage.sizeStats.size_peak;
			else if(usage.time.equals(todayFifteen))
				topNSubSizeFifteen += usage.sizeStats.size_peak;
			else if(usage.time.equals(todayThirty))
				topNSubSizeThirty += usage.sizeStats.size_peak;
			else if(usage.time.equals(todaySixty))
				topNSubSizeSixty += usage.sizeStats.size_peak;
			return this;
		}
	}
	
	public long getTodaySize(){
		if(topNMap.get(regionName) == null)
			return 0;
		return topNMap.get(regionName).topNTodayTotalSize;
	}

	/**
	 * Subtracts the peak at the date equal to time from the latest peak, and falls back to the
	 * 60-day value for any other time; for example, 500 now against 200 fifteen days back gives
	 * 300. A region with no records gives 0.
	 */
	public long getChangeSize(){
		if(time.equals(todayFifteen))
		{
			if(topNMap.get(regionName) == null)
				return 0;
			return topNMap.get(regionName).topNTodayTotalSize - topNMap.get(regionName).topNSubSizeFifteen;
		}
		else if(time.equals(todayThirty))
		{
			if(topNMap.get(regionName) == null)
				return 0;
			return topNMap.get(regionName).topNTodayTotalSize - topNMap.get(regionName).topNSubSizeThirty;
		}
		else
		{
			if(topNMap.get(regionName) == null)
				return 0;
			return topNMap.get(regionName).topNTodayTotalSize - topNMap.get(regionName).topNSubSizeSixty;
		}
	}
	

	public void addUsage(MinutesUsageMeta usage){
		if(topNMap.containsKey(usage.regionName))
		{
			// addRegionUsage changes the stored object in place and returns it, so this put stores
			// the same object again.
			topNMap.put(usage.regionName, topNMap.get(usage.regionName).addRegionUsage(usage));
		}
		else
		{
			RegionTopN regionTopN = new RegionTopN(usage);
			topNMap.put(usage.regionName, regionTopN);
		}
	}
	
	@Override
	public int compareTo(OwnerTotalCapacity o) {
		long thisTotal = 0;
		long compareTotal = 0;
		// A larger measure sorts first, so a sort yields a descending top-N list.
		switch(capacityType){
			case peakSizeCapacity:
				thisTotal = this.getTodaySize();
				compareTotal = o.getTodaySize();
				break;
			case incrementalCapacity:
				thisTotal = this.getChangeSize();
				compareTotal = o.getChangeSize();
				break;
			default:
				// reduced capacity: the smallest change comes first
				thisTotal = o.getChangeSize();
				compareTotal = this.getChangeSize();
				break;
		}
		if( thisTotal > compareTotal)
			return -1;
		else if(thisTotal < compareTotal)
			return 1;
		else {
			long total = 0;
			long compareSize = 0;
			// Ties are broken by the other measure, larger first, and then by owner name in
			// ascending order. For that reason time must be set even for peak ordering, because
			// getChangeSize runs on ties.
			switch(capacityType){
				case peakSizeCapacity:
					total = this.getChangeSize();
					compareSize = o.getChangeSize();
					break;
				default:
					total = this.getTodaySize();
					compareSize = o.getTodaySize();
					break;
			}
			if(total > compareSize)
				return -1;
			else if(total < compareSize)
				return 1;
			else if(this.ownerName.compareTo(o.ownerName) < 0)
				return -1;
			else if(this.ownerName.compareTo(o.ownerName) > 0)
				return 1;
			else
				return 0;
		}
	}
}
