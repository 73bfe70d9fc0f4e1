/*
 * Builds and maintains the home page data: storage items copied from the activity, plus recent
 * files and shortcuts read from the "FILE_MANAGER_PREFERENCES" shared preferences. initHomePage
 * runs on every resume and refresh. It clears all three lists, refills them, starts one
 * ThumbnailLoader each for the recent-file and shortcut lists, and starts one thread per storage
 * item to fill in free-space text. Results come back as handler messages whose handling ends in
 * adapterNotifyDataSetChanged, an empty hook that subclasses override to redraw. The
 * handle*Selection methods turn a tapped item into navigation, file opening, or a dialog offering
 * to remove a dead shortcut.
 */
package com.motorola.filemanager.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.threads.ThumbnailLoader;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply the layout and views. This class owns the data lists, background loaders and
 * selection logic, and leaves initHomePageView, adapterNotifyDataSetChanged, processDrop and
 * handleOpenShortcutSelection as hooks to override.
 */
public class HomePageBaseFragment extends BaseFileManagerFragment {

    /**
     * Set only by the two-argument constructor; nothing in this class reads it.
     */
    protected boolean mIsBack = false;
    /**
     * Position of the last selected item. It is saved under "listPosition" in onSaveInstanceState
     * and restored in onActivityCreated.
     */
    protected int mCurPosition = 0;
    /**
     * Rebuilt by initHomePage from the activity's home page items; each entry gets its free-space
     * text from its own background thread.
     */
    protected List<IconifiedText> mHomePageStaticItems = new ArrayList<IconifiedText>();
    protected List<IconifiedText> mShortcutItems = new ArrayList<IconifiedText>();
    /**
     * Filled in the slot order explained in getRecentFilesFromPreferences; message 502 uses
     * msg.arg1 as an index into this list.
     */
    protected List<IconifiedText> mRecentFileItems = new ArrayList<IconifiedText>();
    /**
     * Replaced by a new loader on each updateRecentFiles. Only messages whose arg2 matches this
     * loader's id are applied, so results from a superseded loader are dropped.
     */
    protected ThumbnailLoader mThumbnailLoader = null;
    private ThumbnailLoader mShortCutThumbnailLoader = null;
    /**
     * Held while the recent-file loader is started and while stopActivityThread stops and clears
     * it.
     */
    protected Object mThumbnailLock = new Object();
    private Object mShortCutThumbnailLock = new Object();

    public HomePageBaseFragment() {
    }

    public HomePageBaseFragment(int fragmentLayoutID, boolean isBack) {
        super(fragmentLayoutID);
        mIsBack = isBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null container returns no view and skips the base class setup entirely.
        if (container == null) {
            return null;
        }

        super.onCreateView(inflater, container, savedInstanceState);
        // Returns whatever view the base call left in mContentView.
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On a fresh start the position stays 0.
        if (savedInstanceState != null) {
            mCurPosition = savedInstanceState.getInt("listPosition");
        }
        // Hook for subclasses; the lists are filled later, by onResume, not here.
        initHomePageView();
    }

    public void initHomePageView() {
    }

    public void initHomePage() {
        mHomePageStaticItems.clear();
        mRecentFileItems.clear();
        mShortcutItems.clear();
        // The storage list must be filled before updateDeviceStorageMemoryInfo runs, because that
        // method starts one thread per entry in mHomePageStaticItems.
        mMainActivity.setHomePage(true);
        List<IconifiedText> temp = mMainActivity.getHomePageItems();
        for (int i = 0; i < temp.size(); i++) {
            mHomePageStaticItems.add(temp.get(i));
        }
        updateRecentFiles();
        FileManagerApp.log("HomePageBaseFragment: number of recent files=" + mRecentFileItems.size(), false);
        updateShortcuts();
        FileManagerApp.log("HomePageBaseFragment: number of shortcut=" + mShortcutItems.size(), false);
        updateDeviceStorageMemoryInfo();
    }

