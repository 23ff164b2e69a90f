/*
 * Builds the IV digest and the secret key once, then hands out a freshly initialised decrypt
 * cipher on each getCipher call, so no two callers share cipher state. The derived IV is used
 * unless the caller passes its own.
 */
package org.vellalia.briefcase.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes decryption ciphers for a symmetric key. The initialization vector is the MD5 digest of the
 * UTF-8 bytes of the IV seed (16 bytes, one AES block). The key algorithm is the first part of the
 * transformation, e.g. "AES" for "AES/CFB/NoPadding".
 */
public class CipherFactory {

	private final byte[] ivSeedDigest;
	private final SecretKeySpec symmetricKey;
	private final String transformation;

	/**
	 * @param ivSeed
	 *            the text the initialization vector is derived from
	 * @param symmetricKey
	 *            the raw symmetric key
	 * @param transformation
	 *            the cipher transformation, e.g. "AES/CFB/NoPadding"
	 * @throws NoSuchAlgorithmException
	 *             if MD5 is not available
	 */
	public CipherFactory(String ivSeed, byte[] symmetricKey, String transformation) throws NoSuchAlgorithmException {
		// MD5 always yields 16 bytes, which matches the AES block size that CFB needs for its IV;
		// a null ivSeed throws NullPointerException here.
		this.ivSeedDigest = MessageDigest.getInstance("MD5").digest(ivSeed.getBytes(StandardCharsets.UTF_8));
		// The first element of the split is the key algorithm: "AES/CFB/NoPadding" gives "AES",
		// and a transformation without slashes is used whole.
		this.symmetricKey = new SecretKeySpec(symmetricKey, transformation.split("/")[0]);
		this.transformation = transformation;
	}

	/**
	 * @param iv
	 *            the initialization vector to use, or null for the one derived from the IV seed
	 * @return a new cipher in DECRYPT mode
	 */
	public Cipher getCipher(byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(transformation);
		// A new IvParameterSpec is made on every call; a wrong key or IV length surfaces here from
		// init, not at construction.
		cipher.init(Cipher.DECRYPT_MODE, symmetricKey, new IvParameterSpec(iv != null ? iv : ivSeedDigest));
		return cipher;
	}
}
