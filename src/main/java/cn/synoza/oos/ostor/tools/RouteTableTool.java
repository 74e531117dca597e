/*
 * Command-line tool that loads the route table and prints views of it: vdisk rows with their
 * pdisks, pdisk-to-vdisk lists, pdisk-to-host and host-to-pdisk mappings, plus distribution
 * statistics. exec loads the shared in-memory RouteTable and then sends the first argument to one
 * static query. Each query reads either that in-memory table (when no path is given) or a
 * serialized table read from HDFS. The serialized table becomes an array of maps, which the casts
 * treat as 0 pdisk→host, 1 vdisk→pdisks, 2 host→pdisks and 3 pdisk→vdisks. Queries return strings,
 * and their failures come back as message text. printToFiles writes four sorted text files into
 * the user's home directory.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.ostor.OstorID;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;
import cn.synoza.oos.ostor.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * 路由表工具
 * 
 */
public class RouteTableTool implements Program {

    /**
     * Shared table read by every query that gets no path; it is empty until exec or reload calls
     * load(true), so the static queries assume one of those ran first.
     */
    private static Route.RouteTable route = new Route.RouteTable();
    /**
     * HDFS client opened once in the static block below and used by every query that is given a
     * table path.
     */
    private static FileSystem fs;
    
    //用于打印各种文件的数据结构----
    private static class HPMap {
        String host;
        List<Long> pDiskList;
        public HPMap(String host, List<Long> pDiskList) {
            this.host = host;
            this.pDiskList = pDiskList;
        }
        
    }
    /**
     * Pairs one pdisk number with its host; used to sort the pdisk-to-host table by pdisk number
     * for output.
     */
    public static class PHTable {
        Long pDiskNo;
        String host;
        public PHTable(Long pDiskNo, String host) {
            this.pDiskNo = pDiskNo;
            this.host = host;
        }
        
    }
    /**
     * Pairs a pdisk with the vdisk numbers listed for it, so the pdisk-to-vdisk map can be sorted
     * by pdisk number.
     */
    private static class PVMap {
        Long pDiskNo;
        List<Integer> vCols;
        public PVMap(Long pDiskNo, List<Integer> vCols) {
            this.pDiskNo = pDiskNo;
            this.vCols = vCols;
        }
    }
    /**
     * One vdisk row: its number and the pdisks in its columns, in column order; rows are sorted by
     * number when written.
     */
    public static class VRow {
        Integer no;
        List<Long> pDiskList;
        public VRow(Integer no, List<Long> pDiskList) {
            this.no = no;
            this.pDiskList = pDiskList;
        }
    }
    /**
     * Per-pdisk column histogram: colTT maps a column index to how many rows hold this pdisk in
     * that column.
     */
    public static class VColTT {
        Long pDiskNo;
        Map<Integer, Integer> colTT;
        public VColTT(Long pDiskNo, Map<Integer, Integer> colTT) {
            this.pDiskNo = pDiskNo;
            this.colTT = colTT;
        }
    }
    //用于打印各种文件的数据结构----
    
