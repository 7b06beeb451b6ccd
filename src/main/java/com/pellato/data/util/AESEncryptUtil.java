package com.pellato.data.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/ECB/PKCS5Padding, Base64 text; the 128-bit key is the first 16 bytes of SHA-256 of the key string.
 */
public class AESEncryptUtil {

	public static String encrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String cipherText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
		byte[] data = Base64.decode(cipherText, Base64.NO_WRAP);
		// android.util.Base64 skips characters outside its alphabet: text that is not ciphertext fails here
		if (!Base64.encodeToString(data, Base64.NO_WRAP).equals(cipherText))
			throw new IllegalArgumentException("not ciphertext");
		return new String(cipher.doFinal(data), "UTF-8");
	}

	private static SecretKeySpec keySpec(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
