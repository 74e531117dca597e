/*
 * Deletes one duplicate row per key from the pay database tables account, usageHistory and order,
 * for each user id found in usage history within a date range that defaults to yesterday through
 * today. exec reads the range and asks DBPay for the user ids. On one connection with auto-commit
 * off, it runs the account check once per owner, and the usage-history and order checks once per
 * owner per day, counting back from the end date. Every delete of the run is in a single
 * transaction that commits only after the last owner, and any exception rolls all of it back.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.db.DbSource;
import cn.synoza.oos.server.db.dbpay.DBPay;
import cn.synoza.oos.server.db.dbpay.DbOrder;
import cn.synoza.oos.server.db.dbpay.DbUsageHistory;
import cn.synoza.oos.server.util.Misc;

import common.time.TimeUtils;
import common.util.GetOpt;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs as a Program: usage() gives the command line, exec(args) does the work, and main wraps exec
 * so the tool can run on its own.
 */
public class DeleteRedundantRecord implements Program {

	private static Log log;
	static {
		// Set before the logger is obtained so that any logging configuration that reads
		// log4j.log.app sees the value tools when it is set up.
		System.setProperty("log4j.log.app", "tools");
		log = LogFactory.getLog(DeleteRedundantRecord.class);
	}

	/**
	 * Exits with -1 when exec throws and 0 otherwise, so a caller can tell a rolled-back run from
	 * a finished one; an early return on a reversed range still exits 0.
	 */
	public static void main(String[] args) {

		try {
			new DeleteRedundantRecord().exec(args);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			System.exit(-1);
		}
		System.exit(0);
	}

	@Override
	public String usage() {
		return "bin/oos 100m deleteRedundantRecord [-dateBegin yyyy-mm-dd] [-dateEnd yyyy-mm-dd] \n";
	}

