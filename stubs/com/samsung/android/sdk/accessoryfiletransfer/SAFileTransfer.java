// Stand-in for Samsung's Accessory SDK, which no registry serves: written from ImageSender's calls.
// Transfers run later on the main looper and copy the file into the watch's folder.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SAFileTransfer {
    private static final int ERROR_IO = 1;
    private static final int ERROR_CANCELLED = 2;
    private static final int ERROR_TRANSACTION_NOT_FOUND = 13;

    public interface EventListener {
        void onProgressChanged(int transId, int progress);

        void onTransferRequested(int transId, String fileName);

        void onTransferCompleted(int transId, String fileName, int errorCode);

        void onCancelAllCompleted(int errorCode);
    }

    private final EventListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Pending transfers: id to file path. */
    private final Map<Integer, String> mPending = new HashMap<Integer, String>();
    private int mLastId = 0;

    public SAFileTransfer(SAAgent agent, EventListener listener) {
        mListener = listener;
    }

    public int send(final SAPeerAgent peerAgent, final String path) {
        final int id = ++mLastId;
        mPending.put(id, path);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPending.remove(id) == null) {
                    return; // cancelled
                }
                try {
                    peerAgent.receiveFile(new File(path));
                } catch (IOException e) {
                    mListener.onTransferCompleted(id, path, ERROR_IO);
                    return;
                }
                mListener.onProgressChanged(id, 100);
                mListener.onTransferCompleted(id, path, 0);
            }
        });
        return id;
    }

    public void cancel(int id) {
        String path = mPending.remove(id);
        if (path != null) {
            mListener.onTransferCompleted(id, path, ERROR_CANCELLED);
        }
    }

    public void cancelAll() {
        int result = mPending.isEmpty() ? ERROR_TRANSACTION_NOT_FOUND : 0;
        mPending.clear();
        mListener.onCancelAllCompleted(result);
    }

    public void close() {
        mPending.clear();
    }
}
