package com.ctamz.services.s3;

import com.ctamz.AmazonClientException;
import com.ctamz.AmazonServiceException;
import com.ctamz.ClientConfiguration;
import com.ctamz.auth.PropertiesCredentials;
import com.ctamz.services.s3.model.AbortMultipartUploadRequest;
import com.ctamz.services.s3.model.AmazonS3Exception;
import com.ctamz.services.s3.model.BucketVersioningConfiguration;
import com.ctamz.services.s3.model.CompleteMultipartUploadRequest;
import com.ctamz.services.s3.model.CopyObjectRequest;
import com.ctamz.services.s3.model.CopyObjectResult;
import com.ctamz.services.s3.model.CopyPartRequest;
import com.ctamz.services.s3.model.CopyPartResult;
import com.ctamz.services.s3.model.GetObjectRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadRequest;
import com.ctamz.services.s3.model.InitiateMultipartUploadResult;
import com.ctamz.services.s3.model.ListObjectsRequest;
import com.ctamz.services.s3.model.ObjectListing;
import com.ctamz.services.s3.model.ObjectMetadata;
import com.ctamz.services.s3.model.PartETag;
import com.ctamz.services.s3.model.PutObjectRequest;
import com.ctamz.services.s3.model.PutObjectResult;
import com.ctamz.services.s3.model.S3Object;
import com.ctamz.services.s3.model.S3ObjectSummary;
import com.ctamz.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.ctamz.services.s3.model.SynozaGetBucketLocationResult;
import com.ctamz.services.s3.model.UploadPartRequest;
import com.ctamz.services.s3.model.UploadPartResult;
import com.ctamz.services.s3.model.SynozaGetCapacityRequest;
import com.ctamz.services.s3.model.SynozaGetCapacityResult;
import com.ctamz.services.s3.model.SynozaDeleteCapacityRequest;
import com.ctamz.services.s3.model.SynozaGetDeleteCapacityResult;
import com.ctamz.services.s3.model.SynozaGetTrafficsRequest;
import com.ctamz.services.s3.model.SynozaGetTrafficsResult;
import com.ctamz.services.s3.model.SynozaGetAvailableBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetAvailableBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetRequestsRequest;
import com.ctamz.services.s3.model.SynozaGetRequestsResult;
import com.ctamz.services.s3.model.SynozaGetReturnCodeRequest;
import com.ctamz.services.s3.model.SynozaGetReturnCodeResult;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionRequest;
import com.ctamz.services.s3.model.SynozaGetConcurrentConnectionResult;
import com.ctamz.services.s3.model.SynozaGetUsageRequest;
import com.ctamz.services.s3.model.SynozaGetUsageResult;
import com.ctamz.services.s3.model.SynozaGetAvailBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetAvailBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetBandwidthRequest;
import com.ctamz.services.s3.model.SynozaGetBandwidthResult;
import com.ctamz.services.s3.model.SynozaGetConnectionRequest;
import com.ctamz.services.s3.model.SynozaGetConnectionResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot
 * be had): each call hands on to the served AWS SDK's S3 client, and its exceptions come back as
 * this SDK's. The bucket location names the bucket's one region as its data region. The
 * management statistics go as a JSON request naming its Action (POST /?Action=GetCapacity ...) to
 * the endpoint, signed with the access key, and their answer is read as JSON.
 */
public class AmazonS3Client implements AmazonS3 {
    private final com.amazonaws.services.s3.AmazonS3Client s3;

    public AmazonS3Client(PropertiesCredentials credentials, ClientConfiguration configuration) {
        s3 = new com.amazonaws.services.s3.AmazonS3Client(credentials, configuration);
        this.credentials = credentials;
        this.configuration = configuration;
    }

    private static <T> T call(Supplier<T> request) {
        try {
            return request.get();
        } catch (com.amazonaws.services.s3.model.AmazonS3Exception e) {
            throw new AmazonS3Exception(e);
        } catch (com.amazonaws.AmazonServiceException e) {
            throw new AmazonServiceException(e);
        } catch (com.amazonaws.AmazonClientException e) {
            throw new AmazonClientException(e.getMessage(), e);
        }
    }

    public void setEndpoint(String endpoint) {
        s3.setEndpoint(endpoint);
        this.endpoint = endpoint;
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) {
        return call(() -> ObjectMetadata.of(s3.getObjectMetadata(bucketName, key)));
    }

    public S3Object getObject(GetObjectRequest request) {
        return call(() -> new S3Object(s3.getObject(request)));
    }

    public PutObjectResult putObject(PutObjectRequest request) {
        return call(() -> new PutObjectResult(s3.putObject(request).getETag()));
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request) {
        return call(() -> new InitiateMultipartUploadResult(s3.initiateMultipartUpload(request).getUploadId()));
    }

    public UploadPartResult uploadPart(UploadPartRequest request) {
        return call(() -> {
            com.amazonaws.services.s3.model.UploadPartResult result = s3.uploadPart(request);
            return new UploadPartResult(new PartETag(result.getPartNumber(), result.getETag()));
        });
    }

    public void completeMultipartUpload(CompleteMultipartUploadRequest request) {
        call(() -> s3.completeMultipartUpload(request));
    }

    public void abortMultipartUpload(AbortMultipartUploadRequest request) {
        call(() -> {
            s3.abortMultipartUpload(request);
            return null;
        });
    }

    public void deleteObject(String bucketName, String key) {
        call(() -> {
            s3.deleteObject(bucketName, key);
            return null;
        });
    }

    public CopyObjectResult copyObject(CopyObjectRequest request) {
        return call(() -> new CopyObjectResult(s3.copyObject(request).getETag()));
    }

