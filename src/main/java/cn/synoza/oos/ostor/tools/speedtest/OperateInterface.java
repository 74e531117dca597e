package cn.synoza.oos.ostor.tools.speedtest;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Storage operations the speed test times. Every call takes its own ak, sk and endpoint instead of
 * holding them.
 */
public interface OperateInterface {
	long put(String ak, String sk,String endpoint, String bucketName, String objName, String md5, ByteBuffer buffer, long length) throws Exception;
	int get(String ak, String sk,String endpoint, String obj, ByteBuffer bytebuffer, long length) throws Exception;
	boolean delete(String ak, String sk, String endpoint, String obj) throws IOException;
	JSONObject list(String ak, String sk, String bucket, int number, String startKey, boolean lockable) throws IOException;
}
