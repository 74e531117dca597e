/*
 * Checked exception for inventory export failures that carries an ErrorCode and a user-facing
 * message, separate from the internal message held by Exception. getMessage joins all three for
 * logs, while getUserErrorMessage and getErrorMessage return the parts on their own. The constant
 * strings are ready-made user messages.
 */
package cn.synoza.oos.server.inventory;

public class InventoryException extends Exception {
    public final static String ERROR_MESSAGE_TARGET_BUCKET_NOT_EXIST = "Inventory storage bucket does not exist.";
    public final static String ERROR_MESSAGE_ACCESS_DENIED = "Access denied.";
    public final static String ERROR_MESSAGE_INTERNAL_ERROR = "Export failure.";

    /**
     * With no separate internal message, the user message is stored as the internal message too.
     */
    public InventoryException(ErrorCode errorCode, String userErrorMessage) {
        this(errorCode, userErrorMessage, userErrorMessage);
    }

    /**
     * The internal message is taken from the cause, so e must not be null.
     */
    public InventoryException(ErrorCode errorCode, String userErrorMessage, Throwable e) {
        this(errorCode, userErrorMessage, e.getMessage(), e);
    }

    public InventoryException(ErrorCode errorCode, String userErrorMessage, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
        this.userErrorMessage = userErrorMessage;
    }

    public InventoryException(ErrorCode errorCode, String userErrorMessage, String errorMessage, Throwable e) {
        super(errorMessage, e);
        this.errorCode = errorCode;
        this.userErrorMessage = userErrorMessage;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getUserErrorMessage() {
        return userErrorMessage;
    }

    /**
     * Returns only the internal message from the superclass, not the combined text built by the
     * overridden getMessage.
     */
    public String getErrorMessage() {
        return super.getMessage();
    }

    @Override
    public String getMessage() {
        return "ErrorCode: " + errorCode + ", user error message: " + userErrorMessage + ", internal error message: " + super.getMessage();
    }

    /**
     * Each constant carries a string code returned by getCode; for example, ACCESS_DENIED gives
     * "AccessDenied".
     */
    public enum ErrorCode {
        TARGET_BUCKET_NOT_EXIST("TargetBucketNotExist"),
        ACCESS_DENIED("AccessDenied"),
        INTERNAL_ERROR("InternalError"),
        REFRESH_FAIL("RefreshFail"),
        ;

        private final String code;

        private ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;

    private final String userErrorMessage;
}
