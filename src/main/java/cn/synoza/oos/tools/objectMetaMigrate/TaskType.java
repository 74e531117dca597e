/*
 * Selects the task to run; TaskConfig picks its config file and ProgressLog its table from it.
 */
package cn.synoza.oos.tools.objectMetaMigrate;

public enum TaskType {

    META_MIGRATE,

    META_CHECK_OBJECT,

    META_CHECK_MD5;
}
