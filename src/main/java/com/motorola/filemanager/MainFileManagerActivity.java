/*
 * Hosts the file browser: onCreate picks a one-pane or two-pane UIControllerBase by screen size,
 * and the menu, key, new-intent and configuration callbacks go to that controller. The activity
 * also keeps the browse state that fragments read and write, such as the current and previous
 * directory, the paste list and mode, the view and storage mode, and the page flags.
 * onSaveInstanceState and restoreState carry that state across recreation. Copy and move requests
 * go through startTransfer to a bound FileTransferServer, queued until onServiceConnected replays
 * them, and the server's messages come back through mMainHandler to the controller. Dialogs are
 * wrapped in fragments and committed through commitSafely, which switches to state-loss commits
 * while the activity is paused.
 */
package com.motorola.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.view.ActionMode;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.filetransfer.FileTransferDialogFragment;
import com.motorola.filemanager.filetransfer.service.FileTransferServer;
import com.motorola.filemanager.filetransfer.service.MultiDelayedMsg;
import com.motorola.filemanager.local.ZipDialog;
import com.motorola.filemanager.motoconnect.MotoConnectManager;
import com.motorola.filemanager.ui.ActionModeHandler;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.uicontrollers.UIControllerBase;
import com.motorola.filemanager.uicontrollers.UIControllerOnePane;
import com.motorola.filemanager.uicontrollers.UIControllerTwoPane;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.filemanager.utils.MimeTypeUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The single host activity. It picks the one-pane or two-pane UI controller, forwards the menu,
 * key, intent and configuration callbacks to it, holds the browse state the fragments share, shows
 * the dialogs and hands copy and move requests to FileTransferServer.
 */
public class MainFileManagerActivity extends Activity implements View.OnDragListener {

    /**
     * Fragment tag of the plain dialogs added by showDialog(Dialog); the transfer dialog has its
     * own tag, so the two kinds never replace each other.
     */
    private static final String DIALOG_TAG = "FILEMANAGER_DIALOG";
    private static final String TRANSFER_DIALOG_TAG = "FILETRANSFER_DIALOG";

    /**
     * Actions of the show-transfer-dialog intent handled in onCreate and onNewIntent, and of the
     * broadcast that mTransferFinishedReceiver listens for.
     */
    private static final String ACTION_SHOW_TRANSFER_DIALOG = "com.mot.FileManagerIntents.ACTION_SHOW_TRANSFER_DIALOG";
    private static final String ACTION_TRANSFER_FINISHED = "com.mot.FileManagerIntents.ACTION_TRANSFERFINISHED";

    // Saved-state keys
    private static final String KEY_CURR_DIR = "MFM_CURR_DIR";
    private static final String KEY_PREV_DIR = "MFM_PREV_DIR";
    private static final String KEY_PASTE_MODE = "MFM_PASTE_MODE";
    private static final String KEY_PASTE_FILES = "MFM_PASTE_FILES";
    private static final String KEY_BROWSE_MODE = "MFM_BROWSE_MODE";
    private static final String KEY_VIEW_MODE = "MFM_VIEW_MODE";
    private static final String KEY_VIEW_MODE_BEFORE_DOCK = "MFM_VIEW_MODE_BEFORE_DOCK";
    private static final String KEY_HOME_PAGE = "MFM_HOME_PAGE";
    private static final String KEY_HOME_GROUP = "MFM_HOME_GROUP";
    private static final String KEY_REMOTE_PAGE = "MFM_REMOTE_PAGE";
    private static final String KEY_SETTINGS_PAGE = "MFM_SETTINGS_PAGE";
    private static final String KEY_STORAGE_TYPE = "MFM_STORAGE_TYPE";
    private static final String KEY_USB_INDEX = "MFM_USB_INDEX";

    // The running activity, for the static paste-button calls of the MotoConnect screens
    private static WeakReference<MainFileManagerActivity> sCurrentActivity = null;

    /** Row height measured by the fragment that started a drag; -1 while unmeasured. */
    public int mDragItemHeight = -1;

    /**
     * The Application, cast once in onCreate; storage paths, availability checks, recent files and
     * the stored view mode all come from it.
     */
    private FileManagerApp mFileManagerApp = null;
    /**
     * Replaced in onConfigurationChanged when the pane count changes; every delegation below reads
     * the field anew, so callers reach the current controller.
     */
    private UIControllerBase mUIController = null;
    private boolean mIsTwoPane = false;

    // browse state
    private File mCurrDir = null;
    /**
     * Set by setCurrDir to the directory being left; restorePrevDir returns to it.
     */
    private File mPrevDir = null;
    /**
     * Mirrored into FileManagerApp by setPasteMode, so the app's static readers see the same
     * value; 350 is both the start value and the restore default.
     */
    private int mPasteMode = 350;
    /**
     * Paths chosen for paste or drag, null when none; isSelectedFile, isChildOfSelected and
     * isInSelectedItemDirectory all read it.
     */
    private ArrayList<String> mPasteFiles = null;
    /**
     * 250 browse or 251 pick for the caller; chosen once in onCreate from the intent action and
     * mirrored into FileManagerApp.
     */
    private int mLaunchMode = 250;
    private int mBrowseMode = 1;
    /**
     * 1 list, 2 grid, 3 column; checked by onCreate and setViewMode against the pane count.
     */
    private int mViewMode = 1;
    private int mViewModeBeforeDock = 1;
    private boolean mIsHomePage = false;
    private int mHomePageGroupId = 0;
    private boolean mIsRemoteDevicePage = false;
    private boolean mIsSettingsPage = false;
    /**
     * The show-hidden setting the lists were built with, compared by isHiddenViewChanged with the
     * stored one.
     */
    private boolean mIsHidden = false;
    /**
     * Storage type and USB slot of the browsed storage, as set by setPhoneStoragePath and saved
     * with the instance state.
     */
    private int mStorageType = 0;
    private int mUsbIndex = -1;
    /**
     * Zip file asked for by a listing, held for the controller and fragments through the getter.
     */
    private File mRequestedZipFile = null;
    /**
     * One-shot flag: the next openFile call consumes it.
     */
    private boolean mIsViewZip = false;
    /**
     * Whether a search came from this activity; isGlobalSearchBehind returns the negation.
     */
    private boolean mIsLocalSearch = false;
    /**
     * True between onPause and onResume; makes commitSafely use a state-loss commit and turns
     * transfer errors into notifications.
     */
    private boolean mIsActivityPaused = false;
    /**
     * Set from DRAG_STARTED to the first DRAG_ENDED of a drag; read by fragments through
     * getIsDragMode.
     */
    private boolean mIsDragMode = false;
    /**
     * Set by the dropping fragment through setIsDropSuccess; decides what DRAG_ENDED does.
     */
    private boolean mIsDropSuccess = false;

    /**
     * The current multi-select action mode, null when none; clearActionMode finishes it.
     */
    private ActionMode mActionMode = null;
    private ActionModeHandler mActionModeHandler = null;

