/*
 * Block modes; in the registry only ECB runs without an IV.
 */
package app.cipher;

public enum BlockMode {
    CBC,
    CFB,
    OFB,
    ECB
}
