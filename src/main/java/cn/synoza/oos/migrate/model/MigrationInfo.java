/*
 * Adds a migration date, parsed from a yyyyMMddHHmmss string, to AkSkInfo credentials.
 */
package cn.synoza.oos.migrate.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 继承自AkSkInfo
 *
 */
public class MigrationInfo extends AkSkInfo{
	/**
	 * 值类似
	 * 
	 * 20161112000000
	 */
	private String migrationString;
	private Date migrationDate;
	private static SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
	public MigrationInfo(String dateString) throws ParseException{
		
		this.setMigrationDate(dateString);
	}
	
	
	public MigrationInfo(String ak,String sk){
		super(ak, sk);
	}


	/**
	 * The string is stored before parsing, so a ParseException leaves the new string paired with
	 * the previous date.
	 */
	public void setMigrationDate(String dateString) throws ParseException{
		migrationString = dateString;
		migrationDate = formater.parse(migrationString);
	}
	
	public Date getMigrationDate(){
		return migrationDate;
	}

	@Override
	public String toString() {
	
		// Prints "null" when the object was built from ak and sk alone.
		return String.valueOf(migrationDate);
	}
}
