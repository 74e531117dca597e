/*
 * Runs statistics queries through one AmazonS3 client and prints each returned record to standard
 * output. main gets the client from getAmazonS3 and passes it to synozaGetCapacity, which is the
 * only query it calls. Every other synoza method takes the same client parameter and follows the
 * same pattern: build a request, set a fixed Date window and filters, call the matching client
 * method, then loop over the result and print one tab-separated line per record. The two static
 * location fields and TestConfig.bucketName are the shared inputs. The four methods marked
 * @Deprecated read per-pool results, and each pool entry carries its own nested data list.
 */
package cn.synoza.test;

import com.ctamz.ClientConfiguration;
import com.ctamz.Protocol;
import com.ctamz.auth.PropertiesCredentials;
import com.ctamz.services.identitymanagement.model.CreateAccessKeyResult;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.AmazonS3Client;
import com.ctamz.services.s3.S3ClientOptions;
import com.ctamz.services.s3.model.SynozaAvailableBandwidthStatistics;
import com.ctamz.services.s3.model.SynozaAvailableBandwidthStatisticsData;
import com.ctamz.services.s3.model.SynozaCapacityStatistics;
import com.ctamz.services.s3.model.SynozaDeleteCapacityRequest;
import com.ctamz.services.s3.model.SynozaDeleteCapacityStatistics;
import com.ctamz.services.s3.model.SynozaGetAvailBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetAvailBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetAvailableBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetAvailableBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetCapacityRequest;
import com.ctamz.services.s3.model.SynozaGetCapacityResult;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionRequest;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionResult;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionStatistics;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionStatisticsData;
import com.ctamz.services.s3.model.SynozaGetConnectionRequest;
import com.ctamz.services.s3.model.SynozaGetConnectionResult;
import com.ctamz.services.s3.model.SynozaGetDeleteCapacityResult;
import com.ctamz.services.s3.model.SynozaGetRequestsRequest;
import com.ctamz.services.s3.model.SynozaGetRequestsResult;
import com.ctamz.services.s3.model.SynozaGetRequestsStatistics;
import com.ctamz.services.s3.model.SynozaGetRequestsStatisticsData;
import com.ctamz.services.s3.model.SynozaGetReturnCodeRequest;
import com.ctamz.services.s3.model.SynozaGetReturnCodeResult;
import com.ctamz.services.s3.model.SynozaGetReturnCodeStatistics;
import com.ctamz.services.s3.model.SynozaGetReturnCodeStatisticsData;
import com.ctamz.services.s3.model.SynozaGetTrafficsRequest;
import com.ctamz.services.s3.model.SynozaGetTrafficsResult;
import com.ctamz.services.s3.model.SynozaGetTrafficsStatistics;
import com.ctamz.services.s3.model.SynozaGetTrafficsStatisticsData;
import com.ctamz.services.s3.model.SynozaGetUsageRequest;
import com.ctamz.services.s3.model.SynozaGetUsageResult;
import com.ctamz.services.s3.model.SynozaPoolAvailBandwidth;
import com.ctamz.services.s3.model.SynozaPoolAvailBandwidthData;
import com.ctamz.services.s3.model.SynozaPoolBandwidth;
import com.ctamz.services.s3.model.SynozaPoolBandwidthData;
import com.ctamz.services.s3.model.SynozaPoolConnection;
import com.ctamz.services.s3.model.SynozaPoolConnectionData;
import com.ctamz.services.s3.model.SynozaPoolUsage;
import com.ctamz.services.s3.model.SynozaPoolUsageData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ManagementTest {
    /**
     * These are region and pool names. location1 is the region for the capacity query, and both
     * names are sent as pools in synozaGetAvailBandwidth.
     */
    private static String location1 = "beijing";
    private static String location2 = "qingdao";

    /**
     * The client is built inside the try, so a failure in getAmazonS3 also reaches the catch
     * block. The congratulation and test-OK lines print only if synozaGetCapacity returns without
     * throwing.
     */
    public static void main(String[] args) throws Exception {
        CreateAccessKeyResult keyResult = new CreateAccessKeyResult();

        try {
            // Only synozaGetCapacity is invoked below. The other sample methods run only if a call
            // to them is added here with the same client.
            AmazonS3 ossClient = getAmazonS3();
            System.out.println("\n\n");
            System.out.println("===========OOS Java Sample Boot OK!================\n\n\n");

            // System properties are global to the JVM. This one is set after getAmazonS3 has
            // constructed the client, so any code that reads the property sees the value only from
            // this point on.
            System.setProperty("com.amazonaws.services.s3.enableV4", "true");
            synozaGetCapacity(ossClient);
            System.out.println("                congratulation!                   \n\n\n");
            System.out.println("===========OOS Java Sample Test OK!================\n");
        } catch (Exception ex) {
            // The message is printed and the same exception is rethrown. main therefore still ends
            // abnormally, and the default handler prints the stack trace after this line.
            System.out.println("===Please check the next exception:===============");
            throw ex;
        }
    }

    /**
     * Asks for the capacity of one bucket in region location1 at byDay frequency. It prints the
     * maximum, average and sample capacity for each returned date.
     */
    public static void synozaGetCapacity(AmazonS3 ossClient) {
        SynozaGetCapacityRequest request = new SynozaGetCapacityRequest();
        // The Date constructor takes years since 1900 and a zero-based month, in the JVM's local
        // time zone. 2019 - 1900 gives 119 and month 9 is October, so the window runs from 8
        // October 00:00 to 10 October 00:00.
        Date beginDate = new Date(2019 - 1900, 9, 8, 0, 0, 0);
        Date endDate = new Date(2019 - 1900, 9, 10, 0, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        // TestConfig.bucketName is a static field of another class. The traffics, usage, bandwidth
        // and connection queries also read it, so changing it moves all of those queries to a
        // different bucket.
        request.setBucket(TestConfig.bucketName);
        request.setRegion(location1);
        request.setFreq("byDay");
        SynozaGetCapacityResult result = ossClient.synozaGetCapacity(request);
        // Each statistics entry pairs a date with a data object. getStatisticsData is called three
        // times per entry, once for each printed figure.
        for (SynozaCapacityStatistics statistics : result.getCapacityStatistics()) {
            System.out.println("getCapacityStatistics:\t Date:" + statistics.getStatisticsDate()
                    + "\t MaxCapacity:" + statistics.getStatisticsData().getMaxCapacity()
                    + "\t AverageCapacity:" + statistics.getStatisticsData().getAverageCapacity()
                    + "\t SampleCapacity:" + statistics.getStatisticsData().getSampleCapacity());
        }
    }

    /**
     * Queries deleted capacity at five-minute frequency. Unlike synozaGetCapacity, it sets no
     * bucket and no region, so the request carries only the window and the frequency string.
     */
    public static void synozaGetDeleteCapacity(AmazonS3 ossClient) {
        SynozaDeleteCapacityRequest request = new SynozaDeleteCapacityRequest();
        // Month 8 is September. The window is 9 September 2019 from 00:00 to 02:00, which is 120
        // minutes, or 24 five-minute steps at by5min.
        Date beginDate = new Date(2019 - 1900, 8, 9, 0, 0, 0);
        Date endDate = new Date(2019 - 1900, 8, 9, 2, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setFreq("by5min");
        SynozaGetDeleteCapacityResult result = ossClient.synozaGetDeleteCapacity(request);
        for (SynozaDeleteCapacityStatistics statistics : result.getDeleteCapacityStatistics()) {
            System.out.println("getDeleteCapacityStatistics:\t Date:" + statistics.getStatisticsDate()
                    + "\t DeleteCapacity:" + statistics.getStatisticsData().getDeleteCapacity());
        }
    }


    /**
     * Queries traffic for the configured bucket with the direction, network and traffic-type
     * filters all set to "all". For each date it prints the eight combinations of internet or
     * non-internet, direct or roam, and inbound or outbound.
     */
    public static void synozaGetTraffics(AmazonS3 ossClient) {
        SynozaGetTrafficsRequest request = new SynozaGetTrafficsRequest();
        // This is the same window as synozaGetCapacity: month 9 is October, and it spans two days
        // at byDay.
        Date beginDate = new Date(2019 - 1900, 9, 8, 0, 0, 0);
        Date endDate = new Date(2019 - 1900, 9, 10, 0, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setBucket(TestConfig.bucketName);
        request.setInOutType("all");
        request.setInternetType("all");
        request.setTrafficsType("all");
        request.setFreq("byDay");
        SynozaGetTrafficsResult result = ossClient.synozaGetTraffics(request);
        for (SynozaGetTrafficsStatistics statistics : result.getTrafficsStatistics()) {
            SynozaGetTrafficsStatisticsData data = statistics.getStatisticsData();
            System.out.println("GetTraffics:\t Date:" + statistics.getStatisticsDate()
                    + "\t InternetDirectInbound:" + data.getInternetDirectInbound()
                    + "\t InternetRoamInbound:" + data.getInternetRoamInbound()
                    + "\t NonInternetDirectInbound:" + data.getNonInternetDirectInbound()
                    + "\t NonInternetRoamInbound:" + data.getNonInternetRoamInbound()
                    + "\t InternetDirectOutbound:" + data.getInternetDirectOutbound()
                    + "\t InternetRoamOutbound:" + data.getInternetRoamOutbound()
                    + "\t NonInternetDirectOutbound:" + data.getNonInternetDirectOutbound()
                    + "\t NonInternetRoamOutbound:" + data.getNonInternetRoamOutbound()
            );
        }
    }

    /**
     * Unlike the other non-deprecated queries, each date here carries a list of per-region
     * records. The method prints a date header line, then one indented line per region. An empty
     * list prints the header line alone.
     */
    public static void synozaGetAvailableBandwidth(AmazonS3 ossClient) {
        SynozaGetAvailableBandwidthRequest request = new SynozaGetAvailableBandwidthRequest();
        // Month 7 is August. The window is 9 August 2020 from 08:00 to 12:00, which is four hours,
        // or 48 five-minute steps.
        Date beginDate = new Date(2020 - 1900, 7, 9, 8, 0, 0);
        Date endDate = new Date(2020 - 1900, 7, 9, 12, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setInOutType("all");
        request.setInternetType("all");
        request.setFreq("by5min");
        SynozaGetAvailableBandwidthResult result = ossClient.synozaGetAvailableBandwidth(request);
        for (SynozaAvailableBandwidthStatistics statistics : result.getBandwidthStatistics()) {
            List<SynozaAvailableBandwidthStatisticsData> datas = statistics.getStatisticsData();
            System.out.println("GetAvailableBandwidth:\t Date:" + statistics.getStatisticsDate());
            // This index loop prints regions in the order the result list holds them, and it needs
            // a non-null list from getStatisticsData.
            for (int i = 0; i < datas.size(); i++) {
                SynozaAvailableBandwidthStatisticsData data = datas.get(i);
                System.out.println("\t RegionName:" + data.getRegionName()
                        + "\t InternetInbound:" + data.getInternetInbound()
                        + "\t NonInternetInbound:" + data.getNonInternetInbound()
                        + "\t InternetOutbound:" + data.getInternetOutbound()
                        + "\t NonInternetOutbound:" + data.getNonInternetOutbound());
            }
        }
    }

    /**
     * Counts requests by HTTP method with network type and request type both set to "all". For
     * get, head, put, post, delete and other, it prints the internet count followed by the
     * non-internet count.
     */
    public static void synozaGetRequests(AmazonS3 ossClient) {
        SynozaGetRequestsRequest request = new SynozaGetRequestsRequest();
        // Month 8 is September. The window is 8 September 2019 from 00:00 to 02:00, the same
        // two-hour by5min span as synozaGetDeleteCapacity but one day earlier.
        Date beginDate = new Date(2019 - 1900, 8, 8, 0, 0, 0);
        Date endDate = new Date(2019 - 1900, 8, 8, 2, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setInternetType("all");
        request.setRequestsType("all");
        request.setFreq("by5min");
        SynozaGetRequestsResult result = ossClient.synozaGetRequests(request);
        for (SynozaGetRequestsStatistics statistics : result.getRequestsStatistics()) {
            SynozaGetRequestsStatisticsData data = statistics.getStatisticsData();
            System.out.println("GetRequests:\t Date:" + statistics.getStatisticsDate()
                    + "\t GetRequest :" + data.getGetRequest()
                    + "\t HeadRequest:" + data.getHeadRequest()
                    + "\t PutRequest:" + data.getPutRequest()
                    + "\t PostRequest:" + data.getPostRequest()
                    + "\t DeleteRequest:" + data.getDeleteRequest()
                    + "\t OthersRequest:" + data.getOtherRequest()
                    + "\t GetRequest NonInternet:" + data.getNonInternetGetRequest()
                    + "\t HeadRequest NonInternet:" + data.getNonInternetHeadRequest()
                    + "\t PutRequest NonInternet:" + data.getNonInternetPutRequest()
                    + "\t PostRequest NonInternet:" + data.getNonInternetPostRequest()
                    + "\t DeleteRequest NonInternet:" + data.getNonInternetDeleteRequest()
                    + "\t OthersRequest NonInternet:" + data.getNonInternetOtherRequest()
            );
        }
    }

    /**
     * Queries return-code statistics at byDay frequency, with the request and response types each
     * narrowed to a two-item list.
     */
    public static void synozaGetReturnCode(AmazonS3 ossClient) {
        SynozaGetReturnCodeRequest request = new SynozaGetReturnCodeRequest();
        // Month 6 is July. The window runs from 9 July 2020 00:00 to 13 July 00:00, which is four
        // days, so byDay divides it into four daily steps.
        Date beginDate = new Date(2020 - 1900, 6, 9, 0, 0, 0);
        Date endDate = new Date(2020 - 1900, 6, 13, 0, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setInternetType("all");
        // Both filter lists are new ArrayLists built on each call. The request-type list holds get
        // and put, and the response-type list holds Response200 and Response500.
        List<String> requestTypeList = new ArrayList<String>();
        requestTypeList.add("get");
        requestTypeList.add("put");
        request.setRequestsTypeList(requestTypeList);
        List<String> responseTypeList = new ArrayList<String>();
        responseTypeList.add("Response200");
        responseTypeList.add("Response500");
        request.setResponseTypeList(responseTypeList);
        request.setFreq("byDay");
        SynozaGetReturnCodeResult result = ossClient.synozaGetReturnCode(request);
        for (SynozaGetReturnCodeStatistics statistics : result.getReturnCodeStatistics()) {
            SynozaGetReturnCodeStatisticsData data = statistics.getStatisticsData();
            // The print reads every method-and-status getter for both network types, not only the
            // combinations named in the two filter lists. Each unrequested combination therefore
            // prints whatever value the result object holds for it.
            System.out.println("GetReturnCode:\t Date:" + statistics.getStatisticsDate()
                    + "\t Internet Get 200 :" + data.getGet200()
                    + "\t Internet Get 206 :" + data.getGet206()
                    + "\t Internet Get 403 :" + data.getGet403()
                    + "\t Internet Get 404 :" + data.getGet404()
                    + "\t Internet Get 4xx :" + data.getGet4xx()
                    + "\t Internet Head 200 :" + data.getHead200()
                    + "\t Internet Head 206 :" + data.getHead206()
                    + "\t Internet Head 403 :" + data.getHead403()
                    + "\t Internet Head 404 :" + data.getHead404()
                    + "\t Internet Head 4xx :" + data.getHead4xx()
                    + "\t Internet Put 200 :" + data.getPut200()
                    + "\t Internet Put 403 :" + data.getPut403()
                    + "\t Internet Put 404 :" + data.getPut404()
                    + "\t Internet Put 4xx :" + data.getPut4xx()
                    + "\t Internet Post 200 :" + data.getPost200()
                    + "\t Internet Post 403 :" + data.getPost403()
                    + "\t Internet Post 404 :" + data.getPost404()
                    + "\t Internet Post 4xx :" + data.getPost4xx()
                    + "\t Internet Delete 200 :" + data.getDelete200()
                    + "\t Internet Delete 204 :" + data.getDelete204()
                    + "\t Internet Delete 403 :" + data.getDelete403()
                    + "\t Internet Delete 404 :" + data.getDelete404()
                    + "\t Internet Delete 4xx :" + data.getDelete4xx()
                    + "\t Internet Others 200 :" + data.getOthers200()
                    + "\t Internet Others 403 :" + data.getOthers403()
                    + "\t Internet Others 404 :" + data.getOthers404()
                    + "\t Internet Others 4xx :" + data.getOthers4xx()
                    + "\t NonInternet Get 200 :" + data.getGet200NonInternet()
                    + "\t NonInternet Get 206 :" + data.getGet206NonInternet()
                    + "\t NonInternet Get 403 :" + data.getGet403NonInternet()
                    + "\t NonInternet Get 404 :" + data.getGet404NonInternet()
                    + "\t NonInternet Get 4xx :" + data.getGet4xxNonInternet()
                    + "\t NonInternet Head 200 :" + data.getHead200NonInternet()
                    + "\t NonInternet Head 206 :" + data.getHead206NonInternet()
                    + "\t NonInternet Head 403 :" + data.getHead403NonInternet()
                    + "\t NonInternet Head 404 :" + data.getHead404NonInternet()
                    + "\t NonInternet Head 4xx :" + data.getHead4xxNonInternet()
                    + "\t NonInternet Put 200 :" + data.getPut200NonInternet()
                    + "\t NonInternet Put 403 :" + data.getPut403NonInternet()
                    + "\t NonInternet Put 404 :" + data.getPut404NonInternet()
                    + "\t NonInternet Put 4xx :" + data.getPut4xxNonInternet()
                    + "\t NonInternet Post 200 :" + data.getPost200NonInternet()
                    + "\t NonInternet Post 403 :" + data.getPost403NonInternet()
                    + "\t NonInternet Post 404 :" + data.getPost404NonInternet()
                    + "\t NonInternet Post 4xx :" + data.getPost4xxNonInternet()
                    + "\t NonInternet Delete 200 :" + data.getDelete200NonInternet()
                    + "\t NonInternet Delete 204 :" + data.getDelete204NonInternet()
                    + "\t NonInternet Delete 403 :" + data.getDelete403NonInternet()
                    + "\t NonInternet Delete 404 :" + data.getDelete404NonInternet()
                    + "\t NonInternet Delete 4xx :" + data.getDelete4xxNonInternet()
                    + "\t NonInternet Others 200 :" + data.getOthers200NonInternet()
                    + "\t NonInternet Others 403 :" + data.getOthers403NonInternet()
                    + "\t NonInternet Others 404 :" + data.getOthers404NonInternet()
                    + "\t NonInternet Others 4xx :" + data.getOthers4xxNonInternet()
            );
        }
    }

    /**
     * Reads concurrent connection counts at five-minute frequency, split into internet and
     * non-internet.
     */
    public static void synozaGetConcurrentConnection(AmazonS3 ossClient) {
        SynozaGetConcurrentConnectionRequest request = new SynozaGetConcurrentConnectionRequest();
        // Month 2 is March. The window is 9 March 2020 from 15:00 to 23:00, which is eight hours,
        // or 96 five-minute steps at by5min.
        Date beginDate = new Date(2020 - 1900, 2, 9, 15, 0, 0);
        Date endDate = new Date(2020 - 1900, 2, 9, 23, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setInternetType("all");
        request.setFreq("by5min");
        request.setInternetType("all");
        SynozaGetConcurrentConnectionResult result = ossClient.synozaGetConcurrentConnection(request);
        for (SynozaGetConcurrentConnectionStatistics statistics : result.getConcurrentConnectionStatistics()) {
            SynozaGetConcurrentConnectionStatisticsData data = statistics.getStatisticsData();
            System.out.println("getConcurrentConnection:\t Date:" + statistics.getStatisticsDate()
                    + "\t InternetConnection :" + data.getInternetConnection()
                    + "\t NonInternetConnection :" + data.getNonInternetConnection()
            );
        }
    }

    /**
     * Deprecated per-pool usage query for the configured bucket. A pool entry without a data list
     * prints its pool name and a no-usage message instead of records.
     */
    @Deprecated
    public static void synozaGetUsage(AmazonS3 ossClient) {
        SynozaGetUsageRequest request = new SynozaGetUsageRequest();
        // Month 7 is August, so the window is one day: 24 August 2020 00:00 to 25 August 00:00.
        Date beginDate = new Date(2020 - 1900, 7, 24, 0, 0, 0);
        Date endDate = new Date(2020 - 1900, 7, 25, 0, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setBucketName(TestConfig.bucketName);
        // This false flag is the only granularity setting on this request, since no frequency
        // string is set.
        request.setMinutesFrequenceEnabled(false);
        SynozaGetUsageResult result = ossClient.synozaGetUsage(request);
        // getDatailUsage returns one entry per pool. Each entry prints either its records or a
        // single no-usage line.
        for (SynozaPoolUsage statistics : result.getDatailUsage()) {
            ArrayList<SynozaPoolUsageData> datas = statistics.getSynozaPoolUsageData();
            // A null list is the no-data case that the else branch handles. The pool entry itself
            // must not be null, because getSynozaPoolUsageData is called on it first.
            if (datas != null) {
                for (SynozaPoolUsageData data : datas) {
                    System.out.println("GetUsage:\t Date:" + data.getDate()
                            + "\t capacity :" + data.getCapacity()
                            + "\t upload :" + data.getUpload()
                            + "\t download :" + data.getDownload()
                            + "\t deleteFlow :" + data.getDeleteFlow()
                            + "\t getRequest :" + data.getGetRequest()
                            + "\t headRequest :" + data.getHeadRequest()
                            + "\t nonInternetUpload :" + data.getNonInternetUpload()
                            + "\t nonInternetOtherRequest :" + data.getNonInternetOtherRequest()
                    );
                }
            } else {
                // Printing the pool name shows which pool returned no usage records.
                System.out.println(statistics.getPoolName() + " no usage info.");
            }
        }
    }

    /**
     * Deprecated like synozaGetUsage. It queries available bandwidth per pool rather than per
     * bucket.
     */
    @Deprecated
    public static void synozaGetAvailBandwidth(AmazonS3 ossClient) {
        SynozaGetAvailBandwidthRequest request = new SynozaGetAvailBandwidthRequest();
        // Month 6 is July. The window is 8 July 2020 from 00:00 to 10:00, and no frequency is set
        // on this request.
        Date beginDate = new Date(2020 - 1900, 6, 8, 0, 0, 0);
        Date endDate = new Date(2020 - 1900, 6, 8, 10, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        List<String> regions = new ArrayList<String>();
        regions.add(location1);
        regions.add(location2);
        request.setPools(regions);
        SynozaGetAvailBandwidthResult result = ossClient.synozaGetAvailBandwidth(request);
        for (SynozaPoolAvailBandwidth statistics : result.getDetailAvailBandwidth()) {
            // There is no null check here. A null pool entry or a null data list throws
            // NullPointerException, whereas synozaGetBandwidth and synozaGetConnection skip them.
            for (SynozaPoolAvailBandwidthData data : statistics.getSynozaPoolAvailBandwidthData()) {
                System.out.println("GetAvailBandwidth:\t Date:" + data.getDate()
                        + "\t availableUploadBW :" + data.getAvailableUploadBW()
                        + "\t availableDownloadBW :" + data.getAvailableDownloadBW()
                        + "\t nonInternetAvailableUploadBW :" + data.getNonInternetAvailableUploadBW()
                        + "\t nonInternetAvailableDownloadBW :" + data.getNonInternetAvailableDownloadBW()
                );
            }
        }
    }

    /**
     * Deprecated per-pool bandwidth query for the configured bucket. It covers 5 August 2020
     * (month 7) from 00:00 to 23:00 and sets no frequency.
     */
    @Deprecated
    public static void synozaGetBandwidth(AmazonS3 ossClient) {
        SynozaGetBandwidthRequest request = new SynozaGetBandwidthRequest();
        Date beginDate = new Date(2020 - 1900, 7, 5, 0, 0, 0);
        Date endDate = new Date(2020 - 1900, 7, 5, 23, 0, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setBucketName(TestConfig.bucketName);
        SynozaGetBandwidthResult result = ossClient.synozaGetBandwidth(request);
        for (SynozaPoolBandwidth statistics : result.getDetailBandwidth()) {
            // Skips a null pool entry and a pool with no data list. The entry is tested for null
            // first, so the getter is never called on a null entry.
            if ((null == statistics || null == statistics.getSynozaPoolBandwidthData())) {
                continue;
            }
            for (SynozaPoolBandwidthData data : statistics.getSynozaPoolBandwidthData()) {
                // These lines start with GetUsage, the same prefix as the lines from
                // synozaGetUsage and synozaGetConnection. Output from these methods can only be
                // told apart by the field names after the date.
                System.out.println("GetUsage:\t Date:" + data.getDate()
                        + "\t uploadBW :" + data.getUploadBW()
                        + "\t downloadBW :" + data.getDownloadBW()
                        + "\t roamUploadBW :" + data.getRoamUploadBW()
                        + "\t roamDownloadBW :" + data.getRoamDownloadBW()
                        + "\t nonInternetUploadBW :" + data.getNonInternetUploadBW()
                        + "\t nonInternetDownloadBW :" + data.getNonInternetDownloadBW()
                        + "\t nonInternetRoamDownloadBW :" + data.getNonInternetRoamDownloadBW()
                );
            }
        }
    }

    @Deprecated
    public static void synozaGetConnection(AmazonS3 ossClient) {
        // Deprecated per-pool connection query for the configured bucket. It skips entries and
        // prints records the same way as synozaGetBandwidth.
        SynozaGetConnectionRequest request = new SynozaGetConnectionRequest();
        Date beginDate = new Date(2020 - 1900, 7, 5, 16, 0, 0);
        // A four-minute window: 5 August 2020 from 16:00 to 16:04, with no frequency set.
        Date endDate = new Date(2020 - 1900, 7, 5, 16, 4, 0);
        request.setBeginDate(beginDate);
        request.setEndDate(endDate);
        request.setBucketName(TestConfig.bucketName);
        SynozaGetConnectionResult result = ossClient.synozaGetConnection(request);
        for (SynozaPoolConnection statistics : result.getDetailConnections()) {
            // Null entries and missing data lists are skipped, the same way as in
            // synozaGetBandwidth.
            if ((null == statistics || null == statistics.getSynozaPoolConnectionData())) {
                continue;
            }
            for (SynozaPoolConnectionData data : statistics.getSynozaPoolConnectionData()) {
                // Prints one line per data point, holding only its date and connection count.
                System.out.println("GetUsage:\t Date:" + data.getDate()
                                + "\t connection :" + data.getConnection()
                );
            }
        }
    }

    /**
     * Builds the client that every sample method receives from main. It uses 30-second timeouts,
     * HTTPS, and the payload-signing option.
     */
    public static AmazonS3 getAmazonS3() {
        // Both timeouts are in milliseconds, so 30000 is 30 seconds for making the connection and
        // 30 seconds for socket reads.
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setConnectionTimeout(30000);
        clientConfig.setSocketTimeout(30000);
        // Requests go over HTTPS.
        clientConfig.setProtocol(Protocol.HTTPS);
        // Payload signing is turned on in this options object, which is applied to the client
        // through setS3ClientOptions after the endpoint is set.
        S3ClientOptions options = new S3ClientOptions();
        options.setPayloadSigningEnabled(true);
        // The client is built from the credentials and the configuration above. The endpoint and
        // the options are then applied through setters on the same instance before it is returned.
        AmazonS3 ossClient = new AmazonS3Client(new PropertiesCredentials("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
        // main passes the client built here to synozaGetCapacity, so that query is sent to this
        // fixed host.
        ossClient.setEndpoint("oos-cn-mg.ctyunapi.cn");
        ossClient.setS3ClientOptions(options);
        return ossClient;
    }
}
