/*
 * Carries a whitelist operation's type, owner name, code and status, and collects the owner
 * whitelist entries and errors gathered for it. getWhiteListInstance builds an MFA or bucket
 * public read-write whitelist entry for the owner set through setName, so setName should be called
 * first.
 */
package cn.synoza.oos.server.management;

import cn.synoza.oos.common.exception.MultilBaseException;
import cn.synoza.oos.metadata.BucketWhiteListMeta;
import cn.synoza.oos.metadata.MfaWhiteListMeta;
import cn.synoza.oos.metadata.OwnerWhiteList;
import cn.synoza.oos.metadata.WhiteListMeta;

import java.util.ArrayList;
import java.util.List;

public class UserWhiteListCheck {
    private WhiteListMeta.Type type;
    private String ownerName;
    private String code;
    private int status;

    public UserWhiteListCheck(WhiteListMeta.Type type) {
        this.type = type;
    }

    public MultilBaseException exception = new MultilBaseException();

    /**
     * getOwnerWhiteList returns this list itself, so entries added by callers through it are
     * shared with addOwnerWhiteList.
     */
    private List<OwnerWhiteList> validUserList = new ArrayList<>();

    /**
     * 构建白名单实例
     */
    public OwnerWhiteList getWhiteListInstance() throws Exception {
        switch (type) {
            case OWNER_MFA:
                return new MfaWhiteListMeta(ownerName);
            case OWNER_PUBLIC_RW:
                return new BucketWhiteListMeta(ownerName);
        }
        // Only OWNER_MFA and OWNER_PUBLIC_RW are handled; any other type raises an Exception with
        // no message.
        throw new Exception();
    }

    /**
     * 添加用户到列表
     */
    public void addOwnerWhiteList(OwnerWhiteList ownerWhiteList) {
        validUserList.add(ownerWhiteList);
    }

    /**
     * 获得用户列表
     */
    public List<OwnerWhiteList> getOwnerWhiteList() {
        return validUserList;
    }

    public void setName(String name) {
        this.ownerName = name;
    }

    public String getName() {
        return ownerName;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
