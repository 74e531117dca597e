/*
 * Copies daily global order bill rows from the SQL table globalOrderBill into HBase, one day at a
 * time. exec makes sure the HBase table exists, then walks each day from the start date up to but
 * not including the end date, which is today by default. For each day it reads that day's rows
 * with getGlobalOrderBills, maps each row's columns through setBy and writes the list with
 * MetaClient in one batch call. It prints per-day and total counts and then ends the JVM.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.hbase.HBaseGlobalOrderBill;
import cn.synoza.oos.metadata.GlobalOrderBill;
import cn.synoza.oos.hbase.MetaClient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class MigrateGlobalOrderBill implements Program {

	MetaClient metaClient = MetaClient.getInstance();

	public String usage() {
		return "bin/oos 100m migrateGlobalOrderBill 2021-09-22 [2021-09-26]";
	}

	public static void main(String[] args) throws Exception {

		new MigrateGlobalOrderBill().exec(args);
	}

	public void exec(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(usage());
			return;
		}

		String date = args[0];
		LocalDate beginDate = LocalDate.parse(date);
		// isBefore excludes endDate, so "2021-09-22 2021-09-26" migrates the 22nd through the
		// 25th, four days; a start date that is not before the end migrates nothing.
		LocalDate endDate = LocalDate.now();

		if (args.length == 2) {
			String end = args[1];
			endDate = LocalDate.parse(end);
		}

		// 创建表
		HBaseGlobalOrderBill.createTable(OosHHZConfig.getConfig());

		List<GlobalOrderBill> result;

		long num = 0;
		while (beginDate.isBefore(endDate)) {
			// LocalDate.toString gives the ISO form yyyy-MM-dd, which is bound as a string in the
			// query.
			result = getGlobalOrderBills(beginDate.toString());

			// DB to HBase
			metaClient.globalOrderBillsBatchInsert(result);
			System.out.println("migrage size : " + result.size());

			num += result.size();
			beginDate = beginDate.plusDays(1);
		}

		System.out.println("total migrate size : " + num);
		System.out.println("finished");
		// Exits the JVM directly once all days are done.
		System.exit(0);
	}

	/**
	 * Any exception, including failing to get a connection, is thrown on, so the run stops with
	 * that day instead of moving on with an empty or partial list.
	 */
	List<GlobalOrderBill> getGlobalOrderBills(String date) throws SQLException {
		List<GlobalOrderBill> result = new ArrayList<>();
		Connection conn = null;
		try {
			conn = DbSource.getConnection();
			PreparedStatement st = conn.prepareStatement(" SELECT T1.accountId, T1.userId, T1.peakSize, T1.flow, T1.flowcn2, "
					+ "T1.ghRequest, T1.otherRequest, T1.restore       "
					+ ",T1.date, T1.poolName, T1.userType FROM " + getTableName() + " T1 "
					+ "WHERE T1.date >= ? AND   T1.date <= ?");
			try {
				//GlobalOrderBill Date 是String类型的
				st.setString(1, date);
				st.setString(2, date);

				ResultSet rs = st.executeQuery();

				try {
					while (rs.next()) {
						// The constructor takes accountId, poolname and date; setBy then sets
						// every selected column, these three included, and with ignore false any
						// column it does not know throws.
						GlobalOrderBill globalOrderBill = new GlobalOrderBill(rs.getString("accountId"), rs.getString("poolname"), rs.getString("date"));
						setBy(rs, false, globalOrderBill);
						result.add(globalOrderBill);
					}
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}

		return result;
	}

	/**
	 * Assigns fields by the exact column name the metadata reports. Numeric columns use getDouble,
	 * which gives 0 for SQL NULL.
	 */
	public void setBy(ResultSet resultSet, boolean ignore, GlobalOrderBill globalOrderBill) throws SQLException {
		ResultSetMetaData metadata = resultSet.getMetaData();
		for (int i = 1; i <= metadata.getColumnCount(); i++) {
			String columnName = metadata.getColumnName(i);
			if (columnName.equals("accountId")) {
				globalOrderBill.accountId = resultSet.getString(i);
			} else if (columnName.equals("userId")) {
				globalOrderBill.userId = resultSet.getString(i);
			} else if (columnName.equals("poolName")) {
				globalOrderBill.poolName = resultSet.getString(i);
			} else if (columnName.equals("date")) {
				globalOrderBill.date = resultSet.getString(i);
			} else if (columnName.equals("peakSize")) {
				globalOrderBill.peakSize = resultSet.getDouble(i);
			} else if (columnName.equals("flow")) {
				globalOrderBill.flow = resultSet.getDouble(i);
			} else if (columnName.equals("ghRequest")) {
				globalOrderBill.ghRequest = resultSet.getDouble(i);
			} else if (columnName.equals("otherRequest")) {
				globalOrderBill.otherRequest = resultSet.getDouble(i);
			} else if (columnName.equals("flowcn2")) {
				globalOrderBill.flowcn2 = resultSet.getDouble(i);
			} else if (columnName.equals("restore")) {
				globalOrderBill.restore = resultSet.getDouble(i);
			} else if (columnName.equals("userType")) {
				globalOrderBill.userType = resultSet.getString(i);
			} else if (!ignore) {
				throw new RuntimeException("Unknown column name : " + columnName);
			}
		}
	}

	public static String getTableName() {
		return "globalOrderBill";
	}
}
