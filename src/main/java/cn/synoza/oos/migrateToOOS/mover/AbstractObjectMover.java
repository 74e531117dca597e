/*
 * Migrates objects from a source storage service into an OOS bucket, with subclasses supplying the
 * per-source copy logic. exec pulls duties from the DutyPoolManager under a per-instance client
 * id. For each duty it sizes the worker pools, builds the destination client once and passes the
 * duty to executeDuty. executeDuty submits executeObject tasks and hands their futures to a
 * monitor thread, which reports the duty finished once they all return. executeObject retries each
 * object with squared backoff and records success, skip or fail in shared atomic counters, which a
 * once-a-minute thread logs as throughput.
 */
package cn.synoza.oos.migrateToOOS.mover;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.common.OOSEndpoints;
import cn.synoza.oos.migrateToOOS.manager.DutyPoolManager;
import cn.synoza.oos.migrateToOOS.model.DutyModel;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.MigrateObjectElement;
import cn.synoza.oos.migrateToOOS.model.MigrateStatusEnum;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;
import cn.synoza.oos.migrateToOOS.utils.ClientUtil;
import cn.synoza.oos.migrateToOOS.utils.DigitalUtil;
import common.util.HexUtils;

import com.aliyun.oss.OSSException;
import com.amazonaws.AmazonServiceException;
import com.ctamz.AmazonClientException;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.internal.MD5DigestCalculatingInputStream;
import com.ctamz.services.s3.model.SynozaGetBucketLocationResult;
import com.ctamz.services.s3.model.ObjectMetadata;
import com.obs.services.exception.ObsException;
import com.qcloud.cos.exception.CosServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses implement the two copy methods. They return true when the object was copied and false
 * when it counts as skipped; executeObject turns anything they throw into a retry or a failure.
 */
public abstract class AbstractObjectMover {

	protected final static Log log = LogFactory.getLog(AbstractObjectMover.class);

	/**
	 * Runs executeObject tasks. changeThreadPoolSize resets its maximum size to each duty's thread
	 * count, and exec shuts it down and waits for it to drain once no more duties come.
	 */
	protected BlockingExecutor executor = new BlockingExecutor(1, 1, 0, 10000, "mingrate-pool");
	
	/**
	 * Its maximum size is kept equal to executor's by changeThreadPoolSize. exec shuts it down
	 * without waiting.
	 */
	protected BlockingExecutor partExecutor = new BlockingExecutor(0, 1, 0, 10000, "mingrate-part-pool");
	
	/**
	 * Random per-instance id passed to every getDuty and callBack so the DutyPoolManager can tell
	 * movers apart; it is also printed in each speed log line.
	 */
	private final String clientId = UUID.randomUUID().toString();
	/**
	 * Set true as the last step of exec. It is volatile so the speed print thread, which checks it
	 * after each report, sees the change and exits.
	 */
	protected volatile boolean finished = false;
	
	/**
	 * Stays POOL_UNKNOWN until initClient runs for the first duty that has objects to copy.
	 */
	protected OOSEndpoints.OOSPoolType destPoolType = OOSEndpoints.OOSPoolType.POOL_UNKNOWN;
	/**
	 * Built lazily by initClient and then shared by every worker thread for metadata reads and
	 * deletes.
	 */
	protected AmazonS3 oosClient = null;
	
	protected DutyPoolManager dutyPoolManager;
	/**
	 * Holds the value of totalLength at the previous speed report. Only the speed thread reads and
	 * writes it, to get the last interval's delta.
	 */
	private long secondTotalLength = 0;
	/**
	 * Updated from worker threads and read by the speed thread. Each finished object adds its size
	 * and a count to the total pair, plus one of the success, fail or skip pairs.
	 */
	protected AtomicLong totalLength = new AtomicLong();
	protected AtomicLong totalCount = new AtomicLong();
	protected AtomicLong successLength = new AtomicLong();
	protected AtomicLong successCount = new AtomicLong();
	protected AtomicLong failLength = new AtomicLong();
	protected AtomicLong failCount = new AtomicLong();
	protected AtomicLong skipCount = new AtomicLong();
	protected AtomicLong skipLength = new AtomicLong();

