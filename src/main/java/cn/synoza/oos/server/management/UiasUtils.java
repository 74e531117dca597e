/*
 * Keeps the locally stored management users in step with user records held by the UIAS service,
 * both at login and when UIAS sends change notifications. syncUiasUser links a UIAS openId to a
 * stored user, matching first by openId, then by phone, then by email, and otherwise creates a new
 * user. processNotify pulls the refresh list on a background executor and applies create, disable
 * and update events in update-time order. Phone or email changes made during a sync are noted in a
 * per-thread log entry, which recordUiasModifyUserLog writes and clears on the same thread.
 * checkSignature verifies that an incoming UIAS request is signed with the app secret.
 */
package cn.synoza.oos.server.management;

import cn.synoza.common.BaseException;
import cn.synoza.common.http.HttpMethod;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.ManagementUser;
import cn.synoza.oos.metadata.ManagerLogMeta;
import cn.synoza.oos.server.management.Service.ManagementService;
import cn.synoza.uias.client.model.AppUserInfoVO;
import cn.synoza.uias.client.model.AppUserRefresh;
import cn.synoza.uias.client.service.UIASService;
import cn.synoza.uias.client.utils.UIASApiUtils;

import com.google.common.collect.Lists;

import cn.synoza.oos.migrateToOOS.utils.BlockingExecutor;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UiasUtils {
    private static final Log log = LogFactory.getLog(UiasUtils.class);
    private static final BlockingExecutor exec = new BlockingExecutor(1, 1, 10, 10000, "UiasNotify-");
    private static MetaClient client = MetaClient.getGlobalClient();

    /**
     * Per-thread pending log entry. recordLoginModifyUserLog fills it and recordUiasModifyUserLog
     * persists it and removes it, so both must run on the same thread for the entry to be written.
     */
    private static final ThreadLocal<ManagerLogMeta> userSsoLoginLog = ThreadLocal.withInitial(ManagerLogMeta::new);

    /**
     * 通过uias接口获取用户信息，并同步到管理用户
     */
    public static String syncUiasUser(UIASService uiasService, String openId) throws IOException, NoSuchAlgorithmException, BaseException {
        String userName;
        log.info("get openId: " + openId);
        List<ManagementUser> managementUsers = client.listAllManagementUsers();
        ManagementUser managementUser = findUserByOpenId(managementUsers, openId);
        if (managementUser != null) {
            log.info("findUserByOpenId.openId: " + openId);
            // For an already linked user, any failure while reading or updating UIAS data is
            // logged and the stored user name is still returned, so login continues with possibly
            // stale phone or email.
            try {
                AppUserInfoVO appUserInfoVO = uiasService.getAppUserInfoByOpenId(openId);
                String uiasPhone = appUserInfoVO.getUniqueUserInfo().getTel();
                log.info("get uiasPhone: " + uiasPhone);
                String uiasEmail = appUserInfoVO.getUniqueUserInfo().getEmail();
                log.info("get uiasEmail: " + uiasEmail);
                userName = handleExistManagementUser(managementUser, uiasPhone, uiasEmail);
            } catch (Exception e) {
                log.error("findUserByOpenId happen a error.but not influence user login." + e.getMessage(), e);
                return managementUser.getUserName();
            }
        } else {
            // In this branch a failure from UIAS or the store is not caught and propagates to the
            // caller.
            log.info("not findUserByOpenId.openId: " + openId);
            AppUserInfoVO appUserInfoVO = uiasService.getAppUserInfoByOpenId(openId);
            String uiasPhone = appUserInfoVO.getUniqueUserInfo().getTel();
            log.info("get uiasPhone: " + uiasPhone);
            String uiasEmail = appUserInfoVO.getUniqueUserInfo().getEmail();
            log.info("get uiasEmail: " + uiasEmail);
            String appAccount = appUserInfoVO.getAppAccount();
            String realName = appUserInfoVO.getUserName();
            log.info("get appAccount: " + appAccount);
            userName = handleNotExistManagementUser(managementUsers, appAccount, uiasPhone, uiasEmail, openId, realName);
        }
        log.info("uias sync users success.userName: " + userName);
        return userName;
    }

    private static String handleExistManagementUser(ManagementUser managementUser, String uiasPhone, String uiasEmail) throws IOException {
        // A write happens only when a non-null UIAS phone or email differs. A
        // null UIAS value never clears a stored one, because putManagementUser skips nulls.
        if ((uiasPhone != null && !StringUtils.equals(uiasPhone, managementUser.getMobilePhone()))
                || (uiasEmail != null && !StringUtils.equals(uiasEmail, managementUser.getEmail()))) {
            putManagementUser(managementUser, null, null, uiasPhone, uiasEmail);
            log.info("handleExistManagementUser findUserByOpenId change phone or email.phone: " + uiasPhone + " email: " + uiasEmail);
        }
        log.info("handleExistManagementUser findUserByOpenId done. userName: " + managementUser.getUserName());
        return managementUser.getUserName();
    }

    private static String handleNotExistManagementUser(List<ManagementUser> managementUsers, String appAccount, String uiasPhone, String uiasEmail, String openId, String realName) throws IOException {
        // Phone is tried before email. The value the match was made on is passed as null so it is
        // not rewritten, while the other value and the openId and account link are stored on the
        // matched user.
        ManagementUser managementUser = findUserByPhone(managementUsers, uiasPhone);
        if (managementUser != null) {
            log.info("handleNotExistManagementUser findUserByPhone.uiasPhone: " + uiasPhone);
            putManagementUser(managementUser, openId, appAccount, null, uiasEmail);
            log.info("handleNotExistManagementUser findUserByPhone done. userName: " + managementUser.getUserName());
            return managementUser.getUserName();
        }
        managementUser = findUserByEmail(managementUsers, uiasEmail);
        if (managementUser != null) {
            log.info("handleNotExistManagementUser findUserByEmail.uiasEmail: " + uiasEmail);
            putManagementUser(managementUser, openId, appAccount, uiasPhone, null);
            log.info("handleNotExistManagementUser findUserByEmail done. userName: " + managementUser.getUserName());
            return managementUser.getUserName();
        }
        log.info("handleNotExistManagementUser insertNewUser.appAccount: " + appAccount);
        return insertNewUser(appAccount, uiasPhone, uiasEmail, openId, realName);
    }

    private static String insertNewUser(String appAccount, String uiasPhone, String uiasEmail, String openId, String realName) throws IOException {
        // If the UIAS account name is already a stored user name, a random three-digit suffix is
        // appended instead, e.g. "alice" becomes "alice042".
        ManagementUser managementUser = client.managementUserGet(appAccount);
        if (managementUser.isExist()) {
            String newName = getNewUserName(appAccount);
            managementUser = new ManagementUser(newName);
            log.info("handleNotExistManagementUser getNewUserName.newName: " + newName);
        } else
            managementUser = new ManagementUser(appAccount);

        managementUser.setEnable(true);
        managementUser.setRealName(realName);
        managementUser.setCreateTime(System.currentTimeMillis());
        // New users start enabled with a single fixed role id and already linked to the openId, so
        // later syncs find them in the first lookup.
        managementUser.setRoleIdList(Lists.newArrayList(3L));
        managementUser.setOpenId(openId);
        managementUser.setUiasUserName(appAccount);
        managementUser.setMobilePhone(uiasPhone);
        managementUser.setEmail(uiasEmail);
        client.createManagementUser(managementUser);
        log.info("handleNotExistManagementUser insertNewUser done.userName: " + managementUser.getUserName());
        return managementUser.getUserName();
    }

    /**
     * Null arguments leave the matching field untouched. Setting phone or email also marks the
     * per-thread log entry, once per field, and the user is saved in every case, even when all
     * four arguments are null.
     */
    private static void putManagementUser(ManagementUser managementUser, String openId, String appAccount, String uiasPhone, String uiasEmail) throws IOException {
        if (openId != null)
            managementUser.setOpenId(openId);
        if (appAccount != null)
            managementUser.setUiasUserName(appAccount);
        if (uiasPhone != null) {
            managementUser.setMobilePhone(uiasPhone);
            recordLoginModifyUserLog();
        }
        if (uiasEmail != null) {
            managementUser.setEmail(uiasEmail);
            recordLoginModifyUserLog();
        }
        client.updateManagementUserUiasInfo(managementUser);
    }

    private static void recordLoginModifyUserLog() {
        ManagerLogMeta ssoLoginLogMeta = userSsoLoginLog.get();
        ssoLoginLogMeta.privilegeId = 0L;
        ssoLoginLogMeta.privilegeName = "";
        ssoLoginLogMeta.eventName = "登录";
        // The URI is empty here because there is no request in scope; the source IP and user name
        // are filled in later by recordUiasModifyUserLog.
        ssoLoginLogMeta.reqInfo = parseReqInfoForUiasManageLog(HttpMethod.GET.toString(), "", "LoginModifyUserInfo");
        userSsoLoginLog.set(ssoLoginLogMeta);
    }

    private static String getNewUserName(String userName) throws IOException {
        // Suffixes run from 000 to 999 and are drawn at random. Each draw is checked against the
        // store, and the loop only ends on a name that is not taken.
        while (true) {
            int random = new Random().nextInt(1000);
            String newUserName = userName + String.format("%03d", random);
            ManagementUser newManagementUser = client.managementUserGet(newUserName);
            if (!newManagementUser.isExist())
                return newUserName;
        }
    }

    private static ManagementUser findUserByOpenId(List<ManagementUser> allManagementUsers, String openId) {
        for (ManagementUser managementUser : allManagementUsers) {
            // The non-empty check keeps users without a stored openId from matching; a null openId
            // argument likewise matches nothing, since StringUtils.equals with one null side is
            // false.
            if (StringUtils.isNotEmpty(managementUser.getOpenId())
                    && StringUtils.equals(managementUser.getOpenId(), openId)) {
                return managementUser;
            }
        }
        return null;
    }

    private static ManagementUser findUserByPhone(List<ManagementUser> allManagementUsers, String phone) {
        // Two passes: the first returns an enabled user with this phone; only if none exists does
        // the second accept a disabled one. A null or empty phone argument matches no user,
        // because the stored phone must be non-empty to compare.
        for (ManagementUser managementUser : allManagementUsers) {
            if (StringUtils.isNotEmpty(managementUser.getMobilePhone())
                    && StringUtils.equals(managementUser.getMobilePhone(), phone)
                    && managementUser.isEnable()){
                return managementUser;
            }
        }
        for (ManagementUser managementUser : allManagementUsers) {
            if (StringUtils.isNotEmpty(managementUser.getMobilePhone())
                    && StringUtils.equals(managementUser.getMobilePhone(), phone)) {
                return managementUser;
            }
        }
        return null;
    }

    private static ManagementUser findUserByEmail(List<ManagementUser> allManagementUsers, String email) {
        // Same two-pass rule as findUserByPhone: an enabled user with this email wins over a
        // disabled one.
        for (ManagementUser managementUser : allManagementUsers) {
            if (StringUtils.isNotEmpty(managementUser.getEmail())
                    && StringUtils.equals(managementUser.getEmail(), email)
                    && managementUser.isEnable()){
                return managementUser;
            }
        }
        for (ManagementUser managementUser : allManagementUsers) {
            if (StringUtils.isNotEmpty(managementUser.getEmail())
                    && StringUtils.equals(managementUser.getEmail(), email)) {
                return managementUser;
            }
        }
        return null;
    }

    private static void disableManagementUser(String openId) throws IOException {
        List<ManagementUser> managementUsers = client.listAllManagementUsers();
        ManagementUser managementUser = findUserByOpenId(managementUsers, openId);
        // A disable notice for an openId that is not linked to any stored user is only logged, not
        // treated as an error.
        if (managementUser == null) {
            log.info("not find openId: " + openId);
            return;
        }
        client.changeManagementUserEnableStatus(managementUser.getUserName(), false);
        log.info("disable user openId: " + openId + " success.");
    }

    /**
     * 异步处理uias系统发出的人员通知
     */
    public static void processNotify(long notifyTime, HttpServletRequest req) {
        // Method, URI and IP are read here, before submitting, because the task runs later on the
        // executor thread and uses only these copies, never the request.
        String reqMethod = req.getMethod();
        String reqUri = req.getRequestURI();
        String reqIp = Utils.getIpAddr(req);
        exec.submit(() -> {
            UIASService uiasService = ManagementService.getUiasServiceEop();
            List<AppUserRefresh> appUserRefreshs = null;
            try {
                log.info("prepare to gain user refresh.notifyTime: " + notifyTime);
                appUserRefreshs = uiasService.getRefreshList(notifyTime);
                log.info("gain user refresh success.notifyTime: " + notifyTime);
                // Events are applied oldest first, so when one user has several entries the latest
                // update time decides the final state.
                appUserRefreshs.sort((o1, o2) -> o1.getUpdateTime().compareTo(o2.getUpdateTime()));

                for (AppUserRefresh appUserRefresh : appUserRefreshs) {
                    // Each entry has its own try block so one bad entry is logged and skipped
                    // without stopping the rest; a failed entry also gets no manager log record.
                    try {
                        String openId = null;
                        if ((openId = appUserRefresh.getOpenId()) == null)
                            throw new IllegalArgumentException("appUserRefresh get openId is null." +
                                    "foreignUserId: " + appUserRefresh.getForeignUserId());
                        String operationType = appUserRefresh.getOperationType();
                        log.info("openId: " + openId + " notifyType: " + operationType);
                        switch (operationType) {
                            case "create": {
                                syncUiasUser(uiasService, openId);
                                break;
                            }
                            case "disable": {
                                disableManagementUser(openId);
                                break;
                            }
                            case "update": {
                                String userName = syncUiasUser(uiasService, openId);
                                // An update first re-syncs the user data, then sets the enabled
                                // flag: status 1 enables the user and any other value disables it.
                                client.changeManagementUserEnableStatus(userName, appUserRefresh.getStatus() == 1);
                                break;
                            }
                            default:
                                log.error("this operationType not find: " + operationType + " notifyTime: " + notifyTime);
                        }
                        // Runs for unknown operation types too, after the default branch has
                        // logged the error.
                        uiasPutManageLog(reqMethod, reqIp, reqUri, operationType);
                        log.info("openId: " + openId + " done.");
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            } catch (Throwable t) {
                log.error("refresh hase error." + t.getMessage(), t);
            }
        });
    }

    private static void uiasPutManageLog(String reqMethod, String reqIp, String reqUri, String operationType) {
        ManagerLogMeta managerLog = new ManagerLogMeta();
        managerLog.userName = "synoza-uias";
        managerLog.privilegeId = 0L;
        managerLog.privilegeName = "";
        managerLog.ip = reqIp;
        managerLog.eventName = "";
        managerLog.reqInfo = parseReqInfoForUiasManageLog(reqMethod, reqUri, operationType);
        // A failure to store the log record is only logged, so it never fails the notification
        // that triggered it.
        try {
            client.managerLogPut(managerLog);
        } catch (Exception e) {
            log.error("insert manager log error !", e);
        }
    }

    private static String parseReqInfoForUiasManageLog(String reqMethod, String reqUri, String operationType) {
        StringBuilder sb = new StringBuilder();
        sb.append("HttpMethod : " + reqMethod + "\n");
        sb.append("RequestURI : " + reqUri + "\n");
        sb.append("OperationType : " + operationType + "\n");
        sb.append("OperationTime : " + System.currentTimeMillis());
        return sb.toString();
    }

    public static void checkSignature(HttpServletRequest request, String uiasAppSecret) throws BaseException {
        // These four headers are checked before any signing work is done.
        Common.checkParameter(request.getHeader("x-uias-appKey"));
        Common.checkParameter(request.getHeader("x-uias-algorithm"));
        Common.checkParameter(request.getHeader("x-uias-timestamp"));
        Common.checkParameter(request.getHeader("signature"));

        UIASApiUtils.SignContent signContent = new UIASApiUtils.SignContent();
        Enumeration<String> headerNames = request.getHeaderNames();
        // Every header whose name starts with "x-uias-", in any letter case, goes into the signed
        // content with all of its values. The signature header itself does not have that prefix,
        // so it is not part of what is signed.
        while (headerNames != null && headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (headerName.toLowerCase().startsWith("x-uias-")) {
                Enumeration<String> values = request.getHeaders(headerName);
                while (values != null && values.hasMoreElements()) {
                    signContent.addHeader(headerName, values.nextElement());
                }
            }
        }
        Map<String, String[]> parameterMap = request.getParameterMap();
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            if (entry.getValue() == null || entry.getValue().length == 0) {
                continue;
            }
            // Parameters with no values, and empty values, are left out of the signed content.
            for (String value : entry.getValue()) {
                if (StringUtils.isNotEmpty(value)) {
                    signContent.addUrlParam(entry.getKey(), value);
                }
            }
        }
        String expectSignature = null;
        try {
            // A failure while computing the signature is reported with the same 403
            // SignatureDoesNotMatch as a wrong signature.
            expectSignature = UIASApiUtils.sign(signContent, uiasAppSecret);
        } catch (Exception e) {
            throw new BaseException(403, "SignatureDoesNotMatch", e.getMessage(), e);
        }
        if (!request.getHeader("signature").equals(expectSignature)) {
            throw new BaseException(403, "SignatureDoesNotMatch");
        }
    }

    /**
     * 过滤出用户从uias登录后，修改用户信息的操作
     */
    public static void recordUiasModifyUserLog(String sourceIp, String userName) {
        // A non-empty event name means recordLoginModifyUserLog ran on this thread during the
        // sync, so only logins that changed phone or email produce a record.
        ManagerLogMeta loginOperateLog = userSsoLoginLog.get();
        if (StringUtils.isNotEmpty(loginOperateLog.eventName)) {
            loginOperateLog.ip = sourceIp;
            loginOperateLog.userName = userName;
            try {
                client.managerLogPut(loginOperateLog);
            } catch (Exception e) {
                log.error("record ssoLoginOperate fail." + e.getMessage(), e);
            }
        }
        // Always cleared, whether or not a record was written, so the next request handled on this
        // pooled thread starts with a fresh entry.
        userSsoLoginLog.remove();
    }
}
