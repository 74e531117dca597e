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

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot
 * be had): the S3 calls the migration program makes, plus the OOS bucket location.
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
}
