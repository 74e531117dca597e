package cn.synoza.oos.ostor.disk3;

/** Stand-in for the storage-cluster client's meta of a stored page: its object and page, and CRC32. */
public class MetaInfo {
    public String ostorKey;
    public long pageNum;
    public long crc32;
}
