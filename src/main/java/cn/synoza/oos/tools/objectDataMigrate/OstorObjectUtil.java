/*
 * Reads and writes rows of an HBase ostor object table. getOstorMeta decodes a row's latest
 * metadata cell, with its timestamp and etag column, into an OstorMetaInfo. writeEtag stores an
 * etag value at a chosen timestamp. isUnExpectedOstorMeta flags decoded metadata that lacks a
 * bucket or object name.
 */
package cn.synoza.oos.tools.objectDataMigrate;

import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.ostor.OstorProxy.OstorObjectMeta;
import cn.synoza.oos.ostor.hbase.HBaseOstorObject;

import java.io.IOException;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class OstorObjectUtil {

    /**
     * Fields stay null or zero when their columns are absent, so a row holding only an etag gives
     * null ostorObjectMeta and timeStamp 0.
     */
    public static class OstorMetaInfo {
        OstorObjectMeta ostorObjectMeta;
        byte[] etag;
        long timeStamp;
    }

    public static OstorMetaInfo getOstorMeta(HTableInterface ostorTable, byte[] ostorRowKey) throws IOException {
        Result ostorResult = HBaseUtil.get(ostorTable, ostorRowKey);
        // A missing or empty row returns null instead of an empty holder.
        if (ostorResult == null || ostorResult.isEmpty()) {
            return null;
        }
        OstorMetaInfo ostorMetaInfo = new OstorMetaInfo();
        Cell oostorCell = ostorResult.getColumnLatestCell(HBaseOstorObject.getFamilyName(), HBaseOstorObject.getColumnName());
        if (oostorCell != null) {
            OstorObjectMeta ostorObjectMeta = new OstorObjectMeta(Bytes.toString(ostorRowKey));
            byte[] ostorMetaValue = oostorCell.getValue();
            HBaseOstorObject.readFields(ostorObjectMeta, ostorMetaValue, 0, ostorMetaValue.length);
            ostorMetaInfo.ostorObjectMeta = ostorObjectMeta;
            ostorMetaInfo.timeStamp = oostorCell.getTimestamp();
        }

        ostorMetaInfo.etag = ostorResult.getValue(HBaseOstorObject.getFamilyName(), TableConsts.OstorObjectTable.COLUMN_NAME_ETAG);
        return ostorMetaInfo;
    }

    /**
     * With auto-flush on, each put is sent at once instead of buffered.
     */
    public static void writeEtag(HTableInterface ostorTable, byte[] orginRowkey, long timeStamp, byte[] etagValue) throws IOException {
        ostorTable.setAutoFlush(true, true);
        Put put = new Put(orginRowkey);
        // The explicit timestamp lets a caller write the etag at the metadata cell's version, for
        // example the timeStamp read by getOstorMeta.
        put.add(HBaseOstorObject.getFamilyName(), TableConsts.OstorObjectTable.COLUMN_NAME_ETAG, timeStamp, etagValue);
        ostorTable.put(put);
    }

    public static boolean isUnExpectedOstorMeta(OstorObjectMeta ostorMeta) {
        // Needs a non-null meta, which getOstorMeta may leave null; isEmpty counts both null and
        // "" as empty.
        return org.apache.commons.lang.StringUtils.isEmpty(ostorMeta.bucketName) || org.apache.commons.lang.StringUtils.isEmpty(ostorMeta.objectName);
    }
}
