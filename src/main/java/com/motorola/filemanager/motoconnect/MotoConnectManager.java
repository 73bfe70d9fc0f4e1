/*
 * Lets the user browse remote MC servers and their files. It switches between a server-list layout
 * and a file-list layout, and hands downloads and uploads to a bound MCFileManagerDownloadService.
 * mRemoteHandler is the hub: MotoConnectExplorer, MotoConnectDeviceList and the download service
 * all post messages to it, and it shows toasts and loading dialogs and swaps the visible layout.
 * onCreate registers the sign-in and server-update receivers and builds the explorer and device
 * list. onMCServiceReady may start the login flow, then starts and binds the download service, and
 * onDestroy undoes all of this. Launch and paste modes are copied from FileManagerApp into local
 * fields and written back on every resume.
 */
package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.checkinwrapper.CheckinLog;
import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.motoconnect.service.MCFileManagerDownloadService;
import com.motorola.filemanager.samba.service.SambaTransferHandler;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.motoconnect.api.Files;
import com.motorola.motoconnect.api.MCException;
import com.zecter.api.parcelable.ZumoFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MotoConnectManager extends MotoConnectBaseActivity {

    /**
     * Request code for the intro/login activity started in startMotoConnectLoginActivity;
     * onActivityResult matches it to re-register the sign-in receiver and act on the result.
     */
    public static final int Login_activity_LAUNCH = 201;

    public static final int MC_Explorer_LAUNCH = 200;

    /**
     * Bundle key read by the MESSAGE_MC_SHOW_LOADING_DIALOG case for the mode passed on to
     * showLoadingDialog.
     */
    public static final String PROGRESS_DIALOG_MODE = "PROGRESS_DIALOG_MODE";

    public static final String SAMABA_HOST_INFO = "SAMABA_HOST_INFO";

    public static final String SAMABA_HOST_NAME = "SAMABA_HOST_NAME";

    // Upload Messages
    public static final int MESSAGE_MC_UPLOAD_COMPLETE = 511;

    /**
     * Handled by mRemoteHandler with a toast and a refresh of the explorer's current directory,
     * the same as MESSAGE_MC_UPLOAD_COMPLETE.
     */
    public static final int MESSAGE_MC_COPY_COMPLETE = 512;

    // Download Messages
    public static final int MESSAGE_MC_ADDING_DOWNLOAD_REQUEST = 519;

    /**
     * Closes the loading dialog opened by MESSAGE_MC_ADDING_DOWNLOAD_REQUEST.
     */
    public static final int MESSAGE_MC_ADDING_DOWNLOAD_REQUEST_COMPLETE = 520;

    public static final int MESSAGE_MC_DOWNLOAD_COMPLETE = 510;

    protected static final int MESSAGE_MC_HIDE_MULTISELECTED_PANEL = 506;

    protected static final int MESSAGE_MC_RETURN_TO_DEVICE = 501;

    protected static final int MESSAGE_MC_SHOW_FILE_LIST_VIEW = 502;

    protected static final int MESSAGE_MC_HIDE_LOADING_DIALOG = 504;

    /**
     * Does not delete anything by itself; it only sets mDeleteTmpFile so that the next
     * deleteTmpFile call does the work.
     */
    protected static final int MESSAGE_DELAY_REMOVE_TEMPFILE = 2;

    protected static final int MESSAGE_LAUNCH_MC_EXPLORE = 500;

    protected static final int MESSAGE_MC_SHOW_LOADING_DIALOG = 503;

    protected static final int MESSAGE_MC_DOWNLOAD_FILES = 509;

    protected static final int MESSAGE_START_MOTOCONNECT = 505;

    public static final int MESSAGE_MC_UPLOAD_FINISHED = 507;

    public static final int MESSAGE_MC_UPLOAD_FAILED = 508;

    public static final int MESSAGE_MOTOCONNECT_OPEN_DIRECTORY = 515;

    /**
     * Extra key that carries mDestDir to MainFileManagerActivity when
     * MESSAGE_MOTOCONNECT_OPEN_DIRECTORY is handled.
     */
    public static final String DESTDIRECTORY = "dest_directory";

    /**
     * The four sort ids below are mapped in onOptionsItemSelected to sort modes 300 to 303, in
     * this order.
     */
    private static final int OPT_MENU_SORT_BY_NAME = 21;

    private static final int OPT_MENU_SORT_BY_TYPE = 22;

    private static final int OPT_MENU_SORT_BY_TIME = 23;

    private static final int OPT_MENU_SORT_BY_SIZE = 24;

    private static final int OPT_MENU_VIEW_SWITCH = 19;

    private static final int OPT_MENU_SORT = 20;

    private static final int MENU_UPLOADFILES = 13;

    private static final int MENU_SELECTALL = 11;

    private static final int MENU_UNSELECTALL = 12;

    private static final int MENU_MULTISELECT = 15;

    /**
     * Checkin tag under which the setup event is logged in startMotoConnectLoginActivity.
     */
    private static final String MOT_MEDIA_STATS_L2 = "MOT_MEDIA_STATS_L2";

    private static final String TAG = "RemoteFileManager: ";

    /**
     * Set to this in onCreate; used by the receivers, the handler and dialog listeners for toasts
     * and intents.
     */
    private Context mContext;

    private ListView mRemoteFileView = null;

    private ListView mRemoteDeviceView = null;

    private LinearLayout mRemoteFileLayout = null;

    private LinearLayout mRemoteDeviceLayout = null;

    /**
     * True only while the file-list layout is shown; it is changed only by showRemoteFileList and
     * showMCServerList. It decides the menu contents, back-key handling and whether onResume
     * deletes temporary files.
     */
    private boolean whetherInFileList = false;

    private MotoConnectExplorer mRemoteExplorer;

    private MotoConnectDeviceList mRemoteDevice;

    private Button mFolderTitle = null;

    /**
     * Directory named "downloads" under external storage, set by createTmpFilePath in onCreate.
     */
    private File tmplFilePath = null;

    /**
     * Texts from the progress_dialog_indicater array; folderViewDialogListener reads index 3, so
     * the array needs at least four entries.
     */
    private CharSequence[] mProgressDiagIndicator = null;

    /**
     * One instance shared by the explorer and the device list, and used again in onActivityResult
     * to check setup.
     */
    private Files mFiles;// MotoConnect new API

    /**
     * Destination of the most recent download, taken from its first file; null until downloadFiles
     * has run with a bound service.
     */
    private String mDestDir = null;

    /**
     * Path prefixes built by showFolderViewDialog; entry i is the directory for dialog item i.
     */
    private String currentDirs[]; // current location splitted by '/'

    /**
     * Intent actions parallel to the items of the upload dialog, filled by
     * showUploadFolderViewDialog and read by uploadFolderViewDialogListener.
     */
    private String[] mUploadAction = new String[2];

    /**
     * Null until onServiceConnected and again after a disconnect; every use is preceded by a null
     * check.
     */
    public MCFileManagerDownloadService mDownloadService = null;

    private View mMultiSelectedPanel;

    /**
     * Set when bindService is called in onMCServiceReady, so onDestroy unbinds at most once.
     */
    private boolean mIsBound = false;

    /**
     * Wi-Fi state seen at the previous broadcast; starting false means the first broadcast can
     * never count as a loss of Wi-Fi.
     */
    private boolean mIsLastWifiAvailable = false;

    /**
     * The defaults 250 and 350 are overwritten in onCreate from FileManagerApp, and onResume
     * pushes these values back into FileManagerApp.
     */
    private int mLocalLaunchMode = 250;

    private int mLocalPasteMode = 350;

    /**
     * Keeps register and unregister of mSigninStatusReceiver paired; unregistering a receiver that
     * is not registered throws IllegalArgumentException.
     */
    private boolean isSignInStatusRegistered = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mDownloadService = ((MCFileManagerDownloadService.LocalBinder)service).getService();
            FileManagerApp.log(TAG + "mDownloadService connected");
            // Gives the service this activity's handler so it can post messages that are handled
            // on the UI thread.
            mDownloadService.setMCManagerHandler(mRemoteHandler);
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            // Because it is running in our same process, we should never
            // see this happen.
            mDownloadService = null;
            FileManagerApp.log(TAG + "mDownloadService disconnected");
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. Any online-status broadcast simply
     * asks the device list to reload server info.
     */
    private final BroadcastReceiver mServerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileManagerApp.log(" onReceive MotoConnect Update Server Receiver");
            // update server list
            mRemoteDevice.requestServerInfo();
        }
    };
    
    /**
     * Registers only when not already registered. It is called from onCreate and again when the
     * login activity returns.
     */
    private void registerSignInStatusReceiver() {
    	if (!isSignInStatusRegistered) {
    		registerReceiver(mSigninStatusReceiver, new IntentFilter("com.motorola.zumocast.status.SIGNIN_STATUS_CHANGED"));
            FileManagerApp.log(TAG + "Register mSigninStatusReceiver.");
    		isSignInStatusRegistered = true;
    	}
    }
    
    /**
     * No-op when not registered. This lets both startMotoConnectLoginActivity and onDestroy call
     * it without tracking the other.
     */
    private void unregisterSignInStatusReceiver() {
    	if (isSignInStatusRegistered) {
    		unregisterReceiver(mSigninStatusReceiver);
            FileManagerApp.log(TAG + " UnRegister mSigninStatusReceiver.");
    		isSignInStatusRegistered = false;
    	}
    }

    private final BroadcastReceiver mSigninStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileManagerApp.log("MotoConnect Signin status changed");
            // A broadcast without the extra counts as signed in, so only an explicit false leads
            // to the login flow.
            boolean isSignedIn = intent.getBooleanExtra("com.zecter.droid.status.signedIn", true);
            if (!isSignedIn) {
            	FileManagerApp.log("MotoConnect Signed Out");
            	// Falls back to the server list before starting login, so the file list of a
            	// signed-out session is not left on screen.
            	showMCServerList();
            	// start login activity
            	startMotoConnectLoginActivity();
            }
            else {
            	FileManagerApp.log("MotoConnect Signed In");
            }
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        // Be sure to call the super class.
        FileManagerApp.log(TAG + "onCreate");
        
        // Pairs with unregisterSignInStatusReceiver in onDestroy; the flag stops a second
        // registration later.
        registerSignInStatusReceiver();
        
        super.onCreate(icicle);

        // Set the motoconnect_file_manager layout as the content of our screen.
        setContentView(R.layout.motoconnect_file_manager);

        mContext = this;
        
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mServerUpdateReceiver,
                new IntentFilter("com.motorola.zumocast.status.ONLINE_STATUS_CHANGED"));
        FileManagerApp.log(TAG + " Register mServerUpdateReceiver.");
        
        /*
         * mobile file navigation
         */
        mFiles = new Files();

        mRemoteFileLayout = (LinearLayout)findViewById(R.id.RemExploreLayout);
        mRemoteFileView = (ListView)findViewById(R.id.RemFileList);

        mRemoteDeviceLayout = (LinearLayout)findViewById(R.id.SavedRemoteDevice);
        mRemoteDeviceView = (ListView)findViewById(R.id.SavedRemServerList);

        // Explorer and device list share the same handler and Files instance, so their messages
        // all arrive in mRemoteHandler.
        mRemoteExplorer = new MotoConnectExplorer(mRemoteFileView, mRemoteHandler, this, mFiles);
        mRemoteDevice = new MotoConnectDeviceList(mRemoteDeviceView, this, mRemoteHandler, mFiles);

        // The activity always starts on the server list, with whetherInFileList false.
        showMCServerList();

        // Ensures external-storage/downloads exists before any download; a failed mkdirs is only
        // logged.
        createTmpFilePath("downloads");

        Button RemoteServerTitle = (Button)findViewById(R.id.show_rem_server_view);

        // Launch modes 251 and 252 retitle the server button; any other mode keeps the layout's
        // text.
        if (FileManagerApp.getLaunchMode() == 251) {
            RemoteServerTitle.setText(R.string.select_file);
        }
        else if (FileManagerApp.getLaunchMode() == 252) {
            RemoteServerTitle.setText(R.string.select_folder);
        }
        // Snapshot of the global modes so onResume can restore them after other screens change
        // them.
        setLocalLaunchMode(FileManagerApp.getLaunchMode());
        setLocalPasteMode(FileManagerApp.getPasteMode());

        mFolderTitle = (Button)findViewById(R.id.show_folder_view);

        // Opens the one-entry folder dialog; choosing its Home entry finishes this activity.
        RemoteServerTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFolderViewDialogForDeviceList();
            }
        });

        mFolderTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFolderViewDialog();
            }
        });

        // Multi-select panel buttons
        mMultiSelectedPanel = findViewById(R.id.rem_multi_select_panel);
        Button button = (Button)mMultiSelectedPanel.findViewById(R.id.button_rem_multi_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel multi-select
                outMultiSelectMode();
            }
        });

        // Downloads what is selected in the explorer, then leaves multi-select mode whether or not
        // the download was accepted.
        button = (Button)mMultiSelectedPanel.findViewById(R.id.button_rem_multi_download);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // download files
                downloadFiles(mRemoteExplorer.getMCSelectFiles());
                outMultiSelectMode();
            }
        });

        // Get progress dialog indicator
        mProgressDiagIndicator = getProgressDialogIndicator(R.array.progress_dialog_indicater);

        // If the user is already set up, servers are requested at once; an MCException is only
        // logged and creation goes on.
        try {
            if (getAppContext().getMCService().isUserSetup())
            {
                // success, load available servers
                mRemoteDevice.requestServerInfo();
            }
        } catch (MCException e) {
            FileManagerApp.log(" onCreate, failed to call isUserSetup()");
        }
        
        // Runs on every creation, whether or not servers were requested above.
        mRemoteDevice.updateServerList();
    }
    
    /**
     * The Wi-Fi receiver is live only between onStart and onStop, so Wi-Fi loss is noticed only
     * while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mWiFiReceiver, new IntentFilter(
                WifiManager.NETWORK_STATE_CHANGED_ACTION));
        FileManagerApp.log(" onStart, register WIFI receiver.");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(mWiFiReceiver);
        FileManagerApp.log(" onStop, unregister WIFI receiver.");
    }

    /**
     * Does nothing but log when ready is false. When it is true, the login check comes first. The
     * service is started with startService so it keeps running past unbinding. It is bound on the
     * application context, and onDestroy unbinds on that same context.
     */
    @Override
    protected void onMCServiceReady(boolean ready)
    {
        FileManagerApp.log(" onMCServiceReady()");
        if (ready) {
            startMotoConnectLoginActivity();
            // Start downloadService.
            startService(new Intent(getApplicationContext(), MCFileManagerDownloadService.class));

            // Bind download service
            getApplicationContext().bindService(new Intent(this, MCFileManagerDownloadService.class),
                    mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
        else {
            FileManagerApp.log(" onMCServiceReady, Register MCService failed.");
        }
    }

    /**
     * When the user is not set up, it launches the intro activity with an embedded intent to
     * MotoConnectIntroScreens, logs a checkin event and waits for onActivityResult. Otherwise it
     * just reloads server info. An MCException from isUserSetup is logged and nothing starts.
     */
    private void startMotoConnectLoginActivity() {
        try {
            if (!getAppContext().getMCService().isUserSetup()) {
                Intent extraIntent = new Intent(getApplicationContext(), MotoConnectIntroScreens.class);
                Intent intent = new Intent("com.motorola.motoconnect.intent.INTRO");
                intent.putExtra("com.motorola.activities.MotoConnectIntroActivity.Intent", extraIntent);
                try {
                    // Class.forName throws when the class is absent; that is caught below so the
                    // login still starts without the checkin event.
                    Class<?> checkin = Class.forName("com.motorola.checkinwrapper.CheckinLog");
                    if (checkin != null) {
                        final long stime = System.currentTimeMillis();
                        // Event string in the form [ID=FMMCastSetup;stime=<millis>;], where stime
                        // is the current wall-clock time in milliseconds.
                        String log = "[ID=FMMCastSetup;stime=" + stime + ";]";

                        CheckinLog.logEvent(getApplicationContext().getContentResolver(),
                                MOT_MEDIA_STATS_L2, log);
                    } else {
                        FileManagerApp.log(" com.motorola.checkinwrapper.CheckinLog: Not Found");
                    }
                } catch (Exception e) {
                    FileManagerApp.log(" Failed to find Class: CheckinLog");
                }

                FileManagerApp.log("Unregister mSigninStatusReceiver before starting Login activity");
                // Unregistered during login so sign-in changes made inside the login flow do not
                // start login again; onActivityResult registers it back.
                unregisterSignInStatusReceiver();
                startActivityForResult(intent, Login_activity_LAUNCH);
            } else {
                if (mRemoteDevice != null) {
                    mRemoteDevice.requestServerInfo();
                }
            }
        } catch (MCException e) {
            FileManagerApp.log(" onMCServiceReady, failed to call isUserSetup()");
        }
    }

    /**
     * Gets dialog progress indicator
     */
    private CharSequence[] getProgressDialogIndicator(int arrayResId) {
        return getResources().getTextArray(arrayResId);
    }

    /**
     * True only when the active network exists, is connected and is of type Wi-Fi. A connected
     * mobile network gives false.
     */
    private boolean checkConnAvailable() {
        boolean success = false;
        // Check wifi connection
        final ConnectivityManager cm =
                (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    success = true;
                }
            }
        }
        return success;
    }

    private final BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                        // Get current connection status
                        boolean isWifiAvailable = checkConnAvailable();
                        // Only a change from available to unavailable resets to the server list
                        // and shows the toast. For example, true then false triggers it, false
                        // then false does not, and false then true is just recorded.
                        if (mIsLastWifiAvailable && !isWifiAvailable) {
                            showMCServerList();
                            Toast.makeText(mContext, R.string.check_wifi, Toast.LENGTH_SHORT)
                                    .show();
                        }
                        mIsLastWifiAvailable = isWifiAvailable;

                    }
                }
            }
        }
    };

    /*
     * Handles UI messages from the explorer, the device list and the download
     * service.
     */
    private Handler mRemoteHandler = new Handler() {

        // The handler is created while the activity is constructed, so it runs on the UI thread;
        // explorer, device list and service messages are all handled here.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_MC_COPY_COMPLETE:
                    Toast.makeText(mContext, R.string.copy_complete, Toast.LENGTH_SHORT).show();
                    mRemoteExplorer.refreshCurrDir();
                    break;

                case MESSAGE_MC_UPLOAD_FINISHED:
                    Toast.makeText(mContext, R.string.copy_sucessfully, Toast.LENGTH_SHORT).show();
                    break;

                case MESSAGE_MC_UPLOAD_FAILED:
                    Toast.makeText(mContext, R.string.copy_failed, Toast.LENGTH_SHORT).show();
                    break;

                /**
                 * Launch MotoConnect explorer
                 */
                case MESSAGE_LAUNCH_MC_EXPLORE:
                    // msg.obj must be the ZumoFile of the server to open; the explorer reports
                    // success later with MESSAGE_MC_SHOW_FILE_LIST_VIEW.
                    startMotoConnectExplore((ZumoFile)msg.obj);
                    break;

                case MESSAGE_MC_UPLOAD_COMPLETE:
                    Toast.makeText(mContext, R.string.upload_complete, Toast.LENGTH_SHORT).show();
                    // refresh current directory for uploaded files.
                    mRemoteExplorer.refreshCurrDir();
                    break;

                case MESSAGE_MC_DOWNLOAD_FILES:
                    // msg.obj must be a List of ZumoFile; the unchecked cast fails only when an
                    // element is used.
                    List<ZumoFile> downloadFiles = (List<ZumoFile>)msg.obj;
                    // download files
                    downloadFiles(downloadFiles);
                    break;

                case MESSAGE_MC_DOWNLOAD_COMPLETE:
                    Toast.makeText(mContext, R.string.download_complete, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case MESSAGE_DELAY_REMOVE_TEMPFILE:
                    FileManagerApp.log(TAG + " MESSAGE_DELAY_REMOVE_TEMPFILE!");
                    // Deletion is deferred to deleteTmpFile, which runs in onResume while in the
                    // file list and in onDestroy.
                    mDeleteTmpFile = true;
                    break;
                case MESSAGE_MC_HIDE_MULTISELECTED_PANEL:
                    mMultiSelectedPanel.setVisibility(View.GONE);
                    break;
                case MESSAGE_MC_ADDING_DOWNLOAD_REQUEST:
                    // The dialog stays up until MESSAGE_MC_ADDING_DOWNLOAD_REQUEST_COMPLETE
                    // arrives.
                    showLoadingDialog(getResources().getText(R.string.adding_download_request),
                            PROGRESS_DIALOG_ADDING_DOWNLOAD_REQUEST);
                    break;
                case MESSAGE_MC_ADDING_DOWNLOAD_REQUEST_COMPLETE:
                    hideLoadingDialog();
                    break;
                case MESSAGE_MC_SHOW_FILE_LIST_VIEW:
                    FileManagerApp.log(TAG + " stepInServer success !");
                    showRemoteFileList();
                    break;
                case MESSAGE_MC_SHOW_LOADING_DIALOG:
                    // Bundle.getInt gives 0 when the sender put no mode in the data.
                    int msgMode = msg.getData().getInt(PROGRESS_DIALOG_MODE);
                    showLoadingDialog(getResources().getText(R.string.loading_content), msgMode);
                    break;
                case MESSAGE_MC_HIDE_LOADING_DIALOG:
                    hideLoadingDialog();
                    break;
                case MESSAGE_MC_RETURN_TO_DEVICE:
                    showMCServerList();
                    break;
                case MESSAGE_MOTOCONNECT_OPEN_DIRECTORY:
                    // Opens MainFileManagerActivity on the destination of the last download; the extra
                    // is null when no download has been started.
                    Intent intent = new Intent(mContext, MainFileManagerActivity.class);
                    intent.setAction("com.mot.FileManagerIntents.ACTION_MCOPENDIRECTORY");
                    intent.putExtra(DESTDIRECTORY, mDestDir);
                    startActivity(intent);
                default:
                    break;
            }
        }
    };

    private DialogInterface.OnClickListener uploadFolderViewDialogListener = new
            DialogInterface.OnClickListener() {
        // item indexes mUploadAction, which showUploadFolderViewDialog filled in the same order as
        // the dialog items. The current remote directory travels as a Parcelable extra for the
        // upload.
        public void onClick(DialogInterface dialog, int item) {
            Intent intent = new Intent(mContext, MainFileManagerActivity.class);
            intent.setAction(mUploadAction[item]);
            intent.putExtra("MC_UPLOAD_DIR", (Parcelable)mRemoteExplorer.getCurrDir());
            startActivity(intent);
            dialog.dismiss();
        }
    };

    private void startMotoConnectExplore(ZumoFile hostNode) {
        // do step in explore;
        mRemoteExplorer.stepInServer(hostNode);
    }

    /**
     * Builds the path from the external storage root, for example root/downloads for "downloads".
     * It creates missing directories; failure is only logged, so the path may not exist
     * afterwards.
     */
    private void createTmpFilePath(String fileName) {
        // Gets the destination local path from mSdCardPath
        String mSdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        tmplFilePath = FileUtils.getFile(mSdCardPath, fileName);
        FileManagerApp.log(TAG + " in createLocalPath SdCardPath ! " + mSdCardPath);
        // If the destination directory doesn't exist, make the directories
        if (!tmplFilePath.exists() && !tmplFilePath.mkdirs()) {
            FileManagerApp.log(TAG + "mkdirs failed" + tmplFilePath.getName());
        }
    }

    /**
     * Returns the canonical form of tmplFilePath, or null when getCanonicalPath throws
     * IOException.
     */
    public String getTmpFilePath() {
        String fullPath = null;
        try {
            fullPath = tmplFilePath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fullPath;
    }

    /**
     * Set by MESSAGE_DELAY_REMOVE_TEMPFILE and cleared once deleteTmpFile has run, so each request
     * deletes once.
     */
    private boolean mDeleteTmpFile = false;

    /**
     * Switches to the file list and records that in whetherInFileList, which the menu and back key
     * rely on.
     */
    private void showRemoteFileList() {
        this.whetherInFileList = true;
        mRemoteDeviceLayout.setVisibility(View.GONE);
        mRemoteFileLayout.setVisibility(View.VISIBLE);
    }

    private void showMCServerList() {
        this.whetherInFileList = false;
        mRemoteFileLayout.setVisibility(View.GONE);
        mRemoteDeviceLayout.setVisibility(View.VISIBLE);
        // Any paste mode other than 350 hides the paste button in MainFileManagerActivity when
        // returning to the server list.
        if(FileManagerApp.getPasteMode() != 350){
            MainFileManagerActivity.hidePasteButton();
        }
    }

    /**
     * Handles when the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Be sure to call the super class.
        super.onDestroy();
        FileManagerApp.log(" onDestroy...");
        unregisterReceiver(mServerUpdateReceiver);
        FileManagerApp.log(TAG + " UnRegister mServerUpdateReceiver.");
        
        // Safe even when login is in progress, because the flag shows the receiver is already
        // unregistered.
        unregisterSignInStatusReceiver();
        
        deleteTmpFile();
        // Clear user authentication
        SambaTransferHandler.setUserAuth(null);

        // Unbind MotoConnect download service and stop it.
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
        // The service was started with startService, so unbinding alone would leave it running; it
        // is stopped explicitly when the binding gave a reference.
        if (mDownloadService != null) {
            mDownloadService.stopDownloadService();
        } else {
            FileManagerApp.log(" onDestroy: Not binded to MC download service.");
        }

    }

    /**
     * Restores launch and paste modes and deletes local temporary files.
     */
    @Override
    public void onResume() {
        // Be sure to call the super class.
        super.onResume();
        FileManagerApp.log(" onResume...");
        
        // Restore launch mode
        FileManagerApp.setLaunchMode(getLocalLaunchMode());
        FileManagerApp.setPasteMode(getLocalPasteMode());

        // Temp files are deleted only while the file list is shown and only if a deletion was
        // requested.
        if (whetherInFileList) {
            deleteTmpFile();
        }
    }

    /**
     * Clears the flag after deleting so repeated resumes do not delete again until another request
     * arrives.
     */
    private void deleteTmpFile() {
        if (mDeleteTmpFile) {
            FileManagerApp.log("deleteTmpFile... ");
            mRemoteExplorer.deleteLocalTmpFile();
            mDeleteTmpFile = false;
        }
    }

    /**
     * Handles when the activity is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (FileManagerApp.getLaunchMode() == 250) {
            menu.add(Menu.NONE, MENU_UPLOADFILES, Menu.NONE, R.string.menu_upload)
                    .setIcon(R.drawable.ic_menu_upload_from);
            menu.add(Menu.NONE, MENU_MULTISELECT, Menu.NONE, R.string.menu_multi_select)
                    .setIcon(R.drawable.ic_menu_select_items);
            menu.add(Menu.NONE, MENU_SELECTALL, Menu.NONE, R.string.menu_select_all).setIcon(
                    R.drawable.ic_menu_select_items);
            menu.add(Menu.NONE, MENU_UNSELECTALL, Menu.NONE, R.string.menu_unselect_all).setIcon(
                    R.drawable.ic_menu_unselect_items);

            menu.add(Menu.NONE, OPT_MENU_VIEW_SWITCH, Menu.NONE, R.string.menu_view_grid)
                    .setIcon(R.drawable.ic_menu_grid_view);
            menu.add(Menu.NONE, OPT_MENU_SORT, Menu.NONE, R.string.menu_sort_by).setIcon(
                    R.drawable.ic_menu_sort_by);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Same launch-mode test as onCreateOptionsMenu, so the findItem calls look up the items
        // added there.
        if (FileManagerApp.getLaunchMode() == 250) {
            if (whetherInFileList) {
                // In multi-select mode, select-all is hidden once everything is selected and
                // unselect-all shows only when something is selected; upload, view switch and sort
                // are hidden.
                if (mRemoteExplorer.getMCSelectMode() == 251) {
                    // Now under multi-select mode
                    menu.findItem(MENU_MULTISELECT).setVisible(false);
                    menu.findItem(MENU_UNSELECTALL).setVisible(true);
                    menu.findItem(MENU_UPLOADFILES).setVisible(false);

                    if (mRemoteExplorer.isAllMCFilesSelected()) {
                        menu.findItem(MENU_SELECTALL).setVisible(false);
                    } else {
                        menu.findItem(MENU_SELECTALL).setVisible(true);
                    }

                    if (mRemoteExplorer.isSomeMCFileSelected()) {
                        menu.findItem(MENU_UNSELECTALL).setVisible(true);
                    } else {
                        menu.findItem(MENU_UNSELECTALL).setVisible(false);
                    }
                    menu.findItem(OPT_MENU_VIEW_SWITCH).setVisible(false);
                    menu.findItem(OPT_MENU_SORT).setVisible(false);
                } else {
                    // non-multi select mode
                    menu.findItem(MENU_MULTISELECT).setVisible(true);
                    menu.findItem(MENU_SELECTALL).setVisible(false);
                    menu.findItem(MENU_UNSELECTALL).setVisible(false);

                    // Upload is offered only below the root directory, because
                    // uploadFolderViewDialogListener sends the current directory as the target.
                    if (!mRemoteExplorer.isRootDirectory()) {
                        menu.findItem(MENU_UPLOADFILES).setVisible(true);
                    } else {
                        menu.findItem(MENU_UPLOADFILES).setVisible(false);
                    }

                    menu.findItem(OPT_MENU_VIEW_SWITCH).setVisible(true);
                    menu.findItem(OPT_MENU_SORT).setVisible(true);
                }

                // The switch item shows the view the user would switch to: list icon and title
                // while in grid view, grid while in list view.
                if (FileManagerApp.isGridView()) {
                    menu.findItem(OPT_MENU_VIEW_SWITCH).setIcon(R.drawable.ic_menu_list_view);
                    menu.findItem(OPT_MENU_VIEW_SWITCH).setTitle(R.string.menu_view_list);
                } else {
                    menu.findItem(OPT_MENU_VIEW_SWITCH).setIcon(R.drawable.ic_menu_grid_view);
                    menu.findItem(OPT_MENU_VIEW_SWITCH).setTitle(R.string.menu_view_grid);
                }
            } else {
                // On the server list every item is hidden.
                menu.findItem(MENU_MULTISELECT).setVisible(false);
                menu.findItem(MENU_SELECTALL).setVisible(false);
                menu.findItem(MENU_UNSELECTALL).setVisible(false);
                menu.findItem(MENU_UPLOADFILES).setVisible(false);
                menu.findItem(OPT_MENU_VIEW_SWITCH).setVisible(false);
                menu.findItem(OPT_MENU_SORT).setVisible(false);
            }
        }

        return true;
    }

    /**
     * Handles menu + dialog selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_MULTISELECT:
                setMultiSelectMode();
                // Refreshes the panel's buttons so download is enabled only when a file is
                // selected.
                updateMCMultiPanel();
                break;

            case MENU_SELECTALL:
                mRemoteExplorer.MCExploreSelectAll();
                updateMCMultiPanel();
                break;

            case MENU_UNSELECTALL:
                mRemoteExplorer.MCExploreUnSelectAll();
                updateMCMultiPanel();
                break;

            case OPT_MENU_VIEW_SWITCH:
                mRemoteExplorer.switchView();
                break;

            case MENU_UPLOADFILES:
                showUploadFolderViewDialog();
                break;

            case OPT_MENU_SORT:
                showSortMethodDialog();
                break;

            // Each sort id stores its mode in FileManagerApp (300 name, 301 type, 302 time, 303
            // size) and re-sorts the current list.
            case OPT_MENU_SORT_BY_NAME:
                ((FileManagerApp)getApplication()).setSortMode(300);
                mRemoteExplorer.mcSortFilelist();
                break;

            case OPT_MENU_SORT_BY_TYPE:
                ((FileManagerApp)getApplication()).setSortMode(301);
                mRemoteExplorer.mcSortFilelist();
                break;

            case OPT_MENU_SORT_BY_TIME:
                ((FileManagerApp)getApplication()).setSortMode(302);
                mRemoteExplorer.mcSortFilelist();
                break;

            case OPT_MENU_SORT_BY_SIZE:
                ((FileManagerApp)getApplication()).setSortMode(303);
                mRemoteExplorer.mcSortFilelist();
                break;
            default:
                // Unknown ids return false so the default menu handling can take them.
                ret = false;
                break;
        }

        return ret;
    }

    /**
     * Handles result from the login activity.
     * 
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        FileManagerApp.log("onActivityResult request:" + requestCode + " result:" + resultCode);
        switch (requestCode) {
            case Login_activity_LAUNCH:
                // Closes any loading dialog left open and re-registers the sign-in receiver that
                // was dropped before login.
                hideLoadingDialog();
                FileManagerApp.log("Register mSigninStatusReceiver after Login activity finished");
                registerSignInStatusReceiver();
                // On RESULT_OK the setup state is checked again through mFiles and servers are
                // loaded. Any other result finishes this activity, so backing out of login closes
                // it.
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        if (this.mFiles.isUserSetup()) {
                            FileManagerApp.log(TAG + " Authenticated");
                            mRemoteDevice.requestServerInfo();
                        }
                        else {
                            FileManagerApp.log(TAG + " Not Authenticated");
                        }
                    } catch (MCException e) {
                        FileManagerApp.log(TAG + "Failed to call isUserSetup()");
                    }
                }
                else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles restart, upload-started and paste (upload) intents.
     * 
     * @param intent
     */

    @Override
    protected void onNewIntent(Intent intent) {

        String intentAction = intent.getAction();
        if (intentAction != null) {
            if (intentAction.equals("com.mot.FileManagerIntents.ACTION_RESTART_ACTIVITY")) {
                showMCServerList();
            } else if (intentAction.equals("com.mot.FileManagerIntents.MCACTION_STARTUPLOAD")) {
                // Display toast to show upload state
                FileManagerApp.log(TAG + "Action = ACTION_MCSTARTUPLOAD");
                mRemoteExplorer.refreshCurrDir();
                Toast.makeText(mContext, R.string.uploading, Toast.LENGTH_SHORT).show();
            } else if (intentAction.equals("com.mot.FileManagerIntents.ACTION_PASTE")) {
                // Keeps the paste mode current so onResume restores it.
                setLocalPasteMode(FileManagerApp.getPasteMode());
                ArrayList<String> filename = intent.getStringArrayListExtra("SOURCEFILENAME");
                if (filename == null) {
                    FileManagerApp.log(TAG + "Action = ACTION_PASTE but filename is null");
                } else if (filename.get(0).startsWith("smb://")) {
                    // Samba sources are not uploaded.
                } else {
                    // UploadFile
                    if (mDownloadService != null) {
                        // Check if any of the filesystem objects is a directory
                        boolean containsFolder = false;
                        // One directory among the sources rejects the whole paste. Paths that do
                        // not exist are only logged and still go into the copy request.
                        for (String file : filename) {
                            File tmpFSO = new File(file);
                            if (tmpFSO == null) {
                                FileManagerApp.log(TAG + "Failed to create file system object");
                            }
                            else if (!tmpFSO.exists()) {
                                FileManagerApp.log(TAG + "Upload file does not exists: " + file);
                            }
                            else if (tmpFSO.isDirectory()) {
                                containsFolder = true;
                                break;
                            }
                        }
                        if (containsFolder) {
                            // Display error message and exit
                            Toast.makeText(mContext, R.string.folder_upload_not_supported,
                                    Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // Add request to download service
                            mDownloadService.addCopyRequest(filename, mRemoteExplorer.getCurrDir());
                        }
                    } else {
                        FileManagerApp.log(TAG + "mDownloadService is null");
                    }
                }
            }
        }
    }

    /**
     * Handles the back key inside the remote explorer and swallows repeated
     * menu key presses; other keys, and back on the server list, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FileManagerApp.log(TAG + "onKeyDown... ");
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_MENU && event != null && event.getRepeatCount() > 0) {
            return true;
        }

        // deal with back key event while it is in remote explorer,
        // return to the device list when at the root
        if (whetherInFileList && keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves multi-select mode, then climbs one directory; at the root
            // mcUpOneLevel returns false and the server list is shown.
            if (mRemoteExplorer.getMCSelectMode() == 251) {
                // quit multi select mode, back to file explore
                outMultiSelectMode();
            }
            else if (!mRemoteExplorer.mcUpOneLevel()) {
                // We are at the root back to devive list
                showMCServerList();
            }
            ret = true;
        }

        return ret || super.onKeyDown(keyCode, event);
    }

    /**
     * The only item is Home, preselected at index 0; folderViewDialogListener treats index 0 as
     * finish.
     */
    private void showFolderViewDialogForDeviceList() {
        String[] parts = new String[] {
            getString(R.string.home)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_folder);
        builder.setSingleChoiceItems(parts, parts.length - 1, folderViewDialogListener);

        builder.setNeutralButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showFolderViewDialog() {
        String currentDirectory = mRemoteExplorer.getCurPath();

        String[] parts = new String[] {
            getString(R.string.home)
        };

        if (!currentDirectory.equals("mc://")) {
            // strip "mc:/" from current directory URI and split into
            // directories
            parts = currentDirectory.replace("mc:/", "").split("/");
            // replace top level directory's name with "Home" string
            parts[0] = getString(R.string.home);
        }

        // Store currentDirs for onCllick dialog listener to use
        currentDirs = new String[parts.length];
        currentDirs[0] = "mc:/";
        for (int i = 1; i < parts.length; i++) {
            currentDirs[i] = currentDirs[i - 1] + "/" + parts[i];
        }

        // The deepest directory, the last item, is preselected.
        AlertDialog alert = createSingleChoiceDiag(R.string.select_folder, parts, parts.length - 1,
                folderViewDialogListener);

        alert.show();
    }

    /**
     * Dialog item i becomes sort mode 300 + i; for example, item 1 gives 301, the same mode as
     * OPT_MENU_SORT_BY_TYPE.
     */
    private DialogInterface.OnClickListener sortByDialogListener = new
            DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            ((FileManagerApp)getApplication()).setSortMode(item + 300);
            mRemoteExplorer.mcSortFilelist();
            dialog.dismiss();
        }
    };

    /**
     * A title of 0 or less leaves the dialog untitled; showSortMethodDialog relies on this by
     * passing 0. A checkedItem of -1 preselects nothing.
     */
    private AlertDialog createSingleChoiceDiag(int title, CharSequence[] items, int checkedItem,
            DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title > 0) {
            builder.setTitle(title);
        }
        builder.setSingleChoiceItems(items, checkedItem, clickListener);

        builder.setNeutralButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Preselects getSortMode() - 300; for example, mode 302 checks item 2. The resource array must
     * list methods in sort-mode order.
     */
    private void showSortMethodDialog() {
        String[] parts = getResources().getStringArray(R.array.sort_by_method_selector);

        AlertDialog dialog = createSingleChoiceDiag(0, parts, FileManagerApp.getSortMode()
                - 300, sortByDialogListener);
        dialog.show();
    }

    /**
     * Shared by both folder dialogs. Item 0 (Home) finishes the activity; any other item shows
     * loading text 3 and browses to currentDirs[item]. The second argument is the item index
     * shifted past Home, so item 2 passes 1.
     */
    private DialogInterface.OnClickListener folderViewDialogListener = new
            DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            if (item == 0) {
                finish();
            }
            else {
                // Browse deeper
                showLoadingDialog(mProgressDiagIndicator[PROGRESS_DIALOG_LOADING_FILE],
                        PROGRESS_DIALOG_LOADING_FILE);
                mRemoteExplorer.browseTo(currentDirs[item], item - 1);
            }
            dialog.dismiss();
        }
    };

    /**
     * Sums the file sizes and compares the total with the usable space of external storage. A
     * larger total shows an error dialog and returns false; equal space passes. For example, 300
     * MB plus 250 MB against 500 MB usable gives 550 > 500, so false. An empty list totals 0 and
     * passes.
     */
    public boolean checkDownloadSpace(List<ZumoFile> fileList) {
        boolean isSpaceEnough = false;
        File tmpFile = Environment.getExternalStorageDirectory();
        if (tmpFile != null) {
            long usableSpace = tmpFile.getUsableSpace();
            long totalFilesize = 0;
            for (ZumoFile file : fileList) {
                totalFilesize = totalFilesize + file.getFileSize();
            }
            if (totalFilesize > usableSpace) {
                FileManagerApp.log(TAG + "Not enough space for download");
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.error)
                        .setMessage(R.string.no_download_space)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing.
                            }
                        }).create().show();
            }
            else {
                FileManagerApp.log(TAG + "Enough space for download");
                isSpaceEnough = true;
            }
        }
        else {
            // When no storage directory is returned, the result stays false and no dialog is
            // shown.
            FileManagerApp.log(TAG + "Failed to get storage path for download.");
        }
        return isSpaceEnough;
    }

    /**
     * Wraps a single file in a list so the same size check and error dialog apply.
     */
    public boolean checkDownloadSpace(ZumoFile file) {
        ArrayList<ZumoFile> tmpFileList = new ArrayList<ZumoFile>();
        tmpFileList.add(file);
        return checkDownloadSpace(tmpFileList);
    }

    /**
     * Requires a bound service and enough space. The list must be non-empty, because its first
     * file decides mDestDir for the whole request.
     */
    private void downloadFiles(List<ZumoFile> fileList) {
        FileManagerApp.log(TAG + " MotoConnect Multiselect downloadFiles");
        if (mDownloadService != null && checkDownloadSpace(fileList)) {
            ZumoFile file = fileList.get(0);
            // Get download destination directory
            mDestDir = mDownloadService.getDownloadDestDir(file);

            // Start download files
            mDownloadService.addDownloadRequest(fileList);
        } else {
            FileManagerApp.log(TAG + "mDownloadService is null");
        }
    }

    /**
     * Builds the upload-source choices and keeps mUploadAction in the same order through index.
     * With eMMC enabled the items are internal storage then SD card, at actions 0 and 1; without
     * it only the SD card is listed, at action 0.
     */
    private void showUploadFolderViewDialog() {
        ArrayList<String> uploadLocations = new ArrayList<String>();

        int index = 0;
        if (FileManagerApp.getEMMCEnabled()) {
            uploadLocations.add(getString(R.string.internal_phone_storage));
            mUploadAction[index] = "com.mot.FileManagerIntents.ACTION_MCUPLOADFROMEMMC";
            index++;
        }
        uploadLocations.add(getString(R.string.sd_card));
        mUploadAction[index] = "com.mot.FileManagerIntents.ACTION_MCUPLOADFROMSDCARD";

        String[] items = new String[uploadLocations.size()];
        for (int j = 0; j < uploadLocations.size(); j++) {
            items[j] = uploadLocations.get(j);
        }

        // Nothing is preselected; choosing an item starts the upload browser at once.
        AlertDialog alert = createSingleChoiceDiag(R.string.upload_dialog_title, items, -1,
                uploadFolderViewDialogListener);
        alert.show();
    }
    
    /**
     * Local copies of the launch and paste modes; onResume writes them back to FileManagerApp.
     */
    public void setLocalLaunchMode(int launchMode) {
        mLocalLaunchMode = launchMode;
    }
    
    public int getLocalLaunchMode() {
        return mLocalLaunchMode;
    }
    
    public void setLocalPasteMode(int inPasteMode) {
        mLocalPasteMode = inPasteMode;
    }
    
    public int getLocalPasteMode() {
        return mLocalPasteMode;
    }
    
    /**
     * Shows the panel before switching the explorer into multi-select, so the buttons are visible
     * once selections start.
     */
    private void setMultiSelectMode() {
        mMultiSelectedPanel.setVisibility(View.VISIBLE);
        mRemoteExplorer.setMCExploreMultiSelectMode();
    }

    /**
     * Hides the panel and returns the explorer to normal mode; used by cancel, download and the
     * back key.
     */
    private void outMultiSelectMode() {
        mMultiSelectedPanel.setVisibility(View.GONE);
        mRemoteExplorer.outMCExploreMultiSelectMode();
    }

    /**
     * Download is enabled only when at least one file is selected; cancel is always enabled.
     */
    void updateMCMultiPanel() {
        if (mRemoteExplorer.isSomeMCFileSelected()) {
            mMultiSelectedPanel.findViewById(R.id.button_rem_multi_download).setEnabled(true);
            mMultiSelectedPanel.findViewById(R.id.button_rem_multi_cancel).setEnabled(true);
        } else {
            mMultiSelectedPanel.findViewById(R.id.button_rem_multi_download).setEnabled(false);
            mMultiSelectedPanel.findViewById(R.id.button_rem_multi_cancel).setEnabled(true);
        }
    }

    /**
     * Writes into this activity's private preferences with apply, which saves in the background,
     * then rebuilds the server list to reflect the entry.
     */
    public void setMotoConnectPreferences(String key, String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        mRemoteDevice.updateServerList();
    }

    /**
     * Looks the argument up as a key among all stored entries and returns null when absent; the
     * stored value must be a String for the cast.
     */
    public String getPrefValueWithKey(String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        Map<String, ?> mServerMap = preferences.getAll();
        return (String)mServerMap.get(value);
    }

    /**
     * Returns the first key containing the given text. getAll's map has no fixed order, so with
     * several matches any one of them may come back. It returns null when none match.
     */
    public String getPrefKeyWithPrefInfo(String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String, String> mServerMap = (Map<String, String>)preferences.getAll();

        for (Map.Entry<String, String> e : mServerMap.entrySet()) {
            String uri = e.getKey().toString();
            if (uri.contains(value)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * Same search as getPrefKeyWithPrefInfo but over the stored values, returning the first value
     * containing the text, or null.
     */
    public String getPrefValueWithPrefInfo(String value) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        @SuppressWarnings("unchecked")
        Map<String, String> mServerMap = (Map<String, String>)preferences.getAll();

        for (Map.Entry<String, String> e : mServerMap.entrySet()) {
            String host = e.getValue().toString();
            if (host.contains(value)) {
                return host;
            }
        }
        return null;
    }
}
