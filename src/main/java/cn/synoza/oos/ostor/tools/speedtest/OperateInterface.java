package cn.synoza.oos.ostor.tools.speedtest;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Storage operations the speed test times. Every call takes the pdisk, vdisk id and EC mode it
 * works on.
 */
public interface OperateInterface {
	long put(String pdisk, String vdiskId, String ecMode, String pageKey, String ostorKey, String pageNum, ByteBuffer buffer, long clientCrc) throws Exception;
	int get(String pdisk, String vdiskId, String ecMode, String pageKey, ByteBuffer buffer, long clientCrc) throws Exception;
	boolean delete(String pdiskId, String vdiskId, String ecMode, String pageKey) throws IOException;
	JSONObject list(String pdiskId, String vdiskId, String ecMode, int listCount, String marker, boolean readMeta) throws IOException;
}
