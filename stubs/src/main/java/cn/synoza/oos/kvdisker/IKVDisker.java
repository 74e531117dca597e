package cn.synoza.oos.kvdisker;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in for the key-value disker library's interface: pages of a pool (a vdisk, 2 bytes) and
 * replica mode (2 bytes) stored under their keys on one disk.
 */
public interface IKVDisker {
    void format(long diskerId, int baseSectorSize, int multipleForSize, long reservedAreaSize) throws Exception;

    void start() throws Exception;

    /** Stores the buffer's remaining bytes; returns their CRC32. */
    long put(byte[] poolId, byte[] rm, byte[] key, ByteBuffer buffer) throws Exception;

    /** Puts the page into the buffer; returns its length. */
    int get(byte[] poolId, byte[] rm, byte[] key, ByteBuffer buffer) throws Exception;

    boolean delete(byte[] poolId, byte[] rm, byte[] key) throws IOException;

    /** Up to count keys of the pool and mode from marker on (null: the first), in order; null when none. */
    List<byte[]> list(byte[] poolId, byte[] rm, byte[] marker, int count) throws IOException;
}
