/*
 * Encrypts and decrypts text with DES in CBC mode with PKCS5 padding, using the key bytes as both
 * key and IV, and carries the ciphertext as Base64; decoding returns null on any failure instead
 * of throwing.
 */
package cn.id5.gboss.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DES/CBC/PKCS5Padding 加解密, 密钥同时作为IV, 密文为Base64
 */
public class Des2 {
	private static final Logger logger = LoggerFactory.getLogger(Des2.class);

	/**
	 * The key is encoded in the given charset, and DESKeySpec and the IV both read its first 8
	 * bytes, so a key shorter than 8 bytes in that charset throws.
	 */
	private static Cipher cipher(String key, int mode, String charset) throws Exception {
		byte[] keyBytes = key.getBytes(charset);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
				new IvParameterSpec(keyBytes, 0, 8));
		return cipher;
	}

	/**
	 * 加密
	 */
	public static String encode(String key, String data, String charset) throws Exception {
		byte[] bytes = cipher(key, Cipher.ENCRYPT_MODE, charset).doFinal(data.getBytes(charset));
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * 解密, 失败时返回null
	 */
	public static String decodeValue(String key, String data, String charset) {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(data);
			return new String(cipher(key, Cipher.DECRYPT_MODE, charset).doFinal(bytes), charset);
		} catch (Exception e) {
			logger.error("解密错误", e);
			return null;
		}
	}
}
