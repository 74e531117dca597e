/*
 * Holds header-name strings as public constants, with no methods. Most values start with
 * x-synoza-, but sessionTtlMinutes, proxy-request-id, the two Multi-Factor-Auth names and
 * Proxy-Client-IP-For-WAF do not. Every field is a compile-time constant, so Java copies its value
 * into each class that uses it, and a changed value reaches those classes only when they are
 * recompiled. HTTP header names are case-insensitive, so a mixed-case value such as
 * x-synoza-sessionId matches only where names are compared without regard to case.
 */
package cn.synoza.oos.common;

public class WebsiteHeader {
	/**
	 * x-synoza-date is a separate header from the standard Date header.
	 */
	public final static String DATE = "x-synoza-date";
	/**
	 * x-synoza-add-user is the start of ADD_USER_FROM_UDB's value, so a lookup by prefix would
	 * return both; compare whole names.
	 */
	public final static String ADD_USER = "x-synoza-add-user";
	// Add UDB user by userID 
	public final static String ADD_USER_FROM_UDB = "x-synoza-add-user-from-udb";
	/**
	 * This value is the start of LOGIN_USER_TYPE's value, x-synoza-login-user-type, so a match by
	 * prefix would catch both headers.
	 */
	public final static String LOGIN_USER = "x-synoza-login-user";
	public final static String LOGOUT_USER = "x-synoza-logout-user";
//	IAM Login user
	public final static String LOGIN_IAM_USER = "x-synoza-iam-login-user";
	/**
	 * LOGIN_IAM_USER's value, x-synoza-iam-login-user, is the start of this one; keep matching
	 * exact.
	 */
	public final static String LOGIN_IAM_USER_NAME = "x-synoza-iam-login-user-name";
	public final static String LOGIN_USER_TYPE = "x-synoza-login-user-type";
//	IAM logout user
	public final static String LOGOUT_IAM_USER = "x-synoza-iam-logout-user";
	public final static String VERIFY_IMAGE = "x-synoza-verify-image";
	public final static String IMAGE_AGAIN = "x-synoza-image-again";
	/**
	 * x-synoza-host is not the standard Host header and is read independently of it.
	 */
	public final static String HOST = "x-synoza-host";

	/**
	 * A separate header from GLOBAL_PORTAL_SESSIONID, UPDATE_PASSWORD_SESSIONID and
	 * KEYPAIR_SESSIONID; each session-id constant names its own header.
	 */
	public final static String LOGIN_SESSIONID = "x-synoza-sessionId";
	/**
	 * Unlike its neighbours, this value has no x-synoza- prefix.
	 */
	public final static String SESSION_TTL_MINUTES = "sessionTtlMinutes";
//	portal把cookie字符串(Accesskey+Secretkey+SessionID)经过加密后的字符串。
	public final static String PORTAL_COOKIE = "x-synoza-portal-cookie";
	public final static String MANAGER_COOKIE = "x-synoza-manager-cookie";

//	portal在注册成功后发送邮件时，告诉oos网络用户的ID，也就是UDB的userID
	public final static String SEND_EMAIL_TO_MARKET = "x-synoza-sendEmailToMarket";
	public final static String COUNT="x-synoza-count";
	
	public final static String NEW_PASSWORD = "x-synoza-newPassword";
	public final static String NEW_MOBILEPHONE ="x-synoza-newMobilephone";
	public final static String NEW_DISPLAYNAME = "x-synoza-newDisplayName";
	public final static String UPDATE_PASSWORD_SESSIONID = "x-synoza-updatePwdSessionId";
	/**
	 * x-synoza-shareURL is the start of SHARE_URL_BATCH's value, x-synoza-shareURLBatch, so the
	 * two must be told apart by the whole name.
	 */
	public final static String SHARE_URL = "x-synoza-shareURL";
	public final static String SHARE_URL_BATCH = "x-synoza-shareURLBatch";
	public final static String PUBLIC_KEY = "x-synoza-publicKey";
	public final static String KEYPAIR_SESSIONID = "x-synoza-keyPairSessionId";
	public final static String INDEX_PAGE = "x-synoza-indexPage";
	/**
	 * x-synoza-cookie is distinct from the standard Cookie header and from PORTAL_COOKIE and
	 * MANAGER_COOKIE.
	 */
	public final static String COOKIE="x-synoza-cookie";


//	点击支付确认按钮时，将订单金额、订单类型、订单ID以及userID传给统计模块的header
	public final static String PAY="x-synoza-pay";
	public final static String STATUS="x-synoza-status";
	public final static String RECHARGE="x-synoza-recharge";
//	消费统计
	public final static String ORDER_CONSUME="x-synoza-consume";
	public final static String ORDER_DETAILCONSUME="x-synoza-detailConsume";

//	统计重名

	public final static String OBJECT_EXISTS="x-synoza-objectExists";

