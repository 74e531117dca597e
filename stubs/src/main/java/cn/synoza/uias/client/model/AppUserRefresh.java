/*
 * Stand-in for the UIAS sign-in service's Java client (cn.synoza.uias.client), which is not
 * available: one change of a user.
 */
package cn.synoza.uias.client.model;

public class AppUserRefresh {
    private final String openId;
    private final String foreignUserId;
    private final String operationType;
    private final Integer status;
    private final Long updateTime;

    public AppUserRefresh(String openId, String foreignUserId, String operationType, Integer status, Long updateTime) {
        this.openId = openId;
        this.foreignUserId = foreignUserId;
        this.operationType = operationType;
        this.status = status;
        this.updateTime = updateTime;
    }

    public String getOpenId() {
        return openId;
    }

    public String getForeignUserId() {
        return foreignUserId;
    }

    /** "create", "update" or "disable". */
    public String getOperationType() {
        return operationType;
    }

    /** 1: the user is enabled. */
    public Integer getStatus() {
        return status;
    }

    public Long getUpdateTime() {
        return updateTime;
    }
}
