/*
 * Accumulates one owner's daily usage records into per-region totals and ranks owners by a chosen
 * metric. addUsage files each MinutesUsageMeta under its region name in an inner RegionActivity.
 * That object sums flows, requests and restore figures, and keeps the latest size per storage
 * class. Every getter reads the static regionName: "global" sums across all regions, and any other
 * value reads only that region's entry. compareTo reads the static sortType, so callers must set
 * both statics before sorting, and because they are static they apply to all instances at once.
 */
package cn.synoza.oos.server.management;

import cn.synoza.oos.metadata.MinutesUsageMeta;

import java.util.HashMap;
import java.util.Map;

public class ActivityOwner implements Comparable<ActivityOwner> {
    public String ownerName;
    public long ownerId;

    /**
     * Keyed by the usage record's region name; each value holds this owner's running totals for
     * that region.
     */
    private Map<String,RegionActivity> totalSizeRegionMap= new HashMap<String, RegionActivity>();
    /**
     * Shared by all instances. It defaults to "global", which makes the getters sum every region;
     * any other value restricts them to that one region.
     */
    public static String regionName = "global";
    public enum ActivityType{
        totalCapacity, request, nqDownloadFlow, hqDownloadFlow
    }
    /**
     * Selects the metric compareTo ranks by. It has no default, so it must be assigned before any
     * sort, or the switch on it throws NullPointerException.
     */
    public static ActivityType sortType;
    /**
     * Writes the static regionName, so constructing one owner changes the region that every
     * existing owner reports on.
     */
    public ActivityOwner(String regionName){
        ActivityOwner.regionName=regionName;
    }

    public ActivityOwner(){

    }
    /**
     * The first record for a region creates its RegionActivity, and later ones are merged into the
     * same object. addUsageByRegion returns that object, so the put stores the instance already in
     * the map.
     */
    public void addUsage(MinutesUsageMeta usage){
        if(totalSizeRegionMap.containsKey(usage.regionName)){
            totalSizeRegionMap.put(usage.regionName, totalSizeRegionMap.get(usage.regionName).addUsageByRegion(usage));
        }else{
            RegionActivity regionActivity = new RegionActivity(usage);
            totalSizeRegionMap.put(usage.regionName, regionActivity );
        }
    }