	@SuppressWarnings("deprecation")
	@Override
	public void exec(String[] args) throws Exception {
		GetOpt opt = new GetOpt("[dateBegin]:[dateEnd]:", args);

		// Both bounds are yyyy-MM-dd text; with no options the range is yesterday through today,
		// which counts as two days.
		String dateBegin = opt.getOpt("dateBegin", TimeUtils.toYYYY_MM_dd(DateUtils.addDays(new Date(), -1)));
		String dateEnd = opt.getOpt("dateEnd", Misc.formatyyyymmdd(new Date()));
		log.info("-----startTime is:" + dateBegin);
		log.info("-----endTime is:" + dateEnd);

		// The strings are parsed back to millisecond timestamps only to check their order and
		// count days; the queries below bind the date strings.
		long timeBegin = Misc.formatyyyymmdd(dateBegin).getTime();
		long timeEnd = Misc.formatyyyymmdd(dateEnd).getTime();
		if (timeEnd < timeBegin) {
			log.info("time end is befor time begin.");
			return;
		}
		Date date_end = new Date(timeEnd);
		// Days in the range with both ends included: with dateBegin one day before dateEnd the
		// difference is 86400000 ms, so 86400000 / 86400000 + 1 = 2, and equal dates give 1.
		long daybetween = (timeEnd - timeBegin) / (24 * 60 * 60 * 1000) + 1;
		log.info("----time sub is:" + daybetween);

		DbUsageHistory dbHistory = new DbUsageHistory();
		dbHistory.dateBegin = dateBegin;
		dbHistory.dateEnd = dateEnd;
		DBPay dbPay = DBPay.getInstance();
		// The owner loop below iterates dbHistory.ids after this call, which uses the same
		// dateBegin and dateEnd as its filter.
		dbPay.historySelectUsrIds(dbHistory);

		Connection conn = null;
		try {
			conn = DbSource.getConnection();
			// Auto-commit is off so the deletes for every owner and every day form one
			// transaction; it is committed only after the loop, and the catch block rolls back
			// everything done before a failure.
			conn.setAutoCommit(false);
			for (Long ownerId : dbHistory.ids) {

                //delete account
                if (accountSelectAndDelete(ownerId, conn)) {
                    log.info("account delete succeed---:" + ownerId);
                }

                // j = 0 is dateEnd and j = daybetween - 1 is dateBegin; with a two-day range the
                // dates checked are dateEnd and the day before it.
                for (int j = 0; j < daybetween; j++) {
                    //delete userHistory
                    DbUsageHistory dbHistory2 = new DbUsageHistory(ownerId);
                    String date = TimeUtils.toYYYY_MM_dd(DateUtils.addDays(date_end, -j));
                    dbHistory2.date = date;
                    if(historySelectByDateAndDelete(dbHistory2, conn)){
                        log.info("usageHistory delete succeed---:"+ dbHistory2.usrId + " and date is:" + date);
                    }
                    //delete order
                    DbOrder dbOrder = new DbOrder(ownerId);
                    dbOrder.dateEnd = date;
                    if(orderSelectAndDelete(dbOrder, conn)){
                        log.info("order delete succeed---:" + dbOrder.ownerId +" and date is:" + date);
                    }

                }

			}
            conn.commit();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            log.info("roll back.");
            if (conn != null) {
                conn.rollback();
            }
            throw e;
        } finally {
			try {
				if (conn != null) {
					// Auto-commit is restored before close on both the success and the failure
					// path; an exception here is only logged, so it cannot replace the outcome of
					// the try block.
					conn.setAutoCommit(true);
					conn.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		log.info("---------------recovery end---------------");
		System.out.println("---------------recovery end---------------");
	}

    /**
     * Looks up order rows for one owner whose dateEnd equals the given day and deletes at most one
     * of them. The first row read is kept and the second row read is deleted: with ids read as 5,
     * 9, 12 it deletes 9, keeps 5 and 12, and returns true. With zero or one row it deletes
     * nothing and returns false. The query has no ORDER BY, so the database decides which row is
     * read second.
     */
    private boolean orderSelectAndDelete(DbOrder dbOrder, Connection conn) throws SQLException {
        ResultSet rs = null;
        PreparedStatement st = null;
        try {
            // The table name is wrapped in backticks because ORDER is a reserved SQL word.
            st = conn.prepareStatement("SELECT id FROM `" + getOrderTableName()
                    + "` WHERE ownerId=? AND dateEnd=? ");
            st.setLong(1, dbOrder.ownerId);
            st.setString(2, dbOrder.dateEnd);
            rs = st.executeQuery();
            boolean ret = rs.next();
            if (ret&&rs.next()) {
                int id = rs.getInt(1);
                log.info("order table is going to deleting id is:" + id );
                PreparedStatement st_delete = null;
                try {
                    st_delete = conn.prepareStatement("DELETE FROM `" + getOrderTableName() + "` WHERE id=? ");
                    st_delete.setLong(1, id);
                    st_delete.executeUpdate();
                    return true;
                } finally {
                    if (st_delete != null) {
                        st_delete.close();
                    }
                }

            }
            return false;
        } finally {
            try {
                if (st != null) {
                    st.close();
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }
    }

	/**
	 * Same keep-first, delete-second rule as orderSelectAndDelete, applied to the owner's account
	 * rows with isLast=1; it runs once per owner, not once per day.
	 */
	private boolean accountSelectAndDelete(long ownerId, Connection conn) throws SQLException {
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement("SELECT id FROM `" + getAccountTableName()
					+ "` WHERE ownerId=? AND isLast=1");
			st.setLong(1, ownerId);
			rs = st.executeQuery();
			boolean ret = rs.next();
			if (ret&&rs.next()) {
				int id = rs.getInt(1);
                log.info("account table is going to deleting id is:" + id);
                PreparedStatement st_delete = null;
                try {
                    st_delete = conn.prepareStatement("DELETE FROM `" + getAccountTableName() + "` WHERE id=? ");
                    st_delete.setLong(1, id);
                    st_delete.executeUpdate();
                    return true;
                } finally {
                    if (st_delete != null) {
                        st_delete.close();
                    }
                }
					
			}
			return false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}

	}

	/**
	 * Same keep-first, delete-second rule for usageHistory rows that match usrId and one date
	 * string.
	 */
	private boolean historySelectByDateAndDelete(DbUsageHistory dbHistory, Connection conn) throws SQLException {

		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			st = conn.prepareStatement("SELECT id FROM `" + getUsageHistoryTableName()
					+ "` WHERE usrId=? AND date=? ");
			st.setLong(1, dbHistory.usrId);
			st.setString(2, dbHistory.date);
			rs = st.executeQuery();

            boolean ret = rs.next();
            if(ret&&rs.next()){
                int id = rs.getInt(1);
                log.info("userHistory table is going to deleting id is:" + id);
                PreparedStatement st_delete = null;
                try {
                    st_delete = conn.prepareStatement("DELETE FROM `" + getUsageHistoryTableName() + "` WHERE id=? ");
                    st_delete.setLong(1, id);
                    st_delete.executeUpdate();
                    return true;
                } finally {
                    if (st_delete != null) {
                        st_delete.close();
                    }
                }
            }
			return false;
		} finally {
			try {
				if (st != null) {
					st.close();
				}
			} finally {
				if (rs != null) {
					rs.close();
				}
			}
		}

	}

	/**
	 * Table names are fixed here and concatenated into the SQL text, because identifiers cannot be
	 * bound as statement parameters.
	 */
	private static String getUsageHistoryTableName() {
		return "usageHistory";
	}

	private static String getAccountTableName() {
		return "account";
	}

	private static String getOrderTableName() {
		return "order";
	}
}
