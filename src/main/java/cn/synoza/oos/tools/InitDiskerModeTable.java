/*
 * Fills the disker-mode HBase table from a file of "host:port,mode" lines. exec takes exactly one
 * argument and creates the table through HBaseDiskerMode.createTable. It then splits each trimmed
 * line on commas and passes the first two fields to HBaseClient.diskerModeInsert. Any failure,
 * including a malformed line, is caught and printed, which ends the load partway through.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseDiskerMode;

import java.io.BufferedReader;
import java.io.FileReader;

public class InitDiskerModeTable implements Program {
    private static HBaseClient hbaseClient = HBaseClient.getInstance();

    @Override
    public String usage() {
        return "bin/oos 100m initDiskerModeTable \n"
                + "filename (Line Format: host:port,{DIR|KV_CMR|KV_SMR}) \n";
    }
    
    @Override
    public void exec(String[] args) throws Exception {
        // A wrong argument count prints the usage and returns normally, with no error status.
        if (args.length != 1) {
            System.out.println(usage());
            return;
        }

        try (
                BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        ) {
            HBaseDiskerMode.createTable(OosHHZConfig.getConfig());

            String line;
            while ((line = reader.readLine()) != null) {
                // A line with no comma, or a blank line, splits into one element, so reading index
                // 1 throws and is caught below. Fields after the second are ignored, and the mode
                // is not checked against the listed values here.
                String[] lineSplitted = line.trim().split(",");
                String host = lineSplitted[0];
                String diskerMode = lineSplitted[1];
                hbaseClient.diskerModeInsert(host, diskerMode);
            }
            System.out.println("disker-mode table ready");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        InitDiskerModeTable tool = new InitDiskerModeTable();
        tool.exec(args);
    }

}
