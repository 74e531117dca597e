/*
 * Mutable holder of migration parameters; each of the three int counts starts at -1.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

public class MigrateParams {
    public String objName;
    public int uploadNum = -1;
    public int objVersions = -1;
    public int initialNum = -1;
}
