/*
 * Stand-in for the OpenAM server's API: AES over Base64, keyed by the SHA-256 of the system
 * property am.encryption.pwd. The same text encrypted with
 * "openssl enc -aes-128-ecb -K <first 32 hex digits of sha256(pwd)> | base64" decrypts here.
 */
package com.meltatra.services.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	/** Null when no key is set or the text does not decrypt. */
	public static String decrypt(String encrypted) {
		String password = System.getProperty("am.encryption.pwd");
		if (password == null || encrypted == null)
			return null;
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
