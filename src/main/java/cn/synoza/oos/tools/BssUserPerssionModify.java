/*
 * Reads a text file of owner, account and user triples and, for each one, fetches that user's
 * permission JSON from the local pool's trusted port at /userpermissions and PUTs the same JSON
 * back. Each request is signed in the S3 header style: a canonical string is built from the
 * method, resource and headers, HMAC-SHA1 signed with the pool secret key, and sent as "AWS
 * ak:signature". Progress and results go to a LogFile under a log folder beside the input file.
 * exec sets the input path, creates the logs, reads every line, then runs the get/put loop, and
 * always closes the logs.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.oos.common.OOSRequest;
import cn.synoza.oos.common.Utils;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;

import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.services.s3.internal.RestUtils;
import com.amazonaws.util.BinaryUtils;

import common.time.TimeUtils;
import common.util.GetOpt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONException;
import org.json.JSONObject;

public class BssUserPerssionModify {
	private static final Log log;

	/**
	 * Both logs are created and closed by exec; a LogFile opens its file only on its first write,
	 * so a log that is never written leaves no file behind.
	 */
	private LogFile userOwnerlog;
	private LogFile outLog;
	String userNameFile;

	static{
		// The property must be set before the logger is created
		System.setProperty("log4j.log.app", "tools");
		log = LogFactory.getLog(BssUserPerssionModify.class);
	}
	public static void main(String[] args){
		try {
			new BssUserPerssionModify().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A non-zero exit code marks a run that failed, in the per-user loop or before it.
			System.exit(-1);
		}
		System.exit(0);
	}
	private void exec(String[] args) throws FileNotFoundException, IOException,  JSONException{
		GetOpt opts = new GetOpt("[userNameFile]:", args);
		// readUserInfoFromFile opens the file by this path, so it must be set before that call.
		userNameFile = opts.getOpt("userNameFile");
		// Logs go under a "log" folder next to the input file; a bare file name is resolved
		// against the working directory.
		String fileDir = new File(userNameFile).getAbsoluteFile().getParentFile().getPath();
		
		try {
			userOwnerlog = LogFile.createInstance(fileDir, "userOwnerlog");
			outLog = LogFile.createInstance(fileDir,"outLog");
			// The logs are created first because readUserInfoFromFile writes each parsed line to
			// outLog.
			ArrayList<HashMap<String, HashMap<String,String>>> userInfo = readUserInfoFromFile();
			try{
				// A failing user stops processing of every later user in the list, and main
				// logs the error and exits non-zero.
				modifyUserPerssion(userInfo);
			}catch(Exception e){
				// Wrapping keeps exec's declared exceptions narrow; the finally block below still
				// runs and flushes what was logged before the failure.
				throw new IOException(e);
			}
		}finally{
			// close flushes the BufferedWriter, so lines written before an exception still reach
			// the file.
			if (userOwnerlog != null) {
				userOwnerlog.close();
			}
			if (outLog != null) {
				outLog.close();
			}
		}
	}
	
	/**
	 * Returns one single-entry map per non-blank line, in file order, shaped owner to (accountId
	 * to userId); repeated lines stay as separate elements because each line gets fresh maps.
	 */
	private ArrayList<HashMap<String, HashMap<String, String>>> readUserInfoFromFile() throws FileNotFoundException, IOException {
		HashMap<String, HashMap<String, String>> userInfo = null;
		ArrayList<HashMap<String, HashMap<String, String>>> listUser = new ArrayList<HashMap<String, HashMap<String, String>>>();
		try(BufferedReader reader = new BufferedReader(new FileReader(new File(userNameFile)));){
			String input = null;
			// Each line: ownerName,accountId;userId
			while ((input = reader.readLine()) != null) {
				if (input.trim().isEmpty()) {
					continue;
				}
				HashMap<String, String> accountIdUserId = new HashMap<String, String>();
				userInfo = new HashMap<String, HashMap<String, String>>();
				// Each line must read ownerName,accountId;userId, so "owner1,acc1;u1" gives owner
				// "owner1", accountId "acc1" and userId "u1"; a non-blank line without both
				// separators throws and stops the whole read.
				accountIdUserId.put(input.split(",")[1].split(";")[0].trim(), input.split(";")[1].trim());
				userInfo.put(input.split(",")[0].trim(), accountIdUserId);
				listUser.add(userInfo);
				// The logged fields are the raw split pieces, before trimming.
				outLog.log("ownerName "+  input.split(",")[0] + " accountId "  + input.split(",")[1].split(";")[0] + " userId " +input.split(";")[1]);
				
			}
		}
		return listUser;
	}

	/**
	 * With the list built by readUserInfoFromFile, each element holds one owner and one
	 * account/user pair, so the nested loops do one get and one put per input line.
	 */
	private void modifyUserPerssion(ArrayList<HashMap<String, HashMap<String, String>>> userInfoList) throws FileNotFoundException, IOException, JSONException, BaseException, NoSuchAlgorithmException, InterruptedException {
		HashMap<String, String> accountIdUserIdMap;
		String userId;
		for(int i = 0;i < userInfoList.size(); i++){
			HashMap<String, HashMap<String, String>> userInfoMap = userInfoList.get(i);
			for (Map.Entry<String, HashMap<String, String>> entry : userInfoMap.entrySet()) {
				String ownerName = entry.getKey();
				// Only the name and email fields of this object are read, and only for log lines.
				OwnerMeta user = new OwnerMeta(ownerName);
				accountIdUserIdMap = entry.getValue();
				for (Map.Entry<String, String> entryNew : accountIdUserIdMap.entrySet()){
					String accountId = entryNew.getKey();
					userId = entryNew.getValue();
					// The permission read here is written back unchanged by the put; if the read
					// fails, it returns "" and the put is skipped.
					String permissionString = getUserPermission(user, accountId, userId);
					if (permissionString.isEmpty()) {
						continue;
					}
					putUserPermission(user, permissionString, userId, accountId);
					// This is logged whatever the put's response code was, because
					// putUserPermission records a failed status in the log and does not throw.
					outLog.log("accountId:" +accountId + " userId:" + userId + " userName:" + user.name + " permission is " + permissionString);
				}
			}
		} 
	}
	
	private void putUserPermission(OwnerMeta user, String permissionString, String userId, String accountId) throws IOException, BaseException, NoSuchAlgorithmException {
		// Same endpoint as the get; the target user is chosen by the x-amz-accountId and
		// x-amz-userId headers, not by the path.
		URL url = new URL(BssAdapterConfig.protocol, BssAdapterConfig.localPool.url, BssAdapterConfig.localPool.trustedPort, "/userpermissions");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setRequestProperty("Date", TimeUtils.toGMTFormat(new Date()));
		conn.setRequestProperty("Host", BssAdapterConfig.localPool.url + ":" + BssAdapterConfig.localPool.trustedPort);
		conn.setRequestProperty("Content-Type", "application/json");
		permissionString.getBytes("utf-8");
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(permissionString.getBytes("utf-8"));
		conn.setRequestProperty("Content-Length", permissionString.length() + "");
		// The Content-MD5 value is the Base64 text of the MD5 digest of the body's UTF-8 bytes.
		conn.setRequestProperty("Content-MD5", BinaryUtils.toBase64(md.digest()));
		conn.setRequestProperty("x-amz-accountId", accountId);
		conn.setRequestProperty("x-amz-userId", userId);
		conn.setDoOutput(true);
		conn.setRequestMethod("PUT");
		// All signed headers (Date, Content-Type, Content-MD5, x-amz-*) are set before this line
		// because the canonical string is built from the headers present now.
		String canonicalString = RestUtils.makeS3CanonicalString(conn.getRequestMethod(),
				Utils.toResourcePath("userpermissions", null, false), new OOSRequest(conn), null);
		String signature = Utils.sign(canonicalString, BssAdapterConfig.localPool.getSK(), SigningAlgorithm.HmacSHA1);
		String authorization = "AWS " + BssAdapterConfig.localPool.ak + ":" + signature;
		conn.setRequestProperty("Authorization", authorization);
		// The body is written after connect; getResponseCode then completes the exchange and reads
		// the status.
		conn.connect();

		try (OutputStream out = conn.getOutputStream();) {
			out.write(Bytes.toBytes(permissionString));
			out.flush();
		}
		int code = conn.getResponseCode();
		// Any status other than 200 is only logged, so the caller goes on to the next user.
		if (code == 200) {
			outLog.log("put user " + user.name + " succeed and the permission is " + permissionString);
		}else{
			outLog.log("put user " + user.name + " fail and the permission is " + permissionString);
		}
			
	}

	/**
	 * Returns the response body on status 200 and "" otherwise, which modifyUserPerssion treats as
	 * a reason to skip the put; connection and I/O errors propagate as exceptions.
	 */
	private String getUserPermission(OwnerMeta user, String accountId, String userId) throws IOException, BaseException {
		String jsonPermission = "";
		URL url = new URL(BssAdapterConfig.protocol, BssAdapterConfig.localPool.url, BssAdapterConfig.localPool.trustedPort, "/userpermissions");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setUseCaches(false);
		conn.setRequestProperty("Date", TimeUtils.toGMTFormat(new Date()));
		conn.setRequestProperty("Host", BssAdapterConfig.localPool.url + ":" + BssAdapterConfig.localPool.trustedPort);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("x-amz-userId", userId);
		conn.setRequestProperty("x-amz-accountId", accountId);
		String canonicalString = RestUtils.makeS3CanonicalString(conn.getRequestMethod(), Utils.toResourcePath("userpermissions", null, false), new OOSRequest(conn), null);
		String signature = Utils.sign(canonicalString, BssAdapterConfig.localPool.getSK(), SigningAlgorithm.HmacSHA1);
		String authorization = "AWS " + BssAdapterConfig.localPool.ak + ":" + signature;
		conn.setRequestProperty("Authorization", authorization);
		conn.connect();
		int code = conn.getResponseCode();
		if (code == 200){
			try (InputStream input = conn.getInputStream();) {
				// The whole body is read into one string as UTF-8.
				jsonPermission = IOUtils.toString(input, Consts.STR_UTF8);
				outLog.log("get user " + user.name + " permission succeed and permission is " + jsonPermission);
			}
		}else{
			outLog.log("get user permission fail:" + user.email);
		}
		return jsonPermission;

	}
	/**
	 * Write-only text log; each instance owns its three chained streams, which are created
	 * together in init and released by close.
	 */
	public static class LogFile {
		private static final String RUN_LOG_DIRECTORY = "/log";
		private static final String RUN_LOG_FILE_SUFFIX = ".bsspermissiontool.log";
		private FileOutputStream fos = null;
		private OutputStreamWriter os = null;
		private BufferedWriter bw = null;
		private String filePath = null;
		private int writeCount = 0;
		private boolean initFlag = false;

		private LogFile(String filePath) {
			this.filePath = filePath;
		}

		public static LogFile createInstance(String fileDir, String tableName) {
			// For fileDir "/data" and name "outLog" this gives
			// "/data/log/outLog.bsspermissiontool.log".
			String logFilePath = String.format("%s%s%s%s",  fileDir, RUN_LOG_DIRECTORY, "/" + tableName, RUN_LOG_FILE_SUFFIX);
			return new LogFile(logFilePath);
		}

		// Opens the log file lazily on first write
		private void init() throws FileNotFoundException, UnsupportedEncodingException {
			if (!initFlag) {
				File file = new File(filePath);
				File parentFile = file.getParentFile();
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
				// Opening with append false truncates the file, so each run replaces the previous
				// run's log of the same name.
				fos = new FileOutputStream(file, false);
				os = new OutputStreamWriter(fos, "UTF-8");
				bw = new BufferedWriter(os);
				initFlag = true;
			}
		}

		public void log(Map<String, Object> rowDataMap) throws IOException {
			init();
			JSONObject jo = new JSONObject(rowDataMap);
			// The map form writes a line break before every record except the first, so the file
			// ends without a trailing newline, while the string form writes the newline after each
			// line.
			if (writeCount > 0) {
				bw.newLine();
			}
			bw.append(jo.toString());
			writeCount++;
		}

		public void log(String logStr) throws IOException {
			init();
			bw.append(logStr);
			bw.newLine();
			writeCount++;
		}

		/**
		 * Each stream is closed in its own try so that an error on one still lets the others be
		 * closed; errors go to the class-wide logger instead of being thrown.
		 */
		public void close() {
			try {
				if(bw != null){
					bw.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
			try {
				if(os != null){
					os.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
			try {
				if(fos != null){
					fos.close();
				}
			} catch (IOException e) {
				log.error(e.getMessage(),e);
			}
		}
	}
}
