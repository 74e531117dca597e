package cn.synoza.oos.bssAdapter.orderbill.collector;

import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.metadata.GlobalOrderBill;

import java.math.BigDecimal;

/**
 * A daily bill of a billing-service account as a line of the bill files:
 * date(yyyyMMdd)|accountId|userId|ownerId|poolName|userType|peakSize|flow|flowcn2|ghRequest|otherRequest|restore.
 */
public class GlobalOrderMessage {
    private final GlobalOrderBill bill;
    private final long ownerId;

    public GlobalOrderMessage(GlobalOrderBill bill, long ownerId) {
        this.bill = bill;
        this.ownerId = ownerId;
    }

    /** The bill's day as yyyyMMdd. */
    public String getDate() {
        return bill.date.replace("-", "");
    }

    /** Whether the pool is a Hong Kong one: its name holds oos.xml's hkRegionPrefix. */
    public boolean isHongKong() {
        return !OOSConfig.hkRegionPrefix.isEmpty() && bill.poolName.contains(OOSConfig.hkRegionPrefix);
    }

    public String getOrderMessage() {
        return getDate() + "|" + bill.accountId + "|" + nvl(bill.userId) + "|" + ownerId + "|" + bill.poolName + "|"
                + nvl(bill.userType) + "|" + plain(bill.peakSize) + "|" + plain(bill.flow) + "|" + plain(bill.flowcn2)
                + "|" + plain(bill.ghRequest) + "|" + plain(bill.otherRequest) + "|" + plain(bill.restore);
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    private static String plain(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
