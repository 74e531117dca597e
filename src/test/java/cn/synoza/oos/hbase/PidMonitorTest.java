package cn.synoza.oos.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.Test;

import cn.synoza.common.Consts;

/**
 * PidMonitor as bin/oos starts it, its hosts on this machine (conf/hosts) where the SSH stand-in
 * runs ps, its mail to the local mail server (read back over POP3): a watched process that is
 * missing is mailed, one that runs is not.
 */
public class PidMonitorTest {
    static final String HOME = Consts.SYSTEM_ENV_OOS_HOME;
    /** The commands of one round: 4 + 1 + 4 + 3 + 3 + 2 over the six hosts. */
    static final int COMMANDS = 17;

    static Process monitor() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(HOME + "/bin/oos", "128m", "cn.synoza.oos.hbase.PidMonitor");
        builder.environment().put("JAVA_OPTS", "-Djdk.net.hosts.file=" + HOME + "/conf/hosts");
        return builder.redirectErrorStream(true).directory(new File(HOME)).start();
    }

    /** The mails root@localhost holds, the last one's body first. */
    static Object[] mails() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("pop3");
        store.connect("127.0.0.1", 9171, "root@localhost", "root@localhost");
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            Message[] messages = inbox.getMessages();
            Object last = messages.length == 0 ? "" : messages[messages.length - 1].getContent();
            Object[] result = {last, messages.length};
            inbox.close(false);
            return result;
        } finally {
            store.close();
        }
    }

    /** The lines "Result:" the monitor logs once a round, each command finding its process. */
    static int rounds(Process monitor, StringBuilder log) throws Exception {
        InputStream in = monitor.getInputStream();
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end && log.toString().split("Result:", -1).length <= COMMANDS) {
            if (in.available() > 0) {
                log.append((char) in.read());
            } else {
                Thread.sleep(50);
            }
        }
        return log.toString().split("Result:", -1).length - 1;
    }

    @Test
    public void aMissingProcessIsMailedARunningOneIsNot() throws Exception {
        Process watched = new ProcessBuilder("bash", "-c", "sleep 120; :", "watched", "-Dproc_namenode", "-Dproc_master",
                "-Dproc_zkfc", "-Dzookeeper", "-Dproc_datanode", "-Dproc_regionserver").start();
        int before = (Integer) mails()[1];
        Process monitor = monitor();
        StringBuilder log = new StringBuilder();
        try {
            assertEquals(log.toString(), COMMANDS, rounds(monitor, log));
        } finally {
            monitor.destroy();
            watched.destroy();
            watched.waitFor();
        }
        Thread.sleep(1000);
        assertEquals(before, mails()[1]);

        monitor = monitor();
        try {
            Object[] mails = mails();
            for (int i = 0; i < 60 && (Integer) mails[1] == before; i++) {
                Thread.sleep(1000);
                mails = mails();
            }
            assertEquals(before + 1, mails[1]);
            String body = mails[0].toString();
            assertTrue(body, body.startsWith("主机：host01.example</br>丢失进程：NameNode</br>启动命令：cd ~/sdb/startDir/namenode"));
            assertTrue(body, body.contains("主机：host06.example</br>丢失进程：DataNode</br>"));
        } finally {
            monitor.destroy();
        }
    }
}
