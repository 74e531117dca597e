package cn.synoza.oos.common;

import cn.synoza.common.exception.ParseException;

/**
 * A delete of up to maxKey objects under a prefix, listed from a marker, optionally by version.
 */
public class DeleteMultipleVersionObjByPrefix {
    private String prefix;
    private String marker;
    private int maxKey = 1000;
    /** null when no VersionId was given. */
    private Long versionId;
    private boolean errorContinue = true;
    private boolean quiet = false;
    private boolean reserve = true;

    /**
     * Max-keys must be positive, and a version given must be between 0 and 9223372036854775806;
     * else InvalidArgument.
     */
    public void checkParam() throws ParseException {
        if (maxKey <= 0) {
            throw new ParseException(400, "InvalidArgument", "Max-keys must be greater than zero.");
        }
        if (versionId != null && (versionId < 0 || versionId == Long.MAX_VALUE)) {
            throw new ParseException(400, "InvalidArgument",
                    "The value of versionId must be between 0~9223372036854775806.");
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    public int getMaxKey() {
        return maxKey;
    }

    public void setMaxKey(int maxKey) {
        this.maxKey = maxKey;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public boolean isErrorContinue() {
        return errorContinue;
    }

    public void setErrorContinue(boolean errorContinue) {
        this.errorContinue = errorContinue;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isReserve() {
        return reserve;
    }

    public void setReserve(boolean reserve) {
        this.reserve = reserve;
    }
}
