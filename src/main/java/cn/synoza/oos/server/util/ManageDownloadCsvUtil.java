/*
 * Builds management download exports as CSV text in three ways: the lifecycle whitelist goes from
 * a JSON array into a returned string, bill usage rows are appended to a caller's StringBuilder
 * from MinutesUsageMeta, and operation log records are printed through a commons-csv CSVPrinter.
 * writeRow is the row writer used by the whitelist export. The bill and log header constants are
 * only declared here; nothing in this class writes them.
 */
package cn.synoza.oos.server.util;

import cn.synoza.common.utils.TimeFormatUtils;
import cn.synoza.oos.metadata.ManagerLogMeta;
import cn.synoza.oos.metadata.MinutesUsageMeta;
import cn.synoza.oos.server.management.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONException;

public class ManageDownloadCsvUtil {

    private ManageDownloadCsvUtil() {
    }

    /**
     * Column order must match the six values added per row in outLifecycleWhiteList.
     */
    protected static final List<String> MANAGEMENT_LIFECYCLE_WHITE_LIST_HEAD = Arrays.asList(
            "order", "bucket", "Prefix", "Days", "Date", "addTime"
    );
    /**
     * A single-element list holding the whole 19-column header as one comma-joined string, in the
     * same field order that the StringBuilder overload of appendCommonStats writes.
     */
    public static final List<String> MANAGEMENT_EXPORT_BILL = Arrays.asList(
            "OwnerId,Email,regionName,StorageClass,"
                    + "peakSize(B),upload(B),roamUpload(B),flow(B),"
                    + "roamFlow(B),noNetUpload(B),noNetRoamUpload(B),"
                    + "noNetFlow(B),noNetRoamFlow(B),ghRequest(Times),"
                    + "otherRequest(Times),noNetGHReq(Times),noNetOtherReq(Times),"
                    + "restoreStorageUsage(B),date"
    );

    /**
     * Same order as the six values passed to printRecord in the CSVPrinter overload of
     * appendCommonStats.
     */
    public static final String[] MANAGEMENT_EXPORT_LOG = {"time", "loginName", "ip", "permissionName","permissionContent","operationalDetails"};

    public enum ManagementType {
        MANAGEMENT_LIFECYCLE_WHITE_LIST,
    }

    /**
     * A null type throws NullPointerException at the first equals call; any other type leaves
     * headList empty and the result is a single newline.
     */
    public static String outLifecycleWhiteList(ManagementType type, JSONArray downloadData) throws JSONException {
        StringBuilder sb = new StringBuilder();
        List<String> headList = new ArrayList<>();
        if (type.equals(ManagementType.MANAGEMENT_LIFECYCLE_WHITE_LIST)) {
            headList = MANAGEMENT_LIFECYCLE_WHITE_LIST_HEAD;
        }
        ManageDownloadCsvUtil.writeRow(headList, sb);
        if (type.equals(ManagementType.MANAGEMENT_LIFECYCLE_WHITE_LIST)) {
            // get and getString throw JSONException when order, bucket, Prefix or addTime is
            // missing. order and Days are numbers, which this org.json's getString refuses.
            for (int i = 0; i < downloadData.length(); i++) {
                List<String> lifecycles = new ArrayList<>();
                lifecycles.add(String.valueOf(downloadData.getJSONObject(i).get("order")));
                lifecycles.add(downloadData.getJSONObject(i).getString("bucket"));
                lifecycles.add(downloadData.getJSONObject(i).getString("Prefix"));
                // Days and Date are optional; a missing one becomes an empty cell so every row
                // keeps six columns.
                if (downloadData.getJSONObject(i).has("Days")) {
                    lifecycles.add(String.valueOf(downloadData.getJSONObject(i).get("Days")));
                } else {
                    lifecycles.add("");
                }
                if (downloadData.getJSONObject(i).has("Date")) {
                    // The tab is written into the cell text right after the date string, and the
                    // same is done for addTime.
                    lifecycles.add(downloadData.getJSONObject(i).getString("Date") + '\t');
                } else {
                    lifecycles.add("");
                }
                lifecycles.add(downloadData.getJSONObject(i).getString("addTime") + '\t');
                ManageDownloadCsvUtil.writeRow(lifecycles, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Writes one bill row in MANAGEMENT_EXPORT_BILL order, with the name masked for the Email
     * column. peakSize adds four size counters. Each request column subtracts its non-2xx count,
     * so 10 GETs plus 5 HEADs with 3 non-2xx gives 12. The row ends with ",\n", leaving an empty
     * trailing cell.
     */
    public static void appendCommonStats(StringBuilder result, MinutesUsageMeta meta, String name) {
        result.append(Common.getOwnerIdByName(name)).append(",").append(Common.dataMasking(name, true, true)).append(",").append(meta.regionName)
                .append(",").append(meta.storageType).append(",").append(meta.sizeStats.size_peak + meta.sizeStats.size_preDeleteComplete + meta.sizeStats.size_preChangeComplete + meta.sizeStats.size_completePeak)
                .append(",").append(meta.flowStats.flow_upload).append(",").append(meta.flowStats.flow_roamUpload)
                .append(",").append(meta.flowStats.flow_download).append(",").append(meta.flowStats.flow_roamDownload)
                .append(",").append(meta.flowStats.flow_noNetUpload).append(",")
                .append(meta.flowStats.flow_noNetRoamUpload).append(",").append(meta.flowStats.flow_noNetDownload)
                .append(",").append(meta.flowStats.flow_noNetRoamDownload)
                .append(",").append(meta.requestStats.req_get + meta.requestStats.req_head - meta.codeRequestStats.getNetGHRequestNon2xxNum())
                .append(",").append(meta.requestStats.req_other + meta.requestStats.req_put + meta.requestStats.req_post + meta.requestStats.req_delete - meta.codeRequestStats.getNetOthersRequestNon2xxNum())
                .append(",").append(meta.requestStats.req_noNetGet + meta.requestStats.req_noNetHead - meta.codeRequestStats.getNoNetGHRequestNon2xxNum())
                .append(",").append(meta.requestStats.req_noNetOther + meta.requestStats.req_noNetPut + meta.requestStats.req_noNetPost + meta.requestStats.req_noNetDelete - meta.codeRequestStats.getNoNetOthersRequestNon2xxNum())
                .append(",").append(meta.sizeStats.size_restore).append(",").append(meta.time)
                .append(",").append("\n");
    }

    /**
     * The millisecond timestamp is formatted as text; quoting, separators and line endings come
     * from the printer's format.
     */
    public static void appendCommonStats(CSVPrinter csvPrinter, ManagerLogMeta meta) throws IOException {
        csvPrinter.printRecord(TimeFormatUtils.toyyyymmddhhmmss(new Date(meta.timestamp)), meta.userName, meta.ip,
                meta.privilegeName, meta.eventName, meta.reqInfo);
    }

    /**
     * Each value is followed by a comma, so ["a","b"] becomes "a,b,\n" and an empty list gives
     * "\n". Values are appended as they are.
     */
    public static void writeRow(List<String> list, StringBuilder sb) {
        for (String s : list) {
            sb.append(s).append(",");
        }
        sb.append("\n");
    }
}
