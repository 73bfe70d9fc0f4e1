/*
 * Moves files between the device and a remote file service through the Files and TransferManager
 * API. Downloads go as one list into the API's own transfer queue. Uploads and copies are queued
 * here as DownloadRequest batches and sent one file at a time by processRequestQueue. Callbacks
 * from the API observers post messages to mDownloadServiceHandler, or call processRequestQueue
 * directly after each file result or cancel, so mCurrTransferReq and mRequestQueue are the shared
 * state that moves each batch forward. Progress reaches the user through status-bar notifications
 * and through Messages sent to a dialog handler and a manager handler, which bound clients set
 * through LocalBinder. The service stops itself only after stopDownloadService has been called and
 * the local request queue is empty.
 */
package com.motorola.filemanager.motoconnect.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.motoconnect.MotoConnectDialog;
import com.motorola.filemanager.motoconnect.MotoConnectManager;
import com.motorola.motoconnect.api.DownloadObserverExt;
import com.motorola.motoconnect.api.Files;
import com.motorola.motoconnect.api.MCException;
import com.motorola.motoconnect.api.MCServiceConnection;
import com.motorola.motoconnect.api.TransferManager;
import com.motorola.motoconnect.api.TransferManagerObserver;
import com.motorola.motoconnect.api.UploadObserver;
import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoTransferItem;
import com.zecter.constants.TaskStatus;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * @brief This is a service responsible for transferring files with MotoConnect.
 * This service starts the MotoConnect download and upload processes, and handles their
 * callback results.
 */

public class MCFileManagerDownloadService extends Service {

    /**
     * Only mDownloadServiceHandler reads these codes. The what-values sent to the dialog and
     * manager handlers below are MotoConnectDialog's and MotoConnectManager's, a separate
     * numbering, so a shared value such as 5 does not collide.
     */
    private static final int MESSAGE_PROCESS_REQUEST = 1;
    private static final int MESSAGE_DOWNLOAD_COMPLETED = 2;
    private static final int MESSAGE_REGISTER_RECEIVED = 3;
    private static final int MESSAGE_TRANSFER_ITEMCHANGED = 4;
    private static final int MESSAGE_TRANSFER_PROGRESS = 5;
    private static final int MESSAGE_DOWNLOAD_WILLBEGIN = 6;
    /**
     * The trailing space is needed because log puts TAG directly in front of every message.
     */
    private static final String TAG = "MCFileManagerDownloadService ";

    /**
     * The transfer direction stored in each DownloadRequest, and the value sent to the dialog
     * under the TRANSFER_DIRECTION extra.
     */
    public static final int MC_DOWNLOAD = 1;
    public static final int MC_UPLOAD = 2;

    /**
     * getDownloadDestDir adds this after the external storage root and before the remote parent
     * chain, so a file inside remote folders A/B lands in <storage root> + ZUMOCAST_DOWNLOAD_DIR +
     * "/A/B".
     */
    public final static String ZUMOCAST_DOWNLOAD_DIR = "/Download/MotoCast";

    /**
     * Set once in onCreate through initVar. It is used to build intents, resources and the
     * notification manager, so no method that needs it may run before onCreate.
     */
    private static Context mContext = null;
    /**
     * True between a clientStarted() call in addDownloadRequest and the matching clientStopped(),
     * which runs when the remote queue has nothing queued or running, or in onDestroy; the flag
     * keeps the two calls paired.
     */
    private static boolean mClientStarted = false;

    /**
     * FIFO of pending upload and copy batches, consumed only by processRequestQueue. It is created
     * in onCreate, so the add*Request methods need the service to be created first.
     */
    private LinkedList<DownloadRequest> mRequestQueue = null;
    private Files mFiles = null;
    private NotificationManager mNotificationManager = null;
    private Notification mNotif = null;

    /**
     * Stepped by 2 in addRequest so each batch owns two notification ids: reqId for its progress
     * notification and reqId + 1 for its result. The first batch gets 2 and 3, the next gets 4 and
     * 5.
     */
    private int mReqIdCount = 0;
    /**
     * The batch whose current file is in flight. null tells processRequestQueue to take the next
     * batch from mRequestQueue.
     */
    private DownloadRequest mCurrTransferReq = null;
    private Handler mDownloadDialogHandler = null;
    private Handler mMCManagerHandler = null;
    /**
     * Set by stopDownloadService when a stop has to wait; processRequestQueue calls stopSelf once
     * it finds the local queue empty.
     */
    private boolean mStopService = false;
    /**
     * Set on every processRequestQueue call and cleared only when it finds no batch left.
     * addUploadRequest and addCopyRequest start processing themselves only while this is false.
     */
    private boolean mTransferInProgress = false;
    private TransferManager mTransferManager = new TransferManager();
    /**
     * Number of SUCCEEDED items in the remote queue, refreshed before dialog updates. Dialogs get
     * mCompletedDownloads + 1 as the number of the file now running, so with 2 done the dialog
     * shows file 3.
     */
    private int mCompletedDownloads = 0;
    /**
     * Batch size for the dialogs, overwritten by whichever add*Request ran last.
     */
    private int mFileTransferAmount = 0;
    /**
     * Set while the cancel thread in cancelDownloadRequest runs, so a second call only reports to
     * the dialog instead of cancelling again.
     */
    private boolean mIsCancelingDownload = false;
    /**
     * Remote path shown by the result dialog, taken from the last add*Request.
     */
    private String mDestDir = null;

    /**
     * Upload action stored per batch. It chooses the notification texts and which code goes to the
     * manager handler when the batch ends.
     */
    public static final int MC_ACTION_UPLOAD = 1;
    public static final int MC_ACTION_COPY = 2;

    /**
     * Returned from onBind, so in-process clients get the service object itself and call its
     * public methods and handler setters directly.
     */
    public class LocalBinder extends Binder {
        public MCFileManagerDownloadService getService() {
            return MCFileManagerDownloadService.this;
        }
    }

    /**
     * Only logs. When connected it asks isUserSetup and logs when the user is not set up or when
     * the call throws.
     */
    MCServiceConnection.MCServiceObserver mServiceObserver = new MCServiceConnection.MCServiceObserver() {
        @Override
        public void onServiceConnected(boolean success) {
            log("MotoConnect service disconnected");
            try {
                // mFiles is created in onCreate, so this depends on the observer firing only after
                // creation.
                if (!mFiles.isUserSetup()) {
                    log("Service not Authenticated yet!");
                }
            } catch (MCException e) {
                log("Failed to call isUserSetup()");
            }
        }

        @Override
        public void onServiceDisconnected() {
            log("MotoConnect service disconnected");
        }
    };

    /**
     * Registered under the app's queue name in registerTransferManagerObserver. It turns each
     * callback into a message, so the work runs through mDownloadServiceHandler and not on the
     * caller's thread; the null checks cover callbacks that arrive before that handler field is
     * set.
     */
    TransferManagerObserver mTransferManagerObserver = new TransferManagerObserver() {
        @Override
        public void onTransferItemChanged() {
            Message msg = Message.obtain();
            msg.what = MESSAGE_TRANSFER_ITEMCHANGED;
            if (mDownloadServiceHandler != null)
                mDownloadServiceHandler.sendMessage(msg);
        }

        @Override
        public void onTransferProgress(ZumoTransferItem item, long transferred, long total) {
            // Divides as doubles so small ratios do not truncate to 0: 512 of 2048 gives 0.25,
            // then 25. A total of 0 gives NaN or infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE.
            int progress = (int) (((double) transferred / (double) total) * 100);
            Message msg = Message.obtain();
            msg.what = MESSAGE_TRANSFER_PROGRESS;
            msg.obj = item;
            Bundle extras = new Bundle();
            // The handler reads the percentage back under this same key and takes the item from
            // msg.obj.
            extras.putInt("com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE", progress);
            msg.setData(extras);
            if (mDownloadServiceHandler != null)
                mDownloadServiceHandler.sendMessage(msg);
        }
    };

