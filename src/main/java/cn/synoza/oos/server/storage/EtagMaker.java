package cn.synoza.oos.server.storage;

import common.util.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The ETag of an object's data: the MD5 (hex) of the bytes signed, in order. */
public class EtagMaker {
    private final MessageDigest digester;

    public EtagMaker() {
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void sign(byte[] data, int offset, int length) {
        digester.update(data, offset, length);
    }

    public String digest() {
        return HexUtils.toHexString(digester.digest());
    }
}
