package cn.synoza.common;

/**
 * How an object's pages are stored: ec_n data pages and ec_m parity pages (ec_m 0 means ec_n
 * plain replicas), written when at least minReplicaNum of them succeed. Text form "n_m_min".
 */
public class ReplicaMode {
    public int ec_n;
    public int ec_m;
    public int minReplicaNum;

    public ReplicaMode(int ec_n, int ec_m, int minReplicaNum) {
        this.ec_n = ec_n;
        this.ec_m = ec_m;
        this.minReplicaNum = minReplicaNum;
    }

    /** The mode of a text "n_m_min", or null when the text is not one. */
    public static ReplicaMode parser(String s) {
        String[] parts = s.split("_");
        if (parts.length != 3)
            return null;
        try {
            return new ReplicaMode(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                    Integer.parseInt(parts[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return ec_n + "_" + ec_m + "_" + minReplicaNum;
    }

    /** The mode with the names of its parts, for logs. */
    public String toStringAll() {
        return "ec_n=" + ec_n + ",ec_m=" + ec_m + ",minReplicaNum=" + minReplicaNum;
    }

    /** Whether a cluster whose route table has ecN columns can store pages in mode rm. */
    public static boolean checkReplicaMode(ReplicaMode rm, int ecN) {
        return rm != null && rm.ec_n > 0 && rm.ec_m >= 0 && rm.ec_n + rm.ec_m <= ecN
                && rm.minReplicaNum <= rm.ec_n + rm.ec_m;
    }

    /** Modes are equal when their three numbers are. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ReplicaMode && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
