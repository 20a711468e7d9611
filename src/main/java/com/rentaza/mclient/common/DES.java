/*
 * Encrypts strings to Base64 text with DES and decrypts them back. Each call builds a fresh Cipher
 * from the stored key bytes, so an instance holds no cipher state between calls. Any failure is
 * rethrown as MClientException.
 */
package com.rentaza.mclient.common;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * DES加解密（CBC模式，PKCS5填充）.
 * 密钥取密钥串UTF-8字节的前8字节（不足补0），向量与密钥相同；密文以Base64文本（不换行）表示.
 */
public class DES {
	private static final String ALGORITHM = "DES/CBC/PKCS5Padding";
	private static final String ENCODING = "UTF-8";

	private byte[] keyBytes = new byte[8];

	public DES(String key) {
		if (key != null) {
			try {
				byte[] bs = key.getBytes(ENCODING);
				// Example: a key of three Chinese characters is 9 UTF-8 bytes, and only the first
				// 8 are kept, splitting the last character; a 3-byte key fills only bytes 0 to 2.
				System.arraycopy(bs, 0, keyBytes, 0, Math.min(bs.length, keyBytes.length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加密
	 * 
	 * @param data 明文
	 * @return Base64密文
	 */
	public String encrypt(String data) {
		try {
			byte[] bs = getCipher(Cipher.ENCRYPT_MODE).doFinal(data.getBytes(ENCODING));
			return new String(Base64.encodeBase64(bs), ENCODING);
		} catch (Exception e) {
			throw new MClientException("数据加密出错!", e);
		}
	}

	/**
	 * 解密
	 * 
	 * @param data Base64密文
	 * @return 明文
	 */
	public String decrypt(String data) {
		try {
			// trim drops surrounding spaces or line breaks before the Base64 decode.
			byte[] bs = Base64.decodeBase64(data.trim().getBytes(ENCODING));
			return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(bs), ENCODING);
		} catch (Exception e) {
			throw new MClientException("数据解密出错!", e);
		}
	}

	private Cipher getCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(keyBytes, "DES"), new IvParameterSpec(keyBytes));
		return cipher;
	}
}
