/*
 * Persists one AES-GCM ciphertext and its IV as Base64 strings in the app's default
 * SharedPreferences, under the names service_username and service_IV_username. saveData writes
 * both for an instance, the static readers fetch either half for decryption, removeEntries drops
 * both together, and listKeys enumerates the stored ciphertext names for a service.
 */
package net.jalvavex.capacitor.plugin.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class EncryptedData {
	//	required for decryption as well
	byte[] iv;
	/**
	 * Encrypted bytes with the GCM tag appended by the cipher, stored under service_username.
	 */
	byte[] ciphertext;

	public EncryptedData(byte[] ciphertext, byte[] iv) {
		this.ciphertext = ciphertext;
		this.iv = iv;
	}

	/**
	 * Matches every preference name starting with the service and "_", minus its IV entries. For
	 * "app", "app_bob" and "app_session-key" are kept; "app_IV_bob" and "myapp_bob" are dropped.
	 */
	public static List<String> listKeys(String service, Context context) {
		Map<String, ?> prefMap = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		return prefMap.entrySet().stream()
				.filter(
						entry -> entry.getKey().startsWith(service + "_") &&
								!entry.getKey().startsWith(service + "_IV_")
				)
				.map(Map.Entry::getKey)
				.collect(Collectors.toList());
	}

	/**
	 * Returns null when the name was never written, so callers see a missing entry rather than an
	 * empty array; otherwise decodes the stored Base64 text.
	 */
	private static byte[] readBytes(String key, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String base64Data = pref.getString(key, null);
		if (base64Data == null) {
			return null;
		} else {
			return Base64.decode(base64Data, Base64.DEFAULT);
		}
	}


	static byte[] readCiphertext(Context context, String service, String username) {
		return readBytes(service + "_" + username, context);
	}

	static byte[] readIv(Context context, String service, String username) {
		return readBytes(service + "_IV_" + username, context);
	}

	/**
	 * Both names go through one editor, so they are applied together; removing a name that is
	 * absent changes nothing.
	 */
	public static void removeEntries(String service, String username, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		pref.edit().remove(service + "_" + username)
				.remove(service + "_IV_" + username)
				.apply();
	}

	private void writeBytes(String key, byte[] value, Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String base64Data = Base64.encodeToString(value, Base64.DEFAULT);
		pref.edit().putString(key, base64Data).apply();
	}

	/**
	 * Overwrites any earlier pair for the same service and username, since the two names depend
	 * only on those values.
	 */
	public void saveData(Context context, String service, String username) {
		writeBytes(service + "_IV_" + username, this.iv, context);
		writeBytes(service + "_" + username, this.ciphertext, context);
	}
}
