/*
 * Converts the peakSize and triggerPeakSize cells of the usage-current table from plain 8-byte
 * long values to OrderedBytes int64 values in ascending order, 9 bytes each. exec scans both
 * columns and re-encodes only cells whose length is not 9. It writes a Put only for rows where
 * something changed, so a second run leaves converted cells alone. The scanner, table and
 * connection are closed at the end, each one separately.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseUsageCurrent;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Order;
import org.apache.hadoop.hbase.util.OrderedBytes;
import org.apache.hadoop.hbase.util.SimplePositionedMutableByteRange;

/**
 * 将usageCurrent表中的列peakSize和triggerPeakSize
 * 用long存储转换成OrderedByte存储
 */
public class OrderedBytesTool implements Program {

	private static final int ORDERED_INT64_LEN = 9; // 1 header + 8 value
	private static byte[] familyName = HBaseUsageCurrent.FAMILY_NAME;
	private static byte[] col_peakSize = HBaseUsageCurrent.COL_PEAK_SIZE;
	private static byte[] col_triggerPeakSize = HBaseUsageCurrent.COL_TRIGGER_PEAK_SIZE;

	@Override
	public String usage() {
		return null;
	}

	@Override
	public void exec(String[] args) throws Exception {
		HConnection connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
		HTableInterface table = connection.getTable(HBaseUsageCurrent.getTableName());
		ResultScanner scanner = null;
		try {
			Scan scan = new Scan();
			scan.addColumn(familyName, col_peakSize);
			scan.addColumn(familyName, col_triggerPeakSize);

			// Fetches 1000 rows per scanner round trip.
			scan.setCaching(1000);

			// Two buffers are reused for every row; the position is reset to 0 before each encode
			// so each value starts at the buffer's first byte.
			SimplePositionedMutableByteRange peakSizeNew = new SimplePositionedMutableByteRange(ORDERED_INT64_LEN);
			SimplePositionedMutableByteRange triggerPeakSizeNew = new SimplePositionedMutableByteRange(ORDERED_INT64_LEN);
			scanner = table.getScanner(scan);
			for (Result result : scanner) {
				Put put = new Put(result.getRow());

				byte[] peakSize = result.getValue(familyName, col_peakSize);

				// A 9-byte cell is taken as already converted; any other length is read with
				// Bytes.toLong as an 8-byte long.
				if (peakSize.length != ORDERED_INT64_LEN) {
					peakSizeNew.setPosition(0);
					OrderedBytes.encodeInt64(peakSizeNew, Bytes.toLong(peakSize), Order.ASCENDING);
					put.add(familyName, col_peakSize, peakSizeNew.getBytes());
				}

				byte[] triggerPeakSize = result.getValue(familyName, col_triggerPeakSize);
				if (triggerPeakSize.length != ORDERED_INT64_LEN) {
					triggerPeakSizeNew.setPosition(0);
					OrderedBytes.encodeInt64(triggerPeakSizeNew,
							Bytes.toLong(triggerPeakSize), Order.ASCENDING);
					put.add(familyName, col_triggerPeakSize, triggerPeakSizeNew.getBytes());
				}

				// Rows whose cells are both already converted are not written.
				if (!put.isEmpty()) {
					table.put(put);
				}

			}
		} finally {
			// Each close has its own try, so a failure closing one resource still lets the others
			// close.
			if (scanner != null) {
				try {
					scanner.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				table.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
