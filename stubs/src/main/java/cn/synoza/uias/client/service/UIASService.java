/*
 * Stand-in for the UIAS sign-in service's Java client (cn.synoza.uias.client), which is not
 * available: only the calls the management server makes.
 */
package cn.synoza.uias.client.service;

import cn.synoza.common.BaseException;
import cn.synoza.uias.client.model.AppUserInfoVO;
import cn.synoza.uias.client.model.AppUserRefresh;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/** The sign-in service as the management server calls it. */
public interface UIASService {
    /** The user the open id stands for. */
    AppUserInfoVO getAppUserInfoByOpenId(String openId) throws IOException, NoSuchAlgorithmException, BaseException;

    /** The changes of users made since notifyTime (ms). */
    List<AppUserRefresh> getRefreshList(long notifyTime) throws IOException, BaseException;
}
