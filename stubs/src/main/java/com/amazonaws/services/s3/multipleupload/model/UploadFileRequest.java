package com.amazonaws.services.s3.multipleupload.model;

/**
 * Stand-in for the OOS SDK 6.x upload request (the OOS SDK cannot be had): a local file to upload
 * to bucket/key in parts of partSize bytes on taskNum threads, with a checkpoint file when
 * enableCheckpoint is set.
 */
public class UploadFileRequest {
    private final String bucketName;
    private final String key;
    private String uploadFile;
    private int taskNum = 1;
    private long partSize = 5 * 1024 * 1024;
    private boolean enableCheckpoint;

    public UploadFileRequest(String bucketName, String key) {
        this.bucketName = bucketName;
        this.key = key;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getUploadFile() {
        return uploadFile;
    }

    public void setUploadFile(String uploadFile) {
        this.uploadFile = uploadFile;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public long getPartSize() {
        return partSize;
    }

    public void setPartSize(long partSize) {
        this.partSize = partSize;
    }

    public boolean isEnableCheckpoint() {
        return enableCheckpoint;
    }

    public void setEnableCheckpoint(boolean enableCheckpoint) {
        this.enableCheckpoint = enableCheckpoint;
    }
}
