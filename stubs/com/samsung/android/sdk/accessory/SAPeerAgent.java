// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
// A peer agent is the watch: it keeps what the phone sends it, and files land in its folder.
package com.samsung.android.sdk.accessory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SAPeerAgent {
    /** The messages the phone sent, in order, as text. */
    public final List<String> messages = new ArrayList<String>();
    /** The names of the files transferred to the watch, in the order they arrived. */
    public final List<String> files = new ArrayList<String>();
    private final File mFolder;
    private final SAAgent mAgent;
    SASocket mSocket;

    /** A watch with its storage folder, in the agent's range. */
    public SAPeerAgent(File folder, SAAgent agent) {
        mFolder = folder;
        mAgent = agent;
        agent.mPeerInRange = this;
    }

    /** The watch app asks the phone for a service connection. */
    public void requestServiceConnection() {
        mAgent.requestServiceConnection(this);
    }

    public void send(int channelId, String message) {
        mSocket.onReceive(channelId, message.getBytes(StandardCharsets.UTF_8));
    }

    public void loseConnection(int reason) {
        SASocket socket = mSocket;
        mSocket = null;
        socket.mPeerAgent = null;
        socket.onServiceConnectionLost(reason);
    }

    public void leaveRange() {
        mAgent.mPeerInRange = null;
        mAgent.onPeerAgentUpdated(this, 2);
    }

    /** A file transfer lands here: copied into the watch's folder. */
    public void receiveFile(File file) throws IOException {
        Files.copy(file.toPath(), new File(mFolder, file.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        files.add(file.getName());
    }
}
