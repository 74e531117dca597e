/*
 * Renders byte counts as human-readable sizes, using the unit constants from Consts.
 */
package cn.synoza.oos.migrateToOOS.utils;

import cn.synoza.oos.migrateToOOS.common.Consts;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DigitalUtil {

    /**
     * Tries TB, GB, MB and KB in order and uses the first whose quotient, rounded half-up to 2
     * decimals, is strictly greater than 1. For example, 1536 gives 1.50(KB), while exactly 1024
     * gives 1.00 KB, which fails the check, so the result is 1024(B).
     */
    static public String sizeFormat(long size) {
        // Consts.TB is a long, since 2^40 does not fit in an int.
        BigDecimal TB = BigDecimal.valueOf(size)
                .divide(BigDecimal.valueOf(Consts.TB),
                        2, RoundingMode.HALF_UP);
        if (TB.doubleValue() > 1) {
            return TB + "(TB)";
        }

        BigDecimal GB = BigDecimal.valueOf(size).divide(BigDecimal.valueOf(Consts.GB),
                2, RoundingMode.HALF_UP);
        if (GB.doubleValue() > 1) {
            return GB + "(GB)";
        }
        BigDecimal MB = BigDecimal.valueOf(size).divide(BigDecimal.valueOf(Consts.MB), 2,
                RoundingMode.HALF_UP);
        if (MB.doubleValue() > 1) {
            return MB + "(MB)";
        }
        BigDecimal KB = BigDecimal.valueOf(size).divide(BigDecimal.valueOf(Consts.KB), 2,
                RoundingMode.HALF_UP);
        if (KB.doubleValue() > 1) {
            return KB + "(KB)";
        }
        return size + "(B)";
    }
}