    /**
     * Same pattern as the other getters: with regionName "global" it sums the field over every
     * region; otherwise it returns that region's value, or 0 when the owner has no record there.
     */
    public long getHqFlow(){
        long hqFlow =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                hqFlow += region.highQualityNetDownFlow;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                hqFlow = 0l;
            }else{
                hqFlow = totalSizeRegionMap.get(regionName).highQualityNetDownFlow;
            }
        }
        return hqFlow;
    }

    public long getNormalFlow(){
        long normalFlow =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                normalFlow += region.normalNetDownFlow;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                normalFlow = 0l;
            }else{
                normalFlow = totalSizeRegionMap.get(regionName).normalNetDownFlow;
            }
        }
        return normalFlow;
    }

    public long getHqUploadFlow(){
        long hqFlow =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                hqFlow += region.highQualityNetUploadFlow;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                hqFlow = 0l;
            }else{
                hqFlow = totalSizeRegionMap.get(regionName).highQualityNetUploadFlow;
            }
        }
        return hqFlow;
    }

    public long getNormalUploadFlow(){
        long normalFlow =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                normalFlow += region.normalNetUploadFlow;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                normalFlow = 0l;
            }else{
                normalFlow = totalSizeRegionMap.get(regionName).normalNetUploadFlow;
            }
        }
        return normalFlow;
    }

    public long getRequest(){
        long request =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                request += region.request;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                request = 0l;
            }else{
                request = totalSizeRegionMap.get(regionName).request;
            }
        }
        return request;
    }

    public long getRestore(){
        long restoreSize =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                restoreSize += region.restore;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                restoreSize = 0l;
            }else{
                restoreSize = totalSizeRegionMap.get(regionName).restore;
            }
        }
        return restoreSize;
    }

    /**
     * Total is standard plus IA size. For example, a region with 400 standard and 100 IA bytes
     * gives 500, and under "global" these sums add up across regions.
     */
    public long getTotalSize(){
        long totalSize =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                totalSize += region.totalSizeStandard+region.totalSizeIa;
            }
        }else {
            if(totalSizeRegionMap.get(regionName)== null){
                totalSize = 0l;
            }else{
                totalSize = totalSizeRegionMap.get(regionName).totalSizeIa+totalSizeRegionMap.get(regionName).totalSizeStandard;
            }
        }
        return totalSize;
    }

    /**
     * Only the exact string "STANDARD" selects the standard size; any other value, including
     * "STANDARD_IA" or null, yields the IA size.
     */
    public long getStorageTypeSize(String storageType){
        long storageTypeSize =0l;
        if ("global".equals(regionName)){
            for(RegionActivity region:totalSizeRegionMap.values()){
                if("STANDARD".equals(storageType)){
                    storageTypeSize += region.totalSizeStandard;
                }else{
                    storageTypeSize += region.totalSizeIa;
                }
            }
        }else {
            if("STANDARD".equals(storageType)){
                if(totalSizeRegionMap.get(regionName)== null){
                    storageTypeSize = 0l;
                }else{
                    storageTypeSize = totalSizeRegionMap.get(regionName).totalSizeStandard;
                }
            }else{
                if(totalSizeRegionMap.get(regionName)== null){
                    storageTypeSize = 0l;
                }else{
                    storageTypeSize = totalSizeRegionMap.get(regionName).totalSizeIa;
                }
            }
        }
        return storageTypeSize;
    }

    @Override
    public int compareTo(ActivityOwner o) {
        return getAcvity(o);
    }

    /**
     * Orders owners by the sortType metric descending, then by ownerName ascending, so
     * Collections.sort puts the largest first. Totals of 500 and 300 give -1 for the 500 owner,
     * and equal totals fall back to name order. It returns 0 only when both metric and name match,
     * and ownerName must be non-null.
     */
    private int getAcvity(ActivityOwner o){
        long thisTotal = 0l;
        long compareTotal = 0l;
        switch (sortType){
            case totalCapacity:
                thisTotal = getTotalSize();
                compareTotal = o.getTotalSize();
                if(thisTotal>compareTotal){
                    return -1;
                }else if(thisTotal<compareTotal) {
                    return 1;
                }else if (ownerName.compareTo(o.ownerName)<0){
                    return -1;
                }else if (ownerName.compareTo(o.ownerName)>0){
                    return 1;
                }else {
                    return 0;
                }

            case nqDownloadFlow:
                thisTotal = getNormalFlow();
                compareTotal = o.getNormalFlow();
                if(thisTotal>compareTotal){
                    return -1;
                }else if(thisTotal<compareTotal) {
                    return 1;
                }else if (ownerName.compareTo(o.ownerName)<0){
                    return -1;
                }else if (ownerName.compareTo(o.ownerName)>0){
                    return 1;
                }else {
                    return 0;
                }

            case hqDownloadFlow:
                thisTotal = getHqFlow();
                compareTotal = o.getHqFlow();
                if(thisTotal>compareTotal){
                    return -1;
                }else if(thisTotal<compareTotal) {
                    return 1;
                }else if (ownerName.compareTo(o.ownerName)<0){
                    return -1;
                }else if (ownerName.compareTo(o.ownerName)>0){
                    return 1;
                }else {
                    return 0;
                }

            // The request type and any unlisted type share this branch.
            case request:
            default:
                thisTotal = getRequest();
                compareTotal = o.getRequest();
                if(thisTotal>compareTotal){
                    return -1;
                }else if(thisTotal<compareTotal) {
                    return 1;
                }else if (ownerName.compareTo(o.ownerName)<0){
                    return -1;
                }else if (ownerName.compareTo(o.ownerName)>0){
                    return 1;
                }else {
                    return 0;
                }
        }
    }

    /**
     * Running totals for one owner in one region. It is a non-static inner class, so it is created
     * only through an ActivityOwner.
     */
    class RegionActivity {
        public long normalNetUploadFlow;
        public long highQualityNetUploadFlow;
        public long normalNetDownFlow;
        public long highQualityNetDownFlow;
        public long request;
        public long restore;
        public long totalSizeStandard;
        public long totalSizeIa;
        public RegionActivity(MinutesUsageMeta usage){
            addUsageByRegion(usage);
        }
        public RegionActivity(){

        }
        /**
         * Merges one record. Sizes are snapshots, so the storage class picked by storageType is
         * overwritten with this record's size_total rather than added to, while flows, requests
         * and restore figures accumulate. storageType must be non-null, or equals throws.
         */
        public RegionActivity addUsageByRegion(MinutesUsageMeta usage){

            if(usage.storageType.equals("STANDARD")){
                this.totalSizeStandard = usage.sizeStats.size_total;
            }else {
                this.totalSizeIa = usage.sizeStats.size_total;
            }
            // Roaming traffic counts as normal flow: an upload of 10 plus a roam upload of 5 adds
            // 15.
            this.normalNetUploadFlow += usage.flowStats.flow_upload+usage.flowStats.flow_roamUpload;
            this.normalNetDownFlow += usage.flowStats.flow_download+usage.flowStats.flow_roamDownload;
            this.highQualityNetUploadFlow += usage.flowStats.flow_hq_upload;
            this.highQualityNetDownFlow += usage.flowStats.flow_hq_download;
            // Every request kind, including the noNet, spam and review counters, adds into the
            // single request total.
            this.request += usage.requestStats.req_get+usage.requestStats.req_head+usage.requestStats.req_put+
                    usage.requestStats.req_post+usage.requestStats.req_delete+usage.requestStats.req_other+
                    usage.requestStats.req_noNetGet+usage.requestStats.req_noNetHead+
                    usage.requestStats.req_noNetPut+usage.requestStats.req_noNetPost+
                    usage.requestStats.req_noNetDelete+usage.requestStats.req_noNetOther+
                    usage.requestStats.req_spam+usage.requestStats.req_pornReviewFalse+
                    usage.requestStats.req_pornReviewTrue;
            // Four size counters are summed into restore on every record, unlike the storage sizes
            // above, which are replaced.
            this.restore += usage.sizeStats.size_restore+usage.sizeStats.size_completePeak+
                    usage.sizeStats.size_preChangeComplete+ usage.sizeStats.size_preChangeSize;
            return this;
        }
    }

}
