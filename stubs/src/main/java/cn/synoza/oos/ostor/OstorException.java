package cn.synoza.oos.ostor;

/** Stand-in for the storage-cluster client's error: a message and the disk server's HTTP code. */
public class OstorException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public OstorException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
