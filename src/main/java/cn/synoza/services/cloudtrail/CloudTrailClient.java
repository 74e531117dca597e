/*
 * Wraps one AWS SDK CloudTrail client so that each of the ten trail operations follows the same
 * path. The request goes to the SDK client inside a lambda, and the private call helper runs it
 * and translates SDK exceptions. The SDK result is then passed to the constructor of the matching
 * result model. The SDK client is built once in the constructor and shared by every operation, so
 * its credentials, configuration and endpoint apply to all calls.
 */
package cn.synoza.services.cloudtrail;

import cn.synoza.services.cloudtrail.model.CreateTrailRequest;
import cn.synoza.services.cloudtrail.model.CreateTrailResult;
import cn.synoza.services.cloudtrail.model.DeleteTrailRequest;
import cn.synoza.services.cloudtrail.model.DeleteTrailResult;
import cn.synoza.services.cloudtrail.model.DescribeTrailsRequest;
import cn.synoza.services.cloudtrail.model.DescribeTrailsResult;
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
import cn.synoza.services.cloudtrail.model.UpdateTrailRequest;
import cn.synoza.services.cloudtrail.model.UpdateTrailResult;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.cloudtrail.AWSCloudTrailClient;

import java.util.function.Supplier;

/**
 * Client of the OOS CloudTrail API, which speaks the CloudTrail JSON protocol: each call goes
 * through the AWS SDK's CloudTrail client, its errors come back as ServiceException (the service
 * answered) or ClientException (no answer).
 */
public class CloudTrailClient {
    /**
     * Final and assigned only in the constructor, so every operation method works through this one
     * instance.
     */
    private final AWSCloudTrailClient client;

    public CloudTrailClient(AWSCredentials credentials, ClientConfiguration configuration) {
        client = new AWSCloudTrailClient(credentials, configuration);
    }

    /**
     * Affects every later call, because all operations share the one SDK client.
     */
    public void setEndpoint(String endpoint) {
        client.setEndpoint(endpoint);
    }

    public CreateTrailResult createTrail(CreateTrailRequest request) throws ServiceException, ClientException {
        // The SDK result is wrapped rather than returned. The other nine methods repeat this
        // pattern, so adding an operation needs only a result model whose constructor accepts the
        // SDK result.
        return new CreateTrailResult(call(() -> client.createTrail(request)));
    }

    public DeleteTrailResult deleteTrail(DeleteTrailRequest request) throws ServiceException, ClientException {
        return new DeleteTrailResult(call(() -> client.deleteTrail(request)));
    }

    public DescribeTrailsResult describeTrails(DescribeTrailsRequest request) throws ServiceException, ClientException {
        return new DescribeTrailsResult(call(() -> client.describeTrails(request)));
    }

    public GetTrailStatusResult getTrailStatus(GetTrailStatusRequest request) throws ServiceException, ClientException {
        return new GetTrailStatusResult(call(() -> client.getTrailStatus(request)));
    }

    public PutEventSelectorsResult putEventSelectors(PutEventSelectorsRequest request)
            throws ServiceException, ClientException {
        return new PutEventSelectorsResult(call(() -> client.putEventSelectors(request)));
    }

    public GetEventSelectorsResult getEventSelectors(GetEventSelectorsRequest request)
            throws ServiceException, ClientException {
        return new GetEventSelectorsResult(call(() -> client.getEventSelectors(request)));
    }

    public UpdateTrailResult updateTrail(UpdateTrailRequest request) throws ServiceException, ClientException {
        return new UpdateTrailResult(call(() -> client.updateTrail(request)));
    }

    public StartLoggingResult startLogging(StartLoggingRequest request) throws ServiceException, ClientException {
        return new StartLoggingResult(call(() -> client.startLogging(request)));
    }

    public StopLoggingResult stopLogging(StopLoggingRequest request) throws ServiceException, ClientException {
        return new StopLoggingResult(call(() -> client.stopLogging(request)));
    }

    public LookupEventsResult lookupEvents(LookupEventsRequest request) throws ServiceException, ClientException {
        return new LookupEventsResult(call(() -> client.lookupEvents(request)));
    }

    /**
     * Turns SDK failures into this package's checked exceptions and keeps the SDK exception as the
     * cause. Runtime exceptions outside the SDK hierarchy propagate unchanged.
     */
    private static <T> T call(Supplier<T> call) throws ServiceException, ClientException {
        try {
            return call.get();
        } catch (AmazonServiceException e) {
            throw new ServiceException(e);
        } catch (AmazonClientException e) {
            // The ClientException constructor copies the cause's message, so the SDK's text stays
            // visible at the top level as well as through getCause.
            throw new ClientException(e);
        }
    }
}
