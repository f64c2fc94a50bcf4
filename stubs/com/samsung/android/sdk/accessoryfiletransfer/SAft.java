// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {
    /** Succeeds only when the phone has the accessory framework's package. */
    public void initialize(Context context) throws SsdkUnsupportedException {
        try {
            context.getPackageManager().getPackageInfo("com.samsung.accessory", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new SsdkUnsupportedException("com.samsung.accessory is not installed", 2);
        }
    }
}
