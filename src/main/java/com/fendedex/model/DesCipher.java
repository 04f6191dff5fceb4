/*
 * Encrypts and decrypts byte arrays with DES in CBC mode with PKCS5 padding, using a fixed
 * class-level IV and a key string passed in by the caller. Each call builds its own Cipher, so the
 * two methods share no cipher state. Decryption succeeds only with the same key used to encrypt.
 */
package com.fendedex.model;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DesCipher {
	protected static String desKey = "CHANGEME";
	// 向量
	private static byte[] iv = { 0x5B, 0x3D, 0x56, 0x5C, 0x14, 0x5D, 0x27, 0x37 };

	// 解密
	public static byte[] decrypt(byte[] encryptedData, String desKey) throws Exception {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		// The key bytes use the platform default charset, and DES needs at least 8 of them or init
		// throws.
		SecretKeySpec key = new SecretKeySpec(desKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte decryptedData[] = cipher.doFinal(encryptedData);
		return decryptedData;

	}

	// 加密
	public static byte[] encrypt(byte[] clearData, String desKey) throws Exception {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(desKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte encryptedData[] = cipher.doFinal(clearData);
		return encryptedData;
	}

}
