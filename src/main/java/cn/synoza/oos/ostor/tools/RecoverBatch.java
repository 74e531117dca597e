/*
 * Recovers page files from the raw block device of an ext-family filesystem by matching CRC32
 * checksums. Each input line describes one page, and its expected checksum is read from a JSON
 * fragment stored inside an inode. The 2 GiB region starting at the page's block group is then
 * scanned block by block until a page-sized run of bytes has that checksum, and that run is
 * written to the output folder. main runs three phases in a fixed order: readRecordsFromFile, then
 * either readInodes or findCrcFromInodeTable to fill partition, crc and groupId, then recoverData,
 * which acts only on records whose crc was set. Failed records go to an error file next to the
 * input, and records that do not fit in free space go to an unprocessed file there.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.server.storage.Storage;

import common.util.HexUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class RecoverBatch {
	private static final Log log = LogFactory.getLog(RecoverBatch.class);

	/**
	 * Filesystem geometry that every offset calculation relies on: 4 KiB blocks, 256-byte inodes,
	 * 128 MiB block groups and 512 inode-table blocks per group. One group's inode table is
	 * therefore 2 MiB and holds 8192 inodes.
	 */
	static final int BLOCK_SIZE = 4096;
	static final int INODE_SIZE = 256;
	static final long GROUP_SIZE = 128L * 1024 * 1024;
	static final int INODE_BLOCKS_PER_GROUP = 512;

	/**
	 * A flex group spans 16 block groups, which is 2 GiB or 524288 blocks. The data scan for a
	 * record covers this whole span, starting at the record's own group.
	 */
	static final int FLEX_BLOCK_GROUP_SIZE = 16;
	static final long FLEX_GROUP_SIZE = FLEX_BLOCK_GROUP_SIZE * GROUP_SIZE;
	static final int FLEX_GROUP_BLOCK_COUNT = (int) (FLEX_GROUP_SIZE / BLOCK_SIZE);
	static final int INODE_TABLE_SIZE = INODE_BLOCKS_PER_GROUP * BLOCK_SIZE;
	/**
	 * The scanned span is cached in 16 MiB chunks of 4096 blocks each, so 2 GiB splits into
	 * exactly 128 chunks.
	 */
	static final int BYTE_ARRAY_LENGTH = 16 * 1024 * 1024;				// 16M
	static final int BYTE_ARRAY_BLOCK_COUNT = BYTE_ARRAY_LENGTH / BLOCK_SIZE;

	static final Charset CHARSET = Charset.forName("UTF-8");
	static final String INPUT_FILE_FIELD_SEPARATOR = ",";

	
	/**
	 * Maps a mount point to its device path. Both lookup paths fill it lazily through
	 * findPartition, so df runs once per mount point that succeeds.
	 */
	private static final HashMap<String, String> partitionCache = new HashMap<String, String>();
	
	private final File inputFile;
	
	private final String destFolder;
	private final int numDir;
	
	/**
	 * Both files are placed in the input file's folder. errorWriter stays null until the first
	 * failure and is closed in main's finally block.
	 */
	private final File unprocessedInputFile;
	private final File errorFile;
	private FileWriter errorWriter;
	
	/**
	 * Budget of bytes that may still be written: free space in the destination minus a 1 GiB
	 * reserve. It is set in main before records are read and is lowered once for each queued
	 * record.
	 */
	private static long usableByte;
	
	public static void main(String[] args) {
		log.info("args: " + String.join(" ", args));
		PosixParser parser = new PosixParser();
		HelpFormatter formatter = new HelpFormatter();
		Options options = new Options();
		options.addOption("help", false, "usage.");
		options.addOption("file", true, "recover file.");
		options.addOption("to", true, "recovered file save folder.");
		options.addOption("ls", false, "recover use ls -d ");
		try {
			CommandLine commandLine = parser.parse(options, args);
			boolean help = commandLine.hasOption("help");
			String filePath = commandLine.getOptionValue("file");
			String destFolder = commandLine.getOptionValue("to");

			if (help) {
				formatter.printHelp("RecoverBatch.sh", options);
				return;
			} else if (StringUtils.isEmpty(filePath)) {
				System.out.println("Missing parameter 'file'");
				return;
			} else if (StringUtils.isEmpty(destFolder)) {
				System.out.println("Missing parameter 'to'");
				return;
			}

			File inputFile = new File(filePath);
			if (!inputFile.exists()) {
				System.out.println("File not exist. path: " + inputFile.getAbsolutePath());
				return;
			}

			// The run stops here unless the destination path begins with "/var".
			if(!destFolder.startsWith("/var")){
				log.error("please check output folder!!");
				return;
			}

			File destFile = new File(destFolder);
			if (!destFile.exists()) {
				boolean ret = destFile.mkdirs();
				if (!ret) {
					System.out.println("Create folder fail. path: " + destFile.getAbsolutePath());
					return;
				}
			}
			// For example, 5 GiB usable gives a 4 GiB budget. Anything under 1 GiB clamps to 0,
			// and then every record goes to the unprocessed file.
			usableByte = Math.max(0, destFile.getUsableSpace() - 1024 * 1024 * 1024); //reserve 1g

			log.info("file: " + inputFile.getAbsolutePath());
			log.info("to: " + destFile.getAbsolutePath());

			// numDir is read before either lookup path runs. A missing OOS_HOME, file or key
			// throws and ends the run in the generic catch below.
			int numDir = getNumDir();
			RecoverBatch recoverBatch = new RecoverBatch(inputFile, destFolder, numDir);
			try {
				log.info("Begin read input file. ");
				List<RecoverRecord> records = recoverBatch.readRecordsFromFile();
				log.info("Read input file success. total: " + records.size());
				log.info("Begin find crc from inode.");

				int crcSuccess = 0;
				// With -ls, each record is looked up through its own debugfs ls -d and imap calls.
				// Without it, every inode table of each partition is scanned in bulk. Either way
				// partition, groupId and crc are set, and recoverData needs all three.
				boolean useLsd = commandLine.hasOption("ls");
				if(useLsd){
					crcSuccess= recoverBatch.readInodes(records);
				} else{
					crcSuccess = recoverBatch.findCrcFromInodeTable(records);
				}
				log.info("Find crc finish. success: " + crcSuccess);
				
				log.info("Begin recover data.");
				int dataSuccess = recoverBatch.recoverData(records);
				log.info("Recover data finish. success: " + dataSuccess);
			} finally {
				try {
					if (recoverBatch.errorWriter != null) {
						recoverBatch.errorWriter.close();
					}
				} catch (IOException e) {
					log.error("Close error writer fail. ", e);
				}
			}
		} catch (ParseException e1) {
			log.error("Decode command fail.", e1);
			formatter.printHelp("RecoverBatch.sh", options);
		} catch (Exception e) {
			log.error("run fail.", e);
		}
		log.info("done.");
	}

	public RecoverBatch(File inputFile, String destFolder, int numDir) {
		this.inputFile = inputFile;
		// A separator is appended only when the parent path does not already end with one, as the
		// root "/" does. The millisecond timestamp gives the unprocessed and error files of each
		// run distinct names.
		String dir = inputFile.getAbsoluteFile().getParent() + (inputFile.getAbsoluteFile().getParent().endsWith(File.separator) ? "" : File.separator);
		long now = System.currentTimeMillis();
		unprocessedInputFile = new File(dir + "unprocessed_" + now);
		errorFile = new File(dir + "error_" + inputFile.getName() + "_" + now);
		
		this.destFolder = destFolder;
		this.numDir = numDir;
	}



	/**
	 * Load records from file.
	 */
	public List<RecoverRecord> readRecordsFromFile() throws IOException {
		List<RecoverRecord> records = new LinkedList<RecoverRecord>();
		// The unprocessed file is created even when every record fits, in which case it stays
		// empty.
		try (FileReader fileReader = new FileReader(inputFile);
			BufferedReader reader = new BufferedReader(fileReader);	
			FileWriter unprocessed = new FileWriter(unprocessedInputFile)) {
			
			int lineNo = 0;
			while(true) {
				String line = reader.readLine();
				// lineNo is counted from 1, including the final null read. It becomes the last
				// sort key in recoverData and readInodes.
				lineNo++;
				log.info("read line. lineNo: " + lineNo + " line: " + line);
				if (line == null) {
					log.info("reach end");
					break;
				} 
				if (StringUtils.isBlank(line)) {
					log.info("Ignore blank line. lineNo: " + lineNo);
					continue;
				}

				// The constructor throws a RuntimeException for a short line or a non-numeric
				// number field. Only IOException is caught below, so one bad line aborts reading
				// and reaches main's generic catch.
				RecoverRecord record = new RecoverRecord(lineNo, line);
				log.info("load record: " + record);
				// 筛选出已经完成恢复的page
				String fileName= destFolder+ File.separator+ record.getFileName();
				File outFile = new File(fileName);
				// A page counts as done only if its output file already holds exactly pageSize
				// bytes. A shorter leftover file is queued again and overwritten, and skipped
				// pages use none of the budget.
				if(outFile.isFile() && outFile.exists() && outFile.length() == record.pageSize){
					log.info("fileName : "+ fileName + " has been recovered success!");
					continue;
				}

				// Once the budget drops to 0 or below it never rises, so every later line is also
				// diverted. For example, with a budget of 10 MiB and 4 MiB pages, the first two
				// are kept (6 MiB, then 2 MiB left) and the third onward are diverted.
				usableByte -= record.pageSize;
				if(usableByte > 0) {
					records.add(record);
				} else {
					unprocessed.write(line);
					unprocessed.write(System.lineSeparator());
					unprocessed.flush();
				}
			}
		} catch (IOException e) {
			throw new IOException("Decode input file fail. ", e);
		}
		log.info("Read input finish. total: " + records.size());
		return records;
	}

	/**
	 * Recover data.
	 */
	private int recoverData(List<RecoverRecord> records) {
		// Records are ordered by mount point, then group, then line number. Line numbers are
		// unique, so no two records compare equal and the set drops none. The order puts each
		// device and group's records next to each other, so each 2 GiB region is loaded once per
		// batch.
		TreeSet<RecoverRecord> sortedRecords = new TreeSet<RecoverRecord>(new Comparator<RecoverRecord>() {
			@Override
			public int compare(RecoverRecord o1, RecoverRecord o2) {
				int ret = o1.mountPoint.compareTo(o2.mountPoint);
				if (ret == 0) {
					ret = o1.groupId - o2.groupId;
					if (ret == 0) {
						ret = o1.lineNo - o2.lineNo;
					}
				}
				return ret;
			}
		});
		sortedRecords.addAll(records);

		int successCount = 0;
		String currentPartition = null;
		int currentGroupId = -1;
		List<RecoverRecord> sameGroupRecords = new LinkedList<RecoverRecord>();
		for (RecoverRecord record : sortedRecords) {
			// Records whose crc lookup did not succeed are left out of every batch.
			if (record.crc == null) {
				continue;
			}
			// A change of partition or group flushes the batch collected so far. currentPartition
			// starts as null, so the first record always opens a batch, and the final batch is
			// flushed after the loop.
			if (!record.partition.equals(currentPartition) || (currentGroupId != record.groupId)) {
				// find another group.
				if (!sameGroupRecords.isEmpty()) {
					successCount += recoverGroupRecords(currentPartition, currentGroupId, sameGroupRecords);
					sameGroupRecords = new LinkedList<RecoverRecord>();
				}
				currentPartition = record.partition;
				currentGroupId = record.groupId;
			}
			sameGroupRecords.add(record);
		}
		if (!sameGroupRecords.isEmpty()) {
			successCount += recoverGroupRecords(currentPartition, currentGroupId, sameGroupRecords);
		}

		return successCount;
	}

	private int recoverGroupRecords(String partition, int groupId, List<RecoverRecord> sameGroupRecords) {
		// groupId is widened by the long GROUP_SIZE, so the product does not overflow. For
		// example, group 3 starts at 3 × 128 MiB = 384 MiB.
		long devOffset = groupId * GROUP_SIZE;
		int successCount = 0;
		try (	FileInputStream fin = new FileInputStream(new File(partition));
				FileChannel fc = fin.getChannel();){
			// The chunk cache lives only for this batch, so the memory it loads is released before
			// the next group is scanned.
			FlexGroupData groupData = new FlexGroupData(fc, devOffset, FLEX_GROUP_SIZE, BYTE_ARRAY_LENGTH);
			for (RecoverRecord record : sameGroupRecords) {
				log.info("Recover data for: " + record);
				boolean isFind = false;
				try {
					// page file
					int pageBlockCount = (record.pageSize / BLOCK_SIZE);
					if (record.pageSize % BLOCK_SIZE != 0) {
						pageBlockCount++;
					}

					// find crc
					for (int i = 0; i + pageBlockCount <= FLEX_GROUP_BLOCK_COUNT; i++) {
						ArrayList<ByteBuffer> pageDatas = createBuffers(record.pageSize, pageBlockCount, groupData, i);
						// computCrc reads duplicates of the buffers, so pageDatas keep their
						// positions for writePageData below.
						long crcComput = computCrc(pageDatas);
						if (crcComput != record.crc) {
							continue;
						}
						// find crc success
						log.info("Find crc success! pos: " + i + " offset: " + (BLOCK_SIZE * (long)i));

						// created file to output file.
						String fileName= destFolder+ File.separator+ record.getFileName();
						// A record is counted only after its write returns. A write failure falls
						// to the catch below and is logged as a failed record.
						writePageData(fileName, pageDatas, record.pageSize);
						isFind = true;
						successCount++;
						break;
					}
					if (!isFind) {
						writeErrorLog("Recover fail! crc not found. ", record, null);
					} else {
						log.info("Recover success. " + record);
					}
				} catch (Exception e) {
					// Any failure for one record, including a chunk read, is logged, and the loop
					// moves on to the next record in the batch.
					writeErrorLog("Recover data fail. ", record, e);
				}
			}
		} catch (IOException e) {
			// This catch is reached when the device cannot be opened, and it marks every record of
			// the batch as failed.
			log.error("Recover group fail. partition: " + partition + " groupId: " + groupId, e);
			for (RecoverRecord record : sameGroupRecords) {
				writeErrorLog("Recover group fail. partition: " + partition + " groupId: " + groupId + " " + e.getMessage(), record, null);
			}
		}
		return successCount;
	}

	/**
	 * Find records' crc from inode table.
	 */
	private int findCrcFromInodeTable(List<RecoverRecord> records) {
		// find records' partition. 
		// group records by partition
		TreeMap<String, HashMap<PageKey, RecoverRecord>> partitionRecords = new TreeMap<>();	// partition -> record
		// A record whose partition lookup fails is logged and kept out of every map, so it never
		// gets a crc.
		for (RecoverRecord record : records) {
			try {
				String partition = findPartition(record);
				record.partition = partition;

				HashMap<PageKey, RecoverRecord> devRecords = partitionRecords.get(partition);
				if (devRecords == null) {
					devRecords = new HashMap<>();
					partitionRecords.put(partition, devRecords);
				}
				// If two records share a key and page number, the later one replaces the earlier
				// one in this map.
				devRecords.put(new PageKey(record.getOstorKey(), record.pageNum), record);
			} catch (IOException e) {
				writeErrorLog("Find partition fail. ", record, e);
			}
		}


		Iterator<Map.Entry<String, HashMap<PageKey, RecoverRecord>>> it = partitionRecords.entrySet().iterator();
		int successCount = 0;
		while (it.hasNext()) {
			Map.Entry<String, HashMap<PageKey, RecoverRecord>> entry = it.next();
			String partition = entry.getKey();
			HashMap<PageKey, RecoverRecord> devRecords = entry.getValue();

			try {
				// Matched records are removed from devRecords during the scan, so whatever remains
				// afterwards was not found in any inode table.
				LinkedList<InodeTable> tables = readInodeTable(partition);
				successCount += findCrcFromInodeTable(partition, tables, devRecords);
				
				// write to error log
				for (RecoverRecord record : devRecords.values()) {
					writeErrorLog("Find inode fail.", record, null);
				}
			} catch (IOException e) {
				// A failure to read stats or the device marks every remaining record of this
				// partition.
				log.error("Find inode fail. partition: " + partition, e);
				for (RecoverRecord record : devRecords.values()) {
					writeErrorLog("Find inode fail. " + e.getMessage(), record, null);
				}
			}
		}
		return successCount;
	}

	/**
	 * Find record's crc from inode table.
	 */
	private int findCrcFromInodeTable(String dev, LinkedList<InodeTable> tables, HashMap<PageKey, RecoverRecord> records) throws IOException {
		int successCount = 0;
		// One direct 2 MiB buffer is reused for every table: it is cleared, filled by a positional
		// read, and flipped before the inodes are sliced out of it.
		ByteBuffer buffer = ByteBuffer.allocateDirect(INODE_TABLE_SIZE);
		byte[] inodeData = new byte[INODE_SIZE];
		log.info("Begin find crcs from inode table. dev: " + dev);
		try (	FileInputStream fin = new FileInputStream(new File(dev));
				FileChannel fc = fin.getChannel();) {
			for (InodeTable table : tables) {
				buffer.clear();
				long position = table.blockId * BLOCK_SIZE;
				readFully(fc, position, buffer);
				buffer.flip();
				// This works out to 4096 × 512 / 256 = 8192 inodes per table, each read as the
				// next sequential 256-byte slice.
				int inodeCount = BLOCK_SIZE * INODE_BLOCKS_PER_GROUP / INODE_SIZE;
				for (int i = 0; i < inodeCount; i++) {
					buffer.get(inodeData);
					// The last {…} in the raw inode bytes is taken as the metadata JSON. Inodes
					// without such a pair, or with the last } before the last {, are skipped.
					String content = new String(inodeData, CHARSET);
					int from = content.lastIndexOf("{");
					int to = content.lastIndexOf("}");
					if ((from < 0) || (to < 0) || (from >= to)) {
						continue;
					}
					String jsonStr = content.substring(from, to + 1);
					// JSON syntax errors, missing "rk", "cp" or "crc" keys, and non-numeric "cp"
					// values are all swallowed, and the scan moves to the next inode.
					try {
						JSONObject json = new JSONObject(jsonStr);
						String ostorKey = json.getString("rk");
						int pageNum = Integer.parseInt(json.getString("cp"));
						// Removing the record makes each record match at most once, and it lets
						// the emptiness checks end the scan early.
						RecoverRecord record = records.remove(new PageKey(ostorKey, pageNum));
						if (record != null) {
							long crc = json.getLong("crc");
							record.crc = crc;
							// The group is derived from where the inode table lies on disk. For
							// example, blockId 65536 gives 65536 × 4096 = 268435456 bytes, and
							// dividing by 134217728 gives group 2.
							record.groupId = (int)((table.blockId * BLOCK_SIZE) / GROUP_SIZE);
							log.info("Find new record from inode table. " + table + " " + record);
							successCount++;
						}
						if (records.isEmpty()) {
							// Find all records' crc.
							return successCount;
						}
					} catch (Exception e) {
					}
				}
				if (records.isEmpty()) {
					// Find all records' crc.
					return successCount;
				}
			}
		}
		return successCount;
	}

	/**
	 * Read inode tables.
	 */
	private LinkedList<InodeTable> readInodeTable(String partition) throws IOException {
		//	Group 1: block bitmap at 16408, inode bitmap at 16409, inode 	table at 16410
		String command = "debugfs -R \"stats\" " + partition + " > tmp_disk_stats.txt";
		log.info("begin execute command: " + command);
		String[] cmd = {"/bin/bash", "-c", command};
		String response = doLinuxComandAndGetMsg(cmd);
		log.info("command: " + command + " response: " + response);
		if (response == null) {
			throw new IOException("Read fs stats fail. " + command);
		}

		File file = new File("tmp_disk_stats.txt");
		try (InputStream input = new FileInputStream(file)) {
			// The single-argument toString decodes the file with the platform default charset.
			response = IOUtils.toString(input);
		} catch (IOException e) {
			throw new IOException("Read disk stats from file fail. path: " + file.getAbsolutePath());
		}
		log.info("Read respone success");

		LinkedList<InodeTable> tables = decodeGroupsInfo(response);
		log.info("Read inode tables success. total: " + tables.size());
		return tables;
	}

	/**
	 * Decode inode tables from debugfs stats.
	 */
	private LinkedList<InodeTable> decodeGroupsInfo(String response) {
		// Group 1: block bitmap at 16408, inode bitmap at 16409, inode table at 16410
		String regex = "Group[\\s]+(\\d+): block bitmap at (\\d+), inode bitmap at (\\d+), inode table at (\\d+)";
		Pattern r = Pattern.compile(regex);
		Matcher matcher = r.matcher(response);
		LinkedList<InodeTable> tables = new LinkedList<>();
		while (matcher.find()) {
			int groupId = Integer.parseInt(matcher.group(1));
			long inodeTableBlock = Long.parseLong(matcher.group(4));
			InodeTable inodeTable = new InodeTable(groupId, inodeTableBlock);
			log.info("Find inode table. " + inodeTable);
			tables.add(inodeTable);
		}
		return tables;
	}

	private int readInodes(List<RecoverRecord> records){
		// Records are sorted by mount point, then line number, so the partition cache is hit after
		// the first record of each device. Each record then goes through four steps in order:
		// partition, inode via ls -d, location via imap, and crc from the inode body. Any failing
		// step logs the record and leaves its crc null.
		TreeSet<RecoverRecord> sortedRecords = new TreeSet<RecoverRecord>(new Comparator<RecoverRecord>() {
			@Override
			public int compare(RecoverRecord o1, RecoverRecord o2) {
				int ret = o1.mountPoint.compareTo(o2.mountPoint);
				if (ret == 0) {
					ret = o1.lineNo - o2.lineNo;
				}
				return ret;
			}
		});
		sortedRecords.addAll(records);
		int successCount = 0;
		for (RecoverRecord record : sortedRecords) {
			try {
				// find partition
				String partition = findPartition(record);
				record.partition = partition;

				// find inode
				long inode = findInode(record);
				record.inode = inode;
				// find inode position
				findInodePosition(record);
				// read inode body
				long crc = readCrcFromInodeBody(record);
				record.crc = crc;
				successCount++;
			} catch (Exception e) {
				writeErrorLog("Find inode fail. ", record, e);
			}
		}
		return successCount;
	}


	/**
	 * Find record's partition.
	 */
	private String findPartition(RecoverRecord record) throws IOException {
		// A failed lookup throws before anything is cached, so df runs again for the next record
		// with the same mount point.
		String mountPoint = record.mountPoint;
		String partition = partitionCache.get(mountPoint);
		if (partition == null) {
			partition = findPartition(mountPoint);
			partitionCache.put(mountPoint, partition);
		}
		return partition;
	}

	/**
	 * Find mount point's partition.
	 */
	private String findPartition(String mountPoint) throws IOException {
		// run df -h /var/lib/ostor/data/disk1/disk1
		String dfCommand = "df -h " + shellQuote(mountPoint);
		String[] cmd = {"/bin/bash", "-c", dfCommand};
		String response = doLinuxComandAndGetMsg(cmd);
		log.info("command: " + dfCommand + " response: " + response);
		if (response == null) {
			throw new IOException("findPartition error! execute df command fail. " + dfCommand);
		}

		// /dev/sdd1        93G   19G   74G  21% /var/lib/ostor/data/disk1/disk1
		return decodePartitionFromResponse(response, mountPoint);
	}

	/**
	 * Decode partition from df -h response. 
	 */
	private String decodePartitionFromResponse(String response, String mountPoint) throws IOException {
		// The first /dev/ name made of lowercase letters followed by 1 at a word boundary is
		// returned. For example, "/dev/sdd1  93G …" gives "/dev/sdd1", while "/dev/sdd12" does not
		// match.
		String pattern = "/dev/([a-z]+)1\\b";
		Pattern r = Pattern.compile(pattern);
		Matcher matcher = r.matcher(response);
		if (matcher.find()) {
			String partition = "/dev/" + matcher.group(1) + "1";
			log.info("find partition success. mountPoint: " + mountPoint + " partition: " + partition);
			return partition;
		}
		throw new IOException("partition not found. " + response + " mountPoint: " + mountPoint);
	}

	/**
	 * Find crc from inode.
	 */
	private long readCrcFromInodeBody(RecoverRecord record) throws IOException {
		// Reads the 256 bytes at block × 4096 + offset. For example, block 16411 with offset 0x100
		// gives 67219456 + 256 = 67219712.
		byte[] inodeContent = new byte[INODE_SIZE];
		try (	FileInputStream fin = new FileInputStream(new File(record.partition));
				FileChannel fc = fin.getChannel();) {
			long position = (record.inodeBlockId * BLOCK_SIZE) + record.inodeBlockOffset;
			readFully(fc, position, ByteBuffer.wrap(inodeContent));

			String content = new String(inodeContent, Charset.forName("UTF-8"));
			int from = content.lastIndexOf("{");
			int to = content.lastIndexOf("}");
			if ((from < 0) || (to < 0) || (from >= to)) {
				log.info("invalid inode body. from: " + from + " to:" + to + "content: " + content);
				throw new IOException("invalid inode body");
			}
			String jsonStr = content.substring(from, to + 1);
			log.info("Meta in inode: " + jsonStr);
			JSONObject json = new JSONObject(jsonStr);
			String ostorKey = json.getString("rk");
			String pageNum = json.getString("cp");
			long crc = json.getLong("crc");
			// The inode's "rk" and "cp" must equal this record's key and page number, where cp is
			// compared as a string. This rejects an inode that belongs to another page.
			if (!record.getOstorKey().equals(ostorKey) || !String.valueOf(record.pageNum).equals(pageNum)) {
				throw new IOException("ostorKey or pageNum not match." + jsonStr);
			}
			log.info("find crc from inode body success. crc: " + crc);
			return crc;
		} catch (IOException | JSONException e) {
			// JSON parse errors and read errors are both rethrown as an IOException, which
			// readInodes logs.
			throw new IOException("Read inode content fail.", e);
		}
	}

	/**
	 * Find inode position
	 */
	private void findInodePosition(RecoverRecord record) throws IOException {
		// run debugfs -R "imap <inode>" <partition>
		String debugfsCommand = "debugfs -R \"imap <" + record.inode + ">\" " + record.partition;
		String[] cmd = {"/bin/bash", "-c", debugfsCommand};
		String response = doLinuxComandAndGetMsg(cmd);
		log.info("debugfsCommand: " + debugfsCommand + " response: " + response);
		if (response == null) {
			throw new IOException("findInodePosition error ! execute imap command fail. " + debugfsCommand);
		}

		// On success this sets groupId, inodeBlockId and inodeBlockOffset on the record; otherwise
		// it throws.
		decodeInodePositionFromResponse(response, record);
	}

	/**
	 * Find inode
	 */
	private long findInode(RecoverRecord record) throws IOException {
		String folder = getPageFolder(record);
		// run debugfs -R "ls -d <page folder>" <partition>
		String debugfsCommand = "debugfs -R " + shellQuote("ls -d " + folder) + " " + record.partition;
		String[] cmd = {"/bin/bash", "-c", debugfsCommand};
		String response = doLinuxComandAndGetMsg(cmd);
		log.info("debugfsCommand: " + debugfsCommand + " response: " + response);
		if (response == null) {
			throw new IOException("findInode error! execute command fail. " + debugfsCommand);
		}

		return decodeInodeFromResponse(response, record);
	}
	
	public String getPageFolder(RecoverRecord record) {
		String dirName;
		// With numDir 0 the folder is the first three hex characters of the page key. Otherwise
		// the sign bit of the hash is cleared so the remainder is non-negative: hash −5 masks to
		// 2147483643, and with numDir 10 that gives folder "3".
		if (numDir == 0) {
			dirName = record.getPageKey().substring(0, 3);
		} else {
			int hash = record.getPageKey().hashCode();
			dirName = String.valueOf((hash & Integer.MAX_VALUE) % numDir);
		}
		// The path is relative to the root of the filesystem that debugfs opens.
		return "data/" + record.vdisk + "/" + record.replicaMode + "/" + dirName;
	}

	/**
	 * Decode inode from ls -d response. 
	 */
	private long decodeInodeFromResponse(String response, RecoverRecord record) throws IOException {
		String pageKey = record.getPageKey();
		// The page key is hex, so it matches literally in the pattern. "." does not cross line
		// breaks, so the inode number and the key must sit on the same line of the listing, and
		// the first such line wins.
		String pattern = "<(\\d+)> .+? " + pageKey;
		Pattern r = Pattern.compile(pattern);
		Matcher matcher = r.matcher(response);
		if (matcher.find()) {
			String code = matcher.group(1);
			long inode = Long.parseLong(code);
			log.info("find inode success. inode: " + inode + " pageKey: " + pageKey);
			return inode;
		}
		throw new IOException("inode not found. " + response + " pageKey: " + pageKey);
	}

	/**
	 * Decode inode position from imap response.
	 */
	private void decodeInodePositionFromResponse(String response, RecoverRecord record) throws IOException {
		String pageKey = record.getPageKey();
		//    Inode 12 is part of block group 1
		//         located at block 16411, offset 0x0000
		String pattern = "Inode " + record.inode + " is part of block group (\\d+)[\\s]*?located at block (.+), offset 0x(.+)";
		Pattern r = Pattern.compile(pattern);
		Matcher matcher = r.matcher(response);
		if (matcher.find()) {
			String code = matcher.group(1);
			int groupId = Integer.parseInt(code);
			long inodeBlockId = Long.parseLong(matcher.group(2));
			int inodeBlockOffset = Integer.parseInt(matcher.group(3), 16);
			record.groupId = groupId;
			record.inodeBlockId = inodeBlockId;
			record.inodeBlockOffset = inodeBlockOffset;
			log.info("find inode position success. inode: " + record.inode + " groupId: " + groupId + " inodeBlockId: " + inodeBlockId + " inodeBlockOffset: " + inodeBlockOffset);
			return;
		}
		throw new IOException("inode position not found. " + response + " pageKey: " + pageKey);
	}

	/**
	 * Write buffer to file.
	 */
	private static int writePageData(String fileName, ArrayList<ByteBuffer> pageDatas, int pageSize) throws IOException {
		File retFile = new File(fileName);

		int writed = 0;
		// FileOutputStream truncates any existing file. Duplicates are written so that the
		// caller's buffers keep their positions.
		try (FileOutputStream fos = new FileOutputStream(retFile);
				FileChannel fc = fos.getChannel();) {
			for (ByteBuffer buffer : pageDatas) {
				writed += writeFully(fc, buffer.duplicate());
			}
		}
		if (writed != pageSize) {
			throw new IOException("Write fail. path: " + retFile.getAbsolutePath() + " writed:" + writed + " pageSize: " + pageSize + " buffers: " + pageDatas);
		}
		log.info("File write success to: " + retFile.getAbsolutePath() + " len: " + writed);
		return writed;
	}

	private static ArrayList<ByteBuffer> createBuffers(int pageSize, int pageBlockCount, FlexGroupData groupData, int startPos) throws IOException {
		// startPos and endPos are block indexes. Dividing by 4096 gives the chunk because each 16
		// MiB chunk holds 4096 blocks, and (index % 4096) × 4096 is the byte offset inside that
		// chunk. Limits are set by pageSize, so bytes past the page's end in its last block are
		// left out of the CRC and the output. At most two views are built.
		int endPos = startPos + pageBlockCount - 1;
		ArrayList<ByteBuffer> pageDatas = new ArrayList<>();

		int startGroup = startPos / BLOCK_SIZE;
		int endGroup = endPos / BLOCK_SIZE;
		if (startGroup == endGroup) {
			ByteBuffer pageData = groupData.getData(startGroup).duplicate();
			pageData.position((startPos % BLOCK_SIZE) * BLOCK_SIZE);
			pageData.limit(pageData.position() + pageSize);
			pageDatas.add(pageData);
		} else {
			// group 0
			int count0 = ((startGroup + 1) * BLOCK_SIZE) - startPos;
			int length0 = count0 * BLOCK_SIZE;
			ByteBuffer page0Data = groupData.getData(startGroup).duplicate();
			page0Data.position((startPos % BLOCK_SIZE) * BLOCK_SIZE);
			page0Data.limit(page0Data.position() + length0);
			pageDatas.add(page0Data);

			// group 1
			int length1 = pageSize - length0;
			ByteBuffer page1Data = groupData.getData(endGroup).duplicate();
			page1Data.position(0);
			page1Data.limit(length1);
			pageDatas.add(page1Data);
		}
		return pageDatas;
	}
	/**
	 * long position, read buffer.remaining() bytes data.
	 */
	public static int readFully(FileChannel fc, long position, ByteBuffer buffer) throws IOException {
		// Positional reads leave the channel's own position unchanged. The loop repeats until the
		// buffer is full, and reaching end of file first, such as past the end of the device,
		// raises the exception below.
		int totalRead = 0;
		int needRead = buffer.remaining();
		while(buffer.hasRemaining()) {
			int len = fc.read(buffer, position + totalRead);
			if(len == -1)
				break;
			totalRead += len;
		}
		if(needRead != totalRead) {
			throw new IOException("Read fail. need read: " + needRead + ", but read: " + totalRead);
		}
		return totalRead;
	}

	/**
	 * Write buffer to file channel.
	 */
	public static int writeFully(FileChannel fc, ByteBuffer buffer) throws IOException {
		// Relative writes advance the channel's position, so successive buffers are appended one
		// after another.
		int writed = 0;
		while(buffer.hasRemaining()) {
			writed += fc.write(buffer);
		}
		return writed;
	}

	/**
	 * CRC32.update consumes the buffer, advancing its position to its limit, so this overload
	 * leaves the buffer passed in drained.
	 */
	public static long computCrc(ByteBuffer data) {
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		return crc32.getValue();
	}

	public static long computCrc(List<ByteBuffer> datas) {
		CRC32 crc32 = new CRC32();
		for (ByteBuffer data : datas) {
			// A duplicate is updated in each buffer's place, so the caller's positions and limits
			// survive for the later write.
			crc32.update(data.duplicate());
		}
		return crc32.getValue();
	}

	/**
	 * Cached data of one flex group on the device.
	 * 
	 * The flex group is split into byte arrays of equal size,
	 * each one is read from the device on first access.
	 */
	static class FlexGroupData {
		private final FileChannel fc;
		private final long devOffset;
		/**
		 * A slot stays null until its chunk is first requested. Valid ids run from 0 to count − 1.
		 */
		private final ByteBuffer[] datas;
		private final int byteArrayLength;

		public FlexGroupData(FileChannel fc, long devOffset, long totalLength, int byteArrayLength) {
			this.fc = fc;
			this.devOffset = devOffset;
			this.byteArrayLength = byteArrayLength;
			// For example, 2 GiB split into 16 MiB chunks gives 128 slots. A length that does not
			// divide evenly is rejected.
			if (totalLength % byteArrayLength != 0) {
				throw new IllegalArgumentException("invalid length.");
			}
			int count = (int)(totalLength / byteArrayLength);
			datas = new ByteBuffer[count];
		}

		/**
		 * The same cached buffer is returned on every call, so callers must duplicate it before
		 * changing its position or limit, as createBuffers does. A scan that covers the whole span
		 * loads all 128 chunks, which is 2 GiB of direct memory.
		 */
		public ByteBuffer getData(int id) throws IOException {
			ByteBuffer data = datas[id];
			if (data == null) {
				ByteBuffer newData = ByteBuffer.allocateDirect(byteArrayLength);
				int len = readData(id, newData);
				// A chunk whose read fails is not stored, so the next call tries to read it again.
				if (len != byteArrayLength) {
					throw new IOException("error readed:" + len);
				}
				datas[id] = newData;
				return newData;
			}
			return data;
		}

		private int readData(int id, ByteBuffer buf) throws IOException {
			// The offset is widened to long before multiplying. For example, group 2 with id 3
			// reads from 256 MiB + 48 MiB = 304 MiB.
			long offset = devOffset + ((long)id * byteArrayLength);
			return readFully(fc, offset, buf);
		}
	}

	static class RecoverRecord {
		int lineNo;

		String bucket;
		String objectName;
		String replicaMode;
		int pageSize;
		int vdisk;
		String storageId;
		int pageNum;
		int replicaNo;
		String hostName;
		String mountPoint;
		String pdiskId;

		/**
		 * These fields are filled in by the lookup phase. inode stays −1 until it is found, and a
		 * null crc means the checksum is unknown, in which case recoverData skips the record.
		 */
		String partition;
		long inode = -1;
		int groupId;
		long inodeBlockId;
		int inodeBlockOffset;
		Long crc;

		public RecoverRecord(int lineNo, String line) {
			// split drops trailing empty strings, so a line that ends in empty fields counts fewer
			// than 11 fields and is rejected. Fields past the eleventh are ignored.
			String[] fields = line.split(INPUT_FILE_FIELD_SEPARATOR);
			if (fields.length < 11) {
				throw new RuntimeException("Invalid line. " + line);
			}

			this.lineNo = lineNo;

			bucket = fields[0];
			objectName = fields[1];
			replicaMode = fields[2];
			pageSize = Integer.parseInt(fields[3]);
			vdisk = Integer.parseInt(fields[4]);
			storageId = fields[5];
			pageNum = Integer.parseInt(fields[6]);
			replicaNo = Integer.parseInt(fields[7]);
			hostName = fields[8];
			mountPoint = fields[9];
			pdiskId = fields[10];
		}
		/**
		 * The eleven fields are rebuilt in input order. Because the constructor ignores extra
		 * fields, a line in the error file can be parsed back as a record.
		 */
		public String toInputFormatString() {
			return StringUtils.join(new String[] {bucket, objectName, replicaMode, String.valueOf(pageSize), String.valueOf(vdisk), storageId, String.valueOf(pageNum),
					String.valueOf(replicaNo), hostName, mountPoint, pdiskId}, INPUT_FILE_FIELD_SEPARATOR);
		}		
		public String getOstorKey() {
			return Storage.getStorageId(storageId);
		}

		/**
		 * The same name serves both the already-recovered check and the output file.
		 */
		public String getFileName() {
			return getOstorKey() + "_" + pageNum + "_" + replicaNo;
		}

		/**
		 * Returns the hex form of either the route page key bytes or their shaDigest, chosen by
		 * use64BKey for the version taken from storageId.
		 */
		public String getPageKey() {
			String version = Storage.getVersion(storageId);
			boolean use64BKey = Storage.use64BKey(version);
			byte[] pageKey24B = Route.getPageKey(getOstorKey(), pageNum);
			byte[] pageKey64B = Route.shaDigest(pageKey24B, 0, pageKey24B.length);
			if (use64BKey) {
				return HexUtils.toHexString(pageKey64B);
			}
			return HexUtils.toHexString(pageKey24B);
		}

		@Override
		public String toString() {
			return "RecoverRecord [lineNo=" + lineNo + ", bucket=" + bucket + ", objectName=" + objectName + ", replicaMode=" + replicaMode
					+ ", pageSize=" + pageSize + ", vdisk=" + vdisk + ", storageId=" + storageId + ", pageNum=" + pageNum + ", replicaNo=" + replicaNo
					+ ", hostName=" + hostName + ", mountPoint=" + mountPoint + ", pdiskId=" + pdiskId + ", partition=" + partition + ", inode=" + inode
					+ ", groupId=" + groupId + ", inodeBlockId=" + inodeBlockId + ", inodeBlockOffset=" + inodeBlockOffset + ", crc=" + crc + "]";
		}
	}

	/**
	 * Quote a value as a single bash word.
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the quoted word, adds an escaped quote and reopens the word.
		// For example, a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	/**
	 * All of stdout is read before the process is waited on. Exit code 0 returns stdout, which may
	 * be empty. A non-zero exit logs stderr and returns null, and so does a failure to start or
	 * read. An interrupt repeats the loop and runs the whole command again in a new process.
	 * cmd[2] is logged, so callers pass the three-element bash -c form.
	 */
	public static String doLinuxComandAndGetMsg(String[] cmd) {
		ProcessBuilder p = new ProcessBuilder(cmd);
		while (true) {
			try {
				Process pro = p.start();
				String out;
				try (InputStream in = pro.getInputStream()) {
					out = IOUtils.toString(in, "UTF-8");
				}
				pro.waitFor();
				if (pro.exitValue() == 0) {
					log.info("Execute cmd \"" + cmd[2] + "\" successfully");
					return out;
				} else {
					try (InputStream in = pro.getErrorStream()) {
						String s = IOUtils.toString(in);
						log.warn("Execute cmd \"" + cmd[2] + "\" failed. ReturnCode is:" + pro.exitValue() + ". Error Message is:" + s);
					}
					return null;
				}
			} catch (IOException e) {
				log.warn("Execute cmd \"" + cmd[2] + "\" failed. " + e.getMessage(), e);
				return null;
			} catch (InterruptedException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	
	/**
	 * The value comes from the numDir key of a properties file under OOS_HOME, and 0 is allowed. A
	 * missing key makes parseInt throw NumberFormatException, and a negative value throws
	 * IllegalArgumentException; neither is wrapped by the catch below.
	 */
	private static int getNumDir() throws IOException {
		String basePath = System.getenv("OOS_HOME");
		if (basePath == null) {
			throw new IOException("env OOS_HOME is not set.");
		}
		try {
			Properties properties = new Properties();
			String filename = basePath + "/conf/ostor/numDir";
			try (InputStream in = new FileInputStream(filename)) {
				properties.load(in);
			}
			int numDir = Integer.parseInt(properties.getProperty("numDir"));
			if (numDir < 0) {
				throw new IllegalArgumentException("numDir must be Non-negative");
			}
			log.info("Read numDir success. value: " + numDir);
			return numDir;
		} catch (IOException e) {
			throw new IOException("Read numDir fail.", e);
		}
	}
	
	/**
	 * The writer is opened on the first failure, so a run without failures creates no error file.
	 * Each line is flushed at once, so the file is complete even if the run dies. A failure to
	 * write is only logged.
	 */
	private void writeErrorLog(String msg, RecoverRecord record, Exception ex) {
		if (ex != null) {
			log.error(msg + " " + record, ex);
		} else {
			log.error(msg + " " + record);
		}

		try {
			if (errorWriter == null) {
				errorWriter = new FileWriter(errorFile);
			}
			errorWriter.write(record.toInputFormatString() + "," + msg + " " + record + System.lineSeparator());
			errorWriter.flush();
		} catch(Exception e) {
			log.error("RecoverBatch.writeErrorLog error!!", e);
		}
	}

	/**
	 * groupId is the group number from the stats output, and blockId is the first block of that
	 * group's inode table.
	 */
	static class InodeTable {
		int groupId;
		long blockId;
		public InodeTable(int groupId, long blockId) {
			this.groupId = groupId;
			this.blockId = blockId;
		}
		@Override
		public String toString() {
			return "InodeTable [groupId=" + groupId + ", blockId=" + blockId + "]";
		}
	}

	/**
	 * Key of the HashMap in findCrcFromInodeTable, identifying a page by its key and page number.
	 */
	static class PageKey {
		String ostorKey;
		int pageNum;

		public PageKey(String ostorKey, int pageNum) {
			this.ostorKey = ostorKey;
			this.pageNum = pageNum;
		}

		/**
		 * hashCode and equals use the same two fields, and a null key is handled, which the
		 * HashMap lookups rely on.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((ostorKey == null) ? 0 : ostorKey.hashCode());
			result = prime * result + pageNum;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PageKey other = (PageKey)obj;
			if (ostorKey == null) {
				if (other.ostorKey != null)
					return false;
			} else if (!ostorKey.equals(other.ostorKey))
				return false;
			if (pageNum != other.pageNum)
				return false;
			return true;
		}
	}

}
