package cn.synoza.oos.server;

import cn.synoza.common.ReplicaMode;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.oos.ostor.OstorID;

import common.tuple.Pair;

/** Where the data of objects is stored. */
public class OpObject {
    /**
     * The version-6 storage cluster of data that a version-5 cluster keeps under ostorKey, and its
     * replica mode there: all such data goes to the cluster ostor5.ostorId6 of conf/oos.xml (this
     * machine's when unset) and keeps the mode it had.
     */
    public static Pair<String, ReplicaMode> getOstorIdAndMode6(String ostorKey, ReplicaMode replicaMode5) {
        return new Pair<String, ReplicaMode>(OOSConfig.getString("ostor5.ostorId6", OstorID.getOstorID()),
                replicaMode5);
    }
}
