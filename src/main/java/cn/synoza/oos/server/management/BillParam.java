/*
 * Holds bill request inputs: file name, region and user name sets, storage type, date range.
 */
package cn.synoza.oos.server.management;

import java.util.Set;

public class BillParam {
    public String downloadFileName;
    public Set<String> regionNames;
    public Set<String> userNames;
    public String storageType;
    public String beginDate;
    public String endDate;
}
