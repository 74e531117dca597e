/*
 * Mutable record of one user's active package: opened quotas in the open fields, remaining amounts
 * in the left fields, plus dates and close flag.
 */
package cn.synoza.oos.userpackage;

class UserPackage {
	public Long id;
	public String userName;
	public long openStorage;
	public long openFlow;
	public long openGhRequest;
	public long openOtherRequest;
	public long leftStorage;
	public long leftFlow;
	public long leftGhRequest;
	public long leftOtherRequest;
	public int packageId;
	public String packageStartDate;
	public String packageEndDate;
	public byte isClose;
}
