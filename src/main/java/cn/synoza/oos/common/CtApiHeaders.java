/*
 * Names the HTTP headers used by the inner API signature check: the timestamp, the list of signed
 * headers, the signature, and the caller's access key.
 */
package cn.synoza.oos.common;

public final class CtApiHeaders {
    public static final String PREFIX = "ctapi-inner-";
    /** 时间戳 */
    public static final String CTAPI_DATE = "ctapi-inner-date";

    /** 签名要检查到的头部 */
    public static final String CTAPI_SIGNATURE_HEADERS = PREFIX + "header";
    /** 签名CTAPI_SIGNATURE_HEADERS */
    public static final String CTAPI_SIGNATURE = PREFIX + "signature";

    /** 签名/计费需要的AppKey，代表用户身份：计费多用户、鉴权多用户 */
    public static final String CTAPI_USER_AK = "auth-ak";

}
