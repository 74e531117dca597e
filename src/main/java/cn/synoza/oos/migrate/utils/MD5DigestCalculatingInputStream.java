package cn.synoza.oos.migrate.utils;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A stream that computes the MD5 of the bytes read through it.
 */
public class MD5DigestCalculatingInputStream extends DigestInputStream {
	public MD5DigestCalculatingInputStream(InputStream in) throws NoSuchAlgorithmException {
		super(in, MessageDigest.getInstance("MD5"));
	}

	/** The digest of what was read so far; the digest starts again afterwards. */
	public byte[] getMd5Digest() {
		return getMessageDigest().digest();
	}
}