    // file transfer
    private FileTransferServer mFileTransferServer = null;
    /**
     * Result of bindService; guards unbindService in onDestroy and keeps startTransfer from
     * binding twice.
     */
    private boolean mIsTransferServiceBound = false;
    /**
     * The one transfer dialog on screen; replaced by showFileTransferDialog and cleared by a
     * paused dismiss or clearFileTransferDialogReference.
     */
    private FileTransferDialogFragment mFileTransferDialog = null;
    /**
     * Copies and moves asked for before onServiceConnected; replayed there in request order.
     */
    private final ArrayList<PendingTransfer> mPendingTransfers = new ArrayList<PendingTransfer>();
    /**
     * A type 1 show-transfer-dialog intent that came before the service connected; only the latest
     * one is kept.
     */
    private Intent mPendingTransferIntent = null;
    /**
     * Lets onDestroy unregister the receivers only when registerReceivers ran.
     */
    private boolean mReceiversRegistered = false;

    /** A copy (paste reason 1) or move (2) asked for before the service was connected. */
    private static class PendingTransfer {
        /**
         * 1 copy, 2 move, as startTransfer reads it.
         */
        int reason;
        ArrayList<String> src;
        String dest;
    }

    /**
     * Main-thread handler given to FileTransferServer. Its progress (107), error (105) and dismiss
     * (106) messages, and 102, go to the controller.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other codes are dropped; the four listed go to whichever controller is current when
            // the message is delivered, which may differ from the one present when it was posted.
            switch (msg.what) {
                case 102:
                case 105:
                case 106:
                case 107:
                    if (mUIController != null) {
                        mUIController.handleMessage(msg);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bridges the bound FileTransferServer: on connect it hooks up the handler and replays what
     * waited, on disconnect it forgets the server.
     */
    private final ServiceConnection mTransferConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FileManagerApp.log("MainFileManagerActivity: FileTransferServer connected", false);
            // The binder is cast to the service's LocalBinder, so the service object is reached
            // directly in this process.
            mFileTransferServer = ((FileTransferServer.LocalBinder) service).getService();
            // From here on the server posts its progress, error and dismiss messages to
            // mMainHandler.
            mFileTransferServer.setMainActivityHandler(mMainHandler);
            // Copied and cleared before the replay: startTransfer now sees a connected server and
            // never queues again, and the list is not changed while it is iterated.
            ArrayList<PendingTransfer> pending = new ArrayList<PendingTransfer>(mPendingTransfers);
            mPendingTransfers.clear();
            for (PendingTransfer p : pending) {
                startTransfer(p.reason, p.src, p.dest);
            }
            // The waiting intent is taken out of the field first so the handler cannot see it
            // again.
            if (mPendingTransferIntent != null) {
                Intent intent = mPendingTransferIntent;
                mPendingTransferIntent = null;
                handleTransferDialogIntent(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later requests queue again in startTransfer; mIsTransferServiceBound stays true, so
            // no new bind is made and they wait for the next onServiceConnected.
            mFileTransferServer = null;
        }
    };

