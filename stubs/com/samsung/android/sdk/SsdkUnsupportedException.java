// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    /** 1: the device is not supported; 2: the accessory framework is not installed. */
    public int getType() {
        return mType;
    }
}
