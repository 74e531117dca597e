/*
 * Records management API calls as CloudTrail-style events for the requester's account, the bucket
 * owner's account, or both. recordManageEvent reads flags and identities from JettyAttributes,
 * fills the caller's CloudTrailEvent with request, region and proxy details and a bucket resource,
 * then createEventMetas turns it into one or two ManageEventMeta records written in a single
 * MetaClient insert. createRequestParameters, also public, merges the body, query parameters and
 * selected headers into the requestParameters JSON. Failures while building JSON or writing
 * records are logged and not thrown to the caller.
 */
package cn.synoza.oos.server.managementevent;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.oos.common.OOSActions;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.CloudTrailEvent;
import cn.synoza.oos.metadata.CloudTrailManageEvent;
import cn.synoza.oos.metadata.ManageEventMeta;
import cn.synoza.oos.server.JettyAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ManagementEventService {
    private static final Log log = LogFactory.getLog(ManagementEventService.class);
    /**
     * Query parameters that carry access keys or signatures are never copied into
     * requestParameters.
     */
    private static final HashSet<String> excludeParameters = new HashSet<>(Arrays.asList("AWSAccessKeyId", "Signature", "X-Amz-Credential",
        "X-Amz-Signature"));

    private static final MetaClient client = MetaClient.getGlobalClient();

    /**
     * Returns false without touching event when neither the requester nor the bucket owner has
     * recording on, or the action has no management event; otherwise it returns true, even when
     * the insert fails.
     */
    public static boolean recordManageEvent(CloudTrailEvent event, HttpServletRequest req, JettyAttributes jettyAttributes) {
        JettyAttributes.ManageEventAttribute manageEventAttribute = jettyAttributes.manageEventAttribute;
        JettyAttributes.BucketOwnerAttribute bucketOwnerAttribute = jettyAttributes.bucketOwnerAttribute;
        if (!(manageEventAttribute.ifRecordManageEvent || bucketOwnerAttribute.ifRecordManageEvent)) {
            return false;
        }
        OOSActions action = jettyAttributes.action;
        if (action == null) {
            return false;
        }
        CloudTrailManageEvent manageEvent = action.getManagementEvent();
        if (manageEvent == null) {
            return false;
        }
        try {
            // A failed region lookup is logged and leaves an empty region rather than aborting the
            // record.
            event.requestRegion = Utils.getRegionNameFromReq(req, "");
        } catch (BaseException e) {
            log.error("Get request region fail. " + e.getMessage(), e);
            event.requestRegion = "";
        }
        event.eventSource = Utils.getAPIEventSource(event.requestRegion);
        event.sourceIpAddress = Utils.getIpAddr(req);
        event.userAgent = req.getHeader("User-Agent");
        event.requestURL = Utils.getEventRequestURL(req);
        boolean oosProxyRequest = Utils.isOOSProxyRequest(req);
        // For requests relayed by the OOS proxy, the direct-connection values above are replaced
        // by the client IP, user agent and URL the proxy forwarded, and the region is derived from
        // the proxy host.
        if (oosProxyRequest) {
            String proxyHost = Utils.getProxyEventSource(req);
            event.eventSource = proxyHost;
            event.sourceIpAddress = req.getHeader("x-synoza-client-ip");
            event.userAgent = Utils.getProxyUserAgent(req);
            event.requestURL = req.getHeader("OOS-PROXY-URL");
            event.requestRegion = Utils.getProxyRequestRegion(proxyHost);
        }

        event.eventType = "ApiCall";
        event.serviceName = "OOS";
        event.managementEvent = true;
        // The event time is when the request was received, not when this record is built.
        event.eventTime = manageEventAttribute.reqReceiveTime;
        event.requestId = (String) req.getAttribute("x-amz-request-id");

        event.eventName = manageEvent.getName();
        event.readOnly = manageEvent.getReadOnly();
        String bucketName = manageEventAttribute.bucketName;
        // Request parameters are stored as a JSON string, while response elements are always left
        // null.
        JSONObject reqJo = createRequestParameters(req, action, bucketName, jettyAttributes.body);
        event.requestParameters = reqJo.toString();
        event.responseElements = null;

        // A bucket resource is attached only when the bucket exists, so requests on missing
        // buckets carry no resources.
        if (bucketOwnerAttribute.bucketExists()) {
            List<CloudTrailEvent.Resources> resourcesList = new ArrayList<>();
            CloudTrailEvent.Resources bucketResource = new CloudTrailEvent.Resources();
            bucketResource.resourceName = bucketName;
            String bucketAccountId = "";
            // The bucket's account id goes into the ARN only when the request succeeded or the
            // non-anonymous requester owns the bucket. Otherwise it is empty, e.g. bucket "b1"
            // gives "arn:synoza:oos:::bucket/b1".
            if (event.isSuccess() || (!manageEventAttribute.isAnonymous() &&
                    manageEventAttribute.ownerId == bucketOwnerAttribute.bucketOwnerId)) {
                bucketAccountId = StringUtils.defaultString(bucketOwnerAttribute.bucketAccountId, "");
            }
            bucketResource.resourceARN = String.format("arn:synoza:oos::%s:bucket/%s", bucketAccountId, bucketName);
            bucketResource.resourceType = "OOS Bucket";
            resourcesList.add(bucketResource);
            event.resources = resourcesList;
        }

        // This must run after every shared field is set, because the bucket-owner record may be a
        // copy of event taken inside createEventMetas.
        List<ManageEventMeta> metas = createEventMetas(event, manageEventAttribute, bucketOwnerAttribute, oosProxyRequest);
        if (!metas.isEmpty()) {
            try {
                client.manageEventInsert(metas);
            } catch (IOException e) {
                // On a write failure each event is appended to one log message as JSON,
                // comma-separated; a meta that fails to serialize is skipped and logged on its
                // own.
                StringBuilder message = new StringBuilder("Record management event fail. Events: ");
                for (ManageEventMeta meta : metas) {
                    try {
                        message.append(meta.getShowJson().toString()).append(",");
                    } catch (JSONException e1) {
                        log.error("To json fail. ", e1);
                    }
                }
                log.error(message, e);
            }
        }
        return true;
    }

    /**
     * Produces zero, one or two metas. The requester record uses event itself with the requester's
     * identity, dropping the access key for proxied requests. The bucket-owner record is added
     * only when that owner differs from the requester (compared with ==) and is filed under the
     * bucket owner's id as an OOSAccount entry, with user name, ARN and access key cleared but the
     * requester's principal and owner id kept.
     */
    private static List<ManageEventMeta> createEventMetas(CloudTrailEvent event, JettyAttributes.ManageEventAttribute manageEventAttribute,
                                                          JettyAttributes.BucketOwnerAttribute bucketOwnerAttribute, boolean oosProxyRequest) {
        List<ManageEventMeta> metas = new LinkedList<>();
        if (manageEventAttribute.ifRecordManageEvent) {
            event.eventOwnerId = manageEventAttribute.ownerId;
            event.userType = manageEventAttribute.userType;
            event.userName = manageEventAttribute.userName;
            event.principalId = manageEventAttribute.principleId;
            event.arn = manageEventAttribute.userArn;
            event.ownerId = manageEventAttribute.ownerId;
            if (!oosProxyRequest) {
                event.accessKeyId = manageEventAttribute.accessKeyId;
            }
            ManageEventMeta manageEventMeta = new ManageEventMeta();
            manageEventMeta.setEvent(event);
            metas.add(manageEventMeta);
        }
        if (bucketOwnerAttribute.ifRecordManageEvent && manageEventAttribute.ownerId != bucketOwnerAttribute.bucketOwnerId) {
            // event is reused directly when there is no requester record; otherwise it is copied
            // so that clearing fields here leaves the requester's record intact.
            CloudTrailEvent bucketOwnerEvent = event;
            if (manageEventAttribute.ifRecordManageEvent) {
                bucketOwnerEvent = event.copy();
            }
            bucketOwnerEvent.eventOwnerId = bucketOwnerAttribute.bucketOwnerId;
            bucketOwnerEvent.userType = "OOSAccount";
            bucketOwnerEvent.userName = null;
            bucketOwnerEvent.principalId = manageEventAttribute.principleId;
            bucketOwnerEvent.arn = null;
            bucketOwnerEvent.ownerId = manageEventAttribute.ownerId;
            bucketOwnerEvent.accessKeyId = null;
            ManageEventMeta manageEventMeta = new ManageEventMeta();
            manageEventMeta.setEvent(bucketOwnerEvent);
            metas.add(manageEventMeta);
        }
        return metas;
    }

    /**
     * 构建请求参数JSONObject
     * 1、请求体转换为JSON
     * 2、添加bucketName及所有请求参数
     * 3、根据action添加必要的请求头
     * 4、不放入AWSAccessKeyId、Signature、X-Amz-Credential、X-Amz-Signature
     */
    public static JSONObject createRequestParameters(HttpServletRequest req, OOSActions action, String bucketName, byte[] body) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Order matters: the body comes first because its XML conversion replaces the whole
            // object, then bucketName and parameters, which never overwrite existing keys; headers
            // come last and do overwrite. An exception part-way returns what was built so far, or
            // an empty object if the body step threw.
            jsonObject = addRequestBody(action, body);
            if (bucketName != null) {
                jsonObject.put("bucketName", bucketName);
            }
            addRequestParameters(req, jsonObject);
            addRequestHeaders(req, action, jsonObject);
        } catch (Exception e) {
            log.error("Create request parameter json fail. action: " + action, e);
        }
        return jsonObject;
    }

    /**
     * 将请求体转换为JSON：Bucket_Put_Policy的请求体按JSON解析并放在bucketPolicy下，其余按XML解析
     */
    private static JSONObject addRequestBody(OOSActions action, byte[] body) {
        JSONObject jsonObject = new JSONObject();
        // A null or empty body adds nothing.
        if (null == body || body.length <= 0) {
            return jsonObject;
        }
        // The body is always decoded as UTF-8; a policy is nested whole under "bucketPolicy", any
        // other body becomes the object itself keyed by its root element, e.g. <A><B>1</B></A>
        // gives {"A":{"B":1}}.
        String content = new String(body, Consts.CS_UTF8);
        try {
            if (OOSActions.Bucket_Put_Policy == action) {
                JSONObject policyJson = new JSONObject(content);
                jsonObject.put("bucketPolicy", policyJson);
            } else {
                jsonObject = XML.toJSONObject(content);
            }

        } catch (JSONException e) {
            // A malformed body yields an empty object in either branch, and its content is logged
            // only at debug level.
            if (log.isDebugEnabled()) {
                log.debug("Convert body to json fail. action: " + action + " content: " + content, e);
            }
            log.error("Convert body to json fail. action: " + action, e);
        }
        return jsonObject;
    }


    /**
     * 添加请求参数
     */
    private static void addRequestParameters(HttpServletRequest req, JSONObject jsonObject) {
        try {
            Map<String, String[]> parameters = req.getParameterMap();
            if (parameters != null) {
                for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
                    String key = entry.getKey();
                    if (excludeParameters.contains(key)) {
                        continue;
                    }
                    String[] values = entry.getValue();
                    // A parameter whose name already came from the body or bucketName is logged
                    // and dropped, so those sources win.
                    if (jsonObject.has(key)) {
                        log.info("Ignore duplicate parameter. key: " + key + ", value: "
                                + (values == null ? "" : String.join(",", values)));
                        continue;
                    }

                    // No value maps to "", one value to a string and several to an array, e.g.
                    // ?prefix=a&prefix=b gives "prefix":["a","b"].
                    if (values == null || values.length == 0) {
                        jsonObject.put(key, "");
                    } else if (values.length == 1) {
                        jsonObject.put(key, values[0]);
                    } else {
                        JSONArray arr = new JSONArray();
                        for (String v : values) {
                            arr.put(v);
                        }
                        jsonObject.put(key, arr);
                    }
                }
            }
        } catch (JSONException e) {
            log.error("Add parameter to json fail.", e);
        }
    }

    /**
     * 添加请求头
     */
    private static void addRequestHeaders(HttpServletRequest req, OOSActions action, JSONObject jsonObject) {
        try {
            // Only four actions add a header: the canned ACL for bucket creation and ACL changes,
            // and Host for region and service listing.
            switch (action) {
                case Bucket_Put:
                case Bucket_Put_Acl:
                    // org.json's put with a null value removes the key, so a request without
                    // x-amz-acl leaves no such entry rather than a null one.
                    jsonObject.put("x-amz-acl", req.getHeader("x-amz-acl"));
                    break;
                case Regions_Get:
                case Service_Get:
                    jsonObject.put("host", req.getHeader("Host"));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            log.error("Add header to json fail. action: " + action, e);
        }
    }
}
