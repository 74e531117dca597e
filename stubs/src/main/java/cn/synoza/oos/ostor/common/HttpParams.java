package cn.synoza.oos.ostor.common;

/**
 * Stand-in for the storage-cluster client's names of the disk servers' query parameters. A page
 * is addressed by vdisk, pdisk, replicate (the replica mode) and pagekey (hex); a put also carries
 * realkey (the ostor key) and currpage (its page number), a get pageoffset and pagelen. headcrc
 * asks a HEAD for the page's CRC. withmeta asks a GET to append the page's meta (JSON of
 * disk3.MetaInfo) after its data, headlen to give the data's length in the header headlen (withmeta
 * gives it too). META_NAME_CRC is the header that carries a page's CRC32.
 * realkey, currpage and crc are also the names of the separate xattrs of pages stored before the
 * JSON meta.
 */
public class HttpParams {
    public static final String PARAM_VDISK = "vdisk";
    public static final String PARAM_PDISK = "pdisk";
    public static final String PARAM_PAGEKEY = "pagekey";
    public static final String PARAM_REALKEY = "realkey";
    public static final String PARAM_REPLICATE = "replicate";
    public static final String PARAM_CURRPAGE = "currpage";
    public static final String PARAM_PAGEOFFSET = "pageoffset";
    public static final String PARAM_PAGELEN = "pagelen";
    public static final String PARAM_HEAD_CRC = "headcrc";
    public static final String META_NAME_CRC = "crc";
    public static final String PARAM_HEAD_LEN = "headlen";
    public static final String PARAM_WITH_META = "withmeta";
}
