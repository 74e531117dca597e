package cn.synoza.oos.bssAdapter.orderbill.collector;

import cn.synoza.oos.bssAdapter.userpackage.UserCustomerFile;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.GlobalOrderBill;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes the daily bills stored in HBase under a slice of row keys (date|accountId|pool[|STANDARD_IA])
 * into the bill files, one file set per day: Hong Kong pools' bills into dirHk with hkPrefix, the
 * others into dir with prefix. The files are shared between tasks, keyed date + "hk"/"other".
 */
public class LoadGlobalTask implements Callable<Boolean> {
    private static final Log log = LogFactory.getLog(LoadGlobalTask.class);
    private final int idx;
    private final List<String> rowKeys;
    private final String dir;
    private final String dirHk;
    private final int maxRow;
    private final int maxSize;
    private final String prefix;
    private final String hkPrefix;
    private final ConcurrentHashMap<String, UserCustomerFile> files;
    private final HashMap<String, Long> accountIdOwnerIdMap;

    public LoadGlobalTask(int idx, List<String> rowKeys, String dir, String dirHk, int maxRow, int maxSize,
            String prefix, String hkPrefix, ConcurrentHashMap<String, UserCustomerFile> files,
            HashMap<String, Long> accountIdOwnerIdMap) {
        this.idx = idx;
        this.rowKeys = rowKeys;
        this.dir = dir;
        this.dirHk = dirHk;
        this.maxRow = maxRow;
        this.maxSize = maxSize;
        this.prefix = prefix;
        this.hkPrefix = hkPrefix;
        this.files = files;
        this.accountIdOwnerIdMap = accountIdOwnerIdMap;
    }

    @Override
    public Boolean call() {
        try {
            // Yesterday's file gets an empty date suffix, as in the MySQL export.
            String lastDay = LocalDate.now().plusDays(-1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            for (GlobalOrderBill bill : MetaClient.getInstance().globalOrderBillsBatchSelect(rowKeys)) {
                GlobalOrderMessage msg = new GlobalOrderMessage(bill, accountIdOwnerIdMap.get(bill.accountId));
                boolean hk = msg.isHongKong();
                UserCustomerFile aFile;
                synchronized (files) {
                    aFile = files.get(msg.getDate() + (hk ? "hk" : "other"));
                    if (aFile == null) {
                        aFile = new UserCustomerFile().init(hk ? dirHk : dir, true, maxRow, maxSize,
                                hk ? hkPrefix : prefix, lastDay.equals(msg.getDate()) ? "" : msg.getDate());
                        files.put(msg.getDate() + (hk ? "hk" : "other"), aFile);
                    }
                }
                aFile.addMsgWhitFileName(msg.getOrderMessage());
            }
            log.info("load row keys of task:" + idx + " into file");
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }
}
