/*
 * Runs a migration worker that repeatedly asks a coordinating HTTP server for a duty, which is a
 * batch of object entries plus a command, endpoints and a thread count. It then copies or deletes
 * each entry between a source and a destination store on a shared thread pool. For each duty, exec
 * registers it in migratingDutys and executeDuty submits one task per entry. A per-duty waiter
 * thread collects the results, posts the duty back and only then unregisters it. decodeArgs must
 * run first because it sets baseUrl, clientId and the MigrateConfig switches that the copy paths
 * read. The static counters are written by the worker tasks and read by the speed-printing thread.
 */
package cn.synoza.oos.migrate;

import cn.synoza.common.Program;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.migrate.model.DutyInfo;
import cn.synoza.oos.migrate.model.DutyInfo.DutyCommand;
import cn.synoza.oos.migrate.model.MigrateObjectEntry;
import cn.synoza.oos.migrate.model.MigrateObjectEntry.EntryType;
import cn.synoza.oos.migrate.rest.AWSAuthConnection;
import cn.synoza.oos.migrate.rest.ConnectionUtil;
import cn.synoza.oos.migrate.rest.ListEntry;
import cn.synoza.oos.migrate.rest.Response;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil;
import cn.synoza.oos.migrate.utils.ObjectOperateUtil.ObjectOperateException;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.MultipartUpload;
import com.amazonaws.services.s3.model.PartSummary;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import common.util.GetOpt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ObjectMover implements Program {
  private static final Log log = LogFactory.getLog(ObjectMover.class);
  /**
   * Set from the -checkAtmosGetEtag option: 0 makes ATMOS entries copy through the NotCheckEtag
   * variant, and any other value uses the checked copy.
   */
  private static int checkAtmosGetEtag = 1;
  /**
   * Sent as the clientId request header on every getDuty and callback request; it defaults to a
   * random UUID, so each run is a new client unless one is given.
   */
  private static String clientId;
  private static String baseUrl;
  /**
   * Created in exec and resized whenever a duty asks for a different thread count; the speed
   * thread reads it and checks for null because it may run before the pool exists.
   */
  private BlockingExecutor exec;
  /**
   * Mirrors the pool's current maximum size, so setMaximumPoolSize is only called when a duty's
   * value differs from it.
   */
  private static int threadCount = MigrateConfig.defaultThreadCount;
  /**
   * Each entry adds to the counters once, after its final outcome: to success after any successful
   * attempt, or to fail after all attempts failed. The total counters always receive the same
   * amounts, so total equals success plus fail. The length counters are in bytes of realSize.
   */
  static AtomicLong totalLength = new AtomicLong();
  static AtomicLong successLength = new AtomicLong();
  static AtomicLong failLength = new AtomicLong();
  static AtomicLong totalCount = new AtomicLong();
  static AtomicLong successCount = new AtomicLong();
  static AtomicLong failCount = new AtomicLong();
  /**
   * Holds the duties whose tasks are submitted but whose result is not yet accepted by the server,
   * keyed by duty id. The stop-file and finish checks treat an empty map as nothing in flight.
   * Only the four overridden methods are synchronized, and they are the only ones this class
   * calls.
   */
  static HashMap<String, DutyInfo> migratingDutys = new HashMap<String, DutyInfo>() {
    @Override
    public synchronized DutyInfo put(String key, DutyInfo value) {
      return super.put(key, value);
    }

    @Override
    public synchronized DutyInfo remove(Object key) {
      return super.remove(key);
    }

    @Override
    public synchronized boolean isEmpty() {
      return super.isEmpty();
    }

    @Override
    public synchronized int size() {
      return super.size();
    }
  };

  /**
   * Any exception from exec, including a failed argument check or server probe, is printed and
   * logged, and main returns.
   */
  public static void main(String[] args) {
    try {
      new ObjectMover().exec(args);
    } catch (Exception e) {
      e.printStackTrace();
      log.error(e.getMessage(), e);
    }
  }

  @Override
  public String usage() {
    return "bin/oos 200m migrateObjectMover -ip x -port x [-clientId x]";
  }

  @Override
  public void exec(String[] args) throws Exception {
    log.info("decoding params");
    this.decodeArgs(args);

    // The pool starts with the current threadCount as its maximum size; later duties may change
    // that maximum.
    exec = new BlockingExecutor(1, threadCount,
        1, 10000L, "mingrate-pool");

    // Started only after decodeArgs so the printed clientId is the final one.
    this.startSpeedPrintThread();

    while (true) {
      // Resolved against the process working directory and checked again on every loop pass.
      File file = new File("stopObjectMover");
      if (file.exists()) {
        log.info("Found stop file. Program will shop after current duty copy finish.");
        try {
          Thread.sleep(10000);
        } catch (Exception e) {
        }
        if (!migratingDutys.isEmpty()) {
          continue;
        }
        if (migratingDutys.isEmpty()) {
          log.info("Found stop file and current duty copy finish. Program stop.");
          System.exit(0);
        }
      }
      // A failed fetch, such as an unreachable server, a non-200 reply or a bad CRC header, never
      // ends the loop; it waits 1 s and asks again.
      DutyInfo dutyInfo = null;
      try {
        dutyInfo = getNewDuty();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        log.error("get duty fail. wait 1000ms.");
        try {
          Thread.sleep(1000);
        } catch (Exception e1) {
        }
        continue;
      }
      // An empty duty means either the server has finished loading, which may end the process, or
      // there is no work yet. Either way the thread count is applied and the next poll comes after
      // 60 s.
      if (dutyInfo.getObjects() == null || dutyInfo.getObjects().length == 0) {
        // load duty finish
        if (dutyInfo.isLoadFinish()) {
          log.info("No more duty. Waiting current duty copy finish.");
          checkFinish(dutyInfo);
        } else {
          log.info("No more duty. Waiting new duty.");
        }
        int dutyThreadCount = dutyInfo.getThreadCount();
        if (dutyThreadCount != threadCount) {
          log.info("Change thread pool size from:" + threadCount
              + " to:" + dutyThreadCount);
          exec.setMaximumPoolSize(dutyThreadCount);
          threadCount = dutyThreadCount;
        }
        try {
          Thread.sleep(60000);
        } catch (Exception e) {
        }
        continue;
      }
      // have objects
      migratingDutys.put(dutyInfo.getId(), dutyInfo);
      executeDuty(dutyInfo);
    }
  }

  /**
   * Exit needs all three conditions: the server reports loading finished, no duty is still waiting
   * for feedback, and exitOnFinish is set. Otherwise the caller keeps polling.
   */
  private void checkFinish(final DutyInfo dutyInfo) {
    if (dutyInfo.isLoadFinish() && migratingDutys.isEmpty() && MigrateConfig.exitOnFinish) {
      log.info("All duty copy finish. Program exit.");
      System.exit(0);
    }
  }

  /**
   * Applies the duty's thread count first so its tasks run at the requested size. It submits one
   * Callable per entry not already marked SUCCESS. It then hands the futures to a new waiter
   * thread; the method does not wait on them itself.
   */
  private void executeDuty(final DutyInfo dutyInfo) {
    log.info("Begin copy duty:" + dutyInfo.getId());
    int dutyThreadCount = dutyInfo.getThreadCount();
    if (dutyThreadCount != threadCount) {
      log.info("Change thread pool size from:" + threadCount
          + " to:" + dutyThreadCount);
      exec.setMaximumPoolSize(dutyThreadCount);
      threadCount = dutyThreadCount;
    }
    final List<Future<?>> jobs = new ArrayList<Future<?>>(dutyInfo.getObjects().length);
    for (int i = 0; i < dutyInfo.getObjects().length; i++) {
      final MigrateObjectEntry entry = dutyInfo.getObjects()[i];
      // Entries already successful are skipped without touching the counters, so a resent duty
      // only redoes its failed entries.
      if (entry.getMigrateStatus() == MigrateObjectEntry.SUCCESS) {
        log.info("entry:" + entry.getListEntry().getKey() + " successed. ignore");
        continue;
      }
      Future<Long> feture = exec.submit(new Callable<Long>() {
        // There are objectCopyRetryTimes + 1 attempts: with 3, i runs 0..3, which is four tries.
        // The first success returns at once. Falling out of the loop means every attempt failed.
        public Long call() {
          ListEntry record = entry.getListEntry();
          for (int i = 0; i <= MigrateConfig.objectCopyRetryTimes; i++) {
            if (i != 0) {
              log.info("Retry copy entry. times:" + i + " ak:" + record.sourceAk + " bucket:"
                  + entry.getListEntry().sourceBucket + " key:" + entry.getListEntry().getKey());
            }
            try {
              long fileSize = record.size;
              // Dispatch by command and entry type: CopySource uses copyAtmosObject,
              // copyObjectParts or copyObject. DeleteSource uses the multipart-aware or plain
              // delete. ATMOS deletes and DeleteTarget throw, so they always end as failures after
              // all attempts.
              if (dutyInfo.getCommand() == DutyCommand.CopySource) {
                if (entry.entryType == EntryType.ATMOS) {
                  copyAtmosObject(dutyInfo, entry);
                } else {
                  if (MigrateObjectEntry.EntryType.OOS_COPYPART == entry.entryType) {
                    // The attempt index is passed so that any retry reconciles with what an
                    // earlier attempt left on the target.
                    copyObjectParts(dutyInfo, entry, i);
                  } else {
                    copyObject(dutyInfo, entry);
                  }
                }
              } else if (dutyInfo.getCommand() == DutyCommand.DeleteSource) {
                if (EntryType.ATMOS == entry.entryType) {
                  throw new RuntimeException("command not support.");
                } else {
                  if (MigrateObjectEntry.EntryType.OOS_COPYPART == entry.entryType) {
                    deleteSourceObjectPartsOnExist(dutyInfo, entry);
                  } else {
                    deleteSourceObject(dutyInfo, entry);
                  }
                }
              } else if (dutyInfo.getCommand() == DutyCommand.DeleteTarget) {
                // not implement
                throw new RuntimeException("command not support.");
              }
              // On success the counters get realSize, while the future's value is record.size; the
              // waiter thread ignores that value.
              entry.setMigrateStatus(MigrateObjectEntry.SUCCESS);
              successLength.addAndGet(record.realSize);
              successCount.incrementAndGet();
              totalLength.addAndGet(record.realSize);
              totalCount.incrementAndGet();
              return fileSize;
            } catch (ObjectOperateException e) {
              log.error(e.getMessage(), e);
              // The status is overwritten on every failed attempt and replaced by SUCCESS if a
              // later attempt works, so it reflects the last attempt.
              entry.setMigrateStatus(MigrateObjectEntry.FAIL);
              entry.setMessage(e.getMessage());
              // On a 503 the task waits 10 s before its next attempt; other failures retry at
              // once.
              if (e.getServerResponseCode() == 503) {
                log.warn("server is busy,wait 10s");
                try {
                  Thread.sleep(10000);
                } catch (InterruptedException e1) {
                }
              }
            } catch (Throwable e) {
              log.error("ak:" + record.sourceAk + " bucket:" + record.sourceBucket
                  + " key:" + record.getKey() + " errorMessage:" + e.getMessage(), e);
              entry.setMigrateStatus(MigrateObjectEntry.FAIL);
              entry.setMessage(e.getMessage());
            }
          }
          // Reached only after the last attempt failed; entry.message then holds that attempt's
          // error, which is sent back with the duty.
          failLength.addAndGet(entry.getListEntry().realSize);
          failCount.incrementAndGet();
          totalLength.addAndGet(entry.getListEntry().realSize);
          totalCount.incrementAndGet();
          log.info("entry copy fail. ak:" + record.sourceAk + " bucket:" + record.sourceBucket
              + " key:" + record.getKey() + " code:" + entry.message);
          return -1L;
        }
      });
      jobs.add(feture);
    }
    // Waits on the futures in submission order, logging and swallowing any exception. It then
    // marks the duty finished and posts it, retrying every 1 s until the server returns 200. The
    // duty is removed from migratingDutys only after a successful post, so exit never happens with
    // unreported results.
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        for (int i = 0; i < jobs.size(); i++) {
          try {
            jobs.get(i).get();
          } catch (Exception e1) {
            log.error(e1.getMessage(), e1);
          }
        }
        log.info("Duty copy finish. DutyId:" + dutyInfo.getId());
        // feed back copy result
        while (true) {
          try {
            dutyInfo.setDutyStatus(DutyInfo.STATUS_FINISH);
            feedBack(dutyInfo);
            migratingDutys.remove(dutyInfo.getId());
            break;
          } catch (IOException e) {
            log.error(e.getMessage(), e);
            log.error("Duty feed callback fail, wait 1000ms. DutyId:" + dutyInfo.getId());
            try {
              Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
          }
        }
      }
    });
    thread.start();
  }

  /**
   * A null key fails at once with code 400 and the message emptyKey, through
   * ObjectOperateException. The source is HEADed only when size is -1, lastModified is missing, or
   * an existence check is needed but the etag is empty. That HEAD fills realSize and realEtag.
   * With onExistIgnore, an object already on the target is not copied. The method returns whether
   * a copy was made.
   */
  private boolean copyAtmosObject(DutyInfo dutyInfo, MigrateObjectEntry entry) throws IOException {
    boolean doCopy = true;
    ListEntry record = entry.getListEntry();
    if (record.getKey() == null) {
      record.sourceStatusCode = 400;
      entry.setMigrateStatus(MigrateObjectEntry.FAIL);
      entry.setMessage("emptyKey");
      throw new ObjectOperateUtil.ObjectOperateException(
          record.sourceAk, record.sourceBucket, record.getKey(), "copyObject", 400, "emptyKey");
    }
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);
    if (record.size == -1 || record.lastModified == null
        || (dutyInfo.isOnExistIgnore() && (record.eTag == null || record.eTag.length() == 0))) {
      //fill atmos info
      Response headResponse = ObjectOperateUtil.headObjectFromMini(
          dutyInfo.getSourceEndpointRandom(), record.sourceAk, record.sourceSk,
          record.sourceBucket, record);
      int code = headResponse.connection.getResponseCode();
      // A missing source object is reported as 404 with the message recordNotFoundOnSource instead
      // of being copied.
      if (code == 404) {
        record.sourceStatusCode = 404;
        entry.setMigrateStatus(MigrateObjectEntry.FAIL);
        entry.setMessage("recordNotFoundOnSource");
        throw new ObjectOperateUtil.ObjectOperateException(
            record.sourceAk, record.sourceBucket, record.getKey(), "copyObject",
            404, "recordNotFoundOnSource");
      }
      long contentLength = headResponse.connection.getContentLengthLong();
      // When the reply has no Content-Length (-1), the size is read from the x-emc-meta header.
      if (contentLength == -1) {
        contentLength = Utils.getObjectSizeFromMeta(headResponse.connection
            .getHeaderField("x-emc-meta"));
      }
      record.realSize = contentLength;
      String rawEtag =
          headResponse.connection.getHeaderField("x-emc-content-checksum");
      // Only checksums with the MD5/ prefix are used; the four prefix characters are stripped. Any
      // other form leaves realEtag unchanged.
      if (rawEtag != null && rawEtag.startsWith("MD5/")) {
        rawEtag = rawEtag.substring(4);
        record.realEtag = rawEtag;
      }
    }

    if (dutyInfo.isOnExistIgnore()) {
      // Compares by target key, realSize and realEtag; existOnTarget records the answer for the
      // report.
      boolean isExisted = ObjectOperateUtil.isObjectExistsHeadNotCheckEtag(destConnection,
          record.targetBucket, record.getTargetKey(), record.realSize, record.realEtag);
      entry.existOnTarget = isExisted;
      if (isExisted) {
        doCopy = false;
      }
    }

    if (doCopy) {
      if (checkAtmosGetEtag == 0) {
        ObjectOperateUtil.copyObjectFromMiniToOOSNotCheckEtag(
            dutyInfo.getSourceEndpointRandom(), record.sourceAk, record.sourceSk,
            destConnection, record);
      } else {
        ObjectOperateUtil.copyObjectFromMiniToOOS(
            dutyInfo.getSourceEndpointRandom(), record.sourceAk, record.sourceSk,
            destConnection, record);
      }
    }
    log.info("atmos entry copy success.  ak:" + record.sourceAk + " bucket:"
        + record.sourceBucket + " key:" + entry.getListEntry().getKey()
        + " doCopy:" + doCopy);
    return doCopy;
  }

  /**
   * A null etag is an IOException. An etag shorter than 32 characters goes to the multipart path,
   * and anything 32 or longer goes to the normal copy. Each path opens its own connections.
   */
  public boolean copyObject(DutyInfo dutyInfo, MigrateObjectEntry entry)
      throws IOException, MalformedURLException {
    boolean doCopy = true;
    ListEntry record = entry.getListEntry();
    if (record.eTag == null) {
      throw new IOException("object etag is empty. etag:" + record.eTag);
    }
    if (record.eTag.length() < 32) {
      // multipart copy
      copyMutiPartObject(dutyInfo, entry);
    } else {
      // normal copy
      copyNormalObject(dutyInfo, entry);
    }
    log.info("entry copy success. ak:" + record.sourceAk + " bucket:" + record.sourceBucket
        + " key:" + entry.getListEntry().getKey() + " doCopy:" + doCopy);
    return doCopy;
  }

  /**
   * Opens new connections on every call, taking a random source endpoint from the duty. With
   * onExistIgnore, a target copy found by isMutiPartObjectExistsNotCheckEtag, which is given both
   * connections, skips the copy. The copy's last argument is passed as null.
   */
  public static boolean copyMutiPartObject(final DutyInfo dutyInfo, final MigrateObjectEntry entry)
      throws IOException {
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);
    boolean doCopy = true;
    if (dutyInfo.isOnExistIgnore()) {
      boolean isExisted = ObjectOperateUtil.isMutiPartObjectExistsNotCheckEtag(sourceConnection,
          destConnection, entry.getListEntry());
      entry.existOnTarget = isExisted;
      if (isExisted) {
        doCopy = false;
      }
    }
    if (doCopy) {
      ObjectOperateUtil.copyMutipartObject(sourceConnection, destConnection,
          record.sourceAk, record.sourceBucket, record.targetBucket, entry.getListEntry(), null);
    }
    log.info("entry copy success. ak:" + record.sourceAk + " bucket:" + record.sourceBucket
        + " key:" + entry.getListEntry().getKey() + " doCopy:" + doCopy);
    return doCopy;
  }

  /**
   * Same flow as the multipart variant, but existence is checked only against the target through
   * isNormalObjectExists before a single-object copy.
   */
  public static boolean copyNormalObject(final DutyInfo dutyInfo, final MigrateObjectEntry entry)
      throws IOException, MalformedURLException {
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);
    boolean doCopy = true;
    if (dutyInfo.isOnExistIgnore()) {
      boolean isExisted = ObjectOperateUtil.isNormalObjectExists(destConnection,
          entry.getListEntry());
      entry.existOnTarget = isExisted;
      if (isExisted) {
        doCopy = false;
      }
    }
    if (doCopy) {
      ObjectOperateUtil.copyNormalObject(sourceConnection, destConnection,
          record.sourceAk, record.sourceBucket, record.targetBucket, entry.getListEntry());
    }
    log.info("entry copy success. ak:" + record.sourceAk + " bucket:" + record.sourceBucket
        + " key:" + entry.getListEntry().getKey() + " doCopy:" + doCopy);
    return doCopy;
  }

  /**
   * Deletes the source only after the target is confirmed. A 404 or any status of 300 or more from
   * the target HEAD throws, so the entry fails and the source stays. Short etags also need
   * isMutipartsEqual to hold over both sides' upload lists. Longer etags go to
   * deleteNormalObjectOnExist, which opens its own connections and checks the target again.
   */
  private void deleteSourceObjectPartsOnExist(final DutyInfo dutyInfo,
      final MigrateObjectEntry entry) throws IOException {
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);
    if (record.eTag == null) {
      throw new IOException("object etag is empty. etag:" + record.eTag);
    }
    Response headDestResponse = destConnection.head(record.targetBucket,
        record.getTargetKey(), null);
    if (headDestResponse.connection.getResponseCode() == 404) {
      log.info("mutipart object not found on target, ignore.  ak:" + record.sourceAk + " bucket:"
          + record.sourceBucket + " key:" + entry.getListEntry().getKey());
      throw new IOException("mutipart object not found on target");
    } else if (headDestResponse.connection.getResponseCode() >= 300) {
      throw new IOException("head target object fail. code:"
          + headDestResponse.connection.getResponseCode());
    }

    if (record.eTag.length() < 32) {
      List<MultipartUpload> srcUploads = ObjectOperateUtil.listObjectMutipartUploads(
          sourceConnection, record.sourceBucket, record.getKey());
      List<MultipartUpload> destUploads = ObjectOperateUtil.listObjectMutipartUploads(
          destConnection, record.targetBucket, record.getTargetKey());
      boolean eq = isMutipartsEqual(entry, record, sourceConnection, destConnection, srcUploads,
          destUploads);
      if (!eq) {
        throw new IOException("mutipart object not equal, delete fail.");
      }
      Response deleteResponse = ObjectOperateUtil.deleteObject(sourceConnection, record.sourceAk,
          record.sourceBucket, record.getKey());
      // Any delete status of 300 or more fails the entry, even though the target copy is known to
      // be good.
      if (deleteResponse.connection.getResponseCode() >= 300) {
        throw new IOException("object delete fail. code:"
            + deleteResponse.connection.getResponseCode());
      }
      log.info("mutipart object delete success.  ak:" + record.sourceAk + " bucket:"
          + record.sourceBucket + " key:" + entry.getListEntry().getKey());
    } else {
      deleteNormalObjectOnExist(dutyInfo, entry);
    }
  }

  /**
   * Deletes the source only when isNormalObjectExists finds the target copy. When it is missing,
   * this throws, and the task's retry loop counts the entry as failed.
   */
  public void deleteNormalObjectOnExist(final DutyInfo dutyInfo, final MigrateObjectEntry entry)
      throws IOException, MalformedURLException {
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);

    boolean isExisted = ObjectOperateUtil.isNormalObjectExists(destConnection,
        entry.getListEntry());
    if (isExisted) {
      Response deleteResponse = ObjectOperateUtil.deleteObject(sourceConnection, record.sourceAk,
          record.sourceBucket, record.getKey());
      if (deleteResponse.connection.getResponseCode() >= 300) {
        throw new IOException("object delete fail. code:"
            + deleteResponse.connection.getResponseCode());
      }
      log.info("normal object delete success.  ak:" + record.sourceAk + " bucket:"
          + record.sourceBucket + " key:" + entry.getListEntry().getKey());
    } else {
      log.info("normal object not found on target, ignore.  ak:" + record.sourceAk + " bucket:"
          + record.sourceBucket + " key:" + entry.getListEntry().getKey());
      throw new IOException("normal object not found on target");
    }
  }

  /**
   * For short etags, the source is deleted only if isMutiPartObjectExistsNotCheckEtag confirms the
   * target. If not, nothing is deleted and no exception is thrown, so the task marks the entry
   * SUCCESS. Longer etags use deleteNormalObjectOnExist.
   */
  public void deleteSourceObject(final DutyInfo dutyInfo, final MigrateObjectEntry entry)
      throws IOException, MalformedURLException {
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);

    if (record.eTag.length() < 32) {
      boolean isExisted = ObjectOperateUtil.isMutiPartObjectExistsNotCheckEtag(sourceConnection,
          destConnection, entry.getListEntry());
      if (isExisted) {
        Response deleteResponse = ObjectOperateUtil.deleteObject(sourceConnection, record.sourceAk,
            record.sourceBucket, record.getKey());
        if (deleteResponse.connection.getResponseCode() >= 300) {
          throw new IOException("object delete fail. code:"
              + deleteResponse.connection.getResponseCode());
        }
        log.info("old pool mutipart object delete success.  ak:" + record.sourceAk + " bucket:"
            + record.sourceBucket + " key:" + entry.getListEntry().getKey());
      }
    } else {
      deleteNormalObjectOnExist(dutyInfo, entry);
    }
  }

  //only for oos to oos migrate
  public static boolean copyObjectParts(final DutyInfo dutyInfo, final MigrateObjectEntry entry,
      int retryTimes) throws IOException {
    // For short etags, the source object's multipart uploads are mirrored onto the target, one
    // upload at a time. There are three cases: every upload is copied fresh when the target is
    // absent; existing target uploads are reconciled part by part; or the target is not checked on
    // a first attempt without onExistIgnore. Etags of 32 characters or more use copyNormalObject.
    boolean doCopy = true;
    ListEntry record = entry.getListEntry();
    AWSAuthConnection sourceConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getSourceEndpointRandom(), record.sourceAk, record.sourceSk);
    AWSAuthConnection destConnection = AWSAuthConnection.createNewConnection(dutyInfo
        .getDestEndpoint(), record.targetAk, record.targetSk);
    if (record.eTag == null) {
      throw new IOException("object etag is empty. etag:" + record.eTag);
    }
    if (record.eTag.length() < 32) {
      // multipart copy
      List<MultipartUpload> srcUploads = ObjectOperateUtil.listObjectMutipartUploads(
          sourceConnection, record.sourceBucket, record.getKey());
      // An object with a short etag must have at least one listed upload, or the entry fails.
      if (srcUploads.size() == 0) {
        throw new IOException("object mutipart upload list fail."
            + " Mutipart upload list is empty.");
      }

      // A GET is used only to read Content-Length; the body stream is closed unread. The response
      // headers are kept as srcHeaders for upload init and complete.
      Response resp = sourceConnection.get(record.sourceBucket, record.getKey(), null);
      if (resp.connection.getResponseCode() >= 300) {
        resp.connection.disconnect();
        throw new IOException("Head source object fail. code:" + resp.connection.getResponseCode());
      }
      record.realSize = resp.connection.getContentLengthLong();
      resp.connection.getInputStream().close();
      log.info(record.sourceBucket + " " + record.getKey() + " realSize:" + record.realSize);

      // Retries always check the target, even without onExistIgnore, because an earlier attempt
      // may have left partial uploads there.
      if (dutyInfo.isOnExistIgnore() || retryTimes != 0) {
        Response headDestResponse = destConnection.head(record.targetBucket,
            record.getTargetKey(), null);
        // With no target object, every source upload is copied, whatever supportCopyPart says; the
        // unchecked branch below copies fewer.
        if (headDestResponse.connection.getResponseCode() == 404) {
          Map<String, List<String>> srcHeaders = resp.connection.getHeaderFields();
          for (int i = 0; i < srcUploads.size(); i++) {
            MultipartUpload upload = srcUploads.get(i);
            copyUpload(sourceConnection, destConnection, entry, upload.getUploadId(), srcHeaders);
          }
        } else if (headDestResponse.connection.getResponseCode() >= 300) {
          throw new IOException("Head dest mutipart object fail. code:"
              + headDestResponse.connection.getResponseCode());
        } else {
          // Completion is only attempted for etags that contain a dash.
          boolean doComplete = record.eTag.contains("-");
          List<MultipartUpload> destUploads = ObjectOperateUtil.listObjectMutipartUploads(
              destConnection, record.targetBucket, record.getTargetKey());
          // Extra target uploads are aborted from the end of the list, which relies on list order.
          // With 3 source and 5 target uploads, indexes 4 and 3 are aborted, leaving 3.
          if (destUploads.size() > srcUploads.size()) {
            for (int i = destUploads.size() - 1; i >= srcUploads.size(); i--) {
              MultipartUpload destUpload = destUploads.get(i);
              log.error("key:" + record.getTargetKey() + " dest uploads too more. abort:"
                  + destUpload.getUploadId());
              ObjectOperateUtil.abortMultipartUpload(destConnection,
                  record.targetBucket, record.getTargetKey(), destUpload.getUploadId());
              destUploads.remove(i);
            }
          }
          // Holds target uploads not yet paired with a source upload. Anything still here after
          // the loop throws, so unexplained target uploads fail the entry.
          LinkedHashMap<String, MultipartUpload> destUploadsMap = new LinkedHashMap<String, MultipartUpload>();
          for (MultipartUpload destUpload : destUploads) {
            destUploadsMap.put(destUpload.getUploadId(), destUpload);
          }
          StringBuilder failPartNumbers = new StringBuilder();
          IOException lastException = null;
          Map<String, List<String>> srcHeaders = resp.connection.getHeaderFields();
          for (int i = 0; i < srcUploads.size(); i++) {
            // Without part copy, only the last source upload is reconciled. Earlier ones are just
            // marked as paired, by the same id or by position. With 3 uploads, i = 0 and 1 are
            // skipped and i = 2 is processed.
            if (!MigrateConfig.supportCopyPart && i < srcUploads.size() - 1) {
              if (MigrateConfig.supportSameUploadId) {
                destUploadsMap.remove(srcUploads.get(i).getUploadId());
              } else {
                //list of destUploads should be sort by creationTime
                if (destUploads.size() > i) {
                  destUploadsMap.remove(destUploads.get(i).getUploadId());
                }
              }
              continue;
            }
            MultipartUpload srcUpload = srcUploads.get(i);
            MultipartUpload destUpload = null;
            // Pairing uses the same upload id when target ids follow source ids, and otherwise the
            // same position in the list.
            if (MigrateConfig.supportSameUploadId) {
              destUpload = destUploadsMap.get(srcUpload.getUploadId());
              destUploadsMap.remove(srcUpload.getUploadId());
            } else {
              if (destUploads.size() > i) {
                destUpload = destUploads.get(i);
                destUploadsMap.remove(destUploads.get(i).getUploadId());
              }
            }
            if (destUpload == null) {
              copyUpload(sourceConnection, destConnection, entry, srcUpload.getUploadId(),
                  srcHeaders);
            } else {
              List<PartSummary> srcParts = ObjectOperateUtil.listAllParts(sourceConnection,
                  record.sourceAk, record.sourceBucket, record.getKey(), srcUpload.getUploadId());
              List<PartSummary> destParts = ObjectOperateUtil.listAllParts(destConnection,
                  record.sourceAk, record.targetBucket, record.getTargetKey(),
                  destUpload.getUploadId());
              // A target upload with more parts than its source is aborted and copied again from
              // scratch.
              if (srcParts.size() < destParts.size()) {
                log.error("key:" + record.getTargetKey() + " dest parts too more. abort:"
                    + destUpload.getUploadId());
                ObjectOperateUtil.abortMultipartUpload(destConnection, record.targetBucket,
                    record.getTargetKey(), destUpload.getUploadId());
                copyUpload(sourceConnection, destConnection, entry, srcUpload.getUploadId(),
                    srcHeaders);
              } else {
                // Indexed by part number; entries are removed as source parts are matched, so any
                // leftover is a part the source lacks.
                HashMap<Integer, PartSummary> destPartsMap = new HashMap<Integer, PartSummary>();
                for (PartSummary destPart : destParts) {
                  destPartsMap.put(destPart.getPartNumber(), destPart);
                }
                // Each part's byte range starts at the sum of the earlier part sizes and ends
                // inclusively. Parts of 100, 100 and 50 bytes give the ranges 0-99, 100-199 and
                // 200-249, which the range-based copy uses.
                long subSize = 0;
                long start = 0;
                long end = 0;
                List<PartSummary> subList = new ArrayList<PartSummary>();
                for (int j = 0; j < srcParts.size(); j++) {
                  start = subSize;
                  PartSummary srcPart = srcParts.get(j);
                  subSize += srcPart.getSize();
                  end = subSize - 1L;
                  PartSummary destPart = destPartsMap.get(srcPart.getPartNumber());
                  destPartsMap.remove(srcPart.getPartNumber());
                  // A part is copied again when it is missing on the target or differs in size or
                  // etag; a matching part is only added to the completion list.
                  if (destPart == null || destPart.getSize() != srcPart.getSize()
                      || !destPart.getETag().equals(srcPart.getETag())) {
                    int retry = 0;
                    while (retry < MigrateConfig.objectCopyRetryTimes) {
                      try {
                        if (MigrateConfig.supportCopyPart) {
                          ObjectOperateUtil.copyMutiUploadPart(sourceConnection, destConnection,
                              record.sourceAk, record.sourceBucket, record.targetBucket, record,
                              null, null, srcUpload.getUploadId(), destUpload.getUploadId(),
                              srcPart);
                        } else {
                          ObjectOperateUtil.copyMutiUploadPartUseRange(sourceConnection,
                              destConnection, record.sourceAk, record.sourceBucket,
                              record.targetBucket, record, null, null, srcUpload.getUploadId(),
                              destUpload.getUploadId(), srcPart, start, end);
                        }
                        subList.add(srcPart);
                        break;
                      } catch (IOException e) {
                        log.error("part copy fail. ak:" + record.sourceAk + " bucket:"
                            + record.sourceBucket + " key:" + record.getKey() + " uploadId:"
                            + srcUpload.getUploadId() + " toUploadId:" + destUpload.getUploadId()
                            + " partNumber:" + srcPart.getPartNumber(), e);
                        // Only the last failed try of a part is recorded, so a part that succeeds
                        // on retry leaves no trace.
                        if (retry == MigrateConfig.objectCopyRetryTimes - 1) {
                          lastException = e;
                          failPartNumbers.append(srcPart.getPartNumber()).append(",");
                        }
                        retry++;
                      }
                    }
                  } else {
                    subList.add(srcPart);
                  }
                }
                // The failed part numbers are gathered after every part was tried. An
                // ObjectOperateException is rethrown with the list appended, so the caller still
                // sees its server response code, such as 503.
                if (lastException != null) {
                  if (lastException instanceof ObjectOperateException) {
                    ObjectOperateException e = (ObjectOperateException) lastException;
                    e.serverResponseMessage = e.serverResponseMessage + " uploadId:"
                        + srcUpload.getUploadId() + " partNumbers:" + failPartNumbers;
                    throw e;
                  } else {
                    throw new IOException(
                        "fail uploadId:" + srcUpload.getUploadId() + " partNumbers:"
                            + failPartNumbers, lastException);
                  }
                }
                if (!destPartsMap.isEmpty()) {
                  throw new IOException("dest parts count not equal. uploadId:"
                      + srcUpload.getUploadId());
                }
                // Completion needs a dashed etag and summed part sizes equal to record.size. With
                // sizes 100, 100 and 50 and a size of 250 it completes; otherwise the upload stays
                // open.
                if (doComplete && subSize == record.size) {
                  ObjectOperateUtil.completeMutipartUpload(destConnection,
                      record.targetAk, record.targetBucket, record, destUpload.getUploadId(),
                      subList, srcHeaders);
                }
              }
            }
          }
          if (!destUploadsMap.isEmpty()) {
            throw new IOException("dest upload count not equal.");
          }
        }
      } else {
        // Copies every upload when part copy is supported, and otherwise only the last. With 3
        // uploads and supportCopyPart off, only index 2 is copied.
        Map<String, List<String>> srcHeaders = resp.connection.getHeaderFields();
        for (int i = 0; i < srcUploads.size(); i++) {
          if (MigrateConfig.supportCopyPart || i >= srcUploads.size() - 1) {
            MultipartUpload upload = srcUploads.get(i);
            copyUpload(sourceConnection, destConnection, entry, upload.getUploadId(), srcHeaders);
          }
        }
      }
      log.info("mutipart entry copy success.  ak:" + record.sourceAk + " bucket:"
          + record.sourceBucket + " key:" + entry.getListEntry().getKey()
          + " doCopy:" + doCopy);
    } else {
      // normal copy
      copyNormalObject(dutyInfo, entry);
    }
    return doCopy;
  }

  /**
   * Returns true only when both lists have the same length, the uploads at each index share an id,
   * and their parts match index by index on number, size and etag. Once a mismatch sets partsEqual
   * to false it is never reset; two empty lists compare equal.
   */
  public boolean isMutipartsEqual(final MigrateObjectEntry entry, ListEntry record,
      AWSAuthConnection sourceConnection, AWSAuthConnection destConnection,
      List<MultipartUpload> srcUploads, List<MultipartUpload> destUploads) throws
      IOException {
    boolean partsEqual = true;
    long realSize = 0;
    if (destUploads.size() == srcUploads.size()) {
      for (int i = 0; i < srcUploads.size(); i++) {
        MultipartUpload srcUpload = srcUploads.get(i);
        MultipartUpload destUpload = destUploads.get(i);
        if (!srcUpload.getUploadId().equals(destUpload.getUploadId())) {
          partsEqual = false;
          break;
        }
        List<PartSummary> srcParts = ObjectOperateUtil.listAllParts(sourceConnection,
            record.sourceAk, record.sourceBucket, record.getKey(), srcUpload.getUploadId());
        List<PartSummary> destParts =
            ObjectOperateUtil.listAllParts(destConnection, record.sourceAk,
                record.targetBucket, record.getTargetKey(), destUpload.getUploadId());
        if (destParts.size() != srcParts.size()) {
          partsEqual = false;
          break;
        }
        for (int j = 0; j < srcParts.size(); j++) {
          PartSummary srcPart = srcParts.get(j);
          PartSummary destPart = destParts.get(j);
          if (srcPart.getPartNumber() != destPart.getPartNumber()
              || srcPart.getSize() != destPart.getSize()
              || !srcPart.getETag().equals(destPart.getETag())) {
            partsEqual = false;
            break;
          }
          realSize += srcPart.getSize();
        }
      }
    } else {
      partsEqual = false;
    }
    return partsEqual;
  }

  /**
   * Starts a target upload, passing the source id. When the ids must match and the target returns
   * a different one, that upload is aborted and this throws. Each source part is then copied with
   * retries, and all failed part numbers are reported together. The source part list is returned.
   */
  private static List<PartSummary> copyUpload(AWSAuthConnection sourceConnection,
      AWSAuthConnection destConnection, MigrateObjectEntry entry, String uploadId,
      Map<String, List<String>> srcHeaders) throws IOException {
    ListEntry record = entry.getListEntry();
    String newUploadId = ObjectOperateUtil.initMutipartUpload(destConnection, record, uploadId,
        srcHeaders);
    log.info("bucket:" + record.targetBucket + " key:" + record.getKey() + " new uploadId:"
        + newUploadId + " oldUploadId:" + uploadId);
    if (MigrateConfig.supportSameUploadId && uploadId.equals(newUploadId) == false) {
      ObjectOperateUtil.abortMultipartUpload(destConnection,
          record.targetBucket, record.getTargetKey(), newUploadId);
      throw new IOException("init mutipart upload fail. upload id not equal." + " create:"
          + newUploadId + " expect:" + uploadId);
    }
    List<PartSummary> parts = ObjectOperateUtil.listAllParts(sourceConnection, record.sourceAk,
        record.sourceBucket, record.getKey(), uploadId);
    List<PartSummary> subList = new ArrayList<PartSummary>();
    long subSize = 0;
    long start = 0;
    long end = 0;
    boolean doComplete = record.eTag.contains("-");
    StringBuilder failPartNumbers = new StringBuilder();
    IOException lastException = null;
    for (PartSummary part : parts) {
      start = subSize;
      subSize += part.getSize();
      end = subSize - 1L;
      int retry = 0;
      // Each part gets up to objectCopyRetryTimes tries; a failure is only recorded on the final
      // try.
      while (retry < MigrateConfig.objectCopyRetryTimes) {
        try {
          if (MigrateConfig.supportCopyPart) {
            ObjectOperateUtil.copyMutiUploadPart(sourceConnection, destConnection,
                record.sourceAk, record.sourceBucket, record.targetBucket, record, null, null,
                uploadId, newUploadId, part);
          } else {
            ObjectOperateUtil.copyMutiUploadPartUseRange(sourceConnection, destConnection,
                record.sourceAk, record.sourceBucket, record.targetBucket, record, null, null,
                uploadId, newUploadId, part, start, end);
          }
          break;
        } catch (IOException e) {
          log.error("part copy fail. ak:" + record.sourceAk + " bucket:" + record.sourceBucket
              + " key:" + record.getKey() + " uploadId:" + uploadId + " newUploadId:"
              + newUploadId + " partNumber:" + part.getPartNumber(), e);
          if (retry == MigrateConfig.objectCopyRetryTimes - 1) {
            failPartNumbers.append(part.getPartNumber()).append(",");
            lastException = e;
          }
          retry++;
        }
      }
      // After the first part fails for good, later parts are still tried but no longer added to
      // the completion list, which is never used because this call then throws.
      if (lastException == null) {
        subList.add(part);
      }
    }
    if (failPartNumbers.length() >= 0 && lastException != null) {
      if (lastException instanceof ObjectOperateException) {
        ObjectOperateException e = (ObjectOperateException) lastException;
        e.serverResponseMessage = e.serverResponseMessage + " uploadId:" + uploadId
            + " partNumbers:" + failPartNumbers;
        throw e;
      } else {
        throw new IOException("fail uploadId:" + uploadId + " partNumbers:" + failPartNumbers
            + " msg:" + lastException.getMessage(), lastException);
      }
    }
    // As in the reconcile path, completion needs a dashed etag and summed part sizes equal to
    // record.size.
    if (doComplete && subSize == record.size) {
      ObjectOperateUtil.completeMutipartUpload(
          destConnection, record.targetAk, record.targetBucket, record,
          newUploadId, subList, srcHeaders);
    }
    return parts;
  }

  /**
   * Posts the duty's JSON to the callback endpoint with the clientId header. The CRC32 of the
   * exact body bytes is sent as a decimal string in Content-CRC, and fixed-length streaming sends
   * the body size up front. Any reply other than 200 throws, and the waiter thread then retries.
   */
  private void feedBack(DutyInfo dutyInfo) throws IOException {
    URL url = new URL(baseUrl + "/migrate/api/v1/callback");
    HttpURLConnection connection = ConnectionUtil
        .getHttpURLConnection(url);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.addRequestProperty("clientId", clientId);
    byte[] jsonBytes = dutyInfo.toJsonBytes();
    CRC32 crc = new CRC32();
    crc.update(jsonBytes);
    connection.addRequestProperty("Content-CRC", "" + crc.getValue());
    connection.setFixedLengthStreamingMode(jsonBytes.length);
    OutputStream out = null;
    try {
      out = connection.getOutputStream();
      out.write(jsonBytes);
      out.flush();
    } finally {
      if (out != null) {
        out.close();
      }
    }
    if (connection.getResponseCode() != 200) {
      throw new IOException("commit duty result fail. response code:"
          + connection.getResponseCode());
    }
    log.info("duty feed back success. duty:" + dutyInfo.getId());
  }

  /**
   * Needs a 200 reply and a Content-CRC header that parses as a long. A missing header makes
   * parseLong fail, and this is turned into an IOException that exec retries after 1 s. The CRC
   * and the Content-Length, which is -1 when absent, go to readDutyInfo to check the body.
   */
  private DutyInfo getNewDuty() throws IOException {
    URL url = new URL(baseUrl + "/migrate/api/v1/getDuty");
    HttpURLConnection connection = ConnectionUtil.getHttpURLConnection(url);
    connection.setRequestMethod("GET");
    connection.addRequestProperty("clientId", clientId);
    if (connection.getResponseCode() != 200) {
      throw new IOException("Get duty fail. Response code:" + connection.getResponseCode());
    }
    long crc = -1;
    try {
      String crcStr = connection.getHeaderField("Content-CRC");
      crc = Long.parseLong(crcStr);
    } catch (Exception e) {
      throw new IOException("invalid header field:Content-CRC");
    }
    int len = connection.getContentLength();
    InputStream in = null;
    try {
      in = connection.getInputStream();
      DutyInfo dutyInfo = DutyInfo.readDutyInfo(in, crc, len);
      log.info("Get a new duty. DutyId:" + dutyInfo.getId() + " objCount:"
          + (dutyInfo.getObjects() == null ? "0" : dutyInfo.getObjects().length)
          + " isLoadFinish:" + dutyInfo.isLoadFinish());
      return dutyInfo;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  /**
   * The copyByPart and sameUploadId options default to the current MigrateConfig values; only the
   * value 1 enables them and anything else disables them. One timeout sets both the connect and
   * read timeouts. These writes change static MigrateConfig state read by every copy path.
   * checkArgs runs last because it needs baseUrl.
   */
  private void decodeArgs(String[] args) throws Exception {
    GetOpt opts =
        new GetOpt("[ip]:[port]:[clientId]:[checkAtmosGetEtag]:[copyByPart]:"
            + "[sameUploadId]:[timeout]:", args);
    String serverIp = opts.getOpt("ip", "127.0.0.1");
    int port = opts.getInt("port", MigrateConfig.DEFAULT_LISTEN_PORT);
    clientId = opts.getOpt("clientId", UUID.randomUUID().toString());
    checkAtmosGetEtag = opts.getInt("checkAtmosGetEtag", 1);
    int copyByPart = opts.getInt("copyByPart", MigrateConfig.supportCopyPart ? 1 : 0);
    if (copyByPart == 1) {
      MigrateConfig.supportCopyPart = true;
    } else {
      MigrateConfig.supportCopyPart = false;
    }
    int sameUploadId = opts.getInt("sameUploadId", MigrateConfig.supportSameUploadId ? 1 : 0);
    if (sameUploadId == 1) {
      MigrateConfig.supportSameUploadId = true;
    } else {
      MigrateConfig.supportSameUploadId = false;
    }
    int timeout = opts.getInt("timeout", MigrateConfig.httpReadTimeOutMs);
    MigrateConfig.httpConnectTimeOutMs = timeout;
    MigrateConfig.httpReadTimeOutMs = timeout;
    baseUrl = "http://" + serverIp + ":" + port;
    log.info("param ip:" + serverIp);
    log.info("param port:" + port);
    log.info("param clientId:" + clientId);
    log.info("param copyByPart:" + copyByPart);
    log.info("param sameUploadId:" + sameUploadId);
    log.info("param timeout:" + timeout);
    log.info("param checkAtmosGetEtag:" + checkAtmosGetEtag);
    log.info("baseUrl: " + baseUrl);
    checkArgs(serverIp, port);
  }

  /**
   * A blank ip is rejected. The server must then answer getStatus with 200, or startup fails with
   * the exception that main logs.
   */
  private void checkArgs(String serverIp, int port) throws Exception {
    if (serverIp == null || serverIp.trim().length() == 0) {
      throw new Exception("param ip cannot be null.");
    }
    URL url = new URL(baseUrl + "/migrate/api/v1/getStatus");
    try {
      HttpURLConnection connection = ConnectionUtil.getHttpURLConnection(url);
      if (connection.getResponseCode() != 200) {
        throw new IOException("connect server fail. url:" + url.toString()
            + " statusCode:" + connection.getResponseCode());
      }
    } catch (IOException e) {
      log.error("connect server fail. url:" + url.toString());
      throw e;
    }
  }

  /**
   * Every 10 s it logs the counters, the pool's active thread count and the number of duties in
   * flight. The speed is an integer average in KB/s since start: 10485760 bytes after 20000 ms
   * gives 10485760 * 1000 / 20000 / 1024 = 512. The loop never ends, so the process stops only
   * through System.exit or an external kill.
   */
  public void startSpeedPrintThread() {
    final long startTime = System.currentTimeMillis();
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(10000);
          } catch (InterruptedException e) {
          }
          long end = System.currentTimeMillis();
          long timeMillis = end - startTime;
          // Guards the division in the speed formula when no time has passed.
          if (timeMillis == 0) {
            continue;
          }
          long sp = totalLength.get() * 1000 / timeMillis / 1024;
          int threadCount = 0;
          if (exec != null) {
            threadCount = exec.getActiveCount();
          }
          log.info("clientId:" + clientId + " totalLen:" + totalLength.get()
              + " totalCount:" + totalCount.get() + " successLen:" + successLength.get()
              + " successCount:" + successCount.get() + " failLen:" + failLength.get()
              + " failCount:" + failCount.get() + " totalAvgSpeed:"
              + sp + "kb, threadcount:" + threadCount
              + " dutyCount:" + migratingDutys.size());
        }
      }
    });
    t.setName("printspeed");
    t.start();

  }

  /**
   * Builds an SDK S3 client whose credentials always return the given key pair, pointed at the
   * given endpoint.
   */
  public AmazonS3Client getClient(String endpoint, final String ak, final String sk) {
    AmazonS3Client client = new AmazonS3Client(new AWSCredentials() {
      @Override
      public String getAWSAccessKeyId() {
        return ak;
      }

      @Override
      public String getAWSSecretKey() {
        return sk;
      }
    });
    client.setEndpoint(endpoint);
    return client;
  }
}
