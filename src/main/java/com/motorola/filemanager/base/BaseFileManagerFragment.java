package com.motorola.filemanager.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every fragment of the file manager. It inflates the layout given to the constructor,
 * owns the main-thread handler worker threads report to, and dispatches drag events to the
 * onDrag* hooks. Operations the option menus call on any fragment are declared here; the default
 * does nothing, and the fragments that support an operation implement it.
 */
public abstract class BaseFileManagerFragment extends Fragment implements View.OnDragListener {

    /** Delay before a folder the drag pointer rests on is opened (message 522). */
    private static final int HOVER_OPEN_DELAY = 1000;

    protected MainFileManagerActivity mMainActivity = null;
    protected Context mContext = null;
    protected FileManagerApp mFileManagerApp = null;
    protected View mContentView = null;

    /** Main-thread handler; every message goes to this fragment's handleMessage. */
    protected Handler mCurrentHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseFileManagerFragment.this.handleMessage(msg);
        }
    };

    // drag and drop state
    protected String mDropTargetPath = null;
    protected IconifiedText mDropTargetView = null;
    protected int mDropTargetAdapterPosition = -1;
    /** Row height used for drag hit-testing; below 0 means not measured yet. */
    protected int mDragItemHeight = -1;
    protected boolean mDragInProgress = false;
    protected boolean mDragStartedFromSearchResults = false;
    protected View.DragShadowBuilder mShadow = null;
    protected ClipData mData = null;
    protected int mCurrIn = 0;

    /** Breadcrumb text made by createBreadCrumbPath. */
    protected String mDisplayText = null;
    protected int mEmptyMsgId = 0;
    /** Encryption type (0 none, 1 standard, 2 AES-128, 3 AES-256) set by the compress dialog. */
    public int mEncryptionType = 0;

    private int mLayoutResId = 0;

    public BaseFileManagerFragment() {
    }

    public BaseFileManagerFragment(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mMainActivity = (MainFileManagerActivity) activity;
        mContext = activity;
        mFileManagerApp = (FileManagerApp) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mLayoutResId != 0) {
            mContentView = inflater.inflate(mLayoutResId, container, false);
        }
        onCreateViewInit();
        return mContentView;
    }

    /**
     * Runs right after the layout is inflated into mContentView.
     */
    protected void onCreateViewInit() {
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 540:
                // multi-select has ended: the options menu shows the normal items again
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                break;
        }
    }

    public Handler getCurrentHandler() {
        return mCurrentHandler;
    }

    /**
     * Commits the transaction, allowing state loss while the activity is paused. Returns -1 when
     * nothing was committed.
     */
    protected int commitFragmentSafely(FragmentTransaction ft) {
        int ret = -1;
        if (mMainActivity == null || ft == null || mMainActivity.isFinishing()) {
            return ret;
        }
        try {
            if (!mMainActivity.isActivityPaused()) {
                ret = ft.commit();
            } else {
                ret = ft.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    protected boolean isDialogBeingDisplayed() {
        return mMainActivity != null
                && mMainActivity.getFragmentManager().findFragmentByTag("FILEMANAGER_DIALOG") != null;
    }

    /**
     * Sets mDisplayText to the storage name followed by the folders below it, separated by " > ",
     * e.g. "Internal storage > DCIM > Camera".
     */
    protected void createBreadCrumbPath(String absPath) {
        if (absPath == null) {
            mDisplayText = null;
            return;
        }
        String rootPath = null;
        String rootName = null;
        if (mMainActivity != null) {
            List<IconifiedText> items = mMainActivity.getHomePageItems();
            if (items != null) {
                for (IconifiedText item : items) {
                    String path = item.getPathInfo();
                    if (path != null && path.length() > 0
                            && (absPath.equals(path) || absPath.startsWith(path + "/"))
                            && (rootPath == null || path.length() > rootPath.length())) {
                        rootPath = path;
                        rootName = item.getText();
                    }
                }
            }
        }
        if (rootPath == null) {
            // not below a home page storage: the first level below a root directory names it
            File root = new File(absPath);
            while (root.getParentFile() != null && !FileUtils.isRootDirectory(root.getParent())) {
                root = root.getParentFile();
            }
            rootPath = root.getAbsolutePath();
            rootName = root.getName();
        }
        StringBuilder text = new StringBuilder(rootName);
        for (String part : absPath.substring(rootPath.length()).split("/")) {
            if (part.length() > 0) {
                text.append(" > ").append(part);
            }
        }
        mDisplayText = text.toString();
    }

    public boolean upOneLevel() {
        return false;
    }

    public void switchView(int viewMode, boolean restoreFragments) {
    }

    public void refreshList(File directory) {
    }

    public void openSelectedItem(String path, IconifiedText item) {
    }

    public boolean clearSelectedItems() {
        return false;
    }

    public void removeBrowseTimer() {
    }

    public void handleActionTransferFinished(Intent intent) {
    }

    public void handlePaste(ArrayList<String> files, String targetPath) {
    }

    public void handleCopy() {
    }

    public void handleMove() {
    }

    public void handleUpdateFile() {
    }

    public void handleSelectMultiple() {
    }

    public void handlePrint() {
    }

    public void handleShare() {
    }

    public void selectCurrentHighlightedItem() {
    }

    /**
     * Reloads the shortcut and recent-file lists of the home page, so their checked state follows
     * the paste selection.
     */
    public void updateShortcutsAndRecent() {
        HomePageBaseFragment home = getHomePageFragment();
        if (home != null) {
            home.updateShortcuts();
            home.updateRecentFiles();
        }
    }

    public String getFileName() {
        return null;
    }

    public String getZipFileName() {
        return null;
    }

    public void setUpViewSorting(int sortMode) {
        mFileManagerApp.setSortMode(sortMode);
    }

    public void updateRecentFiles() {
    }

    public void updateShortcuts() {
    }

    /**
     * Stores the file as a shortcut and reloads the home page shortcuts. True on success.
     */
    public boolean addShortcut(File file) {
        boolean result = false;
        if (file != null && mFileManagerApp != null) {
            result = mFileManagerApp.addShortcut(file.getName(), file.getAbsolutePath());
            if (result) {
                refreshHomePageShortcuts();
            }
        }
        return result;
    }

    /**
     * Removes the shortcut of the path and reloads the home page shortcuts. True on success.
     */
    public boolean deleteShortcut(String path) {
        boolean result = false;
        if (path != null && mFileManagerApp != null) {
            result = mFileManagerApp.removeShortcut(path);
            if (result) {
                refreshHomePageShortcuts();
            }
        }
        return result;
    }

    private void refreshHomePageShortcuts() {
        HomePageBaseFragment home = getHomePageFragment();
        if (home != null) {
            home.updateShortcuts();
        }
    }

    /** This fragment when it is the home page, else the home page in the left or only pane. */
    private HomePageBaseFragment getHomePageFragment() {
        if (this instanceof HomePageBaseFragment) {
            return (HomePageBaseFragment) this;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return null;
        }
        Fragment home = fm.findFragmentById(R.id.content1);
        if (!(home instanceof HomePageBaseFragment)) {
            home = fm.findFragmentById(R.id.map);
        }
        return (home instanceof HomePageBaseFragment) ? (HomePageBaseFragment) home : null;
    }

    public IconifiedText getHighlightedItem() {
        return null;
    }

    public void updateHighlightedItem(String path) {
    }

    public void exitMultiSelect() {
    }

    /**
     * Lists the fragment's content again after the "show hidden files" setting changed.
     */
    public void refreshAfterHiddenChanged() {
        refreshOnResume();
    }

    protected void refreshOnResume() {
        if (mMainActivity != null) {
            refreshList(mMainActivity.getCurrDir());
        }
    }

    public void handleUpdateNoItemsInfo() {
    }

    public void handleZipFile(File zipFile) {
    }

    public void blankScreen() {
    }

    public void showScreen() {
    }

    protected void clearSelectItem(String currentSelectedPath) {
    }

    protected void openRemoteDeviceListFragment() {
        mMainActivity.setRemoteDevicePage(true);
        if (mMainActivity.getPasteMode() == 350) {
            mMainActivity.updateActionBarTitle();
        }
    }

    // ---------------------------------------------------------------------------------------
    // drag and drop
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                return onDragStarted(event);
            case DragEvent.ACTION_DRAG_LOCATION:
                onDragLocation(event);
                return true;
            case DragEvent.ACTION_DROP:
                return onDrop(event);
            case DragEvent.ACTION_DRAG_EXITED:
                onDragExited();
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                onDragEnded();
                return true;
            default:
                return true;
        }
    }

    /**
     * Accepts the drag; a drag begun while search results are shown is remembered. The item of
     * an earlier open is no drop target of the new drag.
     */
    protected boolean onDragStarted(DragEvent event) {
        mDragStartedFromSearchResults = (mMainActivity != null && mMainActivity.getBrowseMode() == 2);
        mDropTargetView = null;
        return true;
    }

    public boolean onDrop(DragEvent event) {
        return processDrop(event);
    }

    public void onDragLocation(DragEvent event) {
    }

    public void onDragEnded() {
        mCurrentHandler.removeMessages(522);
        mDropTargetAdapterPosition = -1;
    }

    protected void onDragExited() {
        mCurrentHandler.removeMessages(522);
    }

    protected boolean processDrop(DragEvent event) {
        return false;
    }

    public File getDropPath() {
        return (mDropTargetPath != null) ? new File(mDropTargetPath) : null;
    }

    /**
     * True while the drop target is one of the dragged items or lies inside a dragged folder:
     * it is neither opened nor dropped onto.
     */
    protected boolean isTargetDestDragging() {
        return mDropTargetPath != null && mMainActivity != null
                && (mMainActivity.isSelectedFile(mDropTargetPath)
                        || mMainActivity.isChildOfSelected(mDropTargetPath));
    }

    /**
     * True when the drop target is the directory being shown or one of its rows, so a target left
     * over from a folder no longer shown is not dropped into.
     */
    protected boolean isTargetDirOpen() {
        if (mDropTargetPath == null || mMainActivity == null || mMainActivity.getCurrDir() == null) {
            return true;
        }
        File target = new File(mDropTargetPath);
        File currDir = mMainActivity.getCurrDir();
        return target.equals(currDir) || currDir.equals(target.getParentFile());
    }

    /**
     * Opens the target folder (message 522) once the pointer has rested on it for a moment. A
     * hover already pending for the same target is kept; one for another target is replaced.
     */
    protected void sendHovertoTarget(IconifiedText target, int adapterPosition) {
        if (target == null || mCurrentHandler.hasMessages(522, target)) {
            return;
        }
        mCurrentHandler.removeMessages(522);
        Message msg = mCurrentHandler.obtainMessage(522, adapterPosition, adapterPosition, target);
        mCurrentHandler.sendMessageDelayed(msg, HOVER_OPEN_DELAY);
    }

    /**
     * Scrolls the list while the drag pointer is near its top or bottom edge.
     */
    protected void dragUnderScroll(AbsListView list, int y) {
        if (list == null) {
            return;
        }
        int height = list.getHeight();
        int edge = (mDragItemHeight > 0) ? mDragItemHeight : height / 8;
        if (y < edge) {
            list.smoothScrollBy(-edge, 200);
        } else if (y > height - edge) {
            list.smoothScrollBy(edge, 200);
        }
    }

    protected void stopScrolling(AbsListView list) {
        if (list != null) {
            list.smoothScrollBy(0, 0);
        }
    }

    protected void setDragCol(int col) {
        mCurrIn = col;
    }
}
