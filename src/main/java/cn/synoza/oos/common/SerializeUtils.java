package cn.synoza.oos.common;

import cn.synoza.oos.metadata.UploadMeta;

import common.tuple.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The part list of a multipart upload as its ps column holds it: per part its number (int) and
 * size (long), in list order, as MetaUtils.serializeUploads writes it.
 */
public class SerializeUtils {

    public static byte[] serializeUploads(List<UploadMeta> uploads) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(uploads.size() * (4 + 8));
        DataOutputStream out = new DataOutputStream(bytes);
        for (UploadMeta upload : uploads) {
            out.writeInt(upload.partNum);
            out.writeLong(upload.size);
        }
        return bytes.toByteArray();
    }

    /** (part number, size) pairs in stored order; a length that is not a multiple of 12 throws. */
    public static List<Pair<Integer, Long>> deSerializeUploads(byte[] uploadBytes) throws IOException {
        if (uploadBytes.length % (4 + 8) != 0) {
            throw new IOException("Not a part list: " + uploadBytes.length + " bytes");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(uploadBytes));
        List<Pair<Integer, Long>> parts = new ArrayList<>();
        for (int i = 0; i < uploadBytes.length / (4 + 8); i++) {
            parts.add(new Pair<Integer, Long>(in.readInt(), in.readLong()));
        }
        return parts;
    }
}
