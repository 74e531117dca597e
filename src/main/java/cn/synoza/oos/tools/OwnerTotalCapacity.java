/*
 * Adds up one owner's order peak sizes into an end-of-period total and a start-of-period total,
 * and orders owners by one of three rankings. The ranking is picked through a static field that
 * every instance shares. Callers feed rows with addUsage, set capacityType and then sort, and the
 * sort puts the largest key first.
 */
package cn.synoza.oos.tools;

import cn.synoza.oos.server.db.dbpay.DbOrder;

import common.tuple.Pair;

class OwnerTotalCapacity implements Comparable<OwnerTotalCapacity> {
    public enum ActivityType {
        TotalCapacity, ReducedCapacity, IncrementalCapacity
    };

    /**
     * Every compareTo call reads this, so it must be set before a sort; if it is left null, the
     * switch throws NullPointerException.
     */
    public static ActivityType capacityType;

    public long ownerId = 0;
    // 用户总大小
    public long totalSize = 0;
    // first: 期末大小, second: 期初大小
    public Pair<Long, Long> incrmSizeRegionPair = new Pair<Long, Long>(0L, 0L);

    public long getUserSize() {
        return totalSize;
    }

    public void addUsage(DbOrder usage) {

        // Depends on OwnerActivityTopN.today being set first: rows ending on that day count as
        // end-of-period, and all others count as start-of-period.
        if (usage.dateEnd.equals(OwnerActivityTopN.today)) {
            incrmSizeRegionPair.first(incrmSizeRegionPair.first()
                    + usage.peakSize);
            totalSize += usage.peakSize;
        } else {
            incrmSizeRegionPair.second(incrmSizeRegionPair.second()
                    + usage.peakSize);
        }
    }

    public long incrementalSize() {
        return incrmSizeRegionPair.first() - incrmSizeRegionPair.second();
    }

    @Override
    public int compareTo(OwnerTotalCapacity o) {
        long thisTotal = 0, compareTotal = 0;
        switch (capacityType) {
        case TotalCapacity:
            thisTotal = this.getUserSize();
            compareTotal = o.getUserSize();
            break;
        case IncrementalCapacity:
            thisTotal = this.incrementalSize();
            compareTotal = o.incrementalSize();
            break;
        // The operands swap so that the most negative increment ranks first: with increments -100
        // and 50, the -100 owner gets -1 and sorts ahead.
        default:
            // 求减少排行,为负数
            thisTotal = o.incrementalSize();
            compareTotal = this.incrementalSize();
            break;
        }

        if (thisTotal > compareTotal) {
            return -1;
        } else if (thisTotal < compareTotal) {
            return 1;
        }

        long total = 0, compareSize = 0;
        switch (capacityType) {
        case TotalCapacity:
            total = this.incrementalSize();
            compareSize = o.incrementalSize();
            break;
        default:
            total = this.getUserSize();
            compareSize = o.getUserSize();
            break;
        }

        if (total > compareSize) {
            return -1;
        } else if (total < compareSize) {
            return 1;
        }
        return 0;
    }
}
