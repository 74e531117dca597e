package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseManagementUser;

/**
 * Initializes the management server's users, roles and privileges in HBase.
 */
public class ManagementServerInit implements Program {


    @Override
    public String usage() {
        return "init management server user,role,privilege";
    }

    @Override
    public void exec(String[] strings) throws Exception {
        HBaseManagementUser.init(OosHHZConfig.getConfig());
    }

    public static void main(String[] args) throws Exception {
        ManagementServerInit init = new ManagementServerInit();
        init.exec(args);
        // Exits with status 1 even when init returns normally, so the status can't signal success.
        System.exit(1);
    }

}