    private final IBinder mBinder = new LocalBinder();

    /**
     * Passed both to downloadFileForUserInteraction for single files and to
     * downloadFileListWithProgress for batches, so callbacks may concern either path;
     * mCurrTransferReq is null for the batch path unless a local batch is running, and that batch
     * is only touched here when it is a download.
     */
    DownloadObserverExt mDownloadObserver = new DownloadObserverExt() {
        @Override
        public void onDownloadResult(Uri localUri) {
            boolean localDownload = (mCurrTransferReq != null)
                    && (mCurrTransferReq.getTransferDirection() == MC_DOWNLOAD);
            // A non-null local Uri means the file was saved; null means the download failed.
            if (localUri != null) {
                log("Download Completed: " + localUri);
                if (localDownload) {
                    mCurrTransferReq.incTransferredCount();
                    mCurrTransferReq.setProgress(100);
                    showDownloadNotification(mCurrTransferReq, false);
                    if (mDownloadDialogHandler != null) {
                        updateDownloadProgressDialog(mCurrTransferReq.getCurrDownloadFile()
                                .getServerId(), mCurrTransferReq.getCurrDownloadFile()
                                .getFileId(), 100);
                    }
                    // createDownloadCopy must run before restoreDownloadBackup. It renames the new
                    // download to a "Copy " name and frees the original path, so the restore can
                    // rename the ".original" backup back into place without hitting the new file.
                    mCurrTransferReq.createDownloadCopy(localUri);
                    mCurrTransferReq.restoreDownloadBackup();
                }
            } else {
                // On failure the earlier local file is renamed back from its ".original" backup,
                // so a failed overwrite leaves the old file where it was.
                if (localDownload) {
                    log("Download failed for " + mCurrTransferReq.getCurrDownloadFile().getFileName());
                    mCurrTransferReq.restoreDownloadBackup();
                }
                log("Download failed");
            }

            // Lets the handler thread check whether the whole remote queue has finished and
            // release the client start.
            Message msg = Message.obtain();
            msg.what = MESSAGE_DOWNLOAD_COMPLETED;
            if (mDownloadServiceHandler != null)
                mDownloadServiceHandler.sendMessage(msg);

            // Runs on the callback's thread and moves a local download batch to its next file,
            // or ends it; a running upload batch is moved on by its own observer.
            if (localDownload) {
                processRequestQueue();
            }
        }

        @Override
        public void onCancelled() {
            log("Canceling successfuled");
            if ((mCurrTransferReq != null)
                    && (mCurrTransferReq.getTransferDirection() == MC_DOWNLOAD)) {
                processRequestQueue();
            }
        }

        @Override
        public void onDownloadWillBegin(String serverId, long fileId) {
            Message msg = Message.obtain();
            msg.what = MESSAGE_DOWNLOAD_WILLBEGIN;
            if (mDownloadServiceHandler != null)
                mDownloadServiceHandler.sendMessage(msg);

            if (serverId != null) {
                log("Download Completed: " + serverId);
            }
        }

        @Override
        public void onDownloadProgress(String serverId, long fileId,
                long sizeCompleted, long sizeTotal) {
            log("Download Completed: " + fileId);
            if (mCurrTransferReq != null) {
                ZumoFile downLoadFile = mCurrTransferReq.getCurrDownloadFile();
                // Progress is kept only for the file the current batch is downloading, matched by
                // both server id and file id; updates for other items are dropped. The matched
                // file needs a non-null server id.
                if ((downLoadFile != null) && (downLoadFile.getServerId().equals(serverId)) &&
                        (downLoadFile.getFileId() == fileId)) {
                    // For example, 3 MB of 4 MB gives 75.
                    int progress = (int) (((double) sizeCompleted / (double) sizeTotal) * 100);
                    mCurrTransferReq.setProgress(progress);
                    if (mDownloadDialogHandler != null) {
                    }
                }
            }
        }
    };

