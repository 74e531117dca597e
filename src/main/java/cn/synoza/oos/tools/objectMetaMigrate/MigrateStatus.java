/*
 * String outcome codes for migration; EXCLUDE and INVALID hold the same strings as the CheckStatus
 * constants of the same names.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

public class MigrateStatus{
    // 迁移成功
    final static String SUCCESS = "SUCCESS";
    // 存在瞬时ERROR
    final static String FAILED = "FAILED";
    // 元数据不存在中止迁移(对象已删除), objectMD5Table中存在数据但是objectTable中对应的对象元数据不存在
    final static String IGNORE = "IGNORE";
    // 排除迁移的文件
    final static String EXCLUDE = "EXCLUDE";
    // 未知错误，没有办法处理的
    final static String INVALID = "INVALID";
}
