/*
 * Holds a bucket's versioning status and MFA-delete flag; both are nullable and stay null until
 * set, so an absent value differs from a false one.
 */
package cn.synoza.oos.s3model;

/**
 * A bucket's versioning state. Status stays null until set.
 */
public class BucketVersioningConfiguration {
    private String status;
    private Boolean mfaDeleteEnabled;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean isMfaDeleteEnabled() {
        return mfaDeleteEnabled;
    }

    public void setMfaDeleteEnabled(Boolean mfaDeleteEnabled) {
        this.mfaDeleteEnabled = mfaDeleteEnabled;
    }
}
