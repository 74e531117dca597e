/*
 * String status codes written to TaskResult.status and passed to recordResult; CheckMD5Task uses
 * CORRECT, CHECK_IGNORE, EXCLUDE, FIXED and RETRY.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

public class CheckStatus{
    // 检查通过
    final static String CORRECT = "CORRECT";
    // 错误状态
    final static String MISS = "MISS";
    
    // objectMD5表中的数据不存在，或bucket不存在
    final static String CHECK_IGNORE = "CHECK_IGNORE";
    
    // 已修复的错误
    final static String FIXED = "FIXED";
    
    // 存在瞬时ERROR
    final static String RETRY = "RETRY";
    
    // 未知错误，没有办法处理的
    final static String INVALID = "INVALID";
    
    // 排除迁移的文件
    final static String EXCLUDE = "EXCLUDE";

    // 未确认结果
    final static String ERROR = "ERROR";
}
