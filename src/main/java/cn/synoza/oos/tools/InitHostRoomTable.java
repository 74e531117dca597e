/*
 * Fills the host-room HBase table from a file of "host:port,room" lines. exec takes one file
 * argument and creates the table through HBaseHostRoom.createTable. It then inserts each host/room
 * pair with HBaseClient.hostRoomInsert, stopping at the first failing line with a printed stack
 * trace.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.common.conf.OosHHZConfig;
import cn.synoza.oos.hbase.HBaseClient;
import cn.synoza.oos.hbase.HBaseHostRoom;

import java.io.BufferedReader;
import java.io.FileReader;

public class InitHostRoomTable implements Program {
    private static HBaseClient hbaseClient = HBaseClient.getInstance();

    @Override
    public String usage() {
        return "bin/oos 100m addhostroomtable \n"
                + "fileName (Line Format: host:port,room) \n";
    }

    @Override
    public void exec(String[] args) {
        // Anything other than exactly one argument prints the usage and returns without touching
        // HBase.
        if (args.length != 1) {
            System.out.println(usage());
            return;
        }

        try (
                BufferedReader reader = new BufferedReader(new FileReader(args[0]));
        ) {
            HBaseHostRoom.createTable(OosHHZConfig.getConfig());

            String line;
            while ((line = reader.readLine()) != null) {
                // For example, "h1:80,r1" gives host "h1:80" and room "r1". A line without a comma
                // has no index 1 and aborts the loop through the catch below.
                String[] lineSplitted = line.trim().split(",");
                String host = lineSplitted[0];
                String room = lineSplitted[1];
                hbaseClient.hostRoomInsert(host, room);
            }
            System.out.println("host-room table ready");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        InitHostRoomTable tool = new InitHostRoomTable();
        tool.exec(args);
    }

}
