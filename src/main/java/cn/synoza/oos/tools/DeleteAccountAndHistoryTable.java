/*
 * Batch job that checks the account, usageHistory and order tables for duplicated rows and deletes
 * one extra row per lookup. It covers each owner id returned by historySelectUsrIds for a begin
 * and end date passed as arguments. Each lookup opens its own pooled connection from the data
 * source that DbSource builds from db.conf and selects the matching rows. It deletes by id only
 * when at least two rows match. The account check runs once per owner, while the history and order
 * checks run once per day in the range, counting back from the end date.
 */
package cn.synoza.oos.tools;

import cn.synoza.oos.server.db.dbpay.DBPay;
import cn.synoza.oos.server.db.dbpay.DbAccount;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.server.db.dbpay.DbUsageHistory;
import cn.synoza.oos.server.util.Misc;

import common.time.TimeUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes a duplicate account, usage history and order row per owner,
 * where a query matches more than one row.
 */
public class DeleteAccountAndHistoryTable {
    /**
     * The log4j.log.app property is set before the logger is requested, both in the static block
     * below.
     */
    private static Log log;

    static {
        System.setProperty("log4j.log.app", "tools");
        log = LogFactory.getLog(DeleteAccountAndHistoryTable.class);
    }

    static DBPay dbPay = DBPay.getInstance();

    /**
     * Static initialisers run in textual order, so this null is assigned first and then replaced
     * by the authenticate pool in the static block further down. Moving that block above this line
     * would leave the field null.
     */
    protected static DataSource dataSource = null;

