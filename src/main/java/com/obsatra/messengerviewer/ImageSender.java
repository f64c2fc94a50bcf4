package com.obsatra.messengerviewer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ImageSender extends SAAgent {
    private static final String TAG = "Image Sender Service";
    /**
     * Every control message to the peer uses this one channel id.
     */
    private static final int TEMPLATEPROVIDER_CHANNEL_ID = 662;
    private static final Class<ServiceConnection> SASOCKET_CLASS = ServiceConnection.class;
    private ServiceConnection mConnectionHandler = null;
    private SAFileTransfer.EventListener mCallback;
    private long currentTransId;
    private List<Long> mTransactions = new ArrayList<Long>();
    String mWhatsAppPath = Environment.getExternalStorageDirectory() + "/Pictures/Messenger";
    private SAPeerAgent mPeerAgent = null;
    private final IBinder mSenderBinder = new SenderBinder();
    private SAFileTransfer mSAFileTransfer =  null;
    private FileAction mFileAction = null;
    private int errCode;
    private int trId;
    int isSending = 0;
    FileObserver mFileObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "On Create of Sample Ringtone Sender Service");
        mCallback = new SAFileTransfer.EventListener() {
            @Override
            public void onProgressChanged(int id, int progress) {
                Log.d(TAG, "onProgressChanged : "+progress+" for transaction : "+id);
                if(mFileAction != null) {
                    mFileAction.onFileActionProgress(progress);
                }
            }
            @Override
            public void onTransferRequested(int id, String fileName) {
            }

            @Override
            public void onTransferCompleted(int id, String fileName, int errorCode) {
                errCode = errorCode;
                Log.d(TAG, "onTransferCompleted: tr id : "+id+" file name : "+fileName+" error : "+errorCode);
                if(errorCode == 0) {
                    // The id is boxed as a Long, so List.remove(Object) removes the completed
                    // id by value rather than by index, whatever the error code.
                    mTransactions.remove((long) id);
                    if(mFileAction != null) {
                        mFileAction.onFileActionTransferComplete();
                    }
                }
                else {
                    mTransactions.remove((long) id);
                    if(mFileAction != null) {
                        mFileAction.onFileActionError();
                    }
                }
            }
            @Override
            public void onCancelAllCompleted(int errorCode) {
                if (errorCode == 0) {
                    // A successful cancel-all leaves no transfer pending.
                    mTransactions.clear();
                    if(mFileAction != null) {
                        mFileAction.onFileActionCancelAllComplete();
                    }
                } else if (errorCode == 13) {
                    Toast.makeText(getBaseContext(),
                            "onCancelAllCompleted : ERROR_TRANSACTION_NOT_FOUND.",
                            Toast.LENGTH_SHORT).show();
                } else if (errorCode == 12) {
                    Toast.makeText(getBaseContext(),
                            "onCancelAllCompleted : ERROR_NOT_SUPPORTED.",
                            Toast.LENGTH_SHORT).show();
                }
                Log.e(TAG, "onCancelAllCompleted: Error Code " + errorCode);
            }
        };
        SAft obj = new SAft();
        try {
            obj.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // Error Handling
            if (e.getType() == 1) {
                Toast.makeText(getBaseContext(), "Cannot initialize, DEVICE_NOT_SUPPORTED",
                        Toast.LENGTH_SHORT).show();
            } else if (e.getType() == 2) {
                Toast.makeText(getBaseContext(), "Cannot initialize, LIBRARY_NOT_INSTALLED.",
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getBaseContext(), "Cannot initialize, UNKNOWN.",
                        Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
            return;
        } catch (Exception e1) {
            Toast.makeText(getBaseContext(), "Cannot initialize, SAft.", Toast.LENGTH_SHORT).show();
            e1.printStackTrace();
            return;
        }
        // The transfer object is created only after the SDK initialises. Any init failure returns
        // early and leaves it null, which is why later methods check for null.
        mSAFileTransfer = new SAFileTransfer(this,mCallback);
    }

    public ImageSender() {
        // The socket class is handed to the agent so that accepted connections are created as
        // ServiceConnection.
        super(TAG, SASOCKET_CLASS);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSenderBinder;
    }

    @Override
    public void onDestroy() {
        // If initialisation failed, close is called on null. The resulting NullPointerException is
        // a RuntimeException and is caught here, so super.onDestroy still runs.
        try {
            mSAFileTransfer.close();
            mSAFileTransfer = null;
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
        super.onDestroy();
        Log.d(TAG, "FileTransferSender Service is Stopped.");
    }

    @Override
    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
        if (peerAgent != null) {
            Log.d(TAG, "Found the Peer Agent. Assigning");
            Toast.makeText(getBaseContext(),"Tap the first button to start",Toast.LENGTH_LONG).show();
        } else {
            Log.e(TAG, "No peer Agent found:" + result);
        }
    }

    @Override
    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
        Log.d(TAG, "Peer agent updated");
        // The pending transfers and the last started one are cancelled only when the update
        // result is 2 and the last completion did not report error 5.
        if(result==2 && errCode!=5) {
            for (long id : new ArrayList<Long>(mTransactions)) {
                cancelFileTransfer((int) id);
            }
            cancelFileTransfer(trId);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket,
            int result) {
        Log.i(TAG, "onServiceConnectionResponse: result - " + result);
        mPeerAgent = peerAgent;
        if (socket != null) {
            mConnectionHandler = (ServiceConnection) socket;
        }
    }


    public void connect() {
        // A stored peer exists only after onServiceConnectionResponse. onFindPeerAgentResponse
        // does not store the peer it finds, so the first call here just starts a search.
        if(mPeerAgent != null) {
            requestServiceConnection(mPeerAgent);
            Log.d("Image Sender","Request Service Connection aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
        } else {
            super.findPeerAgents();
            Log.d(TAG,"No peer agent found yet. Please try again");
        }
    }


    public int sendFile(String selectedFileName) {
        if(mSAFileTransfer != null && mPeerAgent != null) {
            // send returns the transfer id. When there is no transfer object or no peer, -1 is
            // returned instead and a new peer search is started.
            trId = mSAFileTransfer.send(mPeerAgent,selectedFileName);
            Log.d("SENDINBG FASG","FSFSAFSAGASGSGAGA");
            return trId;
        }
        else {
            Log.d(TAG,"Peer could not be found. Try again.");
            findPeerAgents();
        }
        return -1;
    }


    public void cancelFileTransfer(int transId) {
        if(mSAFileTransfer != null) {
            mSAFileTransfer.cancel(transId);
        }
    }

    public void cancelAllTransactions() {
        if(mSAFileTransfer != null) {
            mSAFileTransfer.cancelAll();
        }
    }

    public void registerFileAction(FileAction fa) {
        mFileAction = fa;
    }

    /**
     * Every outcome reports back to the peer on the same channel: "am<n>" with n from 0 to 8,
     * "init" when the Messenger folder is absent, "nopermission" without storage read access, and
     * "nomessenger" from isMessengerInstalled.
     */
    private void sendWhatsApp(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            boolean messengerInstalled = isMessengerInstalled(getApplicationContext());
            // When Messenger is missing, the peer has already been told inside
            // isMessengerInstalled, so nothing more is sent here.
            if(messengerInstalled) {
                File dir = new File(mWhatsAppPath);
                if (dir != null && dir.exists()) {
                    FileFilter fileFilter = new FileFilter() {
                        @Override
                        public boolean accept(File file) {
                            // The pattern must match the whole absolute path and is
                            // case-sensitive. Only names ending in lowercase ".jpeg" pass, so
                            // ".jpg" and ".JPEG" files are skipped.
                            return file.getAbsolutePath().matches(".*\\.jpeg");
                        }
                    };
                    final File[] files = dir.listFiles(fileFilter);
                    if (files != null) {
                        // newest first
                        Arrays.sort(files, new Comparator<File>() {
                            public int compare(File o1, File o2) {
                                return Long.compare(o2.lastModified(), o1.lastModified());
                            }
                        });
                        // The count header goes out before any file transfer, so the peer knows
                        // how many files to expect. It is capped at 8: 3 files send "am3", 12
                        // files send "am8".
                        String mAmmount;
                        if (files.length < 8) {
                            mAmmount = "am" + files.length;
                        } else mAmmount = "am" + 8;
                        try {
                            mConnectionHandler.send(TEMPLATEPROVIDER_CHANNEL_ID, mAmmount.getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Each send overwrites trId and currentTransId, so after the loop both
                        // hold the last transaction started; mTransactions holds them all.
                        if (files.length < 8) {
                            for (int i = 0; i < files.length; ++i) {
                                Log.d("Image Sender", files[i].getName());
                                trId = sendFile(files[i].getAbsolutePath());
                                mTransactions.add((long) trId);
                                currentTransId = trId;
                            }
                        } else {
                            for (int i = 0; i < 8; ++i) {
                                Log.d("Image Sender", files[i].getName());
                                trId = sendFile(files[i].getAbsolutePath());
                                mTransactions.add((long) trId);
                                currentTransId = trId;
                            }
                        }
                    } else {
                        // listFiles returned null because the folder could not be listed, so the
                        // peer is told there are zero images.
                        Log.d("SGSGSGSSSSSSSSSSSSSSSSS", "NO IMAGEEEEEEEEEEEEEE");
                        try {
                            mConnectionHandler.send(TEMPLATEPROVIDER_CHANNEL_ID, "am0".getBytes());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    // The folder appears only after Messenger has saved pictures, so the app is
                    // opened for the user and the peer is told to wait in its initial state.
                    Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage("com.facebook.orca");
                    if (launchIntent != null) {
                        startActivity(launchIntent);//null pointer check in case package name was not found
                    }
                    Toast.makeText(getBaseContext(), "Please chat using Messenger first", Toast.LENGTH_SHORT).show();
                    try {
                        Log.d("SGSGSGSSSSSSSSSSSSSSSSS", "LOGINNNNNNNNNNNNN");
                        mConnectionHandler.send(TEMPLATEPROVIDER_CHANNEL_ID, "init".getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{
            try {
                mConnectionHandler.send(TEMPLATEPROVIDER_CHANNEL_ID,"nopermission".getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing package also sends "nomessenger" to the peer and opens the store page before
     * returning false.
     */
    public boolean isMessengerInstalled(Context myContext) {
        PackageManager pm = myContext.getPackageManager();
        try {
            pm.getPackageInfo("com.facebook.orca", PackageManager.GET_ACTIVITIES);
           return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                mConnectionHandler.send(TEMPLATEPROVIDER_CHANNEL_ID,"nomessenger".getBytes());
            } catch (IOException ae) {
                ae.printStackTrace();
            }
            goToMarket(getApplicationContext());
            Toast.makeText(getBaseContext(), "Please Install Messenger before using this app", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    public void goToMarket(Context myContext) {
        Uri marketUri = Uri.parse("market://details?id=com.facebook.orca");
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // NEW_TASK is required because this activity is started from a service context rather than
        // an activity.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myContext.startActivity(myIntent);
    }

    public interface FileAction {
        void onFileActionProgress(long progress);

        void onFileActionTransferComplete();

        void onFileActionCancelAllComplete();

        void onFileActionError();
    }

    public class ServiceConnection extends SASocket {
        public ServiceConnection() {
            super(ServiceConnection.class.getName());
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
        }

        @Override
        public void onReceive(int channelId, byte[] data) {
          // Data is only handled while a connection is held. mSentCode is decoded as UTF-8, and a
          // "request" message from the peer triggers the image push two seconds later.
          if (mConnectionHandler != null) {
              try {
                  mSentCode = new String(data, "UTF-8");
                  Log.d("On receive string: ", mSentCode);
              } catch (UnsupportedEncodingException e) {
                  Log.d("On receive string error","Error: "+e.toString());
              }
              if (mSentCode.equalsIgnoreCase("request")) {
                  // This Handler binds to the looper of the thread that delivers onReceive, so
                  // sendWhatsApp runs on that same thread after the 2000 ms delay, if a
                  // connection is still held then.
                  Handler s = new Handler();
                  s.postDelayed(new Runnable() {
                      @Override
                      public void run() {
                          if (mConnectionHandler != null) {
                              sendWhatsApp();
                          }
                      }
                  }, 2000);
              }
          }
        }

        @Override
        protected void onServiceConnectionLost(int reason) {
            Log.e(TAG, "onServiceConnectionLost: reason-" + reason);
            // Both the socket and the peer are cleared, so the next connect starts a fresh peer
            // search instead of reusing a stale agent.
            mConnectionHandler = null;
            mPeerAgent = null;
        }
    }
    String mSubString;
    String mSentCode;
    public class SenderBinder extends Binder {
        public ImageSender getService() {
            return ImageSender.this;
        }
    }
}
