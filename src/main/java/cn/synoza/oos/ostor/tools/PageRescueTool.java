package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.common.ReplicaMode;
import cn.synoza.oos.mq.MessageQueue;
import cn.synoza.oos.ostor.Route;
import cn.synoza.oos.ostor.hbase.OstorMq;
import cn.synoza.oos.ostor.rescuer.BaseRescuer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Time;

public class PageRescueTool implements Program {
    static {
        // This property is set before the log field below creates its logger, because static
        // initialisers run in textual order.
        System.setProperty("log4j.log.app", "tools");
    }

    private static final Log log = LogFactory.getLog(PageRescueTool.class);

    private static OstorMq mq = new OstorMq();

    @Override
    public String usage() {
        return "Usage: bin/oos 100m pageRescueTool filename\nLine format: pageKey,vdisk,replica";
    }

    @Override
    public void exec(String[] args) throws Exception {
        try (BufferedReader reader = new BufferedReader(new FileReader(args[0]))) {
            String line;
            int lineNum = 0;
            while ((line = reader.readLine()) != null) {
                lineNum++;
                String[] split = line.trim().split(",");
                String pageKey = split[0];
                // The key must be 48 or 128 characters long, twice the 24- and 64-byte page key
                // lengths written as hex.
                if (pageKey.length() != 128 && pageKey.length() != 48) {
                    log.error("Wrong pageKey, lineNum=" + lineNum);
                    continue;
                }
                int vdisk = Integer.parseInt(split[1]);
                // vdisk must lie in the range from 0 up to, but not including, the total vdisk
                // count.
                if (vdisk < 0 || vdisk >= Route.getTotalVDiskNumber()) {
                    log.error("Wrong vdisk, lineNum=" + lineNum);
                    continue;
                }
                String replica = split[2];
                if (ReplicaMode.parser(replica) == null) {
                    log.error("Wrong replicaMode, lineNum=" + lineNum);
                    continue;
                }
                // The message key combines vdisk, replica mode and page key. It is stored with
                // UNHANDLED status and a detail that records the creation time and the tool name,
                // and the put is tried up to 3 times.
                String key = OstorMq.KeyType.PAGE_RESCUE.buildRescuePageKey(vdisk, replica, pageKey);
                BaseRescuer.HandleDetail detail = BaseRescuer.HandleDetail.buildHandleDetail();
                detail.setCreateTime(Time.now()).setDescription("PageRescueTool");
                try {
                    mq.putWithRetries(mq.mq_todo, Bytes.toBytes(key), MessageQueue.Status.UNHANDLED.bytesValue(),
                            detail.toBytes(), 3);
                } catch (IOException ioe) {
                    log.error("Put message failed, pageKey=" + pageKey + "vdisk=" + vdisk + "replica=" + replica);
                }
            }
        }
        log.info("All done");
    }

    public static void main(String[] args) throws Exception {
        new PageRescueTool().exec(args);
    }
}
