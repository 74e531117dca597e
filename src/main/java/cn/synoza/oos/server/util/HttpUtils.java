/*
 * Helpers for HTTP handling: turning a Range header into an inclusive byte span clamped to a
 * content length, splitting comma-separated header values, parsing query strings into maps,
 * form-encoding an OOSRequest's parameters and detecting a 102-processing Expect value.
 * isProcessingReq builds on convertHeaderToList; the others stand alone.
 */
package cn.synoza.oos.server.util;

import cn.synoza.common.Consts;
import cn.synoza.oos.common.http.OOSRequest;

import common.tuple.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class HttpUtils {
    /**
     * Returns an inclusive [first, second] span, and any unparsable or unusable request falls back
     * to the whole content. With contentLength 1000: "bytes=100-199" gives 100..199, "bytes=900-"
     * gives 900..999, "bytes=-100" gives 900..999, "bytes=100-5000" is clamped to 100..999 and
     * "bytes=1200-1300" becomes 0..999.
     */
    public static Pair<Long, Long> getRange(String range, long contentLength) {
        Pair<Long, Long> p = new Pair<Long, Long>();
        long offset = 0, endRange = contentLength - 1;

        if (StringUtils.isBlank(range)) {
            p.first(offset);
            p.second(endRange);
            return p;
        }

        //parse range
        try {
            String bytesStr = "bytes=";
            if (range.startsWith(bytesStr)) {
                // Strips the unit; a value without it is still parsed as a plain start-end pair.
                range = range.substring(range.indexOf(bytesStr) + bytesStr.length());
            }
            int dash = range.indexOf('-');
            // A leading dash means a suffix length, the last N bytes, and a suffix longer than the
            // content starts at 0.
            if (dash == 0) {
                //suffix byte range
                offset = Math.max(0,  endRange - Long.parseLong(range.substring(dash + 1)) + 1);
            } else {
                offset = Long.parseLong(range.substring(0, dash));
                // An open end such as "100-" keeps the end at contentLength - 1.
                if (dash != range.length() - 1) {
                    endRange = Long.parseLong(range.substring(dash + 1));
                }
            }
        } catch (Exception e) {
                // Also catches a missing dash (indexOf gives -1, so substring throws) and
                // multi-range values such as "0-1,5-6", whose end part fails to parse.
                offset = 0;
                endRange = contentLength - 1;
        }

        // Only the start is checked against the content; an end past it is clamped below instead.
        // With contentLength 0 every range resolves to 0..-1.
        if (offset > endRange || offset < 0 || offset >= contentLength) {
            offset = 0;
            endRange = contentLength - 1;
        }

        endRange = endRange > contentLength - 1 ? contentLength - 1 : endRange;

        p.first(offset);
        p.second(endRange);

        return p;
    }

    /**
     * Returns null for a blank header and a one-element list when there is no comma. Otherwise it
     * returns the comma-separated pieces with blank ones dropped; pieces are not trimmed, so "a,
     * b" yields "a" and " b".
     */
    public static List<String> convertHeaderToList(String header) {
        if (StringUtils.isBlank(header)) {
            return null;
        }
        if (!header.contains(",")) {
            return new ArrayList<String>(){
                {
                    add(header);
                }
            };
        }
        String[] headers = header.split(",");
        ArrayList<String> headerList = new ArrayList<>(headers.length);
        Collections.addAll(headerList, headers);
        headerList = (ArrayList<String>) headerList.stream().filter(e -> {
            return StringUtils.isNotBlank(e) ? true : false;
        }).collect(Collectors.toList());

        return headerList;
    }

    /**
     * 得到参数
     * @param url
     * @return
     */
    public static Map<String, String> parseUrlParams(String url) {
        // Takes everything after the first '?', or the whole string if there is none, and keeps
        // only pairs with a non-empty key and a value: "a=1&b&c=" yields only a=1. Values are not
        // URL-decoded, a later duplicate key overwrites an earlier one, and "a=1=2" keeps 1.
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isEmpty(url)) {
            return params;
        }
        int p = url.indexOf('?');
        if (p >= 0) {
            url = url.substring(p + 1);
        }

        for (String kv : url.split("&")) {
            String[] pair = kv.split("=");
            if (!StringUtils.isEmpty(pair[0]) && pair.length >= 2) {
                params.put(pair[0], pair[1]);
            }
        }
        return params;
    }
    
    /**
     * Same parsing as parseUrlParams, except that a key without a value is kept with an empty
     * string: "a=1&b&c=" yields a=1, b and c.
     */
    public static Map<String, String> getParametersFromUrl(String url) {
    	 Map<String, String> params = new HashMap<>();
         if (StringUtils.isEmpty(url)) {
             return params;
         }
         int p = url.indexOf('?');
         if (p >= 0) {
             url = url.substring(p + 1);
         }
         for (String kv : url.split("&")) {
             String[] pair = kv.split("=");
             if (!StringUtils.isEmpty(pair[0])) {
            	 if (pair.length < 2) {
            		 params.put(pair[0], "");
            	 } else {
            		 params.put(pair[0], pair[1]);
            	 }
             }
         }
         return params;
    }
    
    /**
     * 将请求的所有参数串拼接起来
     * @param request
     * @return
     */
    public static String encodeParameters(OOSRequest request){
        // Each value of a multi-valued parameter becomes its own pair, so a parameter with two
        // values appears twice. With no parameters the result is null, not an empty string.
        List<NameValuePair> nameValuePairs = null;
        if (request.getParameters().size() > 0) {
            nameValuePairs = new ArrayList<NameValuePair>(request.getParameters().size());
            for (Map.Entry<String, List<String>> entry : request.getParameters().entrySet()) {
                for (String value : entry.getValue()) {
                    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), value));
                }
            }
        }
        String encodedParams = null;
        if (nameValuePairs != null) {
            // Form-encodes names and values in UTF-8 and joins the pairs with '&'.
            encodedParams = URLEncodedUtils.format(nameValuePairs, Consts.CS_UTF8);
        }
        return encodedParams;
    }
    
    /**
     * 是否处理中请求
     * @param httpExpectHeader
     * @return
     */
    public static boolean isProcessingReq(String httpExpectHeader) {
        // Matches only a whole list element, so a space after a comma, as in "a, 102-processing",
        // prevents a match.
        List<String> expectList = HttpUtils.convertHeaderToList(httpExpectHeader);
        if (null != expectList && expectList.contains("102-processing")) {
            return true;
        }
        return false;
    }
}