    /**
     * Starts one thread per storage item on every call. For example, three items start three
     * threads each time initHomePage runs. stopActivityThread does not stop these threads.
     */
    protected void updateDeviceStorageMemoryInfo() {
        if (mHomePageStaticItems != null) {
            Iterator<IconifiedText> it = mHomePageStaticItems.iterator();
            while (it.hasNext()) {
                getDeviceStorageMemoryInfoInBackground(it.next());
            }
        }
    }

    /**
     * The worker skips the update when the memory query returns -1. Otherwise it formats the value
     * with two decimals (3.456 becomes "3.46"), inserts it into a resource string, and posts
     * message 524 so the redraw runs on the handler's thread.
     */
    private void getDeviceStorageMemoryInfoInBackground(IconifiedText item) {
        final IconifiedText finalItem = item;
        if (finalItem != null) {
            new Thread(new Runnable() {
                public void run() {
                    float availMem = mFileManagerApp.getDeviceMemoryInfo(finalItem);
                    if (availMem != -1) {
                        DecimalFormat df = new DecimalFormat("#0.00");
                        if (mContext != null && df != null) {
                            // setInfo runs on the worker thread; only the adapter refresh is moved
                            // to the handler.
                            finalItem.setInfo(mContext.getResources().getString(2131361895,
                                    df.format(availMem)));
                            if (mCurrentHandler != null) {
                                Message msg = Message.obtain();
                                if (msg != null) {
                                    msg.what = 524;
                                    mCurrentHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    protected void adapterNotifyDataSetChanged() {
    }

    @Override
    protected void handleMessage(Message msg) {
        // Message 102 reloads shortcuts and 524 comes from the storage threads. Message 502
        // carries a recent-file thumbnail: arg1 is the item index, arg2 the loader id and obj the
        // Drawable.
        switch (msg.what) {
            case 102: {
                updateShortcuts();
                FileManagerApp.log("HomePageBaseFragment:  received MESSAGE_SHORTCUT_REMOVED, mShortcutItems.size()=" + mShortcutItems.size(),
                        false);
                break;
            }
            case 524: {
                adapterNotifyDataSetChanged();
                break;
            }
            case 502: {
                try {
                    if (mThumbnailLoader != null && (int) mThumbnailLoader.getId() == msg.arg2) {
                        // If the list was rebuilt after the loader started, arg1 can fall outside
                        // it; the catch below logs that instead of letting it propagate.
                        mRecentFileItems.get(msg.arg1).setIcon((Drawable) msg.obj);
                        adapterNotifyDataSetChanged();
                    } else if (mThumbnailLoader != null) {
                        FileManagerApp.log("HomePageBaseFragment: Thumbnail nochange" + msg.arg2 + " " + mThumbnailLoader.getId(), false);
                    }
                } catch (Exception e) {
                    FileManagerApp.log("HomePageBaseFragment: exception" + e.getMessage(), true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Rebuilds the whole home page on every resume, so preference changes made while the fragment
     * was in the background appear.
     */
    public void onResume() {
        super.onResume();
        initHomePage();
    }

    /**
     * A separate handler, because shortcut thumbnails also arrive as message 502 and must be
     * applied to mShortcutItems rather than mRecentFileItems.
     */
    private Handler mShortCutThumbnailHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 502: {
                    try {
                        if (mShortCutThumbnailLoader != null && (int) mShortCutThumbnailLoader.getId() == msg.arg2) {
                            mShortcutItems.get(msg.arg1).setIcon((Drawable) msg.obj);
                            adapterNotifyDataSetChanged();
                        } else if (mShortCutThumbnailLoader != null) {
                            FileManagerApp.log("HomePageBaseFragment: Thumbnail nochange" + msg.arg2 + " " + mShortCutThumbnailLoader.getId(),
                                    false);
                        }
                    } catch (Exception e) {
                        FileManagerApp.log("HomePageBaseFragment: exception" + e.getMessage(), true);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Reads slots from totalRecentFiles down to minOffset inclusive, each under the key prefix
     * plus the slot number. If minOffset is greater than totalRecentFiles, the loop adds nothing.
     * Any exception ends the loop but keeps the items already added.
     */
    private void addRecentFileItem(int totalRecentFiles, int minOffset, SharedPreferences sp) {
        try {
            if (mMainActivity == null) {
                FileManagerApp.log("HomePageBaseFragment: Activity null. Can't add Recent File item.", true);
                return;
            }

            boolean isViewHidden = FileManagerApp.getHiddenViewEnabled(mContext);
            // Any paste mode other than 350 counts as paste mode, and recent files already
            // selected in the activity are then shown checked.
            boolean isPasteMode = (mMainActivity.getPasteMode() != 350);

            for (int i = totalRecentFiles; i >= minOffset; i--) {
                String recentFilePath = sp.getString("FILE_MANAGER_PREFERENCE_RECENT_FILE_PATH_" + String.valueOf(i), "");
                recentFilePath = recentFilePath.trim();
                // Empty slots are skipped, and hidden files are skipped unless hidden view is
                // enabled.
                if (recentFilePath.length() == 0 || (!isViewHidden && new File(recentFilePath).isHidden())) {
                    continue;
                }
                boolean isShortcut = mFileManagerApp.isShortcut(recentFilePath);
                if (mContext != null && mMainActivity != null) {
                    IconifiedText item = IconifiedText.buildRecentFileItem(mContext, recentFilePath, isShortcut);
                    // In launch mode 251, non-directory files that FileUtils reports as DRM are
                    // left out.
                    if ((mMainActivity.getLaunchMode() == 251) && item != null && !item.isDirectory()
                            && FileUtils.isDRMFile(item.getText())) {
                        FileManagerApp.log("HomePageBaseFragment: Don't show DRM file in GET_CONTENT mode " + item.getText(), false);
                    } else if (item != null) {
                        if (isPasteMode && mMainActivity.isSelectedFile(recentFilePath)) {
                            item.setChecked(true);
                        }
                        mRecentFileItems.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the slot count and overwrite pointer, then fills mRecentFileItems through one or two
     * addRecentFileItem calls. If the activity is missing, the list is left as it was.
     */
    protected void getRecentFilesFromPreferences() {
        if (mMainActivity == null) {
            FileManagerApp.log("HomePageBaseFragment: Activity null. Can't get Recent Files List.", true);
            return;
        }

        SharedPreferences sp = mMainActivity.getSharedPreferences("FILE_MANAGER_PREFERENCES", Context.MODE_PRIVATE);
        if (sp != null) {
            try {
                int totalRecentFiles = sp.getInt("FILE_MANAGER_PREFERENCE_RECENT_FILE_TOTAL_NUMBER", 0);
                int recentFileOverwritePointer = sp.getInt("FILE_MANAGER_PREFERENCE_RECENT_FILE_POINTER_OVERWRITE", -1);
                FileManagerApp.log("HomePageBaseFragment: totalRecent=" + totalRecentFiles + "recentFileOverwritePointer=" + recentFileOverwritePointer,
                        false);

                mRecentFileItems.clear();

                // Entries wrap around at the overwrite pointer, so read from it downwards first
                if (recentFileOverwritePointer <= 0) {
                    // With no overwrite pointer (default -1, or 0), slots are read from the total
                    // down to 1; a total of 5 gives 5,4,3,2,1.
                    addRecentFileItem(totalRecentFiles, 1, sp);
                } else {
                    // Example with a total of 5 and pointer 3: this call reads 3,2,1 and the next
                    // reads 5,4, so the list order is 3,2,1,5,4. When the pointer equals the
                    // total, the second call's range is empty.
                    addRecentFileItem(recentFileOverwritePointer, 1, sp);
                    addRecentFileItem(totalRecentFiles, recentFileOverwritePointer + 1, sp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads shortcut slots in ascending order, 1 to the stored total. Both name and path must be
     * non-empty after trimming. The hidden-file and DRM filters match those for recent files, and
     * an exception ends the loop with the items added so far.
     */
    protected void getShortcutsFromPreferences() {
        if (mMainActivity == null) {
            FileManagerApp.log("HomePageBaseFragment: Activity null. Can't get Shortcuts List.", true);
            return;
        }
        SharedPreferences sp = mMainActivity.getSharedPreferences("FILE_MANAGER_PREFERENCES", Context.MODE_PRIVATE);
        if (sp != null) {
            int totalShortcuts = sp.getInt("FILE_MANAGER_PREFERENCE_SHORTCUT_TOTAL_NUMBER", 0);
            FileManagerApp.log("HomePageBaseFragment: totalShortcuts=" + totalShortcuts, false);

            try {
                mShortcutItems.clear();

                boolean isPasteMode = (mMainActivity.getPasteMode() != 350);
                boolean isViewHidden = FileManagerApp.getHiddenViewEnabled(mContext);
                for (int i = 1; i <= totalShortcuts; i++) {
                    String shortcutName = sp.getString("FILE_MANAGER_PREFERENCE_SHORTCUT_NAME_" + String.valueOf(i), "");
                    String shortcutPath = sp.getString("FILE_MANAGER_PREFERENCE_SHORTCUT_PATH_" + String.valueOf(i), "");
                    shortcutName = shortcutName.trim();
                    shortcutPath = shortcutPath.trim();
                    if (shortcutName.length() == 0 || shortcutPath.length() == 0 || (!isViewHidden && new File(shortcutPath).isHidden())) {
                        continue;
                    }
                    if (mContext != null) {
                        IconifiedText item = IconifiedText.buildShortcutItem(mContext, shortcutName, shortcutPath);
                        if ((mMainActivity.getLaunchMode() == 251) && item != null && !item.isDirectory()
                                && FileUtils.isDRMFile(item.getText())) {
                            FileManagerApp.log("HomePageBaseFragment: Don't show DRM file in GET_CONTENT mode " + item.getText(), false);
                        } else if (item != null) {
                            // In paste mode, shortcuts whose path is already selected in the
                            // activity are shown checked.
                            if (isPasteMode && mMainActivity.isSelectedFile(shortcutPath)) {
                                item.setChecked(true);
                            }
                            mShortcutItems.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateRecentFiles() {
        // Reloads the list and redraws before starting the loader, so the loader works over the
        // fresh list. The previous loader is not stopped here; its late messages fail the id check
        // in handleMessage.
        getRecentFilesFromPreferences();
        adapterNotifyDataSetChanged();
        mThumbnailLoader = new ThumbnailLoader(mRecentFileItems, mCurrentHandler);
        if (mThumbnailLoader != null) {
            synchronized (mThumbnailLock) {
                mThumbnailLoader.setContext(mContext);
                mThumbnailLoader.start();
            }
        }
    }

    @Override
    public void updateShortcuts() {
        getShortcutsFromPreferences();
        adapterNotifyDataSetChanged();
        // Same sequence as updateRecentFiles, but results go to mShortCutThumbnailHandler so they
        // land in mShortcutItems.
        mShortCutThumbnailLoader = new ThumbnailLoader(mShortcutItems, mShortCutThumbnailHandler);
        if (mShortCutThumbnailLoader != null) {
            synchronized (mShortCutThumbnailLock) {
                mShortCutThumbnailLoader.setContext(mContext);
                mShortCutThumbnailLoader.start();
            }
        }
    }

    protected boolean processDrop(DragEvent event) {
        // Refuses every drop unless a subclass overrides this.
        return false;
    }

    protected void handleDeviceSelection(IconifiedText item, int position) {
        mCurPosition = position;
        // Group id 0 marks a device selection; shortcut selection uses 1.
        mMainActivity.setHomePageGroupId(0);

        int storageMode = 0;
        String storageName = "";
        // A null item falls through to mode 0 with an empty name.
        if (item != null) {
            storageMode = item.getStorageMode();
            storageName = item.getText();
        }
        File curdir;

        // Modes 0 and 1 set the storage path and make that volume the current directory. Mode 2
        // resolves a USB slot from the item's text, modes 3 to 5 hand off to other screens, and
        // other modes do nothing.
        switch (storageMode) {
            case 0:
                mMainActivity.setPhoneStoragePath(0, -1);
                curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(0, -1));
                mMainActivity.setCurrDir(curdir);
                break;
            case 1:
                mMainActivity.setPhoneStoragePath(1, -1);
                curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(1, -1));
                mMainActivity.setCurrDir(curdir);
                break;
            case 2:
                updateUsbPath(storageName);

                FileManagerApp.log("HomePageBaseFragment: usb Opening Device dir = " + mMainActivity.getCurrDir(), false);
                break;
            case 3:
                openRemoteDeviceListFragment();
                break;
            case 4:
                mMainActivity.openAttDrmContent();
                break;
            case 5:
                mMainActivity.openVMMFM();
                break;
            default:
                break;
        }
    }

    protected void handleShortcutSelection(IconifiedText item, int position) {
        mCurPosition = position;
        mMainActivity.setHomePageGroupId(1);
        // Needs a non-null item; unlike the recent-file handler, there is no null check here.
        final String path = item.getPathInfo();
        FileManagerApp.log("HomePageBaseFragment: selected shortcut path =" + path, false);
        // Only a mounted path is checked for existence. Otherwise the else branch offers removal
        // with its own message.
        if (isStorageDeviceMounted(path)) {
            final File sf = new File(path);
            if (sf.exists()) {
                if (item.isDirectory()) {
                    mMainActivity.setCurrDir(sf);
                    mMainActivity.setRemoteDevicePage(false);
                    handleOpenShortcutSelection(sf, path, false);
                } else {
                    // A zip file in launch mode 250 is not opened. Instead its parent becomes the
                    // current directory, and the hook receives the parent path with isZip true;
                    // "/a/b/c.zip" gives "/a/b".
                    if ((mMainActivity.getLaunchMode() == 250) && FileUtils.isZipFile(path)) {
                        mMainActivity.setCurrDir(sf.getParentFile());
                        handleOpenShortcutSelection(sf, path.substring(0, path.lastIndexOf("/")), true);
                    } else {
                        openFile(sf);
                    }
                }
            } else {
                FileManagerApp.log("HomePageBaseFragment:  " + path + " does not exist.", true);

                // Confirming with OK removes the missing shortcut, and updateShortcuts reloads the
                // list only if the removal reports success.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mFileManagerApp.removeShortcut(path)) {
                            updateShortcuts();
                        }
                    }
                });
                builder.setMessage(2131361852);
                AlertDialog dialog = builder.create();
                if (mMainActivity != null && dialog != null) {
                    mMainActivity.showDialog(dialog);
                }
            }
        } else {

            // The storage holding the shortcut is not mounted, and the same removal is offered
            // with a different message.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (mFileManagerApp.removeShortcut(path)) {
                        updateShortcuts();
                    }
                }
            });
            builder.setMessage(2131361853);
            AlertDialog dialog = builder.create();
            if (mMainActivity != null && dialog != null) {
                mMainActivity.showDialog(dialog);
            }

        }
    }

    protected void handleOpenShortcutSelection(File sf, String path, Boolean isZip) {
    }

    /**
     * Does nothing for a null item or activity, or for a file already selected in paste mode. A
     * missing or unmounted recent file only gets an OK dialog; unlike shortcuts, nothing is
     * removed.
     */
    protected void handleRecentfileSelection(IconifiedText item, int position) {
        if (item == null || mMainActivity == null) {
            return;
        }
        String file = item.getText();
        String path = item.getPathInfo();
        FileManagerApp.log("HomePageBaseFragment: recent file=" + file + ",path=" + path, false);

        if ((mMainActivity.getPasteMode() != 350) && (mMainActivity.isSelectedFile(path))) {
            FileManagerApp.log("HomePageBaseFragment: not allow to open selected item in Recent in Paste mode", false);
        } else if (isStorageDeviceMounted(path)) {
            File sf = new File(path);
            if (sf.exists()) {
                openFile(sf);
            } else {
                FileManagerApp.log("HomePageBaseFragment:  " + path + " does not exist.", true);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage(2131361857);
                AlertDialog dialog = builder.create();
                if (mMainActivity != null && dialog != null) {
                    mMainActivity.showDialog(dialog);
                }
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(2131361858);
            AlertDialog dialog = builder.create();
            if (mMainActivity != null && dialog != null) {
                mMainActivity.showDialog(dialog);
            }
        }
    }

    protected void openFile(File aFile) {
        // Exceptions from the activity's open are printed and swallowed, so a failed open leaves
        // the home page as it is.
        try {
            mMainActivity.openFile(aFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null paths return false. Paths under SD_CARD_DIR return true without a mount check.
     * Paths under SD_CARD_EXT_DIR follow the SD card mount state, and any other path depends on
     * the USB disk slot it falls under.
     */
    protected boolean isStorageDeviceMounted(String filepath) {
        boolean result = false;
        if (filepath == null || filepath.length() == 0) {
            return result;
        }
        result = true;

        // The appended "/" means only paths strictly inside the directory match. The directory
        // itself does not match, and neither does a sibling whose name merely starts with the same
        // characters.
        if (mFileManagerApp.SD_CARD_DIR.length() != 0 && filepath.indexOf(mFileManagerApp.SD_CARD_DIR + "/") == 0) {
            result = true;
        } else if (mFileManagerApp.SD_CARD_EXT_DIR.length() != 0 && filepath.indexOf(mFileManagerApp.SD_CARD_EXT_DIR + "/") == 0) {
            result = mFileManagerApp.isSDcardMounted();
        } else {
            result = false;
            // Scans the 8 USB slots and stops at the first slot whose path is a prefix; that
            // slot's mount state is the result. With no match the result stays false.
            for (int i = 0; i < 8; i++) {
                if (FileManagerApp.mUsbDiskListPath[i].length() != 0 && filepath.indexOf(FileManagerApp.mUsbDiskListPath[i] + "/") == 0) {
                    result = mFileManagerApp.isUsbDiskMounted(i);
                    if (result) {
                        FileManagerApp.log("HomePageBaseFragment: USB disk " + i + "is mounted", false);
                    }
                    break;
                }
            }
        }
        return result;
    }

    protected void updateUsbPath(String aStorageName) {

        // Only a non-null name with a slot index from 0 to 7 changes the activity; otherwise the
        // current directory is left unchanged.
        int usb_index = FileManagerApp.getUSBIndex(aStorageName, true);
        FileManagerApp.log("HomePageBaseFragment: updateUsbPath usb index is" + usb_index + "storageName " + aStorageName, false);

        if (aStorageName != null && usb_index >= 0 && usb_index < 8) {
            mMainActivity.setPhoneStoragePath(2, usb_index);
            File curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(2, usb_index));
            FileManagerApp.log("HomePageBaseFragment: usb currdir is " + curdir, false);
            mMainActivity.setCurrDir(curdir);
            FileManagerApp.log("HomePageBaseFragment: onItemClick, setPhoneStoragePath with index=" + usb_index, false);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated.
        outState.putInt("listPosition", mCurPosition);
    }

    @Override
    public void refreshList(File aDirectory) {
        // The directory argument is ignored; any refresh rebuilds the whole home page.
        initHomePage();
    }

    @Override
    public void onDestroy() {
        FileManagerApp.log("HomePageBaseFragment: ondestroy called", false);
        // Loaders are stopped before the base class tears down.
        stopActivityThread();
        super.onDestroy();
    }

    /**
     * requestStop only asks the thread to finish. Nulling the fields under each lock makes any
     * late 502 message fail the null check and be ignored.
     */
    protected void stopActivityThread() {
        if (mThumbnailLoader != null) {
            synchronized (mThumbnailLock) {
                if (mThumbnailLoader.isAlive()) {
                    FileManagerApp.log("HomePageBaseFragment: Thumb thread still alive stop", false);
                    mThumbnailLoader.requestStop();
                }
                mThumbnailLoader = null;
            }
        }
        if (mShortCutThumbnailLoader != null) {
            synchronized (mShortCutThumbnailLock) {
                if (mShortCutThumbnailLoader.isAlive()) {
                    FileManagerApp.log("HomePageBaseFragment: Shortcut thumb thread still alive stop", false);
                    mShortCutThumbnailLoader.requestStop();
                }
                mShortCutThumbnailLoader = null;
            }
        }
    }
}
