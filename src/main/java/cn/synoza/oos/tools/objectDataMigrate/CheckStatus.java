/*
 * Outcome labels stored in TaskResult.status; CheckTask sets CORRECT, CHECK_IGNORE, MISS, ERROR or
 * RETRY.
 */
package cn.synoza.oos.tools.objectDataMigrate;

public class CheckStatus {

    static final String CORRECT = "CORRECT";

    static final String CHECK_IGNORE = "CHECK_IGNORE";

    static final String MISS = "MISS";

    static final String ERROR = "ERROR";

    static final String RETRY = "RETRY";

    static final String INVALID = "INVALID";
}
