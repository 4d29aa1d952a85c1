/*
 * Exercises the command-line decryption entry point on a dump built here: random bytes are
 * AES-encrypted, the AES key is appended after RSA encryption with a public key, and a private key
 * is saved in its encoded form. One test expects the matching key to restore the bytes exactly;
 * the other expects no decrypted file.
 */
package com.hp.ci.mgmt.supportdump.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * 20001 is 1250 sixteen-byte AES blocks plus one byte, so the last block needs padding.
	 */
	private final byte[] payload = new byte[20001];

	private File encryptDump(KeyPair pair) throws Exception {
		new Random(7).nextBytes(payload);
		KeyGenerator keyGen = KeyGenerator.getInstance("AES");
		keyGen.init(128);
		SecretKey aesKey = keyGen.generateKey();

		Cipher aes = Cipher.getInstance("AES");
		aes.init(Cipher.ENCRYPT_MODE, aesKey);
		Cipher rsa = Cipher.getInstance("RSA");
		rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());

		File encrypted = folder.newFile("dump.tar.gz.enc");
		FileOutputStream os = new FileOutputStream(encrypted);
		os.write(aes.doFinal(payload));
		// Written after the AES ciphertext; with a 2048-bit key this block is 256 bytes, making it
		// the file's last 256 bytes.
		os.write(rsa.doFinal(aesKey.getEncoded()));
		os.close();
		return encrypted;
	}

	private File writePrivateKey(KeyPair pair) throws Exception {
		File keyFile = folder.newFile("key.der");
		Files.write(keyFile.toPath(), pair.getPrivate().getEncoded());
		return keyFile;
	}

	private static KeyPair rsaKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	@Test
	public void decryptsDumpWithMatchingPrivateKey() throws Exception {
		KeyPair pair = rsaKeyPair();
		File encrypted = encryptDump(pair);

		EncryptionUtil.main(new String[] { encrypted.getPath(), writePrivateKey(pair).getPath() });

		// Expected output for the input dump.tar.gz.enc, in the same folder.
		File decrypted = new File(folder.getRoot(), "dump-DECRYPTED.tar.gz");
		assertArrayEquals(payload, Files.readAllBytes(decrypted.toPath()));
	}

	@Test
	public void otherPrivateKeyWritesNoDecryptedDump() throws Exception {
		File encrypted = encryptDump(rsaKeyPair());

		// A second rsaKeyPair call gives a private key unrelated to the public key that wrapped
		// the AES key.
		EncryptionUtil.main(new String[] { encrypted.getPath(), writePrivateKey(rsaKeyPair()).getPath() });

		assertFalse(new File(folder.getRoot(), "dump-DECRYPTED.tar.gz").exists());
	}
}
