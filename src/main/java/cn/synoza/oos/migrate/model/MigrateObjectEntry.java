/*
 * Records what happened when one listed object was migrated: a status that is FAIL until set to
 * SUCCESS, a message, whether the object already existed on the target, its entry type and the
 * ListEntry it came from. Unknown JSON properties are ignored when this is read.
 */
package cn.synoza.oos.migrate.model;

import cn.synoza.oos.migrate.rest.ListEntry;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrateObjectEntry {
	public static final int FAIL=-1;
	public static final int SUCCESS=0;
	public int migrateStatus = FAIL;
	public String message;
	public boolean existOnTarget;
	public EntryType entryType;
	
	public int getMigrateStatus() {
		return migrateStatus;
	}
	public void setMigrateStatus(int migrateStatus) {
		this.migrateStatus = migrateStatus;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public enum EntryType{
		OOS,
		ATMOS,
		OOS_COPYPART;
	}
	
	private ListEntry listEntry;

	public ListEntry getListEntry() {
		return listEntry;
	}

	public void setListEntry(ListEntry listEntry) {
		this.listEntry = listEntry;
	}
}
