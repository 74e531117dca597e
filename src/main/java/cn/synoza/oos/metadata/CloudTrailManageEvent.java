/*
 * Gives each tracked management operation the event name it is recorded under and a flag saying
 * whether it is read-only. Each constant keeps these two values in fields set once by the
 * constructor and read back through the two getters. The constants are grouped by area: region and
 * service, bucket, console, usage statistics, trail operations, and users, groups, keys and
 * policies.
 */
package cn.synoza.oos.metadata;

public enum CloudTrailManageEvent {
  /**
   * Region and service listing are both flagged read-only.
   */
  Regions_Get("GetRegions", true),
  Service_Get("GetService", true),
  
  /**
   * Among the bucket operations, those that create, put or delete configuration are flagged false
   * and those that get it are flagged true.
   */
  Bucket_Put("CreateBucket", false),
  Bucket_Delete("DeleteBucket", false),
  Bucket_Get_Acl("GetBucketAcl", true),
  Bucket_Put_Acl("PutBucketAcl", false),
  Bucket_Get_Policy("GetBucketPolicy", true),
  Bucket_Put_Policy("PutBucketPolicy", false),
  Bucket_Delete_Policy("DeleteBucketPolicy", false),
  Bucket_Get_WebSite("GetBucketWebsite", true),
  Bucket_Put_WebSite("PutBucketWebsite", false),
  Bucket_Delete_WebSite("DeleteBucketWebsite", false),
  Bucket_Put_Logging("PutBucketLogging", false),
  Bucket_Get_logging("GetBucketLogging", true),
  Bucket_Put_Lifecycle("PutBucketLifecycle", false),
  Bucket_Get_Lifecycle("GetBucketLifecycle", true),
  Bucket_Delete_Lifecycle("DeleteBucketLifecycle", false),
  Bucket_Get_Cors("GetBucketCors", true),
  Bucket_Put_Cors("PutBucketCors", false),
  Bucket_Delete_Cors("DeleteBucketCors", false),
  Bucket_Get_Location("GetBucketLocation", true),
  
  /**
   * Console login, logout and the MFA check are all flagged read-only.
   */
  Console_Login("ConsoleLogin", true),
  Console_Logout("LogoutUser", true),
  Consle_Check_MFA("CheckMfa", true),
  
  /**
   * Every usage and statistics query in this group is flagged read-only.
   */
  Manage_Get_Usage("GetUsage", true),
  Manage_Get_Bandwidth("GetBandwidth", true),
  Manage_Get_AvailBW("GetAvailBW", true),
  Manage_Get_Connection("GetConnection", true),
  Manage_Get_Capacity("GetCapacity", true),
  Manage_Get_DeleteCapacity("GetDeleteCapacity", true),
  Manage_Get_Traffics("GetTraffics", true),
  Manage_Get_AvailableBandwidth("GetAvailableBandwidth", true),
  Manage_Get_Requests("GetRequests", true),
  Manage_Get_ReturnCode("GetReturnCode", true),
  Manage_Get_ConcurrentConnection("GetConcurrentConnection", true),
  
  /**
   * Trail create, delete, update, selector changes and start or stop logging are flagged as
   * writes; describe, status, selector reads and event lookup are flagged read-only.
   */
  CloudTrail_Create_Trail("CreateTrail", false),
  CloudTrail_Delete_Trail("DeleteTrail", false),
  CloudTrail_Describe_Trails("DescribeTrails", true),
  CloudTrail_Update_Trail("UpdateTrail", false),
  CloudTrail_Get_Trail_Status("GetTrailStatus", true),
  CloudTrail_Put_EventSelectors("PutEventSelectors", false),
  CloudTrail_Get_EventSelectors("GetEventSelectors", true),
  CloudTrail_Start_Logging("StartLogging", false),
  CloudTrail_Stop_Logging("StopLogging", false),
  CloudTrail_Lookup_Events("LookupEvents", true),
  
