/*
 * Runs a command-line smoke test that performs one bucket operation, or a set of bucket-attribute
 * put/get pairs, against an S3-style object storage endpoint through OOSAPIUtils, then writes a
 * pass/fail report. main reads the endpoint, credentials and operation from args. It derives host,
 * port, region and a default bucket name, then hands control to one of the nested Runnable
 * classes. Most of them run directly on the main thread; only SetThread instances go to a
 * BlockingExecutor, one per chosen attribute. Every check goes through handleRes or
 * handleException, which update shared atomic counters and synchronized pass/fail lists.
 * appendWriteFile then writes a summary line and the fail list under result/, and the pass list
 * under result/pass.
 */
package cn.synoza.oos.tempo;

import cn.synoza.oos.tempo.utils.OOSAPIUtils;

import com.google.common.collect.Lists;

import common.tuple.Pair;
import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class BucketPutGetTest {
    static {
        // Static initializers run in textual order, so this property is already set when the
        // logger below is created.
        System.setProperty("log4j.log.app", "bucketputget");
    }
    final static Log log = LogFactory.getLog(BucketPutGetTest.class);
    static String srcName = "BucketPutGetTest ";
    /**
     * Both lists are shared by concurrent SetThread workers, hence the synchronized wrappers. main
     * seeds each with its header string, so a size above 1 means at least one real entry was
     * added.
     */
    static List<String> failList = Collections.synchronizedList(new ArrayList<>());
    static List<String> sucList = Collections.synchronizedList(new ArrayList<>());
    static String passStr = "pass list:";
    static String failStr = "fail list:";
    /**
     * No shown code reassigns this field, so every request built here uses plain http.
     */
    static String httpOrHttps = "http";
    static String host;
    static String regionName;
    static String ak, sk;
    static String logPrefix;
    static String domain;
    /**
     * This default is replaced in main by the port parsed from the domain argument.
     */
    static int jettyPort = 80;
    static LocalDate date = LocalDate.now();
    static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Formatted once at class load as eight digits (year, month, day) and used as the suffix of
     * the default bucket name.
     */
    static String dateTime = date.format(formatter);
    static String newBucketName;
    static String bucketName;
    static String storageclass;
    static String operate;
    static String signVersion = "V4";
    /**
     * Both values are overwritten from args 6 and 7 in main. A non-numeric value there raises
     * NumberFormatException, which sends main to help().
     */
    static int mulpartNumMax = 3;
    static int gwVersionMax = 5;
    static AtomicLong total = new AtomicLong();
    static AtomicLong countSuc = new AtomicLong();
    static AtomicLong countFail = new AtomicLong();
    long t1 = System.currentTimeMillis();
    static Date dat = new Date();
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Captured once at class load to the second, so unless arg 11 overrides it each run writes to
     * its own result file.
     */
    static String time = dateFormat.format(dat);
    static String fileName;
    static String fileFail = "fail.txt";
    /**
     * Replaced in main by args[0] + "/result". This is a directory; appendWriteFile joins it with
     * fileName.
     */
    static String resultFile = System.getProperty("user.dir");
    static String resultPassFile;
    /**
     * Seconds, not milliseconds: every pause in this class sleeps 1000 * sleepTime ms, giving the
     * server time to apply a setting before it is read back.
     */
    static int sleepTime = 1;

    public static void main(String[] args) throws Exception {
        try {
            // Indexes 0 through 8 are required. A missing one throws
            // ArrayIndexOutOfBoundsException, which the IndexOutOfBoundsException catch below
            // turns into the usage text.
            String fileDir = args[0];
            resultFile = fileDir + "/result";
            createDir(resultFile);
            resultPassFile = fileDir + "/result/pass";
            createDir(resultPassFile);
            domain = args[1];
            // The order matters: domain must be set before the port, host and region are parsed
            // from it, and regionName must exist before newBucketName is built.
            jettyPort = getJettyPort();
            host = getHostName();
            regionName = getRegionName();
            // For example, a region of "east" gives "east" followed by the eight date digits. This
            // name is used only when arg 9 is absent.
            newBucketName = regionName + dateTime;
            ak = args[2];
            sk = args[3];
            storageclass = args[4];
            signVersion = args[5];
            mulpartNumMax = Integer.valueOf(args[6]);
            gwVersionMax = Integer.valueOf(args[7]);
            operate = args[8].toLowerCase();
            logPrefix = (srcName.trim() + "(" + operate + ") bucketName:");
            // Args 9 through 11 are optional: an explicit bucket name, the pause in seconds, and a
            // time tag that picks the result file name. Passing the same tag lets several runs
            // share one file.
            if (args.length > 9) {
                bucketName = args[9];
            } else {
                bucketName = newBucketName;
            }
            if (args.length > 10) sleepTime = Integer.parseInt(args[10]);
            if (args.length > 11) time = args[11];
            // The same file name is used in both result/ and result/pass, so a run's fail and pass
            // entries sit in matching files.
            fileName = "result" + time + ".txt";
            // Each list's first element is its header; appendWriteFile later writes that header
            // once, without a timestamp, above the entries.
            failList.add(failStr);
            sucList.add(passStr);
            BlockingExecutor executor = null;
            // operate is lowercased, and the checks run in this order. Any operate containing
            // "get" goes to GetThread first, and "head" is tested before "putbucket", "setbucket"
            // and "delete".
            if (operate.contains("get")) {
                GetThread ngt = new GetThread(operate);
                // run() is called directly, so this test runs synchronously on the main thread; no
                // new thread is started.
                ngt.run();
            } else if (operate.contains("head")) {
                HeadThread ht = new HeadThread(operate);
                ht.run();
            } else if (operate.equalsIgnoreCase("putBucket")) {
                PutThread pt = new PutThread(operate);
                pt.run();
            } else if (operate.contains("setbucket")) {
                // This list is used only for setbucket_all. Its names must match the SetThread
                // switch cases once they are lowercased.
                List<String> allAttributes = Arrays.asList("policy", "website", "cors", "lifecycle", "logging", "objectLock", "acl", "location");
                List<String> setMeth;
                if (operate.equalsIgnoreCase("setbucket_all")) {
                    setMeth = allAttributes;
                } else {
                    // For example, "setbucket_acl_policy" splits into ["setbucket", "acl",
                    // "policy"], and subList(1, 3) keeps ["acl", "policy"], so two SetThreads are
                    // started.
                    String[] methods = operate.split("_");
                    setMeth = Arrays.asList(methods).subList(1, methods.length);
                }
                int threadNum = setMeth.size();
                executor = new BlockingExecutor(threadNum, threadNum, threadNum, 3000, "SetThread");
                for (int i = 0; i < threadNum; i++) {
                    // Each name is lowercased so "objectLock" from allAttributes matches the
                    // "objectlock" case in SetThread.
                    executor.execute(new SetThread(setMeth.get(i).toLowerCase()));
                    // Submissions are staggered by sleepTime seconds, so the attribute tests start
                    // one after another rather than all at once.
                    Thread.sleep(1000 * sleepTime);
                }
                // shutdown lets the set-threads finish: shutdownNow interrupted them mid-request.
                executor.shutdown();
                // Polls every three seconds until every submitted SetThread has finished, so the
                // report below includes all of their results.
                while (!executor.isTerminated()) {
                    // 暂停 3 秒
                    Thread.sleep(3000);
                }
            } else if (operate.contains("delete")) {
                DeleteThread de = new DeleteThread(operate);
                de.run();
            }
        } catch (IndexOutOfBoundsException e) {
            // After the usage text, control still falls through to the reporting below, so a bad
            // invocation still writes a summary line.
            help();

        } catch (NumberFormatException e) {
            help();
        }
        log.info("resultfile is :" + resultFile);
        appendWriteFile(resultFile, Arrays.asList(" smoke test result "), 0);
        // Size 1 means only the header is present, so nothing is written when every check passed.
        if (failList.size() > 1) {
            appendWriteFile(resultFile, failList);
        }

        // The pass list goes to its own file under result/pass.
        if (sucList.size() > 1) {
            appendWriteFile(resultPassFile, sucList);
        }


        // These values include counts merged in from an existing result file by the summary write
        // above, not just this run's checks.
        log.info("Total = " + total);
        log.info("Fail = " + countFail);
        log.info("Suc = " + countSuc);
    }


    private static void help() {
        String helpStr = "BucketPutGetTest Usage:\n" +
                "1. 创建bucket,bucket自动以regionName+日期命名,可不传bucketName:sh bucketputget.sh putBucket  bucketName \n" +
                "2. 获取用户名下所有Bucket:sh bucketputget.sh getService \n" +
                "3. 获取资源池中的索引位置和数据位置列表:sh bucketputget.sh getRegion \n" +
                "4. 判断Bucket是否存在,bucket用自动创建的可不传bucketName:sh bucketputget.sh headBucket bucketName \n" +
                "5. 获取Bucket中Object信息,bucket用自动创建的可不传bucketName:sh bucketputget.sh getBucket bucketName \n" +
                "6. 设置Bucket各种属性,bucket用自动创建的可不传bucketName,setBucket_all代表所有属性,单项属性设置用_连接如'setBucket_acl_policy':sh bucketputget.sh setBucket_all bucketName \n" +
                "7. 获取bucket的所有属性,bucket用自动创建的可不传bucketName:sh bucketputget.sh getBucketSubresource bucketName  \n" +
                "8. 测试删除bucket的各种属性,bucket用自动创建的可不传bucketName:sh bucketputget.sh deleteAttributes bucketName \n" +
                "9. 删除bucket,bucket用自动创建的可不传bucketName:sh bucketputget.sh deleteBucket  bucketName \n";
        System.out.println(helpStr);
        log.info(helpStr);
    }


    static class PutThread implements Runnable {

        private String method;

        public PutThread(String method) {
            this.method = method;
        }

        public void run() {
            // method arrives lowercased from main; equalsIgnoreCase still matches "putbucket". Any
            // other value does nothing.
            if (method.equalsIgnoreCase("putbucket")) {
                try {
                    putBucket(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class HeadThread implements Runnable {

        private String method;

        public HeadThread(String method) {
            this.method = method;
        }

        public void run() {
            if (method.equalsIgnoreCase("headbucket")) {
                try {
                    headBucket(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class DeleteThread implements Runnable {

        private String method;

        public DeleteThread(String method) {
            this.method = method;
        }

        public void run() {
            // Only these two exact operations act; other values containing "delete" reach this
            // class but do nothing.
            if (method.equalsIgnoreCase("deletebucket")) {
                try {
                    deleteBucket(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("deleteAttributes")) {
                try {
                    bucket_deleteAttributes(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static class SetThread implements Runnable {
        private String method;

        public SetThread(String method) {
            this.method = method;
        }

        public void run() {
            try {
                // The switch is case-sensitive, so it relies on main lowercasing each name. An
                // unknown attribute only logs a message and records no result.
                switch (method) {
                    case "policy":
                        bucket_putPolicy(bucketName);
                        break;
                    case "website":
                        bucket_putWebsite(bucketName);
                        break;
                    case "cors":
                        bucket_putCors(bucketName);
                        break;
                    case "lifecycle":
                        bucket_putLifecycle(bucketName);
                        break;
                    case "objectlock":
                        bucket_putObjectLock(bucketName);
                        break;
                    case "logging":
                        bucket_putLogging(bucketName);
                        break;
                    case "acl":
                        bucket_putAcl(bucketName);
                        break;
                    case "location":
                        bucket_putLocation(bucketName);
                        break;
                    default:
                        log.info("no method to set to bucket");
                        break;
                }
            } catch (Exception e) {
                // Each bucket_put method records its own failures through handleException, so this
                // catch only sees errors thrown outside those inner try blocks.
                e.printStackTrace();
            }
        }
    }

    static class GetThread implements Runnable {

        private String method;

        public GetThread(String method) {
            this.method = method;
        }

        public void run() {
            // Each branch catches its own exception, so a failing call prints a stack trace but
            // never stops main's reporting.
            if (method.equalsIgnoreCase("getService")) {
                try {
                    getService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("getRegion")) {
                try {
                    getRegions();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("getBucket")) {
                try {
                    getBucket(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (method.equalsIgnoreCase("getBucketSubresource")) {
                try {
                    bucket_getBucketSubresource(bucketName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static void getService() throws Exception{
        String caseName = srcName + " getService(List Bucket) ";
        try {
            /**
             * Test1  获取用户名下所有Bucket
             */
            Pair<Integer, String> result = OOSAPIUtils.Service_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, null);
            // The listing passes only with a 2xx code and at least one "<Name>" element, so an
            // account with no buckets counts as a failure.
            handleRes(caseName, result, "<Name>", null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void getRegions() {
        String caseName = srcName + " getRegions ";
        try {
            /**
             * Test1  获取资源池中可用的数据位置和索引位置
             */
            Pair<Integer, String> getregion = OOSAPIUtils.Region_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, null);
            // This check requires a "<Region>" element in the body as well as a 200, 204 or 206
            // status.
            handleRes(caseName, getregion, "<Region>", null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void putBucket(String bucket) throws Exception {
        String caseName = logPrefix + bucket + " putBucket ";
        try {
            /**
             * Test1 创建bucket
             */
            Pair<Integer, String> result = OOSAPIUtils.Bucket_Put(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null, null, null, null, null);
            // Passing null for every optional parameter creates the bucket with server defaults;
            // success depends only on the status code.
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void headBucket(String bucket) throws Exception {
        // The HEAD call returns only a status code, so the pair is filled by hand with an empty
        // body. That way handleRes can log and count it like any other response.
        Pair<Integer, String> result = new Pair<>();
        String caseName = logPrefix + bucket + " headBucket ";
        try {
            /**
             * headbucket
             */
            int code = OOSAPIUtils.Bucket_Head(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            result.first(code);
            result.second("");
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void getBucket(String bucket) throws Exception {
        // The object is uploaded first, so the listing below has a known key to look for.
        String objectName = "putobject.txt";
        String caseName = logPrefix + bucket + " putObject ";
        // The upload and the listing are recorded as separate cases, and the listing still runs
        // when the upload fails.
        try {//先put一个object再get bucket
            Pair<Integer, String> putObject = OOSAPIUtils.Object_Put(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, objectName, "111111", null);
            handleRes(caseName, putObject, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        // Passes only if the listing body contains "putobject.txt", which ties this check to the
        // upload above.
        String caseName1 = logPrefix + bucket + " getBucket(ListObjects) ";
        try {
            Pair<Integer, String> result = OOSAPIUtils.Bucket_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName1, result, objectName, null);
        } catch (Exception e) {
            handleException(caseName1, e);
        }
    }

    public static void deleteBucket(String bucket) throws Exception {
        String caseName = logPrefix + bucket + " deleteBucket ";
        try {
            /**
             * 删除bucket中的所有object
             */
            Pair<Integer, String> result = OOSAPIUtils.Bucket_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            // Only objects named in this one listing response are removed before the bucket delete
            // is tried.
            List<String> objectsList = OOSAPIUtils.parseObjectsFromGetBucketResponse(result.second());
            for (String object : objectsList) {
                Pair<Integer, String> delResult = OOSAPIUtils.Object_Delete(httpOrHttps, host, jettyPort,
                        signVersion, regionName, ak, sk, bucket, object, null);
                // Each object delete is counted as its own case, named after the object key.
                handleRes(logPrefix + bucket + " deleteObject " + object, delResult, null, null);
            }
            /**
             * 删除bucket
             */
            result = OOSAPIUtils.Bucket_Delete(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }


    public static void bucket_putPolicy(String bucket) throws Exception {
        // The policy grants ListBucket on this bucket to every principal, which the
        // unauthenticated listing below relies on.
        String policyString = "{" +
                "\"Version\": \"2012-10-17\"," +
                "\"Id\": \"listbucket_allow\"," +
                "\"Statement\": [ {" +
                " \"Sid\": \"1\"," +
                "\"Effect\": \"Allow\"," +
                "\"Principal\": \"*\"," +
                "\"Action\": \"s3:ListBucket\"," +
                "\"Resource\": \"arn:aws:s3:::" + bucket + "\"" +
                "}]}";
        /**
         * putPolicy
         */
        String caseName = logPrefix + bucket + " putPolicy ";
        System.out.println(caseName);
        try {
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutPolicy(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, policyString, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            // The pause gives the server time to apply the policy before the anonymous read checks
            // it.
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * 无权限get验证bycket policy
         */
        caseName = logPrefix + bucket + " policyeffect ";
        try {
            // With null ak and sk the request carries no credentials, so a 2xx result shows that
            // the public-list policy is in effect.
            Pair<Integer, String> nouser = OOSAPIUtils.Bucket_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, null, null, bucket, null);
            handleRes(caseName, nouser, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        /**
         * getPolicy
         */
        caseName = logPrefix + bucket + " getPolicy ";
        try {
            Pair<Integer, String> getPolicy = OOSAPIUtils.Bucket_GetPolicy(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName, getPolicy, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }

    }

    public static void bucket_putWebsite(String bucket) throws Exception {
        // The website configuration sets index.html as the index document and Error.html as the
        // error document.
        String websiteStr = "<WebsiteConfiguration xmlns='http://s3.amazonaws.com/doc/2006-03-01/'>\n" +
                "       <IndexDocument>\n" +
                "               <Suffix>index.html</Suffix>\n" +
                "       </IndexDocument>\n" +
                "       <ErrorDocument>\n" +
                "               <Key>Error.html</Key>\n" +
                "       </ErrorDocument>\n" +
                "</WebsiteConfiguration>";
        /**
         * putWebsite
         */
        String caseName = logPrefix + bucket + " putWebsite ";
        System.out.println(caseName);
        try {
            // Each put method in this group follows the same pattern: put, sleep sleepTime
            // seconds, then get, each recorded as its own case. A failed put does not stop the
            // get.
            Pair<Integer, String> putResult = OOSAPIUtils.Bucket_PutWebsite1(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, websiteStr, null);
            handleRes(caseName, putResult, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getWebsite
         */
        caseName = logPrefix + bucket + " getWebsite ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetWebsite(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName, getResult, null, null);
            // The returned configuration is logged whether the check passed or not.
            log.info(getResult.second());
        } catch (Exception e) {
            handleException(caseName, e);
        }

    }

    public static void bucket_putCors(String bucket) throws Exception {
        // Two rules: PUT, POST and DELETE from one fixed origin with any header, and GET from any
        // origin.
        String corsString = "<CORSConfiguration>\n" +
                " <CORSRule>\n" +
                "   <AllowedOrigin>http://www.example1.com</AllowedOrigin>\n" +
                "\n" +
                "   <AllowedMethod>PUT</AllowedMethod>\n" +
                "   <AllowedMethod>POST</AllowedMethod>\n" +
                "   <AllowedMethod>DELETE</AllowedMethod>\n" +
                "\n" +
                "   <AllowedHeader>*</AllowedHeader>\n" +
                " </CORSRule>\n" +
                " <CORSRule>\n" +
                "   <AllowedOrigin>*</AllowedOrigin>\n" +
                "   <AllowedMethod>GET</AllowedMethod>\n" +
                " </CORSRule>\n" +
                "</CORSConfiguration>\n";
        /**
         * putCors
         */
        String caseName = logPrefix + bucket + " putCors ";
        System.out.println(caseName);
        try {
            // The get below is checked only by status code, not by comparing the returned rules
            // with these.
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutCors(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, corsString, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getCors
         */
        String caseName1 = logPrefix + bucket + " getCors ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetCors(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName1, getResult, null, null);
        } catch (Exception e) {
            handleException(caseName1, e);
        }
    }

    public static void bucket_putLifecycle(String bucket) throws Exception {
        // The rule moves objects under the "logs" prefix to STANDARD_IA after 2 days.
        String lifecycleString = "<LifecycleConfiguration>\n" +
                "    <Rule>\n" +
                "        <ID>test_lifecycle_1</ID>\n" +
                "        <Prefix>logs</Prefix>\n" +
                "        <Status>Enabled</Status>\n" +
                "        <Transition>\n" +
                "        <Days>2</Days>\n" +
                "        <StorageClass>STANDARD_IA</StorageClass>\n" +
                "        </Transition>\n" +
                "</Rule>\n" +
                "</LifecycleConfiguration>\n";
        /**
         * putLifecycle
         */
        String caseName = logPrefix + bucket + " putLifecycle ";
        System.out.println(caseName);
        try {
            // The lifecycle result is judged on status code alone.
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutLifecycle2(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, lifecycleString, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getLifecycle
         */
        caseName = logPrefix + bucket + " getLifecycle ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetLifecycle(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            // Status code and body are logged together before the check for troubleshooting.
            log.info(getResult.first() + "" + getResult.second());
            handleRes(caseName, getResult, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_putObjectLock(String bucket) throws Exception {
        // Object lock is sent as Disabled, and the get below expects that exact element back in
        // the response.
        String body = "<ObjectLockConfiguration>\n" +
                "    <ObjectLockEnabled>Disabled</ObjectLockEnabled>\n" +
                "    <Rule>\n" +
                "        <DefaultRetention>\n" +
                "            <Mode>COMPLIANCE</Mode>\n" +
                "            <Days>1</Days>\n" +
                "        </DefaultRetention>\n" +
                "    </Rule>\n" +
                "</ObjectLockConfiguration>";
        /**
         * putObjectLock
         */
        String caseName = logPrefix + bucket + " putObjectLock ";
        System.out.println(caseName);
        try {
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutObjectLock(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, body, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getObjectLock
         */
        caseName = logPrefix + bucket + " getObjectLock ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetObjectLock(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            // Passes only if the stored configuration echoes the Disabled element exactly as it
            // was sent.
            handleRes(caseName, getResult, "<ObjectLockEnabled>Disabled</ObjectLockEnabled>", null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_putLogging(String bucket) throws Exception {
        // Access logs are directed to this same bucket under the "logs/" prefix.
        String loggingString = "<BucketLoggingStatus xmlns=\"http://doc.s3.amazonaws.com/2006-03-01\">\n" +
                "<LoggingEnabled>\n" +
                "<TargetBucket>" + bucket + "</TargetBucket>\n" +
                "<TargetPrefix>logs/</TargetPrefix>\n" +
                "</LoggingEnabled>\n" +
                "</BucketLoggingStatus>\n";
        /**
         * putLogging
         */
        String caseName = logPrefix + bucket + " putLogging ";
        System.out.println(caseName);
        try {
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutLogging2(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, loggingString, null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getLogging
         */
        caseName = logPrefix + bucket + " getLogging ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetLogging(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName, getResult, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_putAccelerate(String bucket) throws Exception {

        /**
         * putAccelerate
         */
        String caseName = logPrefix + bucket + " putAccelerate ";
        System.out.println(caseName);
        try {
            Pair<Integer, String> result = OOSAPIUtils.Bucket_PutAccelerate(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, Arrays.asList("192.168.1.1", "192.168.2.1"), null);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * getAccelerate
         */
        caseName = logPrefix + bucket + " getAccelerate ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetAccelerate(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(caseName, getResult, "192.168.1.1", null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_putAcl(String bucket) throws Exception {
        /**
         * putBucketAcl
         */
        String caseName = logPrefix + bucket + " putAcl ";
        System.out.println(caseName);
        try {
            // The ACL is changed by re-issuing a bucket PUT whose only extra input is the canned
            // x-amz-acl header.
            HashMap<String, String> headers = new HashMap<>();
            String type = "public-read";
            headers.put("x-amz-acl", type);
            Pair<Integer, String> result = OOSAPIUtils.Bucket_Put(httpOrHttps, host, jettyPort, signVersion, regionName, ak, sk, bucket, null, null, null, null, headers);
            handleRes(caseName, result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
        try {
            Thread.sleep(1000 * sleepTime);
        } catch (InterruptedException e) {
            log.info("sleep time out");
        }
        /**
         * 获取Bucket ACL
         */
        caseName = logPrefix + bucket + " getAcl ";
        try {
            Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetAcl(httpOrHttps, host, jettyPort, signVersion, regionName, ak, sk, bucket, null);
            // A public-read grant is expected to show up as a READ permission in the ACL response
            // body.
            handleRes(caseName, getResult, "READ", null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_putLocation(String bucket) throws Exception {
        String caseName = logPrefix + bucket + " bucket_putLocation-getRegion ";
        System.out.println(caseName);
        // Starts empty, so if the region request fails or does not return 200, the length check
        // below skips putLocation and getLocation.
        JSONArray dataRegions = new JSONArray();
        try {
            /**
             * 获取资源池中可用的数据位置
             */
            Pair<Integer, String> getregion = OOSAPIUtils.Region_Get(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, null);
            //状态码405也算通过
            handleRes(caseName, getregion, null, 405);
            // The region check above also passes on 405, but parsing runs only on 200.
            if (getregion.first() == 200) {
                // Turns the XML body into JSON so the data-region list is reached via
                // BucketRegions then DataRegions then Region.
                JSONObject responseJson = XML.toJSONObject(getregion.second());
                JSONObject bucketRegions = (JSONObject) responseJson.get("BucketRegions");
                JSONObject dataRegion = (JSONObject) bucketRegions.get("DataRegions");
                Object region = dataRegion.get("Region");
                // XML-to-JSON yields a single value for one Region element and an array for
                // several, so both shapes end up as a JSONArray.
                dataRegions = region instanceof JSONArray ? (JSONArray) region : new JSONArray().put(region);
            }
        } catch (Exception e) {
            handleException(caseName, e);
        }
        /**
         * putLocation
         */
        if (dataRegions.length() > 1) {
            // Reached only when more than one data region exists; with a single region this test
            // records nothing.
            caseName = logPrefix + bucket + " putLocation ";
            // The first data region becomes the bucket's location, and the same string is expected
            // in the getLocation body.
            String data = dataRegions.get(0).toString();
            List<String> dateregions = Arrays.asList(data);
            try {
                Pair<Integer, String> result = OOSAPIUtils.Bucket_Put(httpOrHttps, host, jettyPort, signVersion, regionName, ak, sk, bucket, "Specified", null, dateregions, "NotAllowed", null);
                handleRes(caseName, result, null, null);
            } catch (Exception e) {
                handleException(caseName, e);
            }
            try {
                Thread.sleep(1000 * sleepTime);
            } catch (InterruptedException e) {
                log.info("sleep time out");
            }
            /**
             * 获取Location
             */
            caseName = logPrefix + bucket + " getLocation ";
            try {
                Pair<Integer, String> getResult = OOSAPIUtils.Bucket_GetLocation(httpOrHttps, host, jettyPort, signVersion, regionName, ak, sk, bucket, null);
                // Passes only if the location response names the data region that was just set.
                handleRes(caseName, getResult, data, null);
            } catch (Exception e) {
                handleException(caseName, e);
            }
        }
    }

    public static void bucket_getBucketSubresource(String bucket) throws Exception {
        String caseName = logPrefix + bucket + " getBucketSubresource ";
        try {
            /**
             * putbucket acl
             */
            HashMap<String, String> headers = new HashMap<>();
            // The ACL and website are set first, so the combined subresource read has known values
            // to verify: READ from the ACL and index.html from the website.
            String type = "public-read";
            headers.put("x-amz-acl", type);
            Pair<Integer, String> putAcl = OOSAPIUtils.Bucket_Put(httpOrHttps, host, jettyPort, signVersion, regionName, ak, sk, bucket, null, null, null, null, headers);
            handleRes(logPrefix + bucket + " putAcl ", putAcl, null, null);
            try {
                Thread.sleep(1000 * sleepTime);
            } catch (InterruptedException e) {
                log.info("sleep time out");
            }
            /**
             * putWebsite
             */
            String websiteStr = "<WebsiteConfiguration xmlns='http://s3.amazonaws.com/doc/2006-03-01/'>\n" +
                    "       <IndexDocument>\n" +
                    "               <Suffix>index.html</Suffix>\n" +
                    "       </IndexDocument>\n" +
                    "       <ErrorDocument>\n" +
                    "               <Key>Error.html</Key>\n" +
                    "       </ErrorDocument>\n" +
                    "</WebsiteConfiguration>";
            // An exception in any step jumps to the outer catch, skipping the remaining steps and
            // recording the error under the getBucketSubresource case name.
            Pair<Integer, String> putResult = OOSAPIUtils.Bucket_PutWebsite1(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, websiteStr, null);
            handleRes(logPrefix + bucket + " putWebsite ", putResult, null, null);
            try {
                Thread.sleep(1000 * sleepTime);
            } catch (InterruptedException e) {
                log.info("sleep time out");
            }
            /**
             * 获取bucket的所有属性
             */
            HashMap<String, String> querys = new HashMap<>();
            // All the listed subresources are requested in one call through a single
            // comma-separated "subresource" query value.
            String attri = "acl,policy,website,logging,lifecycle,cors,object-lock";
            querys.put("subresource", attri);
            Pair<Integer, String> getResource = OOSAPIUtils.Bucket_GetResource(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null, querys);
            // The website suffix is checked here, and the READ grant inside handleRes, so both
            // settings must appear for a pass.
            if (getResource.second().contains("<Suffix>index.html</Suffix>")) {
                handleRes(caseName, getResource, "READ", null);
            } else {
                handleRes(logPrefix + bucket + " getBucketSubresource  website is failed ", getResource, null, null);
            }
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    public static void bucket_deleteAttributes(String bucket) {
        String caseName = logPrefix + bucket + " deleteAttributes ";
        try {
            // The removals run in sequence inside one try, so the first exception skips every
            // later one.
            Pair<Integer, String> result = OOSAPIUtils.Bucket_DeleteWebsite(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(logPrefix + bucket + " deleteWebsite ", result, null, null);
            result = OOSAPIUtils.Bucket_DeletePolicy(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(logPrefix + bucket + " deletePolicy ", result, null, null);
            result = OOSAPIUtils.Bucket_DeleteLifecycle(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(logPrefix + bucket + " deleteLifecycle ", result, null, null);
            result = OOSAPIUtils.Bucket_DeleteCors(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(logPrefix + bucket + " deleteCors ", result, null, null);
            result = OOSAPIUtils.Bucket_DeleteObjectLock(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, null);
            handleRes(logPrefix + bucket + " deleteObjectLock ", result, null, null);
            // Logging is switched off by putting a status with no LoggingEnabled element, not by a
            // delete call, though it is recorded as deleteLogging.
            String loggingString = "<BucketLoggingStatus xmlns=\"http://doc.s3.amazonaws.com/2006-03-01\">\n" +
                    "</BucketLoggingStatus>\n";
            result = OOSAPIUtils.Bucket_PutLogging2(httpOrHttps, host, jettyPort,
                    signVersion, regionName, ak, sk, bucket, loggingString, null);
            handleRes(logPrefix + bucket + " deleteLogging ", result, null, null);
        } catch (Exception e) {
            handleException(caseName, e);
        }
    }

    private static String getRegionName() {
        // Takes the text after "//", cuts it at the first dot and drops the first four characters:
        // "abcdeast.zone:9000" becomes "east". A first label shorter than four characters throws
        // StringIndexOutOfBoundsException, which main turns into help().
        return domain.split("//")[1].split("\\.")[0].substring(4);
    }

    //断言
    private static boolean handleRes(String caseName, Pair<Integer, String> result, String expString, Integer allowCode) {
        // 200, 206 and 204 always count as success; a caller can allow one more code, as the
        // region lookup does with 405.
        List<Integer> codes = Lists.newArrayList(200, 206, 204);
        String eString = "";
        boolean flag = true;
        // Each call adds exactly one to total and one to either countSuc or countFail, so total
        // equals their sum for checks made here.
        total.getAndIncrement();
        //条件里面添加额外的allow code
        if (allowCode != null) {
            codes.add(allowCode);
        }
        //判断xml中期望的字段是否包含
        if (expString != null) {
            // If expString is given and the body is null, contains throws NullPointerException;
            // the caller's catch then records it through handleException.
            flag = result.second().contains(expString);
            eString = "expectedString=" + expString;
        }
        // Both conditions must hold. For example, a 200 whose body lacks the expected text fails,
        // and the log then shows the expected string next to the body.
        if (codes.contains(result.first()) && flag) {
            log.info(caseName + " suc:" + result.second());
            sucList.add(caseName + " suc");
            countSuc.getAndIncrement();
            return true;
        } else {
            log.error(caseName + " error  " + eString + " " + result.second());
            failList.add(caseName + " error. " + eString + " response code:" + result.first() + " , response content: \n" + result.second());
            countFail.getAndIncrement();
            return false;
        }
    }

    //异常返回
    public static void handleException(String caseName, Exception e) {
        // The full stack trace is captured as text so it can go into the log and the fail list,
        // which ends up in the result file.
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(outs));
        String exception = outs.toString();
        log.error(caseName + "  error:" + exception);
        failList.add(caseName + "  error throw exception:" + exception);
        countFail.getAndIncrement();
        total.getAndIncrement();
    }

    //创建文件夹
    public static void createDir(String path) {
        File file = new File(path);
        // An existing directory is left as it is; permissions are set only on newly created paths.
        if (!file.exists()) {
            try {
                file.mkdirs();

                addRChmod777(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //写结果文件 filePath/result+time.txt
    public static void appendWriteFile(String filePath, List<String> contentList, int... position) {
        try {
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String cotime = dateFormat.format(date) + " ";
            // filePath is a directory, and the file inside it is named by fileName.
            String resultFile = filePath + "/" + fileName;  //文件名称
            File file = new File(filePath);
            File fileResult = new File(resultFile);
            if (!file.exists()) {
                try {
                    file.mkdirs();
                    addRChmod777(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                addRChmod777(filePath);
            }
            //检查result文件
            if (fileResult.exists()) {
                // Only the day part (yyyy-MM-dd) of the creation time is compared with today's
                // date.
                FileTime t = Files.readAttributes(Paths.get(resultFile), BasicFileAttributes.class).creationTime();
                String filecrTime = dateFormat.format(t.toMillis()).split(" ")[0];
                String today = cotime.split(" ")[0];
                //创建时间不是当天的result文件删除后重新创建
                if (!filecrTime.equals(today)) {
                    // A file created on an earlier day is replaced, so accumulated totals and
                    // lists start fresh each day.
                    fileResult.delete();
                    fileResult.createNewFile();
                }
            } else {
                fileResult.createNewFile();
            }
            //覆盖准备
            if (position.length > 0 && contentList.size() > 0) {
                // This branch runs only when a position is given; the fail and pass lists are
                // passed without one and take the append branch below.
                Path path = Paths.get(resultFile);
                List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                int start = position[0];
                // 覆盖
                if (start == 0 && contentList.size() == 1) {
                    // An empty file gets a new summary line; otherwise the existing first line is
                    // parsed and replaced.
                    if (lines.size() > 0) {
                        // The line looks like "<timestamp>  smoke test result
                        // Total=5,Fail=1,Suc=4". Splitting on "," then "=" yields 5, 1 and 4. The
                        // first line must keep this shape or parseInt throws, which the outer
                        // catch only prints.
                        String[] oldSummaryFields = lines.get(0).split(",");
                        // 累加文件中已有的统计结果
                        int oldTotal = Integer.parseInt(oldSummaryFields[0].split("=")[1]);
                        int oldFail = Integer.parseInt(oldSummaryFields[1].split("=")[1]);
                        int oldSuc = Integer.parseInt(oldSummaryFields[2].split("=")[1]);
                        total.addAndGet(oldTotal);
                        countSuc.addAndGet(oldSuc);
                        countFail.addAndGet(oldFail);
                        // The stored counts were added into the shared counters, so a file holding
                        // Total=5,Fail=1,Suc=4 plus a run with 3 passes becomes
                        // Total=8,Fail=1,Suc=7.
                        String re = contentList.get(0) + "Total=" + total + ",Fail=" + countFail + ",Suc=" + countSuc;
                        lines.set(start, cotime + re);
                    } else {
                        String re = contentList.get(0) + "Total=" + total + ",Fail=" + countFail + ",Suc=" + countSuc;
                        lines.add(start, cotime + re);
                    }
                } else {  //在指定行插入
                    // When a position is given with several lines, each one is inserted in order
                    // from that position, with the same timestamp.
                    for (int i = 0; i < contentList.size(); i++) {
                        lines.add(start + i, cotime + contentList.get(i));
                    }
                }
                Files.write(path, lines, StandardCharsets.UTF_8);
            } else if (contentList.contains(failStr) || contentList.contains(passStr)) {
                // The line count is taken before appending, so it marks where this batch begins
                // and where the header is inserted.
                int start = Files.readAllLines(Paths.get(resultFile), StandardCharsets.UTF_8).size();
                FileWriter fw = new FileWriter(resultFile, true);
                for (int x = 1; x < contentList.size(); x++) {
                    fw.write(cotime + contentList.get(x) + "\n");
                }
                fw.close();
                Path path = Paths.get(resultFile);
                List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
                // The header goes in untimestamped above the entries written first, and only once,
                // because the check is an exact line match: in the result file that is line 1,
                // directly under the summary, which is why main writes the summary first.
                if(!lines.contains(contentList.get(0))) {
                    lines.add(start, contentList.get(0));
                    Files.write(path, lines, StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //赋权
    public static void addRChmod777(String filePath) throws IOException {
        // The OS name picks the permission method: on Windows the POSIX permission call is tried
        // and any error is only printed; elsewhere an external chmod is run.
        String os = System.getProperty("os.name");
        if (os != null && os.toLowerCase().startsWith("win")) {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rw-rw-rw-");
            try {
                Path path = Paths.get(filePath);
                Files.setPosixFilePermissions(path, perms);
            } catch (Exception e) {
                System.out.println("Error setting file permissions: " + e);
            }
        } else {
            // The command runs recursively with full permissions for everyone. The process is
            // started but not waited on, so it may still be running when the method returns.
            String[] cmdGrant = {"chmod", "-R", "777", filePath};
            Runtime.getRuntime().exec(cmdGrant);
        }
    }

    private static String getHostName() {
        // Keeps the text between "//" and the first colon, so "abcdeast.zone:9000" yields
        // "abcdeast.zone".
        return domain.split("//")[1].split(":")[0];
    }

    private static int getJettyPort() {
        // The domain must carry an explicit port after the host. Without a colon, index 1 is out
        // of bounds, and a non-numeric port throws NumberFormatException; main catches both and
        // shows help().
        String port = domain.split("//")[1].split(":")[1];
        return Integer.parseInt(port);
    }

}
