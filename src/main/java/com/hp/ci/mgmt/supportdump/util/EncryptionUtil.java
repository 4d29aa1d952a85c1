/*
 * Recovers a support dump from a file made of AES-encrypted data followed by a 256-byte
 * RSA-encrypted AES key. The constructor fills the two shared static ciphers, so main constructs
 * an instance before calling loadSymmetricKey. loadSymmetricKey reads a PKCS#8 private key, splits
 * the file into its key block and a ".CRYPT" copy of the data, and RSA-decrypts the key.
 * decryptSupportDump then streams the ".CRYPT" copy through AES into a "-DECRYPTED.tar.gz" file.
 */
package com.hp.ci.mgmt.supportdump.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a file that was encrypted with a symmetric (AES) key.<br>
 * The symmetric key, encrypted with a public key, is stored in the last 256 bytes of the encrypted file.
 * It is decrypted with the given private key and then used to decrypt the rest of the file.
 */
public class EncryptionUtil {
	
	private static final int KEY_LENGTH = 128;
	
	/**
	 * Both ciphers stay null until the constructor runs.
	 */
	private static Cipher pkCipher = null;
	private static Cipher aesCipher = null;
	
	public EncryptionUtil() throws GeneralSecurityException {
		
		aesCipher = Cipher.getInstance("AES");	
		pkCipher = Cipher.getInstance("RSA");		
	}
	
	public static void main (String[] args) {
		try {
			new EncryptionUtil();

			// args[0] is the encrypted dump and args[1] is the path of the private key file.
			loadSymmetricKey(new File(args[0]), args[1]);
			
		}catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	
	private static void loadSymmetricKey(File encryptedFile, String privateKeyPath) throws GeneralSecurityException, IOException {	
		
		File privateKeyFile = new File(privateKeyPath);		
		FileInputStream fis = new FileInputStream(privateKeyFile);
		// The buffer is sized to the whole key file, which must hold the DER bytes that
		// PKCS8EncodedKeySpec expects.
		byte[] encodedPrivateKey = new byte[(int) privateKeyFile.length()];		
		fis.read(encodedPrivateKey);
		fis.close();
		
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedPrivateKey);						
		PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);		
				
		// Read the encrypted symmetric key from the end of the file
		byte[] aesKey = new byte[256];
		FileInputStream is  = new FileInputStream(encryptedFile);		
	    // available() stands in for the file size here: a 10,256-byte file skips 10,000 bytes and
	    // reads the last 256.
	    is.skip(is.available() - 256);
	    is.read(aesKey);
	    is.close();
	    
	    // A second stream starts again at offset 0, so the data can be copied from the beginning.
	    FileInputStream isTemp = new FileInputStream(encryptedFile);
	    int fileLength = isTemp.available() - 256; 
	    
		// Copy the encrypted data without the appended symmetric key
		File aesEncryptedFile = getCryptedFile(encryptedFile.getAbsolutePath());
		FileOutputStream aesEncryptedFileOS = new FileOutputStream(aesEncryptedFile);
		byte[] buf = new byte[8192];
		// Math.max keeps the count at zero for files under 256 bytes. For 20,000 data bytes the
		// reads are 8192, 8192 and 3616. The next read asks for zero bytes, gets 0 and ends the
		// loop.
		int remaining = Math.max(0, fileLength);
		int len = isTemp.read(buf, 0, Math.min(buf.length, remaining));
		
		while (len > 0) {
			aesEncryptedFileOS.write(buf, 0, len);
			remaining -= len;
			len = isTemp.read(buf, 0, Math.min(buf.length, remaining));
		}
		isTemp.close();
		aesEncryptedFileOS.close();
		
		pkCipher.init(Cipher.DECRYPT_MODE, privateKey);
		// The RSA block must be exactly the 256 bytes read above, or doFinal throws.
		byte [] decryptedSymmetricKey = pkCipher.doFinal(aesKey);
		SecretKey decryptedSymmKey = new SecretKeySpec(decryptedSymmetricKey, "AES");
		

		decryptSupportDump(encryptedFile, aesEncryptedFile, decryptedSymmKey);
		
	}

	private static void decryptSupportDump(File encryptedFile, File aesEncryptedFile, SecretKey decryptedSymmKey) throws IOException {
		// decrypt the AES-encrypted data into a "-DECRYPTED.tar.gz" file next to the encrypted file

		FileOutputStream outputstream = null;
		File decryptedFile = null;
		CipherInputStream cis=null;
		try {			
			// For /data/dump.tgz.enc the output is /data/dump-DECRYPTED.tar.gz, because the name
			// is cut at its first dot.
			String path = encryptedFile.getAbsolutePath().substring(0, encryptedFile.getAbsolutePath().lastIndexOf(File.separator))
					+ File.separator + encryptedFile.getName().substring(0, encryptedFile.getName().indexOf("."))
					+ "-DECRYPTED" + ".tar.gz";


			decryptedFile = new File(path);
			decryptedFile.createNewFile();
			outputstream = new FileOutputStream(decryptedFile);

			aesCipher.init(Cipher.DECRYPT_MODE, decryptedSymmKey);			
			cis = new CipherInputStream(new FileInputStream(aesEncryptedFile), aesCipher);
			byte[] buf = new byte[512];
			int len = 0;
			while ((len = cis.read(buf)) > 0) {
				outputstream.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (outputstream != null) {
				outputstream.close();
				decryptedFile.delete();
			}
		} finally {
			if (outputstream != null) {
				outputstream.close();
			}			
			if (cis != null) {
				cis.close();
			}
		}
	}
	
	private static File getCryptedFile(String backupArchiveFullName) throws IOException {
		
		// The copy sits beside the source, and createNewFile leaves an existing file in place for
		// the caller's FileOutputStream to truncate.
		String cryptFileName = backupArchiveFullName + ".CRYPT";
		File cryptedFile = new File(cryptFileName);
		
		cryptedFile.createNewFile();
	
		return cryptedFile;
	}
	
}
