/*
 * Adapts the speed-test OperateInterface to an IKVDisker store opened at a path. Each operation
 * turns the decimal vdisk id into two bytes, the "EC_r_m" mode into two bytes (m, then r), and the
 * hex page key into raw bytes before calling the store. list returns a JSON result shaped like
 * LocalOperate's. Its next marker is the last listed key plus one, so the following call starts
 * just after it.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import cn.synoza.oos.kvdisker.IKVDisker;
import cn.synoza.oos.kvdisker.KVDisker;
import cn.synoza.oos.kvdisker.util.NumUtil;

import common.util.HexUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KVDiskerOperate implements OperateInterface {
    IKVDisker disker = null;
    public KVDiskerOperate(String path, boolean isFormat, long diskerId, int baseSectorSize, int multipleForSize,
                           long reservedAreaSize) throws Exception {
        // When isFormat is set, format runs before start. Without it the store must already be
        // formatted.
        disker = new KVDisker(path);
        if (isFormat)
            disker.format(diskerId, baseSectorSize, multipleForSize, reservedAreaSize);
        disker.start();
    }

    public long put(String pdisk, String vdiskId, String ecMode, String pageKey, String ostorKey, String pageNum, ByteBuffer buffer,
                    long clientCrc) throws Exception {
        // kvdisker put(byte[] poolId,byte[] rm,byte[] key,ByteBuffer buffer)
        long crc = disker.put(getVdiskByte(vdiskId), getRMByte(ecMode), HexUtils.toByteArray(pageKey), buffer);
        // The CRC returned by the store is compared with the caller's CRC. On a mismatch the call
        // throws after the store call has completed.
        if (crc != clientCrc)
            throw new IOException("crc error.");
        // Returns the buffer position after the store call, so the value depends on how far
        // disker.put advanced it.
        return buffer.position();
    }

    public int get(String pdisk, String vdiskId, String ecMode, String pageKey, ByteBuffer buffer, long clientCrc) throws Exception {
        // kvdisker get(byte[] poolId,byte[] rm,byte[] key,ByteBuffer buffer)
        return disker.get(getVdiskByte(vdiskId), getRMByte(ecMode), HexUtils.toByteArray(pageKey), buffer);
    }

    public boolean delete(String pdiskId, String vdiskId, String ecMode, String pageKey) throws IOException {
        return disker.delete(getVdiskByte(vdiskId), getRMByte(ecMode), HexUtils.toByteArray(pageKey));
    }

    public JSONObject list(String pdiskId, String vdiskId, String ecMode, int listCount, String marker, boolean readMeta)
            throws IOException {
        byte[] markerByte = null;
        // A null or empty marker is passed as null to list from the start.
        if (marker != null && !marker.isEmpty()) {
            markerByte = HexUtils.toByteArray(marker);
        }
        List<byte[]> pages = disker.list(getVdiskByte(vdiskId), getRMByte(ecMode), markerByte, listCount);

        // When the store returns null, list returns null instead of a JSON object.
        if (pages == null) {
            return null;
        }
        // (BathNumber+1),如果越界 返回null，说明list到头了。
        byte[] nextPage = getNextPage(pages.get(pages.size() - 1));
        String nextMarker = "";
        if (nextPage == null) {
            nextMarker = "";
        } else {
            nextMarker = HexUtils.toHexString(nextPage);
        }

        JSONArray writtenFiles = new JSONArray();
        for (byte[] page : pages) {
            writtenFiles.put(HexUtils.toHexString(page));
        }

        JSONObject result = new JSONObject();
        try {
            result.put(SpeedTestMain.JSON_LIST_NEXT, nextMarker);
            // This store reports no pages in progress, so the writing list is always empty.
            result.put(SpeedTestMain.LIST_RES_WRITINGFILES, new JSONArray());
            result.put(SpeedTestMain.LIST_RES_WRITTENFILES, writtenFiles);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return result;
    }

    private static byte[] getVdiskByte(String vdisk) {
        // Keeps bytes 2 and 3 of the 4-byte array from NumUtil.intToArray, in that order.
        int vdiskInt = Integer.parseInt(vdisk);
        byte[] intByte = NumUtil.intToArray(vdiskInt);
        byte[] vdiskByte = new byte[2];
        vdiskByte[1] = intByte[3];
        vdiskByte[0] = intByte[2];
        return vdiskByte;
    }

    private static byte[] getRMByte(String rmString) {
        // ecmode=EC_1_0
        int r = Integer.parseInt(rmString.substring(3, 4));
        int m = Integer.parseInt(rmString.substring(5, 6));
        byte[] rmByte = new byte[2];
        // The result holds m's low byte first and r's low byte second.
        rmByte[1] = NumUtil.intToArray(r)[3];
        rmByte[0] = NumUtil.intToArray(m)[3];
        return rmByte;
    }

    private static byte[] getNextPage(byte[] key) {
        // Works on a copy so the listed key itself is left unchanged.
        byte[] nextKey = Arrays.copyOf(key, key.length);

        boolean inc = true;
        // Adds one as a big-endian unsigned number. A byte that wraps to 0 carries to the byte on
        // its left. {01,ff} becomes {02,00}, and {ff,ff} returns null.
        for (int i = nextKey.length - 1; i >= 0 && inc; --i) {
            nextKey[i]++;
            if (i == 0 && nextKey[i] == 0) {
                // key xx +1 越界了，xx 已经为ff了，全部list完成。
                return null;
            }
            if (nextKey[i] != 0) {
                inc = false;
            }
        }
        return nextKey;
    }

    public static void main(String[] args) {
        // Parses a sample mode and discards the result.
        String mode = "EC_0_0";
        getRMByte(mode);
    }
}
