/*
 * Command-line tool that reads and writes values in the coordination store, either per-pdisk data
 * through PDiskNode (by host and pdisk) or raw values by path through the static DSyncService.
 * main dispatches on the first argument, ignoring case, and requires an exact argument count for
 * each command. It prints the helper's result and exits with 0. A wrong count or an unknown
 * command prints "IllegalArgment" and exits with -1. Most helpers catch exceptions and return the
 * message instead, so a failed call still prints and exits with 0. The set commands print an empty
 * line on success.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.oos.ostor.disk.PDiskNode;
import cn.synoza.oos.ostor.hbase.OstorHHZConfig;

import java.io.IOException;

import org.apache.hadoop.hbase.util.Bytes;

public class ZKTool implements Program {
    /**
     * Used by getValue and setValue. It is created once when the class loads.
     */
    private static DSyncService dsync;
    static {
        try {
            dsync = new DSyncService(OstorHHZConfig.getQuorumServers(), OstorHHZConfig.getSessionTimeout());
        } catch (IOException e) {
            // Wrapping in RuntimeException makes a failed connection abort class loading, so no
            // command can run.
            throw new RuntimeException("Create dsyncService failed", e);
        }
    }
    
    public static void main( String[] args ) 
    {
        // Without this check, reading args[0] would throw ArrayIndexOutOfBoundsException.
        if(args.length == 0)
        {
            System.out.println("IllegalArgment");
            // Each branch ends in System.exit, so later command checks never run after a match.
            System.exit(-1);
        }
        if(args[0].equalsIgnoreCase("getpdiskvalue"))
        {
            //ex. args: getpdiskvalue <host> 1
            if(args.length != 3)
            {
                System.out.println("IllegalArgment");
                System.exit(-1);
            }
            // Prints either the pdisk data's toString() or an exception message. The exit code is
            // 0 in both cases.
            String rs = getPdiskValueInZK(args[1],args[2]);
            System.out.println(rs);
            System.exit(0);
        }
        if(args[0].equalsIgnoreCase("setpdiskvalue"))
        {
            //ex. args: setpdiskvalue <host> 1 xxxxx
            if(args.length != 4)
            {
                System.out.println("IllegalArgment");
                System.exit(-1);
            }
            String rs = setPdiskValueInZK(args[1],args[2],args[3]);
            System.out.println(rs);
            System.exit(0);
        }
        if(args[0].equalsIgnoreCase("getvalue"))
        {
            //ex. args: getvalue /ostor/ostorid/xxx.xml
            if(args.length != 2)
            {
                System.out.println("IllegalArgment");
                System.exit(-1);
            }
            String rs = getValue(args[1]);
            System.out.println(rs);
            System.exit(0);
        }
        if(args[0].equalsIgnoreCase("setvalue"))
        {
            //ex. args: setvalue /ostor/ostorid/xxx.xml xxxx
            if(args.length != 3)
            {
                System.out.println("IllegalArgment");
                System.exit(-1);
            }
            String rs = setValue(args[1],args[2]);
            System.out.println(rs);
            System.exit(0);
        }
        // Reached only when no command name matched.
        System.out.println("IllegalArgment: No such service");
        System.exit(-1);
    }
    
    /**
     * If the caught exception has no message, the caller prints "null".
     */
    public static String getPdiskValueInZK(String host,String pdisk){
        try {
            PDiskNode.DiskData pdiskData = PDiskNode.getInstance().getPDiskData(host, pdisk);
            return pdiskData.toString();
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    public static String setPdiskValueInZK(String host,String pdisk,String data){
        try {
            // The data string is encoded to UTF-8 bytes by Bytes.toBytes.
            PDiskNode.getInstance().setPDiskValue(host, pdisk, Bytes.toBytes(data), false);
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    public static String getValue(String path){
        // getDValue runs outside the try, so any exception it throws reaches main uncaught.
        DValue dvalue = dsync.getDValue(path, true);
        try {
            byte[] data = dvalue.get();
            // The stored bytes are decoded as UTF-8.
            return Bytes.toString(data);
        } catch (Exception e) {
            return e.getMessage();
        }
    }
    
    public static String setValue(String path,String data){
        DValue dvalue = dsync.getDValue(path, true);
        try {
            dvalue.set(Bytes.toBytes(data));
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    public String usage() {
        // No usage text is provided.
        return null;
    }

    /** bin/oos starts a Program through exec: it runs the commands of main. */
    public void exec(String[] args) throws Exception {
        main(args);
    }
}
