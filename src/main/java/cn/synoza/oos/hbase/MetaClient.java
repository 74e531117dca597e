/*
 * Gives callers one metadata API over an HBaseClient, through three lazily built instances (global
 * cluster, region cluster and single cluster), each over the HBaseClient its factory fetches.
 * Nearly every method forwards to that client. Access keys, built-in keys by owner, STS tokens,
 * buckets, owners, owner region sets and the no-net IP list are also kept in per-instance caches
 * created on first use. Reads try the cache, fall back to HBase and store what they found; writes
 * go to HBase first, then update or evict the matching entry. One shared Timer sweeps each cache
 * every cache timeout, dropping idle entries and, for all but the access key cache, reloading
 * stale ones. A few methods read package and account tables through DbSource.
 */
package cn.synoza.oos.hbase;

import static cn.synoza.oos.metadata.VSNTagMeta.VSNTagType.DATA;
import static cn.synoza.oos.metadata.VSNTagMeta.VSNTagType.META;

import cn.synoza.common.BaseException;
import cn.synoza.common.cache.Cache;
import cn.synoza.common.cache.LocalCache;
import cn.synoza.common.conf.GlobalIamConfig;
import cn.synoza.common.conf.MetaRegion;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.metadata.AccelerateMeta;
import cn.synoza.oos.metadata.AkSkMeta;
import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketOwnerConsistencyMeta;
import cn.synoza.oos.metadata.CdnVendorMeta;
import cn.synoza.oos.metadata.CloudTrailMeta;
import cn.synoza.oos.metadata.CloudTrailMeta.CloudTrailReadWriteType;
import cn.synoza.oos.metadata.DailySpaceMeta;
import cn.synoza.oos.metadata.IamChangeEvent;
import cn.synoza.oos.metadata.IamChangeEvent.ChangeType;
import cn.synoza.oos.metadata.IllegalMeta;
import cn.synoza.oos.metadata.IllegalStaticsMeta;
import cn.synoza.oos.metadata.GlobalOrderBill;
import cn.synoza.oos.metadata.InitialUploadMeta;
import cn.synoza.oos.metadata.LifecycleProgress;
import cn.synoza.oos.metadata.LifecycleWhiteListMeta;
import cn.synoza.oos.metadata.LivePlusRecordMeta;
import cn.synoza.oos.metadata.ManageEventMeta;
import cn.synoza.oos.metadata.ManagerLogMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.metadata.NoNetIPMeta;
import cn.synoza.oos.metadata.ObjectMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.OwnerWhiteList;
import cn.synoza.oos.metadata.PicHistoryMeta;
import cn.synoza.oos.metadata.PublicObjectEvent;
import cn.synoza.oos.metadata.ResManagerUser;
import cn.synoza.oos.metadata.RoleMeta;
import cn.synoza.oos.metadata.TokenMeta;
import cn.synoza.oos.metadata.UploadMeta;
import cn.synoza.oos.metadata.UsageCurrentMeta;
import cn.synoza.oos.metadata.UserToRoleMeta;
import cn.synoza.oos.metadata.UserToTagMeta;
import cn.synoza.oos.metadata.UserTypeMeta;
import cn.synoza.oos.metadata.VSNTagMeta;
import cn.synoza.oos.metadata.VSNTagMeta.VSNTagType;
import cn.synoza.oos.metadata.WhiteListMeta;

import com.amazonaws.services.s3.model.ObjectListing;

import common.tuple.Pair;
import common.tuple.Triple;
import common.util.HexUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

/**
 * Every cache field belongs to an instance, so the three singletons never share cached rows: an
 * entry written through one instance is not seen by the others.
 */
public class MetaClient {
    private static MetaClient globalClient;//保存global集群的meta数据
    private static MetaClient regionClient;//保存region集群的meta数据
    /**
     * Single-cluster instance, built by getInstance and separate from the global and region
     * instances.
     */
    private static MetaClient oosClient;
    
    /**
     * Assigned once by the factory that creates the instance, before the instance is returned;
     * every data method and every cache reload goes through it.
     */
    private HBaseClient hClient;
    /**
     * Private so that instances come only from the three synchronized factories below.
     */
    private MetaClient() {}
    private static Log log = LogFactory.getLog(MetaClient.class);
    
    // global集群
    public synchronized static MetaClient getGlobalClient() {
        if( globalClient == null ) {
            // The HBaseClient is fetched before the field is set, so if that call throws,
            // globalClient stays null and the next call tries again.
            HBaseClient client = HBaseClient.getGlobalClient();
            globalClient = new MetaClient();
            globalClient.hClient = client;
        }
        return globalClient;
    }

    // region集群
    public synchronized static MetaClient getRegionClient() {
        if( regionClient == null ) {
            // Built the same way as the global instance, over the region cluster's HBaseClient.
            HBaseClient client = HBaseClient.getRegionClient();
            regionClient = new MetaClient();
            regionClient.hClient = client;
        }
        return regionClient;
    }

    /** The single-cluster client of the operations commands, over HBaseClient.getInstance(). */
    public synchronized static MetaClient getInstance() {
        if (oosClient == null) {
            HBaseClient client = HBaseClient.getInstance();
            oosClient = new MetaClient();
            oosClient.hClient = client;
        }
        return oosClient;
    }

