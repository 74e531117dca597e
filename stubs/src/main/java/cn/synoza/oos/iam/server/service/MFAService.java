/*
 * Stand-in for the MFA service of the OOS IAM server, which is not in this repository: the
 * management console calls it when it puts an owner on the MFA whitelist.
 */
package cn.synoza.oos.iam.server.service;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MFAService {
    private static final Log log = LogFactory.getLog(MFAService.class);

    /** Would set the account up to create its MFA devices in IAM; here it only records the call. */
    public static void initMfaCreator(String accountId) {
        log.info("IAM is not here: MFA creator of account " + accountId + " not set up.");
    }
}