    public CopyPartResult copyPart(CopyPartRequest request) {
        return call(() -> {
            com.amazonaws.services.s3.model.CopyPartResult result = s3.copyPart(request);
            return new CopyPartResult(new PartETag(result.getPartNumber(), result.getETag()));
        });
    }

    public ObjectListing listObjects(ListObjectsRequest request) {
        return call(() -> {
            com.amazonaws.services.s3.model.ObjectListing page = s3.listObjects(request);
            ObjectListing listing = new ObjectListing(page.isTruncated(), page.getNextMarker());
            for (com.amazonaws.services.s3.model.S3ObjectSummary from : page.getObjectSummaries()) {
                S3ObjectSummary summary = new S3ObjectSummary();
                summary.setBucketName(from.getBucketName());
                summary.setKey(from.getKey());
                summary.setSize(from.getSize());
                summary.setETag(from.getETag());
                summary.setLastModified(from.getLastModified());
                summary.setStorageClass(from.getStorageClass());
                listing.getObjectSummaries().add(summary);
            }
            return listing;
        });
    }

    public boolean doesBucketExist(String bucketName) {
        return call(() -> s3.doesBucketExist(bucketName));
    }

    public void setBucketVersioningConfiguration(SetBucketVersioningConfigurationRequest request) {
        call(() -> {
            s3.setBucketVersioningConfiguration(request);
            return null;
        });
    }

    public BucketVersioningConfiguration getBucketVersioningConfiguration(String bucketName) {
        return call(() -> new BucketVersioningConfiguration(s3.getBucketVersioningConfiguration(bucketName).getStatus()));
    }

    public SynozaGetBucketLocationResult getBucketLocation(String bucketName) {
        return call(() -> new SynozaGetBucketLocationResult(Collections.singletonList(s3.getBucketLocation(bucketName))));
    }

    // ---- the OOS management statistics ----

    private static final ObjectMapper JSON = new ObjectMapper().setVisibility(JsonMethod.FIELD, Visibility.ANY)
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private PropertiesCredentials credentials;
    private ClientConfiguration configuration;
    private String endpoint;

    public void setS3ClientOptions(S3ClientOptions options) {
        s3.setS3ClientOptions(com.amazonaws.services.s3.S3ClientOptions.builder()
                .setPayloadSigningEnabled(options.isPayloadSigningEnabled()).build());
    }

    public SynozaGetCapacityResult synozaGetCapacity(SynozaGetCapacityRequest request) {
        return statistics(request, SynozaGetCapacityResult.class);
    }

    public SynozaGetDeleteCapacityResult synozaGetDeleteCapacity(SynozaDeleteCapacityRequest request) {
        return statistics(request, SynozaGetDeleteCapacityResult.class);
    }

    public SynozaGetTrafficsResult synozaGetTraffics(SynozaGetTrafficsRequest request) {
        return statistics(request, SynozaGetTrafficsResult.class);
    }

    public SynozaGetAvailableBandwidthResult synozaGetAvailableBandwidth(SynozaGetAvailableBandwidthRequest request) {
        return statistics(request, SynozaGetAvailableBandwidthResult.class);
    }

    public SynozaGetRequestsResult synozaGetRequests(SynozaGetRequestsRequest request) {
        return statistics(request, SynozaGetRequestsResult.class);
    }

    public SynozaGetReturnCodeResult synozaGetReturnCode(SynozaGetReturnCodeRequest request) {
        return statistics(request, SynozaGetReturnCodeResult.class);
    }

    public SynozaGetConcurrentConnectionResult synozaGetConcurrentConnection(SynozaGetConcurrentConnectionRequest request) {
        return statistics(request, SynozaGetConcurrentConnectionResult.class);
    }

    public SynozaGetUsageResult synozaGetUsage(SynozaGetUsageRequest request) {
        return statistics(request, SynozaGetUsageResult.class);
    }

    public SynozaGetAvailBandwidthResult synozaGetAvailBandwidth(SynozaGetAvailBandwidthRequest request) {
        return statistics(request, SynozaGetAvailBandwidthResult.class);
    }

    public SynozaGetBandwidthResult synozaGetBandwidth(SynozaGetBandwidthRequest request) {
        return statistics(request, SynozaGetBandwidthResult.class);
    }

    public SynozaGetConnectionResult synozaGetConnection(SynozaGetConnectionRequest request) {
        return statistics(request, SynozaGetConnectionResult.class);
    }

    private <T> T statistics(Object request, Class<T> type) {
        String action = request.getClass().getSimpleName().replaceFirst("^Synoza", "").replaceFirst("Request$", "");
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(credentials.getAWSSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(
                    mac.doFinal(("POST\n\napplication/json\n" + date + "\n/").getBytes(StandardCharsets.UTF_8)));
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    configuration.getProtocol() + "://" + endpoint + "/?Action=" + action).openConnection();
            connection.setConnectTimeout(configuration.getConnectionTimeout());
            connection.setReadTimeout(configuration.getSocketTimeout());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Date", date);
            connection.setRequestProperty("Authorization", "AWS " + credentials.getAWSAccessKeyId() + ":" + signature);
            try (OutputStream out = connection.getOutputStream()) {
                JSON.writeValue(out, request);
            }
            int status = connection.getResponseCode();
            JsonNode answer;
            try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = JSON.readTree(in);
            }
            if (status >= 300) {
                com.amazonaws.AmazonServiceException error = new com.amazonaws.AmazonServiceException(
                        answer.path("message").getTextValue());
                error.setStatusCode(status);
                error.setErrorCode(answer.path("code").getTextValue());
                throw new AmazonServiceException(error);
            }
            return JSON.readValue(answer, type);
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new AmazonClientException(e.getMessage(), e);
        }
    }
}
