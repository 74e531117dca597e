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

import java.util.Collections;
import java.util.function.Supplier;

/**
 * Stand-in for the OOS SDK (com.ctamz, a relocated fork of the AWS SDK for Java v1 that cannot
 * be had): each call hands on to the served AWS SDK's S3 client, and its exceptions come back as
 * this SDK's. The bucket location names the bucket's one region as its data region.
 */
public class AmazonS3Client implements AmazonS3 {
    private final com.amazonaws.services.s3.AmazonS3Client s3;

    public AmazonS3Client(PropertiesCredentials credentials, ClientConfiguration configuration) {
        s3 = new com.amazonaws.services.s3.AmazonS3Client(credentials, configuration);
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
}
