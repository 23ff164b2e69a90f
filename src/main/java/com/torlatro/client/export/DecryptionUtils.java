/*
 * Decrypts a JSON envelope of three Base64 strings: an RSA-wrapped symmetric key, an RSA-wrapped
 * initialization vector and the encrypted data. The private key unwraps both the key and the
 * vector with the same OAEP cipher. The vector bytes become a UTF-8 string for CipherFactory, and
 * its AES/CFB cipher turns the data into UTF-8 text. Checked crypto and encoding failures are
 * printed and rethrown as CryptoException.
 */
package com.torlatro.client.export;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.vellalia.briefcase.model.CryptoException;
import org.vellalia.briefcase.util.CipherFactory;

public class DecryptionUtils {

	public static String decryptObject(JSONObject encObj, PrivateKey pk) throws CryptoException {

		String encryptedKey;
		String iv;
		String data;

		try {
			// extract all the values from the encObj JSON object
			encryptedKey = encObj.getString("symmetricKey");
			// getString throws the unchecked org.json JSONException for a missing key, and none of
			// the catches below handle it.
			iv = encObj.getString("initializationVector");
			data = encObj.getString("data");

			// The same cipher instance serves both unwraps, since doFinal returns it to its
			// initialized state after each call.
			Cipher rsaCipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA256AndMGF1Padding");
			rsaCipher.init(Cipher.DECRYPT_MODE, pk);

			byte[] aesKeyBytes = rsaCipher.doFinal(Base64.decodeBase64(encryptedKey));
			byte[] ivBytes = rsaCipher.doFinal(Base64.decodeBase64(iv));
			String ivString = new String(ivBytes, "UTF-8");

			CipherFactory cipherFactory = new CipherFactory(ivString, aesKeyBytes, "AES/CFB/NoPadding");
			Cipher symmetricCipher = cipherFactory.getCipher(null);

			// Decrypt the fieldString into plaintext using ciphertext/symmetric cipher
			byte[] fieldBytes = Base64.decodeBase64(data);
			byte[] decryptedFieldBytes = symmetricCipher.doFinal(fieldBytes);

			return new String(decryptedFieldBytes, "UTF-8");

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			// Padding failures get a hint about the private key in place of the generic prefix the
			// other catches use.
			throw new CryptoException(e.getMessage() + ". Are you decrypting with the correct private key?");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new CryptoException("Error decrypting field correction: " + e.toString());
		}

	}

}
