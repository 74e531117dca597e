/*
 * Exports daily usage records for a list of owners. exec reads owner names from a file and
 * resolves each to an owner id through the metadata client. It builds a sorted set of dates,
 * either from a date file or from the 30 days before today. For each resolved owner, selectOrder
 * queries the order table over the span of that set, and handle keeps and formats only rows whose
 * dateBegin is in the set. Results go to a file named after the owner file, one block per owner,
 * and the process then exits.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.server.util.Misc;

import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetUsageByOwners implements Program {
    static {
        // Set in a static block ahead of the logger field, so the app name is in place when the
        // logger is created.
        System.setProperty("log4j.log.app", "tools");
    }
    private static Log log = LogFactory.getLog(GetUsageByOwners.class);
    /**
     * Iteration follows the order of the owner file, and a repeated owner name keeps a single
     * entry.
     */
    Map<String, Long> owners = new LinkedHashMap<String, Long>();
    /**
     * Sorted, so first and last give the query range, which relies on the date strings sorting in
     * date order. handle also uses it as the exact set of days to output.
     */
    TreeSet<String> dates = new TreeSet<String>();
    private static MetaClient metaClient = MetaClient.getInstance();


    public static void main(String[] args) throws Exception {
        new GetUsageByOwners().exec(args);
    }

    @Override
    public void exec(String[] args) throws Exception {
        GetOpt opt = new GetOpt("[ownerFile]:[dateFile]:", args);

        String ownerFilePath = opt.getOpt("ownerFile");
        // The owner file is required; the date file is optional.
        if (StringUtils.isBlank(ownerFilePath)) {
            throw new IllegalArgumentException("ownerFile is null.");
        }
        String dateFilePath = opt.getOpt("dateFile");
        File ownerFile = new File(ownerFilePath) ;
        if (!ownerFile.exists() || ownerFile.isDirectory()) {
            throw new IllegalArgumentException("ownerFile is not exit.");
        }
        // 读取owner名称对应的owner信息
        BufferedReader bufferedReaderOwner = new BufferedReader(new FileReader(ownerFile));
        String line = null;
        // Each line is used as an owner name exactly as read, without trimming; names not found in
        // metadata are skipped and produce no output.
        while ((line = bufferedReaderOwner.readLine()) != null) {
            //查看数据库
            OwnerMeta ownerMeta = new OwnerMeta(line);
            if (!metaClient.ownerSelect(ownerMeta)) {
                continue;
            }
            owners.put(line, ownerMeta.getId());
        }
        bufferedReaderOwner.close();

        boolean hasDateFile = false;
        File dateFile = null;
        if (!StringUtils.isBlank(dateFilePath)) {
            dateFile = new File(dateFilePath);
            if (dateFile.exists() && !dateFile.isDirectory()) {
                hasDateFile = true;
            }
        }
        // Falls back to recent days when no usable date file is given, which includes a path that
        // is missing or is a directory.
        if (!hasDateFile) {
            Date now = new Date();
            //若无日期文件则查询前30天的数据
            for (int i = -30; i < 0; i++) {
                // Offsets -30 to -1 give the 30 days before today; today itself is not included.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(now);
                calendar.add(Calendar.DATE, i);
                dates.add(Misc.formatyyyymmdd(calendar.getTime()));
            }
        } else {
            // 读取日期
            BufferedReader bufferedReaderDate = new BufferedReader(new FileReader(dateFile));
            String dateLine = null;
            // Lines are added unchanged. An empty date file leaves the set empty, and
            // dates.first() in selectOrder then throws NoSuchElementException.
            while ((dateLine = bufferedReaderDate.readLine()) != null) {
                dates.add(dateLine);
            }
            bufferedReaderDate.close();

        }
        log.info("read files done. start select orders");

        // Written to the working directory as <owner file name>-result.txt, replacing any earlier
        // result.
        FileWriter fileWriter = new FileWriter(ownerFile.getName() + "-result.txt");
        try {
        int i = 0;
        for (String key : owners.keySet()) {
            // Progress is logged before owners 0, 50, 100 and so on.
            if (i % 50 == 0) {
                log.info("select no." + i + " start. ");
            }
            // An owner with no kept rows still gets an empty line.
            fileWriter.write(selectOrder(owners.get(key)));
            fileWriter.write(System.lineSeparator());
            i++;
        }
        } finally {
            fileWriter.close();
        }

        log.info("finished");
        System.exit(0);
    }

    /**
     * Returns one line per kept order row, each prefixed with the owner id and a tab; trim removes
     * the final line separator so exec can add exactly one.
     */
    String selectOrder(long ownerId) throws Exception {
        DbOrder dbOrder = new DbOrder(ownerId);

        dbOrder.dateBegin = dates.first();
        dbOrder.dateEnd = dates.last();

        List<String> orders = new ArrayList<String>();
        orderSelect(dbOrder, orders);
        StringBuffer result = new StringBuffer();
        for (String order : orders) {
            result.append(ownerId).append("\t").append(order).append(System.lineSeparator());
        }

        return result.toString().trim();
    }

    /**
     * Selects this owner's rows whose dateBegin and dateEnd both lie inside the range of the date
     * set, sorted by date, and appends each non-blank formatted row to orders. The table name is
     * quoted with backticks because ORDER is an SQL keyword. The result set, statement and
     * connection are closed in reverse order of opening.
     */
    void orderSelect(DbOrder dbOrder, List<String> orders) throws SQLException {
        Connection conn = null;
        try {
            conn = DbSource.getConnection();
            PreparedStatement st = null;
            try {
                st = conn.prepareStatement("SELECT * FROM `order` WHERE ownerId=? AND dateBegin>=? AND dateEnd<=? ORDER BY date ASC");
                st.setLong(1, dbOrder.ownerId);
                st.setString(2, dbOrder.dateBegin);
                st.setString(3, dbOrder.dateEnd);
                ResultSet rs = null;
                try {
                    rs = st.executeQuery();
                    while (rs.next()) {
                        String rString = handle(rs).trim();
                        // Rows that handle drops come back as blank strings and are skipped here.
                        if (!StringUtils.isNotBlank(rString)) {
                            continue;
                        }
                        orders.add(handle(rs).trim());
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
            } finally {
                if (st != null) {
                    st.close();
                }
            }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Returns an empty string for a row whose dateBegin is not in dates. As a result, a date file
     * listing scattered days outputs only those days, even though the query spans from the first
     * date to the last. Otherwise it joins dateBegin and fourteen counters with tabs; the caller's
     * trim removes the trailing tab.
     */
    private String handle(ResultSet rs) throws SQLException {
        if (!dates.contains(rs.getString("dateBegin"))) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rs.getString("dateBegin")).append("\t").
                append(rs.getLong("totalSize")).append("\t").
                append(rs.getLong("peakSize")).append("\t").
                append(rs.getLong("upload")).append("\t").
                append(rs.getLong("flow")).append("\t").
                append(rs.getLong("ghRequest")).append("\t").
                append(rs.getLong("otherRequest")).append("\t").
                append(rs.getLong("triggerTotalSize")).append("\t").
                append(rs.getLong("triggerPeakSize")).append("\t").
                append(rs.getLong("triggerUpload")).append("\t").
                append(rs.getLong("triggerOtherRequest")).append("\t").
                append(rs.getLong("noNetUpload")).append("\t").
                append(rs.getLong("noNetFlow")).append("\t").
                append(rs.getLong("noNetGHReq")).append("\t").
                append(rs.getLong("noNetOtherReq")).append("\t");
        return sb.toString();
    }

    @Override
    public String usage() {
        return "-ownerFile xx -dateFile xx";
    }

}
