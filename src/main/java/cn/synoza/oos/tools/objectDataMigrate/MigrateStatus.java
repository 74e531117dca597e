/*
 * Outcome labels stored in TaskResult.status; MigrateTask sets SUCCESS, IGNORE or FAILED.
 */
package cn.synoza.oos.tools.objectDataMigrate;

public class MigrateStatus {

    static final String SUCCESS = "SUCCESS";

    static final String FAILED = "FAILED";

    static final String IGNORE = "IGNORE";

    static final String UNEXPECTED = "UNEXPECTED";

    static final String INVALID = "INVALID";
}
