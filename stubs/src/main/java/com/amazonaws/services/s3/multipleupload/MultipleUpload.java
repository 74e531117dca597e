package com.amazonaws.services.s3.multipleupload;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.multipleupload.model.UploadFileRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the OOS SDK 6.x multipart file upload (the OOS SDK cannot be had), over the served
 * AWS S3 client: the file goes up in parts of the request's part size on its number of threads.
 * With the checkpoint enabled, the upload id and each finished part's ETag are kept in the file
 * &lt;upload file&gt;.ucp, so that a later upload of the same unchanged file to the same key
 * sends only the parts still missing; the checkpoint is removed once the upload is complete.
 */
public class MultipleUpload {
    private static final Log log = LogFactory.getLog(MultipleUpload.class);
    private final UploadFileRequest request;
    private final AmazonS3 s3;

    public MultipleUpload(UploadFileRequest request, AmazonS3 s3) {
        this.request = request;
        this.s3 = s3;
    }

    private static class Checkpoint implements Serializable {
        private static final long serialVersionUID = 1L;
        String bucketName;
        String key;
        long fileLength;
        long lastModified;
        long partSize;
        String uploadId;
        TreeMap<Integer, String> etags = new TreeMap<Integer, String>();

        boolean sameUpload(Checkpoint other) {
            return bucketName.equals(other.bucketName) && key.equals(other.key) && fileLength == other.fileLength
                    && lastModified == other.lastModified && partSize == other.partSize;
        }
    }

    public CompleteMultipartUploadResult upload() {
        File file = new File(request.getUploadFile());
        File checkpointFile = new File(request.getUploadFile() + ".ucp");
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.bucketName = request.getBucketName();
        checkpoint.key = request.getKey();
        checkpoint.fileLength = file.length();
        checkpoint.lastModified = file.lastModified();
        checkpoint.partSize = request.getPartSize();
        Checkpoint saved = request.isEnableCheckpoint() ? load(checkpointFile) : null;
        int parts = (int) Math.max(1, (file.length() + request.getPartSize() - 1) / request.getPartSize());
        if (saved != null && saved.sameUpload(checkpoint)) {
            checkpoint = saved;
            log.info("resuming upload " + checkpoint.uploadId + " of " + checkpoint.key + " from its checkpoint: "
                    + checkpoint.etags.size() + " of " + parts + " parts done");
        } else {
            checkpoint.uploadId = s3.initiateMultipartUpload(
                    new InitiateMultipartUploadRequest(request.getBucketName(), request.getKey())).getUploadId();
            save(checkpoint, checkpointFile);
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, request.getTaskNum()));
        try {
            List<Future<?>> results = new ArrayList<Future<?>>();
            for (int i = 1; i <= parts; i++) {
                if (!checkpoint.etags.containsKey(i)) {
                    results.add(pool.submit(uploadPart(file, i, parts, checkpoint, checkpointFile)));
                }
            }
            for (Future<?> result : results) {
                result.get();
            }
        } catch (ExecutionException e) {
            throw e.getCause() instanceof AmazonClientException ? (AmazonClientException) e.getCause()
                    : new AmazonClientException(e.getCause());
        } catch (InterruptedException e) {
            throw new AmazonClientException(e);
        } finally {
            pool.shutdownNow();
        }
        List<PartETag> etags = new ArrayList<PartETag>();
        for (Map.Entry<Integer, String> part : checkpoint.etags.entrySet()) {
            etags.add(new PartETag(part.getKey(), part.getValue()));
        }
        CompleteMultipartUploadResult result = s3.completeMultipartUpload(new CompleteMultipartUploadRequest(
                request.getBucketName(), request.getKey(), checkpoint.uploadId, etags));
        checkpointFile.delete();
        return result;
    }

    private Runnable uploadPart(File file, int partNumber, int parts, Checkpoint checkpoint, File checkpointFile) {
        return () -> {
            long offset = (partNumber - 1) * request.getPartSize();
            String etag = s3.uploadPart(new UploadPartRequest().withBucketName(request.getBucketName())
                    .withKey(request.getKey()).withUploadId(checkpoint.uploadId).withPartNumber(partNumber)
                    .withFile(file).withFileOffset(offset)
                    .withPartSize(Math.min(request.getPartSize(), file.length() - offset))).getETag();
            synchronized (checkpoint) {
                checkpoint.etags.put(partNumber, etag);
                save(checkpoint, checkpointFile);
            }
            log.info("part " + partNumber + " of " + parts + " of " + request.getKey() + " uploaded");
        };
    }

    private void save(Checkpoint checkpoint, File checkpointFile) {
        if (!request.isEnableCheckpoint()) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(checkpointFile))) {
            out.writeObject(checkpoint);
        } catch (IOException e) {
            throw new AmazonClientException("cannot write the checkpoint " + checkpointFile, e);
        }
    }

    private static Checkpoint load(File checkpointFile) {
        if (!checkpointFile.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(checkpointFile))) {
            return (Checkpoint) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.warn("checkpoint " + checkpointFile + " unreadable, uploading anew: " + e);
            return null;
        }
    }
}
