/*
 * Implements OperateInterface on the local file system, storing each page as a file at
 * path/vdisk/ecMode/<first three key characters>/key. put writes the buffer while computing CRC32.
 * Only when that CRC matches the client's does put store a JSON metadata record in the file's
 * "meta" user-defined attribute. list treats files without that attribute as still being written.
 * get reads the whole file into the caller's buffer and checks the CRC. delete removes the file
 * and returns false when it is absent. list walks the prefix folders in sorted order, starting at
 * a marker.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalOperate implements OperateInterface {
	/**
	 * Chunk size used for every copy between buffers and streams.
	 */
	private static final int BUF_SIZE = 8192;
	private static final Log log = LogFactory.getLog(LocalOperate.class);
	private static Charset charset = Charset.forName("UTF-8");
	private static final String META_KEY = "meta";
	private static final String META_JSON_REALKEY = "rk";
	private static final String META_JSON_CURRENTPAGE = "cp";
	private static final String META_JSON_CRC32 = "crc";
	
	public static String JSON_LIST_NEXT = "next";
	public static String LIST_RES_WRITINGFILES = "writingfiles";
	public static String LIST_RES_WRITTENFILES = "writtenfiles";
	private String path;
	
	public LocalOperate(String path) {
	    this.path = path;
    }
	public JSONObject list(String pdisk, String vdisk, String replica,
			int listNum, String marker, boolean readMeta) throws IOException {
		// vdisk dir
		Path p = Paths.get(path, vdisk, replica);
		File replicaDir = p.toFile();
		
		// A null marker becomes "", which every name compares at or above, so all prefix folders
		// are included.
		final String startPrefix = marker == null ? "" : marker;
		// The marker is a prefix-folder name, not a page key. Folders that sort at or after it are
		// kept.
		String[] prefixDirs = replicaDir.list((File dir, String name) -> {
		    return name.compareTo(startPrefix) >= 0;
		});
		
		// File.list returns null when the replica folder is missing or cannot be read.
		if (prefixDirs == null)
			throw new IOException("List page failed, pdisk=" + pdisk + ", vdisk="
					+ vdisk + ", replica=" + replica);
		// Returns null when there are no prefix folders at all, and an object with empty arrays
		// when the folders hold no pages.
		if (prefixDirs.length == 0)
			return null;

		Arrays.sort(prefixDirs);
		JSONArray writingFiles = new JSONArray();
		JSONArray writtenFiles = new JSONArray();
		String nextMarker = "";
		int pageCount = 0;

		// Whole folders are added, so the count can exceed listNum. With listNum 10 and folders of
		// 6 and 7 pages, 13 pages are returned and next names the third folder, if one exists.
		for (int iDir = 0; iDir < prefixDirs.length && pageCount < listNum; ++iDir) {
			File prefixDir = new File(replicaDir, prefixDirs[iDir]);
			String[] pages = prefixDir.list();
			if (pages == null)
				throw new IOException("List page failed, pdisk=" + pdisk
						+ ", vdisk=" + vdisk + ", replica=" + replica);
			// An empty folder adds nothing, but it can still be named as the next marker.
			if (pages.length == 0) {
				// prefixDir is empty
				continue;
			}

			Arrays.sort(pages);

			for (String page : pages) {
				if (readMeta) {
					// writing or written
					File pageFile = new File(prefixDir, page);
					if (isWritting(pageFile))
						writingFiles.put(page);
					else
						writtenFiles.put(page);
				} else
					writtenFiles.put(page);
			}

			pageCount += pages.length;

			// The loop stops as soon as the count reaches listNum, so the marker is set at most
			// once. An empty marker means nothing remains.
			if (pageCount >= listNum && iDir < prefixDirs.length - 1) {
				nextMarker = prefixDirs[iDir + 1];
			}
		}

		JSONObject result = new JSONObject();
		try {
			result.put(JSON_LIST_NEXT, nextMarker);
			result.put(LIST_RES_WRITINGFILES, writingFiles);
			result.put(LIST_RES_WRITTENFILES, writtenFiles);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		return result;
	}
	private static boolean isWritting(File file) throws IOException {
		UserDefinedFileAttributeView udfa = Files.getFileAttributeView(
				file.toPath(), UserDefinedFileAttributeView.class);

		List<String> metaKeys = udfa.list();
		// Only the presence of the attribute matters here. Its value is not read.
		return !(metaKeys.contains(META_KEY));
	}
	@Override
	public long put(String pdisk, String vdiskId, String ecMode, String pageKey,
			String ostorKey, String pageNum, ByteBuffer buffer, long clientCrc)
			throws Exception {
	    File file = getFile(path, vdiskId, ecMode, pageKey);

		CheckedOutputStream out = null;

		try {
			try {
				// The first open throws FileNotFoundException when the parent folders are missing.
				out = new CheckedOutputStream(new FileOutputStream(file),
						new CRC32());
			} catch (FileNotFoundException e) {
				// Creates the folders and opens again. A second failure propagates.
				file.getParentFile().mkdirs();
				out = new CheckedOutputStream(new FileOutputStream(file),
						new CRC32());
			}
			// Length comes from remaining() but copying starts at index 0, so the buffer is
			// expected at position 0.
			writeBufferToStream(buffer, 0, buffer.remaining(), out);
			
			long crc = out.getChecksum().getValue();

			// On a mismatch the file stays on disk without "meta", so a list with readMeta reports
			// it as still writing.
			if (crc != clientCrc) {
				throw new IOException("CRCs from input and output are different.");
			} else {
				writeMeta(file, ostorKey, pageNum, crc);
			}
			// Returns the CRC, unlike KVDiskerOperate's put, which returns a buffer position.
			return crc;
		} finally {
			if (out != null)
				out.close();
		}
	}
	static void writeBufferToStream(ByteBuffer bb, int pageOffset, int len,
			OutputStream out) throws IOException {
		byte[] tmp = new byte[BUF_SIZE];
		assert bb.limit() - pageOffset >= len;
		// After the loop, the position is pageOffset+len.
		bb.position(pageOffset);
		while (len > 0) {
			// For len 20000, the chunks are 8192, 8192 and 3616.
			int lenToGet = Math.min(len, tmp.length);
			bb.get(tmp, 0, lenToGet);
			out.write(tmp, 0, lenToGet);
			len -= lenToGet;
		}
	}
	@Override
	public boolean delete(String pdiskId, String vdiskId, String ecMode, String pageKey)
			throws IOException {
		File file = getFile(path, vdiskId, ecMode, pageKey);
		try {
			Files.delete(file.toPath());
			return true;
		} catch (NoSuchFileException e) {
			// A missing file is logged and reported as false. Other IOExceptions propagate.
			log.error(e + " path:" + file.getAbsolutePath());
			return false;
		}
	}
	
	private File getFile(String path, String vdiskId, String ecMode, String pageKey) {
	    //对于每个(vdisk, ecmode)对，创建三级子目录(二级目录是pageKey的前三位)以分散pages。
        Path p = Paths.get(path, vdiskId, ecMode, pageKey.substring(0, 3), pageKey);
        return p.toFile();
    }
	private static void writeMeta(File file, String ostorKey, String pageNum,
			long crc) throws IOException {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject();
			jsonObject.put(META_JSON_REALKEY, ostorKey);
			jsonObject.put(META_JSON_CURRENTPAGE, pageNum);
			jsonObject.put(META_JSON_CRC32, crc);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		UserDefinedFileAttributeView udfa = Files.getFileAttributeView(
				file.toPath(), UserDefinedFileAttributeView.class);
		// The JSON is stored as UTF-8. Once this attribute exists, list with readMeta reports the
		// page as written.
		udfa.write(META_KEY, charset.encode(jsonObject.toString()));
	}

	/*
	 * Reads a user-defined attribute, retrying up to 10 times; returns null if every attempt fails.
	 */
	private static ByteBuffer readUserDefinedFileAttribute(
			UserDefinedFileAttributeView udfa, String key, File file) {
		int retry = 0;
		while(retry < 10) {
			try {
				int size = udfa.size(key);
				assert size > 0;
				// The buffer is sized to the attribute's reported size.
				ByteBuffer bb = ByteBuffer.allocate(size);
				int readNum = udfa.read(key, bb);
				// A read of 0 bytes counts as a failure and uses one of the ten attempts.
				if(readNum > 0) {
					return bb;
				} else {
					log.error("ERROR:Read metakey " + key + " from file " + file.getAbsolutePath() + " failed. RetryNum:" + retry + ". readNum:" + readNum + ". bytebuffer limit:" + bb.limit());
				}
			} catch (Exception e) {
			    log.error(e.getMessage(), e);
				log.error("IOEXCEPTION:Read metakey " + key + " from file " + file.getAbsolutePath() + " failed. RetryNum:" + retry);
			}
			retry++;
		}
		return null;
	}
	@Override
	public int get(String pdisk, String vdiskId, String ecMode, String pageKey, ByteBuffer buffer, long clientCrc)
			throws IOException {
		File file = getFile(path, vdiskId, ecMode, pageKey);

		try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(file), new CRC32())) {
			// Reads exactly the file's length, so the buffer needs at least that much room.
			readStreamToBuffer(in, buffer, (int) file.length());
			// The position equals the file length only if the buffer started at position 0.
			int readed = buffer.position();
		    if (clientCrc != in.getChecksum().getValue())
    		    throw new IOException("crc error");
		    return readed;
		} catch (FileNotFoundException e) {
			// A missing page surfaces as NoSuchFileException, the same type delete handles.
			throw new NoSuchFileException("File not found: " + file.getAbsolutePath());
		}
	}
	
	static void readStreamToBuffer(InputStream in, ByteBuffer buffer, int len) throws IOException {
        assert buffer.remaining() >= len;
        int totalRead = 0;
        byte[] tmp = new byte[BUF_SIZE];

        while (totalRead < len) {
            // read may return fewer bytes than asked, so the loop continues until len bytes
            // arrive. End of stream comes back as -1 and is caught above.
            int bytesRead = in.read(tmp, 0, Math.min(len - totalRead, BUF_SIZE));
            if (bytesRead == -1) {
                if (totalRead < len) {
                    throw new IOException("Failed to read enough bytes from input stream");
                } else { // Possible for len to be 0
                    assert totalRead == len;
                }
            }
            buffer.put(tmp, 0, bytesRead);
            totalRead += bytesRead;
        }
    }
}