	/**
	 * Loops until the manager returns a duty that has no objects or is already finished and whose
	 * isLoadFinish is true. That last duty is the one reported with clientFinish set.
	 */
	public void exec() {
		log.info("mover start.");
		startSpeedPrintThread();
		DutyModel finishDuty = null;
		while (true) {
			final DutyModel duty = getDuty();
			log.info("get duty:" + duty.getId());
			// An empty or finished duty ends the loop only when isLoadFinish is true. Otherwise it
			// is passed back through callBack and a new duty is fetched after ten seconds.
			if (duty.getObjects().isEmpty() || duty.getDutyStatus() == Consts.DUTY_STATUS_FINISH) {
				if (duty.isLoadFinish()) {// duty is empty and scanner is finish
					log.info("duty objects is empty or duty is finish, " + "scanner is finish.");
					finishDuty = duty;
					break;
				} else {
					log.info("duty objects is empty or duty is finish, " + "scanner is not finish.");
					// report empty duty
					callBack(duty);
					try {
						// 10 seconds
						Thread.sleep(10000);
					} catch (InterruptedException e1) {
						log.error(e1.getMessage(), e1);
					}
					continue;
				}
			} else {
				// set thread pool size
				changeThreadPoolSize(duty.getThreadNum());
				
	            // Both pools are resized before each non-empty duty, so the latest duty's thread
	            // count applies from then on. Only the first such duty builds the client; later
	            // duties reuse its credentials and endpoint.
	            initClient(duty);
				// Returns once every object is submitted, not when the copies finish, so the loop
				// can fetch the next duty while earlier objects are still in flight.
				executeDuty(duty);
			}
		}
		// shutdown stops new submissions but lets queued executeObject tasks run. awaitTermination
		// with an effectively unbounded timeout blocks until they all end, so the logging loop
		// body normally never runs.
		executor.shutdown();
		try {
			while (!executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)) 
			{
				log.info("active thread count: " + executor.getActiveCount());
				Thread.sleep(1000);
			}
			log.info("all thread execute over.");
		} catch (InterruptedException e) {
			log.error(e.getMessage(), e);
		}
		
