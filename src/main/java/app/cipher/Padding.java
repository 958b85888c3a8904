/*
 * Sole padding name, appended to every transformation string Algorithm builds.
 */
package app.cipher;

public enum Padding {
    PKCS7Padding
}
