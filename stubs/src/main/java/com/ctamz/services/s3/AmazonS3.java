package com.ctamz.services.s3;

import com.ctamz.services.s3.model.AbortMultipartUploadRequest;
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
import com.ctamz.services.s3.model.PutObjectRequest;
import com.ctamz.services.s3.model.PutObjectResult;
import com.ctamz.services.s3.model.S3Object;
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

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot
 * be had): the S3 calls the migration program makes, plus the OOS bucket location and the
 * management statistics.
 */
public interface AmazonS3 {
    void setEndpoint(String endpoint);

    ObjectMetadata getObjectMetadata(String bucketName, String key);

    S3Object getObject(GetObjectRequest request);

    PutObjectResult putObject(PutObjectRequest request);

    InitiateMultipartUploadResult initiateMultipartUpload(InitiateMultipartUploadRequest request);

    UploadPartResult uploadPart(UploadPartRequest request);

    void completeMultipartUpload(CompleteMultipartUploadRequest request);

    void abortMultipartUpload(AbortMultipartUploadRequest request);

    void deleteObject(String bucketName, String key);

    CopyObjectResult copyObject(CopyObjectRequest request);

    CopyPartResult copyPart(CopyPartRequest request);

    ObjectListing listObjects(ListObjectsRequest request);

    boolean doesBucketExist(String bucketName);

    void setBucketVersioningConfiguration(SetBucketVersioningConfigurationRequest request);

    BucketVersioningConfiguration getBucketVersioningConfiguration(String bucketName);

    SynozaGetBucketLocationResult getBucketLocation(String bucketName);

    void setS3ClientOptions(S3ClientOptions options);

    SynozaGetCapacityResult synozaGetCapacity(SynozaGetCapacityRequest request);

    SynozaGetDeleteCapacityResult synozaGetDeleteCapacity(SynozaDeleteCapacityRequest request);

    SynozaGetTrafficsResult synozaGetTraffics(SynozaGetTrafficsRequest request);

    SynozaGetAvailableBandwidthResult synozaGetAvailableBandwidth(SynozaGetAvailableBandwidthRequest request);

    SynozaGetRequestsResult synozaGetRequests(SynozaGetRequestsRequest request);

    SynozaGetReturnCodeResult synozaGetReturnCode(SynozaGetReturnCodeRequest request);

    SynozaGetConcurrentConnectionResult synozaGetConcurrentConnection(SynozaGetConcurrentConnectionRequest request);

    SynozaGetUsageResult synozaGetUsage(SynozaGetUsageRequest request);

    SynozaGetAvailBandwidthResult synozaGetAvailBandwidth(SynozaGetAvailBandwidthRequest request);

    SynozaGetBandwidthResult synozaGetBandwidth(SynozaGetBandwidthRequest request);

    SynozaGetConnectionResult synozaGetConnection(SynozaGetConnectionRequest request);
}
