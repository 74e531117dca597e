package cn.synoza.oos.server.util;

import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** CSV exports of the management console that hold no usage figures. */
public class CSVUtils {
    public enum ManagementType {
        MANAGEMENT_USER_WHITE_LIST
    }

    /** An owner whitelist ({"users": [{index, id, name, createTime}]}) as CSV with a header line. */
    public static String outNonUsageCsv(ManagementType type, JSONObject data) throws IOException, JSONException {
        StringBuilder sb = new StringBuilder();
        try (CSVPrinter printer = new CSVPrinter(sb, CSVFormat.DEFAULT)) {
            printer.printRecord("index", "id", "name", "createTime");
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                printer.printRecord(user.get("index"), user.get("id"), user.get("name"), user.get("createTime"));
            }
        }
        return sb.toString();
    }
}
