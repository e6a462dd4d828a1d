/*
 * Checks that CryptoUtil produces Base64 AES output that plain JCA code can decrypt, that bad
 * input yields null or wrong text rather than an exception, and that the one-argument methods use
 * the static token set by setToken.
 */
package com.session.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CryptoUtilTest {
	private static final String TEXT = "令牌加密 token ✓";

	@Test
	public void encryptsSoThatJavaCryptoDecrypts() throws Exception {
		String cipherText = CryptoUtil.encrypt("令牌", TEXT);
		// Standard Base64 alphabet only, with at most two padding characters and no line breaks.
		assertTrue(cipherText.matches("[A-Za-z0-9+/]+={0,2}"));
		assertEquals(TEXT, CryptoUtil.decrypt("令牌", cipherText));

		// The key is the 16-byte MD5 digest of the token's UTF-8 bytes, which means AES-128, so
		// decrypting here pins the exact wire format.
		byte[] key = MessageDigest.getInstance("MD5").digest("令牌".getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		assertEquals(TEXT, new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8));
	}

	@Test
	public void decryptFailures() {
		String cipherText = CryptoUtil.encrypt("one", TEXT);
		// A wrong key may pass the padding check by chance, so the result may be null or garbage;
		// it only must not equal TEXT.
		assertNotEquals(TEXT, CryptoUtil.decrypt("two", cipherText));
		assertNull(CryptoUtil.decrypt("one", "not base64!"));
		// Dropping 4 Base64 characters removes 3 bytes, so the length is no longer a multiple of
		// the 16-byte block and decryption fails.
		assertNull(CryptoUtil.decrypt("one", cipherText.substring(4)));
		assertNull(CryptoUtil.encrypt(null, TEXT));
		assertNull(CryptoUtil.decrypt("one", null));
	}

	@Test
	public void currentTokenIsUsedUntilCleared() {
		CryptoUtil.setToken("当前");
		assertEquals("当前", CryptoUtil.getToken());
		String cipherText = CryptoUtil.encrypt(TEXT);
		// ECB with a fixed key is deterministic, so the stored token and the same explicit token
		// give equal output.
		assertEquals(cipherText, CryptoUtil.encrypt("当前", TEXT));
		assertEquals(TEXT, CryptoUtil.decrypt(cipherText));

		// Clearing the static token keeps it from leaking into other tests; with no token, encrypt
		// returns null.
		CryptoUtil.setToken(null);
		assertNull(CryptoUtil.getToken());
		assertNull(CryptoUtil.encrypt(TEXT));
	}
}