    /**
     * Expects two date arguments, begin then end, both parsed with Misc.formatyyyymmdd. A missing
     * argument throws ArrayIndexOutOfBoundsException, which the outer handler only logs.
     */
    public static void main(String[] args) throws Exception {
        try {
            DbUsageHistory dbHistory = new DbUsageHistory();
            dbHistory.dateBegin = args[0];
            dbHistory.dateEnd = args[1];
            log.info("-----startTime is:"+args[0]);
            log.info("-----endTime is:"+args[1]);
            // Inclusive day count: the millisecond gap divided by one day, plus one. For example,
            // an end date two days after the begin date gives 2 + 1 = 3, so the loop below visits
            // the end date and the two days before it.
            int daybetween = (int) ((Misc.formatyyyymmdd(args[1]).getTime() - Misc.formatyyyymmdd(args[0]).getTime()) / (24 * 60 * 60 * 1000L)) + 1;
            log.info("----time sub is:"+daybetween);
            dbPay.historySelectUsrIds(dbHistory);
            // Each owner is handled in its own try, so an exception for one owner is logged with
            // the owner id appended and the loop moves on to the next owner.
            for (Long ownerId : dbHistory.ids)
                try {
                    DbAccount dbAccount = new DbAccount(ownerId);
                    if (accountSelectAndDelete(dbAccount, dataSource)) {
                        log.info("account delete succeed---:" + dbAccount.getOwnerId());
                    }
                    for (int j = 0; j < daybetween; j++) {
                        DbUsageHistory dbHistory2 = new DbUsageHistory(ownerId);
                        // Each day is derived backwards from the end date by subtracting j days.
                        // TimeUtils.toYYYY_MM_dd formats it into the string compared against the
                        // date and dateEnd columns.
                        String date = TimeUtils.toYYYY_MM_dd(DateUtils.addDays(Misc.formatyyyymmdd(args[1]), -j));
                        dbHistory2.date = date;
                        if (historySelectByDateAndDelete(dbHistory2, dataSource)) {
                            log.info("usageHistory delete succeed---:" + dbHistory2.usrId + " and date is:" + date);
                        }
                    
                        DbOrder dbOrder = new DbOrder(ownerId);
                        dbOrder.dateEnd = date;
                        if (orderSelectAndDelete(dbOrder, dataSource)) {
                            log.info("order delete succeed---:" + dbOrder.ownerId + " and date is:" + date);
                        }
                    }
                } catch (Exception e) {
                    log.error(e.getMessage() + ownerId, e);
                }
            System.out.println("---------------recovery end---------------");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Exits with status 0 on every path that reaches here, including after logged errors.
        System.exit(0);
    }
    
    /**
     * Selects all order rows for the owner with that dateEnd. Only if a second row exists is the
     * first column of that second row taken as the id and deleted. One call therefore removes at
     * most one row; for example, three matches leave two.
     */
    private static boolean orderSelectAndDelete(DbOrder dbOrder, DataSource ds) throws SQLException {
        Connection conn = null;
        PreparedStatement st = null;       
        conn = ds.getConnection();
        try {
                st = conn.prepareStatement(
                        "SELECT * FROM `" + getOrderTableName() + "` WHERE ownerId=? AND dateEnd=? ");
                st.setLong(1, dbOrder.ownerId);
                st.setString(2,dbOrder.dateEnd);
                try {
                    ResultSet rs = st.executeQuery();
                    try {
                        boolean ret = rs.next();
                        if (ret&&rs.next()) {
                            int id=rs.getInt(1);
                            log.info("order table is going to deleting id is:"+id);
                            st = conn.prepareStatement("DELETE FROM `" + getOrderTableName() + "` WHERE id=? ");
                            st.setLong(1, id);
                            st.executeUpdate();
                            return  true;
                        }
                        return false;                        
                    } finally {
                        rs.close();
                    }
                } finally {
                    st.close();
                }
        } finally {
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Applies the same duplicate check to account rows flagged isLast=1. The row reached by the
     * second next() supplies the deleted id, and the method returns true only when that delete
     * ran.
     */
    private static boolean accountSelectAndDelete(DbAccount dbAccount, DataSource ds)
            throws SQLException {
        Connection conn = null;
        PreparedStatement st = null;       
		try {
			conn = ds.getConnection();		
			st = conn.prepareStatement(
			        "SELECT id, tradeDate, balance, deposit, withdraw, orderSeq, isLast FROM `" + getAccountTableName()
			        +"` WHERE ownerId=? AND isLast=1");
			st.setLong(1, dbAccount.getOwnerId());
			try {
			    ResultSet rs = st.executeQuery();
			    try {
			        boolean ret = rs.next();
			        if (ret&&rs.next()) {
			            int id=rs.getInt(1);
			            log.info("account table is going to deleting id is:"+id);
			            st = conn.prepareStatement("DELETE FROM `" + getAccountTableName() + "` WHERE id=? ");
			            st.setLong(1, id);
			            st.executeUpdate();
			            return true;
			        }
			        return false;
			    } finally {
			        rs.close();
			    }
			} finally {
			    st.close();
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
    }

    /**
     * Applies the same pattern to usageHistory rows matching usrId and date. The first column of
     * SELECT * is taken as the id, so this depends on id being the table's first column.
     */
    private static boolean historySelectByDateAndDelete(DbUsageHistory dbHistory2, DataSource ds)
            throws SQLException {
        Connection conn = null;
        PreparedStatement st = null;
		try {
			conn = ds.getConnection();
			st = conn.prepareStatement(
					"SELECT * FROM `" + getUsageHistoryTableName() + "` WHERE usrId=? AND date=? ");
			st.setLong(1, dbHistory2.usrId);
			st.setString(2, dbHistory2.date);
			try {
				ResultSet rs = st.executeQuery();
				try {
					boolean ret = rs.next();
					if (ret && rs.next()) {
						int id = rs.getInt(1);
						log.info("userHistory table is going to deleting id is:" + id);
						st = conn.prepareStatement("DELETE FROM `" + getUsageHistoryTableName() + "` WHERE id=? ");
						st.setLong(1, id);
						st.executeUpdate();
						return true;
					}
					return false;
				} finally {
					rs.close();
				}
			} finally {
				st.close();
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
    }

    private static String getUsageHistoryTableName() {
        return "usageHistory";
    }

    private static String getAccountTableName() {
        return "account";
    }
    
    /**
     * Table names are spliced into the SQL inside backticks, which also lets the SQL keyword ORDER
     * be used as this table's name.
     */
    private static String getOrderTableName() {
        return "order";
    }

    static {
        dataSource = DbSource.get();
    }

    /**
     * Loads $OOS_HOME/conf/db.conf once, at class initialisation. It builds dbNum pools from url0
     * to url(dbNum-1) plus one authenticate pool from urlAuthenticate, and all of them share the
     * remaining settings. This job uses only the authenticate pool, through get().
     */
    static class DbSource {
        private DbSource() {
        }

        static int dbNum;
        static Properties p = new Properties();
        static BasicDataSource[] dataSource;
        static BasicDataSource authenticateDataSource;

        public static BasicDataSource get() {
            return authenticateDataSource;
        }

        public static BasicDataSource[] gets() {
            return dataSource;
        }

        static {
            // Any failure opening, reading or closing the file is rethrown unchecked. Because it
            // is thrown from a static initialiser, it surfaces as ExceptionInInitializerError when
            // DbSource is first used.
            InputStream is;
            try {
                is = new FileInputStream(System.getenv("OOS_HOME") + "/conf/db.conf");
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            try {
                p.load(is);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // dbNum and the numeric pool settings must be present and parseable, since a missing
            // key passes null to Integer.parseInt and causes a NumberFormatException.
            dbNum = Integer.parseInt(p.getProperty("dbNum"));
            dataSource = new BasicDataSource[dbNum];
            authenticateDataSource = new BasicDataSource();
            for (int i = 0; i < dbNum; i++) {
                BasicDataSource ds = new BasicDataSource();
                ds.setDriverClassName(p.getProperty("driverClassName"));
                ds.setUsername(p.getProperty("username"));
                ds.setPassword(p.getProperty("password"));
                ds.setInitialSize(Integer.parseInt(p.getProperty("initialSize")));
                ds.setMaxActive(Integer.parseInt(p.getProperty("maxActive")));
                ds.setMinIdle(Integer.parseInt(p.getProperty("minIdle")));
                ds.setMaxIdle(Integer.parseInt(p.getProperty("maxIdle")));
                ds.setMaxWait(Integer.parseInt(p.getProperty("maxWait")));
                // An absent boolean setting reads as false, because Boolean.parseBoolean treats
                // null as false.
                ds.setDefaultAutoCommit(Boolean.parseBoolean(p.getProperty("defaultAutoCommit")));
                ds.setRemoveAbandoned(Boolean.parseBoolean(p.getProperty("removeAbandoned")));
                ds.setRemoveAbandonedTimeout(Integer.parseInt(p.getProperty("removeAbandonedTimeout")));
                ds.setPoolPreparedStatements(Boolean.parseBoolean(p.getProperty("poolPreparedStatements")));
                ds.setLogAbandoned(Boolean.parseBoolean(p.getProperty("logAbandoned")));
                ds.setValidationQuery(p.getProperty("validationQuery"));
                ds.setTestOnBorrow(Boolean.parseBoolean(p.getProperty("testOnBorrow")));
                dataSource[i] = ds;
                // The numbered pools differ only in this urlN value, which is set after all shared
                // settings.
                dataSource[i].setUrl(p.getProperty("url" + String.valueOf(i)));
            }
            BasicDataSource ds = new BasicDataSource();
            ds.setDriverClassName(p.getProperty("driverClassName"));
            ds.setUsername(p.getProperty("username"));
            ds.setPassword(p.getProperty("password"));
            ds.setInitialSize(Integer.parseInt(p.getProperty("initialSize")));
            ds.setMaxActive(Integer.parseInt(p.getProperty("maxActive")));
            ds.setMinIdle(Integer.parseInt(p.getProperty("minIdle")));
            ds.setMaxIdle(Integer.parseInt(p.getProperty("maxIdle")));
            ds.setMaxWait(Integer.parseInt(p.getProperty("maxWait")));
            ds.setDefaultAutoCommit(Boolean.parseBoolean(p.getProperty("defaultAutoCommit")));
            ds.setRemoveAbandoned(Boolean.parseBoolean(p.getProperty("removeAbandoned")));
            ds.setRemoveAbandonedTimeout(Integer.parseInt(p.getProperty("removeAbandonedTimeout")));
            ds.setPoolPreparedStatements(Boolean.parseBoolean(p.getProperty("poolPreparedStatements")));
            ds.setLogAbandoned(Boolean.parseBoolean(p.getProperty("logAbandoned")));
            ds.setValidationQuery(p.getProperty("validationQuery"));
            ds.setTestOnBorrow(Boolean.parseBoolean(p.getProperty("testOnBorrow")));
            authenticateDataSource = ds;
            // The authenticate pool repeats the shared settings of the numbered pools but uses its
            // own urlAuthenticate address.
            authenticateDataSource.setUrl(p.getProperty("urlAuthenticate"));
        }
    }
}
