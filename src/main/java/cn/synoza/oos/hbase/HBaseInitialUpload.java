/*
 * Keeps multipart-upload metadata (InitialUploadMeta) in three HBase tables, and each nested class
 * reads and writes one of them through HBaseUtil. Md5 keys rows by upload.buildMD5Row(), Upload
 * keys rows by buildRow(), and Meta keeps a directory-like tree from buildMetaRows() whose parent
 * rows carry counters. Everywhere, column v holds the bytes from upload.write() and a separate
 * column holds isComplete; reads restore both with readFields and Bytes.toBoolean. Most single-row
 * calls are bracketed by MetadataLatencyMonitor.start and end, with end in a finally block so the
 * elapsed milliseconds are reported even when the call throws. The tables must already exist, and
 * createTable makes them under the names from the three getters.
 */
package cn.synoza.oos.hbase;

import cn.synoza.oos.metadata.InitialUploadMeta;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseInitialUpload {

	/**
	 * The single column family of all three tables; createTable keeps one version per cell in it.
	 */
	private static byte[] familyId = Bytes.toBytes("fy");
	/**
	 * Holds serialized upload bytes, but in Meta parent rows and directory rows it holds an 8-byte
	 * long counter that is changed by incrementColumnValue.
	 */
	private static byte[] columnId = Bytes.toBytes("v");
	/**
	 * Stored as the one-byte Bytes.toBytes(boolean); the listing scans filter on it being false so
	 * that only incomplete uploads are kept.
	 */
	private static byte[] columnIsComplete = Bytes.toBytes("isComplete");

	/**
	 * Bytes.toBytes encodes Strings as UTF-8, so minChar becomes the single byte 0, which
	 * separates an object name from its upload id, and maxChar becomes three bytes starting 0xEF,
	 * which sorts above ASCII name characters in stop rows.
	 */
	private static char minChar = (char) 0x00;
	private static char maxChar = (char) 0xFFFF;

	/**
	 * Separates metaRegion, bucketName and the path levels of the object name in every row key.
	 */
	private static String DELIMITER = "/";

	// TableUploadMD5, rows built by InitialUploadMeta.buildMD5Row()
	static class Md5 { 

		/**
		 * Both cells get server-assigned timestamps; auto flush is switched on first so the Put is
		 * sent immediately rather than left in the client write buffer.
		 */
		public static void insert(HTableInterface table, InitialUploadMeta upload) throws IOException {
            long st = System.currentTimeMillis();
			byte[] row = upload.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);

                byte[] data = upload.write();
                Put put = new Put(row);
                put.add(familyId, columnId, data);
                put.add(familyId, columnIsComplete, Bytes.toBytes(upload.isComplete));
                HBaseUtil.put(table, put);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		/**
		 * Compare-and-set on column v: the new serialized value is written at upload.timestamp
		 * only if the cell still holds oldValue, and the boolean from HBaseUtil.checkAndPut is
		 * returned as is.
		 */
		public static boolean updateOstorId(HTableInterface table, InitialUploadMeta upload, byte[] oldValue)
				throws IOException {
			table.setAutoFlush(true, true);

			byte[] row = upload.buildMD5Row();
			byte[] v2 = upload.write();

			return HBaseUtil.checkAndPut(table, row, familyId, columnId, oldValue, v2, upload.timestamp);

		}

		/**
		 * Returns true and fills upload only when the row exists and its stored flag equals
		 * upload.isComplete; for example, asking with isComplete=false for a row stored as true
		 * gives false.
		 */
		public static boolean select(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
            byte[] row = upload.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.get(table, row);

                if (result.isEmpty()) {
                    return false;
                }

                // A stored state that differs from the requested one counts as not found, and
                // upload is left untouched. So does a row that holds only the ps column.
                byte[] isComplete = result.getValue(familyId, columnIsComplete);
                if (isComplete == null || Bytes.toBoolean(isComplete) != upload.isComplete) {
                    return false;
                }

                byte[] value = result.getValue(familyId, columnId);
                upload.readFields(value);
                // Given the check above, this always re-reads the value that upload.isComplete
                // already had.
                upload.isComplete = Bytes.toBoolean(result.getValue(familyId, columnIsComplete));
                // pageSize gets the raw ps bytes, or null when the row has no ps column, for
                // example after deletePs.
                upload.pageSize = result.getValue(familyId, columnPs);

                return true;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		/**
		 * Removes the whole MD5 row, the ps column included.
		 */
		public static void delete(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
            byte[] row = upload.buildMD5Row();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
                Delete delete = new Delete(row);
                HBaseUtil.delete(table, delete);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		/**
		 * Both cells are written at upload.timestamp; because only one version is kept, a write
		 * whose timestamp is older than the stored cell's will not change what later reads return.
		 */
		public static void insertWithVersion(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
			byte[] row = upload.buildMD5Row();
			HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
			try {
				table.setAutoFlush(true, true);

				byte[] data = upload.write();
				Put put = new Put(row);
				put.add(familyId, columnId, upload.timestamp, data);
				put.add(familyId, columnIsComplete, upload.timestamp, Bytes.toBytes(upload.isComplete));
				HBaseUtil.put(table, put);
			} finally {
				MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
			}
		}
	}

	// TableUpload
	// metaRegion/bucketName/objectName\x00uploadId
	// metaRegion/bucketName/objectName\x00\xFF
	static class Upload {

		/**
		 * Same cells as Md5.insert, but keyed by the object name plus upload id.
		 */
		public static void insert(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
            byte[] row = upload.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);

                byte[] data = upload.write();
                Put put = new Put(row);
                put.add(familyId, columnId, data);
                put.add(familyId, columnIsComplete, Bytes.toBytes((upload.isComplete)));
                HBaseUtil.put(table, put);
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		public static boolean updateOstorId(HTableInterface table, InitialUploadMeta upload, byte[] oldValue)
				throws IOException {
			table.setAutoFlush(true, true);

			byte[] row = upload.buildRow();
			byte[] v2 = upload.write();

			return HBaseUtil.checkAndPut(table, row, familyId, columnId, oldValue, v2, upload.timestamp);
		}

		/**
		 * Same matching rule as Md5.select, but no ps column is read.
		 */
		public static boolean select(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
            byte[] row = upload.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                Result result = HBaseUtil.get(table, row);

                if (result.isEmpty()) {
                    return false;
                }

                if (Bytes.toBoolean(result.getValue(familyId, columnIsComplete)) != upload.isComplete) {
                    return false;
                }

                byte[] value = result.getValue(familyId, columnId);
                upload.readFields(value);
                upload.isComplete = Bytes.toBoolean(result.getValue(familyId, columnIsComplete));

                return true;
            } finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		/**
		 * The range starts at the object name followed by byte 0 and stops before byte 0 followed
		 * by maxChar, so it covers every upload id of exactly this object and not objects that
		 * only share its name as a prefix.
		 */
		public static boolean selectByObjectName(HTableInterface table, InitialUploadMeta upload) throws IOException {
			byte[] startRow = Bytes.toBytes(upload.metaRegion + DELIMITER + upload.bucketName + DELIMITER
					+ upload.objectName + minChar);
			byte[] stopRow = Bytes.toBytes(upload.metaRegion + DELIMITER + upload.bucketName + DELIMITER
					+ upload.objectName + minChar + maxChar);
			int num = 1000;
			SingleColumnValueFilter filter = new SingleColumnValueFilter(familyId, columnIsComplete,
					CompareFilter.CompareOp.EQUAL, Bytes.toBytes(false));
			// Rows with no isComplete cell are dropped instead of being passed through the filter.
			filter.setFilterIfMissing(true);
			ResultScanner scanner = HBaseUtil.getScanner(table, null, startRow, stopRow, familyId, null, false, num,
					Integer.MAX_VALUE, 1, filter);
			try {
				Result[] results = null;
				// keep only the last batch; its last row is the newest incomplete upload
				while (true) {
					Result[] batch = scanner.next(num);
					if (batch.length == 0)
						break;
					results = batch;
				}
				if (results != null && results.length != 0) {
					Result last = results[results.length - 1];

					byte[] value = last.getValue(familyId, columnId);
					String row = Bytes.toString(last.getRow());
					upload.uploadId = row.substring(row.lastIndexOf(minChar) + 1);
					upload.readFields(value);
					upload.isComplete = Bytes.toBoolean(last.getValue(familyId, columnIsComplete));

					return true;
				}
			} finally {
				scanner.close();
			}

			return false;
		}

		/**
		 * Scans the same single-object key range with no filter, so complete and incomplete
		 * uploads are both returned, in row-key (upload id) order; batches of 1000 are read until
		 * an empty batch comes back.
		 */
		public static List<InitialUploadMeta> selectAllByObjectId(HTableInterface table, InitialUploadMeta upload)
				throws IOException {
			List<InitialUploadMeta> uploads = new ArrayList<InitialUploadMeta>();

			byte[] startRow = Bytes.toBytes(upload.metaRegion + DELIMITER + upload.bucketName + DELIMITER
					+ upload.objectName + minChar);
			byte[] stopRow = Bytes.toBytes(upload.metaRegion + DELIMITER + upload.bucketName + DELIMITER
					+ upload.objectName + minChar + maxChar);
			int num = 1000;

			ResultScanner scanner = HBaseUtil.getScanner(table, null, startRow, stopRow, familyId, null,
					num, Integer.MAX_VALUE, 1);
			try {
				while (true) {
					Result[] results = scanner.next(num);

					if (results.length == 0)
						break;

					for (Result rs : results) {
						// Each entry is a new meta that carries the caller's region, bucket and
						// object name; the upload id comes from the row key and the rest comes
						// from column v.
						InitialUploadMeta u = new InitialUploadMeta(upload.metaRegion, upload.bucketName,
								upload.objectName, null, false);
						String row = Bytes.toString(rs.getRow());
						u.uploadId = row.substring(row.lastIndexOf(minChar) + 1);

						byte[] value = rs.getValue(familyId, columnId);
						u.readFields(value);
						u.isComplete = Bytes.toBoolean(rs.getValue(familyId, columnIsComplete));

						uploads.add(u);
					}
				}
			} finally {
				scanner.close();
			}

			return uploads;
		}

		public static void delete(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
            byte[] row = upload.buildRow();
            HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
            try {
                table.setAutoFlush(true, true);
				Delete delete = new Delete(row);
                HBaseUtil.delete(table, delete);
            }
			finally {
                MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
            }
		}

		/**
		 * Returns one page of at most maxUploads rows from a single scanner.next call, with the
		 * range running from a marker-derived start row to prefix+maxChar.
		 */
		public static List<InitialUploadMeta> listMultipartUploads(HTableInterface table, String metaRegion,
				String bucketName, String prefix, int maxUploads, String keyMarker, String uploadIdMarker)
				throws IOException {

			List<InitialUploadMeta> uploads = new ArrayList<InitialUploadMeta>();

			if (prefix == null)
				prefix = "";

			String marker = keyMarker;
			boolean startFromPrefix = false;
			// A missing marker, or one that sorts before the prefix, makes the listing start at
			// the prefix itself.
			if (keyMarker == null || keyMarker.length() == 0 || keyMarker.compareTo(prefix) < 0) {
				marker = prefix;
				startFromPrefix = true;
			}

			byte[] pre = Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + prefix);
			byte[] stopRow = Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + prefix + maxChar);
			int truncated = maxUploads;

			SingleColumnValueFilter filter = new SingleColumnValueFilter(familyId, columnIsComplete,
					CompareFilter.CompareOp.EQUAL, Bytes.toBytes(false));
            byte[] startRow;
            if(keyMarker != null && uploadIdMarker != null)
    			startRow = Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + marker + minChar
    					+ uploadIdMarker + minChar);
            else if(startFromPrefix) 
    			startRow = Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + marker);
            else
    			startRow = Bytes.toBytes(metaRegion + DELIMITER + bucketName + DELIMITER + marker + minChar + maxChar);

			ResultScanner scanner = HBaseUtil.getScanner(table, pre, startRow, stopRow, familyId, null,
					false, truncated, truncated, 1, filter);
			Result[] results = null;
			try {
				results = scanner.next(truncated);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}

			if (results == null || results.length == 0)
				return uploads;

			int n = 0;
			for (Result rs : results) {
				String row = Bytes.toString(rs.getRow());
				InitialUploadMeta u = new InitialUploadMeta();
				u.parseRowKey(row);
				// Keeps a row unless it belongs to the keyMarker object and its upload id sorts
				// below uploadIdMarker; rows dropped here are not replaced, so the page can hold
				// fewer than maxUploads entries.
				if (keyMarker == null || uploadIdMarker == null || !keyMarker.equals(u.objectName)
						|| u.uploadId.compareTo(uploadIdMarker) >= 0) {
					u.readFields(rs.getValue(familyId, columnId));
					u.isComplete = Bytes.toBoolean(rs.getValue(familyId, columnIsComplete));

					uploads.add(u);
					if (++n == truncated)
						return uploads;
				}
			}

			return uploads;

		}

		/**
		 * Same as insert, with both cells at upload.timestamp.
		 */
		public static void insertWithVersion(HTableInterface table, InitialUploadMeta upload) throws IOException {
			long st = System.currentTimeMillis();
			byte[] row = upload.buildRow();
			HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
			try {
				table.setAutoFlush(true, true);

				byte[] data = upload.write();
				Put put = new Put(row);
				put.add(familyId, columnId, upload.timestamp, data);
				put.add(familyId, columnIsComplete, upload.timestamp, Bytes.toBytes((upload.isComplete)));
				HBaseUtil.put(table, put);
			} finally {
				MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
			}
		}
	}

	// TableUploadMeta for search
	// parent rows hold counters; the last row holds the upload itself, or a counter if the name ends with DELIMITER
	static class Meta { 

		/**
		 * Every row of buildMetaRows except the last is a parent whose counter is raised by one;
		 * only the last row's write is timed.
		 */
		public static void insert(HTableInterface table, InitialUploadMeta upload) throws IOException {
			table.setAutoFlush(true, true);
			List<byte[]> rows = upload.buildMetaRows();
			int size = rows.size();

			for (int i = 0; i < size - 1; i++) {
				byte[] row = rows.get(i);

				HBaseUtil.incrementColumnValue(table, row, familyId, columnId, 1);
			}

			long st = System.currentTimeMillis();
			byte[] row = rows.get(size - 1);
			HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
			try {
				// A name ending in DELIMITER is a directory entry, so its own row is also a
				// counter rather than a data row.
				if (upload.objectName.endsWith(DELIMITER)) {
					HBaseUtil.incrementColumnValue(table, row, familyId, columnId, 1);
				} else {
					byte[] data = upload.write();
					Put put = new Put(row);
					put.add(familyId, columnId, data);
					put.add(familyId, columnIsComplete, Bytes.toBytes((upload.isComplete)));
					HBaseUtil.put(table, put);
				}
			} finally {
				MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
			}
		}

		/**
		 * Directory entries have no serialized value to swap, so they report success without
		 * touching the table.
		 */
		public static boolean updateOstorId(HTableInterface table, InitialUploadMeta upload, byte[] oldValue)
				throws IOException {

			if (upload.objectName.endsWith(DELIMITER))
				return true;

			table.setAutoFlush(true, true);

			byte[] row = upload.buildMetaRow();
			byte[] v2 = upload.write();

			return HBaseUtil.checkAndPut(table, row, familyId, columnId, oldValue, v2, upload.timestamp);
		}

		/**
		 * Mirrors insert: each parent counter is lowered by one and then deleted if it now equals
		 * the 8-byte long 0, so a counter at 2 drops to 1 and stays, while one at 1 drops to 0 and
		 * is removed.
		 */
		public static void delete(HTableInterface table, InitialUploadMeta upload) throws IOException {

			table.setAutoFlush(true, true);
			List<byte[]> rows = upload.buildMetaRows();
			int size = rows.size();

			for (int i = 0; i < size - 1; i++) {
				byte[] row = rows.get(i);

				HBaseUtil.incrementColumnValue(table, row, familyId, columnId, -1L);
				HBaseUtil.checkAndDelete(table, row, familyId, columnId, Bytes.toBytes((long) 0));
			}

			long st = System.currentTimeMillis();
			byte[] row = rows.get(size - 1);
			HRegionLocation regionLoc = MetadataLatencyMonitor.start(table, row);
			try {
				if (upload.objectName.endsWith(DELIMITER)) {
					HBaseUtil.incrementColumnValue(table, row, familyId, columnId, -1L);
					HBaseUtil.checkAndDelete(table, row, familyId, columnId, Bytes.toBytes((long) 0));
				} else {
					// A non-directory leaf is a plain data row, so the whole row is deleted.
					Delete delete = new Delete(row);
					HBaseUtil.delete(table, delete);
				}
			} finally {
				MetadataLatencyMonitor.end(regionLoc, table, row, System.currentTimeMillis() - st, true);
			}
		}

		/**
		 * Lists one directory level under the prefix: subdirectories come back as rows ending in
		 * DELIMITER, and uploads come back as data rows, both limited to one batch of at most
		 * maxUploads.
		 */
		public static List<InitialUploadMeta> listMultipartUploads(HTableInterface table, String metaRegion,
				String bucketName, String prefix, int maxUploads, String keyMarker, String uploadIdMarker)
						throws IOException {

			List<InitialUploadMeta> uploads = new ArrayList<InitialUploadMeta>();

			if (prefix == null)
				prefix = "";

			String marker = keyMarker;
			boolean startFromPrefix = false;
			if (keyMarker == null || keyMarker.length() == 0 || keyMarker.compareTo(prefix) < 0) {
				marker = prefix;
				startFromPrefix = true;
			}

			// cut the marker down to the level of the prefix's directory
			String prefixDir = prefix.substring(0, prefix.lastIndexOf(DELIMITER) + 1);
			if (prefix.length() != 0 && !marker.contains(prefixDir))
				return uploads;

			// For marker "photos/a/b.jpg" and prefixDir "photos/", the marker becomes "photos/a",
			// the subdirectory holding it, so the scan resumes at that level.
			String markerBelowDir = marker.substring(prefixDir.length());
			if (markerBelowDir.contains(DELIMITER))
				marker = prefixDir + markerBelowDir.substring(0, markerBelowDir.indexOf(DELIMITER));

			prefix = metaRegion + DELIMITER + bucketName + DELIMITER + prefix;
			marker = metaRegion + DELIMITER + bucketName + DELIMITER + marker;

			String startRow = encode(marker, minChar);

			String stopRow = encode(encode(prefix, maxChar), minChar);

			prefix = encode(prefix, minChar);

			byte[] stopR = Bytes.toBytes(stopRow);
			int truncated = maxUploads;

			byte[] startR;
			if (keyMarker != null && uploadIdMarker != null)
				startR = Bytes.toBytes(startRow + minChar + uploadIdMarker + minChar);
			else if (startFromPrefix)
				startR = Bytes.toBytes(startRow);
			else
				startR = Bytes.toBytes(startRow + minChar + maxChar);

			// No setFilterIfMissing here: the filter's default passes rows lacking isComplete,
			// which is what lets the counter-only directory rows through.
			SingleColumnValueFilter filter = new SingleColumnValueFilter(familyId, columnIsComplete,
					CompareFilter.CompareOp.EQUAL, Bytes.toBytes(false));
			ResultScanner scanner = HBaseUtil.getScanner(table, Bytes.toBytes(prefix), startR, stopR, familyId, null,
					false, truncated, truncated, 1, filter);
			Result[] results = null;
			try {
				results = scanner.next(truncated);
			} finally {
				if (scanner != null) {
					scanner.close();
				}
			}

			if (results == null || results.length == 0)
				return uploads;

			int n = 0;
			for (Result rs : results) {
				String row = Bytes.toString(rs.getRow());

				// Directory rows hold only a counter, so only their key is parsed and no
				// readFields is done.
				if (row.endsWith(DELIMITER)) {
					InitialUploadMeta u = new InitialUploadMeta();
					u.parseRowKey(row);
					uploads.add(u);

					if (++n == truncated)
						return uploads;

				} else {
					InitialUploadMeta u = new InitialUploadMeta();
					u.parseRowKey(row);

					u.readFields(rs.getValue(familyId, columnId));
					u.isComplete = Bytes.toBoolean(rs.getValue(familyId, columnIsComplete));

					uploads.add(u);
					if (++n == truncated)
						return uploads;
				}

			}

			return uploads;

		}

		/**
		 * Same tree writes as insert, without latency timing; only the leaf data cells take
		 * upload.timestamp, while the counters are plain increments.
		 */
		public static void insertWithVersion(HTableInterface table, InitialUploadMeta upload) throws IOException {
			table.setAutoFlush(true, true);
			List<byte[]> rows = upload.buildMetaRows();
			int size = rows.size();

			for (int i = 0; i < size - 1; i++) {
				byte[] row = rows.get(i);

				HBaseUtil.incrementColumnValue(table, row, familyId, columnId, 1);
			}

			if (upload.objectName.endsWith(DELIMITER)) {
				byte[] row = rows.get(size - 1);
				HBaseUtil.incrementColumnValue(table, row, familyId, columnId, 1);
			} else {
				byte[] row = rows.get(size - 1);
				byte[] data = upload.write();
				Put put = new Put(row);
				put.add(familyId, columnId, upload.timestamp, data);
				put.add(familyId, columnIsComplete, upload.timestamp, Bytes.toBytes(upload.isComplete));
				HBaseUtil.put(table, put);
			}

		}

	}

	// inserts m right after the last DELIMITER in src
	private static String encode(String src, char m) {

		if (src == null)
			return null;

		return src.substring(0, src.lastIndexOf(DELIMITER) + 1) + m + src.substring(src.lastIndexOf(DELIMITER) + 1);
	}

	public static String getTableMd5Name() {
		return "oos-initialUploadMD5";
	}

	public static String getTableUploadName() {
		return "oos-initialUpload";
	}

	public static String getTableMetaName() {
		return "oos-initialUploadMeta";
	}

	/**
	 * Each table gets the fy family with LZO compression, one version and no kept deleted cells;
	 * TableExistsException is swallowed, so calling this again leaves existing tables and their
	 * settings unchanged.
	 */
	public static void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
		String[] tables = { getTableMd5Name(), getTableUploadName(), getTableMetaName() };
		for (String table : tables) {
			HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(table));
			HColumnDescriptor fyDesc = new HColumnDescriptor(familyId);
			desc.setCompactionEnabled(true);
			fyDesc.setCompressionType(Compression.Algorithm.LZO);
			fyDesc.setKeepDeletedCells(false);
			fyDesc.setMaxVersions(1);
			desc.addFamily(fyDesc);
			try {
				globalHbaseAdmin.createTable(desc);
			} catch (TableExistsException e) {
			}
		}
	}

	/**
	 * Prints every meta row key for a sample upload, including the single buildMetaRow key, and
	 * then parses each key back with parseRowKey to show which fields it recovers.
	 */
	public static void main(String[] args) {
		InitialUploadMeta meta = new InitialUploadMeta("metaRegion", "bucketName", "objectName/AA/BB", "123");
		List<byte[]> metaRows = meta.buildMetaRows();
		metaRows.add(meta.buildMetaRow());
		for(byte[] mr : metaRows)
			System.out.println(Bytes.toString(mr));
		for(byte[] mr : metaRows){
			String row = Bytes.toString(mr);
			InitialUploadMeta meta2 = new InitialUploadMeta();
			meta2.parseRowKey(row);
			System.out.println("metaRegion=" + meta2.metaRegion + ", bucketName=" + meta2.bucketName + ", objectName=" + meta2.objectName + ", uploadId=" + meta2.uploadId);
		}
	}

	/** The MD5 row's part-size list, InitialUploadMeta.pageSize. */
	private static byte[] columnPs = Bytes.toBytes("ps");

	/** Removes the ps column of the upload's MD5 row, every version. */
	static void deletePs(HTableInterface table, InitialUploadMeta upload) throws IOException {
		table.setAutoFlush(true, true);
		HBaseUtil.delete(table, upload.buildMD5Row(), familyId, columnPs, 0);
	}

	/**
	 * Writes upload.pageSize into the MD5 row's ps column only while that column holds expected
	 * (null: while it is absent). Closes the table.
	 */
	static boolean psCheckAndPut(HTableInterface table, InitialUploadMeta upload, byte[] expected)
			throws IOException {
		table.setAutoFlush(true, true);
		// pageSize is written as raw bytes, and Md5.select copies the ps bytes back into pageSize
		// the same way.
		return HBaseUtil.checkAndPut(table, upload.buildMD5Row(), familyId, columnPs, expected, upload.pageSize, 0);
	}
}