    /**
     * One Timer serves every cache of every instance. java.util.Timer runs all its tasks on a
     * single thread, so a slow reload delays every other sweep, and an exception escaping any task
     * would end that thread for all of them; this is why each task below catches Throwable.
     */
    static final Timer timer = new Timer();
    /**
     * Keyed by access key string; the values are the bytes of AkSkMeta.write(), so each hit
     * deserializes into the caller's own object. Null until initAkskCache runs.
     */
    LocalCache akskCache = null;
    /**
     * Creates the cache, sized from GlobalIamConfig, and registers an IAM change consumer. Unlike
     * the other caches, this one is not reloaded by its sweep; it is kept current only by that
     * consumer and by the write methods below.
     */
    synchronized void initAkskCache() {
        if (akskCache == null) {
            akskCache = new LocalCache(GlobalIamConfig.getAccessKeyCacheSize()) {
                @Override
                public void init() {
                    // The sweep first runs one cache timeout after scheduling and then once per
                    // timeout. With a timeout of 60000 ms, an entry last visited more than 180000
                    // ms before a run is evicted.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                                // Keys are collected while the cache's monitor is held, so other
                                // synchronized users cannot change the entry set during the walk;
                                // invalidate runs only after the lock is released.
                                synchronized (akskCache) {
                                    Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                    for (Entry<Object, Cache> kv : kvs) {
                                        Object k = kv.getKey();
                                        Cache v = kv.getValue();
                                        if (System.currentTimeMillis() - v.lastVisit.get() > OOSConfig
                                                .getCacheTimeout() * 3) {
                                            invalidateKeys.add(k);
                                        }
                                    }
                                }
                                for (Object k : invalidateKeys) {
                                    // The keys here are access key strings, so String.valueOf
                                    // hands each key back as it was put.
                                    invalidate(String.valueOf(k));
                                }
                            } catch (Throwable t) {
                                log.error(t.getMessage(), t);
                            }
                        }
                    }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
                }
            };
        }

        // 监听数据变化
        IamChangeEventProcessor.addConsumer((event) -> {
            // Only ACCESSKEY events matter, and only for keys already cached. The consumer never
            // adds entries; it refreshes or drops existing ones.
            if (event.type != ChangeType.ACCESSKEY) 
                return;
            
            Cache cache = akskCache.getContent(event.getKey()); 
            if(cache == null)
                return;
            
            try {
                // Reads HBase through hClient rather than akskSelect, so the cached bytes that may
                // be stale cannot answer the lookup.
                AkSkMeta meta = new AkSkMeta(event.getKey());
                if (hClient.akskSelect(meta)) {
                    // The fresh bytes go into the existing Cache object; lastUpdate is not changed
                    // here.
                    cache.value = meta.write();
                    log.info("updated accessKey :"+event.getKey());
                } else {
                    // A false result from hClient.akskSelect means HBase has no row for the key,
                    // so the entry is removed rather than kept with the bytes of a key that is
                    // gone.
                    akskCache.invalidate(event.getKey());
                    log.info("invalidate accessKey :"+event.getKey());
                }
            } catch (IOException e) {
                // After a read failure, the old bytes stay cached until another event, a write
                // through this class or idle eviction replaces them.
                log.error(e.getMessage(),e);
            }
        });
    }

    /**
     * Keyed by owner id as a long. The values are the write() bytes of the owner's built-in key,
     * as loaded by loadBuiltInAK.
     */
    LocalCache akskSelectPrimaryKeyByOwnerIdCache = null;
    synchronized void initAkskSelectPrimaryKeyByOwnerIdCache() {
        if (akskSelectPrimaryKeyByOwnerIdCache != null)
            return;
        akskSelectPrimaryKeyByOwnerIdCache = new LocalCache() {
            @Override
            public void init() {
                // The sweep runs in two phases. Under the lock, entries visited within three
                // timeouts are kept for reload and the rest are marked for eviction. Outside the
                // lock, kept entries whose lastUpdate is at least one timeout old are reloaded.
                // Example with timeout T: an entry visited 2T ago and updated 1.5T ago is
                // reloaded; one visited 4T ago is evicted.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                            LinkedList<Entry<Object, Cache>> validateKeys = new LinkedList<>();
                            synchronized (akskSelectPrimaryKeyByOwnerIdCache) {
                                Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                for (Entry<Object, Cache> kv : kvs) {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastVisit.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout() * 3) {
                                        validateKeys.add(kv);
                                        continue;
                                    }
                                    invalidateKeys.add(k);
                                }
                            }
                            for (Entry<Object, Cache> kv : validateKeys) {
                                try {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastUpdate.get();
                                    byte[] value = null;
                                    // The key was put as a boxed long by
                                    // akskSelectPrimaryKeyByOwnerId, so the cast unboxes it.
                                    AkSkMeta meta = new AkSkMeta((long) k);
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout())
                                        continue;
                                    // loadBuiltInAK goes through ownerSelectById and
                                    // getOrCreateBuiltInAK, so a reload can also create the
                                    // built-in key and update the owner row in HBase.
                                    if (loadBuiltInAK(meta)) {
                                        value = meta.write();
                                    } else {//密钥对不存在
                                        // loadBuiltInAK is false only when the owner is not found,
                                        // so the entries of owners that no longer exist are
                                        // evicted.
                                        invalidateKeys.add(k);
                                        continue;
                                    }
                                    // The compareAndSet succeeds only if lastUpdate still holds
                                    // the stamp read above. If a writer stamped the entry
                                    // meanwhile, its newer value is kept and this reload is
                                    // dropped.
                                    if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis()))
                                        v.value = value;
                                } catch (Throwable t) {
                                    log.error(t.getMessage(), t);
                                }
                            }
                            for (Object k : invalidateKeys) {
                                invalidate((long) k);
                            }
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }                    
                }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
            }
        };
    }

    /**
     * Keyed by token string; the values are TokenMeta objects, which readers take out with
     * TokenMeta.copy.
     */
    LocalCache stsTokenCache = null;
    synchronized void initStsTokenCache() {
        if (stsTokenCache != null)
            return;
        stsTokenCache = new LocalCache() {
            @Override
            public void init() {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                            // Same two-phase sweep as the built-in key cache: an entry idle for
                            // three timeouts is evicted, and one visited within that time but
                            // updated more than one timeout ago is reloaded from HBase.
                            LinkedList<Entry<Object, Cache>> validateKeys = new LinkedList<>();
                            synchronized (stsTokenCache) {
                                Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                for (Entry<Object, Cache> kv : kvs) {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastVisit.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout() * 3) {
                                        validateKeys.add(kv);
                                        continue;
                                    }
                                    invalidateKeys.add(k);
                                }
                            }
                            for (Entry<Object, Cache> kv : validateKeys) {
                                try {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastUpdate.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout())
                                        continue;
                                    TokenMeta meta = new TokenMeta(String.valueOf(k));
                                    // A token whose row is gone is evicted. A found token replaces
                                    // the cached object only when no writer has stamped the entry
                                    // since st was read.
                                    if (hClient.stsTokenSelect(meta)) {
                                        if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis()))
                                            v.value = meta;
                                        continue;
                                    } else {
                                        invalidateKeys.add(k);
                                        continue;
                                    }
                                } catch (Throwable t) {
                                    log.error(t.getMessage(), t);
                                }
                            }
                            for (Object k : invalidateKeys) {
                                invalidate(String.valueOf(k));
                            }                            
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
            }
        };
    }

    /**
     * Keyed by bucket id, a long. The values are BucketMeta objects, filled from HBase or passed
     * to the write methods.
     */
    LocalCache bucketCache = null;
    synchronized void initBucketCache() {
        if (bucketCache != null)
            return;
        bucketCache = new LocalCache() {
            @Override
            public void init() {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                            LinkedList<Entry<Object, Cache>> validateKeys = new LinkedList<>();
                            synchronized (bucketCache) {
                                Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                for (Entry<Object, Cache> kv : kvs) {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastVisit.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout() * 3) {
                                        validateKeys.add(kv);
                                        continue;
                                    }
                                    invalidateKeys.add(k);
                                }
                            }
                            for (Entry<Object, Cache> kv : validateKeys) {
                                try {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastUpdate.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout())
                                        continue;
                                    BucketMeta bucket = new BucketMeta((long) k);
                                    // Reloads by id through hClient, so the read reaches HBase.
                                    // The found object is stored only if the entry's stamp is
                                    // unchanged; a missing bucket is evicted.
                                    if (hClient.bucketSelect(bucket)) {
                                        if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis()))
                                            v.value = bucket;
                                        continue;
                                    } else {
                                        invalidateKeys.add(k);
                                        continue;
                                    }
                                } catch (Throwable t) {
                                    log.error(t.getMessage(), t);
                                }
                            }
                            for (Object k : invalidateKeys) {
                                invalidate((long) k);
                            }
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
            }
        };
    }

    /**
     * Keyed by owner id; the values are OwnerMeta objects. The sweep reload is the only path by
     * which changes written through ownerUpdate reach a cached entry.
     */
    LocalCache ownerCache = null;
    synchronized void initOwnerCache() {
        if (ownerCache != null)
            return;
        ownerCache = new LocalCache() {
            @Override
            public void init() {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                            LinkedList<Entry<Object, Cache>> validateKeys = new LinkedList<>();
                            synchronized (ownerCache) {
                                Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                for (Entry<Object, Cache> kv : kvs) {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastVisit.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout() * 3) {
                                        validateKeys.add(kv);
                                        continue;
                                    }
                                    invalidateKeys.add(k);
                                }
                            }
                            for (Entry<Object, Cache> kv : validateKeys) {
                                try {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastUpdate.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout())
                                        continue;
                                    OwnerMeta owner = new OwnerMeta((long) k);
                                    // Uses hClient.ownerSelectById, not this class's cached
                                    // ownerSelectById, so the reload reads HBase rather than the
                                    // entry being refreshed.
                                    if (hClient.ownerSelectById(owner)) {
                                        if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis()))
                                            v.value = owner;
                                        continue;
                                    } else {
                                        invalidateKeys.add(k);
                                        continue;
                                    }
                                } catch (Throwable t) {
                                    log.error(t.getMessage(), t);
                                }
                            }
                            for (Object k : invalidateKeys) {
                                invalidate((long) k);
                            }
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }                    
                }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
            }
        };
    }

    /**
     * Keyed by owner id. The values are Pair(meta region names, data region names); either side
     * may be null when getMetaRegions or getDataRegions has filled only one half.
     */
    LocalCache ownerIdToTagCache = null;
    synchronized void initOwnerIdToTagCache() {
        if (ownerIdToTagCache != null)
            return;
        ownerIdToTagCache = new LocalCache() {
            @Override
            public void init() {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            LinkedList<Object> invalidateKeys = new LinkedList<Object>();
                            LinkedList<Entry<Object, Cache>> validateKeys = new LinkedList<>();
                            synchronized (ownerIdToTagCache) {
                                Set<Entry<Object, Cache>> kvs = cacheMap.entrySet();
                                for (Entry<Object, Cache> kv : kvs) {
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastVisit.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout() * 3) {
                                        validateKeys.add(kv);
                                        continue;
                                    }
                                    invalidateKeys.add(k);
                                }
                            }
                            for (Entry<Object, Cache> kv : validateKeys) {
                                try {
                                    // The owner id is parsed from the key's string form, which
                                    // works for the boxed long keys put by the region getters
                                    // below.
                                    Long ownerId = Long.parseLong(String.valueOf(kv.getKey()));
                                    Object k = kv.getKey();
                                    Cache v = kv.getValue();
                                    long st = v.lastUpdate.get();
                                    if (System.currentTimeMillis() - st < OOSConfig.getCacheTimeout())
                                        continue;
                                    // The META half stays null when the owner has no META
                                    // user-to-tag row; otherwise it is the union of the region
                                    // names of all its tags. Example: tags a→{r1,r2} and b→{r2,r3}
                                    // give {r1,r2,r3}.
                                    Set<String> metaRegions = null;
                                    UserToTagMeta metaUserToTagMeta = new UserToTagMeta(META, ownerId);
                                    if (userToTagSelect(metaUserToTagMeta)) {
                                        metaRegions = new HashSet<>();
                                        for (String tagName : metaUserToTagMeta.getTagName()) {
                                            VSNTagMeta tagMeta = new VSNTagMeta(META, tagName);
                                            MetaClient.this.vsnTagSelect(tagMeta);
                                            metaRegions.addAll(tagMeta.getRegionName());
                                        }
                                    }
                                    Set<String> dataRegions = null;
                                    // Same union for the DATA tags, and null again when the owner
                                    // has no DATA row.
                                    UserToTagMeta userToTagMeta = new UserToTagMeta(DATA, ownerId);
                                    if (MetaClient.this.userToTagSelect(userToTagMeta)) {
                                        dataRegions = new HashSet<>();
                                        for (String tagName : userToTagMeta.getTagName()) {
                                            VSNTagMeta tagMeta = new VSNTagMeta(DATA, tagName);
                                            MetaClient.this.vsnTagSelect(tagMeta);
                                            dataRegions.addAll(tagMeta.getRegionName());
                                        }
                                    }
                                    // With neither kind of tag row, the entry is evicted, so the
                                    // next getRegions for this owner reads HBase again.
                                    if (null == metaRegions && null == dataRegions) {//没有有效数据
                                        invalidateKeys.add(k);
                                        continue;
                                    }
                                    // A new Pair replaces the cached one. A half with no rows is
                                    // null in it, so the region getters reload that half on their
                                    // next call.
                                    Pair<Set<String>, Set<String>> result = new Pair<>(metaRegions, dataRegions);
                                    if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis()))
                                        v.value = result;
                                } catch (Throwable t) {
                                    log.error(t.getMessage(), t);
                                }
                            }
                            for (Object k : invalidateKeys) {
                                invalidate((long) k);
                            }
                        } catch (Throwable t) {
                            log.error(t.getMessage(), t);
                        }
                    }
                }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
            }
        };
    }

    /**
     * The whole list of no-net IP segments, replaced by reference on each reload. Null until the
     * first call to noNetIPSegmentList or noNetIPSelect.
     */
    List<String> noNetIPCache = null;
    /**
     * The first load runs in the caller's thread. If it throws, the field stays null and no task
     * is scheduled, so the next call tries again.
     */
    synchronized void initNoNetIPCache() throws IOException {
        if (noNetIPCache != null)
            return;
        List<String> keys = hClient.noNetIPList();
        noNetIPCache = keys;
        // Every cache timeout the list is read again; if the read fails, the previous list stays
        // in place.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {
                    List<String> keys = hClient.noNetIPList();
                    noNetIPCache = keys;
                } catch (Throwable t) {
                    log.error(t.getMessage(), t);
                }
            }
        }, OOSConfig.getCacheTimeout(), OOSConfig.getCacheTimeout());
    }

    /**
     * Object rows are not cached in this class; each object method goes straight to hClient.
     */
    public void objectInsert(ObjectMeta object) throws IOException {
        hClient.objectInsert(object);
    }

    public boolean objectSelect(ObjectMeta object) throws IOException {
        return hClient.objectSelect(object);
    }

    public boolean objectSelectVersionOrLess(ObjectMeta object) throws IOException {
        return hClient.objectSelectVersionOrLess(object);
    }

    public void objectUpdate(ObjectMeta object) throws IOException {
        hClient.objectUpdate(object);
    }

    public void objectDelete(ObjectMeta object) throws IOException {
        hClient.objectDelete(object);
    }

    public List<ObjectMeta> objectGetAllVersions(ObjectMeta object) throws IOException {
        return hClient.objectSelectAllVersion(object);
    }

    public List<ObjectMeta> objectGetRangeVersions(ObjectMeta object, long versionTimestampStart,
            long versionTimestampEnd) throws IOException {
        return hClient.objectSelectRangeVersion(object, versionTimestampStart, versionTimestampEnd);
    }

    /**
     * The listing is scoped to the named meta region; the objectList overload further down passes
     * no region name.
     */
    public ObjectListing objectList(String metaRegionName, String bucketName, String prefix, String marker,
            String delimiter, int maxKeys) throws IOException {
        return hClient.objectList(metaRegionName, bucketName, prefix, marker, delimiter, maxKeys);
    }

    public List<ObjectMeta> objectListRangeKeys(String metaRegionName, String bucketName, String startMarker,
            String endMarker, int maxKeys) throws IOException {
        return hClient.listRangeKeys(metaRegionName, bucketName, startMarker, endMarker, maxKeys);
    }

    public Triple<String, Boolean, List<ObjectMeta>> objectMetaList(String metaRegionName, String bucketName,
            String prefix, String marker, String delimiter, int maxKeys) throws IOException {
        return hClient.listObjectMeta(metaRegionName, bucketName, prefix, marker, delimiter, maxKeys);
    }

    /**
     * objectMetaList of the local meta region. The marker is the last key already seen, as in an
     * S3 listing (the next marker returned is the last object listed): the listing starts after it.
     */
    public Triple<String, Boolean, List<ObjectMeta>> listObjects(String bucketName, String prefix, String marker,
            String delimiter, int maxKeys) throws IOException {
        // Appending '\0' turns the last key seen into the smallest string that sorts after it, so
        // a listing that starts at its marker begins past that key. Example: marker "img/a"
        // becomes "img/a\0", which sorts after "img/a" and before "img/a0" or "img/aa". A null
        // marker is passed on as null.
        return objectMetaList(MetaRegion.getRegion().getName(), bucketName, prefix,
                marker == null ? null : marker + '\0', delimiter, maxKeys);
    }

    /**
     * Same listing, restricted to cell timestamps between minStamp and maxStamp; hClient returns
     * the result as a list of lists.
     */
    public List<List<ObjectMeta>> objectMetaList(String metaRegionName, String bucketName, String prefix, String marker,
            String delimiter, int maxKeys, long minStamp, long maxStamp) throws IOException {
        return hClient.listObjectMeta(metaRegionName, bucketName, prefix, marker, delimiter, maxKeys, minStamp,
                maxStamp);
    }

    public boolean bucketIsEmpty(String metaRegionName, String bucketName) throws IOException {
        return hClient.bucketIsEmpty(metaRegionName, bucketName);
    }

    public boolean akskInsert(AkSkMeta aksk) throws IOException {
        // The bytes are taken before the insert and cached only when hClient reports success, so a
        // refused insert leaves the cache as it was.
        byte[] data = aksk.write();
        if (!hClient.akskInsert(aksk))
            return false;
        // 更新缓存
        if (akskCache == null) {
            initAkskCache();
        }
        // Seeding the cache here lets the next akskSelect of this key skip HBase.
        this.akskCache.putCache(aksk.accessKey, new Cache(aksk.accessKey, data));
        return true;
    }

    public boolean akskBuiltInInsert(AkSkMeta asKey) throws Exception {
        SecureRandom random = new SecureRandom();
        // The access key is "builtIn|" plus the owner id, so each owner has at most one such row.
        // The secret is the hex of 20 random bytes, and status, isRoot, isPrimary and builtIn are
        // all set to 1.
        asKey.accessKey = "builtIn|" + asKey.ownerId;
        byte[] bytes = new byte[10];
        random.nextBytes(bytes);
        bytes = new byte[20];
        random.nextBytes(bytes);
        asKey.setSecretKey(HexUtils.toHexString(bytes));
        asKey.status = 1;
        asKey.isRoot = 1;
        asKey.isPrimary = 1;
        asKey.builtIn = 1;
        // The result of akskInsert is what this method returns; getOrCreateBuiltInAK reads false
        // as a built-in key that already exists.
        boolean result = akskInsert(asKey);
        OwnerMeta owner = new OwnerMeta(asKey.ownerId);
        // When the owner is found, its proxyBuiltInAccessKey is set to the built-in key id
        // whatever the insert returned. ownerUpdate writes HBase only, so a cached OwnerMeta shows
        // the new field after its next reload.
        if (ownerSelectById(owner)) {
            owner.proxyBuiltInAccessKey = asKey.accessKey;
            ownerUpdate(owner);
        }
        return result;
    }

    /**
     * On a hit, the fields are read from the cached bytes into asKey and true is returned without
     * touching HBase. On a miss, HBase is read and a found key is cached as bytes. A missing key
     * is not cached, so every lookup of an unknown key reaches HBase.
     */
    public boolean akskSelect(AkSkMeta asKey) throws IOException {
        // 使用缓存
        if (akskCache == null) {
            initAkskCache();
        }
        Cache askey2 = akskCache.getContent(asKey.accessKey);
        if (askey2 != null && askey2.value != null) {
            asKey.readFields((byte[]) askey2.value);
            return true;
        }
        boolean isExists = hClient.akskSelect(asKey);
        if (isExists) {
            akskCache.putCache(asKey.accessKey, new Cache(asKey.accessKey, asKey.write()));
        }
        return isExists;
    }

    /**
     * Bypasses akskCache in both directions: nothing is read from it and nothing is stored in it.
     */
    public boolean akskSelectWithoutCache(AkSkMeta asKey) throws IOException {
        return hClient.akskSelect(asKey);
    }

    public List<AkSkMeta> akskSelectAll(AkSkMeta asKey, String marker, int maxItems) throws IOException {
        return hClient.akskSelectAll(asKey, marker, maxItems);
    }

    public List<AkSkMeta> akskList(List<String> keys) throws IOException {
        return hClient.akskList(keys);
    }

    /**
     * Cached by owner id. On a miss, the owner's built-in key is loaded, or created when the owner
     * has none, and then cached as bytes. Returns false only when the owner does not exist.
     */
    public boolean akskSelectPrimaryKeyByOwnerId(AkSkMeta asKey) throws Exception {
        if (akskSelectPrimaryKeyByOwnerIdCache == null) {
            initAkskSelectPrimaryKeyByOwnerIdCache();
        }
        Cache askey2 = akskSelectPrimaryKeyByOwnerIdCache.getContent(asKey.ownerId);
        if (askey2 != null && askey2.value != null) {
            asKey.readFields((byte[]) askey2.value);
            return true;
        }
        boolean isExists = loadBuiltInAK(asKey);
        if (isExists) {
            akskSelectPrimaryKeyByOwnerIdCache.putCache(asKey.ownerId, new Cache(asKey.ownerId, asKey.write()));
        }
        return isExists;
    }

    public boolean akskIsUniquePrimaryKey(AkSkMeta asKey) throws IOException {
        return hClient.akskIsUniquePrimaryKey(asKey);
    }

    /**
     * Deletes the row, then evicts the access key entry if the cache exists. The built-in key
     * cache keyed by owner is not touched here.
     */
    public void akskDelete(AkSkMeta askey) throws IOException {
        hClient.akskDelete(askey);
        if (akskCache != null) {
            akskCache.invalidate(askey.accessKey);
        }
    }

    /**
     * The bytes are taken before the HBase update. After the update, an existing entry gets them
     * together with a fresh lastUpdate, and a missing entry is created.
     */
    public void akskUpdate(AkSkMeta asKey) throws IOException {
        byte[] data = asKey.write();
        hClient.akskUpdate(asKey);
        if (akskCache == null) {
            initAkskCache();
        }
        Cache v = akskCache.getContent(asKey.accessKey);
        if (v != null) {
            long st = v.lastUpdate.get();
            // Retries until its compareAndSet wins; each failure re-reads the current stamp.
            // Stamping the entry makes any sweep reload that read the old stamp drop its value.
            while (true) {
                if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis())) {
                    v.value = data;
                    break;
                }
                st = v.lastUpdate.get();
            }
        } else { // 无缓存则插入
            akskCache.putCache(asKey.accessKey, new Cache(asKey.accessKey, data));
        }
    }

    public void stsTokenInsert(TokenMeta tokenMeta) throws IOException {
        // After the insert, the token is cached under its token string, with the cache created
        // first if needed.
        hClient.stsTokenInsert(tokenMeta);
        if (stsTokenCache == null) {
            initStsTokenCache();
        }
        stsTokenCache.putCache(tokenMeta.token, new Cache(tokenMeta.token, tokenMeta));
    }

    /**
     * On a hit, tokenMeta is filled by copy from the cached object. On a miss, HBase is read and a
     * found token is cached; unknown tokens are not cached.
     */
    public boolean stsTokenSelect(TokenMeta tokenMeta) throws IOException {
        if (stsTokenCache == null) {
            initStsTokenCache();
        }
        Cache token2 = stsTokenCache.getContent(tokenMeta.token);
        if (token2 != null && token2.value != null) {
            tokenMeta.copy((TokenMeta) token2.value);
            return true;
        }
        boolean res = hClient.stsTokenSelect(tokenMeta);
        if (res) {
            stsTokenCache.putCache(tokenMeta.token, new Cache(tokenMeta.token, tokenMeta));
        }
        return res;
    }

    /**
     * Evicts only when the cache exists; with no cache there is nothing to remove.
     */
    public void stsTokenDelete(TokenMeta tokenMeta) throws IOException {
        hClient.stsTokenDelete(tokenMeta);
        if (stsTokenCache != null) {
            stsTokenCache.invalidate(tokenMeta.token);
        }
    }

    /**
     * Upload and initial-upload rows are not cached; these methods forward to hClient.
     */
    public void uploadInsert(UploadMeta upload) throws IOException {
        hClient.uploadInsert(upload);
    }

    public void uploadBatchInsert(List<UploadMeta> uploads) throws IOException {
        hClient.uploadBatchInsert(uploads);
    }

    public List<UploadMeta> uploadGetAllVersions(UploadMeta upload) throws IOException {
        return hClient.uploadSelectAllVersions(upload);
    }

    public void uploadDelete(UploadMeta upload) throws IOException {
        hClient.uploadDelete(upload);
    }

    public void uploadUpdate(UploadMeta upload) throws IOException {
        hClient.uploadUpdate(upload);
    }

    public boolean uploadSelect(UploadMeta upload) throws IOException {
        return hClient.uploadSelect(upload);
    }

    public void uploadDeleteByUploadId(UploadMeta upload) throws IOException, JSONException {
        hClient.uploadDeleteByUploadId(upload);
    }

    public List<UploadMeta> uploadSelectByUploadId(UploadMeta upload) throws IOException {
        return hClient.uploadSelectByUploadId(upload);
    }

    public List<UploadMeta> uploadListPart(UploadMeta upload, int prefixNum, int limit)
            throws IOException, BaseException {
        return hClient.uploadListPart(upload, prefixNum, limit);
    }

    public List<UploadMeta> uploadListAllParts(UploadMeta upload, int prefixNum, int limit)
            throws IOException, BaseException {
        return hClient.uploadListAllParts(upload, prefixNum, limit);
    }

    public void initialUploadInsert(InitialUploadMeta upload) throws IOException {
        hClient.initialUploadInsert(upload);
    }

    public void initialUploadDelete(InitialUploadMeta upload) throws IOException {
        hClient.initialUploadDelete(upload);
    }

    public boolean initialUploadSelect(InitialUploadMeta upload) throws IOException {
        return hClient.initialUploadSelect(upload);
    }

    public boolean initialSelectByObjectId(InitialUploadMeta upload) throws IOException {
        return hClient.initialSelectByObjectId(upload);
    }

    public List<InitialUploadMeta> initialSelectAllByObjectId(InitialUploadMeta upload) throws IOException {
        return hClient.initialSelectAllByObjectId(upload);
    }

    public List<InitialUploadMeta> initialListMultipartUploads(String metaRegion, String bucketName, String prefix,
            String delimiter, int maxUploads, String keyMarker, String uploadIdMarker) throws IOException {
        return hClient.initialListMultipartUploads(metaRegion, bucketName, prefix, delimiter, maxUploads, keyMarker,
                uploadIdMarker);
    }

    /**
     * Caches the bucket after the plain insert without any result to check; atomicBucketInsert
     * below caches only on success.
     */
    public void bucketInsert(BucketMeta bucket) throws IOException {
        hClient.bucketInsert(bucket);
        if (bucketCache == null) {
            initBucketCache();
        }
        bucketCache.putCache(bucket.getId(), new Cache(bucket.getId(), bucket));
    }

    public boolean atomicBucketInsert(BucketMeta bucket) throws IOException {
        // hClient reports whether the row was created. On false nothing is cached, so the cached
        // entry of an existing bucket keeps its value.
        boolean res = hClient.atomicBucketInsert(bucket);
        if (res) {
            if (bucketCache == null) {
                initBucketCache();
            }
            bucketCache.putCache(bucket.getId(), new Cache(bucket.getId(), bucket));
        }
        return res;
    }

    /**
     * Looks up by bucket.getId(). A hit copies the cached BucketMeta into bucket; a miss reads
     * HBase and caches a found bucket.
     */
    public boolean bucketSelect(BucketMeta bucket) throws IOException {
        if (bucketCache == null) {
            initBucketCache();
        }
        Cache bucket2 = bucketCache.getContent(bucket.getId());
        if (bucket2 != null && bucket2.value != null) {
            bucket.copy((BucketMeta) bucket2.value);
            return true;
        }
        boolean res = hClient.bucketSelect(bucket);
        if (res) {
            bucketCache.putCache(bucket.getId(), new Cache(bucket.getId(), bucket));
        }
        return res;
    }

    public List<BucketMeta> bucketList(long ownerId) throws IOException {
        // The null second argument is passed through to hClient.bucketList unchanged.
        return hClient.bucketList(ownerId, null);
    }

    /** Only existing buckets come back, in the order of the names. */
    public List<BucketMeta> bucketListByNames(List<String> names) throws IOException {
        // One bucketSelect per name, each trying the cache first. An empty names list gives an
        // empty result, and names with no bucket are skipped.
        List<BucketMeta> buckets = new ArrayList<BucketMeta>();
        for (String name : names) {
            BucketMeta bucket = new BucketMeta(name);
            if (bucketSelect(bucket))
                buckets.add(bucket);
        }
        return buckets;
    }

    public List<BucketMeta> bucketListAll(String metaRegion, byte[] marker, int n) throws IOException {
        return hClient.bucketListAll(metaRegion, marker, n);
    }

    /**
     * Same write-then-stamp pattern as akskUpdate, except that the BucketMeta object itself is
     * stored.
     */
    public void bucketUpdate(BucketMeta bucket) throws IOException {
        hClient.bucketUpdate(bucket);
        if (bucketCache == null) {
            initBucketCache();
        }
        Cache v = bucketCache.getContent(bucket.getId());
        if (v != null) {
            long st = v.lastUpdate.get();
            while (true) {
                if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis())) {
                    v.value = bucket;
                    break;
                }
                st = v.lastUpdate.get();
            }
        } else { // 无缓存则插入
            bucketCache.putCache(bucket.getId(), new Cache(bucket.getId(), bucket));
        }
    }

    public void bucketDelete(BucketMeta bucket) throws IOException {
        // HBase is deleted first and the entry evicted after; if the delete throws, the cached
        // bucket stays.
        hClient.bucketDelete(bucket);
        if (bucketCache != null) {
            bucketCache.invalidate(bucket.getId());
        }
    }

    /**
     * Same cache-first read, keyed by owner.getId(); unknown ids are not cached.
     */
    public boolean ownerSelectById(OwnerMeta owner) throws Exception {
        if (ownerCache == null) {
            initOwnerCache();
        }
        Cache owner2 = this.ownerCache.getContent(owner.getId());
        if (owner2 != null && owner2.value != null) {
            owner.copy((OwnerMeta) owner2.value);
            return true;
        }
        boolean res = hClient.ownerSelectById(owner);
        if (res) {
            this.ownerCache.putCache(owner.getId(), new Cache(owner.getId(), owner));
        }
        return res;
    }

    /**
     * Reads HBase without reading or filling ownerCache.
     */
    public boolean ownerSelectByIdNoCaching(OwnerMeta owner) throws Exception {
        return hClient.ownerSelectById(owner);
    }

    public boolean ownerSelect(OwnerMeta owner) throws Exception {
        // Looks the owner up by fields other than the id; the result is never cached.
        return hClient.ownerSelect(owner);
    }

    public List<OwnerMeta> ownerSelectByColumn(String columnName, int pageSize, String prefix) throws Exception {
        return hClient.ownerSelectByColumn(columnName, pageSize, prefix);
    }

    public Pair<Integer, List<OwnerMeta>> ownerSelectByColumn(String columnName, int pageSize, String prefix, String marker, boolean countFlag) throws Exception {
        return hClient.ownerSelectByColumn(columnName, pageSize, prefix, marker, countFlag);
    }

    public Pair<Integer, List<OwnerMeta>> ownerSelectByIntColumn(String columnName, int pageSize, int value, String marker, boolean countFlag) throws Exception {
        return hClient.ownerSelectByIntColumn(columnName, pageSize, value, marker, countFlag);
    }

    public List<OwnerMeta> ownerList(byte[] startRow, int num) throws Exception {
        return hClient.ownerList(startRow, num);
    }

    public HashMap<String, Long> ownerSelectNewOwnerByRange(String beginDate, String endDate) throws Exception {
        return hClient.ownerSelectNewOwnerByRange(beginDate, endDate);
    }

    public AkSkMeta ownerInsert(OwnerMeta owner) throws Exception {
        // currentAKNum is 1 before the owner row is written, counting the key made below. The
        // access key is the hex of 10 random bytes and the secret the hex of 20; only the access
        // key is redrawn while HBase already holds a row for it. akskInsert then stores and caches
        // the key, which is returned with its secret.
        owner.currentAKNum = 1;
        hClient.ownerInsert(owner);
        AkSkMeta asKey = new AkSkMeta(owner.getId());
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[10];
        random.nextBytes(bytes);
        asKey.accessKey = HexUtils.toHexString(bytes);
        bytes = new byte[20];
        random.nextBytes(bytes);
        asKey.setSecretKey(HexUtils.toHexString(bytes));
        asKey.status = 1;
        asKey.isPrimary = 1;
        while (hClient.akskSelect(asKey)) {
            bytes = new byte[10];
            random.nextBytes(bytes);
            asKey.accessKey = HexUtils.toHexString(bytes);
        }
        akskInsert(asKey);
        return asKey;
    }

    public AkSkMeta getOrCreateBuiltInAK(OwnerMeta owner) throws Exception {
        // With no proxy key on the owner, the built-in key is created. A false insert means the
        // row already exists; akskBuiltInInsert has already set accessKey to "builtIn|" plus the
        // owner id, so akskSelect reads that row into asKey. With a proxy key set, that key is
        // read through the cache.
        if (StringUtils.isEmpty(owner.proxyBuiltInAccessKey)) {
            AkSkMeta asKey = new AkSkMeta(owner.getId());
            if (!akskBuiltInInsert(asKey)) {//已存在代理访问密钥
                akskSelect(asKey);
            }
            return asKey;
        } else {//已存在代理访问密钥
            AkSkMeta asKey = new AkSkMeta(owner.proxyBuiltInAccessKey);
            akskSelect(asKey);
            return asKey;
        }
    }

    public boolean loadBuiltInAK(AkSkMeta asKey) throws Exception {
        // Copies the built-in key into asKey through a write/readFields round trip, so asKey
        // receives every field of it. Returns false only when the owner is not found.
        OwnerMeta owner = new OwnerMeta(asKey.ownerId);
        if (ownerSelectById(owner)) {
            AkSkMeta builtInAK = getOrCreateBuiltInAK(owner);
            asKey.readFields(builtInAK.write());
            return true;
        }
        return false;
    }

    public void ownerInsertForTest(OwnerMeta owner) throws Exception {
        // Writes the owner row with currentAKNum 1 but creates no access key.
        owner.currentAKNum = 1;
        hClient.ownerInsert(owner);
    }

    public void ownerDelete(OwnerMeta owner) throws Exception {
        hClient.ownerDelete(owner);
    }

    public void ownerDeleteColumn(OwnerMeta owner, String columnName) throws Exception {
        hClient.ownerDeleteColumn(owner, columnName);
    }

    public void ownerUpdate(OwnerMeta owner) throws Exception {
        // Writes HBase only. ownerCache keeps the old object until its sweep reloads it, at least
        // one cache timeout after the entry's lastUpdate.
        hClient.ownerUpdate(owner);
    }

    public void ownerUpdateCurrentAKNum(OwnerMeta owner, boolean isAdd) throws Exception {
        hClient.ownerUpdateCurrentAKNum(owner, isAdd);
    }

    public void accessSecretKeyInsert(AkSkMeta key, OwnerMeta owner) throws Exception {
        // With an owner, the HBase counter and owner.currentAKNum both go up by one, and the owner
        // object replaces or creates the cached entry. The key row is then written through
        // hClient, so akskCache receives it only on the first akskSelect. A null owner skips the
        // counter and the cache.
        if (owner != null) {
            hClient.ownerUpdateCurrentAKNum(owner, true);
            ++owner.currentAKNum;
            if (ownerCache == null) {
                initOwnerCache();
            }
            Cache v = ownerCache.getContent(owner.getId());
            if (v != null) {
                long st = v.lastUpdate.get();
                while (true) {
                    if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis())) {
                        v.value = owner;
                        break;
                    }
                    st = v.lastUpdate.get();
                }
            } else { // 无缓存则插入
                ownerCache.putCache(owner.getId(), new Cache(owner.getId(), owner));
            }
        }
        hClient.akskInsert(key);
    }

    public void accessSecretKeyDelete(AkSkMeta key, OwnerMeta owner) throws Exception {
        // Mirror of accessSecretKeyInsert with the counter going down by one. The key row is
        // removed through hClient, which leaves akskCache as it is.
        if (owner != null) {
            hClient.ownerUpdateCurrentAKNum(owner, false);
            --owner.currentAKNum;
            if (ownerCache == null) {
                initOwnerCache();
            }
            Cache v = ownerCache.getContent(owner.getId());
            if (v != null) {
                long st = v.lastUpdate.get();
                while (true) {
                    if (v.lastUpdate.compareAndSet(st, System.currentTimeMillis())) {
                        v.value = owner;
                        break;
                    }
                    st = v.lastUpdate.get();
                }
            } else { // 无缓存则插入
                ownerCache.putCache(owner.getId(), new Cache(owner.getId(), owner));
            }
        }
        hClient.akskDelete(key);
    }

    /**
     * Host-to-room and host-to-disker-mode pairs are plain string rows, forwarded without caching.
     */
    public void hostRoomInsert(String host, String room) throws IOException {
        hClient.hostRoomInsert(host, room);
    }

    public String hostRoomSelect(String host) throws IOException {
        return hClient.hostRoomSelect(host);
    }

    public void hostRoomDelete(String host) throws IOException {
        hClient.hostRoomDelete(host);
    }

    public void diskerModeInsert(String host, String diskerMode) throws IOException {
        hClient.diskerModeInsert(host, diskerMode);
    }

    public String diskerModeSelect(String host) throws IOException {
        return hClient.diskerModeSelect(host);
    }

    public void diskerModeDelete(String host) throws IOException {
        hClient.diskerModeDelete(host);
    }

    /**
     * ManagementUser here is the type in this class's own package. The console methods further
     * down use cn.synoza.oos.metadata.ManagementUser by its full name.
     */
    public void managementUserPut(ManagementUser user) throws IOException {
        hClient.managementUserPut(user);
    }

    public boolean managementUserGet(ManagementUser user) throws IOException {
        return hClient.managementUserGet(user);
    }

    public void managerLogPut(ManagerLogMeta managerLog) throws IOException {
        hClient.managerLogPut(managerLog);
    }

    public List<String> managerLogList() throws IOException {
        return hClient.managerLogList();
    }

    public void managerLogDelete(ManagerLogMeta managerLog) throws IOException {
        hClient.managerLogDelete(managerLog);
    }

    /**
     * Lifecycle progress rows are forwarded without caching.
     */
    public void progressInsert(LifecycleProgress progress) throws Exception {
        hClient.progressInsert(progress);
    }

    public boolean progressSelect(LifecycleProgress progress) throws Exception {
        return hClient.progressSelect(progress);
    }

    public List<LifecycleProgress> progressList(String status, String bucketName, int n, boolean reversed)
            throws Exception {
        return hClient.progressList(status, bucketName, n, reversed);
    }

    public void progressPutAndDelete(LifecycleProgress toPut, LifecycleProgress toDelete) throws IOException {
        hClient.progressPutAndDelete(toPut, toDelete);
    }

    public boolean progressCheckAndPut(LifecycleProgress oldProgress, LifecycleProgress progress) throws IOException {
        return hClient.progressCheckAndPut(oldProgress, progress);
    }

    public void progressDelete(LifecycleProgress progress) throws Exception {
        hClient.progressDelete(progress);
    }

    /** Urgent tasks are the handling progress rows with a priority above 0. */
    public List<LifecycleProgress> urgentProgressList() throws Exception {
        List<LifecycleProgress> urgent = new ArrayList<LifecycleProgress>();
        // Reads at most 10000 HANDLING rows, with no bucket filter and reversed false; rows past
        // that count are not examined.
        for (LifecycleProgress p : hClient.progressList(LifecycleProgress.HANDLING, null, 10000, false))
            if (p.priority > 0)
                urgent.add(p);
        return urgent;
    }

    /**
     * Writes progress as a new row; when its row exists (the bucket is being handled) only the
     * priority and rule digest are set on it.
     */
    public boolean checkAndPutUrgentTask(LifecycleProgress progress) throws IOException {
        // The first call passes null as the expected row. Only when it returns false does the
        // short-circuit run the priority update on the stored row.
        return hClient.progressCheckAndPut(null, progress)
                || progressCheckAndPutPriority(progress, progress.priority, progress.ruleMd5);
    }

    public boolean checkAndPutPriority(LifecycleProgress progress) throws IOException {
        // Passing null for ruleMd5 leaves the stored digest as it is.
        return progressCheckAndPutPriority(progress, progress.priority, null);
    }

    /** Clears the urgent flag (priority 0) of each row; the rows stay. */
    public void progressPriorityBatchDelete(List<LifecycleProgress> progresses) throws IOException {
        // Each row is its own compare-and-set. A row that changed since it was read keeps its
        // priority, and the results are not collected.
        for (LifecycleProgress p : progresses)
            progressCheckAndPutPriority(p, 0, null);
    }

    /**
     * Sets priority (and ruleMd5 unless null) on the stored row of progress, checked against the
     * row as read; false when the row is absent or changed meanwhile.
     */
    private boolean progressCheckAndPutPriority(LifecycleProgress progress, int priority, String ruleMd5)
            throws IOException {
        // The stored row is found by the bucket name, status and version of progress. Every other
        // field of the update comes from that row, not from progress.
        LifecycleProgress current = new LifecycleProgress(progress.bucketName);
        current.status = progress.status;
        current.version = progress.version;
        if (!hClient.progressSelect(current))
            return false;
        LifecycleProgress updated = new LifecycleProgress(progress.bucketName);
        // The write/readFields round trip fills updated from the stored row while current stays as
        // read, so current can serve as the expected value.
        updated.readFields(current.write());
        updated.priority = priority;
        if (ruleMd5 != null)
            updated.ruleMd5 = ruleMd5;
        return hClient.progressCheckAndPut(current, updated);
    }

    public boolean usageCurrentSelect(UsageCurrentMeta usage) throws IOException {
        return hClient.usageCurrentSelect(usage);
    }

    public void usageCurrentInsert(UsageCurrentMeta usage) throws IOException {
        hClient.usageCurrentInsert(usage);
    }

    public void accelerateInsert(AccelerateMeta acceMeta) throws IOException {
        hClient.accelerateAdd(acceMeta);
    }

    public AccelerateMeta accelerateSelect(String bucketName) throws IOException {
        return hClient.accelerateSelect(bucketName);
    }

    /**
     * vendorInsert and vendorAdd both call hClient.vendorAdd.
     */
    public void vendorInsert(CdnVendorMeta vendorMeta) throws IOException {
        hClient.vendorAdd(vendorMeta);
    }

    public void vendorAdd(CdnVendorMeta vendorMeta) throws IOException {
        hClient.vendorAdd(vendorMeta);
    }

    public CdnVendorMeta vendorSelect(String vendorname) throws IOException {
        return hClient.vendorSelect(vendorname);
    }

    public List<CdnVendorMeta> vendorList() throws IOException {
        return hClient.vendorList();
    }

    public void vendorDelete(CdnVendorMeta vendorMeta) throws IOException {
        hClient.vendorDelete(vendorMeta);
    }

    /**
     * Roles and user-to-role rows are forwarded without caching.
     */
    public void roleInsert(RoleMeta role) throws IOException {
        hClient.roleInsert(role);
    }

    public boolean roleSelect(RoleMeta role) throws IOException {
        return hClient.roleSelect(role);
    }

    public List<RoleMeta> roleSelectAll() throws Exception {
        return hClient.roleSelectAll();
    }

    public void roleDelete(RoleMeta role) throws IOException {
        hClient.roleDelete(role);
    }

    public void userToRoleInsert(UserToRoleMeta userToRole) throws IOException {
        hClient.userToRoleInsert(userToRole);
    }

    public boolean userToRoleSelect(UserToRoleMeta userToRole) throws IOException {
        return hClient.userToRoleSelect(userToRole);
    }

    public List<UserToRoleMeta> userToRoleSelectAll() throws IOException {
        return hClient.userToRoleSelectAll();
    }

    public void userToRoleDelete(UserToRoleMeta userToRole) throws IOException {
        hClient.userToRoleDelete(userToRole);
    }

    public void userToRoleDeleteColumn(UserToRoleMeta userToRole, String columnName) throws IOException {
        hClient.userToRoleDeleteColumn(userToRole, columnName);
    }

    public List<UserToRoleMeta> userToRoleScanByRole(long roleId, int maxKeys) throws IOException {
        return hClient.userToRoleScanByRole(roleId, maxKeys);
    }

    public void vsnTagInsert(VSNTagMeta tag) throws IOException {
        // A tag's region list can be part of any owner's sets, so every entry of ownerIdToTagCache
        // is dropped after the write.
        hClient.vsnTagInsert(tag);
        if (ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        ownerIdToTagCache.invalidateAll();
    }

    public boolean vsnTagSelect(VSNTagMeta tag) throws IOException {
        // Tag rows are not cached on their own; the region getters cache the union of regions per
        // owner.
        return hClient.vsnTagSelect(tag);
    }

    public List<VSNTagMeta> vsnTagSelectAll(VSNTagType type) throws IOException {
        return hClient.vsnTagSelectAll(type);
    }

    public void vsnTagDelete(VSNTagMeta tag) throws IOException {
        hClient.vsnTagDelete(tag);
        if (ownerIdToTagCache != null) {
            ownerIdToTagCache.invalidateAll();
        }
    }

    public List<VSNTagMeta> vsnTagScanByRegion(VSNTagType type, String prefix) throws IOException {
        return hClient.vsnTagScanByRegion(type, prefix);
    }

    public void userToTagInsert(UserToTagMeta userToTag) throws IOException {
        // A user-to-tag change affects one owner, so only that owner's region sets are dropped.
        hClient.userToTagInsert(userToTag);
        if (ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        ownerIdToTagCache.invalidate(userToTag.getOwnerId());
    }

    public void userToTagInsert(UserToTagMeta metaTag, UserToTagMeta dataTag) throws IOException {
        // Both tag rows go in one hClient call; the eviction uses metaTag's owner id.
        hClient.userToTagInsert(metaTag, dataTag);
        if (ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        ownerIdToTagCache.invalidate(metaTag.getOwnerId());
    }

    public boolean userToTagSelect(UserToTagMeta userToTag) throws IOException {
        return hClient.userToTagSelect(userToTag);
    }

    public List<UserToTagMeta> userToTagScanByTag(VSNTagType type, String tagName, String startOwnerId, int maxKeys)
            throws IOException {
        return hClient.userToTagScanByTag(type, tagName, startOwnerId, maxKeys);
    }

    public void userToTagDelete(UserToTagMeta userToTag) throws IOException {
        hClient.userToTagDelete(userToTag);
        if (ownerIdToTagCache != null) {
            ownerIdToTagCache.invalidate(userToTag.getOwnerId());
        }
    }

    public void userToTagDelete(UserToTagMeta metaTag, UserToTagMeta dataTag) throws IOException {
        hClient.userToTagDelete(metaTag, dataTag);
        if (ownerIdToTagCache != null) {
            ownerIdToTagCache.invalidate(metaTag.getOwnerId());
        }
    }

    public Pair<Set<String>, Set<String>> getRegions(long ownerId) throws IOException {
        // Returns the cached pair when both halves are set. Otherwise each missing half is loaded:
        // a half is read from HBase when there is no entry or that half is null. With an entry,
        // the loaded halves are set into its pair and that same pair is returned; without one, a
        // new pair is cached. Example: getMetaRegions has cached (M, null), so only the DATA half
        // is read and the pair becomes (M, D).
        if(ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        Cache cached = ownerIdToTagCache.getContent(ownerId);
        if (cached != null && cached.value != null) {
            Pair<Set<String>, Set<String>> p = (Pair<Set<String>, Set<String>>) cached.value;
            // A pair with a null half falls through, so only that half is loaded below.
            if(p.first() != null && p.second() != null)
                return p;
        }
        // 一次拿不全lastUpdate就不更新了
        Set<String> metaRegions = null;
        if (cached == null || cached.value == null || ((Pair<Set<String>, Set<String>>) cached.value).first() == null) {
            UserToTagMeta metaUserToTagMeta = new UserToTagMeta(META, ownerId);
            userToTagSelect(metaUserToTagMeta);
            // An owner with no META tags gets an empty set rather than null, so the next call
            // finds this half filled.
            metaRegions = new HashSet<>();
            for (String tagName : metaUserToTagMeta.getTagName()) {
                VSNTagMeta tagMeta = new VSNTagMeta(META, tagName);
                vsnTagSelect(tagMeta);
                metaRegions.addAll(tagMeta.getRegionName());
            }
        }
        // 一次拿不全lastUpdate就不更新了
        Set<String> dataRegions = null;
        UserToTagMeta userToTagMeta = null;
        if (cached == null || cached.value == null || ((Pair<Set<String>, Set<String>>) cached.value).second() == null) {
            userToTagMeta = new UserToTagMeta(DATA, ownerId);
            // The set is created before the tag read, so the DATA half is also empty rather than
            // null when the owner has no DATA tags.
            dataRegions = new HashSet<>();
            userToTagMeta = new UserToTagMeta(DATA, ownerId);
        
            userToTagSelect(userToTagMeta);
            for (String tagName : userToTagMeta.getTagName()) {
                VSNTagMeta tagMeta = new VSNTagMeta(DATA, tagName);
                vsnTagSelect(tagMeta);
                dataRegions.addAll(tagMeta.getRegionName());
            }
        }
        // Because this is the object held in the cache, anyone holding the pair sees the newly set
        // halves.
        if(cached != null && cached.value != null) {
            Pair<Set<String>, Set<String>> p = (Pair<Set<String>, Set<String>>) cached.value;
            if(metaRegions != null)
                p.first(metaRegions);
            if(dataRegions != null)
                p.second(dataRegions);
            return p;
        }
        // Without an entry both halves were read above, so this new pair has no null half.
        Pair<Set<String>, Set<String>> regions = new Pair<>(metaRegions, dataRegions);
        ownerIdToTagCache.putCache(ownerId, new Cache(ownerId, regions));
        return regions;
    }

    public Set<String> getDataRegions(long ownerId) throws IOException {
        // Returns the cached DATA half when it is set. Otherwise the owner's DATA tags are read
        // and their regions unioned, and the set is stored into the cached pair or into a new pair
        // with a null META half.
        if(ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        Cache cached = ownerIdToTagCache.getContent(ownerId);
        if (cached != null && cached.value != null && ((Pair<Set<String>, Set<String>>) cached.value).second() != null) {
            return ((Pair<Set<String>, Set<String>>) cached.value).second();
        }

        Set<String> dataRegions = new HashSet<String>();
        UserToTagMeta userToTagMeta = null;

        userToTagMeta = new UserToTagMeta(DATA, ownerId);
        userToTagSelect(userToTagMeta);
        for (String tagName : userToTagMeta.getTagName()) {
            VSNTagMeta tagMeta = new VSNTagMeta(DATA, tagName);
            vsnTagSelect(tagMeta);
            dataRegions.addAll(tagMeta.getRegionName());
        }

        if (cached != null && cached.value != null) {
            ((Pair<Set<String>, Set<String>>) cached.value).second(dataRegions);
        } else {
            Pair<Set<String>, Set<String>> regions = new Pair<>(null, dataRegions);
            ownerIdToTagCache.putCache(ownerId, new Cache(ownerId, regions));
        }
        return dataRegions;
    }

    public Set<String> getMetaRegions(long ownerId) throws IOException {
        // Mirror of getDataRegions for the META half; a new entry gets a null DATA half.
        if(ownerIdToTagCache == null) {
            initOwnerIdToTagCache();
        }
        Cache cached = ownerIdToTagCache.getContent(ownerId);
        if (cached != null && cached.value != null && ((Pair<Set<String>, Set<String>>) cached.value).first() != null) {
            return ((Pair<Set<String>, Set<String>>) cached.value).first();
        }

        UserToTagMeta metaUserToTagMeta = new UserToTagMeta(META, ownerId);
        userToTagSelect(metaUserToTagMeta);
        HashSet<String> metaRegions = new HashSet<String>();
        for (String tagName : metaUserToTagMeta.getTagName()) {
            VSNTagMeta tagMeta = new VSNTagMeta(META, tagName);
            vsnTagSelect(tagMeta);
            metaRegions.addAll(tagMeta.getRegionName());
        }

        if (cached != null && cached.value != null) {
            ((Pair<Set<String>, Set<String>>) cached.value).first(metaRegions);
        } else {
            Pair<Set<String>, Set<String>> regions = new Pair<>(metaRegions, null);
            ownerIdToTagCache.putCache(ownerId, new Cache(ownerId, regions));
        }
        return metaRegions;
    }

    public Pair<Set<String>, Set<String>> getShowRegions(long ownerId) throws IOException, BaseException {
        // Exactly one META and one DATA region raises 405 MethodNotAllowed. Otherwise each half is
        // returned only when it has more than one region, and is an empty set otherwise. Example:
        // META {a} and DATA {x, y} give ({}, {x, y}); META {a, b} and DATA {} give ({a, b}, {}).
        Pair<Set<String>, Set<String>> tags = getRegions(ownerId);
        Set<String> metaRegions = tags.first();
        Set<String> dataRegions = tags.second();
        if (metaRegions.size() == 1 && dataRegions.size() == 1) {
            throw new BaseException(HttpURLConnection.HTTP_BAD_METHOD, "MethodNotAllowed");
        }
        Pair<Set<String>, Set<String>> res = new Pair<>(new HashSet<>(), new HashSet<>());
        if (metaRegions.size() > 1) {
            res.first(metaRegions);
        }
        if (dataRegions.size() > 1) {
            res.second(dataRegions);
        }
        return res;
    }

    public void noNetIPInsert(NoNetIPMeta noNetIPMeta) throws IOException {
        // The list cache is not touched; noNetIPSelect still finds the new segment through its
        // HBase fallback before the next reload.
        hClient.noNetIPInsert(noNetIPMeta);
    }

    public List<String> noNetIPSegmentList() throws IOException {
        // Returns the list object the cache holds. A reload replaces the reference and leaves a
        // list already returned unchanged.
        if (noNetIPCache == null) {
            initNoNetIPCache();
        }
        return noNetIPCache;
    }

    public void noNetIPDelete(NoNetIPMeta noNetIPMeta) throws Exception {
        hClient.noNetIPDelete(noNetIPMeta);
    }

    public void noNetIPUpdate(NoNetIPMeta oldMeta, NoNetIPMeta newMeta) throws Exception {
        hClient.noNetIPUpdate(oldMeta, newMeta);
    }

    /**
     * 判断是否标记为没网段
     * 
     * @param meta
     * @return true:IP为没网，false：正常IP段
     * @throws IOException
     */
    public boolean noNetIPSelect(NoNetIPMeta meta) throws IOException {
        if (noNetIPCache == null) {
            initNoNetIPCache();
        }
        // A hit in the list answers true without HBase. A miss asks HBase, so a segment added
        // after the last reload is found, while one deleted since still reads true until the next
        // reload.
        if (noNetIPCache.contains(meta.noNetIPSegment)) {
            return true;
        }
        return hClient.noNetIPSelect(meta);
    }

    public void livePlusCreateTable(String tableName) throws IOException {
        // Live-plus methods take the table name from the caller and forward without caching.
        hClient.livePlusCreateTable(tableName);
    }

    public void livePlusDeleteTable(String tableName) throws IOException {
        hClient.livePlusDeleteTable(tableName);
    }

    public LinkedHashSet<String> livePlusListTables() throws IOException {
        return hClient.livePlusListTables();
    }

    public void livePlusTruncateTable(String tableName) throws IOException {
        hClient.livePlusTruncateTable(tableName);
    }

    public void livePlusInsert(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
        hClient.livePlusInsert(tableName, recordsDataIn);
    }

    public boolean livePlusUpdate(String tableName, LivePlusRecordMeta dataIn) throws IOException {
        return hClient.livePlusUpdate(tableName, dataIn);
    }

    public void livePlusDelete(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn) throws IOException {
        hClient.livePlusDelete(tableName, recordsDataIn);
    }

    public boolean livePlusDeleteIf(String tableName, LivePlusRecordMeta dataIn) throws IOException {
        return hClient.livePlusDeleteIf(tableName, dataIn);
    }

    public ArrayList<LivePlusRecordMeta> livePlusSelect(String tableName, ArrayList<LivePlusRecordMeta> recordsDataIn)
            throws IOException {
        return hClient.livePlusSelect(tableName, recordsDataIn);
    }

    public ArrayList<LivePlusRecordMeta> livePlusSelectByCondition(String tableName, String prefix, String startKey,
            String stopKey, int maxKeys) throws IOException {
        return hClient.livePlusSelectByCondition(tableName, prefix, startKey, stopKey, maxKeys);
    }

    public boolean livePlusTableExists(String tableName) throws IOException {
        return hClient.livePlusTableExists(tableName);
    }

    public List<PicHistoryMeta> picHistoryList(boolean isDay, String fromDate, String toDate, String regionCode,
            int num) throws Exception {
        // Row keys start with "date|" for days or "mon|" for months, followed by the date and,
        // when a region code is given, "|" and the code. Example: isDay with fromDate F, toDate T
        // and region R scans from date|F|R to date|T|R; with no region, from date|F to date|T.
        String startRow = null;
        String stopRow = null;
        if (regionCode != null) {
            startRow = isDay ? "date|" + fromDate + "|" + regionCode : "mon|" + fromDate + "|" + regionCode;
            stopRow = isDay ? "date|" + toDate + "|" + regionCode : "mon|" + toDate + "|" + regionCode;
        } else {
            startRow = isDay ? "date|" + fromDate : "mon|" + fromDate;
            stopRow = isDay ? "date|" + toDate : "mon|" + toDate;
        }
        return hClient.picHistoryList(startRow, stopRow, regionCode, num);
    }

    public void picHistoryInsert(PicHistoryMeta picHistory) throws Exception {
        hClient.picHistoryInsert(picHistory);
    }

    public void picHistoryDelete(PicHistoryMeta picHistory) throws Exception {
        hClient.picHistoryDelete(picHistory);
    }

    public void dailySpaceInsert(DailySpaceMeta dailySpace) throws IOException {
        // Daily space rows are forwarded; the range methods take LocalDate bounds for one region.
        hClient.dailySpaceInsert(dailySpace);
    }

    public boolean dailySpaceSelect(DailySpaceMeta dailySpace) throws IOException {
        return hClient.dailySpaceSelect(dailySpace);
    }

    public List<DailySpaceMeta> dailySpaceSelectRangeWithEnd(String regionName, LocalDate beginDate, LocalDate endDate)
            throws IOException {
        return hClient.dailySpaceSelectRangeWithEnd(regionName, beginDate, endDate);
    }

    public List<DailySpaceMeta> dailySpaceSelectRange(String regionName, LocalDate beginDate, LocalDate endDate)
            throws IOException {
        return hClient.dailySpaceSelectRange(regionName, beginDate, endDate);
    }

    public void resManagerUserInsert(ResManagerUser user) throws IOException {
        hClient.resManagerUserInsert(user);
    }

    public boolean resManagerUserSelect(ResManagerUser user) throws IOException {
        return hClient.resManagerUserSelect(user);
    }

    public void resManagerUserDelete(ResManagerUser user) throws IOException {
        hClient.resManagerUserDelete(user);
    }

    public List<ResManagerUser> resManagerUserList() throws IOException {
        return hClient.resManagerUserList();
    }

    public boolean bucketOwnerConsistencyInsert(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws Exception {
        return hClient.bucketOwnerConsistencyInsert(bucketOwnerConsistency);
    }

    public boolean bucketOwnerConsistencySelect(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws Exception {
        return hClient.bucketOwnerConsistencySelect(bucketOwnerConsistency);
    }

    public void bucketOwnerConsistencyDelete(BucketOwnerConsistencyMeta bucketOwnerConsistency) throws Exception {
        hClient.bucketOwnerConsistencyDelete(bucketOwnerConsistency);
    }

    public void minutesUsageBatchInsert(List<MinutesUsageMeta> usageMetas) throws Exception {
        // Minute usage rows, their counters and their fill markers are forwarded without caching.
        hClient.minutesUsageBatchInsert(usageMetas);
    }

    /**
     * 按rowkey检查是否存在usage
     * 
     * @param meta
     *            meta.regionName:区域,meta.ownerId:用户ID,meta.type:usage类型
     * @return
     * @throws IOException
     */
    public boolean minutesUsageSelect(MinutesUsageMeta meta) throws IOException {
        return hClient.minutesUsageSelect(meta);
    }

    //批量select
    public Map<String, MinutesUsageMeta> minutesUsageBatchSelect(List<String> rowKeyList) throws Exception {
        return hClient.minutesUsageBatchSelect(rowKeyList);
    }

    /**
     * 插入minutesUsage.此方法为精确插入即可
     * 
     * @param meta
     *            meta.regionName:区域,meta.ownerId:用户ID,meta.type:usage类型
     * @throws IOException
     */
    public void minutesUsageInsert(MinutesUsageMeta meta) throws IOException {
        hClient.minutesUsageInsert(meta);
    }

    public LinkedHashMap<String, TreeMap<Long, MinutesUsageMeta>> minutesUsageCurrentAll5Mins(long startTime,
            long endTime, String regionName, long userId, String bucketName, MinutesUsageMeta.UsageMetaType type,
            byte[] nextKey, int num) throws Exception {
        return hClient.minutesUsageCurrentAll5Mins(startTime, endTime, regionName, userId, bucketName, type, nextKey,
                num);
    }

    public List<MinutesUsageMeta> minutesUsageList(String regionName, long userId, String bucketName,
            MinutesUsageMeta.UsageMetaType type, String startTime, String endTime) throws Exception {
        return hClient.minutesUsageList(regionName, userId, bucketName, type, startTime, endTime);
    }

    public List<MinutesUsageMeta> listMinutesUsage(String startRow, String stopRow, long minStamp, long maxStamp,
            int size) throws Exception {
        return hClient.listMinutesUsage(startRow, stopRow, minStamp, maxStamp, size);
    }

    public List<MinutesUsageMeta> minutesUsageCommonStatsList(String regionName, long userId, String bucketName,
            MinutesUsageMeta.UsageMetaType type, String startTime, String endTime) throws Exception {
        return hClient.minutesUsageCommonStatsList(regionName, userId, bucketName, type, startTime, endTime);
    }

    public List<MinutesUsageMeta> minutesUsageConnectionStatsList(String regionName, long userId, String bucketName,
            MinutesUsageMeta.UsageMetaType type, String startTime, String endTime) throws Exception {
        return hClient.minutesUsageConnectionStatsList(regionName, userId, bucketName, type, startTime, endTime);
    }

    public List<MinutesUsageMeta> peakBW95List(String regionName, long userId, String bucketName,
            MinutesUsageMeta.UsageMetaType type, String startTime, String endTime) throws Exception {
        return hClient.peakBW95List(regionName, userId, bucketName, type, startTime, endTime);
    }

    public void minutesUsageIncrementConns(String regionName, long userId, String bucket, long num, String time)
            throws IOException {
        hClient.minutesUsageIncrementConns(regionName, userId, bucket, num, time);
    }

    public void minutesUsageIncrementNonetConns(String regionName, long userId, String bucket, long num, String time)
            throws IOException {
        hClient.minutesUsageIncrementNonetConns(regionName, userId, bucket, num, time);
    }

    public void minutesUsageDelete(MinutesUsageMeta usageMeta) throws Exception {
        hClient.minutesUsageDelete(usageMeta);
    }

    /**
     * 删除指定时间前所有版本
     * 
     * @param row
     * @param timeStamp
     * @throws Exception
     */
    public void minutesUsageDeleteAllVersions(byte[] row, long timeStamp) throws Exception {
        hClient.minutesUsageDeleteAllVersions(row, timeStamp);
    }

    /**
     * 批量删除指定时间前所有版本
     * 
     * @param toDelete
     * @throws Exception
     */
    public void minutesUsageBatchDeleteAllVersions(List<Pair<byte[], Long>> toDelete) throws Exception {
        hClient.minutesUsageBatchDeleteAllVersions(toDelete);
    }

    public String minutesUsageSelectLastFillDate() throws Exception {
        return hClient.minutesUsageSelectLastFillDate();
    }

    public long minutesUsageSelectLastPeriodTime() throws Exception {
        return hClient.minutesUsageSelectLastPeriodTime();
    }

    public void minutesUsageInsertLastFillDate(String date) throws Exception {
        hClient.minutesUsageInsertLastFillDate(date);
    }

    public void minutesUsageInsertLastPeriodTime(long time) throws Exception {
        hClient.minutesUsageInsertLastPeriodTime(time);
    }

    public void userTypeInsert(UserTypeMeta meta) throws IOException {
        hClient.userTypeInsert(meta);
    }

    /**
     * 指定userId查
     * 
     * @param meta
     *            meta的userId不能被修改
     * @return
     * @throws IOException
     */
    public boolean userTypeSelect(UserTypeMeta meta) throws IOException {
        return hClient.userTypeSelect(meta);
    }

    /**
     * 查出所有
     * 
     * @return
     * @throws IOException
     */
    public Map<String, UserTypeMeta> userTypeListAll() throws IOException {
        return hClient.userTypeListAll();
    }

    public void initialUploadInsertWithVersion(InitialUploadMeta upload) throws IOException {
        hClient.initialUploadInsertWithVersion(upload);
    }

    public boolean uploadUpdateOstorId(UploadMeta upload, String oldOstorId) throws IOException {
        return this.hClient.uploadUpdateOstorId(upload, oldOstorId);
    }

    public boolean initialUploadUpdateOstorId(InitialUploadMeta upload, byte[] oldValue) throws IOException {
        return this.hClient.initialUploadUpdateOstorId(upload, oldValue);
    }

    public boolean objectUpdateOstorId(ObjectMeta objMeta, String fromOstorId) throws IOException {
        return this.hClient.objectUpdateOstorId(objMeta, fromOstorId);
    }

    public boolean isBusy(ObjectMeta objMeta, int requestLimit) {
        // The busy checks declare no exception and pass the request limit through unchanged.
        return hClient.isBusy(objMeta, requestLimit);
    }

    public boolean isBusy(UploadMeta upload, int requestLimit) {
        return hClient.isBusy(upload, requestLimit);
    }

    public boolean isBusy(InitialUploadMeta upload, int requestLimit) {
        return hClient.isBusy(upload, requestLimit);
    }

    public void batchDeleteObject(List<ObjectMeta> objects) throws IOException {
        this.hClient.batchDeleteObjects(objects);
    }

    public boolean cloudTrailInsert(CloudTrailMeta meta) throws IOException, JSONException {
        // Trail configurations and management events are forwarded; the JSON exceptions come from
        // hClient.
        return hClient.cloudTrailInsert(meta);
    }

    public int cloudTrailNum(long ownerId) throws IOException, JSONException {
        return hClient.cloudTrailNum(ownerId);
    }

    public boolean cloudTrailSelect(CloudTrailMeta meta) throws IOException, JSONException {
        return hClient.cloudTrailSelect(meta);
    }

    public List<CloudTrailMeta> cloudTrailBatchSelect(List<String> rowKeys) throws IOException, JSONException {
        return hClient.cloudTrailBatchSelect(rowKeys);
    }

    public List<CloudTrailMeta> cloudTrailList(long ownerId) throws IOException, JSONException {
        return hClient.cloudTrailList(ownerId);
    }

    public Map<Long, List<CloudTrailMeta>> cloudTrailListByStatus(long ownerId, boolean status)
            throws IOException, JSONException {
        return hClient.cloudTrailListByStatus(ownerId, status);
    }

    public void cloudTrailUpdateCommon(CloudTrailMeta meta) throws IOException, JSONException {
        hClient.cloudTrailUpdateCommon(meta);
    }

    public void cloudTrailUpdateStatus(CloudTrailMeta meta) throws IOException {
        hClient.cloudTrailUpdateStatus(meta);
    }

    public void CloudTrailUpdateLastTrailTimeAndLastEventTime(CloudTrailMeta meta) throws IOException {
        hClient.cloudTrailUpdateLastTrailTimeAndLastEventTime(meta);
    }

    public void cloudTrailDelete(CloudTrailMeta meta) throws IOException {
        hClient.cloudTrailDelete(meta);
    }

    public void manageEventInsert(ManageEventMeta meta) throws IOException, JSONException {
        hClient.manageEventInsert(meta);
    }

    public ManageEventMeta manageEventSelectByEventId(long ownerId, long eventId) throws IOException, JSONException {
        return hClient.manageEventSelectByEventId(ownerId, eventId);
    }

    public List<ManageEventMeta> manageEventListByTimeRangeWithRWType(long ownerId, long startTime, long stopTime,
            CloudTrailReadWriteType readWriteType, String nextToken, int num) throws IOException, JSONException {
        return hClient.manageEventListByTimeRangeWithRWType(ownerId, startTime, stopTime, readWriteType, nextToken, num);
    }

    public List<ManageEventMeta> manageEventListByColumn(long ownerId, long startTime, long stopTime,
            Map<String, Pair<byte[], String>> attributesCol, String nextToken, int maxReturnNum)
           throws IOException, JSONException {
        return hClient.manageEventListByColumn(ownerId, startTime, stopTime, attributesCol, nextToken, maxReturnNum);
    }

    // iam变更事件
    public void iamChangeEventInsert(IamChangeEvent event) throws IOException {
        hClient.iamChangeEventInsert(event);
    }

    public List<IamChangeEvent> iamChangeEventList(long minStamp) throws IOException {
        return hClient.iamChangeEventList(minStamp);
    }

    // illegal objects
    /** Clears the object's illegal flag in its rows. */
    public void objectDelIllegal(ObjectMeta object) throws IOException {
        // The passed object is changed before the write, so the caller sees illegalFlag false
        // afterwards; the whole object is written through objectUpdate.
        object.illegalFlag = false;
        hClient.objectUpdate(object);
    }

    public boolean illegalSelect(IllegalMeta illegal) throws IOException {
        // Both selects call one hClient method; the boolean chooses the history rows.
        return hClient.illegalSelect(illegal, false);
    }

    public boolean illegalHistorySelect(IllegalMeta illegal) throws IOException {
        return hClient.illegalSelect(illegal, true);
    }

    public void illegalHistoryInsert(IllegalMeta illegal) throws IOException {
        // A single row goes through the batch call as a one-element list; illegalDelete below does
        // the same for deletes.
        hClient.illegalBatchInsert(Collections.singletonList(illegal), true);
    }

    public void illegalHistoryBatchInsert(List<IllegalMeta> illegals) throws IOException {
        hClient.illegalBatchInsert(illegals, true);
    }

    public void illegalDelete(IllegalMeta illegal) throws IOException {
        hClient.illegalBatchDelete(Collections.singletonList(illegal));
    }

    public void illegalBatchDelete(List<IllegalMeta> illegals) throws IOException {
        hClient.illegalBatchDelete(illegals);
    }

    /**
     * Counts the object into its owner's statistics: isIllegal, one more illegal object; else one
     * fewer, and one more in the history when this is its first delete there.
     */
    public void illegalStaticInsert(IllegalMeta illegal, boolean isIllegal) throws IOException {
        IllegalStaticsMeta statics = new IllegalStaticsMeta(illegal.getOwnerId(), illegal.getOwnerName());
        // The counts are deltas sent through the batch update as a one-element list. Example:
        // isIllegal false with one delete time gives illCnt -1 and hisCnt 1; with two delete
        // times, hisCnt is 0; isIllegal true gives illCnt 1 and hisCnt 0.
        statics.setIllCnt(isIllegal ? 1 : -1);
        statics.setHisCnt(!isIllegal && illegal.getDelTime().size() == 1 ? 1 : 0);
        hClient.illegalStaticBatchUpdate(Collections.singletonList(statics));
    }

    public void illegalStaticBatchUpdate(List<IllegalStaticsMeta> statics) throws IOException {
        hClient.illegalStaticBatchUpdate(statics);
    }

    /** Each triple is (object MD5 row key, object version timestamp, access time). */
    public void batchUpdateAtime(List<Triple<String, Long, Long>> atimes) throws IOException {
        hClient.batchUpdateAtime(atimes);
    }

    // the ps column of an initial upload
    public void initialUploadDeletePs(InitialUploadMeta upload) throws IOException {
        hClient.initialUploadDeletePs(upload);
    }

    public boolean initialUploadPsCheckAndPut(InitialUploadMeta upload, byte[] expected) throws IOException {
        return hClient.initialUploadPsCheckAndPut(upload, expected);
    }

    public boolean isInitialUploadMD5Busy(InitialUploadMeta upload, int requestLimit) {
        return hClient.isInitialUploadMD5Busy(upload, requestLimit);
    }

    // the billing-service accounts' daily bills, and the single-cluster listing of the commands
    public void globalOrderBillsBatchInsert(List<GlobalOrderBill> bills) throws IOException {
        hClient.globalOrderBillsBatchInsert(bills);
    }

    /** The bills stored under the row keys (date|accountId|poolName); keys with no row are left out. */
    public List<GlobalOrderBill> globalOrderBillsBatchSelect(List<String> rowKeys) throws IOException {
        return hClient.globalOrderBillsBatchSelect(rowKeys);
    }

    /** The listing of the local meta region. */
    public ObjectListing objectList(String bucketName, String prefix, String marker, String delimiter, int maxKeys)
            throws IOException {
        // Unlike the objectList above, no meta region name is passed.
        return hClient.objectList(bucketName, prefix, marker, delimiter, maxKeys);
    }

    // bucket inventory and public object events
    public ObjectScanner getObjectScanner(String metaRegionName, String bucketName, String prefix, String startMarker,
            String endMarker, int caching, Long minStamp, Long maxStamp, int maxVersions, String[] columns)
            throws IOException {
        // minStamp and maxStamp are boxed, so null can be passed through to hClient.
        return hClient.getObjectScanner(metaRegionName, bucketName, prefix, startMarker, endMarker, caching, minStamp,
                maxStamp, maxVersions, columns);
    }

    /** A page of the inventory configurations of the meta region, and the marker of the next (null at the end). */
    public Pair<List<BucketInventoryMeta>, BucketInventoryMeta> scanInventory(String metaRegion,
            BucketInventoryMeta marker, int limit) throws IOException {
        return hClient.scanInventory(metaRegion, marker, limit);
    }

    /** The inventory configurations of the bucket after marker (an id), at most maxKeys (all when negative). */
    public List<BucketInventoryMeta> listBucketInventory(BucketMeta bucket, String marker, int maxKeys)
            throws IOException {
        return hClient.listBucketInventory(bucket, marker, maxKeys);
    }

    /** Claims the configuration for host at time; false when another host claimed it since it was read. */
    public boolean bucketInventoryUpdateStatus(BucketInventoryMeta inventory, String host, long time)
            throws IOException {
        return hClient.bucketInventoryUpdateStatus(inventory, host, time);
    }

    /** Renews the claim; false when the claim is no longer this one. */
    public boolean bucketInventoryRefresh(BucketInventoryMeta inventory, long time) throws IOException {
        return hClient.bucketInventoryRefresh(inventory, time);
    }

    /** Stores the run result and releases the claim; false when the claim is no longer this one. */
    public boolean bucketInventoryUpdateRunResult(BucketInventoryMeta inventory) throws IOException {
        return hClient.bucketInventoryUpdateRunResult(inventory);
    }

    public void publicObjectEventInsert(PublicObjectEvent event) throws IOException {
        hClient.publicObjectEventInsert(event);
    }

    public void publicObjectEventDelete(PublicObjectEvent event) throws IOException {
        hClient.publicObjectEventDelete(event);
    }

    public List<PublicObjectEvent> publicObjectEventList(String status) throws IOException {
        return hClient.publicObjectEventList(status);
    }

    /** The bucket by its id, read from HBase past the cache. */
    public boolean bucketSelectByIdNoCaching(BucketMeta bucket) throws IOException {
        return hClient.bucketSelect(bucket);
    }

    // 管理控制台: management users, owner whitelists, bucket lifecycle whitelist, management events
    /** The user of that name; isExist() tells whether it is stored. */
    public cn.synoza.oos.metadata.ManagementUser managementUserGet(String userName) throws IOException {
        return hClient.managementUserGet(userName);
    }

    public List<cn.synoza.oos.metadata.ManagementUser> listAllManagementUsers() throws IOException {
        return hClient.listAllManagementUsers();
    }

    public void createManagementUser(cn.synoza.oos.metadata.ManagementUser user) throws IOException {
        // Creating and updating are both a put of the whole user row.
        hClient.managementUserPut(user);
    }

    /** Stores the user as it is now, with the sign-in service's account, open id, phone and email. */
    public void updateManagementUserUiasInfo(cn.synoza.oos.metadata.ManagementUser user) throws IOException {
        hClient.managementUserPut(user);
    }

    /** Enables or disables a stored user; nothing for a name that is not stored. */
    public void changeManagementUserEnableStatus(String userName, boolean enable) throws IOException {
        // A read followed by a put of the whole row, so any field changed by another writer
        // between the two calls is written back with the value read here.
        cn.synoza.oos.metadata.ManagementUser user = hClient.managementUserGet(userName);
        if (user.isExist()) {
            user.setEnable(enable);
            hClient.managementUserPut(user);
        }
    }

    public void userWhiteListInsert(OwnerWhiteList entry) throws IOException {
        hClient.userWhiteListInsert(entry);
    }

    public void userWhiteListDelete(OwnerWhiteList entry) throws IOException {
        hClient.userWhiteListDelete(entry);
    }

    public boolean userWhiteListSelect(OwnerWhiteList entry) throws IOException {
        return hClient.userWhiteListSelect(entry);
    }

    public List<OwnerWhiteList> listUserWhiteList(WhiteListMeta.Type type, String namePrefix, String marker, int n)
            throws IOException {
        return hClient.listUserWhiteList(type, namePrefix, marker, n);
    }

    public LifecycleWhiteListMeta selectLifecycleWhiteList(String bucketName) throws IOException {
        return hClient.selectLifecycleWhiteList(bucketName);
    }

    public void insertLifecycleWhiteList(LifecycleWhiteListMeta meta) throws IOException {
        hClient.insertLifecycleWhiteList(meta);
    }

    public void moveLifecycleWhiteListToHistory(LifecycleWhiteListMeta meta) throws IOException {
        hClient.moveLifecycleWhiteListToHistory(meta);
    }

    public void updateLifecycleWhiteList(LifecycleWhiteListMeta newMeta, LifecycleWhiteListMeta oldMeta)
            throws IOException {
        hClient.updateLifecycleWhiteList(newMeta, oldMeta);
    }

    public List<LifecycleWhiteListMeta> listLifecycleWhiteListByBucketPrefix(String prefix, String marker, int n)
            throws IOException {
        return hClient.listLifecycleWhiteListByBucketPrefix(prefix, marker, n);
    }

    public void manageEventInsert(List<ManageEventMeta> metas) throws IOException {
        // Events are inserted one by one. A JSONException is wrapped in an IOException and stops
        // the loop, leaving the earlier events written.
        for (ManageEventMeta meta : metas) {
            try {
                hClient.manageEventInsert(meta);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    // the package and account tables of the MySQL database (cn.synoza.common.db.DbSource)
    /** Every user package. */
    public List<cn.synoza.oos.metadata.UserPackage> userPackageListAll() throws java.sql.SQLException {
        List<cn.synoza.oos.metadata.UserPackage> packages = new ArrayList<>();
        // try-with-resources closes the result set, statement and connection in reverse order,
        // also when reading a row throws.
        try (java.sql.Connection conn = cn.synoza.common.db.DbSource.getConnection();
                java.sql.PreparedStatement st = conn.prepareStatement("SELECT usrId, packageId, packageStart,"
                        + " packageEnd, isClose, storage, flow, ghRequest, otherRequest FROM `userPackage`");
                java.sql.ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                cn.synoza.oos.metadata.UserPackage p = new cn.synoza.oos.metadata.UserPackage();
                // Columns are read by position, matching the order of the SELECT list.
                p.usrId = rs.getLong(1);
                p.packageId = rs.getInt(2);
                p.packageStart = rs.getString(3);
                p.packageEnd = rs.getString(4);
                p.isClose = rs.getByte(5);
                p.storage = rs.getLong(6);
                p.flow = rs.getLong(7);
                p.ghRequest = rs.getLong(8);
                p.otherRequest = rs.getLong(9);
                packages.add(p);
            }
        }
        return packages;
    }

    /** Fills the amounts of package meta.packageId; false when there is no such package. */
    public boolean packageMateSelect(cn.synoza.oos.metadata.PackageMeta meta) throws java.sql.SQLException {
        try (java.sql.Connection conn = cn.synoza.common.db.DbSource.getConnection();
                java.sql.PreparedStatement st = conn.prepareStatement(
                        "SELECT storage, flow, ghRequest, otherRequest FROM `package` WHERE packageId=?")) {
            // The id is bound as a parameter rather than built into the SQL text.
            st.setInt(1, meta.packageId);
            try (java.sql.ResultSet rs = st.executeQuery()) {
                // Only the first row is used. When there is no row, meta is left unchanged and
                // false is returned.
                if (!rs.next()) {
                    return false;
                }
                meta.storage = rs.getLong(1);
                meta.flow = rs.getLong(2);
                meta.ghRequest = rs.getLong(3);
                meta.otherRequest = rs.getLong(4);
                return true;
            }
        }
    }

    /** The billing-service accounts whose accountId sorts after marker ("": all); no userId reads "". */
    public List<cn.synoza.oos.metadata.InitialAccount> initialAccountListAll(String marker) throws java.sql.SQLException {
        List<cn.synoza.oos.metadata.InitialAccount> accounts = new ArrayList<>();
        try (java.sql.Connection conn = cn.synoza.common.db.DbSource.getConnection();
                java.sql.PreparedStatement st = conn.prepareStatement("SELECT ownerId, accountId, IFNULL(userId, '')"
                        + " FROM `initialaccount` WHERE accountId > ? ORDER BY accountId")) {
            // Selects the rows whose accountId sorts after the marker, in accountId order and with
            // no limit. A null marker matches no row, since a comparison with NULL is never true
            // in SQL.
            st.setString(1, marker);
            try (java.sql.ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    cn.synoza.oos.metadata.InitialAccount account = new cn.synoza.oos.metadata.InitialAccount();
                    account.ownerId = rs.getLong(1);
                    account.accountId = rs.getString(2);
                    // userId is never null here, because the query replaces NULL with an empty
                    // string.
                    account.userId = rs.getString(3);
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }
}
