/*
 * Exercises a trail-management client from the command line. One factory method builds the client,
 * and each static helper fills one request object with fixed values, sends it through that client
 * and prints the fields of the returned result. main creates the client and runs only createTrail.
 * The other helpers (delete, describe, status, event selectors, update, start and stop logging,
 * event lookup) take the same client and can be called from main in its place. Any failure a
 * helper's client call throws propagates up to main's handlers.
 */
package cn.synoza.test;

import cn.synoza.services.cloudtrail.ClientException;
import cn.synoza.services.cloudtrail.CloudTrailClient;
import cn.synoza.services.cloudtrail.ServiceException;
import cn.synoza.services.cloudtrail.model.CloudTrailEvent;
import cn.synoza.services.cloudtrail.model.CreateTrailRequest;
import cn.synoza.services.cloudtrail.model.CreateTrailResult;
import cn.synoza.services.cloudtrail.model.DeleteTrailRequest;
import cn.synoza.services.cloudtrail.model.DeleteTrailResult;
import cn.synoza.services.cloudtrail.model.DescribeTrailsRequest;
import cn.synoza.services.cloudtrail.model.DescribeTrailsResult;
import cn.synoza.services.cloudtrail.model.EventSelector;
import cn.synoza.services.cloudtrail.model.GetEventSelectorsRequest;
import cn.synoza.services.cloudtrail.model.GetEventSelectorsResult;
import cn.synoza.services.cloudtrail.model.GetTrailStatusRequest;
import cn.synoza.services.cloudtrail.model.GetTrailStatusResult;
import cn.synoza.services.cloudtrail.model.LookupEventsRequest;
import cn.synoza.services.cloudtrail.model.LookupEventsResult;
import cn.synoza.services.cloudtrail.model.PutEventSelectorsRequest;
import cn.synoza.services.cloudtrail.model.PutEventSelectorsResult;
import cn.synoza.services.cloudtrail.model.StartLoggingRequest;
import cn.synoza.services.cloudtrail.model.StartLoggingResult;
import cn.synoza.services.cloudtrail.model.StopLoggingRequest;
import cn.synoza.services.cloudtrail.model.StopLoggingResult;
import cn.synoza.services.cloudtrail.model.Trail;
import cn.synoza.services.cloudtrail.model.UpdateTrailRequest;
import cn.synoza.services.cloudtrail.model.UpdateTrailResult;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.PropertiesCredentials;

import java.util.ArrayList;

public class CloundTrailTest {
    
