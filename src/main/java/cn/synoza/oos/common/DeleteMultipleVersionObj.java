package cn.synoza.oos.common;

import cn.synoza.common.exception.ParseException;

import java.util.List;

/**
 * A delete of several objects, each by key and optionally by version.
 */
public class DeleteMultipleVersionObj {
    private boolean quiet = false;
    private boolean errorContinue = true;
    private boolean reserve = true;
    private List<KeyVersion> objects;

    /**
     * A request names 1 to 1000 objects, each with a key (else MalformedXML); a version given must
     * be between 0 and 9223372036854775806 (else InvalidArgument).
     */
    public void checkParam() throws ParseException {
        if (objects == null || objects.isEmpty() || objects.size() > 1000) {
            throw new ParseException(400, "MalformedXML",
                    "The XML you provided was not well-formed or did not validate against our published schema.");
        }
        for (KeyVersion object : objects) {
            if (object == null || object.key == null) {
                throw new ParseException(400, "MalformedXML",
                        "The XML you provided was not well-formed or did not validate against our published schema.");
            }
            if (object.version != null && (object.version < 0 || object.version == Long.MAX_VALUE)) {
                throw new ParseException(400, "InvalidArgument",
                        "The value of versionId must be between 0~9223372036854775806.");
            }
        }
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public boolean isErrorContinue() {
        return errorContinue;
    }

    public void setErrorContinue(boolean errorContinue) {
        this.errorContinue = errorContinue;
    }

    public boolean isReserve() {
        return reserve;
    }

    public void setReserve(boolean reserve) {
        this.reserve = reserve;
    }

    public List<KeyVersion> getObjects() {
        return objects;
    }

    public void setObjects(List<KeyVersion> objects) {
        this.objects = objects;
    }

    public static class KeyVersion {
        private String key;
        /** null when no VersionId was given. */
        private Long version;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public Long getVersion() {
            return version;
        }

        public void setVersion(long version) {
            this.version = version;
        }
    }
}
