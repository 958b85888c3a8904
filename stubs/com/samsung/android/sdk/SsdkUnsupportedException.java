/*
 * Stands in for the Samsung Pass SDK (a device SDK, not served by any registry): the exception the
 * SDK throws on a device without the feature.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public static final int DEVICE_NOT_SUPPORTED = 1;

    private final int type;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
