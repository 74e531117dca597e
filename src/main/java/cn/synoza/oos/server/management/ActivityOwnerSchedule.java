/*
 * Runs as a background loop that once a day rebuilds two static caches of owner rankings, which
 * the static getTopN and getActivity serve as JSON. A run first loads every owner's id, name and
 * creation date into userInfoMap, then reads day-level usage rows for each data region. Batched
 * point lookups at fixed past days feed the capacity-change top lists, and a 30-day range scan
 * feeds the ActivityOwner totals. Each list is sorted once per region and metric by setting static
 * sort fields before Collections.sort, then trimmed and stored under a slash-joined key. Caches
 * are cleared before each run and after a failure, so readers get an empty Users array until a
 * rebuild completes.
 */
package cn.synoza.oos.server.management;

import cn.synoza.common.region.DataRegions;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.ManagementServerConfig;
import cn.synoza.oos.server.util.Misc;

import com.google.common.collect.Lists;

import common.tuple.Pair;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityOwnerSchedule implements Runnable{
    private static final Log log = LogFactory.getLog(ActivityOwnerSchedule.class);

    /**
     * Activity results as finished JSON strings, keyed region/activityType, such as
     * "global/request". The map is concurrent because the static getters read it from other
     * threads while run rewrites it.
     */
    private static Map<String,String> activity = new ConcurrentHashMap<>();
    /**
     * Top capacity lists keyed region/topNType/yyyymmdd, each holding at most 50 entries.
     */
    private static Map<String,List<JSONObject>> topN = new ConcurrentHashMap<>();
    /**
     * Maps owner id to "name/createDate"; readers split on DELIMITER, taking index 0 as the name
     * and index 1 as the registration date.
     */
    private Map<Long,String> userInfoMap = new HashMap<>();
    private static final String DELIMITER = "/";
    private static MetaClient client = MetaClient.getGlobalClient();
    /**
     * Dates 15, 30, 60 and 1 days back, refreshed before each run and used to build lookup row
     * keys.
     */
    private List<String> dayList = new ArrayList<>();
    private static final int PAGE_SIZE = 1000;
    @Override
    public void run() {
        boolean todayTaskExecuted = false;
        boolean needReTry = false;
        while (true) {
            int taskStartHour = ManagementServerConfig.getActivityScheduleTaskStartHour();
            boolean temporaryStop = ManagementServerConfig.getActivityScheduleTaskTemporaryStop();
            log.info("activity schedule status, taskStartHour : " + taskStartHour + " temporaryStop : " + temporaryStop + " todayTaskExecuted : " + todayTaskExecuted + " needReTry:"+needReTry);
            int hour = LocalDateTime.now().getHour();
            // Resetting the flag at hour 0 lets the next visit to taskStartHour run the task
            // again.
            if (hour == 0) {
                todayTaskExecuted = false;
            }

            // A failed run sets needReTry, which retries on the next hourly pass whatever the
            // hour, as long as temporaryStop is off. Both settings are reread on every pass.
            if (!temporaryStop &&(needReTry || (!todayTaskExecuted && hour == taskStartHour))) {
                log.info("clear history start");
                clearCache();
                dayList =getDayList();
                long t1 = System.currentTimeMillis();
                try {
                    startTask();
                    todayTaskExecuted = true;
                    needReTry = false;
                    log.info("activity schedule finish! cost : " + (System.currentTimeMillis() - t1) + " ms.");
                } catch (Exception e) {
                    log.error("topN&activity has error.", e);
                    needReTry = true;
                    // Clearing on failure drops partial results, so the getters return the empty
                    // form rather than a half-built cache.
                    clearCache();
                }
            }

            // sleep 1 hour
            try {
                // An interrupt is only logged, and the loop keeps going.
                TimeUnit.HOURS.sleep(1);
            } catch (InterruptedException ignore) {
                log.error("sleep has error.");
            }
        }
    }

    private void clearCache(){
        activity.clear();
        topN.clear();
        userInfoMap.clear();
    }
    /**
     * The order is 15, 30, 60, then 1 day back, each formatted by Misc.formatyyyymmdd;
     * createRowkey builds two keys per owner for each of these days.
     */
    public static List<String> getDayList(){
        return Lists.newArrayList(new String[]{
                Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -15)),
                Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -30)),
                Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -60)),
                Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -1))
        });
    }
    private void startTask() throws Exception {
        log.info("clear history succeed and activity schedule start! time : "
                + LocalDateTime.now());
        // This must run first, because both later steps read userInfoMap to find owners and their
        // names.
        getOwner();
        log.info("topN&activity get user size is:"+userInfoMap.size());
        getTopNOwnersCache();
        log.info("topN user size is:"+topN.size());
        getActivityOwnersCache();
        log.info("activity Owners size is:"+activity.size());
    }

    /**
     * Pages through owners PAGE_SIZE at a time until a page comes back empty.
     */
    private void getOwner() throws Exception {
        List<OwnerMeta> ownerList = new ArrayList<>();
        String marker = "";
        for(;;) {
            Pair<Integer, List<OwnerMeta>> ownerPair = client.ownerSelectByColumn("name", PAGE_SIZE,"",marker,false);
            if (ownerPair.second().isEmpty()) {
                return;
            }
            else {
                // The next marker is the last id plus '\0', so a page ending at id 42 continues
                // from "42\0".
                marker = String.valueOf(ownerPair.second().get(ownerPair.second().size() - 1).getId()) + '\0';
                ownerList.addAll(ownerPair.second());
                // This iterates the accumulated ownerList, so earlier pages are put again and
                // overwrite their own entries with the same values.
                for(OwnerMeta owner:ownerList){
                      userInfoMap.put(owner.getId(),owner.name+DELIMITER+owner.createDate);
                }
            }
            log.info("get owner size:"+ownerList.size()+" next marker is:"+marker);
        }
    }
    
    	//获取用户所有活跃时间的报表信息
    private void getActivityOwnersCache() throws Exception{
        Map<Long,ActivityOwner> activityOwnerMap = new HashMap<>();
        List<String> regionList = new ArrayList<>(DataRegions.getAllRegions());
        for(String region:regionList){
            // Scans every row that starts with region/DAY_OWNER; appending char 65535 to the
            // prefix makes the stop row sort after all such keys.
            String startRow = region+DELIMITER+ MinutesUsageMeta.UsageMetaType.DAY_OWNER;
            String stopRow = region+DELIMITER+MinutesUsageMeta.UsageMetaType.DAY_OWNER + (char)65535;
            // Only rows stamped between 30 days and 1 day before now are returned.
            long minStamp = DateUtils.addDays(new Date(), -30).getTime();
            long maxStamp = DateUtils.addDays(new Date(), -1).getTime();
            int size = 5000;

            while(true){
                long start = System.currentTimeMillis();
                List<MinutesUsageMeta> metas = client.listMinutesUsage(startRow,stopRow,minStamp,maxStamp,size);
                log.info("get minutesUsage DAY_OWNER " + metas.size()+ " datas, use time: "+(System.currentTimeMillis()-start)+"ms.");
                if(metas.isEmpty()){
                    break;
                }
                for(MinutesUsageMeta usage:metas){
                    String userNameAndCreateTime = userInfoMap.get(usage.getUsrId());
                    // Usage from owners not loaded into userInfoMap is skipped.
                    if(StringUtils.isBlank(userNameAndCreateTime)){
                        continue;
                    }
                    ActivityOwner activityOwner = activityOwnerMap.get(usage.getUsrId());
                    if(activityOwner == null){
                        // This constructor also sets the static ActivityOwner.regionName. That
                        // value is reassigned before each sort in sortAndBuildActivityResult, so
                        // the value set here does not reach the results.
                        activityOwner = new ActivityOwner(region);
                        activityOwner.ownerName = userNameAndCreateTime.split(DELIMITER)[0];
                        activityOwner.ownerId = usage.getUsrId();
                        activityOwnerMap.put(usage.getUsrId(),activityOwner);
                    }
                    // One owner object gathers rows from every region scanned, and addUsage files
                    // each row under its own regionName.
                    activityOwner.addUsage(usage);
                }
                // The next page starts just past the last key returned, so no row is read twice;
                // an empty page ends this region.
                startRow = metas.get(metas.size()-1).getKey()+'\0';
            }
        }
        // Adding "global" after the scan builds one more result set that sums each owner over all
        // regions.
        regionList.add("global");
        sortAndBuildActivityResult(activityOwnerMap,regionList);
    }

    private void sortAndBuildActivityResult(Map<Long,ActivityOwner> activityOwnerMap, List<String> regionList) throws JSONException {
        List<ActivityOwner> activityOwnerList = new ArrayList<>(activityOwnerMap.values());
        // With no owners no keys are written, so getActivity returns the empty form for every key.
        if(CollectionUtils.isEmpty(activityOwnerList)){
            return;
        }
        // For each region and activity type, the statics are set before sorting because compareTo
        // and the getters read them. The same list is re-sorted each time, and its top-100 view is
        // turned into a JSON string at once, before the next sort reorders it.
        for(String regionName:regionList){
            ActivityOwner.regionName = regionName;
            for(ActivityOwner.ActivityType activityType: ActivityOwner.ActivityType.values()){
                ActivityOwner.sortType = activityType;
                String keyActivity = regionName+DELIMITER+activityType;
                Collections.sort(activityOwnerList);
                List<ActivityOwner> topActivityOwners = activityOwnerList;
                log.info("sort activity size:"+activityOwnerList.size());
                if(activityOwnerList.size()>100){
                    topActivityOwners = activityOwnerList.subList(0,100);
                }
                log.info("sub activity end and size is:"+topActivityOwners.size());
                JSONObject jos = new JSONObject();
                JSONArray ja = makeJson(topActivityOwners);
                jos.put("Users", ja);
                activity.put(keyActivity,jos.toString());
            }
        }
    }
    
    //准备活跃页的数据
    private JSONArray makeJson(List<ActivityOwner> topActivityOwners) throws JSONException {
        int num = 1;
        JSONObject jo= null;
        JSONArray ja = new JSONArray();
        for (ActivityOwner activityOwner : topActivityOwners) {
            jo = new JSONObject();
            jo.put("index", num++);
            jo.put("id",String.valueOf(activityOwner.ownerId));
            // The name passes through Common.dataMasking before it is published.
            jo.put("ownerName",Common.dataMasking(activityOwner.ownerName, true, true));
            jo.put("capacity",activityOwner.getTotalSize());
            jo.put("capacity_stander",activityOwner.getStorageTypeSize("STANDARD"));
            jo.put("capacity_IA",activityOwner.getStorageTypeSize("STANDARD_IA"));
            jo.put("restore",activityOwner.getRestore());
            jo.put("flow_upload_nq",activityOwner.getNormalUploadFlow());
            jo.put("flow_upload_hq",activityOwner.getHqUploadFlow());
            jo.put("flow_download_nq",activityOwner.getNormalFlow());
            jo.put("flow_download_hq",activityOwner.getHqFlow());
            jo.put("request",activityOwner.getRequest());
            // Days since registration, truncated: 3 days and 5 hours after the createDate gives 3.
            // A missing or unparsable date is logged and leaves 0.
            long day = 0l;
            try {
                String registDay = userInfoMap.get(activityOwner.ownerId).split(DELIMITER)[1];
                day = (new Date().getTime() - Misc.formatyyyymmdd(registDay).getTime()) / (24 * 60 * 60 * 1000);
            }catch (Exception e){
                log.error("get user registTime has error:"+e.getMessage(),e);
            }
            jo.put("registerTime",day);
            ja.put(jo);
        }
        return ja;

    }

    //获取用户的存储变化排序信息
    private void getTopNOwnersCache() throws Exception {
        Map<Long,OwnerTotalCapacity> topNOwnerMap = new HashMap<>();
        List<Long> ownerList = userInfoMap.keySet().stream().collect(Collectors.toList());
            // Ceiling division into pages: 2500 owners give (2500+999)/1000 = 3 pages, covering
            // 0-1000, 1000-2000 and 2000-2500.
            int count = (ownerList.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            for (int i = 0; i < count; i++) {
                List<Long> subList = ownerList.subList(i * PAGE_SIZE, (i == count - 1) ? ownerList.size() : (i + 1) * PAGE_SIZE);
                for (String region : DataRegions.getAllRegions()) {
                    List<String> rowkeyList = createRowkey(subList, region);
                    // Each batch holds 8 row keys per owner, two for each of the four days in
                    // dayList.
                    Map<String, MinutesUsageMeta> minutesUsageResult = client.minutesUsageBatchSelect(rowkeyList);
                    log.info("get minutesUsage size is:" + minutesUsageResult.size());
                    for (Map.Entry<String, MinutesUsageMeta> v : minutesUsageResult.entrySet()) {
                        long userId = v.getValue().getUsrId();
                        MinutesUsageMeta metaValue = v.getValue();
                        OwnerTotalCapacity ownerTotalCapacity = topNOwnerMap.get(userId);
                        if (ownerTotalCapacity == null) {
                            ownerTotalCapacity = new OwnerTotalCapacity();
                            // Owners are keyed by the usage record's usrId, and the name comes
                            // from userInfoMap.
                            ownerTotalCapacity.ownerName = userInfoMap.get(userId).split(DELIMITER)[0];
                            topNOwnerMap.put(userId,ownerTotalCapacity);
                        }
                        ownerTotalCapacity.addUsage(metaValue);
                    }
                }
            }
        log.info("select minutesUsage and get topN size is:"+topNOwnerMap.size());
        sortAndBuildTopNResult(topNOwnerMap);
    }

    private void sortAndBuildTopNResult(Map<Long,OwnerTotalCapacity> topNOwnerMap) throws JSONException {
        List<OwnerTotalCapacity> topNOwnerList = new ArrayList<>(topNOwnerMap.values());
        if(topNOwnerList.size() == 0){
            return;
        }
        // Keys are built only for the DataRegions, with no "global" entry. For each region, type
        // and 15, 30 or 60 day offset, the static regionName, capacityType and time are set before
        // Collections.sort, since those statics are set for the OwnerTotalCapacity comparison to
        // use.
        for(String regionName: DataRegions.getAllRegions()){
            OwnerTotalCapacity.regionName = regionName;
            for (OwnerTotalCapacity.TopNType topNType:OwnerTotalCapacity.TopNType.values()) {
                OwnerTotalCapacity.capacityType = topNType;
                List<Integer> daySub = Lists.newArrayList(new Integer[]{15,30,60});
                for (int sub:daySub) {
                    String time = Misc.formatyyyymmdd(DateUtils.addDays(new Date(), -sub));
                    OwnerTotalCapacity.time = time;
                    Collections.sort(topNOwnerList);
                    String key = regionName + DELIMITER + topNType+DELIMITER+time;
                    log.info(key + " sort end. and size is:" + topNOwnerList.size());
                    List<OwnerTotalCapacity> topFivetyOwnerList = topNOwnerList;
                    if (topNOwnerList.size() >50) {
                        topFivetyOwnerList = topNOwnerList.subList(0, 50);
                    }
                    log.info("topFivetyOwnerList sub end and size is:" + topFivetyOwnerList.size());
                    List<JSONObject> listResult = new ArrayList<>();
                    int num = 1;
                    // Values are copied into new JSON objects, so re-sorting the list for the next
                    // key leaves this result unchanged.
                    for (OwnerTotalCapacity topNOwner:topFivetyOwnerList){
                        JSONObject jo= new JSONObject();
                        jo.put("index", num++);
                        jo.put("id",Common.getOwnerIdByName(topNOwner.ownerName));
                        jo.put("ownerName",Common.dataMasking(topNOwner.ownerName, true, true));
                        jo.put("capacity",topNOwner.getTodaySize());
                        jo.put("changeCapacity",topNOwner.getChangeSize());
                        listResult.add(jo);
                    }
                    topN.put(key,listResult);
                }
            }
        }
    }

    /**
     * For owner 7 in region r1, each day d in dayList yields r1/DAY_OWNER/7/d and
     * r1/DAY_OWNER/7/STANDARD_IA/d.
     */
    private List<String> createRowkey(List<Long> ownerIds,String regionName) {
        List<String> listRow = new ArrayList<>();
        ownerIds.forEach(ownerId -> dayList.forEach(beginDay -> {
            listRow.add(regionName + DELIMITER + MinutesUsageMeta.UsageMetaType.DAY_OWNER + DELIMITER + ownerId + DELIMITER + beginDay);
            listRow.add(regionName + DELIMITER + MinutesUsageMeta.UsageMetaType.DAY_OWNER + DELIMITER + ownerId + DELIMITER +"STANDARD_IA" + DELIMITER +beginDay);

        }));
        return listRow;
    }


    /**
     * Returns at most num entries: a stored list of 50 with num 10 yields the first 10. An unknown
     * key, or a cache being rebuilt, gives {"Users":[]}.
     */
    public static String getTopN(String key,int num) throws JSONException {
        JSONObject jos = new JSONObject();
        List<JSONObject> topNResult = topN.get(key);
        if(topNResult== null) {
            JSONArray ja = new JSONArray();
            jos.put("Users", ja);
            return jos.toString();
        }
        log.info("get topN size is:"+topNResult.size());
        if(topNResult.size()>num){
            jos.put("Users", topNResult.subList(0,num));
        }else{
            jos.put("Users", topNResult);
        }
        log.info("tokN key is:"+key+" and topN result is:"+jos.toString());
        return jos.toString();
    }

    /**
     * Returns the stored string as it is, or {"Users":[]} when the key is absent, as during a
     * rebuild.
     */
    public static String getActivity(String key) throws JSONException {
        String userActivity = activity.get(key);
        JSONObject jos = new JSONObject();
        if(userActivity == null){
            JSONArray ja = new JSONArray();
            jos.put("Users", ja);
            return jos.toString();
        }
        log.info("activity key is:"+key+" and activity result is:"+userActivity);
        return userActivity;
    }

}