	public static final String CHECK_OBJECT_MOVEALLOW = "x-synoza-check-objectMoveAllow";
//	修改价格
	public final static String UPDATE_USER_PRICE="x-synoza-updateUserPrice";
//余额查询
	public final static String SEARCH_BALANCE="x-synoza-search-balance";
//	异地拉冻结用户
	public final static String FROZEN_USER="x-synoza-frozen-user";
//	查询用户原有状态
	public final static String SEARCH_STATUS="x-synoza-search-status";
	/**
	 * This shares the stem of ORDER_REQ ("x-synoza-request"), so matching names by prefix would mix
	 * the two.
	 */
	public final static String REQUEST_ID="x-synoza-request-id";
	/**
	 * This has no x-synoza- prefix and is a separate header from REQUEST_ID, so a lookup of one
	 * never returns the other.
	 */
	public final static String REQUEST_ID_PROXY="proxy-request-id";
	public static final String UDB_TOKEN = "x-synoza-udb-token";
	//get publicCode

	public static final String PUBLIC_CODE = "x-synoza-public-code";
	public static final String PUBLIC_LIMIT_NUMBER = "x-synoza-public-limit-number";
	public static final String PUBLIC_INVALIDATION_DATE = "x-synoza-public-invalidation-date";

	public static final String REGISTER_UESR_FROM_PORTAL = "x-synoza-register-user-from-portal";

	//	网络查询资源包
	public final static String GET_PACKAGE="x-synoza-get-package";
	// 网络资源包下单
	public final static String ORDER_PACKAGE ="x-synoza-order-package";
//portal session ID
	public final static String ACCOUNTID="x-synoza-accountId";
	/**
	 * The constant's name and its value, x-synoza-portalSessionId, are worded differently, so to
	 * trace this header in traffic, search for the value string.
	 */
	public static final String GLOBAL_PORTAL_SESSIONID = "x-synoza-portalSessionId";
	//网络用户根据时间或设备查看AK、SK
	public final static String GET_ACCESSKEY_SECRETKEY="x-synoza-getAccessKeySecretKey";
	//网络用户生成AK、SK
	public final static String GENERATE_ACCESSKEY_SECRETKEY="x-synoza-generateAccessKeySecretKey";
	//网络用户删除AK、SK
	public final static String DELETE_ACCESSKEY_SECRETKEY="x-synoza-deleteAccessKeySecretKey";
	//网络用户禁用AK、SK
	public final static String DISABLE_ACCESSKEY_SECRETKEY="x-synoza-disableAccessKeySecretKey";
	//网络用户修改用户信息
	public final static String MODIFY_USER_INFO="x-synoza-modifyUserInfo";
	//停封包
	public final static String CLOSE_PACKAGE="x-synoza-close-package";
//IAM
	//accessKey
	public final static String ACCESS_KEY="x-synoza-accessKey";
	/**
	 * x-synoza-iam is the start of every x-synoza-iam-… value in this class, such as
	 * IAM_ACCOUNTID's x-synoza-iam-accountId and LOGIN_IAM_USER's x-synoza-iam-login-user, so only
	 * an exact match picks out this header.
	 */
	public final static String IAM_ACTION="x-synoza-iam";
	//bss version change
	public final static String BSS_PACKAGE="x-synoza-bss-package";
	//IAM ACCOUNTID
	public final static String IAM_ACCOUNTID="x-synoza-iam-accountId";
	//iam 虚拟码设备校验
	public final static String IAM_ENABLE_MFA_DEVICE="x-synoza-iam-enableMFADevice";
	//iam 删除虚拟码
	public final static String IAM_DELETE_VIRTUAL_MFA_DEVICE="x-synoza-iam-deleteVirtualMFADevice";
	// 多因子认证状态、mfa认证年龄
	public static final String IAM_MULTI_FACTOR_AUTH_PRESENT = "Multi-Factor-Auth-Present";
	/**
	 * Like IAM_MULTI_FACTOR_AUTH_PRESENT, this name has no x-synoza- prefix; the two values share
	 * Multi-Factor-Auth- and differ only in the last word.
	 */
	public static final String IAM_MULTI_FACTOR_AUTH_AGE = "Multi-Factor-Auth-Age";

	public final static String IAM_LOGININFO="x-synoza-iam-loginInfo";
	public final static String IAM_DOWNLOAD="x-synoza-iam-download";
	public final static String IAM_CHECK_MFACODE="x-synoza-iam-checkMFACode";
	//是否已完成绑定
	public final static String IAM_MFA_BIND_REQUIRED = "x-synoza-iam-bindRequired";
	//创建虚拟MFA返回virtualMFASecret和accountName,用于快速设置的深度链接
	public final static String IAM_CREATE_VIRTUAL_MFA_DEVICE = "x-synoza-iam-createVirtualMFADevice";


