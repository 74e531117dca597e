package cn.synoza.oos.server;

import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cn.synoza.common.BaseException;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration;

/** Bucket operations: here, whether a statement of a bucket policy applies to a request. */
public class OpBucket {
    /** The statement's Action (one or a list) names the action: "s3:GetObject", "s3:Get*" or "*". */
    public static boolean checkAction(JSONObject statement, String action) throws JSONException {
        for (String value : values(statement, "Action")) {
            if (matches(value.substring(value.indexOf(':') + 1), action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The statement's Principal ("*", {"AWS": "*"} or a list) names the requester: anyone, or an
     * ARN holding the requester's account id. A null requester is an anonymous one.
     */
    public static boolean checkPrincipal(JSONObject statement, OwnerMeta requester) throws JSONException {
        Object principal = statement.opt("Principal");
        List<String> names = principal instanceof JSONObject ? values((JSONObject) principal, "AWS")
                : values(statement, "Principal");
        for (String name : names) {
            if (name.equals("*") || (requester != null && name.contains(requester.getAccountId()))) {
                return true;
            }
        }
        return false;
    }

    /** The statement's Resource names the object: "arn:aws:s3:::bucket/key", with * and ? wildcards. */
    public static boolean checkResource(JSONObject statement, BucketMeta bucket, String objectName)
            throws JSONException {
        for (String value : values(statement, "Resource")) {
            if (matches(value.substring(value.contains(":::") ? value.indexOf(":::") + 3 : 0),
                    bucket.name + "/" + objectName)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> values(JSONObject statement, String key) throws JSONException {
        List<String> values = new ArrayList<>();
        Object value = statement.opt(key);
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                values.add(((JSONArray) value).getString(i));
            }
        } else if (value != null) {
            values.add(value.toString());
        }
        return values;
    }

    private static boolean matches(String pattern, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * The rules of a lifecycle configuration before they are stored: 400 InvalidArgument for a rule
     * whose Days or Date could not be read (the -2 and INVALID_DATE the parsers leave), or whose
     * Days is not positive.
     */
    public static void checkLifecycleRule(BucketLifecycleConfiguration lifecycle) throws BaseException {
        for (BucketLifecycleConfiguration.Rule rule : lifecycle.getRules()) {
            int days = rule.getExpirationInDays();
            if (days != -1 && days <= 0) {
                throw new BaseException(400, "InvalidArgument",
                        "'Days' for Expiration action must be a positive integer");
            }
            if (rule.getExpirationDate() == BucketLifecycleConfiguration.INVALID_DATE) {
                throw new BaseException(400, "InvalidArgument", "'Date' must be a date such as 2017-11-11");
            }
        }
    }
}
