/*
 * Shows a dialog-styled activity for an upload or copy in progress, a download in progress, or a
 * summary of how many files were transferred, chosen once from the launch intent's action. It
 * binds to MCFileManagerDownloadService in onCreate and unbinds in onDestroy. Once connected, it
 * gives the service mDialogHandler, and the service posts progress, layout refreshes, result
 * summaries and cancel-state messages through it. For a download, the connection also posts a
 * message that makes the handler ask the service for a fresh dialog update. mStartFlag decides
 * which handler messages are applied and which cancel request onCancel sends.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.motoconnect.service.MCFileManagerDownloadService;
import com.motorola.filemanager.utils.MimeTypeUtil;

import java.io.File;

public class MotoConnectDialog extends Activity {

    /**
     * Values of Message.what that mDialogHandler switches on. Codes it has no case for fall
     * through to default and are ignored.
     */
    public static final int MESSAGE_DOWNLOAD_PROGRESS = 1;
    public static final int MESSAGE_UPLOAD_PROGRESS = 2;
    public static final int MESSAGE_COMPLETE = 3;
    public static final int MESSAGE_DOWNLOAD_DIALOG_UPDATE = 4;
    public static final int MESSAGE_DOWNLOAD_RESULT_DIALOG_UPDATE = 5;
    public static final int MESSAGE_MOTOCONNECT_SERVICE_CONNECTED = 6;
    public static final int MESSAGE_MOTOCONNECT_SERVICE_DISCONNECTED = 7;
    public static final int MESSAGE_MC_CANCELING_DOWNLOAD = 8;
    public static final int MESSAGE_MC_CANCEL_DOWNLOAD_FAILED = 9;
    public static final int MESSAGE_MC_WAIT_PREV_CANCEL_DOWNLOAD = 10;
    public static final int MESSAGE_MC_DOWNLOAD_CANCELED = 11;

    /**
     * Intent actions and extra keys. The same keys are read from launch intents and from the
     * Bundles the service attaches to handler messages.
     */
    public static final String DOWNLOAD_SERVER_ID = "com.motorola.filemanager.motoconnect.DOWNLOAD_SERVER_ID";
    public static final String DOWNLOAD_FILE_ID = "com.motorola.filemanager.motoconnect.DOWNLOAD_FILE_ID";
    public static final String DOWNLOAD_DIALOG_INTENT = "com.motorola.filemanager.motoconnect.DOWNLOAD_DIALOG";

    public static final String RESULT_DIALOG_INTENT = "com.motorola.filemanager.motoconnect.RESULT_DIALOG";
    public static final String FILE_NAME = "com.motorola.filemanager.motoconnect.FILE_NAME";
    public static final String FILE_SIZE = "com.motorola.filemanager.motoconnect.FILE_SIZE";
    public static final String TRANSFER_PERCENTAGE = "com.motorola.filemanager.motoconnect.TRANSFER_PERCENTAGE";
    public static final String DEST_DIR = "com.motorola.filemanager.motoconnect.DEST_DIR";
    public static final String FILES_TRANSFERRED = "com.motorola.filemanager.motoconnect.FILES_TRANSFERRED";
    public static final String FILE_NUM = "com.motorola.filemanager.motoconnect.FILE_NUM";
    public static final String FILE_AMOUNT = "com.motorola.filemanager.motoconnect.FILE_AMOUNT";
    public static final String TRANSFER_DIRECTION = "com.motorola.filemanager.motoconnect.TRANSFER_DIRECTION";
    public static final String CURR_FILE = "com.motorola.filemanager.motoconnect.CURR_FILE";
    public static final String UPLOAD_DIALOG_INTENT = "com.motorola.filemanager.motoconnect.UPLOAD_DIALOG";
    public static final String UPLOAD_ACTION = "com.motorola.filemanager.motoconnect.UPLOAD_ACTION";
    public static final String UPLOAD_FILE_PATH = "com.motorola.filemanager.motoconnect.UPLOAD_FILE_PATH";
    public static final String PROGRESS_STEP = "com.motorola.filemanager.motoconnect.PROGRESS_STEP";

    private static final String TAG = "MotoConnectDialog ";
    private static final String NONEMIMETYPE = "NONEMIMETYPE";

    private ProgressBar mProgressBar = null;
    private TextView mStatus = null;
    private TextView mPercentage = null;
    private TextView mTVfilename = null;
    private ImageView mTVfileIcon = null;
    private TextView mTransferNum = null;

    // Result dialog
    private TextView mText = null;

    /**
     * Values for mStartFlag, set only in onCreate. For a null or unknown action it stays 0, so no
     * handler update and no cancel request applies.
     */
    private static final int START_FLAG_DOWNLOAD = 1;
    private static final int START_FLAG_UPLOAD = 2;
    private static final int START_FLAG_RESULT = 3;
    private int mStartFlag;
    /**
     * Identify the download whose progress updateDownloadProgress accepts; any other server or
     * file id is ignored.
     */
    private String mDownloadServerId = "";
    private long mDownloadFileId = -1;
    /**
     * Path of the file currently on screen. updateUploadProgress compares each incoming path with
     * it to tell a progress tick from the start of the next file.
     */
    private String mUploadFilePath = "";
    private Context mContext;
    /**
     * Set when the user confirms cancel. onOpenDirectory then skips opening the folder.
     */
    private boolean mCancelFlag = false;
    /**
     * Created lazily by createLoadDialog and reused each time the "canceling" indicator is shown.
     */
    private ProgressDialog mLoadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = this;

        Intent intent = getIntent();
        String action = intent.getAction();

        // Gives the content root a minimum width from FileManagerApp.getDialogSize. It is
        // reapplied in onConfigurationChanged.
        setScreenSize();
        // With a null or unrecognised action no layout is set, but the service is still bound
        // below.
        if (action != null) {

            if (action.equals(UPLOAD_DIALOG_INTENT)) {
                log("Show Upload dialog");
                mStartFlag = START_FLAG_UPLOAD;
                showUploadDialog(getIntent());
            } else if (action.equals(RESULT_DIALOG_INTENT)) {
                log("Show result dialog");
                mStartFlag = START_FLAG_RESULT;
                showUploadResultDialog(getIntent());
            } else if (action.equals(DOWNLOAD_DIALOG_INTENT)) {
                log("Show Download dialog");
                mStartFlag = START_FLAG_DOWNLOAD;
                // If there are no extras, showDownloadDialog shows the bare layout with only a
                // title; the service fills it later through MESSAGE_DOWNLOAD_DIALOG_UPDATE.
                Intent i = getIntent();
                Bundle b = null;
                if (i != null) {
                    b = i.getExtras();
                }
                showDownloadDialog(b);
            }

        }
        // Bound through the application context, so onDestroy must unbind through that same
        // context. BIND_AUTO_CREATE starts the service if it is not already running.
        getApplicationContext().bindService(new Intent(this, MCFileManagerDownloadService.class),
                mConnection, BIND_AUTO_CREATE);
    }
    
    @Override    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setScreenSize();
    }
    
    private void setScreenSize(){
        int FM_WIDTH = FileManagerApp.getDialogSize(this);
        View myView = findViewById(android.R.id.content);
        myView.setMinimumWidth(FM_WIDTH);
    }

    /**
     * Inflates the layout shared by upload and download and caches its views. The setters
     * null-check these fields, so they do nothing until this has run. Each call replaces the view
     * hierarchy and reassigns the fields.
     */
    private void prepareTransferDialog() {
        setContentView(R.layout.motoconnect_download_dialog);
        mProgressBar = (ProgressBar) findViewById(R.id.mc_download_ProgressBar01);
        mStatus = (TextView) findViewById(R.id.mc_download_transfer_status);
        mPercentage = (TextView) findViewById(R.id.mc_download_transfer_percentage);
        mTVfilename = (TextView) findViewById(R.id.mc_download_filename);
        mTVfileIcon = (ImageView) findViewById(R.id.mc_download_file_mime_icon);
        mTransferNum = (TextView) findViewById(R.id.mc_download_transfer_num);
    }

    public void showUploadDialog(Intent intent) {
        prepareTransferDialog();
        if (intent != null) {
            // 1, also the default when the extra is absent, means upload. Any other value is
            // titled as a copy, matching the getUploadAction() == 1 check in onCancel.
            if (intent.getIntExtra(UPLOAD_ACTION, 1) == 1) {
                setTitle(R.string.file_upload);
            } else {
                setTitle(R.string.file_copy);
            }
            mUploadFilePath = intent.getStringExtra(UPLOAD_FILE_PATH);
            upDateUploadDialog(intent);
        }
    }

    private void prepareResultDialog() {
        setContentView(R.layout.motoconnect_result_dialog);
        mText = (TextView) findViewById(R.id.mc_result_result_text);
    }

    public void showUploadResultDialog(Intent intent) {
        prepareResultDialog();
        if (intent != null) {
            setDirectoryPath(intent.getStringExtra(DEST_DIR));
            // Missing counts default to 0, so the text reads 0 of 0.
            setResultText(intent.getIntExtra(FILES_TRANSFERRED, 0),
                    intent.getIntExtra(FILE_AMOUNT, 0));
        }
    }

    /**
     * transfer_result is formatted with the transferred count, then the total, for example 3 and
     * 4.
     */
    private void setResultText(int transFiles, int transFilesAmount) {
        if (mText != null) {
            String outText = String.format(getResources().getString(R.string.transfer_result),
                    transFiles, transFilesAmount);
            mText.setText(outText);
        }

    }

    private void upDateUploadDialog(Intent intent) {
        if (intent != null) {
            setDirectoryPath(intent.getStringExtra(DEST_DIR));

            String filename = intent.getStringExtra(FILE_NAME);
            setFileName(filename);
            setIcon(filename);

            // A missing FILE_SIZE gives 0, shown as 1 K by the floor in setFileSize. A missing
            // PROGRESS_STEP defaults to 100, which shows as complete.
            setFileSize(intent.getLongExtra(FILE_SIZE, 0));
            setTransferNum(intent.getIntExtra(FILE_NUM, 0), intent.getIntExtra(FILE_AMOUNT, 0));
            setProgressPercentage(intent.getIntExtra(PROGRESS_STEP, 100));
        } else {
            log("upDateUploadDialog: null intent");
        }
    }

    /**
     * step is a percentage. Only exactly 100 switches the status to complete; any other value,
     * including one above 100, shows in progress. For example, 42 sets the bar to 42 and the text
     * to "42" plus the percent sign.
     */
    private void setProgressPercentage(int step) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(step);
        }

        if (mStatus != null) {

            if (step != 100) {
                mStatus.setText(R.string.transfer_progress);
            } else {
                mStatus.setText(R.string.transfer_complete);
            }
        }
        if (mPercentage != null) {
            String percent = mContext.getResources().getString(R.string.percent_sign);
            mPercentage.setText(String.valueOf(step) + percent);

        }
    }

    private void setFileSize(long fileSize) {
        // Integer division to kilobytes, rounded down, with a floor of 1. For example, 500 bytes
        // gives 0 and is shown as 1; 2047 gives 1; 5000 gives 4.
        long size = fileSize / 1024;
        if (size < 1) {
            size = 1;
        }
        String sizeString = getResources().getString(R.string.file_size) + " " + String.valueOf(size)
                + " " + getResources().getString(R.string.size_k);

        // Looked up on every call rather than cached. The null check covers a current layout that
        // lacks this view.
        TextView sizeTextView = (TextView) findViewById(R.id.mc_download_filesize);
        if (sizeTextView != null) {
            sizeTextView.setText(sizeString);
        }
    }

    private void setIcon(String filename) {
        if (filename != null) {

            // The URI is built only to ask the package manager which activity would view this
            // file; that activity's icon becomes the file icon.
            String uristring = "file:///" + filename;
            Drawable fileIcon = null;

            String mimeType = MimeTypeUtil.getMimeType(this, filename);
            // A null MIME type is replaced by the placeholder so setDataAndType still gets a type.
            // If no activity resolves the intent, getActivityIcon throws and the generic file icon
            // is used.
            if (mimeType == null) {
                mimeType = NONEMIMETYPE;
            }
            Intent tempIntent = new Intent("android.intent.action.VIEW");
            tempIntent.setDataAndType(Uri.parse(uristring), mimeType);
            try {
                fileIcon = getPackageManager().getActivityIcon(tempIntent);
            } catch (PackageManager.NameNotFoundException e) {
                fileIcon = getResources().getDrawable(R.drawable.icon_file);
            }

            if ((fileIcon != null) && (mTVfileIcon != null)) {
                mTVfileIcon.setImageDrawable(fileIcon);
            }
        }

    }

    private void setFileName(String filename) {

        if ((filename != null) && (mTVfilename != null)) {
            mTVfilename.setText(filename);
        }

    }

    private void setDirectoryPath(String path) {
        if (path != null) {
            String to = getResources().getString(R.string.to) + " " + path;
            // Looked up on each call so it finds the view in whichever layout is current.
            TextView directoryPathTextView = (TextView) findViewById(R.id.mc_download_destination_folder);
            if ((directoryPathTextView != null) && (to != null)) {
                directoryPathTextView.setText(to);
            }
        }
    }

    /**
     * transfer_num is formatted with the current file number, then the total, for example 2 and 5.
     */
    private void setTransferNum(int num, int transFilesAmount) {
        if (mTransferNum != null) {
            String transText = String.format(getResources().getString(R.string.transfer_num), num,
                    transFilesAmount);
            mTransferNum.setText(transText);
        }
    }

    /**
     * Builds a yes/no confirmation, then queries the service on a worker thread. If there is
     * nothing left to cancel, the activity finishes; otherwise the title and message are set for
     * the transfer kind and the dialog is shown on the UI thread.
     */
    public void onCancel(View v) {

        final AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(
                android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On yes, the flag is set and the cancel call matching mStartFlag is sent.
                        // If the service is not bound, nothing is sent.
                        if (mDownloadService != null) {
                            mCancelFlag = true;
                            if (mStartFlag == START_FLAG_UPLOAD) {
                                mDownloadService.cancelTransferRequest();
                            } else if (mStartFlag == START_FLAG_DOWNLOAD) {
                                mDownloadService.cancelDownloadRequest();
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On no, the flag is cleared so onOpenDirectory can still open the folder.
                mCancelFlag = false;
            }
        }).create();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // If the service is not bound yet, the dialog is shown with no title or message.
                if (mDownloadService != null) {

                    if (mStartFlag == START_FLAG_DOWNLOAD) {
                        // A finished download leaves nothing to cancel, so the activity closes
                        // instead of asking.
                        if (mDownloadService.isDownloadCompleted()) {
                            finish();
                        } else {
                            dialog.setTitle(R.string.cancel_download);
                            dialog.setMessage(getString(R.string.cancel_download_msg));
                        }
                    } else if (mStartFlag == START_FLAG_UPLOAD) {
                        // No current request means the upload or copy has already ended.
                        if (mDownloadService.getCurrTransferReq() == null) {
                            finish();
                        } else {
                            // Action 1 is an upload and anything else is a copy, the same rule as
                            // in showUploadDialog.
                            if (mDownloadService.getCurrTransferReq().getUploadAction() == 1) {
                                dialog.setTitle(R.string.cancel_upload);
                                dialog.setMessage(getString(R.string.cancel_upload_msg));
                            } else {

                                dialog.setTitle(R.string.cancel_copy);
                                dialog.setMessage(getString(R.string.cancel_copy_msg));
                            }
                        }
                    }

                }

                // The dialog is shown from the UI thread because this code runs on the worker
                // thread, unless the activity finished above.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected. It is null until
     * binding completes.
     */
    public MCFileManagerDownloadService mDownloadService = null;

    @Override
    public void onDestroy() {
        // Unbinds through the application context, matching the bindService call in onCreate.
        getApplicationContext().unbindService(mConnection);

        super.onDestroy();
    }

    /**
     * Click handler that closes the activity.
     */
    public void onOk(View v) {
        finish();
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only when the binder is the service's in-process LocalBinder.
            mDownloadService = ((MCFileManagerDownloadService.LocalBinder) service).getService();
            log("mDownloadService connected");
            // From here on, every update the service sends is routed to this activity's handler.
            mDownloadService.setDownloadDialogHandler(mDialogHandler);
            // The refresh is posted as a message, so the handler calls requestDownloadDialogUpdate
            // on the UI thread after messages already queued.
            if (mStartFlag == START_FLAG_DOWNLOAD) {
                Message msg = Message.obtain();
                msg.what = MESSAGE_MOTOCONNECT_SERVICE_CONNECTED;
                mDialogHandler.sendMessage(msg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDownloadService = null;
            log("MotoConnectDialog mDownloadService disconnected");
        }

    };

    public static void log(String msg) {
        FileManagerApp.log(TAG + msg);
    }

    /**
     * Applies a percentage only when both serverId and fileId match the stored pair.
     */
    private void updateDownloadProgress(String serverId, long fileId, int percentage) {
        if (mDownloadServerId.equals(serverId) && (mDownloadFileId == fileId)) {

            if (mProgressBar != null) {
                String percent = mContext.getResources().getString(R.string.percent_sign);
                mProgressBar.setProgress(percentage);
                mPercentage.setText(String.valueOf(percentage) + percent);

            }

        }
    }

    /**
     * If the path equals the stored one, only the percentage changes. A different path means the
     * service moved to the next file: the path is stored and the name, icon, size, percentage and
     * count are all refreshed, for example going from "/x/a.jpg" to "/x/b.jpg" shows "b.jpg". If
     * either path is null, the update is dropped.
     */
    private void updateUploadProgress(Bundle data) {
        String path = data.getString(UPLOAD_FILE_PATH);
        int percentage = data.getInt(TRANSFER_PERCENTAGE);
        if ((mUploadFilePath != null) && (path != null)) {
            if (mUploadFilePath.equals(path)) {
                setProgressPercentage(percentage);
            } else {

                mUploadFilePath = path;
                // Only the last path component is shown and used for the icon lookup.
                String file_name = new File(path).getName();
                log("Show ProgressDialog of the next file: " + file_name);
                setFileName(file_name);
                setIcon(file_name);
                setFileSize(data.getLong(FILE_SIZE, 0));
                setProgressPercentage(percentage);
                setTransferNum(data.getInt(FILE_NUM, 0), data.getInt(FILE_AMOUNT, 0));

            }
        }
    }

    /**
     * Created during activity construction, so it is tied to the main looper and handleMessage
     * runs on the UI thread.
     */
    private Handler mDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MESSAGE_UPLOAD_PROGRESS:
                log("Receive Upload progress update.");
                // Gated by mStartFlag, so a download dialog ignores upload progress.
                if (mStartFlag == START_FLAG_UPLOAD) {
                    updateUploadProgress(message.getData());
                }
                break;
            case MESSAGE_DOWNLOAD_DIALOG_UPDATE:
                log("Receive Download Dialog update.");
                if (mStartFlag == START_FLAG_DOWNLOAD) {
                    showDownloadDialog(message.getData());
                }
                break;
            case MESSAGE_DOWNLOAD_RESULT_DIALOG_UPDATE:
                log("Receive Download Dialog update.");
                // Both transfer kinds switch to the result layout when the service reports the
                // outcome.
                if ((mStartFlag == START_FLAG_DOWNLOAD) || (mStartFlag == START_FLAG_UPLOAD)) {
                    showDownloadResultDialog(message.getData());
                }

                break;
            case MESSAGE_MOTOCONNECT_SERVICE_CONNECTED:
                log("Receive MotoConnect service connected");
                if (mStartFlag == START_FLAG_DOWNLOAD) {
                    mDownloadService.requestDownloadDialogUpdate();
                }
                break;
            case MESSAGE_MC_CANCELING_DOWNLOAD:
                // Indeterminate spinner shown while the service cancels. It is dismissed on
                // MESSAGE_MC_CANCEL_DOWNLOAD_FAILED or MESSAGE_MC_DOWNLOAD_CANCELED.
                showLoadingDialog(getResources().getText(R.string.canceling_download));
                break;
            case MESSAGE_MC_CANCEL_DOWNLOAD_FAILED:
                log("Cancel download failed");
                hideLoadingDialog();
                break;
                
            case MESSAGE_MC_WAIT_PREV_CANCEL_DOWNLOAD:
                /**
                 * Request to cancel transfer rejected, as the previous one is
                 * not yet completed
                 */
                Toast.makeText(mContext, R.string.cancel_already_in_progress,
                        Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_MC_DOWNLOAD_CANCELED:
                hideLoadingDialog();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Re-inflates the layout on every call. Any exception from the setters is caught and logged,
     * leaving the remaining fields unset.
     */
    public void showDownloadDialog(Bundle data) {
        prepareTransferDialog();
        setTitle(R.string.file_download);

        if (data != null) {
            try {
                setDirectoryPath(data.getString(DEST_DIR));
                String filename = data.getString(FILE_NAME);
                setFileName(filename);
                setIcon(filename);
                // getLong and getInt without defaults return 0 for absent keys.
                setFileSize(data.getLong(FILE_SIZE));
                setProgressPercentage(data.getInt(TRANSFER_PERCENTAGE));
                setTransferNum(data.getInt(FILE_NUM, 0), data.getInt(FILE_AMOUNT, 0));
            } catch (Exception e) {
                log("Exception in showDownloadDialog");
            }
        }
    }

    public void onOpenDirectory(View v) {

        // The folder is opened only after a download the user did not cancel; in every case the
        // activity closes.
        if ((mCancelFlag == false) && (mStartFlag == START_FLAG_DOWNLOAD)) {
            mDownloadService.openDirectory();
        }
        finish();
    }

    /**
     * Unlike showDownloadDialog, there is no null check on data.
     */
    public void showDownloadResultDialog(Bundle data) {

        prepareResultDialog();
        setDirectoryPath(data.getString(DEST_DIR));
        setResultText(data.getInt(FILES_TRANSFERRED), data.getInt(FILE_AMOUNT));

    }

    /**
     * Reuses a single instance. A null msg keeps the earlier message. setCancelable(true) lets
     * Back dismiss it, while touches outside do not.
     */
    private void createLoadDialog(CharSequence msg) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
        }
        if (mLoadingDialog != null) {
            if (msg != null) {
                mLoadingDialog.setMessage(msg);
            }
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void showLoadingDialog(CharSequence msg) {
        createLoadDialog(msg);
        if (mLoadingDialog != null) {
            mLoadingDialog.show();
        }
    }

    /**
     * Safe to call before the dialog was ever created, because of the null check.
     */
    protected void hideLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
    }
}
