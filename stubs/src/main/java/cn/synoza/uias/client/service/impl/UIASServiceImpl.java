/*
 * Stand-in for the UIAS sign-in service's Java client (cn.synoza.uias.client), which is not
 * available. Instead of calling the service at baseUrl, it answers from the users file
 * $OOS_HOME/conf/uias-users.json, read on every call:
 * {"users": [{"openId", "appAccount", "userName", "tel", "email"}],
 *  "refresh": [{"openId", "foreignUserId", "operationType", "status", "updateTime"}]}.
 */
package cn.synoza.uias.client.service.impl;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.uias.client.model.AppUserInfoVO;
import cn.synoza.uias.client.model.AppUserRefresh;
import cn.synoza.uias.client.service.UIASService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIASServiceImpl implements UIASService {
    private final String baseUrl;

    public UIASServiceImpl(String baseUrl, String appCode, String appSecret, String version, String ak, String sk) {
        this.baseUrl = baseUrl;
    }

    @Override
    public AppUserInfoVO getAppUserInfoByOpenId(String openId) throws IOException, BaseException {
        JSONArray users = read().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("openId").equals(openId)) {
                return new AppUserInfoVO(u.getString("appAccount"), u.optString("userName", null),
                        u.optString("tel", null), u.optString("email", null));
            }
        }
        throw new BaseException(404, "NoSuchUser", "No user of open id " + openId + " at " + baseUrl);
    }

    @Override
    public List<AppUserRefresh> getRefreshList(long notifyTime) throws IOException {
        List<AppUserRefresh> refreshes = new ArrayList<>();
        JSONArray entries = read().getJSONArray("refresh");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject r = entries.getJSONObject(i);
            if (r.getLong("updateTime") >= notifyTime) {
                refreshes.add(new AppUserRefresh(r.optString("openId", null), r.optString("foreignUserId", null),
                        r.optString("operationType", null), r.optInt("status"), r.getLong("updateTime")));
            }
        }
        return refreshes;
    }

    private static JSONObject read() throws IOException {
        File file = new File(Consts.SYSTEM_ENV_OOS_HOME, "conf" + File.separator + "uias-users.json");
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), Consts.CS_UTF8));
        } catch (JSONException e) {
            throw new IOException("Bad users file " + file, e);
        }
    }
}
