package cn.synoza.oos.metadata;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * A change to an owner's row of the illegal-statistics table, keyed by owner id: how many of the
 * owner's objects are illegal now (illCnt) and how many ever went to the illegal history (hisCnt).
 * The counts are added to the stored ones; a negative count lowers them.
 */
public class IllegalStaticsMeta {
    public final long ownerId;
    public final String ownerName;
    public int hisCnt;
    public int illCnt;

    public IllegalStaticsMeta(long ownerId, String ownerName) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
    }

    public byte[] getRow() {
        return Bytes.toBytes(String.valueOf(ownerId));
    }

    public void setHisCnt(int hisCnt) {
        this.hisCnt = hisCnt;
    }

    public void setIllCnt(int illCnt) {
        this.illCnt = illCnt;
    }
}
