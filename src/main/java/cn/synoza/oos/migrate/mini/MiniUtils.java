package cn.synoza.oos.migrate.mini;

import java.util.Locale;

/**
 * Names on the OOS side of an Atmos migration.
 */
public class MiniUtils {
	/**
	 * The target bucket of an Atmos pool: the user id (the part of "subtenant/uid" after the
	 * slash) and the pool, joined by "-", in the characters a bucket name allows; so
	 * ("st1/user_1", "15001") gives "user-1-15001", whose pool ObjectRemover reads back after the
	 * last "-".
	 */
	public static String getBucketName(String ak, String pool) {
		return (ak.substring(ak.indexOf('/') + 1) + "-" + pool).toLowerCase(Locale.ENGLISH)
				.replaceAll("[^a-z0-9.-]", "-");
	}
}
