/*
 * Wraps one CloudTrailEvent and turns it into three forms: a row key of owner id and event id, a
 * compact JSON string written by toVJsonString and read back by parseFromVJson, and a display JSON
 * built by getShowJson. The compact JSON leaves out eventId and eventOwnerId, which form the row
 * key, and the resources. Every method reads or writes the single event held in the event field,
 * so either call setEvent before serializing, or parse into the instance and then call getEvent.
 */
package cn.synoza.oos.metadata;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageEventMeta {
	
	//CloudTrail事件
	private CloudTrailEvent event = new CloudTrailEvent();
	
	
	public void setEvent(CloudTrailEvent event) {
		this.event = event;
	}


	public CloudTrailEvent getEvent() {
		return event;
	}

	
	/**接口函数**/
	/**
	 * 获取RowKey：事件所有者ID|事件ID
	 */
	public String getRowKey() {
		// Example: eventOwnerId 42 and eventId 7 give "42|7".
		return event.eventOwnerId + "|" + event.eventId;
	}
	
	/**
	 * Optional fields are written only when set (non-null, or errorStatus above 0), and
	 * parseFromVJson reads them only when their key is present. The other keys are written without
	 * a check and are required there, because getString, getLong and getBoolean throw
	 * JSONException on a missing key.
	 */
	public String toVJsonString() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("userType", 	       event.userType);
        
        if(event.principalId != null) {
        	jo.put("principalId",  event.principalId);
        }
        
        if(event.arn != null) {
        	jo.put("arn",          event.arn);
        }
        
        jo.put("ownerId",          event.ownerId);
        if(event.accessKeyId != null) {
        	jo.put("ak",           event.accessKeyId);
        }
        
        
        jo.put("eventTime",        event.eventTime);
        jo.put("requestId",        event.requestId);
        jo.put("requestRegion",    event.requestRegion);
        jo.put("sourceIp",         event.sourceIpAddress);
        jo.put("userAgent",        event.userAgent);
        jo.put("requestURL",       event.requestURL);
        jo.put("eventSource",      event.eventSource);
        jo.put("eventType",        event.eventType);
        jo.put("eventVersion",     event.eventVersion);
        jo.put("managementEvent",  event.managementEvent);
        
        if(event.serviceName != null) {
        	jo.put("serviceName",  event.serviceName);
        }
        
        // Zero or a negative status means no error and is left out, so on reading, errorStatus
        // keeps the value the event already had.
        if(event.errorStatus > 0) {
        	jo.put("errorStatus",  event.errorStatus);
        }
        
        if(event.errorCode != null) {
        	jo.put("errorCode",    event.errorCode);
        }
        
        if(event.errorMessage != null) {
        	jo.put("errorMessage", event.errorMessage);
        }
        
        
        jo.put("eventName",        event.eventName);
        jo.put("readOnly",         event.readOnly);
        
        if(event.requestParameters != null) {
        	jo.put("requestParameters", event.requestParameters);
        }
        
        if(event.responseElements != null) {
        	jo.put("responseElements", event.responseElements);
        }
       
        if(event.additionalEventData != null) {
        	jo.put("additionalEventData", event.additionalEventData);
        }
 
        //resource不在这里处理
   
        return jo.toString();
	}

	/**
	 * Fills the held event in place. An absent optional key leaves its field unchanged, so parsing
	 * into an instance that already held an event can keep that event's optional values. A missing
	 * required key or a wrong type throws JSONException part way through, with the earlier fields
	 * already set.
	 */
	public void parseFromVJson(String data) throws JSONException {
		JSONObject jo = new JSONObject( data );
		
		event.userType = jo.getString("userType");
		
		if(jo.has("principalId")) {
			event.principalId = jo.getString("principalId");
		}
		
		if(jo.has("arn")) {
			event.arn = jo.getString("arn");
		}
		
		event.ownerId = jo.getLong("ownerId");
		// The access key id travels under the short key ak.
		if(jo.has("ak")) {
			event.accessKeyId = jo.getString("ak");
		}
		
		event.eventName      = jo.getString("eventName");
		event.eventSource    = jo.getString("eventSource");
		event.eventType      = jo.getString("eventType");
		event.eventVersion   = jo.getString("eventVersion");
		if( jo.has("serviceName")) {
			event.serviceName = jo.getString("serviceName");
		}
		event.requestId      = jo.getString("requestId");
		event.eventTime      = jo.getLong("eventTime");
		event.requestRegion  = jo.getString("requestRegion");
		
		// The JSON key is sourceIp, as written by toVJsonString, not the field name.
		event.sourceIpAddress       = jo.getString("sourceIp");
		event.userAgent      = jo.getString("userAgent");
		event.requestURL     = jo.getString("requestURL");
		
		if(jo.has("errorStatus")) {
			event.errorStatus = jo.getInt("errorStatus");
		} 
		
		if(jo.has("errorCode")) {
			event.errorCode = jo.getString("errorCode");
		}
		
		if(jo.has("errorMessage")) {
			event.errorMessage = jo.getString("errorMessage");
		}
		
		if(jo.has("requestParameters")) {
			event.requestParameters = jo.getString("requestParameters");
		}
		
		if(jo.has("responseElements")) {
			event.responseElements = jo.getString("responseElements");
		}
		
		if(jo.has("additionalEventData")) {
			event.additionalEventData = jo.getString("additionalEventData");
		}
		
		event.managementEvent = jo.getBoolean("managementEvent");
		
		event.readOnly = jo.getBoolean("readOnly");
	}

	/**
	 * Builds the view form: identity fields nested under userIdentity, the event time formatted by
	 * the event, the owner id as a 13-character base-36 account id, and the resources when
	 * present. Unlike toVJsonString, it includes eventId and userName and returns an object rather
	 * than a string.
	 */
	public JSONObject getShowJson() throws JSONException {
		JSONObject jo = new JSONObject();
		// String.valueOf writes the id as a JSON string, whatever its type.
		jo.put("eventId",    String.valueOf(event.eventId));
		
		JSONObject userJo = new JSONObject();
		userJo.put("type", event.userType);
		if(event.principalId != null) {
			userJo.put("principalId", String.valueOf(event.principalId));
		}
		if(event.arn != null) {
			userJo.put("arn", event.arn);
		}
		// 账户ID：ownerId的36进制无符号表示，左补0至13位
		String accountId = Long.toUnsignedString(event.ownerId, 36);
		// Example: ownerId 36 is "10" in base 36 and is padded to "0000000000010". A negative
		// ownerId counts as unsigned, so -1 becomes the largest 64-bit value in base 36, which
		// already has 13 digits.
		accountId = String.format("%13s", accountId).replaceAll(" ", "0");
		userJo.put("accountId", accountId);

		if(event.accessKeyId != null) {
			userJo.put("accessKeyId", event.accessKeyId);
		}
		if(event.userName != null) {
			userJo.put("userName", event.userName);
		}
		jo.put("userIdentity", userJo);
 		
        jo.put("eventTime",        event.formatEventTime());
        jo.put("requestId",        event.requestId);
        jo.put("requestRegion",    event.requestRegion);
        jo.put("sourceIp",         event.sourceIpAddress);
        jo.put("userAgent",        event.userAgent);
        jo.put("requestURL",       event.requestURL);
        jo.put("eventSource",      event.eventSource);
        jo.put("eventType",        event.eventType);
        jo.put("eventVersion",     event.eventVersion);
        jo.put("managementEvent",  event.managementEvent);
        jo.put("serviceName",  event.serviceName);
        
        if(event.errorStatus > 0) {
        	jo.put("errorStatus",  event.errorStatus);
        }
        
        if(event.errorCode != null) {
        	jo.put("errorCode",    event.errorCode);
        }
        
        if(event.errorMessage != null) {
        	jo.put("errorMessage", event.errorMessage);
        }
        
        
        jo.put("eventName",        event.eventName);
        jo.put("readOnly",         event.readOnly);
        
        if(event.requestParameters != null) {
        	jo.put("requestParameters", event.requestParameters);
        }
        
        if(event.responseElements != null) {
        	jo.put("responseElements", event.responseElements);
        }
       
        if(event.additionalEventData != null) {
        	jo.put("additionalEventData", event.additionalEventData);
        }
 
        
        if(event.resources != null) {
        	// Resources are added as the string that getResourceJsonString returns, not as a
        	// nested object.
        	jo.put("resource", event.getResourceJsonString());
        }
        
		return jo;
	}

	
}
