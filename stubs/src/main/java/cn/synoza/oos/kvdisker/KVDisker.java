package cn.synoza.oos.kvdisker;

import common.util.HexUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Stand-in for the key-value disker library: a disk, here a local file (or device) of the disk's
 * size, which must exist (e.g. made with truncate -s 1G). format writes the header (magic, disker
 * id, sector size, multiple, reserved area size); the records follow the reserved area, each put
 * or delete appended as [kind 1 or 2 | pool 2 | rm 2 | key length 2 | key | data length 4 | crc 8
 * | data], then a 0 that ends them. start reads them back into the index. A page holds up to
 * baseSectorSize * multipleForSize bytes; a put that does not fit on the disk fails.
 */
public class KVDisker implements IKVDisker {
    private static final long MAGIC = 0x4b564449534b4552L;
    private final String path;
    private RandomAccessFile file;
    private int maxSize;
    /** where the next record goes */
    private long end;
    /** hex(pool rm key) to the data's offset and length */
    private final TreeMap<String, long[]> index = new TreeMap<>();

    public KVDisker(String path) {
        this.path = path;
    }

    @Override
    public synchronized void format(long diskerId, int baseSectorSize, int multipleForSize, long reservedAreaSize)
            throws IOException {
        if (!new File(path).exists()) {
            throw new IOException("No disk at " + path);
        }
        try (RandomAccessFile f = new RandomAccessFile(path, "rw")) {
            f.writeLong(MAGIC);
            f.writeLong(diskerId);
            f.writeInt(baseSectorSize);
            f.writeInt(multipleForSize);
            f.writeLong(Math.max(reservedAreaSize, 32));
            f.seek(Math.max(reservedAreaSize, 32));
            f.writeByte(0);
        }
    }

    @Override
    public synchronized void start() throws IOException {
        file = new RandomAccessFile(path, "rw");
        if (file.length() < 32 || file.readLong() != MAGIC) {
            throw new IOException("Not a formatted disker: " + path);
        }
        file.readLong();
        maxSize = file.readInt() * file.readInt();
        end = file.readLong();
        index.clear();
        while (true) {
            file.seek(end);
            byte kind = file.readByte();
            if (kind == 0) {
                break;
            }
            byte[] id = new byte[4];
            file.readFully(id);
            byte[] key = new byte[file.readUnsignedShort()];
            file.readFully(key);
            int length = file.readInt();
            file.readLong();
            String k = HexUtils.toHexString(id) + HexUtils.toHexString(key);
            if (kind == 1) {
                index.put(k, new long[] { file.getFilePointer(), length });
            } else {
                index.remove(k);
            }
            end = file.getFilePointer() + length;
        }
    }

    private static String key(byte[] poolId, byte[] rm, byte[] key) {
        return HexUtils.toHexString(poolId) + HexUtils.toHexString(rm) + HexUtils.toHexString(key);
    }

    private long append(byte kind, byte[] poolId, byte[] rm, byte[] key, byte[] data, long crc) throws IOException {
        if (end + 20 + key.length + data.length + 1 > file.length()) {
            throw new IOException("Disker full: " + path);
        }
        file.seek(end);
        file.writeByte(kind);
        file.write(poolId);
        file.write(rm);
        file.writeShort(key.length);
        file.write(key);
        file.writeInt(data.length);
        file.writeLong(crc);
        long dataPos = file.getFilePointer();
        file.write(data);
        end = file.getFilePointer();
        file.writeByte(0);
        return dataPos;
    }

    @Override
    public synchronized long put(byte[] poolId, byte[] rm, byte[] key, ByteBuffer buffer) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        if (data.length > maxSize) {
            throw new IOException("Page of " + data.length + " bytes, more than " + maxSize);
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        long pos = append((byte) 1, poolId, rm, key, data, crc.getValue());
        index.put(key(poolId, rm, key), new long[] { pos, data.length });
        return crc.getValue();
    }

    @Override
    public synchronized int get(byte[] poolId, byte[] rm, byte[] key, ByteBuffer buffer) throws IOException {
        long[] at = index.get(key(poolId, rm, key));
        if (at == null) {
            throw new IOException("No page " + HexUtils.toHexString(key));
        }
        byte[] data = new byte[(int) at[1]];
        file.seek(at[0]);
        file.readFully(data);
        buffer.put(data);
        return data.length;
    }

    @Override
    public synchronized boolean delete(byte[] poolId, byte[] rm, byte[] key) throws IOException {
        if (index.remove(key(poolId, rm, key)) == null) {
            return false;
        }
        append((byte) 2, poolId, rm, key, new byte[0], 0);
        return true;
    }

    @Override
    public synchronized List<byte[]> list(byte[] poolId, byte[] rm, byte[] marker, int count) throws IOException {
        String prefix = HexUtils.toHexString(poolId) + HexUtils.toHexString(rm);
        String from = marker == null ? prefix : prefix + HexUtils.toHexString(marker);
        List<byte[]> keys = new ArrayList<>();
        for (Map.Entry<String, long[]> e : index.tailMap(from, true).entrySet()) {
            if (!e.getKey().startsWith(prefix) || keys.size() >= count) {
                break;
            }
            keys.add(HexUtils.toByteArray(e.getKey().substring(prefix.length())));
        }
        return keys.isEmpty() ? null : keys;
    }
}