		partExecutor.shutdown();
		// finishDuty is the duty that ended the loop. close runs after the final report, and
		// finished is set last, so the speed thread logs once more before it exits.
		finishDuty.setClientFinish(true);
		callBack(finishDuty);
		close();
		finished = true;
		log.info("object mover done.");
	}
	
	/**
	 * For a POOL_V6 endpoint, the first client is used only to look up the bucket's location and
	 * may be replaced by getDirectDestClient.
	 */
	protected void initClient(DutyModel duty) {
        if (oosClient == null) {
            oosClient = ClientUtil.initOOSClient(duty.getDestAccessKey(), duty.getDestSecretKey(), duty.getDestEndpoint(), 10000);

            // 识别新旧桶
            destPoolType = OOSEndpoints.getPoolType(duty.getDestEndpoint());
            log.info("Destination pool type is " + destPoolType + ".");

            // 新桶，根据桶名查询桶所在的endpoint
            if (destPoolType == OOSEndpoints.OOSPoolType.POOL_V6) {
                oosClient = getDirectDestClient(duty);
            }
        }
    }

    // 直连新桶，查询新桶的firstEndpoint
    private AmazonS3 getDirectDestClient(DutyModel duty) {
	    // Returns a client for the bucket's first data region when that region maps to a known V6
	    // endpoint that differs from the duty's endpoint, compared ignoring case. In every other
	    // case, including a failed lookup, it returns the existing oosClient.
	    AmazonS3 client = oosClient;
        try {
            SynozaGetBucketLocationResult result = oosClient.getBucketLocation(duty.getDestBucket());
            if (result.getDataLocation() != null && result.getDataLocation().getDataRegions() != null
                    && !result.getDataLocation().getDataRegions().isEmpty()) {
                String dataRegion = (String) result.getDataLocation().getDataRegions().get(0);

                OOSEndpoints.OOSDataRegion oosDataRegion = OOSEndpoints.getV6Endpoint(dataRegion);
                if (oosDataRegion != null) {
                    // Only the first endpoint listed for the region is used.
                    String endpoint = oosDataRegion.getEndpoints()[0];
                    if (!duty.getDestEndpoint().equalsIgnoreCase(endpoint)) {
                        log.info("Change destination endpoint from: " + duty.getDestEndpoint() +
                                " to: " + endpoint);
                        client = ClientUtil.initOOSClient(duty.getDestAccessKey(), duty.getDestSecretKey(), endpoint, 10000);
                    }
                }
            }
        } catch (AmazonClientException e) {
            log.error("Get bucket location fail. Bucket: " + duty.getDestBucket(), e);
        }
        return client;
    }

	/**
	 * Hook called once at the end of exec, after the final report; it does nothing here.
	 */
	protected void close() {
		
	}
	
	/**
	 * Must be set before exec, which dereferences the duty that getDuty returns.
	 */
	public void setDutyPoolManager(DutyPoolManager manager) {
		dutyPoolManager = manager;
	}
	
	/**
	 * Returns null when no manager was set.
	 */
	protected DutyModel getDuty() {
		if (dutyPoolManager != null) {
			return dutyPoolManager.getDuty(clientId);
		}
		return null;
	}
	
	/**
	 * Does nothing when no manager is set.
	 */
	protected void callBack(DutyModel duty) {
		// 上报duty移动情况
	    if (dutyPoolManager != null)
	        dutyPoolManager.callBack(clientId, duty);
	}
	
	/**
	 * Submits every object in the wait state and only logs the rest. When restore is enabled,
	 * deferred objects are parked and polled every ten seconds until isRestoredObject accepts
	 * them. This method therefore blocks until all parked objects are submitted. Completion is
	 * tracked by a separate monitor thread.
	 */
	protected void executeDuty(final DutyModel duty) {
		log.info("begin migrate.dutyId=" + duty.getId());
		final List<Future<?>> jobs = new ArrayList<>(duty.getObjects().size());
        // Filled only by restore overrides; the base restore never adds entries.
        Map<String, MigrateObjectElement> restoring = new HashMap<String, MigrateObjectElement>();
		for (final MigrateObjectElement objElement : duty.getObjects()) {
			if (objElement.getMigrateStatus() != MigrateStatusEnum.wait) {
				log.info("migrate object " + objElement.getSrcKey() + " status is " + objElement.getMigrateStatus() + ".ignore");
				continue;
			}
			
			// When restoring is off, needrestore stays false and the object goes straight to the
			// executor.
			boolean needrestore = MigrateConfig.isRestoreObject();
			if (needrestore) {
	            String error = null;
	            try {
                    // restore is retried every two seconds without limit, except for errors that
                    // mean the object cannot be read. These are an OSSException that
                    // OSSObjectMover classes as a client error, or a 400, 403 or 404 from COS or
                    // OBS. Those are rethrown to the outer catch, which marks the object failed.
                    while (true) {
                        try {
                            needrestore = restore(duty, objElement, restoring);
                            break;
                        } catch (Exception e) {
                            if (e instanceof OSSException) {
                                OSSException ossException = (OSSException) e;
                                if (OSSObjectMover.isClientException(ossException)) {
                                    // error is captured before the rethrow so the failure message
                                    // carries the service error code instead of the generic
                                    // restore text.
                                    error = ossException.getErrorCode();
                                    throw e;
                                }
                            } else if (e instanceof CosServiceException) {
                                CosServiceException cosServiceException = (CosServiceException) e;
                                if (cosServiceException.getStatusCode() == 404
                                        || cosServiceException.getStatusCode() == 403
                                        || cosServiceException.getStatusCode() == 400) {
                                    error = cosServiceException.getErrorCode();
                                    throw e;
                                }
                            } else if (e instanceof ObsException) {
                                ObsException obsException = (ObsException) e;
                                if (obsException.getResponseCode() == 404
                                        || obsException.getResponseCode() == 403
                                        || obsException.getResponseCode() == 400) {
                                    error = obsException.getErrorCode();
                                    throw e;
                                }
                            }
                            log.info("head object has some error when restore. object is " + objElement.getSrcKey(), e);
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                            }
                            continue;
                        }
                    }
	            } catch (Exception e) {
	                // A restore failure is counted in the total and fail counters here, because
	                // the object never reaches executeObject.
	                log.error(e.getMessage(), e);
	                objElement.setMigrateStatus(MigrateStatusEnum.fail);
	                objElement.setErrorMessage(StringUtils.defaultString(error, "Archive object restore error."));
                    totalLength.addAndGet(objElement.getSize());
                    totalCount.incrementAndGet();
                    failLength.addAndGet(objElement.getSize());
                    failCount.incrementAndGet();
	                continue;
	            }
			} 
			// A true result defers the object. It is copied later only if restore put it into
			// restoring and isRestoredObject accepts it.
			if (needrestore) {
				continue;
			} 
			Future<Long> feture = addToExecutor(duty, objElement);
			jobs.add(feture);
		}
		
		// Each pass submits and removes every parked object that isRestoredObject reports ready,
		// then sleeps ten seconds if any remain. With the base isRestoredObject, every entry is
		// submitted in the first pass.
		while (restoring.size() > 0) {
			// 获取通过已解冻的对象
			Iterator<Map.Entry<String, MigrateObjectElement>> it = restoring.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, MigrateObjectElement> entry = it.next();
				if (isRestoredObject(duty, entry.getValue())) {
	                Future<Long> feture = addToExecutor(duty, entry.getValue());
	                jobs.add(feture);
					it.remove();
					continue;
				}
			}
			if (restoring.size() > 0) {
                try {
                    // 10 seconds
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		// A fresh single-thread executor per duty waits on each future in order. An exception from
		// a future is logged and the wait moves on, since executeObject records each outcome
		// itself. When all are done, the duty is marked finished and reported. shutdown lets this
		// one task finish and then releases the thread.
		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("DutyMonitor-" + duty.getId());
				for (int i = 0; i < jobs.size(); i++) {
					try {
						jobs.get(i).get();
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				log.info("copy all object finish. DutyId:" + duty.getId());
				duty.setDutyStatus(Consts.DUTY_STATUS_FINISH);
				callBack(duty);
				log.info("Duty copy finish. DutyId:" + duty.getId());
			}
		});
		singleThreadExecutor.shutdown();
	}
	
	/**
	 * Hook for archived objects: return true to defer the object, false to copy it now. A deferred
	 * object must be put into restoring to be copied later. Exceptions are handled by the retry
	 * logic in executeDuty. The base version copies every object immediately.
	 */
	protected boolean restore(DutyModel duty, MigrateObjectElement objElement, Map<String, MigrateObjectElement> restoring) throws Exception {
	    return false;
	}
	
	/**
	 * Polled every ten seconds for each parked object; true submits it for copying. The base
	 * version reports every object as ready.
	 */
	protected boolean isRestoredObject(DutyModel duty, MigrateObjectElement objElement) {
        return true;
	}

    /**
     * Returns the object size on success or skip and -1 on failure, after setting the object's
     * status and error message and updating the shared counters. Each attempt re-reads the real
     * size, then chooses a single or a multipart copy by size. It retries according to the
     * exception type and isRetry.
     */
    protected long executeObject(DutyModel duty, MigrateObjectElement objElement) {
        long startTime = System.currentTimeMillis();
        String srcBucket = duty.getSrcBucket();
        String srcKey = objElement.getSrcKey();
        try {
            // checkObject runs once, outside the retry loop, so an exception from it fails the
            // object at once.
            checkObject(srcBucket, objElement);
            int retryTimes = 0;
            do {
                log.info("migrate " + srcKey + " times:" + retryTimes);
                try {
                    // 获取对象实际长度，可能与LIST返回的长度不同
                    long realSize = getObjectRealSize(srcBucket, objElement);
                    // The size is refreshed on every attempt so the split decision, the part check
                    // and the counters use the source's current length.
                    if (realSize != objElement.getSize()) {
                        objElement.setSize(realSize);
                        log.info("update object size to: " + realSize + " key: " + objElement.getSrcKey());
                    }

                    boolean migrate = true;
                    // Objects up to and including the duty's simple-size limit are copied in one
                    // request; larger ones go multipart.
                    if (objElement.getSize() <= getMaxSimpleObjectSize(duty)) {
                        // 标准的直接copy
                        migrate = copyAsNormalObject(duty, objElement, retryTimes);
                    } else {
                        // 计算分片数量
                        long objSize = objElement.getSize();
                        // The arithmetic is long because getPartSizeM() is long, so large part sizes
                        // do not overflow int before the division.
                        long partSize =  duty.getPartSizeM() * Consts.MB;
                        // Ceiling division: a 25 MB object with 10 MB parts gives 2 whole parts
                        // plus a remainder, so partCount is 3. An IOException for too many parts,
                        // or an ArithmeticException for a zero part size, is caught by the
                        // Throwable branch and retried like any other error.
                        int partCount = (int)(objSize / partSize);
                        if (objSize % partSize != 0) partCount++;
                        if (partCount > Consts.UPLOAD_PART_MAXNUM) {
                            throw new IOException("The total number of parts exceeds 10000.");
                        }

                        migrate = copyAsMulObject(duty, objElement, retryTimes);
                    }

                    // A false result from either copy method is counted as skipped rather than
                    // failed.
                    if (migrate) {
                        log.info("copy object success.key=" + srcKey);
                        objElement.setMigrateStatus(MigrateStatusEnum.success);
                        totalLength.addAndGet(objElement.getSize());
                        totalCount.incrementAndGet();
                        successLength.addAndGet(objElement.getSize());
                        successCount.incrementAndGet();
                    } else {
                        log.info("copy object skip.key=" + srcKey);
                        objElement.setMigrateStatus(MigrateStatusEnum.skip);
                        totalLength.addAndGet(objElement.getSize());
                        totalCount.incrementAndGet();
                        skipLength.addAndGet(objElement.getSize());
                        skipCount.incrementAndGet();
                    }
                    return objElement.getSize();
                } catch (OSSException e) {
                    // Each service's exception type is matched before the generic Throwable
                    // branch. For OSS client errors and for 400, 403 or 404 from the others, the
                    // exception is rethrown to fail the object. Other errors fall through to the
                    // backoff and another attempt while isRetry allows.
                    log.error("Copy object fail. object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorCode: " + e.getErrorCode() +
                            ", errorMessage: " + e.getErrorMessage() + ", requestId: " + e.getRequestId(), e);
                    if (OSSObjectMover.isClientException(e)) {
                        throw e;
                    } else if (!isRetry(retryTimes)) {
                        throw e;
                    }
                } catch (CosServiceException e) {
                    log.error("Copy object fail. object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorCode: " + e.getErrorCode() +
                            ", errorMessage: " + e.getErrorMessage() + ", requestId: " + e.getRequestId(), e);
                    // Only 400, 403 and 404 fail at once here. The isRetry call below applies the
                    // retry limit only to 5xx codes and returns true for any other code, so those
                    // errors keep retrying.
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403||e.getStatusCode() == 400){
                        // 对象不存在、无法会读的直接当做失败
                        throw e;
                    } else if (!isRetry(retryTimes, e.getStatusCode())) {
                        throw e;
                    }
                } catch (ObsException e) {
                    log.error("Copy object fail. object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorCode: " + e.getErrorCode() +
                            ", errorMessage: " + e.getErrorMessage() + ", requestId: " + e.getErrorRequestId(), e);
                    if (e.getResponseCode() == 404 || e.getResponseCode() == 403 ||e.getResponseCode() == 400){
                        // 对象不存在、无法会读的直接当做失败
                        throw e;
                    } else if (!isRetry(retryTimes, e.getResponseCode())) {
                        throw e;
                    }
                } catch (AmazonServiceException e) {
                    log.error("Copy object fail. object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorCode: " + e.getErrorCode() +
                            ", errorMessage: " + e.getErrorMessage() + ", requestId: " + e.getRequestId(), e);
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403||e.getStatusCode() == 400){
                        // 对象不存在、无法会读的直接当做失败
                        throw e;
                    } else if (!isRetry(retryTimes, e.getStatusCode())) {
                        throw e;
                    }
                } catch (com.ctamz.AmazonServiceException e) {
                    // This branch handles exceptions from the com.ctamz SDK that oosClient belongs
                    // to. Its log message comes from getMessage rather than getErrorMessage.
                    log.error("Copy object fail. object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorCode: " + e.getErrorCode() +
                            ", errorMessage: " + e.getMessage() + ", requestId: " + e.getRequestId(), e);
                    if (e.getStatusCode() == 404 || e.getStatusCode() == 403||e.getStatusCode() == 400){
                        // 对象不存在、无法会读的直接当做失败
                        throw e;
                    } else if (!isRetry(retryTimes, e.getStatusCode())) {
                        throw e;
                    }
                } catch (Throwable e) {
                    // Any other failure, such as an IOException or a runtime error, counts only
                    // against the plain retry limit.
                    log.error("Copy object failed.  object: " + srcBucket + "/" + srcKey +
                            ", retry times: " + retryTimes + ", errorMessage: " + e.getMessage(), e);
                    if (!isRetry(retryTimes)) {
                        throw e;
                    }
                }

                // The backoff grows with the square of the attempt count and is scaled by a random
                // 95 to 105 percent. It is capped at SystemConfig.getMaxRetryIntervalTime minutes.
                // For example, retryTimes 3 gives 45000 ms; a draw of 102 makes it 45900 ms, which
                // a 1-minute cap leaves unchanged. An interrupt only shortens the wait.
                retryTimes++;
                try {
                    /** 根据失败次数的平方重新计算阻塞的时间，间隔时间上下浮动5% */
                    long sleep = (long) retryTimes * retryTimes * 5000;
                    double percent = (double) (95 + new SecureRandom().nextInt(11));
                    sleep = (long) (sleep * percent / 100);
                    sleep = Math.min(SystemConfig.getMaxRetryIntervalTime() * 60 * 1000L, sleep);
                    // 循环失败后重新阻塞，时间最大不超过配置的最大重试间隔
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    log.error(e.getMessage(), e);
                }

            } while (true);
        } catch (Exception e) {
            // Any exception leaving the retry loop fails the object. speedLimit then runs with the
            // object's full size and the start time of the first attempt.
            objElement.setErrorMessage(e.getMessage());
            log.error("copy object failed, key=" + srcKey + "." + e.getMessage(), e);
            log.info("copy object failed.key=" + srcKey);
 
            objElement.setMigrateStatus(MigrateStatusEnum.fail);
            totalLength.addAndGet(objElement.getSize());
            totalCount.incrementAndGet();
            failLength.addAndGet(objElement.getSize());
            failCount.incrementAndGet();
            // 限速
            speedLimit(duty.getSrcType(), duty.getMaxThroughput(), objElement.getSize(), startTime);
            return -1;
        }
    }

    /**
     * 根据状态码判断是否是需要重试的类型。除5xx外，其它不需要重试的状态码应在特定对象中判断处理。
     * 如404、403状态码为原始对象不存在或无权限，无需重做；400为文件操作冲突，无需重做
     */
    private static boolean isRetry(int retryTimes, int statusCode) {
        // Example: with a retry limit of 3, a 503 is retried until retryTimes reaches 3, while a
        // 409 returns true at any count.
        if (statusCode / 100 != 5) {
            return true;
        }
        return isRetry(retryTimes);
    }

    /**
     * A negative limit means unlimited retries. With a limit of 3, failures at retryTimes 0, 1 and
     * 2 retry and the failure at 3 is rethrown, giving four attempts in all.
     */
    private static boolean isRetry(int retryTimes) {
        // 如果当前重试次数小于配置值或者配置值为负数时，则可以继续循环
        if ((SystemConfig.getMoveFailRetryTimes() < 0) || (retryTimes < SystemConfig.getMoveFailRetryTimes())) {
            return true;
        }
        return false;
    }

    /**
     * Converts the duty's MB setting to bytes via Consts.MB; executeObject compares it with <=.
     */
    protected long getMaxSimpleObjectSize(DutyModel duty) {
        return duty.getMaxSimpleObjectSizeM() * Consts.MB;
    }

    protected abstract boolean copyAsNormalObject(DutyModel duty, MigrateObjectElement objElement, int retryTimes) throws Exception;

    protected abstract boolean copyAsMulObject(DutyModel duty, MigrateObjectElement objElement, int retryTimes) throws Exception;

    /**
     * Helper for subclasses that learn the source length during a copy. It logs and overwrites the
     * size only when the two differ.
     */
    protected void updateObjectElementSize(MigrateObjectElement objElement, long srcLength) {
        if (objElement.getSize() != srcLength) {
            log.warn("Change object: " + objElement.getSrcKey() + ", size from: " + objElement.getSize() + ", to: " + srcLength);
            objElement.setSize(srcLength);
        }
    }

    /**
     * Called once before the retry loop; any exception it throws fails the object without retries.
     */
    protected void checkObject(String bucket, MigrateObjectElement objElement) throws Exception {
	    // do nothing
    }

    /**
     * Called on every attempt; the base version keeps the listed size.
     */
    protected long getObjectRealSize(String bucket, MigrateObjectElement objElement) {
        return objElement.getSize();
    }

	/**
	 * 限速
	 * @param type OBS/OOS/S3
	 * @param maxThroughput 单位KB
	 * @param size 已经移动数据的长度
	 * @param startTime 开始移动的时间
	 */
	protected void speedLimit(String type, int maxThroughput, long size, long startTime) {
		// Throttles the calling thread only for OOS, S3, LOCAL and OBS sources, compared ignoring
		// case; a size or limit of zero or less disables it. It sleeps until the elapsed time is
		// at least the time size bytes take at the limit. Example: maxThroughput 100 gives 102400
		// bytes/s, so 1024000 bytes after 2000 ms is ahead of pace, and it sleeps 10000 - 2000 =
		// 8000 ms.
		if(type.equalsIgnoreCase("OOS") || type.equalsIgnoreCase("S3") || type.equalsIgnoreCase("LOCAL") || type.equalsIgnoreCase("OBS")){
			if(size <= 0 || maxThroughput <= 0){
				return;
			}
			// 单位转换
			long limit = maxThroughput * 1024L;
			long curTime = System.currentTimeMillis();
			// 毫秒
			long usedTime = curTime - startTime;
			// 如果小于限制速度进行阻塞操作
			if(size * 1000 > limit * usedTime){
				// 阻断时间（毫秒）
				long waitTime = size * 1000 / limit - usedTime;
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Wraps executeObject, so the future yields the object size or -1. executeObject catches
	 * exceptions itself, so get on this future normally returns a value.
	 */
	protected Future<Long> addToExecutor(final DutyModel duty, final MigrateObjectElement objElement) {

		Future<Long> feture = executor.submit(new Callable<Long>() {

			@Override
			public Long call() {
				return executeObject(duty, objElement);
			}
		});

		return feture;
	}
	
	/**
	 * Errors are logged and swallowed, so callers cannot tell whether the delete happened.
	 */
	protected void deleteObjectFromOOS(String bucket, String key) {
		try {
			oosClient.deleteObject(bucket, key);
		} catch (AmazonClientException e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Any metadata read error, 404 or otherwise, is logged and the object is treated as absent.
	 * Returns true only when isSkipExistFile is set and the object matches. The match uses the
	 * ETag, ignoring case, when checkSourceEtag is set and the destination ETag has at least 32
	 * characters; otherwise it uses the length. An ETag mismatch does not fall back to length.
	 * When false, a destination object whose ETag is null or shorter than 32 characters is deleted
	 * if delete is set.
	 */
	protected boolean checkSameObject(boolean isSkipExistFile, String destBucket, String destKey, String srcEtag,
	        boolean checkSourceEtag, long srcLength, int retryTime, boolean delete) {
        ObjectMetadata oosObjectMeta = null;
        // 判断对象是否已在OOS上
        try {
            oosObjectMeta = oosClient.getObjectMetadata(destBucket, destKey);
        } catch (com.ctamz.AmazonServiceException e) {
            if (e.getStatusCode() == 404) {
                log.info("get object meta, not in oos.bucket=" + destBucket + ",destKey=" + destKey);
            } else {
                log.error("get object meta,statusCode=" + e.getStatusCode() + ",errorCode=" + e.getErrorCode()
                        + ",errorMessage=" + e.getMessage() + ".bucket=" + destBucket + ",destKey=" + destKey, e);
            }
        } catch (AmazonClientException e) {
            log.error("get object meta," + e.getMessage() + ".bucket=" + destBucket + ",destKey=" + destKey
                    , e);
        }
        if (oosObjectMeta != null) {
            log.info("object in oos, retryTime=" + retryTime + ", destKey=" + destKey);
            String destEtag = oosObjectMeta.getETag();
            long destLength = oosObjectMeta.getContentLength();
            boolean checkDestEtag = destEtag != null && destEtag.length() >= 32;
            // 对象已经存在
            if (isSkipExistFile) {
                // 是否需要比较etag
                if (checkSourceEtag && checkDestEtag) {
                    // 比对etag
                    if (destEtag.equalsIgnoreCase(srcEtag)) {
                        log.info("object in oos and etag is equal, retryTime=" + retryTime + ", destKey="
                                + destKey);
                        return true;
                    }
                    log.info("object in oos but etag is not equal, retryTime=" + retryTime + ", destKey=" + destKey
                            + " sourceLength:" + srcLength + " sourceEtag:" + srcEtag
                            + " destLength:" + destLength + " destEtag:" + destEtag);
                } else {
                    // 比对length
                    if (destLength == srcLength) {
                        log.info("object in oos and length is equal, retryTime=" + retryTime + ", destKey="
                                + destKey);
                        return true;
                    }
                    log.info("object in oos but length not equal, retryTime=" + retryTime + ", destKey=" + destKey
                            + " sourceLength:" + srcLength + " sourceEtag:" + srcEtag
                            + " destLength:" + destLength + " destEtag:" + destEtag);
                }
            }
            if (!checkDestEtag && delete) {
                // 目的OOS文件ETag不规范，需要删除
                log.info("delete object in oos, retryTime=" + retryTime + ", destKey=" + destKey);
                deleteObjectFromOOS(destBucket, destKey);
            }
        } else {
            log.info("object not in oos, retryTime=" + retryTime + ", destKey=" + destKey);
        }
        return false;
    }

	/**
	 * Compares only against executor's maximum; when it differs, both pools get the new maximum,
	 * so the two stay equal.
	 */
	protected void changeThreadPoolSize(int dutyThreadCount) {
		// set thread pool size
		if (dutyThreadCount != executor.getMaximumPoolSize()) {
			log.info("set thread pool size to " + dutyThreadCount);
			executor.setMaximumPoolSize(dutyThreadCount);
			partExecutor.setMaximumPoolSize(dutyThreadCount);
		}
	}
	
	/**
	 * Every 60 seconds, logs the counters and two rates in KB/s: the average since start and the
	 * last interval's, the latter assuming exactly 60 seconds passed. Example: 61440000 bytes
	 * after 60000 ms gives 61440000*1000/60000/1024 = 1000 KB/s. The thread exits after the first
	 * report that sees finished.
	 */
	protected void startSpeedPrintThread() {
		final long startTime = System.currentTimeMillis();
		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("printSpeed");
				// 每隔60秒打印当期传输速度
				while (true) {
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
					}
					long end = System.currentTimeMillis();
					long timeMillis = (end - startTime);
					if (timeMillis == 0) {
						continue;
					}
					long totalAvgSpeed = (totalLength.get() * 1000 / timeMillis) / 1024;
					long secondAvgSpeed = ((totalLength.get() - secondTotalLength) / (1 * 60)) / 1024;
					secondTotalLength = totalLength.get();
					int threadCount = executor.getActiveCount();
					int maxThreacCount = executor.getMaximumPoolSize();
					StringBuilder speedInfo = new StringBuilder();
					speedInfo.append("clientId:").append(clientId).append(", ");
					speedInfo.append("totalCount:").append(totalCount.get()).append(", totalLength:")
					        .append(DigitalUtil.sizeFormat(totalLength.get())).append(", ");
					speedInfo.append("successCount:").append(successCount.get()).append(", successLength:")
					        .append(DigitalUtil.sizeFormat(successLength.get())).append(", ");
					speedInfo.append("failCount:").append(failCount.get()).append(", failLength:")
					        .append(DigitalUtil.sizeFormat(failLength.get())).append(", ");
					speedInfo.append("skipCount:").append(skipCount.get()).append(", skipLength:")
					        .append(DigitalUtil.sizeFormat(skipLength.get())).append(", ");
					speedInfo.append("totalAvgSpeed:").append(totalAvgSpeed).append("(KB/s), ");
					speedInfo.append("secondTotalAvgSpeed:").append(secondAvgSpeed).append("(KB/s), ");
					speedInfo.append("threadcount:").append(threadCount).append(", max:").append(maxThreacCount);
					speedInfo.append(", partThreadCount:").append(partExecutor.getActiveCount()).append(", max:").append(partExecutor.getMaximumPoolSize());
					log.info(speedInfo.toString());
					if (finished) {
						log.info("mover SpeedPrintThread end.");
						return;
					}
				}
			}
		});
		singleThreadExecutor.shutdown();
	}
	
	/**
	 * Reads the whole stream in 1 KB chunks only to feed the MD5 wrapper, then returns the digest
	 * as hex. try-with-resources closes the wrapper on return or failure.
	 */
	protected String calculateEtag(InputStream in) throws NoSuchAlgorithmException, IOException {
    	try (MD5DigestCalculatingInputStream input = new MD5DigestCalculatingInputStream(in)) {
    		byte[] data = new byte[1024];
    		while (input.read(data) >= 0) {
    		}
            return HexUtils.toHexString(input.getMd5Digest());
    	}
    }

    /**
     * Doubles the configured part size until UPLOAD_PART_MAXNUM parts can hold the object. Example
     * with a limit of 10000 and partSizeM 5: a 60000 MB object gives 10 MB parts, since 5*10000 is
     * below 60000 but 10*10000 is not.
     */
    public long getPartSize(long objSize, long partSizeM) {
        long partSize = partSizeM * Consts.MB;
        // 分块数量最多10000，当分块数量超过10000时，分块大小翻倍
        while (partSize * Consts.UPLOAD_PART_MAXNUM < objSize) {
            partSize = partSize * 2;
        }
        return partSize;
    }

}
