/*
 * Writes a region order into the shared JSON config kept at a ZooKeeper node and keeps every other
 * key. It uses one process-wide client and a version-checked read-modify-write that is retried on
 * failure.
 */
package cn.synoza.oos.server.management;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.common.dsync.ZKClient;
import cn.synoza.common.node.OosZKNode;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class LocationOrder {
	private final static Log LOG = LogFactory.getLog(LocationOrder.class);
	private static ZKClient zkClient = null;
	static {
		try{
			zkClient = new ZKClient(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig.getSessionTimeout());
		}catch(IOException e){
			LOG.error("zk error",e);
		}
	}
	private static synchronized ZKClient getZkClient() throws IOException {
		if(zkClient == null){
			zkClient = new ZKClient(GlobalHHZConfig.getQuorumServers(), GlobalHHZConfig.getSessionTimeout());
		}
		return zkClient;
	}
	public static void distributeToZk(String regions) throws BaseException {
		// The post-decrement gives three attempts: retryTimes is 2, 1 and 0 inside the loop, and a
		// failure while it is 0 throws.
		int retryTimes = 3;
		while(retryTimes-- > 0){
			try{
				String path = OosZKNode.globalOosConfigPath; 
				ZKClient zkClient = getZkClient();
				// The version is read before the data, so a change between the two reads also
				// makes the write fail and leads to another attempt.
				int versionId = zkClient.checkExists(path, false);
				LOG.info("get zk path:"+path+" and versionId is:"+versionId);
				byte[] data = zkClient.getData(path, false, null);
				String jsonStr = new String(data,Consts.CS_UTF8);
				JSONObject jo = new JSONObject(jsonStr);
				LOG.info("origin data in "+path+" is:"+jo);
				jo.put("locationOrder",regions);
				LOG.info("dst data is:"+ jo);
				byte[] dataDst = jo.toString(4).getBytes(Consts.CS_UTF8) ;
				// the write fails if the node was modified since versionId was read
				zkClient.setData(path,dataDst, versionId);
				
				break;
			}
			catch (Exception e) {
				// Any exception leads to a retry, not only a version conflict, and the last
				// failure is reported as code 403 with its message.
				if(retryTimes > 0){
					continue;
				}
				throw new BaseException(403, "zk is changed by other.", e.getMessage());
			}
		}
	}
}
