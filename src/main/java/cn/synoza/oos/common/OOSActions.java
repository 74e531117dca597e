package cn.synoza.oos.common;

import cn.synoza.oos.metadata.CloudTrailManageEvent;

/** The OOS API actions. Service, region and bucket actions are management events; object actions are not. */
public enum OOSActions {
    Regions_Get, Service_Get,
    Bucket_Put, Bucket_Delete, Bucket_Get_Acl, Bucket_Put_Acl, Bucket_Get_Policy, Bucket_Put_Policy,
    Bucket_Delete_Policy, Bucket_Get_WebSite, Bucket_Put_WebSite, Bucket_Delete_WebSite, Bucket_Put_Logging,
    Bucket_Get_logging, Bucket_Put_Lifecycle, Bucket_Get_Lifecycle, Bucket_Delete_Lifecycle, Bucket_Get_Cors,
    Bucket_Put_Cors, Bucket_Delete_Cors, Bucket_Get_Location,
    Object_Get, Object_Head, Object_Put, Object_Delete;

    /** The management event of the same name; null for an action that is none. */
    public CloudTrailManageEvent getManagementEvent() {
        for (CloudTrailManageEvent event : CloudTrailManageEvent.values()) {
            if (event.name().equals(name())) {
                return event;
            }
        }
        return null;
    }
}
