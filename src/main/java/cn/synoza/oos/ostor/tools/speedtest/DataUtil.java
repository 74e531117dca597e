/*
 * Builds inputs for the speed test: a page-sized direct buffer filled with one byte value, vdisk
 * ids taken at random or by a shared countdown from a fixed window below MAX_VDISK_ID, a fixed EC
 * mode string, and random page and object keys derived from UUIDs.
 */
package cn.synoza.oos.ostor.tools.speedtest;

import common.util.HexUtils;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class DataUtil {
	public static ByteBuffer getData(){
		ByteBuffer buffer=ByteBuffer.allocateDirect(SpeedTestMain.PAGE_SIZE);
		byte[]bt=new byte[SpeedTestMain.PAGE_SIZE];
		for(int i=0;i<bt.length;i++){
			bt[i]=57;
		}
		// After put, the position is PAGE_SIZE and remaining() is 0. A reader must flip or rewind
		// the buffer before reading the data.
		buffer.put(bt);
		return buffer;
		
	}
	
    public static String getRandVdisk(){
        ThreadLocalRandom rand = ThreadLocalRandom.current();
        // nextInt gives 0..VDISK_COUNT-1, so ids run from MAX_VDISK_ID-VDISK_COUNT+1 up to
        // MAX_VDISK_ID.
        int vdiskId = SpeedTestMain.MAX_VDISK_ID - rand.nextInt(SpeedTestMain.VDISK_COUNT);
        return vdiskId + "";
    }
    
    /**
     * 从值到0循环设置vdisk
     */
    public static String getVdiskSeq(AtomicInteger vdiskId,boolean round){
        // Counts down and never reaches 0. With round set, it resets to 250, so ids cycle through
        // 65001..65250, the vdisks getRandVdisk gives. Without round, it returns null once exhausted.
        int id = vdiskId.getAndDecrement();
        if(id<=0){
        	if(!round){
        		return null;
        	}else{
        		vdiskId.set(SpeedTestMain.VDISK_COUNT);
        		id = vdiskId.getAndDecrement();
        	}
        }
        // A counter value of VDISK_COUNT maps to the lowest id and 1 maps to MAX_VDISK_ID. For
        // example, a counter at 3 yields MAX_VDISK_ID-2.
        int vid = SpeedTestMain.MAX_VDISK_ID - (id - 1);
        return vid + "";
    }
    
    public static String getECMode(){
    	return "EC_0_0";
    }
    
    
    public static byte[] getPageKey24() {
        String k = UUID.randomUUID().toString().replaceAll("-", "");
        // A dashless UUID is 32 hex characters. The last 24 are kept, and getBytes yields 24 bytes
        // of ASCII hex characters.
        String key = k.substring(k.length() - 24);
        return key.getBytes();
    }
    
    public static String getPageKey() {
        // Hex-encoding the 24 key bytes gives a 48-character string.
        return HexUtils.toHexString(getPageKey24());
    }
    
    public static String getOstorKey() {
        // Hex of the UUID's high 64 bits, without leading zeros, so at most 16 characters.
        return (Long.toHexString(UUID.randomUUID().getMostSignificantBits()));
    }
}
