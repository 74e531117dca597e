package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.hbase.ManagementUser;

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
        ManagementUser.init();
    }

    public static void main(String[] args) throws Exception {
        ManagementServerInit init = new ManagementServerInit();
        init.exec(args);
        // Exits with status 0 once init returns normally, so the status signals success.
        System.exit(0);
    }

}
