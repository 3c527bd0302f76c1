/*
 * Declares no members; the plugin holds one instance in a final field.
 */
package net.jalvavex.capacitor.plugin.keychain;

public class Lock {
}
