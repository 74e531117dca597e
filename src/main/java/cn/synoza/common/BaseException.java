package cn.synoza.common;

/**
 * An error that carries the HTTP status and the S3-style error code to answer with. message is the
 * text for the client; the exception's own message is the detail for the log.
 */
public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;
    public int status;
    public String code;
    public String message;

    public BaseException(int status, String code) {
        this(code, status, code, null);
    }

    public BaseException(int status, String code, String message) {
        this(message, status, code, message);
    }

    public BaseException(String detail, int status, String code) {
        this(detail, status, code, null);
    }

    public BaseException(String detail, int status, String code, String message) {
        super(detail);
        this.status = status;
        this.code = code;
        this.message = message;
    }

    /** With the exception that caused it. */
    public BaseException(int status, String code, String message, Throwable cause) {
        this(message, status, code, message);
        initCause(cause);
    }
}
