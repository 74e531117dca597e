/*
 * Merges every file in a folder whose name starts with "UserPackageOutPut" into one timestamped
 * merge file with a header row. mergeLocalUserMeta reads each line, sends lines with a non-email
 * first field or script-like text to a separate invalid file, and stores the rest in the static
 * userRec list while counting them per user name in userRecCount. outPutFile then writes the kept
 * lines and marks users seen more than once as conflicts. exec must run these two in that order,
 * because the conflict marks depend on counts from every file.
 */
package cn.synoza.oos.userpackage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

public class UserPackageFileMerge {
	
	private static BufferedWriter UserFileLogger = null;
	private static BufferedWriter invalidUserFileLogger = null;
	
	private static final String DEFAULT_METAFILE_PREFIX = "UserPackageOutPut";
	private static final String DEFAULT_MERGE_PREFIX = "UserPackageMergeFile";

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
	
	private static String emailRegEx = "^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,4})$";
	
	/**
	 * Holds accepted lines in the order they were read, across all input files.
	 */
	private static ArrayList<String> userRec = new ArrayList<String>();
	
	/**
	 * Maps a user name (first field) to the number of accepted lines carrying it.
	 */
	private static HashMap<String, Integer> userRecCount = new HashMap<String, Integer>();
	
	private static Pattern pMail = Pattern.compile(emailRegEx);
	
	private static byte[] uft8bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
	
	private static String fieldSeparator = "\t";
	
    private String logFolder;
    
	
	/**
	 * 类主入口
	 *
	 * @param args
	 *            运行参数，第一个参数为日志目录
	 */
	public static void main(String[] args) throws Exception {
		
		(new UserPackageFileMerge()).exec(args);

	}
	
	private void decodeArgs(String[] args) throws Exception {
		if (args.length == 0) {
			throw new Exception("need logFolder.");
		}

		logFolder = args[0];


		checkArgs();

	}
	
	private void checkArgs() throws Exception {
		if (logFolder == null || logFolder.trim().length() == 0) {
			throw new Exception("need logFolder.");
		}

		File file = new File(logFolder);
		// A directory is required; a plain file or a missing path ends the run.
		if(file.isFile() || !file.exists()){
			System.out.println("log dir is not exists.");
			System.exit(-1);
		}
		System.out.println("param logFolder:"+logFolder);
	}
	
	public void exec(String[] args) throws Exception {

		try {
			decodeArgs(args);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		
		System.out.println("merge begin");
		mergeLocalUserMeta();
		
		outPutFile();
		System.out.println("merge end");
		
	}
	
	private void outPutFile() throws IOException {
		
		// The timestamp has one-second resolution, so two runs in the same second write to the
		// same name.
		File logFile = new File(this.logFolder + File.separator + DEFAULT_MERGE_PREFIX + "_" + sdf.format(new Date())+ ".txt");
		FileOutputStream fos = new FileOutputStream(logFile);
		UserFileLogger = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
		
		if (!logFile.exists()) {
			logFile.createNewFile();
		}
		
		initTitle();
        for (String rec : userRec) {
        	// Every line in userRec had its name counted during the merge, so this lookup finds an
        	// entry.
        	String userName = rec.split(fieldSeparator)[0];
        	int count = userRecCount.get(userName).intValue();
			// Export lines end with a tab before the newline, so "conflict" lands in the last
			// header column.
			UserFileLogger.write(rec + ((count>1)?"conflict":"") + System.lineSeparator());
			
			UserFileLogger.flush();
		}
		UserFileLogger.close();

	}
	
	
	private void mergeLocalUserMeta() throws Exception {
		
		// This name starts with the merge prefix rather than the input prefix, so the filter below
		// does not read it back as input.
		File invalidLogFile = new File(this.logFolder + File.separator + DEFAULT_MERGE_PREFIX + "_" + sdf.format(new Date())+ "_invalidUserRec.txt");
		FileOutputStream fos = new FileOutputStream(invalidLogFile);
		invalidUserFileLogger = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
		
		File dir = new File(this.logFolder);
		
		FilenameFilter filter = new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.startsWith(DEFAULT_METAFILE_PREFIX);
		    }
		};
		
		File[] files = dir.listFiles(filter);
		
		for(File f: files) {
				
			BufferedReader br = null;
			
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				String line;
				String[] fields = null;
				
				while ((line = br.readLine()) != null) {
					// Blank lines are skipped.
					if(line.trim().length()==0) {
						continue;
					}
					fields = line.split(fieldSeparator);
					// Lines with two or fewer fields are dropped without being written to the
					// invalid file.
					if(fields.length <= 2) {
						continue;
						
					}
					String userName = fields[0];
					// The text checks look at the whole line, lowercased, so "Alert" in any field
					// rejects the line.
					if (!pMail.matcher(fields[0]).matches() || line.toLowerCase().contains("script") || line.toLowerCase().contains("javascript") || line.toLowerCase().contains("alert")) {
						
						invalidUserFileLogger.write(line + System.lineSeparator());
						invalidUserFileLogger.flush();
						continue;
					}
					// The first sighting starts at 0 and becomes 1. The same name in a second file
					// becomes 2, which marks both lines as conflicts.
					int count = ifNull(userRecCount.get(userName));
					count ++;
					userRecCount.put(userName, count);
					userRec.add(line);

				}
			} catch (IOException e1) {
				// Lines read before the error stay counted, and the loop moves on to the next
				// file.
				System.err.println("Fail to open scan result:" + f.getPath());
			}
			finally {
				System.out.println(f.getName() + " has been processed.");
				
				try {
					if (br != null) {
						br.close();
					}
				} catch (IOException e) {

				}
			}
		}
		invalidUserFileLogger.close();
		
		
	} 
	
	/**
	 * Treats a missing map entry as a count of zero.
	 */
	private static int ifNull(Integer num) {
		return (num==null)?0:num.intValue();
	}
	
	
	private void initTitle() throws IOException {
		
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);
		// The columns follow the export's field order, with a final column for the conflict marker
		// and the same trailing separator as the data lines.
		sb.append("用户名").append(fieldSeparator).append("公司名称").append(fieldSeparator).append("公司地址").append(fieldSeparator).append("手机").append(fieldSeparator)
		.append("固话").append(fieldSeparator).append("显示名称").append(fieldSeparator).append("MD5-密码").append(fieldSeparator).append("冻结日期").append(fieldSeparator).append("创建日期").append(fieldSeparator)
		.append("资源池").append(fieldSeparator).append("是否激活").append(fieldSeparator)
		.append("套餐开通容量").append(fieldSeparator).append("套餐开通流量").append(fieldSeparator).append("套餐开通请求次数").append(fieldSeparator)
		.append("剩余容量").append(fieldSeparator).append("剩余流量").append(fieldSeparator).append("剩余请求次数").append(fieldSeparator)
		.append("套餐开始日期").append(fieldSeparator).append("套餐结束日期").append(fieldSeparator).append("账户余额").append(fieldSeparator).append("信用额").append(fieldSeparator).append("是否冲突").append(fieldSeparator).append(System.lineSeparator());
		
		UserFileLogger.write(sb.toString());
		UserFileLogger.flush();
	}

}
