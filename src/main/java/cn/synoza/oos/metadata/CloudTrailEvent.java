/*
 * A single audit event kept in public fields. buildEventId derives a sortable id from eventTime,
 * so eventTime must be set first. formatEventTime renders that time as UTC text. The resources
 * list is written to and read from a JSON object under a "Resources" key. copy makes a shallow
 * clone, so the copy shares every object field, including the random generator.
 */
package cn.synoza.oos.metadata;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudTrailEvent implements Cloneable {
    public long eventOwnerId;
    public String userName;
    public String userType;
    public String principalId;
    public String arn;
    public long ownerId;
    public String accessKeyId;
    public static class Resources {
        public String resourceName;
        public String resourceType;
        public String resourceARN;
    }
    public List<Resources> resources;
    public long eventId;

    /**
     * Subtracts time-based values from Long.MAX_VALUE so that later events get smaller ids and an
     * ascending sort lists the newest first. For eventTime 1000 and a random value of 5, the id is
     * Long.MAX_VALUE minus 1,000,000,005. nextInt gives 0 to 999998, so two events in the same
     * millisecond clash only if they draw the same number.
     */
    public long buildEventId() {
        eventId = Long.MAX_VALUE - (eventTime * 1000000L + random.nextInt(999999));
        return eventId;
    }

    public String eventName = "";
    public boolean readOnly;
    public long eventTime;
    public String requestId;
    public String requestURL;
    public String requestRegion;
    public String sourceIpAddress;
    public String userAgent;
    public String requestParameters;
    public String responseElements;
    public int errorStatus = -1;
    public String errorCode;
    public String errorMessage;
    public String additionalEventData;
    public String eventSource;
    public String eventType;
    public String serviceName = "";
    public boolean managementEvent;

    public String eventVersion = "1.06";
    public String apiVersion = "6.0";
    /**
     * Each instance creates its own generator, but clones made by copy share it.
     */
    final Random random = new SecureRandom();

    /**
     * Works at whole seconds in UTC, with milliseconds dropped, so events within the same second
     * format the same.
     */
    public String formatEventTime() {
        DateTimeFormatter format =  DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(eventTime), ZoneId.of("+0")).format(format);
    }

    /**
     * resources must be non-null. A null name, type or arn makes org.json drop that key, and
     * parseResourceJsonString then throws on it.
     */
    public String getResourceJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        for (Resources r :resources) {
            JSONObject rJo = new JSONObject();
            rJo.put("name",r.resourceName);
            rJo.put("type",r.resourceType);
            rJo.put("arn",r.resourceARN);
            ja.put(rJo);
        }
        jo.put("Resources",ja);
        return jo.toString();
    }

    /**
     * Every resource needs "name", "type" and "arn", and a missing one throws. The parsed list
     * replaces resources as a whole.
     */
    public void parseResourceJsonString(String json) throws JSONException {
        JSONObject jo = new JSONObject(json);
        JSONArray ja = jo.getJSONArray("Resources");
        List<Resources> rList = new ArrayList<>();
        for (int i=0;i<ja.length();i++) {
            JSONObject rJo = ja.getJSONObject(i);
            Resources r = new Resources();
            r.resourceName = rJo.getString("name");
            r.resourceType = rJo.getString("type");
            r.resourceARN = rJo.getString("arn");
            rList.add(r);
        }
        this.resources = rList;
    }

    /** No error status was set, or a 2xx one. */
    public boolean isSuccess() {
        // Integer division keeps only the status class: 204/100 is 2, so it counts as success,
        // while 404 gives 4 and counts as failure.
        return errorStatus == -1 || errorStatus / 100 == 2;
    }

    /** A copy of every field; the resources list is shared. */
    public CloudTrailEvent copy() {
        // The class implements Cloneable, so the exception is not expected here; it is wrapped
        // only to satisfy the checked signature.
        try {
            return (CloudTrailEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
