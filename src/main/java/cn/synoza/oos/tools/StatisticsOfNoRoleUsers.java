/*
 * Exports role data and owner-to-role data from the metadata store into two files under
 * CountNoRoleUser, each named after the local pool. exec first writes each role returned by
 * roleSelectAll as one JSON line. It then pages through owners 1000 at a time and writes one CSV
 * row per role of each owner. For each owner, getUserRoleInfo fills the instance fields userType,
 * accountId, isMigrate, isVerify and isHasBucket, and forMatOutput then reads them, so the two
 * calls must run in that order for the same owner.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.RoleMeta;
import cn.synoza.oos.metadata.UserToRoleMeta;
import cn.synoza.oos.server.conf.BssAdapterConfig;
import cn.synoza.oos.server.db.DB;
import cn.synoza.oos.server.db.DbInitialAccount;

import common.tuple.Pair;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsOfNoRoleUsers implements Program{
	public static final Log log;
	private static MetaClient client;
	private static DB db;
	private static File out;
	/**
	 * Page size for owner queries, set to 1000 in the static block.
	 */
	private static int MAXNUM;
	
	/**
	 * Per-owner values: getUserRoleInfo overwrites them for each owner and forMatOutput reads
	 * them.
	 */
	private String isMigrate;
	private String isVerify;
	private String userType = "OOS";
	private String isHasBucket = "";
	private String accountId = "";
	private String poolName = BssAdapterConfig.localPool.name;
	
	static {
		// Must come before the getLog call below, since the log name has to be set before the Log
		// is created.
		System.setProperty("log4j.log.app", "StatisticsOfNoRoleUsers");
		log = LogFactory.getLog(StatisticsOfNoRoleUsers.class);
		client = MetaClient.getInstance();
		db = DB.getInstance();
		MAXNUM = 1000;
	}

	@Override
	public String usage() {
		return "";
	}

	public static void main(String[] args) {
		try {
			long st = System.currentTimeMillis();
			new StatisticsOfNoRoleUsers().exec(args);
			long et = System.currentTimeMillis() - st;
			log.info("spend time:" + et + " ms");
			System.out.println("spend time:" + et + " ms");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Exits with status 0 even when exec threw, after the error has been logged.
			System.exit(0);
		}
	}

	@Override
	public void exec(String[] args) throws Exception {
		Pair<Integer,List<OwnerMeta>> ownerPair = null;
		
		// 统计所有的角色信息
		out = new File("CountNoRoleUser" + "/" + poolName + "-role.csv");
		// Only this first file creates the directory; the userToRole file below is opened later in
		// the same directory.
		if (!out.getParentFile().exists())
			out.getParentFile().mkdirs();
		try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "utf-8"))) {
			List<RoleMeta> roleList = client.roleSelectAll();
			for(RoleMeta role : roleList) {
				readRoleMeta(role,fileWriter);}
		} catch(Exception e) {
			// A failure on any role stops the role export but not the user export that follows.
			log.error("get role has error.",e);
		}
		
		// 统计用户与角色的对应信息
		out = new File("CountNoRoleUser" + "/" + poolName + "-userToRole.csv");
		try (BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), "utf-8"))) {
			// The header has ten columns, matching the ten fields that forMatOutput writes per
			// row.
			fileWriter.write("email,isHasRole,roleId,userType,createDate,ownerId,accountId,isMigrate,isVerify,isHasBucket");
			fileWriter.newLine();
			String marker = "";
			// Pages until a query returns an empty list; any exception, including a write failure
			// rethrown by getUserRoleInfo, ends the loop and leaves the remaining owners
			// unwritten.
			while (true) {
				ownerPair = client.ownerSelectByColumn("name",
						MAXNUM, "", marker, false);
				if(ownerPair.second().size() == 0)
					break;
				// 设置下一页的marker
				marker = String.valueOf(ownerPair.second().get(ownerPair.second().size() - 1).getId()) + Character.MIN_VALUE;
				log.info("get oos-owner size is:" + ownerPair.second().size());
				getUserRoleInfo(ownerPair.second(),fileWriter);
			}	
		}catch(Exception e){
			log.error("get userToRole has error.",e);
		}
	}
	
	/**
	 * Writes one role as a single JSON line: id, name, pools and regions as arrays of {type,
	 * scope} objects, and desc; a JSONException is rethrown as IOException.
	 */
	private void readRoleMeta(RoleMeta role, BufferedWriter fileWriter) throws IOException {
		List<JSONObject> joPermissions = new ArrayList<JSONObject>();
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", role.getId());
			jo.put("name", role.getName());
			for (Map.Entry<RoleMeta.RolePermission, List<String>> permission : role
					.getPools().entrySet()) {
				JSONObject poolJson = new JSONObject();
				poolJson.put("type", permission.getKey().toString());
				poolJson.put("scope", permission.getValue());
				joPermissions.add(poolJson);
			}

			jo.put("pools", joPermissions);
			joPermissions.clear();
			for (Map.Entry<RoleMeta.RolePermission, List<String>> permission : role
					.getRegions().entrySet()) {
				JSONObject regionJson = new JSONObject();
				regionJson.put("type", permission.getKey().toString());
				regionJson.put("scope", permission.getValue());
				joPermissions.add(regionJson);
			}
			jo.put("regions", joPermissions);
			jo.put("desc", role.getDescription());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		fileWriter.write(jo.toString());
		fileWriter.newLine();
	}
	
	private void getUserRoleInfo(List<OwnerMeta> owners,BufferedWriter fileWriter) throws Exception {

		for (OwnerMeta owner : owners) {
			long ownerId = owner.getId();
			userType = "OOS";
			accountId = "";
			// userTypeExt equal to 1 marks a migrated owner; any other value gives N.
			isMigrate = owner.userTypeExt == 1  ? "Y" : "N";
			// A null or empty verify value gives Y, any other value N.
			isVerify = StringUtils.isEmpty(owner.verify) ? "Y" : "N";
			DbInitialAccount dbInitialAccount = new DbInitialAccount();
			dbInitialAccount.ownerId = ownerId;
			// An owner with an initial account record is reported as Bss with that account id;
			// otherwise the defaults OOS and an empty id, reset above for each owner, remain.
			if (db.initialAccountSelectByOwnerId(dbInitialAccount)) {
				userType = "Bss";
				accountId = dbInitialAccount.accountId;
			}
			List<BucketMeta> bucketList = client.bucketList(ownerId);
			// Y when the owner has at least one bucket.
			isHasBucket = CollectionUtils.isNotEmpty(bucketList) ? "Y" : "N";
			
			String result = forMatOutput(owner);
			try {
				fileWriter.write(result);
				// Flushed per owner, so rows already written stay in the file if a later owner
				// fails.
				fileWriter.flush();
			} catch (IOException e) {
				log.error("writeInfo has error," + e.getMessage(), e);
				throw new IOException(e.getMessage(), e);
			}
		} 
	}

	/**
	 * Builds the CSV rows for one owner: one row per role id when a user-to-role record exists,
	 * otherwise one row with isHasRole N and an empty roleId. A record whose role list is empty
	 * yields no row at all.
	 */
	private String forMatOutput(OwnerMeta owner) throws IOException {

		StringBuilder sb = new StringBuilder();

		UserToRoleMeta userToRole = new UserToRoleMeta(owner.getId());
		if (client.userToRoleSelect(userToRole)) {
			List<Long> roleList  = userToRole.getRoleID();
			for (Long roleId : roleList) {
				// A tab is put before each numeric id so the field is not a bare number.
				sb.append(owner.email).append(",")
				  .append("Y").append(",")
				  .append("\t" + roleId).append(",")
				  .append(userType).append(",")
				  .append(owner.createDate).append(",")
				  .append("\t" + owner.getId()).append(",")
				  .append("\t" + accountId).append(",")
				  .append(isMigrate).append(",")
				  .append(isVerify).append(",")
				  .append(isHasBucket).append("\n");
			}
		} else {
			sb.append(owner.email).append(",")
			  .append("N").append(",")
			  .append("").append(",")
			  .append(userType).append(",")
			  .append(owner.createDate).append(",")
			  .append("\t" + owner.getId()).append(",")
			  .append("\t" + accountId).append(",")
			  .append(isMigrate).append(",")
			  .append(isVerify).append(",")
			  .append(isHasBucket).append("\n");
		}
		return sb.toString();
	}
}
