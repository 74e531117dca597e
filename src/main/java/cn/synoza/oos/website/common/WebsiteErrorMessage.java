/*
 * Holds the error codes and message templates that the website layer reports for login failures.
 */
package cn.synoza.oos.website.common;

public class WebsiteErrorMessage {
    /**
     * 当前账户已在其他终端登录
     */
    public static final String ERROR_CODE_FORBIDDEN_SIMULTANEOUS_LOGIN = "ForbiddenSimultaneousLogin";
    /**
     * Takes two [%s] slots, filled in order with the time and then the IP address of the other
     * login.
     */
    public static final String ERROR_MESSAGE_FORBIDDEN_SIMULTANEOUS_LOGIN =
        "The account is logged at other time [%s] and ip address [%s].";
    /**
     * 用户被锁定
     */
    public static final String ERROR_CODE_ACCOUNT_LOCKED = "AccountLocked";
    /**
     * Its single [%s] is the lock duration in minutes.
     */
    public static final String ERROR_MESSAGE_ACCOUNT_LOCKED =
        "Your account has been temporarily locked for [%s] minutes. Please try again later or contact the administrator to reset your password.";
    /**
     * 用户名或密码错误
     */
    public static final String ERROR_CODE_PASSWORD_INCORRECT = "AccessDenied";
    /**
     * Differs from ERROR_CODE_PASSWORD_INCORRECT only by its value, and no message of its own is
     * paired with it here.
     */
    public static final String ERROR_CODE_PASSWORD_INCORRECT_WEBSITE = "AccessDeniedWebsite";
    /**
     * Its [%s] is the number of attempts left.
     */
    public static final String ERROR_MESSAGE_PASSWORD_INCORRECT =
        "Username or password error, and you can try again [%s] times.";
    /**
     * Unlike the other messages, it has no placeholder, so it needs no formatting arguments.
     */
    public static final String ERROR_MESSAGE_PASSWORD_INCORRECT_IAM = "The password was incorrect.";
}