    /**
     * Sends results for uploads started by startUpload, for both upload and copy batches. Each
     * result or cancel moves the batch on through processRequestQueue.
     */
    UploadObserver mUploadObserver = new UploadObserver() {
        @Override
        public void onUploadResult(ZumoFile zumoFile) {
            // A non-null ZumoFile means the upload succeeded, and only successes add to the
            // batch's transferred count. This relies on mCurrTransferReq being set, as it is while
            // processRequestQueue has an upload running.
            if (zumoFile != null) {
                log("Upload Completed: " + zumoFile.getFileName());
                mCurrTransferReq.incTransferredCount();
                if (mDownloadDialogHandler != null) {
                    // The dialog gets 100% along with the local file's byte size, read from disk
                    // through File.length.
                    updateUploadProgressDialog(mCurrTransferReq.getCurrUploadFile(), 100,
                            new File(mCurrTransferReq.getCurrUploadFile()).length(),
                            mCurrTransferReq.getCounter());
                }
            } else {
                log("Upload failed for " + mCurrTransferReq.getCurrUploadFile());
            }
            // Moves on whether the upload worked or not, so a failed file is skipped and the rest
            // of the batch continues.
            processRequestQueue();
        }

        @Override
        public void onUploadProgress(String path, long bytesTransferred, long totalBytes) {
            // Progress for any path other than the current upload file is ignored.
            if ((mCurrTransferReq != null) &&
                    (path.equals(mCurrTransferReq.getCurrUploadFile()))) {
                int progress = (int) (((double) bytesTransferred / (double) totalBytes) * 100);
                mCurrTransferReq.setProgress(progress);
                showDownloadNotification(mCurrTransferReq, false);
                if (mDownloadDialogHandler != null) {
                    updateUploadProgressDialog(path, progress, totalBytes,
                            mCurrTransferReq.getCounter());
                }
            }
        }

        @Override
        public void onCancelled() {
            log("Successfully Cancelled Upload");
            processRequestQueue();
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service, so
     * handleMessage runs there. Each case that calls into the transfer API starts a new thread to
     * keep that work off the looper.
     */
    private Handler mDownloadServiceHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_PROCESS_REQUEST:
                    log("Receive process request");
                    processRequestQueue();
                    break;
                case MESSAGE_REGISTER_RECEIVED:
                    // Sets up the transfer queue and then registers the observer on the same queue
                    // name, both off the handler's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setupDownloadQueue();
                            registerTransferManagerObserver();
                        }
                    }).start();

                    break;
                case MESSAGE_DOWNLOAD_COMPLETED:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            log("Receive Download completed");
                            // clientStopped is reported only when no item is QUEUED or RUNNING and
                            // a start was recorded, and the flag is cleared so it pairs with a
                            // single clientStarted in addDownloadRequest.
                            if (isDownloadCompleted() && (mClientStarted)) {
                                getAppContext().clientStopped();
                                mClientStarted = false;
                            }
                        }
                    }).start();

                    break;
                case MESSAGE_TRANSFER_ITEMCHANGED:
                    break;
                case MESSAGE_TRANSFER_PROGRESS:
                    // Item and percentage are copied into finals before the thread starts because
                    // the Message is recycled once handleMessage returns.
                    final ZumoTransferItem item = (ZumoTransferItem) msg.obj;
                    final int progress = msg.getData().getInt(
                            "com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateDownloadDialog(item, progress);
                            } catch (Exception e) {
                                log("Exception received in MESSAGE_TRANSFER_PROGRESS");
                            }
                        }
                    }).start();

                    break;
                case MESSAGE_DOWNLOAD_WILLBEGIN:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The count is refreshed first so the dialog's FILE_NUM,
                            // mCompletedDownloads + 1, names the file now beginning.
                            mCompletedDownloads = getNumOfCompletedDownloads();
                            updateDownloadDialog(getDownloadingItem(), 0);
                        }
                    }).start();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * initVar has to run first because the notification, intent and dialog code all use the static
     * mContext. The register callback only posts a message, so queue setup happens on a worker
     * thread.
     */
    @Override
    public void onCreate() {
        log("onCreate()");
        initVar(this);
        mRequestQueue = new LinkedList<DownloadRequest>();

        mFiles = new Files();

        getAppContext().register(new FileManagerApp.RegisterObserver() {
            @Override
            public void onRegister(boolean success) {
                log("Connected to MC Service");
                Message msg = Message.obtain();
                msg.what = MESSAGE_REGISTER_RECEIVED;
                if (mDownloadServiceHandler != null)
                    mDownloadServiceHandler.sendMessage(msg);
            }
        });
        super.onCreate();
    }

    /**
     * Gives the remote transfer queue a PendingIntent that opens MotoConnectDialog in download
     * direction. updateDownloadDialog later sets the queue up again with file details.
     */
    public void setupDownloadQueue() {
        log("Setup Transfer Queue for download");
        Intent intentAlarm = new Intent(
                "com.motorola.filemanager.motoconnect.DOWNLOAD_DIALOG", null);
        // NEW_TASK is needed to start an activity from a service context. The other flags keep the
        // dialog out of history and recents.
        intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentAlarm.setClassName(mContext, MotoConnectDialog.class.getName());
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.TRANSFER_DIRECTION",
                MC_DOWNLOAD);

        // Request code 0 with FLAG_UPDATE_CURRENT means later PendingIntents for the same action
        // and class reuse this one with their new extras, so the queue always opens the dialog
        // with the latest data.
        getAppContext().getMCService().setupTransferQueue(getAppContext().getQueueName(),
                "FILEMANAGER", PendingIntent.getActivity(mContext,
                        0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), false);
    }

    public void registerTransferManagerObserver() {
        try {
            mTransferManager.registerTransferObserver(getAppContext().getQueueName(),
                    mTransferManagerObserver);
        } catch (MCException e) {
            log("Failed to call registerTransferObserver()");
        }
    }

    /**
     * Counts SUCCEEDED items in the remote queue, including finished ones. It returns 0 when the
     * query throws.
     */
    private int getNumOfCompletedDownloads() {
        int numofSucceededItem = 0;
        try {
            List<ZumoTransferItem> itemList = mTransferManager.getTransferItems(
                    getAppContext().getQueueName(), true);
            for (ZumoTransferItem item : itemList) {
                if (item.getStatus() == TaskStatus.SUCCEEDED) {
                    numofSucceededItem++;
                }
            }
        } catch (MCException e) {
            log("Failed to call getTransferItems()");
        }
        return numofSucceededItem;
    }

    /**
     * Counts SUCCEEDED plus RUNNING items, which gives the 1-based position of the file now
     * running: 2 done and 1 running gives 3.
     */
    private int getNumOfTransferFile() {
        int numofTransferFile = 0;
        try {
            List<ZumoTransferItem> itemList = mTransferManager.getTransferItems(
                    getAppContext().getQueueName(), true);
            for (ZumoTransferItem item : itemList) {
                if (item.getStatus() == TaskStatus.SUCCEEDED) {
                    numofTransferFile++;
                } else if (item.getStatus() == TaskStatus.RUNNING) {
                    numofTransferFile++;
                }
            }
        } catch (MCException e) {
            log("Failed to call getTransferItems()");
        }
        return numofTransferFile;
    }

    /**
     * Returns the first RUNNING item, or null if none is running or the query fails.
     */
    private ZumoTransferItem getDownloadingItem() {
        ZumoTransferItem retItem = null;
        try {
            List<ZumoTransferItem> itemList = mTransferManager.getTransferItems(
                    getAppContext().getQueueName(), true);
            for (ZumoTransferItem item : itemList) {
                if (item.getStatus() == TaskStatus.RUNNING) {
                    retItem = item;
                    break;
                }
            }
        } catch (MCException e) {
            log("Failed to call getTransferItems()");
        }
        return retItem;
    }

    /**
     * Sets the remote queue up again with an intent for the current item, so the queue's
     * PendingIntent opens the dialog on that file. It then sends the same details to the dialog
     * handler with what set to MotoConnectDialog.MESSAGE_DOWNLOAD_DIALOG_UPDATE.
     */
    private void updateDownloadDialog(ZumoTransferItem item, int progress) {

        // Nothing happens without a dialog handler, or when getDownloadingItem found no running
        // item.
        if ((mDownloadDialogHandler == null) || (item == null)) {
            return;
        }

        ZumoFile file = item.getFile();
        if (file == null) {
            return;
        }

        // Same action and flags as setupDownloadQueue. Because of FLAG_UPDATE_CURRENT these extras
        // replace the ones given there.
        Intent intentAlarm = new Intent(
                "com.motorola.filemanager.motoconnect.DOWNLOAD_DIALOG", null);
        intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intentAlarm.setClassName(mContext, MotoConnectDialog.class.getName());
        intentAlarm
                .putExtra("com.motorola.filemanager.motoconnect.TRANSFER_DIRECTION",
                        MC_DOWNLOAD);
        intentAlarm
                .putExtra("com.motorola.filemanager.motoconnect.DOWNLOAD_SERVER_ID",
                        file.getServerId());
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DOWNLOAD_FILE_ID",
                file.getFileId());
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE", progress);
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DEST_DIR",
                getDownloadDestDir(file));
        intentAlarm
                .putExtra("com.motorola.filemanager.motoconnect.FILE_NAME", file.getFileName());
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_SIZE", file.getFileSize());
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_AMOUNT",
                mFileTransferAmount);
        intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_NUM",
                mCompletedDownloads + 1);

        getAppContext().getMCService().setupTransferQueue(getAppContext().getQueueName(),
                "FILEMANAGER",
                PendingIntent.getActivity(mContext, 0, intentAlarm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), false);

        // The dialog gets the same values through a Bundle so an open dialog can update without
        // being relaunched.
        Message msg = Message.obtain();
        msg.what = MotoConnectDialog.MESSAGE_DOWNLOAD_DIALOG_UPDATE;

        Bundle extras = new Bundle();
        extras.putString("com.motorola.filemanager.motoconnect.DOWNLOAD_SERVER_ID",
                file.getServerId());
        extras.putLong("com.motorola.filemanager.motoconnect.DOWNLOAD_FILE_ID", file.getFileId());
        extras.putInt("com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE", progress);
        extras.putString("com.motorola.filemanager.motoconnect.DEST_DIR", getDownloadDestDir(file));
        extras.putString("com.motorola.filemanager.motoconnect.FILE_NAME", file.getFileName());
        extras.putLong("com.motorola.filemanager.motoconnect.FILE_SIZE", file.getFileSize());
        extras.putInt("com.motorola.filemanager.motoconnect.FILE_AMOUNT", mFileTransferAmount);
        extras.putInt("com.motorola.filemanager.motoconnect.FILE_NUM", mCompletedDownloads + 1);
        msg.setData(extras);
        mDownloadDialogHandler.sendMessage(msg);
    }

    /**
     * Walks up from the file's parent while each node has a server id and puts each name in front:
     * a file inside B, which is inside A, yields "/A/B" after the storage root and
     * ZUMOCAST_DOWNLOAD_DIR. A null file gives "". If getParent throws, the path keeps whatever
     * was built so far.
     */
    public String getDownloadDestDir(ZumoFile file) {
        String path = "";
        if (file != null) {
            StringBuffer tmpPathStrBuf = new StringBuffer();
            try {
                ZumoFile currNode = mFiles.getParent(file);
                // The walk stops at a null parent or at a node without a server id, and neither
                // adds a segment.
                while ((currNode != null) && (currNode.getServerId() != null)) {
                    tmpPathStrBuf.insert(0, "/" + currNode.getFileName());
                    currNode = mFiles.getParent(currNode);
                }
            } catch (MCException e) {
                log("MCFileManagerDownloadService  Failed get parent");
            }
            String tmpPath = tmpPathStrBuf.toString();
            // The file's own name is not part of the result; this is the directory only.
            File tmpFile = Environment.getExternalStorageDirectory();
            path = tmpFile.getAbsolutePath();
            path += ZUMOCAST_DOWNLOAD_DIR + tmpPath;
        }
        return path;
    }

    /**
     * Looks only at QUEUED and RUNNING states, so an empty queue or one with only finished or
     * failed items counts as complete. It returns false when the query throws.
     */
    public boolean isDownloadCompleted() {
        boolean completed = false;
        try {
            int numofQueuedItem = 0;
            int numofRunningItem = 0;
            List<ZumoTransferItem> itemList = mTransferManager.getTransferItems(
                    getAppContext().getQueueName(), true);
            for (ZumoTransferItem item : itemList) {
                if (item.getStatus() == TaskStatus.QUEUED) {
                    numofQueuedItem++;
                } else if (item.getStatus() == TaskStatus.RUNNING) {
                    numofRunningItem++;
                }
            }

            // For example, items in SUCCEEDED, SUCCEEDED, RUNNING give running 1, so the result is
            // false.
            if ((numofQueuedItem == 0) && (numofRunningItem == 0)) {
                completed = true;
            }
        } catch (MCException e) {
            log("Failed to call getTransferItems()");
        }
        return completed;
    }

    /**
     * Downloads take their count from the remote queue. Uploads take it from the current batch's
     * transferred count, which is 0 when no batch is set.
     */
    private void updateDownloadResultDialog(int transferType) {
        if (mDownloadDialogHandler == null) {
            return;
        }

        Message msg = Message.obtain();
        // Transfer result message for the dialog handler
        msg.what = MotoConnectDialog.MESSAGE_DOWNLOAD_RESULT_DIALOG_UPDATE;
        Bundle extras = new Bundle();
        extras.putString("com.motorola.filemanager.motoconnect.DEST_DIR", mDestDir);

        // Only MC_DOWNLOAD recounts. Every other value, including the cancelled case in
        // showResultNotification, goes through the batch branch.
        if (transferType == MC_DOWNLOAD) {
            mCompletedDownloads = getNumOfCompletedDownloads();
            extras.putInt("com.motorola.filemanager.motoconnect.FILES_TRANSFERRED",
                    mCompletedDownloads);
        } else {
            int completedUploads = 0;
            if (mCurrTransferReq != null) {
                completedUploads = mCurrTransferReq.getTransferredCount();
            }
            extras.putInt("com.motorola.filemanager.motoconnect.FILES_TRANSFERRED", completedUploads);
        }
        extras.putInt("com.motorola.filemanager.motoconnect.FILE_AMOUNT", mFileTransferAmount);

        msg.setData(extras);
        mDownloadDialogHandler.sendMessage(msg);
    }

    /**
     * Runs on a worker thread because isDownloadCompleted queries the transfer API. It sends a
     * result only when the queue has finished, for example to a dialog opened afterwards.
     */
    public void requestDownloadDialogUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isDownloadCompleted()) {
                    updateDownloadResultDialog(MC_DOWNLOAD);
                }
            }
        }).start();
    }

    /**
     * Cancels every QUEUED or RUNNING item in the remote queue. The dialog gets what-code 8 on
     * start, 11 and then a result on success, 9 if the item list cannot be read, and 10 when a
     * cancel is already running.
     */
    public void cancelDownloadRequest() {
        if (mIsCancelingDownload) {
            if (mDownloadDialogHandler != null) {
                Message.obtain(mDownloadDialogHandler,
                        MotoConnectDialog.MESSAGE_MC_WAIT_PREV_CANCEL_DOWNLOAD).sendToTarget();
            }
            return;
        }
        // The flag is set before the thread starts, so a second call sees it, and cleared at the
        // thread's end, whatever the outcome.
        mIsCancelingDownload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDownloadDialogHandler != null) {
                        Message.obtain(mDownloadDialogHandler,
                                MotoConnectDialog.MESSAGE_MC_CANCELING_DOWNLOAD).sendToTarget();
                    }
                    List<ZumoTransferItem> itemList = mTransferManager.getTransferItems(
                            getAppContext().getQueueName(), true);
                    // A failed cancel for one item is logged and the loop goes on, so the other
                    // items are still cancelled.
                    for (ZumoTransferItem item : itemList) {
                        if ((item.getStatus() == TaskStatus.QUEUED)
                                || (item.getStatus() == TaskStatus.RUNNING)) {
                            try {
                                mTransferManager.cancelTransfer(getAppContext()
                                        .getQueueName(), item);
                            } catch (MCException e) {
                                log("Failed to call cancelTransfer()");
                            }
                        }
                    }
                    // The result dialog is sent only on this success path, after all cancel calls
                    // have been issued.
                    if (mDownloadDialogHandler != null) {
                        Message.obtain(mDownloadDialogHandler,
                                MotoConnectDialog.MESSAGE_MC_DOWNLOAD_CANCELED).sendToTarget();
                        updateDownloadResultDialog(MC_DOWNLOAD);
                    }
                } catch (MCException e) {
                    log("Failed to call getTransferItems()");
                    if (mDownloadDialogHandler != null) {
                        Message.obtain(mDownloadDialogHandler,
                                MotoConnectDialog.MESSAGE_MC_CANCEL_DOWNLOAD_FAILED).sendToTarget();
                    }
                }
                mIsCancelingDownload = false;
            }
        }).start();
    }

    /**
     * The cast requires the application class to be FileManagerApp.
     */
    public FileManagerApp getAppContext() {
        return (FileManagerApp) getApplicationContext();
    }

    private static void initVar(Context context) {
        mContext = context;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. Nothing here reads
     * the intent, so the null intent of a restart does no harm.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Balances an open clientStarted before unregistering from the app.
     */
    @Override
    public void onDestroy() {
        log("onDestroy()");
        super.onDestroy();
        if (mClientStarted) {
            getAppContext().clientStopped();
            mClientStarted = false;
        }
        getAppContext().unregister();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Sends what-code 1. mDownloadDialogHandler is used without a check, so callers must make sure
     * it is non-null.
     */
    private void updateDownloadProgressDialog(String serverId, long fileId, int progress) {
        Message msg = Message.obtain();
        msg.what = MotoConnectDialog.MESSAGE_DOWNLOAD_PROGRESS;
        Bundle extras = new Bundle();
        extras.putString("com.motorola.filemanager.motoconnect.DOWNLOAD_SERVER_ID", serverId);
        extras.putLong("com.motorola.filemanager.motoconnect.DOWNLOAD_FILE_ID", fileId);
        extras.putInt("com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE", progress);
        msg.setData(extras);
        mDownloadDialogHandler.sendMessage(msg);
    }

    /**
     * Sends what-code 2 with the 1-based file number and the batch size. As above, callers check
     * that the dialog handler is non-null.
     */
    private void updateUploadProgressDialog(String path, int progress, long size, int currCounter) {
        Message msg = Message.obtain();
        msg.what = MotoConnectDialog.MESSAGE_UPLOAD_PROGRESS;
        Bundle extras = new Bundle();
        extras.putString("com.motorola.filemanager.motoconnect.UPLOAD_FILE_PATH", path);
        extras.putInt("com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE", progress);
        extras.putLong("com.motorola.filemanager.motoconnect.FILE_SIZE", size);
        extras.putInt("com.motorola.filemanager.motoconnect.FILE_NUM", currCounter);
        extras.putInt("com.motorola.filemanager.motoconnect.FILE_AMOUNT", mFileTransferAmount);
        msg.setData(extras);
        mDownloadDialogHandler.sendMessage(msg);
    }

    /**
     * With no current batch it takes the next one from mRequestQueue and starts its first file;
     * otherwise it starts the current batch's next file. When a batch has no files left it shows
     * the result and posts MESSAGE_PROCESS_REQUEST to begin the next batch. When a start fails it
     * posts the same message, and since mCurrTransferReq stays set the next call skips to the
     * following file.
     */
    public void processRequestQueue() {
        // Set before anything else so add*Request calls made during processing do not start a
        // second pass.
        mTransferInProgress = true;
        if (mCurrTransferReq == null) {
            log("Get new Transfer request");
            // A new download request
            mCurrTransferReq = mRequestQueue.poll();
            // For a batch with no files, poll returns null, the start fails, and the re-posted
            // message reaches the branch below, which polls null again and ends the batch.
            if (mCurrTransferReq != null) {
                if (mCurrTransferReq.getTransferDirection() == MC_DOWNLOAD) {
                    // The poll moves the batch cursor and bumps its counter, so the first file
                    // gets counter 1.
                    if (startDownload(mCurrTransferReq.pollDownloadQueue())) {
                        mCurrTransferReq.setProgress(0);
                        if (mCurrTransferReq.getCurrDownloadFile() != null) {
                            showDownloadNotification(mCurrTransferReq, true);
                        }
                    } else {
                        // If failed to start download, request for another download
                        log("Failed to start download");
                        // Going back through the handler rather than recursing means a run of
                        // failing files makes no deep call chain.
                        if (mDownloadServiceHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = MESSAGE_PROCESS_REQUEST;
                            mDownloadServiceHandler.sendMessage(msg);
                        }
                    }
                } else {
                    if (startUpload(mCurrTransferReq.pollUploadQueue(),
                            mCurrTransferReq.getUploadDestDir())) {
                        mCurrTransferReq.setProgress(0);
                        if (mCurrTransferReq.getCurrUploadFile() != null) {
                            showDownloadNotification(mCurrTransferReq, true);
                        }
                    } else {
                        // If failed to start upload, request for another upload
                        log("Failed to start upload");
                        if (mDownloadServiceHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = MESSAGE_PROCESS_REQUEST;
                            mDownloadServiceHandler.sendMessage(msg);
                        }
                    }
                }
            } else {
                // No batch is left, so new add*Request calls may start processing again, and a
                // stop that had to wait is carried out here.
                log("No more Transfer request");
                mTransferInProgress = false;
                if (mStopService) {
                    log("Stop download service for the delayed stop request");
                    stopSelf();
                }
            }
        } else {
            boolean transferCompleted = false;
            if (mCurrTransferReq.getTransferDirection() == MC_DOWNLOAD) {
                // The counter keeps climbing past the end: a 3-file batch runs with counter 1, 2,
                // 3, and the fourth poll returns null and ends the batch.
                if (mCurrTransferReq.pollDownloadQueue() != null) {
                    if (startDownload(mCurrTransferReq.getCurrDownloadFile())) {
                        mCurrTransferReq.setProgress(0);
                        showDownloadNotification(mCurrTransferReq, true);
                    } else {
                        log("Failed to start download");
                        if (mDownloadServiceHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = MESSAGE_PROCESS_REQUEST;
                            mDownloadServiceHandler.sendMessage(msg);
                        }
                    }
                } else {
                    transferCompleted = true;
                }
            } else {
                // Unlike downloads, a new upload file also updates an open dialog right away,
                // using the progress just reset to 0 and the file's size on disk.
                if (mCurrTransferReq.pollUploadQueue() != null) {
                    if (startUpload(mCurrTransferReq.getCurrUploadFile(),
                            mCurrTransferReq.getUploadDestDir())) {
                        mCurrTransferReq.setProgress(0);
                        showDownloadNotification(mCurrTransferReq, true);
                        if (mDownloadDialogHandler != null) {
                            log("Update Progress Dialog with " +
                                    mCurrTransferReq.getCurrUploadFile());
                            updateUploadProgressDialog(mCurrTransferReq.getCurrUploadFile(),
                                    mCurrTransferReq.getProgress(),
                                    new File(mCurrTransferReq.getCurrUploadFile()).length(),
                                    mCurrTransferReq.getCounter());
                        }
                    } else {
                        // If failed to start upload, request for another upload
                        log("Failed to start upload");
                        if (mDownloadServiceHandler != null) {
                            Message msg = Message.obtain();
                            msg.what = MESSAGE_PROCESS_REQUEST;
                            mDownloadServiceHandler.sendMessage(msg);
                        }
                    }
                } else {
                    transferCompleted = true;
                }
            }
            // The result notification uses id reqId + 1, so it sits beside the progress
            // notification it replaces.
            if (transferCompleted) {
                showResultNotification(mCurrTransferReq);
                // Cleared before the message is posted, so the next pass takes a new batch from
                // mRequestQueue.
                mCurrTransferReq = null;
                if (mDownloadServiceHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_PROCESS_REQUEST;
                    mDownloadServiceHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Any existing local file is renamed aside before the download starts. If the API call throws,
     * it is renamed back at once. It needs mCurrTransferReq set, with file as its current download
     * file, because the backup path comes from that request.
     */
    public boolean startDownload(ZumoFile file) {
        boolean started = false;
        if (file != null) {
            try {
                // Must come before the download starts, so the new file never lands on top of the
                // old one.
                mCurrTransferReq.backupDownloadfile();
                mFiles.downloadFileForUserInteraction(file, mDownloadObserver);
                started = true;
            } catch (MCException e) {
                log("Failed to start download");
                mCurrTransferReq.restoreDownloadBackup();
            }
        } else {
            log("Download file equal to null");
        }
        return started;
    }

    /**
     * Both the local path and the remote folder are required. Results come back through
     * mUploadObserver.
     */
    public boolean startUpload(String filePath, ZumoFile uploadDestDir) {
        boolean started = false;
        if ((filePath != null) && (uploadDestDir != null)) {
            log("Uploading to " + uploadDestDir.getFileName());
            try {
                mFiles.uploadFileWithProgress(null, filePath, uploadDestDir, true, mUploadObserver);
                started = true;
            } catch (MCException e) {
                log("Failed to start upload");
            }
        } else {
            log("Upload file path equal to null");
        }
        return started;
    }

    /**
     * Removes the batch's progress notification and drops mNotif, so the next batch builds a new
     * one. It then posts an auto-cancelling result notification under id reqId + 1: for reqId 4
     * that is 5.
     */
    private void showResultNotification(DownloadRequest transferRequest) {
        log("showResultNotification");

        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // If the notification service is unavailable, neither the cleanup nor the result is shown.
        if (mNotificationManager != null) {
            // Clear non-result notification
            mNotificationManager.cancel(transferRequest.getReqId());
            mNotif = null;

            // Skip notification if the transfer is canceled
            if (transferRequest.isTransferCancled()) {
                // A cancelled batch gets no notification. The dialog still gets its result through
                // the batch branch of updateDownloadResultDialog, using this batch's transferred
                // count.
                updateDownloadResultDialog(MC_UPLOAD);
                return;
            }

            Intent intentAlarm = new Intent(
                    "com.motorola.filemanager.motoconnect.RESULT_DIALOG", null);
            intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intentAlarm.setClassName(mContext, MotoConnectDialog.class.getName());
            intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DEST_DIR", mDestDir);
            intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILES_TRANSFERRED",
                    transferRequest.getTransferredCount());
            intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_AMOUNT",
                    mFileTransferAmount);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Set the notification info
            String text;
            // Each kind of batch end sends its own code to the manager handler: 510 for downloads,
            // 511 for uploads unless a stop is pending, 512 for copies.
            if (transferRequest.getTransferDirection() == MC_DOWNLOAD) {
                if (mMCManagerHandler != null) {
                    Message.obtain(mMCManagerHandler,
                            MotoConnectManager.MESSAGE_MC_DOWNLOAD_COMPLETE).sendToTarget();
                }
                text = String.format(mContext.getResources().getString(
                        R.string.download_result),
                        transferRequest.getTransferredCount());
            } else {
                if (transferRequest.getUploadAction() == MC_ACTION_UPLOAD) {
                    if ((mMCManagerHandler != null) && (!mStopService)) {
                        Message.obtain(mMCManagerHandler,
                                MotoConnectManager.MESSAGE_MC_UPLOAD_COMPLETE).sendToTarget();
                    }
                } else {
                    if (mMCManagerHandler != null) {
                        Message.obtain(mMCManagerHandler,
                                MotoConnectManager.MESSAGE_MC_COPY_COMPLETE).sendToTarget();
                    }
                }
                text = String.format(mContext.getResources().getString(
                        R.string.upload_result),
                        transferRequest.getTransferredCount());
            }
            // The icon starts as the download-done icon and is switched for uploads and copies.
            Notification mNotifResult = new Notification(R.drawable.stat_sys_download_done,
                    text, System.currentTimeMillis());
            if (transferRequest.getTransferDirection() == MC_UPLOAD) {
                mNotifResult.icon = R.drawable.stat_sys_upload_done;
            }
            // Auto-cancel removes the result notification once the user taps it.
            mNotifResult.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotifResult.setLatestEventInfo(mContext,
                    mContext.getResources().getText(R.string.app_name), text,
                    contentIntent);

            // Send new result Notification
            mNotificationManager.notify(transferRequest.getReqId() + 1, mNotifResult);
        }
    }

    /**
     * One mNotif is reused for every file of a batch, with its RemoteViews layout built once; only
     * texts, icon, intent and progress change per call. Callers always set progress first, so the
     * initial -1 is never shown.
     */
    private void showDownloadNotification(DownloadRequest transferRequest,
            boolean newNotification) {
        // Set up Notification structure if necessary
        log("showDownloadNotification");
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.
                    getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mNotificationManager != null) {
            // Ongoing and no-clear keep the user from dismissing the progress entry while a
            // transfer runs.
            if (mNotif == null) {
                mNotif = new Notification();
                mNotif.flags |= Notification.FLAG_NO_CLEAR;
                mNotif.flags |= Notification.FLAG_ONGOING_EVENT;

                // Set up the view layout for the notification
                RemoteViews nmView = new RemoteViews(mContext.getPackageName(),
                        R.layout.notify);
                mNotif.contentView = nmView;
            }

            // Update the notification content
            Intent intentAlarm = new Intent(
                    "com.motorola.filemanager.motoconnect.UPLOAD_DIALOG", null);
            intentAlarm.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intentAlarm.setClassName(mContext, MotoConnectDialog.class.getName());
            // Pass current file info to dialog
            intentAlarm.putExtra("com.motorola.filemanager.motoconnect.CURR_FILE",
                    transferRequest.getCounter());
            // The dialog gets file details straight from the request, so it can open on the
            // current file without asking the service.
            intentAlarm.putExtra("com.motorola.filemanager.motoconnect.PROGRESS_STEP", 0);

            // Pass information specific to download/upload transfer request
            if (transferRequest.getTransferDirection() == MC_DOWNLOAD) {
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.TRANSFER_DIRECTION",
                        MC_DOWNLOAD);
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DEST_DIR",
                        transferRequest.getDownloadDestDir());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_NAME",
                        transferRequest.getCurrDownloadFile().getFileName());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_SIZE",
                        transferRequest.getCurrDownloadFile().getFileSize());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_AMOUNT",
                        mFileTransferAmount);
                // The download file number comes from the remote queue's SUCCEEDED and RUNNING
                // count. The upload branch uses the batch counter.
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_NUM",
                        getNumOfTransferFile());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DOWNLOAD_SERVER_ID",
                        transferRequest.getCurrDownloadFile().getServerId());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DOWNLOAD_FILE_ID",
                        transferRequest.getCurrDownloadFile().getFileId());
            } else {
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.TRANSFER_DIRECTION",
                        MC_UPLOAD);
                // Shows the remote folder as its full path from getPath, for example "/A/B", not
                // only its name.
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.DEST_DIR",
                        getPath(transferRequest.getUploadDestDir()));
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_NAME",
                        new File(transferRequest.getCurrUploadFile()).getName());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_SIZE",
                        new File(transferRequest.getCurrUploadFile()).length());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_AMOUNT",
                        mFileTransferAmount);
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.FILE_NUM",
                        transferRequest.getCounter());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.UPLOAD_FILE_PATH",
                        transferRequest.getCurrUploadFile());
                intentAlarm.putExtra("com.motorola.filemanager.motoconnect.UPLOAD_ACTION",
                        transferRequest.getUploadAction());
            }

            // This shares one PendingIntent across batches through request code 0 and
            // FLAG_UPDATE_CURRENT, so tapping any copy of the notification opens the dialog with
            // the latest extras.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mNotif.contentIntent = contentIntent;

            // Set the notification info
            if (transferRequest.getTransferDirection() == MC_DOWNLOAD) {
                // Set the icon and scrolling text
                mNotif.tickerText = getResources().getString(
                        R.string.downloading_file, transferRequest.getCurrDownloadFile()
                                .getFileName());
                // Downloads show the file name in the title line. Uploads show the app name and
                // action in the title line and the file name in the second line.
                mNotif.contentView.setTextViewText(R.id.TextView01,
                        getResources().getString(R.string.downloading_file,
                                transferRequest.getCurrDownloadFile().getFileName()));
                mNotif.icon = R.drawable.stat_sys_download;
                mNotif.contentView.setImageViewResource(R.id.Icon01,
                        R.drawable.stat_sys_download);
            } else {
                String appName = mContext.getResources().getString(R.string.app_name);
                String transferTitle;
                // Set the icon and scrolling text
                if (transferRequest.getUploadAction() == MC_ACTION_UPLOAD) {
                    mNotif.tickerText = getResources()
                            .getString(R.string.uploading_file,
                                    new File(transferRequest.getCurrUploadFile()).getName());
                    transferTitle = mContext.getResources().getString(R.string.uploading_files);

                    mNotif.contentView.setTextViewText(R.id.TextView01,
                            appName + ": " + transferTitle);
                } else {
                    mNotif.tickerText = getResources()
                            .getString(R.string.copying_file,
                                    new File(transferRequest.getCurrUploadFile()).getName());
                    transferTitle = mContext.getResources().getString(R.string.copying_files);

                    mNotif.contentView.setTextViewText(R.id.TextView01, appName + ": " +
                            transferTitle);
                }
                mNotif.contentView.setTextViewText(R.id.TextView02,
                        new File(transferRequest.getCurrUploadFile()).getName());
                mNotif.icon = R.drawable.stat_sys_upload;
                mNotif.contentView.setImageViewResource(R.id.Icon01,
                        R.drawable.stat_sys_upload);
            }

            String percent = mContext.getResources().getString(R.string.percent_sign);
            // For example, progress 40 shows as "40" followed by the percent_sign string, with the
            // bar at 40 of 100.
            mNotif.contentView.setTextViewText(R.id.ProgressPercent,
                    transferRequest.getProgress() + percent);
            mNotif.contentView.setProgressBar(R.id.ProgressBar01, 100, transferRequest
                    .getProgress(), false);

            // Cancelling first makes the notify below post the entry as new, not as an in-place
            // update of the same id.
            if (newNotification) {
                // Clear the old received notification
                mNotificationManager.cancel(transferRequest.getReqId());
            }
            // Send the Notification
            mNotificationManager.notify(transferRequest.getReqId(), mNotif);
        }
    }

    /**
     * Like getDownloadDestDir, but it starts at the node itself and adds no storage prefix: folder
     * B inside A gives "/A/B", and for a file node the last segment is the file's own name. A null
     * node gives "".
     */
    public String getPath(ZumoFile fileNode) {
        StringBuffer path = new StringBuffer();
        ZumoFile currNode = fileNode;
        try {
            // A node without a server id ends the walk and adds nothing, so such a node on its own
            // gives "".
            while ((currNode != null) && (currNode.getServerId() != null)) {
                path.insert(0, "/" + currNode.getFileName());
                currNode = mFiles.getParent(currNode);
            }
        } catch (MCException e) {
            log("MCFileManagerDownloadService  getPath: Failed get parent");
        }
        return path.toString();
    }

    /**
     * Target for what-codes 510, 511, 512, 515, 519 and 520. While it is null those messages are
     * skipped.
     */
    public void setMCManagerHandler(Handler handler) {
        mMCManagerHandler = handler;
    }

    public void openDirectory() {
        if (mMCManagerHandler != null) {
            Message.obtain(mMCManagerHandler,
                    MotoConnectManager.MESSAGE_MOTOCONNECT_OPEN_DIRECTORY).sendToTarget();
        }
    }

    /**
     * Runs on a worker thread and sends the manager handler code 519 before and 520 after,
     * whatever the outcome. fList must hold at least one file, because get(0) throws on an empty
     * list once the service is connected.
     */
    public void addDownloadRequest(final List<ZumoFile> fList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mMCManagerHandler != null) {
                    Message.obtain(mMCManagerHandler,
                            MotoConnectManager.MESSAGE_MC_ADDING_DOWNLOAD_REQUEST).sendToTarget();
                }
                // Without a service connection nothing is queued, but 520 is still sent.
                if (!mFiles.serviceConnected()) {
                    log("addDownloadRequest: Service not connected yet!");
                } else {
                    // The displayed destination is the first file's own remote path, name
                    // included.
                    mFileTransferAmount = fList.size();
                    mDestDir = getPath(fList.get(0));
                    // Finished items are cleared only when nothing is queued or running, so counts
                    // start fresh for a new batch but are kept while an earlier batch still runs.
                    if (isDownloadCompleted()) {
                        try {
                            mTransferManager.clearCompletedTransfers(getAppContext()
                                    .getQueueName());
                            mCompletedDownloads = 0;
                        } catch (MCException e) {
                            log("Failed to call clearCompletedTransfers()");
                        }
                    }
                    try {
                        // Only the first batch since the last clientStopped reports clientStarted;
                        // the handler reports the matching stop when the queue is empty.
                        if (!mClientStarted) {
                            getAppContext().clientStarted();
                            mClientStarted = true;
                        }
                        mFiles.downloadFileListWithProgress(getAppContext().getQueueName(), fList,
                                mDownloadObserver);
                    } catch (MCException e) {
                        log("Failed to call downloadFileList()");
                    }
                }
                // Sent on every path so the manager can close whatever it opened on 519.
                if (mMCManagerHandler != null) {
                    Message.obtain(mMCManagerHandler,
                            MotoConnectManager.MESSAGE_MC_ADDING_DOWNLOAD_REQUEST_COMPLETE).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * The new batch is only queued when another one is running. It starts here only while idle;
     * otherwise processRequestQueue reaches it after the batches ahead of it.
     */
    public void addUploadRequest(ArrayList<String> uploadFiles, ZumoFile destDir) {
        mDestDir = getPath(destDir);
        mFileTransferAmount = uploadFiles.size();

        addRequest(uploadFiles, destDir, MC_ACTION_UPLOAD);
        // This check runs on the caller's thread, and processRequestQueue then starts the first
        // upload on that thread.
        if (!mTransferInProgress) {
            processRequestQueue();
        }
    }

    /**
     * Same as addUploadRequest except for the action, which changes notification texts and the
     * manager code sent at the end.
     */
    public void addCopyRequest(ArrayList<String> uploadFiles, ZumoFile destDir) {
        addRequest(uploadFiles, destDir, MC_ACTION_COPY);

        mDestDir = getPath(destDir);
        mFileTransferAmount = uploadFiles.size();
        if (!mTransferInProgress) {
            processRequestQueue();
        }
    }

    public static void log(String msg) {
        FileManagerApp.log(TAG + msg);
    }

    private void addRequest(ArrayList<String> uploadFiles, ZumoFile uploadDestDir, int action) {
        // The first batch gets id 2, then 4, 6 and so on, which keeps odd ids free for result
        // notifications.
        mReqIdCount += 2;
        mRequestQueue.add(new DownloadRequest(uploadFiles, mReqIdCount, uploadDestDir, action));
    }

    /**
     * One transfer batch with a cursor over its files: each poll moves the current file on and
     * bumps mCounter. For downloads it also tracks the renamed backup of a local file that a new
     * download would overwrite. It is an inner class because it uses the service's mFiles and log.
     */
    public class DownloadRequest {
        private ZumoFile mUploadDestDir = null;
        private LinkedList<ZumoFile> mDownloadQueue = null;
        private LinkedList<String> mUploadQueue = null;
        private ZumoFile mCurrDownloadFile = null;
        /**
         * Starts as "" so getCurrUploadFile is non-null before the first poll. After the last poll
         * it becomes null.
         */
        private String mCurrUploadFile = "";
        private int mReqId;
        private int mTransferDirection;

        /**
         * Stays -1 for download batches. Uploads set MC_ACTION_UPLOAD or MC_ACTION_COPY.
         */
        private int mAction = -1;
        private File mDownloadBackup = null;
        private boolean mTransferCanceled = false;
        private int mCounter = 0;
        /**
         * -1 until the first setProgress. processRequestQueue sets 0 before any notification shows
         * it.
         */
        private int mProgress = -1;
        private int mTransferredCount = 0;
        private int mNumOfFiles = 0;
        private static final String COPY_PREFIX = "Copy ";
        private static final String BACKUP_EXT = ".original";

        /**
         * The file objects are copied into the batch's own queue, so later changes to the caller's
         * list do not reach it.
         */
        DownloadRequest(List<ZumoFile> files, int reqId) {
            mReqId = reqId;
            mTransferDirection = MC_DOWNLOAD;
            mDownloadQueue = new LinkedList<ZumoFile>();
            mUploadQueue = new LinkedList<String>();

            for (ZumoFile file : files) {
                log("Adding " + file.getFileName());
                mDownloadQueue.add(file);
            }
            // Fixed at creation; it does not shrink as the queue drains.
            mNumOfFiles = mDownloadQueue.size();
        }

        DownloadRequest(ArrayList<String> files, int reqId, ZumoFile uploadDestDir, int action) {
            mReqId = reqId;
            mTransferDirection = MC_UPLOAD;
            mDownloadQueue = new LinkedList<ZumoFile>();
            mUploadQueue = new LinkedList<String>();
            mUploadDestDir = uploadDestDir;
            mAction = action;

            for (String path : files) {
                log("Adding " + path);
                mUploadQueue.add(path);
            }
            mNumOfFiles = mUploadQueue.size();
        }

        public void incTransferredCount() {
            mTransferredCount++;
        }

        public int getTransferredCount() {
            return mTransferredCount;
        }

        public int getCounter() {
            return mCounter;
        }

        public int getReqId() {
            return mReqId;
        }

        public int getTransferDirection() {
            return mTransferDirection;
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }

        public int getProgress() {
            return mProgress;
        }

        public int getTotalNumOfFiles() {
            return mNumOfFiles;
        }

        public void setTransferCancled() {
            mTransferCanceled = true;
        }

        public boolean isTransferCancled() {
            return mTransferCanceled;
        }

        /**
         * Both this and pollUploadQueue bump the counter even when the queue is empty, so after
         * the last file it is one more than the file count.
         */
        public ZumoFile pollDownloadQueue() {
            mCounter++;
            mCurrDownloadFile = mDownloadQueue.poll();
            return mCurrDownloadFile;
        }

        public ZumoFile getCurrDownloadFile() {
            return mCurrDownloadFile;
        }

        /**
         * Same walk as the service's getDownloadDestDir, applied to the current file. It gives ""
         * before the first poll or after the queue is used up.
         */
        public String getDownloadDestDir() {
            String path = "";
            if (mCurrDownloadFile != null) {
                StringBuffer tmpPathStrBuf = new StringBuffer();
                try {
                    ZumoFile currNode = mFiles.getParent(mCurrDownloadFile);
                    while ((currNode != null) && (currNode.getServerId() != null)) {
                        tmpPathStrBuf.insert(0, "/" + currNode.getFileName());
                        currNode = mFiles.getParent(currNode);
                    }
                } catch (MCException e) {
                    log("MCFileManagerDownloadService  getDownloadDirPath: Failed get parent");
                }
                String tmpPath = tmpPathStrBuf.toString();
                File tmpFile = Environment.getExternalStorageDirectory();
                path = tmpFile.getAbsolutePath();
                path += ZUMOCAST_DOWNLOAD_DIR + tmpPath;
            }
            return path;
        }

        public void clearDownloadQueue() {
            mDownloadQueue.clear();
        }

        /**
         * If the target already exists, it is renamed to path + BACKUP_EXT and remembered:
         * ".../A/song.mp3" becomes ".../A/song.mp3.original". A new file or a failed rename leaves
         * no backup, so there is nothing to restore later. The current download file must be
         * non-null.
         */
        public void backupDownloadfile() {
            String downloadPath = getDownloadDestDir() + "/" + getCurrDownloadFile().getFileName();
            mDownloadBackup = new File(downloadPath);

            log(TAG + downloadPath);
            // Checks the path the download will write to, built from the current file's remote
            // parent chain.
            if (mDownloadBackup.exists()) {
                // File already exists, back up the file
                log(TAG + "backupDownloadfile: Backing up download files");
                File tmpfile = new File(downloadPath + BACKUP_EXT);
                // If the rename fails, the old file stays in place and no backup is kept, so
                // restore and copy do nothing.
                if (mDownloadBackup.renameTo(tmpfile)) {
                    mDownloadBackup = tmpfile;
                } else {
                    mDownloadBackup = null;
                }
            } else {
                // This is a new file
                log(TAG + "backupDownloadfile: New File");
                mDownloadBackup = null;
            }
        }

        /**
         * Cuts the path at the last BACKUP_EXT and renames the backup back, for example
         * "song.mp3.original" to "song.mp3". The backup is then forgotten, so a second call does
         * nothing.
         */
        public void restoreDownloadBackup() {
            if (mDownloadBackup != null) {
                String backupPath = mDownloadBackup.getAbsolutePath();
                // A backup path always ends in BACKUP_EXT, so the index is found and the bounds
                // check passes.
                int index = backupPath.lastIndexOf(BACKUP_EXT);
                if ((index >= 0) && (index < backupPath.length())) {
                    String restorePath = backupPath.substring(0, index);
                    log(TAG + "restorePath: " + restorePath);
                    File restoreFile = new File(restorePath);
                    mDownloadBackup.renameTo(restoreFile);
                    mDownloadBackup = null;
                }
            }
        }

        /**
         * Runs only when a backup was made. If the download landed on the original's path, the new
         * file is renamed aside so the original can be restored: "song.mp3" becomes "Copy
         * song.mp3", or "Copy [1]song.mp3", "Copy [2]song.mp3" and so on, whichever is free first.
         * The Uri is read as a file: URI naming the local download.
         */
        public void createDownloadCopy(Uri uri) {
            if (mDownloadBackup != null) {
                try {
                    File newDownloadFile = new File(new URI(uri.toString()));
                    String newDownloadPath = newDownloadFile.getAbsolutePath();
                    String backupPath = mDownloadBackup.getAbsolutePath();

                    int index = backupPath.lastIndexOf(BACKUP_EXT);
                    String restorePath = null;
                    if ((index >= 0) && (index < backupPath.length())) {
                        restorePath = backupPath.substring(0, index);
                    }

                    // A download saved anywhere other than the backed-up path is left alone, and
                    // the later restore just puts the original back.
                    if ((restorePath == null) || (!newDownloadPath.equals(restorePath))) {
                        log(TAG + "DownloadBackup does not match download file");
                        return;
                    }
                    // The start of the last name segment, so substring(0, strIndex) is the folder
                    // with its trailing slash.
                    int strIndex = newDownloadPath.lastIndexOf(newDownloadFile.getName());

                    if ((strIndex >= 0) && (strIndex < newDownloadPath.length())) {
                        File downloadCopy = new File(newDownloadPath.substring(0, strIndex) +
                                COPY_PREFIX +
                                newDownloadFile.getName());

                        // The plain "Copy " name is tried first. Numbering from [1] starts only
                        // when it is taken.
                        if (!downloadCopy.exists()) {
                            newDownloadFile.renameTo(downloadCopy);
                        } else {
                            // The loop tries each number in turn until the name is free, so it
                            // always ends on a name that does not exist yet.
                            int i = 1;
                            downloadCopy = new File(newDownloadPath.substring(0, strIndex) +
                                    COPY_PREFIX + "[" + Integer.toString(i) + "]" +
                                    newDownloadFile.getName());
                            while (downloadCopy.exists()) {
                                i++;
                                downloadCopy = new File(newDownloadPath.substring(0, strIndex) +
                                        COPY_PREFIX + "[" + Integer.toString(i) + "]" +
                                        newDownloadFile.getName());
                            }
                            newDownloadFile.renameTo(downloadCopy);
                        }
                    }
                } catch (URISyntaxException e) {
                    log(TAG + "createDownloadCopy: Failed to parse uri");
                }
            }
        }

        /**
         * Returns null once every file has been taken, which tells processRequestQueue the batch
         * is done.
         */
        public String pollUploadQueue() {
            mCounter++;
            mCurrUploadFile = mUploadQueue.poll();
            return mCurrUploadFile;
        }

        public String getCurrUploadFile() {
            return mCurrUploadFile;
        }

        public ZumoFile getUploadDestDir() {
            return mUploadDestDir;
        }

        public void clearUploadQueue() {
            mUploadQueue.clear();
        }

        public int getUploadAction() {
            return mAction;
        }
    }

    /**
     * While this is null, dialog messages are skipped; methods that send without checking are only
     * called after a non-null check.
     */
    public void setDownloadDialogHandler(Handler handler) {
        mDownloadDialogHandler = handler;
    }

    /**
     * The remaining files are dropped and the batch is marked cancelled before the API cancels the
     * current file. The observer's onCancelled then runs processRequestQueue, which finds nothing
     * left and ends the batch without a result notification.
     */
    public void cancelTransferRequest() {
        if (mCurrTransferReq != null) {
            if (mCurrTransferReq.getTransferDirection() == MC_DOWNLOAD) {
                mCurrTransferReq.clearDownloadQueue();
                // Marked before the API call, so the cancelled state is already set by the time a
                // fast callback ends the batch.
                mCurrTransferReq.setTransferCancled();
                if (mCurrTransferReq.getCurrDownloadFile() != null) {
                    try {
                        log("Canceling download");
                        mFiles.cancelDownload(null, mCurrTransferReq.getCurrDownloadFile());
                    } catch (MCException e) {
                        log("Download Cancel failed: exception");
                    }
                } else {
                    log("Download Cancel: Current download file is null!");
                }
            } else {
                mCurrTransferReq.clearUploadQueue();
                mCurrTransferReq.setTransferCancled();
                if ((mCurrTransferReq.getCurrUploadFile() != null) &&
                        (mCurrTransferReq.getUploadDestDir() != null)) {
                    try {
                        log("Canceling Upload: local file path: " +
                                mCurrTransferReq.getCurrUploadFile());
                        log("Canceling Upload: targetDir SeverID: " +
                                mCurrTransferReq.getUploadDestDir().getServerId());
                        log("Canceling Upload: targetDir fileID: " +
                                mCurrTransferReq.getUploadDestDir().getFileId());
                        mFiles.cancelUpload(null, mCurrTransferReq.getCurrUploadFile(),
                                mCurrTransferReq.getUploadDestDir());
                    } catch (MCException e) {
                        log("Upload Cancel failed: exception");
                    }
                } else {
                    log("Upload Cancel: Current upload file is null!");
                }
            }
        }
    }

    /**
     * null whenever no local batch is active.
     */
    public DownloadRequest getCurrTransferReq() {
        return mCurrTransferReq;
    }

    /**
     * Stops now when idle, otherwise when processRequestQueue next finds the local queue empty.
     */
    public void stopDownloadService() {
        log("Receive request for stopping Download Service");
        mStopService = true;
        // mTransferInProgress follows only processRequestQueue, which addDownloadRequest does not
        // call; remote-queue downloads therefore do not hold this stop back on their own.
        if (!mTransferInProgress) {
            log("No outstanding request. Stop download service now");
            stopSelf();
        }
    }
}
