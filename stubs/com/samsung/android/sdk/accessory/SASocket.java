// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
package com.samsung.android.sdk.accessory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class SASocket {
    /** The connected watch, or null once the connection is lost. */
    SAPeerAgent mPeerAgent;

    protected SASocket(String name) {
    }

    public void send(int channelId, byte[] data) throws IOException {
        if (mPeerAgent == null) {
            throw new IOException("The connection is lost");
        }
        mPeerAgent.messages.add(new String(data, StandardCharsets.UTF_8));
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
