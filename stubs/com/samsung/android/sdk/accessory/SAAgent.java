// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
// The accessory framework's part: finding the watch in range and making its connection.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import java.lang.reflect.Constructor;

public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> mSocketClass;
    /** The watch in range, or null. */
    SAPeerAgent mPeerInRange;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mSocketClass = socketClass;
    }

    protected void findPeerAgents() {
        onFindPeerAgentResponse(mPeerInRange, mPeerInRange != null ? 0 : 1);
    }

    /** Asked by this agent or by the watch itself: accepted while the watch is in range. */
    protected void requestServiceConnection(SAPeerAgent peerAgent) {
        if (peerAgent == null || peerAgent != mPeerInRange) {
            onServiceConnectionResponse(peerAgent, null, 1);
            return;
        }
        SASocket socket;
        try {
            // An inner socket class's constructor takes the agent.
            Constructor<?> constructor = mSocketClass.getDeclaredConstructors()[0];
            socket = (SASocket) (constructor.getParameterTypes().length == 0
                    ? constructor.newInstance() : constructor.newInstance(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        socket.mPeerAgent = peerAgent;
        peerAgent.mSocket = socket;
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onPeerAgentUpdated(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket,
            int result);
}
