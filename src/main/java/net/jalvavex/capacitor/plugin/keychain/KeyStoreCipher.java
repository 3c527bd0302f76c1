/*
 * Wraps AES-256 in GCM mode with a key kept in the Android keystore, one key per service, using
 * the service as its alias. The plugin first asks for an encrypt or decrypt cipher, which fetches
 * or generates the key and initialises the cipher. It then passes that cipher to encrypt or
 * decrypt, which run a single doFinal and convert between UTF-8 strings and bytes. Because the key
 * demands recent user authentication, initialising a cipher can fail with an InvalidKeyException
 * until the user authenticates.
 */
package net.jalvavex.capacitor.plugin.keychain;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeyStoreCipher {
	private Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		return Cipher.getInstance("AES/GCM/NoPadding");
	}

	// gets or creates key which has set for:
	// * user authentication required, valid for 10s
	// * ENCRYPT and DECRYPT purposes
	// * GCM Block mode
	private SecretKey getOrCreateKey(String service) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, KeychainException {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// The keystore must be loaded before any lookup; load(null) initialises the
		// AndroidKeyStore without an input stream.
		keyStore.load(null);
		// Returns null when no entry exists for this alias, which leads to generating a key below.
		SecretKey existingKey = (SecretKey) keyStore.getKey(service, null);
		if (existingKey != null) return existingKey;

		// Key generation through KeyGenParameterSpec needs API 23 (M); older devices fall through
		// to not_supported_API.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(service,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256)
					.setUserAuthenticationRequired(true)

					.setUserAuthenticationValidityDurationSeconds(10);
			KeyGenerator keyGen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
			keyGen.init(builder.build());
			return keyGen.generateKey();
		}
		throw new KeychainException("not_supported_API");
	}

	// plain abstraction to plugin (only string)
	public String decrypt(byte[] ciphertextBytes, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
		// doFinal also verifies the GCM tag, so a wrong key, a wrong IV or altered ciphertext
		// throws a BadPaddingException subclass instead of returning garbage.
		byte[] bytes = cipher.doFinal(ciphertextBytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
	// encrypts the plain password or key,
	// returns ciphertext together with the IV
	public EncryptedData encrypt(String plaintext, Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
		byte[] bytes = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
		// No IV was given at init, so the cipher produced a fresh one; it must be stored next to
		// the ciphertext or decryption is impossible.
		return new EncryptedData(bytes, cipher.getIV());
	}

	// return cipher which pass only if user was authenticated to Android Keystore
	public Cipher createDecryptCipher(String service, byte[] IV) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, KeychainException {
		Cipher cipher = this.createCipher();
		SecretKey key = this.getOrCreateKey(service);
		// Uses a 128-bit tag length with the IV stored beside the ciphertext; a null IV, as when
		// nothing was saved, makes the spec constructor throw IllegalArgumentException before
		// init.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, IV));
		return cipher;
	}

	// return cipher which pass only if user was authenticated to Android Keystore
	public Cipher createEncryptCipher(String service) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException, KeychainException {
		Cipher cipher = this.createCipher();
		SecretKey key = this.getOrCreateKey(service);
		// Init without parameters lets the cipher pick a random IV, which encrypt reads back
		// afterwards.
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher;
	}

	/**
	 * Carries plugin error codes such as not_supported_API as its message, which the plugin passes
	 * on to reject.
	 */
	public static class KeychainException extends Exception {
		public KeychainException(String message) {
			super(message);
		}
	}
}