    /**
     * The client is built inside the try, so a failure in getCloudTrailClient reaches the generic
     * handler before any banner is printed. ServiceException is handled first so that the
     * service's response headers are printed along with the exception text; any other exception
     * prints a stack trace.
     */
    public static void main(String[] args) throws Exception {

        try {
            CloudTrailClient trailClient = getCloudTrailClient();
            System.out.println("\n\n");
            System.out.println("===========OOS Java Sample Boot OK!================\n\n\n");
            
            // Sets the SDK system property that turns on V4 signing for S3 clients;
            // getCloudTrailClient sets the same property, so it is already true by this point.
            System.setProperty("com.amazonaws.services.s3.enableV4", "true"); 
            
            createTrail(trailClient);
            System.out.println("                congratulation!                   \n\n\n");
            System.out.println("===========OOS Java Sample Test OK!================\n");
        } catch (ServiceException sex) {
            System.out.println("\nServiceException:\n");
            System.out.println(sex.getResponseHeader().toString());
            System.out.println(sex.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Creates trail "Trail04" with bucket TestConfig.bucketName and key prefix "auditlog/", then
     * prints the name, bucket, prefix and ARN returned in the result. The name is fixed, so every
     * run asks for the same trail name.
     */
    public static void createTrail(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
    	
    	CreateTrailRequest request = new CreateTrailRequest();
    	request.setName("Trail04");
    
    	request.setS3BucketName(TestConfig.bucketName);
    	request.setS3KeyPrefix("auditlog/");
    	
        CreateTrailResult result = trailClient.createTrail(request);
        
        System.out.println("\ncreateTrail:\t Name:"+result.getName() +
                 "\t S3BucketName :"+result.getS3BucketName() +
                 "\t S3KeyPrefix :"+result.getS3KeyPrefix() +
                 "\t TrailARN :"+result.getTrailARN());

    }
    
    /**
     * Deletes the trail named "Trail03", which is a different name from the one createTrail uses,
     * and prints only the response headers of the result.
     */
    public static void deleteTrail(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
    	
    	DeleteTrailRequest request = new DeleteTrailRequest();
      	request.setName("Trail03");
        
        DeleteTrailResult result = trailClient.deleteTrail(request);
        
        System.out.println("\ndeleteTrail: OK!\n");
        System.out.println(result.getResponseHeader().toString());
    }
    
    /**
     * Requests the trails named in a one-element list ("Trail02") and prints the name, bucket,
     * prefix and ARN of each Trail in the result; if the result list is empty, only the OK line is
     * printed.
     */
    public static void describeTrails(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        DescribeTrailsRequest request = new DescribeTrailsRequest();
        ArrayList<String> trailNameList = new ArrayList<String>();
        trailNameList.add("Trail02");
        request.setTrailNameList(trailNameList);
        
        DescribeTrailsResult result = trailClient.describeTrails(request);
        
        System.out.println("\ndescribeTrails: OK!\n");

        for(Trail trail:result.getTrailList()){
            
            System.out.println("\nTrail:\t Name:"+trail.getName() +
                 "\t S3BucketName :"+trail.getS3BucketName() +
                 "\t S3KeyPrefix :"+trail.getS3KeyPrefix() +
                 "\t TrailARN :"+trail.getTrailARN());
        }
        
    }
    
    /**
     * Queries the logging state of trail "nm02" and prints the IsLogging flag plus the latest
     * delivery, start-logging and stop-logging times as the result returns them.
     */
    public static void getTrailStatus(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        GetTrailStatusRequest request = new GetTrailStatusRequest();
        request.setName("nm02");
        
        GetTrailStatusResult result = trailClient.getTrailStatus(request);
        
        System.out.println("\ngetTrailStatus: OK!\n");

        System.out.println("\nTrailStatus:\t IsLogging:"+result.getIsLogging() +
                 "\t LatestDeliveryTime :"+result.getLatestDeliveryTime() +
                 "\t StartLoggingTime :"+result.getStartLoggingTime() +
                 "\t StopLoggingTime :"+result.getStopLoggingTime());
    }
    
    /**
     * Sends one event selector with ReadWriteType "All" for trail "nm02", then prints the
     * ReadWriteType of each selector in the result and the trail ARN.
     */
    public static void putEventSelectors(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        PutEventSelectorsRequest request = new PutEventSelectorsRequest();
        request.setTrailName("nm02");
        
        ArrayList<EventSelector> eventSelectorList = new ArrayList<EventSelector>();
        
        EventSelector eventSelector1 = new EventSelector();
        eventSelector1.setReadWriteType("All");
        
        eventSelectorList.add(eventSelector1);
        
        request.setEventSelectors(eventSelectorList);
        
        PutEventSelectorsResult result = trailClient.putEventSelectors(request);
        
        System.out.println("\nputEventSelectors: OK!\n");

        for(EventSelector eventSelector:result.getEventSelectors()){
            
            System.out.println("\nEventSelector:\t ReadWriteType :"+eventSelector.getReadWriteType());
        }
        
        System.out.println("\nTrailARN:"+result.getTrailARN());
    }
    
    /**
     * Reads back the selectors of trail "nm02" and prints the same fields that putEventSelectors
     * prints, so the output of the two methods can be compared line for line.
     */
    public static void getEventSelectors(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        GetEventSelectorsRequest request = new GetEventSelectorsRequest();
        request.setTrailName("nm02");
        
        GetEventSelectorsResult result = trailClient.getEventSelectors(request);
        
        System.out.println("\ngetEventSelectors: OK!\n");

        for(EventSelector eventSelector:result.getEventSelectors()){

            System.out.println("\nEventSelector:\t ReadWriteType :"+eventSelector.getReadWriteType());
        }
        
        System.out.println("\nTrailARN:"+result.getTrailARN());
    }
    
    /**
     * Sets bucket "cloudtrail10" and prefix "auditlog/" on trail "nm02", then prints the name,
     * bucket, prefix and ARN from the result.
     */
    public static void updateTrail(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        UpdateTrailRequest request = new UpdateTrailRequest();
        request.setName("nm02");
        
        request.setS3BucketName("cloudtrail10");
        
        request.setS3KeyPrefix("auditlog/");
        
        UpdateTrailResult result = trailClient.updateTrail(request);
        
        System.out.println("\nupdateTrail:\t Name:"+result.getName() +
                 "\t S3BucketName :"+result.getS3BucketName() +
                 "\t S3KeyPrefix :"+result.getS3KeyPrefix() +
                 "\t TrailARN :"+result.getTrailARN());
       
    }

    /**
     * Starts logging for "nm02" and prints the response headers; getTrailStatus on the same name
     * reports the IsLogging flag afterwards.
     */
    public static void startLogging(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        StartLoggingRequest request = new StartLoggingRequest();
        request.setName("nm02");
        
        StartLoggingResult result = trailClient.startLogging(request);
        
        System.out.println("\nstartLogging OK!\n");
        System.out.println(result.getResponseHeader().toString());
    }
    
    /**
     * The stopping counterpart of startLogging for the same trail name, again printing only the
     * response headers.
     */
    public static void stopLogging(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        StopLoggingRequest request = new StopLoggingRequest();
        request.setName("nm02");
        
        StopLoggingResult result = trailClient.stopLogging(request);
        
        System.out.println("\nstopLogging OK!\n");
        System.out.println(result.getResponseHeader().toString());
    }
    
    /**
     * Looks up events with no field set other than a page size of 30, then prints the response
     * headers, each event's toString and finally the NextToken from the result.
     */
    public static void lookupEvents(CloudTrailClient trailClient) 
            throws ServiceException, ClientException, Exception{
        
        LookupEventsRequest request = new LookupEventsRequest();
        request.setMaxResults(30);
        
        LookupEventsResult result = trailClient.lookupEvents(request);
        
        System.out.println("\nlookupEvents: OK!\n");

        System.out.println(result.getResponseHeader().toString());
        
        for(CloudTrailEvent event:result.getEvents()){

        	System.out.println("\nEvent:\t CloudTrailEvent :"+event.toString());
        }
        
        System.out.println("\nNextToken:" + result.getNextToken());
    }
    
    /**
     * Builds a client whose configuration selects plain HTTP, gives it credentials built from the
     * access-key and secret-key strings, and then sets its endpoint to a full https URL. Both main
     * and the helpers depend on this single factory for their client.
     */
    public static CloudTrailClient getCloudTrailClient() {
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setProtocol(Protocol.HTTP);
        
        System.setProperty("com.amazonaws.services.s3.enableV4", "true"); 
        
        CloudTrailClient trailClient = new CloudTrailClient(new PropertiesCredentials(
                "YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"), clientConfig);
        
        trailClient.setEndpoint("https://oos-cn-cloudtrail.ctyunapi.cn");

        return trailClient;
    }
}
