/*
 * OperateInterface implementation that performs no I/O: put and get return 0, delete returns
 * false, and list returns null.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class HttpOperate implements OperateInterface {
    /**
     * Stored by the constructor and not read by any method.
     */
    String url;

    public HttpOperate(String url) {
        this.url = url;
    }

    public long put(String pdisk, String vdiskId, String ecMode, String pageKey, String ostorKey, String pageNum, ByteBuffer buffer,
                    long clientCrc) throws Exception {
        return 0;
    }

    public int get(String pdisk, String vdiskId, String ecMode, String pageKey, ByteBuffer buffer, long clientCrc) throws Exception {
        return 0;
    }

    public boolean delete(String pdiskId, String vdiskId, String ecMode, String pageKey) throws IOException {
        return false;
    }

    public JSONObject list(String pdiskId, String vid, String ecMode, int listCount, String marker, boolean readMeta) throws IOException {
        return null;
    }
}
