/*
 * Checks over SSH every 30 seconds that the expected Hadoop, HBase and ZooKeeper daemons are
 * running on a fixed set of hosts, and mails alerts. The static block builds a list of entries,
 * each holding a host, port, user, password and the ps commands to run there. exec schedules Task
 * on a Timer. Each run executes every command through sshShell, which appends an HTML report line
 * to a shared StringBuilder when a command prints nothing or the connection fails. From that
 * report and its static state, Task then decides whether to send an alert, a repeated alert, a
 * recovery mail or a daily all-clear through MailUtils.
 */
package cn.synoza.oos.hbase;

import cn.synoza.common.Consts;
import cn.synoza.common.Program;
import cn.synoza.common.conf.OOSConfig;
import cn.synoza.common.utils.MailUtils;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PidMonitor implements Program {
    private static Log log = LogFactory.getLog(PidMonitor.class);
    
    /**
     * Each command prints the PIDs of processes whose command line contains the marker, one per
     * line; grep -v grep drops the grep itself, so empty output means the daemon is missing.
     */
    private static final String NAMENODE = "ps -ef|grep -v grep|grep Dproc_namenode|awk '{print $2}'";
    private static final String HMASTER = "ps -ef|grep -v grep|grep Dproc_master|awk '{print $2}'";
    private static final String ZKFC = "ps -ef|grep -v grep|grep Dproc_zkfc|awk '{print $2}'";
    private static final String ZK = "ps -ef|grep -v grep|grep Dzookeeper|awk '{print $2}'";
    private static final String DATANODE = "ps -ef|grep -v grep|grep Dproc_datanode|awk '{print $2}'";
	private static final String RS = "ps -ef|grep -v grep|grep Dproc_regionserver|awk '{print $2}'";
    
    /**
     * Hosts in the order Task.run checks them, each with the commands for the daemons expected on
     * it.
     */
    private static final List<Entry> list = new ArrayList<Entry>();
    
    static{
    	// The hosts' login password is the pidMonitor.password setting of conf/oos.xml.
    	String pwd = OOSConfig.getString("pidMonitor.password", null);
    	// Each host is reached on port 22 as user hbase with the same password. The commands added
    	// after each host decide which daemons it must run.
    	Entry entry = new Entry("host01.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(NAMENODE);
    	entry.commonds.add(HMASTER);
    	entry.commonds.add(ZKFC);
    	entry.commonds.add(ZK);
    	list.add(entry);
    	
    	entry = new Entry("host02.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(ZK);
    	list.add(entry);
    	
    	entry = new Entry("host03.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(NAMENODE);
    	entry.commonds.add(HMASTER);
    	entry.commonds.add(ZKFC);
    	entry.commonds.add(ZK);
    	list.add(entry);
    	
    	entry = new Entry("host04.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(ZK);
    	entry.commonds.add(RS);
    	entry.commonds.add(DATANODE);
    	list.add(entry);
    	
    	entry = new Entry("host05.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(ZK);
    	entry.commonds.add(RS);
    	entry.commonds.add(DATANODE);
    	list.add(entry);
    	
    	entry = new Entry("host06.example",22,"hbase",pwd,new ArrayList<String>());
    	entry.commonds.add(RS);
    	entry.commonds.add(DATANODE);
    	list.add(entry);
    }

	public static void main(String[] args){
		
	}
	
	/**
	 * Runs one command over a new session and examines only the first read of up to 1024 bytes. No
	 * output appends a missing-process message, with the host and a start command chosen by the
	 * marker in the command. Any failure appends a connection-failed message, and non-empty output
	 * is only logged.
	 */
	public static void sshShell(String host,int port, String username, String pwd, String command,StringBuilder sb){
		JSch client = new JSch();
		Session session = null;
        Channel channel = null;
		try{
			session = client.getSession(username,host,port);
			// Answers yes to every prompt, such as host-key confirmation, and supplies pwd as the
			// password.
			UserInfo userInfo = new UserInfo() {
				
				@Override
				public boolean promptYesNo(String arg0) {
					return true;
				}
				
				@Override
				public boolean promptPassword(String arg0) {
					return true;
				}
				
				@Override
				public boolean promptPassphrase(String arg0) {
					return true;
				}
				
				@Override
				public String getPassword() {
					return pwd;
				}
				
				@Override
				public String getPassphrase() {
					return null;
				}
				
				@Override
				public void showMessage(String arg0) {
					
				}
			};
			session.setUserInfo(userInfo);
			// Socket timeout of 10000 ms, so an unreachable host can hold a round for several
			// seconds per command.
			session.setTimeout(10000);
			session.connect();
			channel = session.openChannel("exec");
			((ChannelExec)channel).setCommand(command);
            channel.setInputStream(null);
            // dontclose: closing the channel would otherwise close System.err, and the log with it.
            ((ChannelExec) channel).setErrStream(System.err, true);
            channel.connect();
            InputStream in = channel.getInputStream();
            //从远程获取得到的结果集放在这里
            byte[] data = new byte[1024];
            // -1 means the remote command closed its output without printing anything, that is, no
            // matching PID.
            int len = in.read(data);
            if(len == -1){
            	// The branches match the markers in the ps commands above; a new command needs its
            	// own branch, or a missing process produces no report line.
            	if(command.contains("namenode")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("NameNode</br>")
            		  .append("启动命令：cd ~/sdb/startDir/namenode</br>").append("nohup hdfs namenode &");
            	}else if(command.contains("master")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("HMaster</br>")
            		  .append("启动命令：cd ~/sdb/startDir/hmaster</br>").append("nohup hbase master start &");
            	}else if(command.contains("zkfc")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("DFSZKFailoverController</br>")
            		  .append("启动命令：cd ~/sdb/startDir/zkfc</br>").append("nohup hdfs zkfc &");
            	}else if(command.contains("zookeeper")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("QuorumPeerMain</br>")
          		  	  .append("启动命令：cd ~/sdb/startDir/zk</br>").append("zkServer.sh start");
            	}else if(command.contains("datanode")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("DataNode</br>")
            		  .append("启动命令：cd ~/sdb/startDir/datanode</br>").append("nohup hdfs datanode &");
            	}else if(command.contains("regionserver")){
            		sb.append("主机：").append(host).append("</br>").append("丢失进程：").append("HRegionServer</br>")
          		  		.append("启动命令：cd ~/sdb/startDir/regionserver</br>").append("nohup hbase regionserver start &");
            	}
            }else{
            	log.info("Host: " + host +", command: " + command + ", Result:" +  new String(data, 0, len, Consts.STR_UTF8));
            }
		} catch (Throwable e) {
			log.error(e.getMessage(),e);
			// String.valueOf turns a null exception message into the text null rather than
			// failing.
			sb.append("主机：").append(host).append("</br>").append("连接失败：").append(String.valueOf(e.getMessage())).append("</br>");
			return;
		}finally{
			if (session != null) {
				session.disconnect();
			}
			if (channel != null) {
				channel.disconnect();
			}    	
		}
	}
	
	public String usage() {
		return null;
	}

	/**
	 * 每30秒检测一次，如果Result不为空，并且内容和之前发送的不一样，就发邮件
	 * 为空,并且是从非空[即上一次发生了错误]到空，发恢复邮件
	 * 每发送一次有错误的邮件后，记住时间A
	 * 每检测一次，如果当前时间与A时间相隔10分钟，则发送一次有错误的邮件
	 * @throws Exception
	 */
	public void exec(String[] args) throws Exception {
		// The first run is immediate, then every 30000 ms. Runs share the one timer thread, so a
		// slow round delays the next.
		Timer timer = new Timer();
		timer.schedule(new Task(), 0, 1000 * 30);
		// bin/oos ends the JVM once exec returns; the monitor runs until it is stopped.
		Thread.currentThread().join();
	}
	
	/**
	 * All state is static: prefix is the last report mailed, last is the time of the last alert
	 * mail, inter is the 600000 ms repeat interval, normal is the time of the last alert or daily
	 * mail, and isSend marks an alert that has not yet had a recovery mail.
	 */
	static class Task extends TimerTask {

		static StringBuilder prefix = new StringBuilder();
		static long last = 0;
		static long inter = 1000*60*10;
		private static final long ONE_DAY = 86400000L;
		static long normal = System.currentTimeMillis();
		static boolean isSend = false;

		public void run() {
			StringBuilder result = new StringBuilder();
			for(Entry e : list){
				for(String command : e.commonds){
					sshShell(e.host,e.port,e.username,e.pwd,command,result);
				}
			}
			// A new or changed report is mailed at once, and an unchanged one only after ten
			// minutes since the last alert. For example, with an alert at 0 s, identical rounds up
			// to 600 s send nothing, and the round at 630 s mails again.
			if(result.length() != 0 && !prefix.toString().equals(result.toString())){
				MailUtils.sendMail("HBase-Pid Monitor","HBase-Pid Monitor",result.toString());
				prefix.setLength(0);
				prefix.append(result.toString());
				last = System.currentTimeMillis();
	            isSend = true;
	            normal = System.currentTimeMillis();
			}else if(result.length() != 0 && System.currentTimeMillis() - last > inter){
				MailUtils.sendMail("HBase-Pid Monitor","HBase-Pid Monitor",result.toString());
				last = System.currentTimeMillis();
	            isSend = true;
	            normal = System.currentTimeMillis();
			}else if(result.length() == 0 && isSend){
				MailUtils.sendMail("HBase-Pid Monitor","HBase-Pid Monitor","Recover");
	            isSend = false;
			}
			// Every alert mail resets normal, so this all-clear fires only after a full day with
			// no alert or daily mail.
			if(System.currentTimeMillis() - normal > ONE_DAY){
				MailUtils.sendMail("HBase-Pid Monitor","HBase-Pid Monitor","In the last day, process of hbase all exist");
				normal = System.currentTimeMillis();
			}
		}
	}

}
