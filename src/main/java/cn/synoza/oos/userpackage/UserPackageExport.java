package cn.synoza.oos.userpackage;

import cn.synoza.common.Consts;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseUtil;
import cn.synoza.oos.server.db.dbpay.DbAccount;

import common.tuple.Pair;
import common.util.HexUtils;
import org.apache.hadoop.io.MD5Hash;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class UserPackageExport {
	
	private static BufferedWriter UserFileLogger = null;
	
	private static final String DEFAULT_LOG_PREFIX = "UserPackageOutPut";

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	private static byte[] uft8bom = { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
	
	private static String fieldSeparator = "\t";
	
    private String logFolder;
    
    private static HConnection connection;
    
    private String lastScanRow;
    
	public HashMap<String,UserPackage> packageList = new HashMap<String,UserPackage>();
	
	public HashMap<String,DbAccount> accountList = new HashMap<String,DbAccount>();
	
	
	static {
        try {
            connection = HConnectionManager.createConnection(OosHHZConfig.getConfig());
        } catch (IOException e) {
            throw new RuntimeException("Create connection to hbase failed.", e);
        }
    }
	
	/**
	 * 类主入口
	 *
	 * @param args
	 *            运行参数，第一个参数为日志目录
	 */
	public static void main(String[] args) throws Exception {
		
		(new UserPackageExport()).exec(args);

	}
	
	private void decodeArgs(String[] args) throws Exception {
		if (args.length == 0) {
			throw new Exception("need logFolder.");
		}

		this.logFolder = args[0];
		

		checkArgs();

	}
	
	private void checkArgs() throws Exception {
		if (this.logFolder == null || this.logFolder.trim().length() == 0) {
			throw new Exception("need logFolder.");
		}
		
		if (!this.logFolder.startsWith("/")) {
			this.logFolder = System.getProperty("user.dir") + File.separator + this.logFolder;
		}
			
		long currentTime = System.currentTimeMillis();
		
		File logFile = new File(this.logFolder + File.separator + DEFAULT_LOG_PREFIX + "_" + currentTime + ".txt");
		if (!logFile.exists()) {
			logFile.createNewFile();
		}

		FileOutputStream fos = new FileOutputStream(logFile);
		UserFileLogger = new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
	}
	
	public void exec(String[] args) throws Exception {

		try {
			decodeArgs(args);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.exit(-1);
		}
		
		getUserPackageAndBalance(sdf.format(new Date()));
		
		LocalPoolUserMeta();
		
		System.exit(0);
		
	}
	
	private void getUserPackageAndBalance(String currentDate) throws SQLException {
		
		PreparedStatement st = null;
		Connection conn = null;
		ResultSet rs = null;
		
		try {
			
			conn = DbSource.getConnection();
	        st = conn.prepareStatement("SELECT ta.usrId,ta.packageStart,ta.packageEnd,ta.packageId, ta.isClose,ta.storage,ta.flow,ta.ghRequest,ta.otherRequest, tb.storage b_storage,tb.flow b_flow,tb.ghRequest b_ghRequest,tb.otherRequest b_otherRequest  FROM oos.userPackage ta left outer join oos.package tb  on ta.packageId=tb.packageId WHERE isClose=0 and packageStart<=? and packageEnd>=?");
	        st.setString(1, currentDate);
	        st.setString(2, currentDate);
	        rs = st.executeQuery();

	        while (rs.next()) {
	        	UserPackage up = new UserPackage();
	        	up.id = rs.getLong("usrId");
	        	up.packageStartDate = rs.getString("packageStart");
	        	up.packageEndDate = rs.getString("packageEnd");
	        	up.packageId = rs.getInt("packageId");
	        	up.isClose = rs.getByte("isClose");
	        	up.leftStorage = rs.getLong("storage");
	        	up.leftFlow = rs.getLong("flow");
	        	up.leftGhRequest = rs.getLong("ghRequest");
	        	up.leftOtherRequest = rs.getLong("otherRequest");
	        	
	        	up.openStorage = rs.getLong("b_storage");
	        	up.openFlow = rs.getLong("b_flow");
	        	up.openGhRequest = rs.getLong("b_ghRequest");
	        	up.openOtherRequest = rs.getLong("b_otherRequest");
	        	this.packageList.put(String.valueOf(up.id), up);
	        }
	        rs.close();
	        st.close();
	        
	        st = conn.prepareStatement("SELECT ta.ownerId,ta.balance FROM oos.account ta WHERE ta.isLast = 1");
	        rs = st.executeQuery();
	        while (rs.next()) {
	        	DbAccount acc = new DbAccount();
	        	acc.setOwnerId(rs.getLong("ownerId") );
	        	acc.balance = rs.getDouble("balance");
	        	this.accountList.put(String.valueOf(acc.getOwnerId()), acc);
	        }
			
		} finally {
		
			if (st != null) {
				st.close();
			}

			if (rs != null) {
				rs.close();
			}
			
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}	
		}	
	}
	
	private void LocalPoolUserMeta() throws Exception {

		String userStartRow = null;
		HTableInterface table = connection.getTable("oos-owner");
		List<Pair<String, String>> ownerList = null;
		while (true) {
			// 从oos-owner表中获取用户列表和相对应的导出记录
			ownerList = this.ownerSelect(table, userStartRow);
			if (ownerList == null || this.lastScanRow == null) {
				break;
			}
			
			// 区块内的用户循环
			for(Pair<String, String> meta: ownerList) {
				// 将用户记录写入本地文件
				UserFileLogger.write(meta.second());
				UserFileLogger.flush();
				// 更新最后处理行键
				userStartRow = String.valueOf(MD5Hash.digest(meta.first()).halfDigest());
			}
			userStartRow = this.lastScanRow;
			// 跳过已处理的起始行
			userStartRow += '\u0000';
			
			if (ownerList != null) {
				ownerList.clear();
			}

		}
		
	}
	
	
	public static String getPwd(String pwd) {
        if (pwd == null)
            return null;
        byte[] buf = HexUtils.toByteArray(pwd);
        for (int i = 0; i < buf.length / 2; ++i) {
            byte tmp = buf[i];
            buf[i] = buf[buf.length - 1 - i];
            buf[buf.length - 1 - i] = tmp;
        }
        return new String(buf, Consts.CS_UTF8);
    }
	
	public static int bytesToInt(byte[] ary, int offset) { 
		return (ary[offset] & 0xFF) 
		| ((ary[offset + 1] << 8) & 0xFF00) 
		| ((ary[offset + 2] << 16) & 0xFF0000) 
		| ((ary[offset + 3] << 24) & 0xFF000000); 
	} 
	
	public static long bytes2Long(byte[] byteNum) {
		long num = 0;
		for (int ix = 0; ix < 8; ++ix) {
			num <<= 8;
			num |= (byteNum[ix] & 0xff);
		}
		return num;
	}
	
	
	public List<Pair<String, String>> ownerSelect(HTableInterface table, String startRow)
			throws Exception {
		
		List<Pair<String, String>> owners = new ArrayList<Pair<String, String>>();
		if (startRow != null && startRow.trim().equals("")) {
			startRow = null;
		}
		Result[] results = HBaseUtil.scan(table, null, startRow!=null?Bytes.toBytes(startRow):null,
				null, Bytes.toBytes("sk"), 1000, 1000, 1);
		this.lastScanRow = results.length > 0 ? Bytes.toString(results[results.length - 1].getRow()) : null;
		Result result = null;
		
		StringBuilder OwnerBuilder = new StringBuilder();
		
		Connection conn = null;
		
		try {
			conn = DbSource.getConnection();
			for (int i = 0; i < results.length; i ++) {
				result = results[i];
				if (Bytes.toString(result.getRow()).startsWith("date-")) {
					continue;
				}
				byte[] json = result.getValue(Bytes.toBytes("sk"),
						Bytes.toBytes("json"));
				if (json != null) {
					continue;
				}
				String userName = new String(result.getValue(Bytes.toBytes("sk"),
						Bytes.toBytes("name")));
				if(userName.length() == 0) {
					continue;
				}
				String doMain = OOSConfig.getPortalDomain();
				String createDate =new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("createDate")));
				String companyName = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("companyName")),"utf-8");
				String mobilePhone = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("mobilePhone")));
				String phone = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("phone")));
				String displayName = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("displayName")),"utf-8");
				String pwd = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("pwd")));
				
				String frozenDate = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("frozenDate")));
				String verify = "";
				if(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("verify")) != null){
					verify = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("verify")));
				}
				verify = verify.isEmpty()?"activate":"inactivate";
				String companyAddress = new String(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("companyAddress")),"utf-8");
				long credit = bytes2Long(result.getValue(Bytes.toBytes("sk"),Bytes.toBytes("credit")));
				long id = Long.parseLong(Bytes.toString(result.getRow()));
				UserPackage pg = this.packageList.get(String.valueOf(id));
				DbAccount acc = this.accountList.get(String.valueOf(id));
				Long openStorage = pg!=null?pg.openStorage:0L;
				Long openFlow = pg!=null?pg.openFlow:0L;
				Long openRequest = pg!=null?pg.openGhRequest+pg.openOtherRequest:0L;
				
				Long leftStroage = pg!=null?pg.leftStorage:0L;
				Long leftFlow = pg!=null?pg.leftFlow:0L;
				Long leftRequest = pg!=null?pg.leftGhRequest+pg.leftOtherRequest:0L;
				
				double balance = acc!=null?acc.balance:0.0;
				
				String beginDate = pg!=null?pg.packageStartDate:"";
				String endDate = pg!=null?pg.packageEndDate:"";
				
				OwnerBuilder.setLength(0);
				OwnerBuilder.append(userName).append(fieldSeparator).append(companyName).append(fieldSeparator).append(companyAddress).append(fieldSeparator).append(mobilePhone).append(fieldSeparator)
				.append(phone).append(fieldSeparator).append(displayName).append(fieldSeparator).append(MD5Hash.digest(pwd).halfDigest()).append(fieldSeparator).append(frozenDate).append(fieldSeparator).append(createDate).append(fieldSeparator)
				.append(doMain).append(fieldSeparator).append(verify).append(fieldSeparator)
				.append(openStorage).append(fieldSeparator).append(openFlow).append(fieldSeparator).append(openRequest).append(fieldSeparator)
				.append(leftStroage).append(fieldSeparator).append(leftFlow).append(fieldSeparator).append(leftRequest).append(fieldSeparator)
				.append(beginDate).append(fieldSeparator).append(endDate).append(fieldSeparator).append(balance).append(fieldSeparator).append(credit).append(fieldSeparator).append(System.lineSeparator());
				owners.add(new Pair<String, String>(userName, OwnerBuilder.toString()));
				
			}
		
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		
		return owners;
		
	}



}
