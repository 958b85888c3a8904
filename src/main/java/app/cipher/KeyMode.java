/*
 * Chooses whether the registry uses its stored IV (DYNAMIC) or a fixed one (STATIC).
 */
package app.cipher;

public enum KeyMode {
    STATIC,
    DYNAMIC
}
