package cn.synoza.oos.ostor;

/** Stand-in for the storage-cluster client's error: a message and the disk server's HTTP code. */
public class OstorException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int code;

    public OstorException(String message, int code) {
        super(message);
        this.code = code;
    }

    /** A failure of the client itself, with no disk server's code (0). */
    public OstorException(String message) {
        this(message, 0);
    }

    public int getCode() {
        return code;
    }
}