    /**
     * A finished transfer lets the controller refresh the lists it shows.
     */
    private final BroadcastReceiver mTransferFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileManagerApp.log("MainFileManagerActivity: transfer finished", false);
            if (mUIController != null) {
                mUIController.handleActionTransferFinished(intent);
            }
        }
    };

    private final BroadcastReceiver mMountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action other than MEDIA_MOUNTED, i.e. unmounted or bad removal, counts as a
            // removal.
            boolean isMount = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
            Uri data = intent.getData();
            // The broadcast's file: Uri gives the mount path; without data the path stays null and
            // only the existence test applies.
            String path = (data != null) ? data.getPath() : null;
            FileManagerApp.log("MainFileManagerActivity: " + intent.getAction() + " " + path, false);
            // The shown storage is gone (or there was none): the controller reopens the first
            // storage.
            boolean storageGone = (mCurrDir == null) || !mCurrDir.exists()
                    || (!isMount && path != null && mCurrDir.getAbsolutePath().startsWith(path));
            // The controller is told about every mount change; storageGone says whether the shown
            // folder must be left.
            if (mUIController != null) {
                mUIController.refreshAfterMountUnmount(null, storageGone);
            }
            // The options menu is prepared again so it matches the new set of storages.
            invalidateOptionsMenu();
        }
    };

    // ---------------------------------------------------------------------------------------
    // life cycle
    // ---------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the whole screen: state, controller, receivers and the transfer service, then
        // acts on the launching intent.
        super.onCreate(savedInstanceState);
        // Files are handed to other apps as file:// Uris (open, share, print); a blank VM policy
        // lets them through.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Taken before anything else, as the view mode, storage paths and availability checks
        // below need it.
        mFileManagerApp = (FileManagerApp) getApplication();
        // Set before the controller builds any fragment, so the static paste-button calls already
        // find this instance.
        sCurrentActivity = new WeakReference<MainFileManagerActivity>(this);
        Intent intent = getIntent();
        // GET_CONTENT gives pick mode 251, where openFile returns the file instead of viewing it;
        // every other action gives 250.
        setLaunchMode(Intent.ACTION_GET_CONTENT.equals(intent.getAction()) ? 251 : 250);
        mIsHidden = FileManagerApp.getHiddenViewEnabled(this);
        // The pane count decides which controller is built and which view modes are allowed.
        mIsTwoPane = isLargeScreen(getResources().getConfiguration());
        mViewMode = mFileManagerApp.getUserSelectedViewMode();
        // A stored column view (3) has no place on a one-pane screen, and values outside 1 to 3
        // are reset to list view (1), the same rule setViewMode enforces with an exception.
        if (mViewMode < 1 || mViewMode > 3 || (mViewMode == 3 && !mIsTwoPane)) {
            mViewMode = 1;
        }
        // Saved state wins over the stored preference; restoreState keeps the checked view mode
        // only as a default.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        // The third argument tells the controller it is rebuilding over fragments restored by the
        // framework.
        if (mIsTwoPane) {
            mUIController = new UIControllerTwoPane(this, mFileManagerApp, savedInstanceState != null);
        } else {
            mUIController = new UIControllerOnePane(this, mFileManagerApp, savedInstanceState != null);
        }
        mUIController.setContentView();
        mUIController.initActionBar();

        // Receivers are registered before binding so a mount or finished-transfer broadcast is not
        // missed while the service starts.
        registerReceivers();
        // Bound at once so the server is usually connected before the first paste; earlier
        // requests wait in mPendingTransfers.
        mIsTransferServiceBound = bindService(new Intent(this, FileTransferServer.class),
                mTransferConnection, Context.BIND_AUTO_CREATE);

        // Type 2 (open the destination) was done by the controller's setContentView.
        if (ACTION_SHOW_TRANSFER_DIALOG.equals(intent.getAction())
                && !mUIController.isFileTransferResultIntent(intent)) {
            // Progress and error dialogs are shown here; a progress request may wait for the
            // service in mPendingTransferIntent.
            handleTransferDialogIntent(intent);
        }
        // MotoConnect opens its download folder, or the storage to pick upload files from (the
        // paste sends them, see copyFiles).
        if ("com.mot.FileManagerIntents.ACTION_MCOPENDIRECTORY".equals(intent.getAction())) {
            // A missing dest_directory extra is passed on as null to the controller.
            mUIController.openRequestFolder(intent.getStringExtra("dest_directory"), false, null);
        } else if ("com.mot.FileManagerIntents.ACTION_MCUPLOADFROMEMMC".equals(intent.getAction())
                && mFileManagerApp.getIntMemoryAvail()) {
            // The upload actions open a storage only when it is available; otherwise nothing more
            // is done here.
            mUIController.openRequestFolder(mFileManagerApp.SD_CARD_DIR, false, null);
        } else if ("com.mot.FileManagerIntents.ACTION_MCUPLOADFROMSDCARD".equals(intent.getAction())
                && mFileManagerApp.getSDCardAvail()) {
            mUIController.openRequestFolder(mFileManagerApp.SD_CARD_EXT_DIR, false, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the MC_UPLOAD_DIR check in copyFiles, see
        // the new intent instead of the launching one.
        setIntent(intent);
        String action = intent.getAction();
        FileManagerApp.log("MainFileManagerActivity: onNewIntent " + action, false);
        // Only search, view and show-transfer-dialog intents are acted on; any other action is
        // just logged.
        if (Intent.ACTION_SEARCH.equals(action)) {
            mUIController.handleActionSearch(intent);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            mUIController.handleActionView(intent);
        } else if (ACTION_SHOW_TRANSFER_DIALOG.equals(action)) {
            handleTransferDialogIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From now on commits are normal again and transfer errors show as dialogs.
        mIsActivityPaused = false;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause so commits made during the pause callbacks already take the
        // state-loss path.
        mIsActivityPaused = true;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only paths are saved; null directories are left out and come back as null in
        // restoreState.
        super.onSaveInstanceState(outState);
        if (mCurrDir != null) {
            outState.putString(KEY_CURR_DIR, mCurrDir.getAbsolutePath());
        }
        if (mPrevDir != null) {
            outState.putString(KEY_PREV_DIR, mPrevDir.getAbsolutePath());
        }
        outState.putInt(KEY_PASTE_MODE, mPasteMode);
        // A null paste list is stored as null and restored as null.
        outState.putStringArrayList(KEY_PASTE_FILES, mPasteFiles);
        outState.putInt(KEY_BROWSE_MODE, mBrowseMode);
        outState.putInt(KEY_VIEW_MODE, mViewMode);
        outState.putInt(KEY_VIEW_MODE_BEFORE_DOCK, mViewModeBeforeDock);
        outState.putBoolean(KEY_HOME_PAGE, mIsHomePage);
        outState.putInt(KEY_HOME_GROUP, mHomePageGroupId);
        outState.putBoolean(KEY_REMOTE_PAGE, mIsRemoteDevicePage);
        outState.putBoolean(KEY_SETTINGS_PAGE, mIsSettingsPage);
        outState.putInt(KEY_STORAGE_TYPE, mStorageType);
        outState.putInt(KEY_USB_INDEX, mUsbIndex);
    }

    /**
     * Called from onCreate before the controller exists; the defaults repeat the field start
     * values, except the view mode, which falls back to the value already checked in onCreate.
     */
    private void restoreState(Bundle state) {
        String dir = state.getString(KEY_CURR_DIR);
        mCurrDir = (dir != null) ? new File(dir) : null;
        dir = state.getString(KEY_PREV_DIR);
        mPrevDir = (dir != null) ? new File(dir) : null;
        // Goes through setPasteMode so FileManagerApp's static copy matches the restored value.
        setPasteMode(state.getInt(KEY_PASTE_MODE, 350));
        mPasteFiles = state.getStringArrayList(KEY_PASTE_FILES);
        mBrowseMode = state.getInt(KEY_BROWSE_MODE, 1);
        mViewMode = state.getInt(KEY_VIEW_MODE, mViewMode);
        mViewModeBeforeDock = state.getInt(KEY_VIEW_MODE_BEFORE_DOCK, 1);
        mIsHomePage = state.getBoolean(KEY_HOME_PAGE, false);
        mHomePageGroupId = state.getInt(KEY_HOME_GROUP, 0);
        mIsRemoteDevicePage = state.getBoolean(KEY_REMOTE_PAGE, false);
        mIsSettingsPage = state.getBoolean(KEY_SETTINGS_PAGE, false);
        mStorageType = state.getInt(KEY_STORAGE_TYPE, 0);
        mUsbIndex = state.getInt(KEY_USB_INDEX, -1);
    }

    @Override
    protected void onDestroy() {
        // Guarded because unregistering a receiver that was never registered throws.
        if (mReceiversRegistered) {
            unregisterReceiver(mTransferFinishedReceiver);
            unregisterReceiver(mMountReceiver);
            mReceiversRegistered = false;
        }
        if (mFileTransferServer != null) {
            // Detached before unbinding so the server keeps no handler that posts into this
            // destroyed activity.
            mFileTransferServer.setMainActivityHandler(null);
            mFileTransferServer = null;
        }
        if (mIsTransferServiceBound) {
            unbindService(mTransferConnection);
            mIsTransferServiceBound = false;
        }
        // Only on a real finish, not on a recreation, is the controller told to discard the
        // previewed zip file.
        if (isFinishing() && mUIController != null) {
            mUIController.discardPreviewedZipFile();
        }
        // Cleared only when it still points here, since a newer instance may already have replaced
        // it.
        if (sCurrentActivity != null && sCurrentActivity.get() == this) {
            sCurrentActivity = null;
        }
        super.onDestroy();
    }

    private void registerReceivers() {
        // The transfer filter matches the app's own finished broadcast; the mount filter matches
        // three media actions.
        IntentFilter transferFilter = new IntentFilter(ACTION_TRANSFER_FINISHED);
        IntentFilter mountFilter = new IntentFilter();
        mountFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mountFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: Uri, so without this scheme the filter would match none
        // of them.
        mountFilter.addDataScheme("file");
        // The exported flag exists from Android 13 on; older releases take the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Both come from this app or from the system.
            registerReceiver(mTransferFinishedReceiver, transferFilter, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(mMountReceiver, mountFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mTransferFinishedReceiver, transferFilter);
            registerReceiver(mMountReceiver, mountFilter);
        }
        // Lets onDestroy know the receivers need unregistering.
        mReceiversRegistered = true;
    }

    /**
     * Tablet-sized screens get the two-pane UI.
     */
    private static boolean isLargeScreen(Configuration config) {
        // Either test suffices: a smallest width of 600dp, or a large or xlarge size bucket. E.g.
        // a 360dp phone in the normal bucket gives false; an 800dp tablet gives true.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return config.smallestScreenWidthDp >= 600
                || size == Configuration.SCREENLAYOUT_SIZE_LARGE
                || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration decides the pane count again.
        boolean twoPane = isLargeScreen(newConfig);
        // Only a change of the pane count builds a new controller; a rotation within the same
        // class only passes the orientation on.
        if (twoPane != mIsTwoPane) {
            // The other controller reads the old panes, sets its own layout and rebuilds them.
            FileManagerApp.log("MainFileManagerActivity: switching to " + (twoPane ? "two" : "one")
                    + " pane UI", false);
            mIsTwoPane = twoPane;
            if (twoPane) {
                // true: the new controller is built over fragments already present.
                mUIController = new UIControllerTwoPane(this, mFileManagerApp, true);
            } else {
                mUIController = new UIControllerOnePane(this, mFileManagerApp, true);
            }
            mUIController.switchforWebTop(newConfig);
            // Once the new layout is in place, fragments whose containers vanished are removed, so
            // none stays added without a view.
            removeFragmentsWithoutContainer();
            invalidateOptionsMenu();
        } else {
            // Same controller, new orientation; it adapts its panes itself.
            mUIController.setConfig(newConfig.orientation);
        }
    }

    /**
     * After a layout switch, fragments of containers the new layout lacks are removed.
     */
    private void removeFragmentsWithoutContainer() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        boolean removed = false;
        // The pane containers of both layouts, including the settings container that
        // setSettingsPage paints.
        int[] containers = { R.id.map, R.id.content1, R.id.content2, 2131624061 };
        for (int id : containers) {
            Fragment fragment = fm.findFragmentById(id);
            // A fragment is removed only if its container id is no longer a view of the current
            // layout.
            if (fragment != null && findViewById(id) == null) {
                ft.remove(fragment);
                removed = true;
            }
        }
        // All removals share one transaction, committed only when there is something to remove.
        if (removed) {
            commitSafely(ft);
        }
    }

    // ---------------------------------------------------------------------------------------
    // menu and keys
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The full menu is inflated once; the controller hides what does not apply in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The controller's answer is the result, so it can also keep the menu from showing.
        return mUIController.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the controller does not handle fall through to the framework.
        if (mUIController.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys follow the same pattern: the controller first, then the default handling.
        if (mUIController.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mUIController.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mUIController.onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    // ---------------------------------------------------------------------------------------
    // drag and drop on the pane containers
    // ---------------------------------------------------------------------------------------

    /**
     * Keeps the activity's drag state and passes the event on to the fragment of the container.
     * A drag that ends without a drop drops the paste list it set up.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // A new drag clears the drop flag, which the dropping fragment sets through
                // setIsDropSuccess.
                mIsDragMode = true;
                mIsDropSuccess = false;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // DRAG_ENDED reaches every container that took the drag; mIsDragMode lets only the
                // first one act.
                if (mIsDragMode) {
                    mIsDragMode = false;
                    // A successful drop ends the selection's action mode; without a drop, the list
                    // is only dropped while paste mode is still 350.
                    if (mIsDropSuccess) {
                        clearActionMode();
                    } else if (mPasteMode == 350) {
                        setPasteFiles(null);
                    }
                }
                break;
            default:
                break;
        }
        boolean result = false;
        // The container's id finds its fragment; only a BaseFileManagerFragment gets the event.
        Fragment fragment = getFragmentManager().findFragmentById(v.getId());
        if (fragment instanceof BaseFileManagerFragment) {
            result = ((BaseFileManagerFragment) fragment).onDrag(v, event);
        }
        // the container keeps receiving the events of this drag
        return (event.getAction() == DragEvent.ACTION_DRAG_STARTED) || result;
    }

    public boolean getIsDragMode() {
        return mIsDragMode;
    }

    public void setIsDropSuccess(boolean isDropSuccess) {
        mIsDropSuccess = isDropSuccess;
    }

    // ---------------------------------------------------------------------------------------
    // browse state
    // ---------------------------------------------------------------------------------------

    public File getCurrDir() {
        return mCurrDir;
    }

    /**
     * The directory being left is kept for restorePrevDir.
     */
    public void setCurrDir(File dir) {
        // Setting the same directory again keeps the older previous one; e.g. /a, then /b, then /b
        // again leaves mPrevDir at /a.
        if (mCurrDir != null && !mCurrDir.equals(dir)) {
            mPrevDir = mCurrDir;
        }
        mCurrDir = dir;
    }

    public File getPrevBrowseDir() {
        return mPrevDir;
    }

    public void restorePrevDir() {
        // mPrevDir is left as it is, so a second call returns to the same place.
        if (mPrevDir != null) {
            mCurrDir = mPrevDir;
        }
    }

    public int getPasteMode() {
        return mPasteMode;
    }

    public void setPasteMode(int pasteMode) {
        // Mirrored into FileManagerApp for the static paste-mode readers.
        mPasteMode = pasteMode;
        FileManagerApp.setPasteMode(pasteMode);
    }

    public ArrayList<String> getPasteFiles() {
        return mPasteFiles;
    }

    public void setPasteFiles(ArrayList<String> pasteFiles) {
        mPasteFiles = pasteFiles;
    }

    private static String stripSeparator(String path) {
        // Only one trailing slash is removed and "/" itself is kept; e.g. "/a/b/" becomes "/a/b".
        if (path != null && path.length() > 1 && path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The path is one of the paste files; folders may carry a trailing "/".
     */
    public boolean isSelectedFile(String path) {
        if (path == null || mPasteFiles == null) {
            return false;
        }
        // Both sides are stripped, so "/a/b/" and "/a/b" match.
        String target = stripSeparator(path);
        for (String file : mPasteFiles) {
            // Null entries in the paste list are skipped.
            if (file != null && target.equals(stripSeparator(file))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The path is a selected folder or lies inside one; nothing may be pasted there.
     */
    public boolean isChildOfSelected(String path) {
        if (path == null || mPasteFiles == null) {
            return false;
        }
        String target = stripSeparator(path);
        for (String file : mPasteFiles) {
            if (file == null) {
                continue;
            }
            String selected = stripSeparator(file);
            // The "/" suffix stops prefix matches between siblings: with /a/b selected, /a/b/c
            // matches but /a/bc does not.
            if (target.equals(selected) || target.startsWith(selected + "/")) {
                // A selected plain file has no inside, so only a selection that is a directory on
                // disk now blocks the path.
                if (new File(selected).isDirectory()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The directory holds the paste files.
     */
    public boolean isInSelectedItemDirectory(String dirPath) {
        if (dirPath == null || mPasteFiles == null) {
            return false;
        }
        String dir = stripSeparator(dirPath);
        for (String file : mPasteFiles) {
            if (file != null) {
                // The slash is stripped first so a folder's parent is the folder that holds it;
                // e.g. "/a/b/" gives "/a".
                String parent = new File(stripSeparator(file)).getParent();
                // E.g. dirPath "/a/" with /a/x in the paste list gives true.
                if (dir.equals(parent)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 250 browse, 251 pick a file for the caller (GET_CONTENT).
     */
    public int getLaunchMode() {
        return mLaunchMode;
    }

    private void setLaunchMode(int launchMode) {
        // Mirrored into FileManagerApp as with the paste mode.
        mLaunchMode = launchMode;
        FileManagerApp.setLaunchMode(launchMode);
    }

    public int getBrowseMode() {
        return mBrowseMode;
    }

    public void setBrowseMode(int browseMode) {
        // Kept and saved here; the controller and fragments give its values meaning.
        mBrowseMode = browseMode;
    }

    public int getViewMode() {
        return mViewMode;
    }

    /**
     * 1 list, 2 grid, 3 column; column view exists only in the two-pane UI. Other values are
     * refused with IllegalArgumentException.
     */
    public void setViewMode(int viewMode) {
        // Unlike onCreate, which falls back to list view, a bad value here throws instead of being
        // replaced.
        if (viewMode < 1 || viewMode > 3 || (viewMode == 3 && !mIsTwoPane)) {
            throw new IllegalArgumentException("view mode " + viewMode + " not available");
        }
        mViewMode = viewMode;
    }

    public int getViewModeBeforeDock() {
        return mViewModeBeforeDock;
    }

    public void setViewModeBeforeDock(int viewMode) {
        mViewModeBeforeDock = viewMode;
    }

    public boolean isHomePage() {
        return mIsHomePage;
    }

    /**
     * Plain flags for the controller and fragments; each is saved with the instance state.
     */
    public void setHomePage(boolean isHomePage) {
        mIsHomePage = isHomePage;
    }

    public int getHomePageGroupId() {
        return mHomePageGroupId;
    }

    public void setHomePageGroupId(int groupId) {
        mHomePageGroupId = groupId;
    }

    /**
     * The fixed home page entries: the mounted storages (internal, SD card, USB disks), remote
     * files, the carrier entries where the carrier resource enables them and, in the one-pane UI
     * (where shortcuts and recent files are not groups of their own), the shortcut and
     * recent-file entries. Built anew on each call, as storages come and go.
     */
    public List<IconifiedText> getHomePageItems() {
        List<IconifiedText> items = new ArrayList<IconifiedText>();
        // Device names are the ones the action bar title uses (UIControllerBase).
        if (mFileManagerApp.getIntMemoryAvail()) {
            // Each availability check rereads the storage volumes, so a card pulled a moment ago
            // is left out.
            items.add(IconifiedText.buildHomePageItems(this, 0, 0, getString(2131361797),
                    mFileManagerApp.getDeviceStorageVolumePath(0, -1)));
        }
        if (mFileManagerApp.getSDCardAvail()) {
            items.add(IconifiedText.buildHomePageItems(this, 1, 0, getString(2131361798),
                    mFileManagerApp.getDeviceStorageVolumePath(1, -1)));
        }
        // USB items are named by slot number from 1, the form getUSBIndex parses back with
        // isStorageName true; e.g. slot 0 gets the name followed by " 1".
        for (int i = 0; i < 8; i++) {
            if (mFileManagerApp.isUsbDiskMounted(i)) {
                items.add(IconifiedText.buildHomePageItems(this, 2, 0,
                        getString(2131361800) + " " + (i + 1),
                        mFileManagerApp.getDeviceStorageVolumePath(2, i)));
            }
        }
        // Remote files is always listed, with an empty path.
        items.add(IconifiedText.buildHomePageItems(this, 3, 0, getString(R.string.remote_files), ""));
        // The two carrier entries are added together, only when the boolean resource is true.
        if (getResources().getBoolean(R.bool.config_protectedcontent_attdrmContent_flexVersion)) {
            items.add(IconifiedText.buildHomePageItems(this, 4, 0, getString(R.string.protected_content), ""));
            items.add(IconifiedText.buildHomePageItems(this, 5, 0, getString(R.string.vmmfm), ""));
        }
        // The two-pane UI shows shortcuts and recent files elsewhere, so they are left out there.
        if (!mIsTwoPane) {
            items.add(IconifiedText.buildHomePageItems(this, 6, 0, getString(R.string.shortcuts), ""));
            items.add(IconifiedText.buildHomePageItems(this, 7, 0, getString(R.string.recentfile), ""));
        }
        return items;
    }

    public boolean isRemoteDevicePage() {
        return mIsRemoteDevicePage;
    }

    public void setRemoteDevicePage(boolean isRemoteDevicePage) {
        mIsRemoteDevicePage = isRemoteDevicePage;
    }

    public boolean isSettingsPage() {
        return mIsSettingsPage;
    }

    public void setSettingsPage(boolean isSettingsPage) {
        mIsSettingsPage = isSettingsPage;
        // The two-pane settings container lies over both panes: opaque only while it is used.
        View settings = findViewById(2131624061);
        // findViewById gives null when the current layout lacks the container; only the flag
        // changes then.
        if (settings != null) {
            settings.setBackgroundColor(isSettingsPage ? Color.WHITE : Color.TRANSPARENT);
        }
    }

    /**
     * The "show hidden files" setting differs from the value the lists were built with.
     */
    public boolean isHiddenViewChanged(Context context) {
        // Read fresh from the settings preferences each call; setIsHidden then records the new
        // value as the one in use.
        return mIsHidden != FileManagerApp.getHiddenViewEnabled(context);
    }

    public void setIsHidden(Context context) {
        mIsHidden = FileManagerApp.getHiddenViewEnabled(context);
    }

    /**
     * The storage of the current directory is not there (unmounted).
     */
    public boolean isStorageMissing() {
        // A null current directory counts as missing too.
        return mCurrDir == null || !mCurrDir.exists();
    }

    /**
     * storageType 0 internal, 1 SD card, 2 USB disk usbIndex.
     */
    public void setPhoneStoragePath(int storageType, int usbIndex) {
        // Saved with the instance state; getStorageMediumMode returns the type.
        mStorageType = storageType;
        mUsbIndex = usbIndex;
    }

    /**
     * The storage medium being browsed, compared at a drop to choose move (same) or copy: the
     * storage type, or 3 while browsing a remote device (no storage type is set for those).
     */
    public int getStorageMediumMode() {
        // Checked before the storage type, so a remote folder gives 3 whatever mStorageType holds;
        // e.g. /storage/rfs/x gives 3, a local folder with type 1 gives 1.
        if (mCurrDir != null && mCurrDir.getAbsolutePath().startsWith("/storage/rfs")) {
            return 3;
        }
        return mStorageType;
    }

    public void setRequestedZipFile(File zipFile) {
        mRequestedZipFile = zipFile;
    }

    public File getRequestedZipFile() {
        return mRequestedZipFile;
    }

    public void setViewZip(boolean isViewZip) {
        mIsViewZip = isViewZip;
    }

    public void setLocalSearch(boolean isLocalSearch) {
        mIsLocalSearch = isLocalSearch;
    }

    /**
     * A VIEW of a search suggestion that did not come from this activity's own search came from
     * the global search, which is then returned to on failure.
     */
    public boolean isGlobalSearchBehind() {
        // Local searches set the flag through setLocalSearch; any VIEW without it counts as
        // global.
        return !mIsLocalSearch;
    }

    public boolean isActivityPaused() {
        // True between onPause and onResume.
        return mIsActivityPaused;
    }

    public Context getCurContext() {
        // Lets fragments reach this activity as a Context.
        return this;
    }

    public int getEmptyMsgID() {
        // Message id for an empty folder listing.
        return R.string.empty_folder;
    }

    // ---------------------------------------------------------------------------------------
    // action mode
    // ---------------------------------------------------------------------------------------

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public void setActionMode(ActionMode actionMode) {
        // Set by whoever starts the action mode; clearActionMode relies on it.
        mActionMode = actionMode;
    }

    public void setActionModeHandler(ActionModeHandler handler) {
        // Stored for the action mode's callbacks.
        mActionModeHandler = handler;
    }

    /**
     * Finishes the action mode, if any; its end reaches the fragment's exitMultiSelect.
     */
    public void clearActionMode() {
        // The field is cleared before finish, so a callback of finish that calls clearActionMode
        // or getActionMode sees no mode, and finish runs only once.
        if (mActionMode != null) {
            ActionMode mode = mActionMode;
            mActionMode = null;
            mode.finish();
        }
    }

    /**
     * Prepares the action mode's menu and count again.
     */
    public void invalidateActionModeMenu() {
        if (mActionMode != null) {
            // No action mode means nothing to refresh.
            mActionMode.invalidate();
        }
    }

    // ---------------------------------------------------------------------------------------
    // controller delegation
    // ---------------------------------------------------------------------------------------

    public void updateActionBarTitle() {
        // Thin delegations to the controller; the field is read on each call, so a pane switch
        // takes effect at once.
        mUIController.updateActionBarTitle();
    }

    public void showSearchWidget(boolean shouldFocus, String text) {
        mUIController.showSearchWidget(shouldFocus, text);
    }

    public void hideSearchWidget() {
        mUIController.hideSearchWidget();
    }

    public void enableViewModeSelection() {
        mUIController.enableViewModeSelection();
    }

    public void disableViewModeSelection() {
        mUIController.disableViewModeSelection();
    }

    public void addSearchFragments(int backStackId) {
        mUIController.addSearchFragments(backStackId);
    }

    public void clearSearchBackStack() {
        mUIController.clearSearchBackStack();
    }

    public void clearSearchBackStackWithoutPopping() {
        mUIController.clearSearchBackStackWithoutPopping();
    }

    public boolean isSearchFragmentsEmpty() {
        return mUIController.isSearchFragmentsEmpty();
    }

    public void backToRemoteDeviceList() {
        mUIController.backToRemoteDeviceList();
    }

    // ---------------------------------------------------------------------------------------
    // opening files
    // ---------------------------------------------------------------------------------------

    /**
     * Opens the file in the app registered for its type and records it as a recent file. When
     * picking a file for another app (launch mode 251) the file is returned instead. A zip handed
     * in by a VIEW of type application/zip is previewed here: its folder is opened and the zip
     * requested from the listing.
     */
    public void openFile(File file) {
        // A null file is ignored.
        if (file == null) {
            return;
        }
        // The flag is consumed by the first openFile after it was set, whether or not the zip path
        // is taken.
        if (mIsViewZip) {
            mIsViewZip = false;
            // Only in browse mode and only for zip names; in pick mode the zip itself is returned.
            if (mLaunchMode == 250 && FileUtils.isZipFile(file.getName())) {
                mUIController.openRequestFolder(file.getParent(), false, file);
                return;
            }
        }
        // entries extracted from a previewed zip are temporary, not recent files
        if (!file.getAbsolutePath().startsWith(FileManagerApp.getPreviewZipTmpFolder())) {
            // Recorded before the viewer starts, so even a file no app can open becomes a recent
            // file.
            mFileManagerApp.addRecentFile(file.getAbsolutePath());
        }
        Uri uri = Uri.fromFile(file);
        // The type comes from the file name alone.
        String type = MimeTypeUtil.getMimeType(this, file.getName());
        FileManagerApp.log("MainFileManagerActivity: openFile " + file + " type " + type, false);
        // In pick mode the Uri and type go back to the caller, and the activity closes instead of
        // viewing.
        if (mLaunchMode == 251) {
            Intent result = new Intent();
            result.setDataAndType(uri, type);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Home items 4 (protected content) and 5 (VMMFM) stand for carrier content outside this app.
     * Nothing in the code names how to reach it, so the user is told no application is available.
     */
    public void openAttDrmContent() {
        // Both carrier items end in the same toast, differing only in the log text.
        showNoCarrierApp("protected content");
    }

    public void openVMMFM() {
        showNoCarrierApp("VMMFM");
    }

    private void showNoCarrierApp(String what) {
        FileManagerApp.log("MainFileManagerActivity: no application is known for " + what, true);
        Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the action-bar paste button (a pending paste cannot go to a MotoConnect server root).
     */
    public static void hidePasteButton() {
        // Static so the MotoConnect screens can call it without a reference to this activity.
        setPasteButtonVisibility(View.GONE);
    }

    public static void displayPasteButton() {
        setPasteButtonVisibility(View.VISIBLE);
    }

    private static void setPasteButtonVisibility(int visibility) {
        // A cleared reference, or no running activity, means nothing happens.
        MainFileManagerActivity activity = (sCurrentActivity != null) ? sCurrentActivity.get() : null;
        // Each link is null-checked, as the action bar or its custom view may not be set up yet.
        if (activity != null && activity.getActionBar() != null
                && activity.getActionBar().getCustomView() != null) {
            // the paste button of the custom action-bar view (UIControllerBase.initActionBar)
            View pasteButton = activity.getActionBar().getCustomView().findViewById(2131623940);
            if (pasteButton != null) {
                pasteButton.setVisibility(visibility);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // dialogs
    // ---------------------------------------------------------------------------------------

    /**
     * Holds a dialog built elsewhere. While it is in the fragment manager under
     * FILEMANAGER_DIALOG, the controllers and fragments count a dialog as displayed.
     */
    public static class FileManagerDialogFragment extends DialogFragment {
        /**
         * Kept only in memory, not in the fragment's saved state.
         */
        private Dialog mHeldDialog = null;

        /**
         * The framework needs a public no-argument constructor to re-create the fragment.
         */
        public FileManagerDialogFragment() {
        }

        void setDialog(Dialog dialog) {
            mHeldDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An empty placeholder is returned because onCreateDialog must return a dialog even
            // when the fragment is about to be dismissed.
            if (mHeldDialog == null) {
                // Re-created by the framework: the dialog and its callbacks are gone.
                dismissAllowingStateLoss();
                return new AlertDialog.Builder(getActivity()).create();
            }
            return mHeldDialog;
        }
    }

    public void showDialog(Dialog dialog) {
        // Nothing is shown once the activity is finishing.
        if (dialog == null || isFinishing()) {
            return;
        }
        FileManagerDialogFragment fragment = new FileManagerDialogFragment();
        fragment.setDialog(dialog);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Each call adds a new fragment under the tag without a container; an earlier one is not
        // removed.
        ft.add(fragment, DIALOG_TAG);
        commitSafely(ft);
    }

    /**
     * While paused the state may already be saved, where commit() throws; the state-loss commit
     * accepts that the change may not survive a restore.
     */
    private int commitSafely(FragmentTransaction ft) {
        if (mIsActivityPaused) {
            return ft.commitAllowingStateLoss();
        }
        return ft.commit();
    }

    private EditText createTextField(String text, boolean isPassword) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        if (isPassword) {
            // Text class with the password variation hides the typed characters.
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if (text != null) {
            field.setText(text);
            // Puts the cursor after a prefilled text.
            field.setSelection(field.getText().length());
        }
        return field;
    }

    /**
     * Shows dialog id for the target fragment: 2131624084 new folder, 7 delete, 8 rename,
     * 10 zip password, 13/14/15 refused names, 17 remove remote devices, 18 compress.
     */
    public void showDialog(int id, String text, BaseFileManagerFragment target) {
        if (isFinishing()) {
            return;
        }
        // Dialogs that act on files need a FileOperationsFragment target; for any other target
        // those ids show nothing.
        final FileOperationsFragment fileOps =
                (target instanceof FileOperationsFragment) ? (FileOperationsFragment) target : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 2131624084: { // new folder; the menu id is the dialog id
                if (fileOps == null) {
                    return;
                }
                View view = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
                // The same new-folder layout also serves rename.
                final EditText name = (EditText) view.findViewById(R.id.foldername);
                builder.setTitle(R.string.menu_new_folder).setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The text is passed on as typed.
                                fileOps.createNewFolder(name.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel, null);
                break;
            }
            case 7: // delete
            // Removing remote devices shares the delete dialog and handleDelete.
            case 17: { // remove remote devices
                if (fileOps == null) {
                    return;
                }
                builder.setTitle(R.string.delete)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                fileOps.handleDelete();
                            }
                        }).setNegativeButton(R.string.cancel, null);
                break;
            }
            case 8: { // rename
                if (fileOps == null) {
                    return;
                }
                View view = getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
                final EditText name = (EditText) view.findViewById(R.id.foldername);
                // The current name is prefilled with the cursor at its end.
                name.setText(text);
                name.setSelection(name.getText().length());
                builder.setTitle(R.string.rename).setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                fileOps.handleRename(name.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel, null);
                break;
            }
            case 10: { // password of an encrypted zip to preview
                if (fileOps == null) {
                    return;
                }
                final EditText password = createTextField(null, true);
                builder.setTitle(R.string.password).setView(password)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The password goes straight to the preview of the encrypted zip.
                                fileOps.previewZipFile(password.getText().toString());
                            }
                        }).setNegativeButton(R.string.cancel, null);
                break;
            }
            case 13: // the new name exists
                // Message-only dialogs need no target and close on OK.
                builder.setMessage(2131361914).setPositiveButton(R.string.ok, null);
                break;
            case 14: // empty name, or a dot name while hidden files are not shown
                builder.setMessage(2131361918).setPositiveButton(R.string.ok, null);
                break;
            case 15: // the name holds a recent-file delimiter
                builder.setMessage(2131361916).setPositiveButton(R.string.ok, null);
                break;
            case 18: // compress
                if (fileOps != null) {
                    // Compress uses a ZipDialog shown directly, so the builder is dropped.
                    showZipDialog(fileOps, text);
                }
                return;
            default:
                // Unknown ids are logged and nothing is shown.
                FileManagerApp.log("MainFileManagerActivity: unknown dialog id " + id, true);
                return;
        }
        // Every built dialog goes through the fragment wrapper.
        showDialog(builder.create());
    }

    /**
     * Compress: local.ZipDialog asks the name, the encryption type (the spinner position: 0 none,
     * 1 standard, 2 AES-128, 3 AES-256, as threads.Zip reads them) and the password.
     */
    private void showZipDialog(final FileOperationsFragment fileOps, final String zipName) {
        // One ZipDialog per request, with its OK and Cancel buttons set below.
        final ZipDialog zipDialog = new ZipDialog(this);
        zipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The encryption type is set on the fragment first, so it is in place when
                        // handleZip runs.
                        fileOps.mEncryptionType = zipDialog.getEncryptionType();
                        fileOps.handleZip(zipDialog.getZipFileName(), zipDialog.getPassword());
                    }
                });
        // Cancel only closes the dialog.
        zipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                (DialogInterface.OnClickListener) null);
        zipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                // the dialog starts with an empty name; the suggested one is filled in
                ((TextView) zipDialog.findViewById(R.id.foldername)).setText(zipName);
            }
        });
        // Shown through the fragment wrapper like the other dialogs.
        showDialog(zipDialog);
    }

    /**
     * Dialog 20, the entries of a previewed zip: a tap on an entry opens it, Extract unpacks the
     * ticked entries.
     */
    public void showDialog(int id, FileOperationsFragment.DirectoryContents contents,
            BaseFileManagerFragment target) {
        // Any other id, a missing listing, a finishing activity or a target that is not a
        // FileOperationsFragment shows nothing.
        if (id != 20 || contents == null || !(target instanceof FileOperationsFragment) || isFinishing()) {
            return;
        }
        final FileOperationsFragment fileOps = (FileOperationsFragment) target;
        // The same IconifiedText objects are shared by the adapter and the Extract handler, so the
        // ticks set in the rows are what unzipPreviewZipFile receives.
        final ArrayList<IconifiedText> entries = new ArrayList<IconifiedText>();
        if (contents.listFile != null) {
            entries.addAll(contents.listFile);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ZipEntryAdapter(entries));
        // The dialog is titled with the zip's name, or left blank without a path.
        String title = (contents.currentPath != null) ? contents.currentPath.getName() : "";
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(list)
                .setPositiveButton(R.string.extract, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        fileOps.unzipPreviewZipFile(entries);
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        // A tap closes the dialog first and opens the entry by its position in the listing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                dialog.dismiss();
                fileOps.openZipFile(position);
            }
        });
        // Shown through the fragment wrapper like the other dialogs.
        showDialog(dialog);
    }

    /** Rows of the zip preview: a tick box (extract this entry) and the entry name. */
    private class ZipEntryAdapter extends BaseAdapter {
        /**
         * The shared entry list; the ticks are written into these objects.
         */
        private final List<IconifiedText> mEntries;

        ZipEntryAdapter(List<IconifiedText> entries) {
            mEntries = entries;
        }

        public int getCount() {
            return mEntries.size();
        }

        public Object getItem(int position) {
            return mEntries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are built anew on each call and convertView is not reused, so every tick box gets
         * the current entry and its own listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final IconifiedText entry = mEntries.get(position);
            // 12dp side padding and 6dp vertical padding in pixels; e.g. density 2.0 gives 24 and
            // 12 pixels.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            LinearLayout row = new LinearLayout(MainFileManagerActivity.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            CheckBox tick = new CheckBox(MainFileManagerActivity.this);
            // not focusable, so a tap on the rest of the row still reaches the list
            tick.setFocusable(false);
            // The tick shows the entry's state, so scrolling back restores it.
            tick.setChecked(entry.isSelectedToUnzip());
            tick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    entry.setSelectedToUnzip(isChecked);
                }
            });
            TextView name = new TextView(MainFileManagerActivity.this);
            name.setText(entry.getText());
            name.setPadding(padding, 0, 0, 0);
            row.addView(tick);
            // Width 0 with weight 1 lets the name take the rest of the row.
            row.addView(name, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            return row;
        }
    }

    // ---------------------------------------------------------------------------------------
    // file transfer
    // ---------------------------------------------------------------------------------------

    public void copyFiles(ArrayList<String> srcFiles, String destDir) {
        // Files picked for a MotoConnect upload go back to the MotoConnectManager below (it reads
        // them in onNewIntent), which uploads them into the remote folder it shows.
        if (getIntent().hasExtra("MC_UPLOAD_DIR")) {
            // The picked paths go in the SOURCEFILENAME extra under the paste action.
            Intent upload = new Intent(this, MotoConnectManager.class);
            upload.setAction("com.mot.FileManagerIntents.ACTION_PASTE");
            upload.putStringArrayListExtra("SOURCEFILENAME", srcFiles);
            // With CLEAR_TOP, activities above an existing MotoConnectManager in the task are
            // closed.
            upload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upload);
            return;
        }
        // Reason 1 is copy.
        startTransfer(1, srcFiles, destDir);
    }

    public void moveFiles(ArrayList<String> srcFiles, String destDir) {
        // Reason 2 is move.
        startTransfer(2, srcFiles, destDir);
    }

    /**
     * Hands the request to FileTransferServer and shows its progress dialog; a request made before
     * the service is connected waits for it.
     */
    private void startTransfer(int reason, ArrayList<String> srcFiles, String destDir) {
        if (mFileTransferServer == null) {
            PendingTransfer pending = new PendingTransfer();
            pending.reason = reason;
            pending.src = srcFiles;
            pending.dest = destDir;
            mPendingTransfers.add(pending);
            // A new bind is made only if the earlier bind failed or was undone.
            if (!mIsTransferServiceBound) {
                mIsTransferServiceBound = bindService(new Intent(this, FileTransferServer.class),
                        mTransferConnection, Context.BIND_AUTO_CREATE);
            }
            return;
        }
        // The server queues the request and returns its item; null means no dialog is shown.
        MultiDelayedMsg item = (reason == 1) ? mFileTransferServer.copyFiles(srcFiles, destDir)
                : mFileTransferServer.moveFiles(srcFiles, destDir);
        if (item != null) {
            // Type 1 is the progress dialog for that item.
            showFileTransferDialog(new FileTransferDialogFragment(1, item, this));
        }
    }

    /**
     * ACTION_SHOW_TRANSFER_DIALOG from a transfer notification: type 1 the progress of the
     * transfer with NOTIFICATION_ID, 2 open the destination folder, 3 the error dialog.
     */
    private void handleTransferDialogIntent(Intent intent) {
        // A missing type reads as 0 and is ignored.
        int type = intent.getIntExtra("TRANSFER_FILE_INTENT_TYPE", 0);
        FileManagerApp.log("MainFileManagerActivity: transfer dialog intent type " + type, false);
        switch (type) {
            case 1: {
                if (mFileTransferServer == null) {
                    // Progress needs the server's item; the intent waits, replacing any earlier
                    // one, until onServiceConnected handles it.
                    mPendingTransferIntent = intent;
                    return;
                }
                // A missing NOTIFICATION_ID reads as -1.
                MultiDelayedMsg item = mFileTransferServer.getTransferItemWithNotificationID(
                        intent.getIntExtra("NOTIFICATION_ID", -1));
                if (item != null) {
                    showFileTransferDialog(new FileTransferDialogFragment(1, item, this));
                }
                break;
            }
            case 2: {
                String destDir = intent.getStringExtra("DESTFILENAME");
                if (destDir != null) {
                    // Opening the destination needs no server.
                    mUIController.openRequestFolder(destDir, false, null);
                }
                break;
            }
            case 3: {
                Bundle errorExtra = intent.getBundleExtra("TRANSFER_FILE_ERROR_EXTRA");
                if (errorExtra != null) {
                    // Type 2 is the error dialog, built from the error extras.
                    showFileTransferDialog(new FileTransferDialogFragment(2, errorExtra, this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * One transfer dialog is shown at a time; a new one replaces the old.
     */
    private void showFileTransferDialog(FileTransferDialogFragment dialog) {
        if (isFinishing()) {
            return;
        }
        if (mFileTransferDialog != null && mFileTransferDialog.isAdded()) {
            // Dismissed with state loss so a replacement also works while paused.
            mFileTransferDialog.dismissAllowingStateLoss();
        }
        mFileTransferDialog = dialog;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(dialog, TRANSFER_DIALOG_TAG);
        commitSafely(ft);
        // shown now, so the transfer's dismiss (106) cannot come before it
        getFragmentManager().executePendingTransactions();
    }

    public void updateFileTransferDialog(MultiDelayedMsg item) {
        // Progress reaches the dialog only while one is held.
        if (mFileTransferDialog != null) {
            mFileTransferDialog.updateProgress(item);
        }
    }

    /**
     * A failed transfer: the error dialog, or while the activity is paused the error
     * notification.
     */
    public void updateFileTransferDialogWithError(MultiDelayedMsg item) {
        // The server is needed to build the error extras or post the notification.
        if (item == null || mFileTransferServer == null) {
            return;
        }
        // The item's progress dialog is closed first.
        dismissFileTransferDialog(item);
        if (mIsActivityPaused) {
            // While paused, the server posts the error as a notification instead of a dialog.
            mFileTransferServer.postErrorNotificationActivityPaused(item);
            return;
        }
        showFileTransferDialog(new FileTransferDialogFragment(2,
                mFileTransferServer.createErrorDialogExtra(item), this));
    }

    public void dismissFileTransferDialog(MultiDelayedMsg item) {
        if (mFileTransferDialog == null) {
            return;
        }
        if (mIsActivityPaused) {
            // The dialog's own dismiss commits normally, which fails once the state is saved.
            if (item != null && item == mFileTransferDialog.getCurrTransferItem()) {
                if (mFileTransferDialog.isAdded()) {
                    mFileTransferDialog.dismissAllowingStateLoss();
                }
                mFileTransferDialog = null;
            }
        } else {
            // While active, the dialog itself decides from the item whether to close.
            mFileTransferDialog.dismissDialog(item);
        }
    }

    public void clearFileTransferDialogReference() {
        // Lets the dialog forget itself here, so a later call does not touch a gone dialog.
        mFileTransferDialog = null;
    }

    public void postFileTransferDialogNotification(MultiDelayedMsg item) {
        if (mFileTransferServer != null) {
            // Without a connected server this does nothing.
            mFileTransferServer.postNotification(item);
        }
    }

    public void cancelFileTransfer(MultiDelayedMsg item) {
        // Without a connected server this does nothing.
        if (mFileTransferServer != null) {
            mFileTransferServer.cancelTransfer(item);
        }
    }

    public boolean isCurrentTransferItem(MultiDelayedMsg item) {
        // Identity comparison: true only for the very object the server is working on now.
        return mFileTransferServer != null && item != null
                && item == mFileTransferServer.getCurrTransferItem();
    }
}
