/*
 * Runs one migration: the configured source type selects a matching scanner and mover, each
 * started on its own single-thread executor and sharing one DutyPoolManager. The main thread polls
 * that manager once a minute until it reports finished, then logs its status. Nested finally
 * blocks stop the listener and close the pool manager and scanner even when a step fails. Any
 * exception escaping exec makes main print and log it and end the process with status -1.
 */
package cn.synoza.oos.migrateToOOS;

import cn.synoza.oos.migrateToOOS.common.Consts;
import cn.synoza.oos.migrateToOOS.manager.DutyPoolManager;
import cn.synoza.oos.migrateToOOS.model.MigrateConfig;
import cn.synoza.oos.migrateToOOS.model.SystemConfig;
import cn.synoza.oos.migrateToOOS.mover.AbstractObjectMover;
import cn.synoza.oos.migrateToOOS.mover.COSObjectMover;
import cn.synoza.oos.migrateToOOS.mover.LocalObjectMover;
import cn.synoza.oos.migrateToOOS.mover.OBSObjectMover;
import cn.synoza.oos.migrateToOOS.mover.OOSObjectMover;
import cn.synoza.oos.migrateToOOS.mover.OSSObjectMover;
import cn.synoza.oos.migrateToOOS.mover.S3ObjectMover;
import cn.synoza.oos.migrateToOOS.scanner.AbstractBucketScanner;
import cn.synoza.oos.migrateToOOS.scanner.COSBucketScanner;
import cn.synoza.oos.migrateToOOS.scanner.LocalFolderScanner;
import cn.synoza.oos.migrateToOOS.scanner.OBSBucketScanner;
import cn.synoza.oos.migrateToOOS.scanner.OOSBucketScanner;
import cn.synoza.oos.migrateToOOS.scanner.OSSBucketScanner;
import cn.synoza.oos.migrateToOOS.scanner.S3BucketScanner;
import cn.synoza.oos.migrateToOOS.utils.DateUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Migrater {

    static {
        // Static initialisers run top to bottom, so these properties are already set when the
        // logger field below is first obtained.
        System.setProperty("log4j.log.app", "migrate");
        System.setProperty("log4j.migratetime", DateUtil.getNow());
    }

    private static final Log log = LogFactory.getLog(Migrater.class);

    static {
        // Applies to every thread in the JVM. An exception thrown inside the scanner or mover
        // Runnable is not captured by execute(), so it reaches this handler and is logged and
        // echoed to the console.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log.error("Uncaught exception: " + e.getMessage(), e);
                System.out.println("Uncaught exception: " + e.getMessage());
            }
        });
    }

    private MigrateConfig migrateConfig = MigrateConfig.getInstance();
    private SystemConfig systemConfig = SystemConfig.getInstance();

    /**
     * The final end message is written only after a normal run. On failure, main pauses one
     * second, ignoring any interrupt, and then exits with status -1.
     */
    public static void main(String[] args) {
        log.info("migrate start.");
        try {
            Migrater migrater = new Migrater();
            migrater.exec();
            log.info("migrate finish.");
            System.out.println("Done.");
        } catch (Exception e) {
            System.out.println("Fail: " + e.getMessage());
            log.error("migrate fail. " + e.getMessage(), e);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
            }
            System.exit(-1);
        }
        log.info("migrate end.");
    }

    /**
     * Throws IllegalArgumentException before anything is initialised when srcType matches none of
     * the six Consts values. The match ignores case, so a configured value of oss selects the same
     * pair as OSS.
     */
    private void exec() throws Exception {
        AbstractBucketScanner scanner;
        AbstractObjectMover mover;
        if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_OSS)) {
            scanner = new OSSBucketScanner();
            mover = new OSSObjectMover();
        } else if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_OOS)) {
            scanner = new OOSBucketScanner();
            mover = new OOSObjectMover();
        } else if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_COS)) {
            scanner = new COSBucketScanner();
            mover = new COSObjectMover();
        } else if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_OBS)) {
            scanner = new OBSBucketScanner();
            mover = new OBSObjectMover();
        } else if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_LOCAL)) {
            scanner = new LocalFolderScanner();
            mover = new LocalObjectMover();
        } else if (migrateConfig.getSrcType().equalsIgnoreCase(Consts.SRC_TYPE_S3)) {
            scanner = new S3BucketScanner();
            mover = new S3ObjectMover();
        } else {
            throw new IllegalArgumentException("Invalid src type.");
        }

        // Created before the try so the outer finally can close it, along with the scanner, even
        // when scanner.init, check or the pool init throws.
        DutyPoolManager poolManager = new DutyPoolManager();
        try {
            // 初始化执行器与工具类
            scanner.init();
            scanner.check();

            poolManager.init();
            // Started only after the checks and pool init succeed. From here on, the inner finally
            // stops it on every path.
            systemConfig.listenerStart();
            try {
                // 异步执行：扫描器
                scanner.setDutyPoolManager(poolManager);
                ExecutorService scannerSingleThreadExecutor = Executors.newSingleThreadExecutor();
                scannerSingleThreadExecutor.execute(new Runnable() {
                    public void run() {
                        Thread.currentThread().setName("scannerThread");
                        scanner.exec();
                    }
                });
                // shutdown does not cancel the submitted task. The scan keeps running, no new
                // tasks are accepted, and the thread ends once exec returns.
                scannerSingleThreadExecutor.shutdown();

                // 异步执行：迁移器
                mover.setDutyPoolManager(poolManager);
                ExecutorService moverSingleThreadExecutor = Executors.newSingleThreadExecutor();
                moverSingleThreadExecutor.execute(new Runnable() {
                    public void run() {
                        Thread.currentThread().setName("moverThread");
                        mover.exec();
                    }
                });
                moverSingleThreadExecutor.shutdown();

                // 主线程等待执行中
                while (!poolManager.checkFinish()) {
                    // 运行中
                    log.info("running");
                    try {
                        // Checks every 60 000 ms. An interrupt is only logged and the loop
                        // continues, so it does not end the wait.
                        Thread.sleep(1000 * 60);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                    }
                }

                // 迁移完成，这里统计日志输出
                poolManager.logStatus();
            } finally {
                systemConfig.listenerStop();
            }
        } finally {
            poolManager.close();
            scanner.close();
        }
    }

}