  /**
   * Identity operations that create, delete, attach, detach, tag or update are flagged false, and
   * those that get or list are flagged true.
   */
  Iam_CreateGroup("CreateGroup", false),
  Iam_DeleteGroup("DeleteGroup", false),
  Iam_GetGroup("GetGroup", true),
  Iam_ListGroups("ListGroups", true),
  Iam_AddUserToGroup("AddUserToGroup", false),
  Iam_RemoveUserFromGroup("RemoveUserFromGroup", false),
  Iam_CreateUser("CreateUser", false),
  Iam_DeleteUser("DeleteUser", false),
  Iam_GetUser("GetUser", true),
  Iam_ListUsers("ListUsers", true),
  Iam_ListUserTags("ListUserTags", true),
  
  Iam_ListGroupsForUser("ListGroupsForUser", true),
  Iam_CreateAccessKey("CreateAccessKey", false),
  Iam_DeleteAccessKey("DeleteAccessKey", false),
  Iam_ListAccessKeys("ListAccessKeys", true),
  Iam_UpdateAccessKey("UpdateAccessKey", false),
  Iam_TagUser("TagUser", false),
  Iam_ChangePassword("ChangePassword", false),
  Iam_CreateLoginProfile("CreateLoginProfile", false),
  Iam_CreateVirtualMFADevice("CreateVirtualMFADevice", false),
  Iam_DeactivateMFADevice("DeactivateMFADevice", false),
  Iam_DeleteAccountPasswordPolicy("DeleteAccountPasswordPolicy", false),
  Iam_DeleteLoginProfile("DeleteLoginProfile", false),
  Iam_DeleteVirtualMFADevice("DeleteVirtualMFADevice", false),
  Iam_EnableMFADevice("EnableMFADevice", false),
  Iam_GetAccountPasswordPolicy("GetAccountPasswordPolicy", true),
  Iam_GetLoginProfile("GetLoginProfile", true),
  Iam_ListVirtualMFADevices("ListVirtualMFADevices", true),
  Iam_UpdateAccountPasswordPolicy("UpdateAccountPasswordPolicy", false),
  Iam_UpdateLoginProfile("UpdateLoginProfile", false),
  Iam_CreatePolicy("CreatePolicy", false),
  Iam_DeletePolicy("DeletePolicy", false),
  Iam_AttachGroupPolicy("AttachGroupPolicy", false),
  Iam_DetachGroupPolicy("DetachGroupPolicy", false),
  Iam_GetPolicy("GetPolicy", true),
  Iam_ListAttachedUserPolicies("ListAttachedUserPolicies", true),
  Iam_AttachUserPolicy("AttachUserPolicy", false),
  Iam_ListAttachedGroupPolicies("ListAttachedGroupPolicies", true),
  Iam_ListPolicies("ListPolicies", true),
  Iam_GetAccountSummary("GetAccountSummary", true),
  Iam_DetachUserPolicy("DetachUserPolicy", false),
  Iam_ListEntitiesForPolicy("ListEntitiesForPolicy", true),
  /**
   * GetSessionToken is flagged false, so it counts as a write even though its name starts with
   * Get.
   */
  Iam_GetSessionToken("GetSessionToken", false),
  /**
   * The constant is spelled UnTag but its event name is "UntagUser", so a lookup by event name
   * must use the string and not the constant's spelling.
   */
  Iam_UnTagUser("UntagUser", false),
  Iam_ListMFADevices("ListMFADevices", true);

  /**
   * These fields are package-private and not final, so code in the same package can change them.
   */
  String eventName;
  boolean readOnly;
  
  CloudTrailManageEvent(String name, boolean readOnly) {
    this.eventName = name;
    this.readOnly = readOnly;
  }

  /**
   * Returns the recorded event name, not Enum.name(). For example, Bucket_Put.getName() gives
   * "CreateBucket", while Bucket_Put.name() gives "Bucket_Put".
   */
  public String getName() {
    return eventName;
  }

  /**
   * True means the constant was declared as a read-only operation.
   */
  public boolean getReadOnly() {
    return readOnly;
  }
}