	// 码头用户Id
	public final static String  USER_ID="x-synoza-userId";
//	CLIENT_IP
	public final static String CLIENT_IP = "x-synoza-client-ip";
//	USERAGE
	public final static String USAGE = "x-synoza-usage";
//	REPILCA_MODE
	public final static String REPLICAMODE = "x-synoza-replicaMode";
//  signerType
	public final static String Signer = "x-synoza-signer";
//	get region map
	public final static String GET_REGION_MAP = "x-synoza-get-regionMap";
//	用来组装响应
	public final static String GET_BUCKETS_REGIONS = "x-synoza-get-buckets-regions";
	/**
	 * A separate header from GET_BUCKETS_REGIONS, even though both values end in regions.
	 */
	public final static String META_RELATED_DATAREGIONS = "x-synoza-metaRelatedDataRegions";
	public static final String Last_Global_Session_Refresh = "x-synoza-lastGlobalSessionRefresh";

//	cloudTrail
	public static final String CLOUD_TRAIL="x-synoza-cloudTrail";
	public static final String MANAGE_EVENT ="x-synoza-manageEvent";
	public static final String ISLOGIN ="x-synoza-isLogin";
//	统计请求
	public static final String ORDER_PEAKSIZE = "x-synoza-peaksize";
	public static final String ORDER_REDUNDANT_SIZE = "x-synoza-redundantSize";
	public static final String ORDER_ALIGN_SIZE = "x-synoza-alignSize";

	// 用量统计
	public static final String ORDER_FLOW = "x-synoza-flow";
	/**
	 * The net and noNet variants put their qualifier in front of the stem, so x-synoza-flow is not
	 * the start of x-synoza-netFlow or x-synoza-noNetFlow, and a prefix search on it finds only
	 * ORDER_FLOW.
	 */
	public static final String ORDER_NET_FLOW = "x-synoza-netFlow";
	public static final String ORDER_NONET_FLOW = "x-synoza-noNetFlow";
	/**
	 * "x-synoza-request" is a prefix of REQUEST_ID's value. Exact-name lookups keep them apart.
	 */
	public static final String ORDER_REQ = "x-synoza-request";
	/**
	 * The net and noNet request values use the short stem Req, not request, so neither shares
	 * ORDER_REQ's x-synoza-request as a prefix.
	 */
	public static final String ORDER_NET_REQ = "x-synoza-netReq";
	public static final String ORDER_NONET_REQ = "x-synoza-noNetReq";
	/**
	 * A separate header from ORDER_PEAKSIZE, whose value x-synoza-peaksize has neither the
	 * original qualifier nor the capital S.
	 */
	public static final String ORDER_ORIGINAL_PEAKSIZE = "x-synoza-originalPeakSize";

	// 跨网访问
	public static final String ORDER_ROAM = "x-synoza-roam";
	/**
	 * Follows the same pattern as the flow values: x-synoza-roam is not the start of
	 * x-synoza-netRoam or x-synoza-noNetRoam.
	 */
	public static final String ORDER_NET_ROAM = "x-synoza-netRoam";
	public static final String ORDER_NONET_ROAM = "x-synoza-noNetRoam";

	public static final String ORDER_SPAMREQUEST = "x-synoza-spamRequest";
	/**
	 * The names of these two constants end in REQUEST, but their values, x-synoza-pornReviewFalse
	 * and x-synoza-pornReviewTrue, do not; match on the values.
	 */
	public static final String ORDER_PORNREVIEWFALSEREQUEST = "x-synoza-pornReviewFalse";
	public static final String ORDER_PORNREVIEWTRUEREQUEST = "x-synoza-pornReviewTrue";
	/**
	 * x-synoza-porn is the start of both pornReview values above, so a match by prefix would
	 * return three headers instead of one.
	 */
	public static final String ORDER_PORNREQUEST = "x-synoza-porn";
//cas 认证头
	public static final String CAS_TICKET_CHECK="x-synoza-cas-ticketCheck";
	//统计存储的月份
	public final static String MONTHCOUNT="x-synoza-monthcount";
	//	查询用户池
	public final static String GET_USER_POOLS = "x-synoza-userPools";
	//用户登录的池（userPool）
	public final static String LOGIN_USER_GLOBAL = "x-synoza-userLoginGlobal";
	public final static String BSS_USER_TYPE = "x-synoza-bssUserType";
	/**
	 * The constant's name contains POOL_OF, but the value is only x-synoza-userToRole; search for
	 * the value string when tracing it.
	 */
	public final static String POOL_OF_USERTOROLE ="x-synoza-userToRole";

	// 对接waf，网关会将用户的源ip放在Proxy-Client-IP-For-WAF
	public final static String PROXY_CLIENT_IP_FOR_WAF = "Proxy-Client-IP-For-WAF";
}
