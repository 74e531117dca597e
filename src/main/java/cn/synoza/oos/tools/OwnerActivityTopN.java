package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.tools.OwnerTotalCapacity.ActivityType;

import com.google.common.collect.Lists;

import common.tuple.Pair;
import common.util.GetOpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OwnerActivityTopN implements Program {
    // must run before the logger and client below are created
    static {
        System.setProperty("log4j.log.app", "OwnerActivityTopN");
    }

    public static final Log log = LogFactory.getLog(OwnerActivityTopN.class);
    private static MetaClient client = MetaClient.getInstance();
    public static String Delimiter = "/";
    private static File out;
    private int rank = 500;
    String days = "0";
    String topN;
    private static DateTimeFormatter format_day = DateTimeFormatter
            .ofPattern("yyyy-MM-dd");
    private static int MAXNUM = 1000;
    public static int beiginDays = 1;
    public static String today;
    public static String notToday;
    private List<OwnerMeta> allOwnerList = new ArrayList<OwnerMeta>();

    Map<Long, String> userInfoMap = new HashMap<Long, String>();

    @Override
    public String usage() {
        return "[-Days xxx] [-BeginDays xx] [-TopN 1000]";
    }

    public static void main(String[] args) throws Exception {
        try {
            long st = System.currentTimeMillis();
            new OwnerActivityTopN().exec(args);
            long et = System.currentTimeMillis() - st;
            log.info("spend time:" + et + " ms");
            System.out.println("spend time:" + et + " ms");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            System.exit(0);
        }
    }

    public void exec(String args[]) throws Exception {
        if (0 != args.length && args[0].equals("help")) {
            System.out.println(usage());
            return;
        }
        GetOpt opt = new GetOpt("[Days]:[BeginDays]:[TopN]:", args);
        days = opt.getOpt("Days", "");
        if (StringUtils.isBlank(days)) {
            System.out
                    .println("InvalidArgument, Missing required arguments [-Days xxx].");
            return;
        }
        int day = Integer.parseInt(days);
        String begin = opt.getOpt("BeginDays", "1");
        beiginDays = Integer.parseInt(begin);
        today = LocalDate.now().plusDays(-(beiginDays)).format(format_day);
        if (day <= 0 || (day + beiginDays) >= 181 || beiginDays >= 181) {
            System.out.println("time limit exceeded 180.");
            log.info("time limit exceeded 180.");
            return;
        }
        notToday = LocalDate.now().plusDays(-(day + beiginDays))
                .format(format_day);
        System.out.println("today:" + today + " notToday:" + notToday);
        log.info("today:" + today + " notToday:" + notToday);

        topN = opt.getOpt("TopN", "1000");
        rank = Integer.parseInt(topN);
        getActivityOwners();

        System.out.println("finished.");
        log.info("finished.");
    }

    private void getActivityOwners() throws Exception {
        Map<Long, OwnerTotalCapacity> activityOwnerMap = new HashMap<Long, OwnerTotalCapacity>();
        Pair<Integer, List<OwnerMeta>> ownerPair = null;
        long userId = 0;
        String marker = "";
        while (true) {
            ownerPair = client.ownerSelectByColumn("email", MAXNUM, "", marker,
                    false);
            if (ownerPair.second().size() != 0) {
                marker = ownerPair.second()
                        .get(ownerPair.second().size() - 1).getId()
                        + "\u0000";
                allOwnerList.addAll(ownerPair.second());
            } else {
                break;
            }
        }
        Map<String, DbOrder> result = orderSelect();
        for (Map.Entry<String, DbOrder> v : result.entrySet()) {
            userId = Long.parseLong(v.getKey().split(Delimiter)[0]);
            OwnerTotalCapacity ownerTotalCapacity;
            DbOrder metaEnd = v.getValue();
            ownerTotalCapacity = activityOwnerMap.get(userId);
            if (null == ownerTotalCapacity) {
                ownerTotalCapacity = new OwnerTotalCapacity();
                ownerTotalCapacity.ownerId = userId;
                activityOwnerMap.put(userId, ownerTotalCapacity);
            }
            ownerTotalCapacity.addUsage(metaEnd);
        }
        log.info("all ownerSize:" + allOwnerList.size());
        // info
        for (OwnerMeta owner : allOwnerList) {
            userInfoMap.put(owner.getId(), owner.name);
        }
        out = new File("OwnerActivityTopN");
        if (!out.exists())
            out.mkdirs();
        // output files
        List<ActivityType> activityTypeList = Lists.newArrayList(
                ActivityType.TotalCapacity, ActivityType.IncrementalCapacity,
                ActivityType.ReducedCapacity);
        for (ActivityType type : activityTypeList) {
            try (BufferedWriter fileWriter = new BufferedWriter(
                    new FileWriter(new File(out, type + "-"
                            + BssAdapterConfig.localPool.name + "-" + rank
                            + ".txt")));) {
                if (type == ActivityType.TotalCapacity) {
                    OwnerTotalCapacity.capacityType = ActivityType.TotalCapacity;
                    printResult(new ArrayList<OwnerTotalCapacity>(
                            activityOwnerMap.values()), fileWriter);
                } else if (type == ActivityType.IncrementalCapacity) {
                    OwnerTotalCapacity.capacityType = ActivityType.IncrementalCapacity;
                    printResult(new ArrayList<OwnerTotalCapacity>(
                            activityOwnerMap.values()), fileWriter);
                } else {
                    OwnerTotalCapacity.capacityType = ActivityType.ReducedCapacity;
                    printResult(new ArrayList<OwnerTotalCapacity>(
                            activityOwnerMap.values()), fileWriter);
                }
            }
        }
    }

    private Map<String, DbOrder> orderSelect() {
        Connection conn = null;
        try {
            conn = DbSource.getConnection();
            DbOrder dbOrder = new DbOrder();
            dbOrder.dateBegin = today;
            dbOrder.dateEnd = notToday;
            return select(conn);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    private Map<String, DbOrder> select(Connection conn) throws SQLException {
        PreparedStatement st = null;
        Map<String, DbOrder> map = new HashMap<String, DbOrder>();
        try {
            st = conn
                    .prepareStatement("SELECT * FROM `order` WHERE dateBegin =? or dateEnd =?");
            st.setString(1, notToday);
            st.setString(2, today);
            ResultSet rs = null;
            try {
                rs = st.executeQuery();
                while (rs.next()) {
                    DbOrder order = new DbOrder();
                    order.dateBegin = rs.getString("dateBegin");
                    order.dateEnd = rs.getString("dateEnd");
                    order.peakSize = rs.getLong("peakSize");
                    order.ownerId = rs.getLong("ownerId");
                    map.put(order.ownerId + Delimiter + order.dateBegin, order);
                }
            } finally {
                if (rs != null)
                    rs.close();
            }
        } finally {
            if (st != null)
                st.close();
        }
        return map;
    }

    private void printResult(List<OwnerTotalCapacity> activityOwnerList,
                             BufferedWriter fileWriter) throws Exception {

        /** Sorted */
        Collections.sort(activityOwnerList);
        if (activityOwnerList.size() > rank) {
            activityOwnerList = activityOwnerList.subList(0, rank);
        }

        StringBuilder sb = new StringBuilder();
        int ranking = 1;
        for (OwnerTotalCapacity activityOwner : activityOwnerList) {
            String ownerName = userInfoMap.get(activityOwner.ownerId);
            sb.append(ranking).append(",");
            sb.append(ownerName).append(",");
            sb.append(activityOwner.getUserSize()).append(",");
            sb.append(activityOwner.incrementalSize()).append("\r\n");
            ranking++;
        }
        writeInfo(sb.toString(), fileWriter);
    }

    /** 输出 List 结果 */
    private void writeInfo(String sizeInfo, BufferedWriter writer)
            throws IOException {
        try {
            writer.write("Order,Account,TotalCapacity(Byte),IncrementalCapacity(Byte)");
            writer.newLine();
            writer.write(sizeInfo);
            writer.flush();
        } catch (IOException e) {
            log.error("writeInfo has error," + e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }
}