    static {
        // An IOException while opening the file system becomes a RuntimeException, so loading this
        // class fails instead of leaving fs null.
        try {
            fs = DistributedFileSystem.get(OstorHHZConfig.getConfig());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-reads the shared route table, for callers that use the static queries without going
     * through exec.
     */
    public static void reload() throws InterruptedException, IOException {
        route.load(true);
    }

    @Override
    public void exec(String[] args) throws Exception {
        // The table is loaded before the arguments are checked, so even the usage path needs a
        // reachable route table.
        route.load(true);

        // With no command, the usage text is printed and the process exits with status -1.
        if (args.length == 0) {
            System.out.println(usage());
            System.exit(-1);
        }

        if (args[0].equalsIgnoreCase("checkOnOffStatus")) { // 是否有处于上下线状态的磁盘
            String rs ;
            // For commands whose only argument is an optional path, any second argument is taken
            // as the table path; without one, null selects the in-memory table.
            if(args.length>1){
                rs = hasPdiskInOnOffStatus(args[1]);
            }else{
                rs = hasPdiskInOnOffStatus(null);
            }   
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("checkPdiskStatus")) { // 查看某磁盘的状态
            String rs;
            // The path is optional and comes before the id. Three or more arguments mean args[1]
            // is the path and args[2] the pdisk id; with two, args[1] is the id. A non-numeric id
            // throws NumberFormatException out of exec.
            if(args.length>2){
                rs = isPdiskInOnOffStatus(args[1],Integer.parseInt(args[2]));
            }else{
                rs = isPdiskInOnOffStatus(null,Integer.parseInt(args[1]));
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("hpMap")) { // 打印hostPdiskMap
            String rs;
            if(args.length>1){
                rs = getHostToPdisk(args[1]);
            }else{
                rs = getHostToPdisk(null);
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("vpMap")) { // 打印vpMap
            String rs;
            if(args.length>1){
                rs = getVpTable(args[1]);
            }else{
                rs = getVpTable(null);
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("vdiskD")) { // 打印vdisk分布情况
            // Echoes the argument count and each argument before the distribution output.
            System.out.println(args.length);
            for (String a : args)
                System.out.println(a);

            String rs;
            if(args.length>1){
                rs = parseVdiskDistribute(args[1]);
            }else{
                rs = parseVdiskDistribute(null);
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("vdiskDByCol")) { // 打印每列vdisk分布情况
            System.out.println(args.length);
            for (String a : args)
                System.out.println(a);

            String rs;
            if(args.length>1){
                rs = parseVdiskDistributeByCol(args[1]);
            }else{
                rs = parseVdiskDistributeByCol(null);
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("psOfVdisk")) { // 打印某vdisk对应的pdisks
            String rs;
            // Same argument layout as checkPdiskStatus: the vdisk id is always the last argument
            // read.
            if(args.length>2){
                rs = getPdisksOfVdisk(args[1],Integer.parseInt(args[2]));
            }else{
                rs = getPdisksOfVdisk(null,Integer.parseInt(args[1]));
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("hostOfPdisk")) { // 打印pdisk所在的机器
            String rs;
            if(args.length>2){
                // The id is parsed as a long here, matching the Long keys of the pdisk-to-host
                // table.
                rs = getHostOfPdisk(args[1],Long.parseLong(args[2]));
            }else{
                rs = getHostOfPdisk(null,Long.parseLong(args[1]));
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("printToFiles")) { // 打印各种表到文件
            System.out.println(args.length);
            for (String a : args)
                System.out.println(a);
            String rs;
            if(args.length>1){
                rs = printAllInfoToFile(args[1]);
            }else{
                rs = printAllInfoToFile(null);
            }
            System.out.println(rs);
            System.exit(0);
        }

        if (args[0].equalsIgnoreCase("help")) {
            System.out.println(usage());
            System.exit(0);
        }

        // Reached only when no command matched; the message and the usage are printed, and the
        // exit status is -1.
        System.out.println("IllegalArgment: No such service");
        System.out.println(usage());
        System.exit(-1);
    }

    @Override
    public String usage() {
        // Builds the help text with one line per command: the command and its arguments, a
        // four-space separator, then a description.
        StringBuilder ss = new StringBuilder();
        String tab = "    ";
        ss.append("Usage: COMMAND args").append(System.lineSeparator())
                .append(tab).append("checkOnOffStatus [routeTablePath]").append(tab).append("查看是否有处于上下线状态的磁盘").append(System.lineSeparator())
                .append(tab).append("checkPdiskStatus [routeTablePath] pdiskID").append(tab).append("查看某磁盘的状态").append(System.lineSeparator())
                .append(tab).append("hpMap [routeTablePath]").append(tab).append("打印机器与磁盘的映射关系").append(System.lineSeparator())
                .append(tab).append("vpMap [routeTablePath]").append(tab).append("打印vdisk与pdisk的映射关系").append(System.lineSeparator())
                .append(tab).append("vdiskD [routeTablePath]").append(tab).append("打印vdisk的分布情况").append(System.lineSeparator())
                .append(tab).append("vdiskDByCol [routeTablePath]").append(tab).append("打印每列vdisk的分布情况").append(System.lineSeparator())
                .append(tab).append("psOfVdisk [routeTablePath] vdiskID").append(tab).append("打印某vdisk对应的pdisks").append(System.lineSeparator())
                .append(tab).append("hostOfPdisk [routeTablePath] pdiskID").append(tab).append("打印磁盘所在的机器").append(System.lineSeparator());
        return ss.toString();
    }

    /**
     * 是否存在下线中或者恢复中的磁盘，是否存在新= Pdisk
     */
    public static String hasPdiskInOnOffStatus(String tablePath){
        StringBuilder result = new StringBuilder();
        // A null path queries the in-memory table; otherwise the serialized table at the path is
        // read.
        if (tablePath == null){
            Map<Integer, List<Long>> vpTable = route.getVPTable();
            for (Entry<Integer, List<Long>> entry : vpTable.entrySet()) {
                for (Long pd : entry.getValue()) {
    
                    // A vdisk row is listed when any of its pdisks gets a nonzero result from
                    // Route.getNewPDisk. The break stops at the first such pdisk, so each row
                    // appears at most once.
                    if (Route.getNewPDisk(pd) != 0) {
                        result.append("Vdisk: " + entry.getKey()+", Pdisks: "+entry.getValue()).append(System.lineSeparator());
                        break;
                    }
                }
    
            }
            return result.toString();
        }else{
            // Relative names are resolved under the route directory of this ostor id; for example
            // "t1" becomes "/ostor/<id>/route/t1". Absolute paths are used as given.
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    // The deserialized array is indexed by position; index 1 is cast to the
                    // vdisk-to-pdisks table, the counterpart of route.getVPTable().
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    Map<Integer, List<Long>> vptable = (Map<Integer, List<Long>>) maps[1];
                    for (Entry<Integer, List<Long>> entry : vptable.entrySet()) {
                        for (Long pd : entry.getValue()) {
            
                            if (Route.getNewPDisk(pd) != 0) {
                                result.append("Vdisk: " + entry.getKey()+", Pdisks: "+entry.getValue()).append(System.lineSeparator());
                                break;
                            }
                        }
            
                    }
                    return result.toString();
                }finally{
                    // The stream is closed on every exit from the inner block, including a failing
                    // cast or lookup.
                    is.close();
                }
            } catch (Exception e) {
                // Any failure, whether I/O or runtime, is returned as the exception's message text
                // rather than thrown.
                return e.getMessage();
            }
        }
        
    }

    /**
     * 获取pdisk上是否存在vdisk
     */
    public static String isPdiskInOnOffStatus(String tablePath,int pdisk) {
        StringBuilder result = new StringBuilder();
        
        if (tablePath == null){
            // The pdisk-to-vdisk map gives the vdisks assigned to this pdisk. A pdisk absent from
            // it yields null, and the loop then throws NullPointerException, which leaves this
            // branch uncaught.
            List<Integer> vdisks = route.getPDiskToVDisk().get((long) pdisk);
            Map<Integer, List<Long>> vpTable = route.getVPTable();
            for (Integer vdisk : vdisks) {
                List<Long> pdisks = vpTable.get(vdisk);
                // Rows that still list the pdisk agree with the reverse map and are skipped; only
                // rows whose pdisk list lacks it are reported. For example, if the map gives pdisk
                // 5 → [3] and row 3 is [7, 8], the line "Vdisk: 3, Pdisks: [7, 8]" is produced.
                if (pdisks.contains((long) pdisk))
                    continue;
                result.append("Vdisk: " + vdisk+", Pdisks: "+pdisks).append(System.lineSeparator());
            }
            return result.toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    Map<Integer, List<Long>> vptable = (Map<Integer, List<Long>>) maps[1];
                    // Index 3 is the pdisk-to-vdisks map read from the file, the counterpart of
                    // route.getPDiskToVDisk().
                    Map<Long, List<Integer>> pvMap = (Map<Long, List<Integer>>) maps[3];
                    List<Integer> vdisks = pvMap.get((long) pdisk);
                    for (Integer vdisk : vdisks) {
                        List<Long> pdisks = vptable.get(vdisk);
                        if (pdisks.contains((long) pdisk))
                            continue;
                        result.append("Vdisk: " + vdisk+", Pdisks: "+pdisks).append(System.lineSeparator());
                    }
                    return result.toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        
    }

    //hpMap
    public static String getHostToPdisk(String tablePath){
        if (tablePath == null){
            // Printed with Map.toString, so the order is whatever order the map iterates in.
            return route.getHostToPDisk().toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    // Index 2 holds the host-to-pdisks map. The generic cast is unchecked, and
                    // only toString is called, so element types are never checked.
                    Map<String, List<Integer>> hpMap = (Map<String, List<Integer>>) maps[2];
                    return hpMap.toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        
    }
    
    //vpMap
    public static String getVpTable(String tablePath){
        if (tablePath == null){
            return route.getVPTable().toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    // Index 1 is the vdisk-to-pdisks table, printed unsorted.
                    Map<Integer, List<Integer>> vpMap = (Map<Integer, List<Integer>>) maps[1];
                    return vpMap.toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }

   
    // vdisk分布
    public static String parseVdiskDistribute(String tablePath) {
        StringBuilder rs = new StringBuilder();
        rs.append("The vdisk distribution. The vdisknum of each pdisk and each host:").append(System.lineSeparator());
        
        if (tablePath == null){
            // Each host's total is the sum of the sizes of its pdisks' vdisk lists. For example,
            // pdisks 1 and 2 with 3 and 4 vdisks give "pdiskNum: 2, vdiskNum: 7" and then "<1, 3>
            // <2, 4> ". A pdisk missing from the pdisk-to-vdisk map throws NullPointerException.
            for (Entry<String, List<Long>> hostToPdisks : route.getHostToPDisk().entrySet()) {
                rs.append("Host: ").append(hostToPdisks.getKey())
                    .append(", pdiskNum: ").append(hostToPdisks.getValue().size())
                    .append(", vdiskNum: ");
                int num = 0;
                for (Long pdisk : hostToPdisks.getValue()) {
                    num += route.getPDiskToVDisk().get(pdisk).size();
                }
                rs.append(num).append(". As Follows: <Pdisk, VdiskNum>").append(System.lineSeparator());

                for (Long pdisk : hostToPdisks.getValue()) {
                    rs.append("<").append(pdisk).append(", ")
                        .append(route.getPDiskToVDisk().get(pdisk).size()).append("> ");
                }
                rs.append(System.lineSeparator());
            }
            return rs.toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] mapss = IOUtils.toMaps(is);
                    // Same report built from the file: index 2 supplies host-to-pdisks and index 3
                    // supplies pdisk-to-vdisks.
                    Map<String, List<Long>> hpMap = (Map<String, List<Long>>) mapss[2];
                    Map<Long, List<Integer>> pvMap = (Map<Long, List<Integer>>) mapss[3];
                    for (Entry<String, List<Long>> hostToPdisks : hpMap.entrySet()) {
                        rs.append("Host: ").append(hostToPdisks.getKey())
                            .append(", pdiskNum: ").append(hostToPdisks.getValue().size())
                            .append(", vdiskNum: ");
                        int num = 0;
                        for (Long pdisk : hostToPdisks.getValue()) {
                            num += pvMap.get(pdisk).size();
                        }
                        rs.append(num).append(". As Follows: <Pdisk, VdiskNum>").append(System.lineSeparator());
                        for (Long pdisk : hostToPdisks.getValue()) {
                            rs.append("<").append(pdisk).append(", ")
                                .append(pvMap.get(pdisk).size()).append("> ");
                        }
                        rs.append(System.lineSeparator());
                    }
                    return rs.toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }
    
    // vdisk分布，每列分布
    public static String parseVdiskDistributeByCol(String tablePath) {
        StringBuilder rs = new StringBuilder();
        rs.append("The vdisk distribution by column. :").append(System.lineSeparator());
        // Maps a column index to (pdisk → number of rows holding that pdisk in that column).
        // AtomicLong serves as a mutable counter, updated in place without putting it back into
        // the map.
        Map<Integer, Map<Long, AtomicLong>> count = new HashMap<Integer, Map<Long, AtomicLong>>();
        if (tablePath == null){
            Collection<List<Long>> values = route.getVPTable().values();
            for (List<Long> pdisks : values) {
                // Column maps are created on first use. For rows of up to n entries, the keys of
                // count are therefore exactly 0..n-1, which the reporting loop below relies on.
                for (int col = 0; col < pdisks.size(); col++) {
                    Map<Long, AtomicLong> vByCol = count.get(col);
                    if (vByCol == null) {
                        vByCol = new HashMap<Long, AtomicLong>();
                        count.put(col, vByCol);
                    }
                    long pdisk = pdisks.get(col);
                    AtomicLong v = vByCol.get(pdisk);
                    if (v == null) {
                        v = new AtomicLong(0);
                        vByCol.put(pdisk, v);
                    }
                    v.incrementAndGet();
                }
            }
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] mapss = IOUtils.toMaps(is);
                    Map<Integer, List<Long>> vptable = (Map<Integer, List<Long>>) mapss[1];
                    Collection<List<Long>> values = vptable.values();
                    for (List<Long> pdisks : values) {
                        for (int col = 0; col < pdisks.size(); col++) {
                            Map<Long, AtomicLong> vByCol = count.get(col);
                            if (vByCol == null) {
                                vByCol = new HashMap<Long, AtomicLong>();
                                count.put(col, vByCol);
                            }
                            long pdisk = pdisks.get(col);
                            AtomicLong v = vByCol.get(pdisk);
                            if (v == null) {
                                v = new AtomicLong(0);
                                vByCol.put(pdisk, v);
                            }
                            v.incrementAndGet();
                        }
                    }
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        
        // Walks columns 0..count.size()-1; because the keys are contiguous, get(i) never returns
        // null. An empty table leaves count empty, and only the header is returned.
        for (int i = 0; i < count.size(); i++) {
            Map<Long, AtomicLong> pdiskCount = count.get(i);

            long sum = 0;
            Entry<Long, AtomicLong> minEntry = null;
            Entry<Long, AtomicLong> maxEntry = null;
            // Ties keep the earlier entry, because both comparisons are strict.
            for (Entry<Long, AtomicLong> entry : pdiskCount.entrySet()) {
                sum += entry.getValue().get();
                if (minEntry == null) {
                    minEntry = entry;
                } else {
                    minEntry = minEntry.getValue().get() > entry.getValue().get() ? entry
                            : minEntry;
                }

                if (maxEntry == null) {
                    maxEntry = entry;
                } else {
                    maxEntry = maxEntry.getValue().get() < entry.getValue()
                            .get() ? entry : maxEntry;
                }
            }
            // The average is the integer division of occurrences by the number of distinct pdisks
            // in the column. For example, rows [5,7] and [5,8] give column 0 {5:2}, so average 2,
            // max 2, min 2; column 1 is {7:1, 8:1}, so average 1, max 1, min 1.
            rs.append("columnNum=" + i).append("  averageVdiskNumPerPdisk=")
                    .append(sum / pdiskCount.size()).append("  maxVdiskNum=")
                    .append(maxEntry.getValue().get()).append("  minVdiskNum=")
                    .append(minEntry.getValue().get()).append(System.lineSeparator());
        }
        return rs.toString();
    }

    /**
     * pdisk所在的机器
     */
    public static String getHostOfPdisk(String tablePath,Long pdisk) {
        if (tablePath == null){
            // The in-memory lookup returns the host string directly, so an unknown pdisk yields
            // null, which exec prints as "null".
            return route.getPDTable().get(pdisk);
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    // Index 0 is the pdisk-to-host table. Calling toString on a missing entry
                    // throws NullPointerException, which the catch turns into the returned
                    // message.
                    Map<Long, String> pdTable = (Map<Long, String>) maps[0];
                    return pdTable.get(pdisk).toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }

    /**
     *  pdisks of vdisk
     */
    public static String getPdisksOfVdisk(String tablePath,int vdisk) {
        if (tablePath == null){
            // An unknown vdisk makes get return null and toString throw; nothing catches that in
            // this branch.
            return route.getVPTable().get(vdisk).toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{
                    Map<?,?>[] maps = IOUtils.toMaps(is);
                    Map<Integer, List<Integer>> vpMap = (Map<Integer, List<Integer>>) maps[1];
                    return vpMap.get(vdisk).toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
    }
    
    // pdisks of vdisk, read from a local route table file
    public static String getPdisksOfVdiskFromFile(String tablePath, int vdisk) {
        // Same lookup as getPdisksOfVdisk, but the path names a local file opened with
        // FileInputStream and is not resolved under the route directory. A relative name resolves
        // against the working directory.
        try {
            InputStream is = new FileInputStream(tablePath);
            try{
                Map<?,?>[] maps = IOUtils.toMaps(is);
                Map<Integer, List<Integer>> vpMap = (Map<Integer, List<Integer>>) maps[1];
                return vpMap.get(vdisk).toString();
            }finally{
                is.close();
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
      
    /**
     * Runs the local-file vdisk lookup with fixed arguments and prints the result. It bypasses
     * exec, so the shared route table is not loaded, though the static block still opens the HDFS
     * file system.
     */
    public static void main(String[] args) {
        String rs = getPdisksOfVdiskFromFile("table.3",18633);
        System.out.println(rs);
        
    }
    

    /**
     * 磁盘vdisk分布
     */
    public static String getVdisksOfPdiskFromFile(String tablePath,int pdisk) {
        StringBuilder rs = new StringBuilder();
        try {
            InputStream is = new FileInputStream(tablePath);
            try{
                Map<?,?>[] maps = IOUtils.toMaps(is);
                Map<Integer, List<Integer>> vpMap = (Map<Integer, List<Integer>>) maps[1];
                Map<Long, List<Integer>> pvMap = (Map<Long, List<Integer>>) maps[3];
                // Lists each vdisk assigned to the pdisk together with that vdisk's pdisk row, one
                // per line. An unknown pdisk gives null, and the NullPointerException's message is
                // returned.
                List<Integer> vdisks = pvMap.get((long) pdisk);
                for (Integer v : vdisks) {
                    rs.append("vdisk: ").append(v).append(", pdisks: ").append(vpMap.get(v).toString()).append(System.lineSeparator());
                }
                return rs.toString();
            }finally{
                is.close();
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    /*hpMap*/
    private static String getHostToPdiskFromFile(String tablePath){
        try {
            InputStream is = new FileInputStream(tablePath);
            try{
                Map<?,?>[] maps = IOUtils.toMaps(is);
                Map<Integer, List<Integer>> hpMap = (Map<Integer, List<Integer>>)maps[2];
                return hpMap.toString();
            }finally{
                is.close();
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    /**
     * 打印各种表到文件
     */
    public static String printAllInfoToFile(String tablePath){
        StringBuilder rs = new StringBuilder();
        rs.append("The vdisk distribution. The vdisknum of each pdisk and each host:").append(System.lineSeparator());
        // Files go to the user's home directory, each name prefixed with the current time in
        // milliseconds, so runs at different milliseconds produce distinct files.
        if(tablePath == null){
            printAlllInforToFile_(new Date().getTime(), route.getVPTable(), route.getPDiskToVDisk(), route.getPDTable(), route.getHostToPDisk(),System.getProperties().getProperty("user.home"));
            rs.append("Please see files in / ");
            return rs.toString();
        }else{
            if(!tablePath.startsWith("/")){
                tablePath = "/ostor/"+OstorID.getOstorID()+"/route/"+tablePath;
            }
            try {
                InputStream is = IOUtils.loadFromHdfs(fs,tablePath);
                try{

                    // All four tables come from the file. A RuntimeException thrown by a writer is
                    // caught below and its message returned.
                    Map<?,?>[] mapss = IOUtils.toMaps(is);
                    Map<Long,String> pdTable = (Map<Long, String>) mapss[0];
                    Map<Integer, List<Long>> vpMap = (Map<Integer, List<Long>>) mapss[1]; 
                    Map<String, List<Long>> hpMap = (Map<String, List<Long>>) mapss[2];
                    Map<Long, List<Integer>> pvMap = (Map<Long, List<Integer>>) mapss[3];
                    printAlllInforToFile_(new Date().getTime(), vpMap, pvMap, pdTable, hpMap,System.getProperties().getProperty("user.home"));
                    // On success, only the header line is returned.
                    return rs.toString();
                }finally{
                    is.close();
                }
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        
    }
    
    /**
     * Writes the four tables to separate text files under resultDir, each name prefixed with
     * timeValue. It prints the directory and the table sizes to standard output first.
     */
    private static void printAlllInforToFile_(long timeValue,Map<Integer,List<Long>> vpTable,Map<Long, List<Integer>> pvMap,Map<Long,String> phTable, Map<String, List<Long> > hpMap,String resultDir){
        // Ensures a trailing slash so the names concatenate cleanly; for example, home "/home/u"
        // with time 123 gives "/home/u/123_vpTable.txt".
        if(!resultDir.endsWith("/"))
            resultDir += "/";
        System.out.println("\nBegin printInitInfoToFile...");
        System.out.println("Files are in "+resultDir);

        System.out.println("phTable="+phTable.size());
        System.out.println("vpTable="+vpTable.size());
        
        //1-print出vpTable
        String vpFilePath = resultDir+timeValue+"_vpTable.txt";
        // Files are written in the order vpTable, pvMap, phTable, hpMap. A writer that fails
        // throws RuntimeException, and the later files are not written.
        printVpTableToFile(vpTable, vpFilePath);
        //2-print出pvMap
        
        String pvFilePath = resultDir+timeValue+"_pvMap.txt";
        printPvMapToFile(pvMap,pvFilePath);
        //3-print出phTable
        
        String phFilePath =resultDir+timeValue+"_phTable.txt";
        printPhTableToFile(phTable,phFilePath);
        
        //4-print出hpMap
        String hpFilePath = resultDir+timeValue+"_hpMap.txt";
        printHpMapToFile(hpMap, hpFilePath);
       
    }

    
    /**
     * Writes one line per host, sorted by host name, as "host:" followed by each pdisk number and
     * a comma.
     */
    private static void printHpMapToFile(Map<String, List<Long> > hpMap,String fileName){
        File docFile = new File(fileName);
        try {
            // createNewFile only creates a missing file; opening the FileOutputStream truncates an
            // existing one. An IOException skips the remaining output and is passed to the caller.
            docFile.createNewFile();
            FileOutputStream txtfile = new FileOutputStream(docFile);
            PrintStream p = new PrintStream(txtfile);
            List<HPMap> hpList= new ArrayList<HPMap>();
            for(Entry<String, List<Long>> x:hpMap.entrySet()){
                hpList.add(new HPMap(x.getKey(),x.getValue()));
            }
            Collections.sort(hpList, new Comparator<HPMap>(){

                @Override
                public int compare(HPMap d1, HPMap d2) {

                    // String.compareTo gives lexicographic order, so for example "host10" sorts
                    // before "host2".
                    return d1.host.compareTo(d2.host);
                }});
            p.println("\n==Below is the hpMap information===\n");
            for(HPMap x : hpList){

                // Each host starts with a newline rather than ending with one, so the last host's
                // line has no trailing newline.
                p.print("\n"+x.host+":");
                for(Long pDiskNo:x.pDiskList){
                    p.print(pDiskNo+",") ;
                }
            }
            
            p.close();
            txtfile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    
    /**
     * Writes one line per pdisk, "pDiskNo<n>:<host>", in ascending order of pdisk number.
     */
    private static void printPhTableToFile(Map<Long,String> phTable,String fileName){
        File docFile = new File(fileName);
        try {

            docFile.createNewFile();
            FileOutputStream txtfile = new FileOutputStream(docFile);
            PrintStream p = new PrintStream(txtfile);

            List<PHTable> phList= new ArrayList<PHTable>();
            for(Entry<Long, String> x:phTable.entrySet()){
                phList.add(new PHTable(x.getKey(),x.getValue()));
            }
            Collections.sort(phList, new Comparator<PHTable>(){

                @Override
                public int compare(PHTable d1, PHTable d2) {
                    // Orders entries by the sign of the difference between the two pdisk numbers,
                    // cast to int.
                    return (int)(d1.pDiskNo-d2.pDiskNo);
                }});
            p.println("\n==Below is the phTable information===\n");
            for(PHTable x : phList){
                p.print("pDiskNo"+x.pDiskNo+":");
                p.println(x.host);
            }
            p.close();
            txtfile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    
    /**
     * Writes one line per pdisk in ascending order of pdisk number: "pDiskNo<n>:" followed by each
     * vdisk number and a comma.
     */
    private static void printPvMapToFile(Map<Long, List<Integer>> pv,String fileName){
        File docFile = new File(fileName);
        try {

            docFile.createNewFile();
            FileOutputStream txtfile = new FileOutputStream(docFile);
            PrintStream p = new PrintStream(txtfile);
            p.println("\n==Below is the pvMap information===\n");
            List<PVMap> pvMapList= new ArrayList<PVMap>();
            for(Entry<Long, List<Integer>> x : pv.entrySet()){
                pvMapList.add(new PVMap(x.getKey(),x.getValue()));
            }
            Collections.sort(pvMapList, new Comparator<PVMap>(){
    
                @Override
                public int compare(PVMap d1, PVMap d2) {
                    return (int)(d1.pDiskNo-d2.pDiskNo);
                }});
            for(PVMap x : pvMapList){
                p.print("pDiskNo"+x.pDiskNo+":");
                for(Integer y : x.vCols){
                    p.print(y+",");
                }
                p.print("\n");
            
            }
            p.close();
            txtfile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    

    /**
     * Writes every vdisk row sorted by row number, then appends the per-column statistics from
     * _ttVpTableCols to the same stream before closing it.
     */
    private static void printVpTableToFile(Map<Integer,List<Long> > vt,String fileName) {
        File docFile = new File(fileName);
        try {

            docFile.createNewFile();
            FileOutputStream txtfile = new FileOutputStream(docFile);
            PrintStream p = new PrintStream(txtfile);
            
            // The column count in the header comes from row 0, so the table must contain key 0.
            // Otherwise get returns null and the NullPointerException escapes, because only
            // IOException is caught.
            p.println("\n==下面是vpTable中的内容。共65536行，"+vt.get(0).size()+"列===\n");
            List<VRow> vtList= new ArrayList<VRow>();
            for(Entry<Integer, List<Long>> x : vt.entrySet()){
                VRow r = new VRow(x.getKey(),x.getValue());
                vtList.add(r);
            }
            Collections.sort(vtList, new Comparator<VRow>(){
    
                @Override
                public int compare(VRow d1, VRow d2) {
                    // Subtracting the row numbers gives ascending order.
                    return d1.no-d2.no;
                }});
            
            for(VRow row : vtList){
                p.print("vrow"+row.no+":");
                for(Long pDiskNo : row.pDiskList){
                    p.print(pDiskNo+",");
                }
                p.print("\n");
            
            }
            
            // Must run before p.close(), since it writes into the same PrintStream.
            _ttVpTableCols(vt,p);
            
            p.close();
            txtfile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Counts, for each pdisk, how often it appears in each column across all rows. It then prints
     * that histogram sorted by pdisk, followed by the per-column min, max and max−min of those
     * counts.
     */
    private static void _ttVpTableCols(Map<Integer,List<Long> > vt, PrintStream p) {
        
        Map<Long,Map<Integer,Integer>> tt = new HashMap<Long,Map<Integer,Integer>>();
        for(Entry<Integer, List<Long>> row : vt.entrySet()){
            Integer vRowNo = row.getKey();
            List<Long> pDiskList = row.getValue();
            for(int i=0;i<pDiskList.size();i++){
                Long pDiskNo = pDiskList.get(i);
                // A pdisk seen for the first time gets a new column map starting at 1; otherwise
                // the column's count is created or incremented. For example, rows [5,7] and [7,5]
                // give 5→{0:1, 1:1} and 7→{1:1, 0:1}.
                Map<Integer,Integer> ttCol = tt.get(pDiskNo);
                if(ttCol==null){
                    ttCol= new HashMap<Integer,Integer> ();
                    ttCol.put(i, 1);
                }else{
                    Integer count = ttCol.get(i);
                    if(count==null){
                        ttCol.put(i, 1);
                    }else{
                        count++;
                        ttCol.put(i, count);
                    }
                }
                // Storing the map is needed for a newly created map; for an existing one, it puts
                // the same object back.
                tt.put(pDiskNo, ttCol);
            }
        }
        
        // The column count is taken from row 0, so columns beyond row 0's width are left out of
        // min, max and the printed histogram.
        int maxVCols = vt.get(0).size();
        System.out.println("maxVCols="+maxVCols);
        Integer min[] = new Integer[maxVCols]; //物理磁盘在各列中出现频次的最小值
        Integer max[] = new Integer[maxVCols];//各列中的最大值
                
        for(int i=0; i<maxVCols; i++){
            // min starts at a large value so the first count seen in the column replaces it. A
            // column that no pdisk occupies keeps that starting value for min and 0 for max.
            min[i] = 65539;
            max[i] = 0;
        }
        for(Entry<Long,Map<Integer,Integer>> r : tt.entrySet()){
            Map<Integer, Integer> coltt = r.getValue();
            for(int i=0; i<maxVCols; i++){
                Integer count = coltt.get(i);
                // Pdisks absent from a column are skipped, so min is the smallest count among the
                // pdisks that do appear there and is never 0.
                if(count != null){
                    min[i] = (count<min[i])? count :min[i];
                    max[i] = (count>max[i])? count :max[i];
                }
            }
        }
        p.println("\n==以下是对每个物理在每列中出现次数的统计。行代表一个物理盘，列代表该盘在该列出现的次数===\n");
            
        List<VColTT> pdTTList =  new ArrayList<VColTT>();
        List<Long> pDiskNoList = new ArrayList<Long>();
        for(Entry<Long,Map<Integer,Integer>> r : tt.entrySet()){
            VColTT coltt = new VColTT(r.getKey(),r.getValue());
            pdTTList.add(coltt);
        }
        
        Collections.sort(pdTTList, new Comparator<VColTT>(){
            
            @Override
            public int compare(VColTT d1, VColTT d2) {
                return (int)(d1.pDiskNo-d2.pDiskNo);
            }});
       
        for(VColTT r:pdTTList){
            p.print("pDiskNo "+r.pDiskNo+":");
            Map<Integer, Integer> colTT = r.colTT;
            for(int i=0;i<maxVCols;i++){
                // Columns where the pdisk never appears print as "null,".
                p.print(colTT.get(i)+",");
            }
            p.print("\n");
        }
            
        //打印最大最小值
        p.println("\n===以下是对每个列中，物理盘出现次数的最大最小值和偏差值===");
        p.println("min:");
        for(int i=0; i<maxVCols; i++){
            p.print(min[i]+",");
        }
        p.println("\n"+"max:");
        for(int i=0; i<maxVCols; i++){
            p.print(max[i]+",");
        }
        
        p.println("\n"+"差值:");
        Integer maxDeltaValue = 0;
        //最大偏差值
        for(int i=0; i<maxVCols; i++){
            // The spread per column is max minus min; for example, counts 3, 5 and 4 give min 3,
            // max 5 and spread 2. maxDeltaValue keeps the largest spread over all columns.
            p.print((max[i]-min[i])+",");
            maxDeltaValue = ((max[i]-min[i])>maxDeltaValue)? (max[i]-min[i]) :maxDeltaValue;
        }
    }

}
