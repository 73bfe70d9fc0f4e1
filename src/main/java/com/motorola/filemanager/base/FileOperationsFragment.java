/*
 * Gives file-list fragments their shared browsing and file-operation behaviour: directory scans,
 * thumbnail loading, multi-select action mode, copy/move/paste, delete, rename, new folders, zip
 * creation, archive preview and extraction, share, print, update install and drag-and-drop
 * targeting. Work runs on worker threads (DirectoryScanner, ThumbnailLoader, DeleteThread, Zip,
 * Unzip, PreviewZip, OpenPreviewZipFile). These report back by sending numbered messages to
 * mCurrentHandler, and handleMessage dispatches them. For example, 500 carries a DirectoryContents
 * into showDirectoryContents, which fills the adapter and starts a ThumbnailLoader whose 502
 * messages set icons by index. refreshList calls stopActivityThread before every new scan, which
 * stops all workers, empties the lists and dismisses dialogs, so stale results have nothing to
 * land on. Subclasses supply the scanner and the view through hooks that are empty here.
 */
package com.motorola.filemanager.base;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.threads.DeleteThread;
import com.motorola.filemanager.threads.DirectoryScanner;
import com.motorola.filemanager.threads.OpenPreviewZipFile;
import com.motorola.filemanager.threads.PreviewZip;
import com.motorola.filemanager.threads.ThumbnailLoader;
import com.motorola.filemanager.threads.Unzip;
import com.motorola.filemanager.threads.Zip;
import com.motorola.filemanager.ui.ActionModeHandler;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.ui.IconifiedTextView;
import com.motorola.filemanager.ui.ShadowBuilder;
import com.motorola.filemanager.ui.SortingSetUpInterface;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.filemanager.utils.MimeTypeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Abstract base for browsing fragments. A subclass must override createDirectoryScanner for
 * refreshList to start any scan, and initFileListView to set mFileListView, which
 * getFileListToOperate and the drag code dereference.
 */
public abstract class FileOperationsFragment extends BaseFileManagerFragment {

    /**
     * The list or grid that shows entries; onDragLocation treats a GridView differently from a
     * plain list when mapping a drag point to a position.
     */
    protected AbsListView mFileListView;
    /**
     * The running directory scan, created by the subclass hook and swapped under
     * mDirectoryScannerLock; showDirectoryContents drops the reference once its result arrives.
     */
    protected DirectoryScanner mDirectoryScanner;
    /**
     * Set only for paths under /storage/rfs by startBrowseTimer; timeUp, removeBrowseTimer and
     * stopActivityThread cancel it and set it back to null.
     */
    protected Timer mLoadingTimer;

    private ThumbnailLoader mThumbnailLoader;
    protected Zip mZip;
    protected Unzip mUnzip;
    protected OpenPreviewZipFile mOpenPreZip;
    /**
     * Absolute path of the archive being created, previewed or extracted; handleZipFile and
     * zipMultipleFiles set it, and previewZipFile, openZipFile, unzipPreviewZipFile and
     * showOverwriteDialog read it later.
     */
    private String mZipFileName = null;
    /**
     * Paths chosen for compression, kept between zipMultipleFiles and the overwrite confirmation
     * so the dialog callback can still start the Zip thread.
     */
    private String[] mInputFileNames = null;
    /**
     * These flags are set when progress messages 511, 514 and 560 arrive (mDeleting on 521). The
     * Back key handler of the progress dialog reads them to pick which worker to stop.
     */
    private boolean mZipping = false;
    private boolean mUnzipping = false;
    private boolean mPreZipOpening = false;
    /**
     * Password for the archive in preview; null means the archive was read as unencrypted by
     * handleZipFile.
     */
    private String mPassword = null;

    protected View mIconPlaceHolder = null;
    protected ProgressDialog loadingDialog = null;
    /**
     * Folder that extraction writes into, or the folder a new archive is written to, depending on
     * which flow last set it.
     */
    private String mTopPath = null;

    protected File mContextFile = null;

    private Object mDirectoryScannerLock = new Object();
    private Object mThumbnailLock = new Object();
    private Object mZipUnzipLock = new Object();

    protected boolean mScanMediaFiles = false;
    protected IconifiedText mCurrHighlightedItem = null;
    protected IconifiedTextListAdapter mFileListAdapter = null;
    /**
     * Backing list handed to the adapter; contentUpdate and addItemsToAdapter refill it, with
     * directories placed before files.
     */
    private ArrayList<IconifiedText> mFileListItems = new ArrayList<IconifiedText>();
    protected List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    protected List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    protected MediaStore.Files mFiles = new MediaStore.Files();
    /**
     * Directories then files in scan order. Thumbnail message 502 uses msg.arg1 as an index into
     * this list, so the order must match what ThumbnailLoader was given.
     */
    private ArrayList<IconifiedText> mDirectoryEntries = new ArrayList<IconifiedText>();
    protected boolean mWaitingforFirstBrowseResult = true;
    private DeleteThread mDeleteThread = null;
    private Object mDeleteLock = new Object();
    private boolean mDeleting = false;

    /**
     * Set by updateListDisplay when a dialog is showing; onResume performs the deferred
     * notifyDataSetChanged and clears it.
     */
    protected boolean mToUpdateList = false;

    /**
     * Posted to the UI thread by timerMethod when a remote directory has vanished. The null check
     * and reset make it act once even if several timer ticks queue it before the cancel takes
     * effect.
     */
    protected Runnable timeUp = new Runnable() {
        public void run() {
            if (mLoadingTimer != null) {
                hideLoadingDialog();
                createHostErrorDialog();

                mLoadingTimer.cancel();
                mLoadingTimer = null;
            }
        }
    };

    /**
     * Posted through runOnUiThread by updateAdapter so adapter notifications from worker-driven
     * code always run on the UI thread.
     */
    private Runnable mNotifyAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            mFileListAdapter.notifyDataSetChanged();
        }
    };

    protected ProgressDialog progressInfoDialog = null;

    /**
     * Each sort interface reads and writes one direction flag on the shared application object.
     * The chosen ascending or descending order therefore lasts beyond this fragment instance.
     */
    protected SortingSetUpInterface mNameSortIface = new SortingSetUpInterface() {
        public boolean isDescending() {
            return mFileManagerApp.mIsDescendingName;
        }

        public void setDescending(boolean aDescending) {
            mFileManagerApp.mIsDescendingName = aDescending;
        }
    };

    protected SortingSetUpInterface mDateSortIface = new SortingSetUpInterface() {
        public boolean isDescending() {
            return mFileManagerApp.mIsDescendingDate;
        }

        public void setDescending(boolean aDescending) {
            mFileManagerApp.mIsDescendingDate = aDescending;
        }
    };

    protected SortingSetUpInterface mSizeSortIface = new SortingSetUpInterface() {
        public boolean isDescending() {
            return mFileManagerApp.mIsDescendingSize;
        }

        public void setDescending(boolean aDescending) {
            mFileManagerApp.mIsDescendingSize = aDescending;
        }
    };

    protected SortingSetUpInterface mTypeSortIface = new SortingSetUpInterface() {
        public boolean isDescending() {
            return mFileManagerApp.mIsDescendingType;
        }

        public void setDescending(boolean aDescending) {
            mFileManagerApp.mIsDescendingType = aDescending;
        }
    };

    /**
     * Long-press starts multi-select and then a drag of the current selection. Outside launch mode
     * 250 it returns false so the view's default long-click handling applies.
     */
    protected AdapterView.OnItemLongClickListener fileListLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) parent.getAdapter();
            if (mMainActivity.getLaunchMode() != 250) {
                return false;
            }
            // Start multi select with the long pressed item when nothing is selected yet
            if (mMainActivity.getActionMode() == null && mMainActivity.getPasteMode() == 350) {
                adapter.setItemChecked(position);
                if (mIconPlaceHolder != null) {
                    mIconPlaceHolder.setVisibility(View.GONE);
                }
                startMultiSelect();
            }
            // The drag's ClipData carries the storage medium mode as text under the
            // "EXTRA_KEY_SOURCE" label. The shadow is built with the number of selected files. If
            // nothing is selected no drag starts, but the press is still consumed.
            if (adapter.isSomeFileSelected()) {
                mShadow = new ShadowBuilder(view, adapter.getSelectFiles().size(), mContext);
                mData = ClipData.newPlainText("EXTRA_KEY_SOURCE",
                        Integer.toString(mMainActivity.getStorageMediumMode()));
                view.startDrag(mData, mShadow, null, 0);
                setDragCol(mCurrIn);
            }
            return true;
        }
    };

    public FileOperationsFragment(int aLayout) {
        super(aLayout);
    }

    public FileOperationsFragment() {
        super();
    }

    /**
     * The view is initialised before the adapter because the adapter setup and later selection
     * calls assume mFileListView is in place.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initFileListView();
        initFileListAdapter();
    }

    protected void initFileListView() {

    }

    protected void initFileListAdapter() {
        // The adapter is given mFileListItems, which is empty until a scan result or sort fills
        // it.
        mFileListAdapter = new IconifiedTextListAdapter(getActivity(), mCurrentHandler);
        mFileListAdapter.setListItems(mFileListItems, false);
        mFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Records the item as the drop target, then either enters a directory (making it current and
     * rescanning) or opens a file. A null path or a path that no longer exists does nothing.
     */
    public void openSelectedItem(String path, IconifiedText selectedItem) {
        if (path != null) {
            File sel = new File(path);
            mDropTargetView = selectedItem;
            if (mDropTargetView != null) {
                mDropTargetPath = mDropTargetView.getPathInfo();
            }
            if (sel != null && sel.exists()) {
                if (sel.isDirectory()) {
                    mMainActivity.setCurrDir(sel);
                    refreshList(sel);
                } else {
                    openFile(sel);
                }
            }
        }
    }

    /**
     * In launch mode 250 an archive goes through the preview flow in handleZipFile instead of
     * being handed to an external viewer; every other file goes to the activity's openFile. Any
     * exception is only printed.
     */
    protected void openFile(File itemFile) {
        try {
            if (mMainActivity.getLaunchMode() == 250
                    && FileUtils.isZipFile(itemFile.getName())) {
                handleZipFile(itemFile);
            } else {
                mMainActivity.openFile(itemFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null directory ends the activity. Otherwise every worker is stopped and the lists are
     * cleared before the new scanner starts, so results from the previous scan cannot be mixed
     * into the new one.
     */
    public void refreshList(File fileName) {
        if (fileName == null) {
            FileManagerApp
                    .log("FileOperationsFragment: refreshList null directory, finish the activity",
                            true);
            getActivity().finish();
        } else {
            stopActivityThread();
            synchronized (mDirectoryScannerLock) {
                createDirectoryScanner(fileName);
                // Stays null if the subclass hook creates nothing, and then no scan or timer
                // starts.
                if (mDirectoryScanner != null) {
                    mDirectoryScanner.start();
                    // Only paths under /storage/rfs get the watchdog timer that detects a lost
                    // remote host.
                    if (fileName.getAbsolutePath().startsWith("/storage/rfs")) {
                        startBrowseTimer(fileName);
                    }
                }
            }
        }
    }

    protected void createDirectoryScanner(File fileName) {
    }

    /**
     * Builds and schedules the timer on a separate short-lived thread. The timer reference is
     * published from that thread.
     */
    protected void startBrowseTimer(final File remoteDirectory) {
        new Thread() {
            @Override
            public void run() {

                // The timer's first check comes after 10 s and repeats every 10 s until
                // removeBrowseTimer cancels it, or timeUp does once the host error is shown.
                mLoadingTimer = new Timer();
                mLoadingTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timerMethod(remoteDirectory);
                    }
                }, 10000, 10000);
            }
        }.start();
    }

    /**
     * Runs on the timer's thread. It returns when the fragment is detached, because getActivity
     * would be null. It raises the host error only when the remote directory no longer exists and
     * the activity is not already on the remote device page.
     */
    protected void timerMethod(File remoteDirectory) {
        if (getActivity() == null) {
            return;
        }
        if (remoteDirectory.exists() == false && mMainActivity.isRemoteDevicePage() == false) {
            getActivity().runOnUiThread(timeUp);
        }
    }

    /**
     * Called when a scan result arrives (message 500) and from stopActivityThread; purge drops the
     * cancelled task from the timer queue.
     */
    public void removeBrowseTimer() {
        if (mLoadingTimer != null) {
            mLoadingTimer.cancel();
            mLoadingTimer.purge();
            mLoadingTimer = null;
        }
    }

    public void updateNoItemsInfo(boolean showDetailPage) {
        return;
    }

    /**
     * Clears the previous highlight first so at most one item stays highlighted, then stores the
     * item the adapter matched for the path. A null path is only logged.
     */
    public void updateHighlightedItem(String aSelectedPath) {
        if (aSelectedPath != null) {
            if (mCurrHighlightedItem != null) {
                mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
            }
            mCurrHighlightedItem = mFileListAdapter.updateHighlightedItem(aSelectedPath, false);
            if (getActivity() != null) {
                // Force the options menu to be updated
                getActivity().invalidateOptionsMenu();
            }
        } else {
            FileManagerApp.log("FileOperationsFragment: Failed to update highlighted item", true);
        }
    }

    public IconifiedText getHighlightedItem() {
        return mCurrHighlightedItem;
    }

    public void onDestroy() {
        FileManagerApp.log("FileOperationsFragment: ondestroy called", false);
        stopActivityThread();
        super.onDestroy();
    }

    /**
     * Stopping is cooperative: requestStop asks each worker to end and the reference is dropped at
     * once. A loader that is still finishing can send messages, which the thread id check in case
     * 502 filters out.
     */
    protected void stopActivityThread() {
        FileManagerApp.log("FileOperationsFragment: stopActivityThread", false);
        if (mDirectoryScanner != null) {
            synchronized (mDirectoryScannerLock) {
                if (mDirectoryScanner.isAlive()) {
                    FileManagerApp
                            .log("FileOperationsFragment: Dir thread still alive stop", false);
                    mDirectoryScanner.requestStop();
                }
                mDirectoryScanner = null;
            }
        }
        if (mThumbnailLoader != null) {
            synchronized (mThumbnailLock) {
                if (mThumbnailLoader.isAlive()) {
                    FileManagerApp.log("FileOperationsFragment: Thumb thread still alive stop",
                            false);

                    mThumbnailLoader.requestStop();
                }
                mThumbnailLoader = null;
            }
        }

        // Clearing the lists after stopping the workers leaves the adapter empty until the next
        // scan result arrives.
        mListDir.clear();
        mListFile.clear();
        emptyList();

        stopZipThread();

        stopUnzipThread();

        stopDeleteThread();

        stopOpenPreZipThread();

        hideProgressInfoDialog();

        hideLoadingDialog();

        removeBrowseTimer();
    }

    /**
     * Synchronized on the fragment so two callers cannot interleave the clear and the notify.
     */
    private synchronized void emptyList() {
        mDirectoryEntries.clear();
        updateAdapter(false);
        FileManagerApp.log("FileOperationsFragment: emptylist", false);
    }

    /**
     * The delay flag does not change behaviour here. If the fragment is detached, getActivity
     * returns null and the resulting exception is caught and printed.
     */
    protected void updateAdapter(boolean delay) {
        FileManagerApp.log("FileOperationsFragment:  updateAdapter !", false);
        try {
            if (mFileListAdapter != null) {
                getActivity().runOnUiThread(mNotifyAdapterRunnable);
            }
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }

    /**
     * The handler is bound to this fragment and its listener routes every action item click to
     * handleActionItemClicked. Select mode 251 is set on the adapter after the action mode has
     * started. Failures are logged and leave action mode unchanged.
     */
    public void startMultiSelect() {
        try {
            ActionModeHandler actionModeHandler = new ActionModeHandler(
                    (MainFileManagerActivity) getActivity(), mFileListView, FileOperationsFragment.this);

            if (actionModeHandler != null) {
                actionModeHandler
                        .setActionModeListener(new ActionModeHandler.ActionModeListener() {

                            @Override
                            public boolean onActionItemClicked(MenuItem item) {
                                return (FileOperationsFragment.this).handleActionItemClicked(item);
                            }
                        });

                mMainActivity.setActionModeHandler(actionModeHandler);
                mMainActivity.setActionMode(actionModeHandler.startActionMode());

                mFileListAdapter.setSelectMode(251);
            }
        } catch (Exception e) {
            FileManagerApp.log("Exception in startMultiSelect", true);
            e.printStackTrace();
        }
    }

    /**
     * Selections are cleared only in paste mode 350; in the other paste modes the checked items
     * stay, so a pending copy or move keeps its marks. Message 540 is not handled here and falls
     * through to super.handleMessage.
     */
    public void exitMultiSelect() {
        try {
            mContentView.setSelected(false);
            if (mMainActivity.getPasteMode() == 350) {
                mFileListAdapter.unSelectAll();
            }
            mFileListAdapter.setSelectMode(250);
            mMainActivity.setActionModeHandler(null);
            mMainActivity.setActionMode(null);
            mCurrentHandler.obtainMessage(540)
                    .sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects everything, then refreshes the action mode so its title shows the new count; without
     * an adapter only the refresh happens.
     */
    public void handleSelectAll() {
        if (mFileListAdapter != null) {
            mFileListAdapter.selectAll();
        }
        // Redisplay title bar & menus for action mode with updated count
        mMainActivity.invalidateActionModeMenu();
    }

    public void handleUnSelectAll() {
        try {
            mFileListAdapter.unSelectAll();
            // Redisplay title bar & menus for action mode with updated count
            mMainActivity.invalidateActionModeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first selection opens action mode; later ones only refresh its title and menus.
     */
    public void handleSelectMultiple() {
        try {
            if (mMainActivity.getActionMode() != null) {
                // Redisplay title bar & menus for action mode with updated
                // count
                mMainActivity.invalidateActionModeMenu();
            } else {
                startMultiSelect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSomeFileSelected() {
        return mFileListAdapter != null ? mFileListAdapter.isSomeFileSelected() : false;
    }
    
    /**
     * Returns -1 when there is no adapter. The details action treats -1 as "no single item".
     */
    public int isSingleFileSelected() {
        return mFileListAdapter != null ? mFileListAdapter.isSingleFileSelected() : -1;
    }

    /**
     * Decides whether a paste would land where the first pasted file already is. It returns true
     * when no target path is known, when the target is the file itself or its parent folder, or
     * when the target is a file in that same parent. Example: pasting /a/b/x.txt onto /a/b or onto
     * the file /a/b/y.txt gives true, and onto /a/c gives false. Any exception, such as an empty
     * paste list, yields false.
     */
    protected boolean isSourceandDestSame() {
        try {
            ArrayList<String> pasteFiles = mMainActivity.getPasteFiles();
            File pasteFile = new File(pasteFiles.get(0));
            FileManagerApp.log("pasteFile " + pasteFiles.get(0), false);
            File targetFile = null;
            // A dragged-over view takes priority; otherwise the remembered path from
            // onDragLocation or openSelectedItem is used.
            if (mDropTargetView == null) {
                FileManagerApp.log("mDropTargetPath " + mDropTargetPath, false);
                if (mDropTargetPath == null) {
                    return true;
                }
                targetFile = new File(mDropTargetPath);
            } else {
                targetFile = new File(mDropTargetView.getPathInfo());
                FileManagerApp.log("FileOperationsFragment: mDropTargetView "
                        + mDropTargetView.getPathInfo(), false);
            }
            if (pasteFile != null && targetFile != null) {
                String pasteFileParent = pasteFile.getParent();
                if (pasteFile.equals(targetFile)
                        || (pasteFileParent != null && pasteFileParent.equals(targetFile.getPath()))) {
                    return true;
                }
                if ((!targetFile.isDirectory() && (pasteFileParent != null
                        && pasteFileParent.equals(targetFile.getParent())))) {
                    return true;
                }
                FileManagerApp.log("FileOperationsFragment: pasteFile " + pasteFile.getAbsolutePath()
                        + "/ntargetFile" + targetFile.getAbsolutePath() + "false", false);
            } else {
                FileManagerApp.log("FileOperationsFragment: pasteFile or targetFile is null", true);
            }
            return false;
        } catch (Exception ie) {
            ie.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the view has no adapter. The selection itself comes from mFileListAdapter,
     * not from the view's adapter.
     */
    protected ArrayList<String> getFileListToOperate() {
        ArrayList<String> tempCopy = null;
        if (mFileListView.getAdapter() != null) {
            tempCopy = mFileListAdapter.getSelectFiles();
        }
        return tempCopy;
    }

    public int getSelectDevicesNum() {
        return 0;
    }

    /**
     * Stores the selection as paste files and switches to paste mode 351. Nothing changes if the
     * selection is empty.
     */
    public void handleMove() {
        if(addCopyFileList() == true) {
            mMainActivity.setPasteMode(351);
            Toast.makeText(mContext, FileUtils.fragGetString(2131361850, mContext), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pastes into targetPath, or into the current directory when it is null. A trailing slash is
     * appended so the path always names a folder.
     */
    public void handlePaste(ArrayList<String> filesToBePasted, String targetPath) {
        mDropTargetView = null;
        if (filesToBePasted == null || filesToBePasted.size() == 0
                || filesToBePasted.get(0) == null) {
            FileManagerApp.log("FileOperationsFragment: No source file to paste", true);
            return;
        }

        if (targetPath == null) {
            targetPath = mMainActivity.getCurrDir().toString();
        }

        if (!targetPath.endsWith("/")) {
            targetPath = targetPath.concat("/");
        }

        File targetFile = new File(targetPath);
        File sourceFile = new File(filesToBePasted.get(0));
        // Only writability of the target is checked; the source is taken from the first entry. In
        // paste mode 352 the files are copied. Otherwise they are moved, unless the target equals
        // the first file's parent. java.io.File drops the trailing slash, so "/s/" equals the
        // parent of "/s/a.txt".
        if (targetFile.canWrite()) {
            if (mMainActivity.getPasteMode() == 352) {
                mMainActivity.copyFiles(filesToBePasted, targetPath);
                return;
            } else {
                if (!targetFile.equals(sourceFile.getParentFile())) {
                    mMainActivity.moveFiles(filesToBePasted, targetPath);
                    return;
                } else {
                    // moving the selected files into their own parent directory
                    Toast.makeText(mContext, 2131361968, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // display source or target is unavailable.
            if (mMainActivity.getPasteMode() == 352) {
                Toast.makeText(mContext, 2131361969, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, 2131361968, Toast.LENGTH_SHORT).show();
            }
        }

        // Reached only on the failure paths; a started copy or move returns early and leaves the
        // checks for the transfer result to handle.
        if (mFileListAdapter != null) {
            mFileListAdapter.uncheckSelectedItems();
        }
    }

    /**
     * Same as handleMove but sets paste mode 352, which handlePaste treats as a copy.
     */
    public void handleCopy() {
        if (addCopyFileList()) {
            mMainActivity.setPasteMode(352);
            Toast.makeText(mContext, FileUtils.fragGetString(2131361850, mContext),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prints only the first selected file. A failure logs and closes action mode.
     */
    public void handlePrint() {
        try {
            ArrayList<String> printFileList = getFileListToOperate();
            if (printFileList != null) {
                File printFile = FileUtils.getFile(printFileList.get(0));
                printFile(printFile);
            }
        } catch (Exception e) {
            FileManagerApp.log("FileOperationsFragment: Error occurred while handlePrint: " + e,
                    true);
            mMainActivity.clearActionMode();
        }
    }

    /**
     * Shares only the first selected file. Action mode closes right away, while ShareFileTask
     * builds the intent off the UI thread.
     */
    public void handleShare() {
        try {
            ArrayList<String> shareFileList = getFileListToOperate();
            if (shareFileList != null) {
                File shareFile = FileUtils.getFile(shareFileList.get(0));
                new ShareFileTask().execute(shareFile);
                mMainActivity.clearActionMode();
            }
        } catch (Exception e) {
            FileManagerApp.log("FileOperationsFragment: Error occurred while handleShare: " + e,
                    true);
            mMainActivity.clearActionMode();
        }
    }

    /**
     * Copies the current selection into the activity's paste list. It returns false for no
     * selection or on an exception, and the callers then leave the paste mode unchanged.
     */
    private boolean addCopyFileList() {
        boolean ret = false;
        try {
            ArrayList<String> tempCopy = getFileListToOperate();
            if (tempCopy != null && tempCopy.size() > 0) {
                mMainActivity.setPasteFiles(tempCopy);
                ret = true;
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            ret = false;
        }
        return ret;
    }

    public void handleDelete() {
        try {
            ArrayList<String> deleteFiles = getFileListToOperate();
            if (deleteFiles != null && deleteFiles.size() > 0) {
                FileManagerApp.log("FileOperationsFragment: Deleting files " + deleteFiles, false);
                deleteSelected(deleteFiles);
                mMainActivity.clearActionMode();
            }
        } catch (Exception ie) {
            ie.printStackTrace();
            mMainActivity.clearActionMode();
        }
    }

    /**
     * The DeleteThread reports through mCurrentHandler: 521 opens the progress dialog and 505
     * delivers the result to handleMessage.
     */
    protected void deleteSelected(final ArrayList<String> deleteFiles) {
        try {
            mDeleteThread = new DeleteThread(deleteFiles, mCurrentHandler, getActivity(),
                    mContext);
            if (mDeleteThread != null) {
                mDeleteThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * arg1 values 1 and 2 pick between two plural strings, with arg2 as both the quantity and the
     * format argument; any other arg1 shows a single fixed message.
     */
    protected void deleteCompletedMessage(Message msg) {
        hideProgressInfoDialog();

        if (msg.arg1 == 1) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getQuantityString(2131427330,
                            msg.arg2, msg.arg2), Toast.LENGTH_SHORT).show();
        } else if (msg.arg1 == 2) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getQuantityString(2131427331, msg.arg2,
                            msg.arg2), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, 2131361905, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * The progress dialog is not dismissed here; only its message changes, and mDeleting is
     * cleared even when no thread existed.
     */
    private void stopDeleteThread() {
        if (mDeleteThread != null) {
            synchronized (mDeleteLock) {
                if (mDeleteThread.isAlive()) {
                    mDeleteThread.requestStop();
                }
                mDeleteThread = null;
            }

            if (progressInfoDialog != null) {
                String deletingString = FileUtils.fragGetString(2131361904, mContext);
                if (deletingString.length() > 0) {
                    progressInfoDialog.setMessage(deletingString);
                }
            }
        }

        mDeleting = false;
    }

    /**
     * Renames only the first selected entry; with nothing selected it just logs.
     */
    public void handleRename(String newFileName) {
        try {
            ArrayList<String> selectedFile = getFileListToOperate();
            if (selectedFile != null && selectedFile.size() > 0) {
                renameFileOrFolder(new File(selectedFile.get(0)), newFileName);
            } else {
                FileManagerApp.log(
                        "FileOperationsFragment: selectedFile could not be determined in handleRename",
                        true);
            }
        } catch (Exception e) {
            FileManagerApp.log("FileOperationsFragment: Error occurred during handleRename: " + e,
                    true);
            mMainActivity.clearActionMode();
        }
    }

    /**
     * The trimmed name is validated before use, so " a.txt " becomes "a.txt". A name containing
     * any RECENT_FILE_DELIMITER entry opens dialog 15. An empty name, or one starting with "."
     * while hidden files are not shown, opens dialog 14. A file without a parent leaves newFile
     * null, which rename reports as a failure.
     */
    protected void renameFileOrFolder(File aFileName, String newFileName) {
        try {
            boolean isSuccess = false;
            String newFileNameTrim = newFileName.trim();
            for (int i = 0; i < FileManagerApp.RECENT_FILE_DELIMITER.length; i++) {
                if (newFileNameTrim.contains(FileManagerApp.RECENT_FILE_DELIMITER[i])) {
                    mMainActivity.showDialog(15, "", this);
                    return;
                }
            }
            if (newFileNameTrim.length() == 0
                    || (newFileNameTrim.startsWith(".") && !(FileManagerApp
                            .getHiddenViewEnabled(mContext)))) {
                mMainActivity.showDialog(14, "", this);
                return;
            }
            File newFile = null;
            File parentFile = aFileName.getParentFile();
            if (parentFile != null) {
                newFile = FileUtils.getFile(parentFile, newFileNameTrim);
            }
            isSuccess = rename(aFileName, newFile);
            // The media store is updated only after the on-disk rename succeeded.
            if (isSuccess) {
                new FileUtils.UpdateMediaStoreThread(aFileName, newFile, mContext).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void showDetailInfoFragment(IconifiedText selectedItem) {
        return;
    }

    /**
     * Returns true only when renameTo succeeded. If the new name already exists, dialog 13 shows
     * that name and the method returns false with no toast and without closing action mode.
     */
    protected boolean rename(File aOldFileName, File aNewFileName) {
        // Variable Declarations
        boolean ret = false;
        int toastString = 0;

        if (aNewFileName != null && aNewFileName.exists()) {
            // one file/folder exists with name
            mMainActivity.showDialog(13,
                    aNewFileName.getName(), this);
        }
        else {
            if (aOldFileName != null && aNewFileName != null
                    && aOldFileName.renameTo(aNewFileName)) {
                // Shortcuts and recent files are resynced before the list refresh so the home page
                // shows the new path.
                checkImpactForShortcut(aOldFileName, aNewFileName);
                checkImpactForRecentFile(aOldFileName, aNewFileName);
                File currentDir = mMainActivity.getCurrDir();
                // Without action mode the subclass hook decides how to refresh. With it the
                // current directory is rescanned, or the new path is when the current directory
                // itself was renamed away.
                if(mMainActivity.getActionMode() == null) {
                    refreshAfterFolderRename(aOldFileName, aNewFileName);
                } else {
                    if(currentDir != null) {
                        if(currentDir.exists()) {
                            refreshList(currentDir);
                        } else {
                            refreshList(aNewFileName);
                        }
                    }
                }
                // The success toast depends on whether the new path is a directory; on failure the
                // choice depends on the old path.
                if (aNewFileName.isDirectory()) {
                    toastString = 2131361908;
                } else {
                    toastString = 2131361907;
                }
                ret = true;
    
            } else if (aOldFileName != null && aOldFileName.isDirectory()) {
                toastString = 2131361910;
            } else {
                toastString = 2131361909;
            }
    
            Toast.makeText(mContext, toastString, Toast.LENGTH_SHORT).show();
            mMainActivity.clearActionMode();
        }
        return ret;
    }
    
    protected void refreshAfterFolderRename(File aOldFileName, File aNewFileName){}

    /**
     * Rebuilds the display list from the separately sorted directory and file lists, keeping
     * directories first; SortFilesTask calls it after sorting.
     */
    protected void contentUpdate() {
        FileManagerApp.log("FileOperationsFragment:  contentUpdate()", false);
        mFileListItems.ensureCapacity(mListDir.size() + mListFile.size());
        mFileListItems.clear();

        mFileListItems.addAll(mListDir);
        mFileListItems.addAll(mListFile);
        mFileListAdapter.setListItems(mFileListItems, false);
        mFileListAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces mFileListAdapter with a fresh adapter over the new entries. Any exception is
     * logged, and the list stays as far as it got.
     */
    private void addItemsToAdapter(ArrayList<IconifiedText> directoryEntries) {
        try {
            mFileListAdapter = new IconifiedTextListAdapter(mContext, mCurrentHandler);
            mFileListItems.clear();
    
            boolean isInSelectedItemDir = false;
            if (directoryEntries != null && directoryEntries.size() > 0) {
                String itemPath = directoryEntries.get(0).getPathInfo();
                File file = new File(itemPath);
                String dirPath = file.getParent();
                // When a copy or move is pending (paste mode other than 350) and the shown folder
                // is the one the selection came from, entries still in the paste selection are
                // re-checked after a rescan.
                isInSelectedItemDir = mMainActivity
                        .getPasteMode() != 350
                        && mMainActivity.isInSelectedItemDirectory(dirPath);
            }
    
            for (int i = 0; i < directoryEntries.size(); i++) {
                IconifiedText iconifiedText = directoryEntries.get(i);
                if (null != iconifiedText) {
                    if (isInSelectedItemDir
                            && mMainActivity.isSelectedFile(iconifiedText.getPathInfo())) {
                        iconifiedText.setChecked(true);
                    }
                    mFileListItems.add(iconifiedText);
                }
            }
    
            mFileListAdapter.setListItems(mFileListItems, false);
            mFileListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            FileManagerApp.log("Exception in addItemsToAdapter", true);
            e.printStackTrace();
        }
    }

    /**
     * Handles a finished scan. The scanner reference is dropped because that thread is done.
     * mDirectoryEntries is rebuilt in the order ThumbnailLoader will index.
     */
    protected void showDirectoryContents(DirectoryContents contents) {
        mDirectoryScanner = null;
        mListDir = contents.listDir;
        mListFile = contents.listFile;
        if(mFileListView != null)
            mFileListView.clearTextFilter();
        int dirCount = mListDir.size();
        int fileCount = mListFile.size();
        mDirectoryEntries.ensureCapacity(dirCount + fileCount); // size the
                                                                // list
        mDirectoryEntries.clear();
        for (int i = 0; i < mListDir.size(); i++) {
            mDirectoryEntries.add(mListDir.get(i));
        }

        for (int i = 0; i < mListFile.size(); i++) {
            mDirectoryEntries.add(mListFile.get(i));
        }

        addItemsToAdapter(mDirectoryEntries);

        // A new loader is created for every listing; its thread id is what case 502 compares
        // against msg.arg2.
        mThumbnailLoader = new ThumbnailLoader(mDirectoryEntries, mCurrentHandler);
        if (mThumbnailLoader != null) {
            synchronized (mThumbnailLock) {
                mThumbnailLoader.setContext(mContext);
                mThumbnailLoader.start();
            }
        }

        // An archive the activity asked to open is handled once after the listing appears, then
        // the request is cleared so later scans do not reopen it.
        File zipFile = mMainActivity.getRequestedZipFile();
        if (zipFile != null) {
            handleZipFile(zipFile);
            mMainActivity.setRequestedZipFile(null);
            mMainActivity.setLocalSearch(false);
        }
    }

    /**
     * Returns the last path segment of the first selection, for example "/sdcard/Music/" becomes
     * "Music". An empty selection throws, which is caught, and null is returned.
     */
    public String getFileName() {
        String fileName = null;
        try {
            ArrayList<String> selectedFiles = getFileListToOperate();
            if (selectedFiles != null) {
                fileName = selectedFiles.get(0);
                if (fileName.endsWith("/")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                // removing '/' and internal file path
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }
            FileManagerApp.log("FileOperationsFragment: file name is: " + fileName, false);
        } catch (Exception e) {
            FileManagerApp.log("FileOperationsFragment: Exception when getting file name ", true);
        }
        return fileName;
    }

    public IconifiedTextListAdapter getAdapter() {
        return mFileListAdapter;
    }

    // To update the shortcuts on the home page when a file or folder has
    // been renamed.
    public void checkImpactForShortcut(File oldPathFile, File newPathFile) {
        boolean syncResult = mFileManagerApp.syncShortcut(oldPathFile.getAbsolutePath(),
                newPathFile.getAbsolutePath());
        if (syncResult) {
            Fragment curFragment = getFragmentManager()
                    .findFragmentById(R.id.content1);
            if (curFragment != null && curFragment instanceof HomePageBaseFragment) {
                HomePageBaseFragment homePageFragment = (HomePageBaseFragment) curFragment;
                if (homePageFragment != null) {
                    homePageFragment.updateShortcuts();
                }
            }
        }
    }

    /**
     * Same pattern as checkImpactForShortcut but for the recent-files list.
     */
    public void checkImpactForRecentFile(File oldPathFile, File newPathFile) {
        boolean syncResult = mFileManagerApp.syncRecentFile(oldPathFile.getAbsolutePath(),
                newPathFile.getAbsolutePath());
        if (syncResult) {
            Fragment curFragment = getFragmentManager()
                    .findFragmentById(R.id.content1);
            if (curFragment != null && curFragment instanceof HomePageBaseFragment) {
                HomePageBaseFragment homePageFragment = (HomePageBaseFragment) curFragment;
                if (homePageFragment != null) {
                    homePageFragment.updateRecentFiles();
                }
            }
        }
    }

    /**
     * Checks run in order: empty name or hidden name without hidden view (long toast), then
     * delimiter characters, then an existing entry. Only after these does mkdirs run, which also
     * creates any missing parents.
     */
    public void createNewFolder(String folderName) {
        String newFolderNameTrim = folderName.trim();
        if (TextUtils.isEmpty(newFolderNameTrim)
                || (newFolderNameTrim.startsWith(".") && !(FileManagerApp
                        .getHiddenViewEnabled(mContext)))) {
            Toast.makeText(mContext, 2131361918, Toast.LENGTH_LONG).show();
            return;
        }
        for (int i = 0; i < FileManagerApp.RECENT_FILE_DELIMITER.length; i++) {
            if (newFolderNameTrim.contains(FileManagerApp.RECENT_FILE_DELIMITER[i])) {
                Toast.makeText(mContext, 2131361916, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        File newFolderFile = FileUtils.getFile(mMainActivity.getCurrDir(), newFolderNameTrim);
        if (newFolderFile.exists()) {
            Toast.makeText(mContext, 2131361914, Toast.LENGTH_SHORT).show();
            return;
        }
        // On success the parent is rescanned and the folder is inserted into the media store. The
        // no-items view is updated after success or a mkdirs failure, but not after the early
        // returns.
        if (newFolderFile.mkdirs()) {
            // folder created successfully
            refreshList(newFolderFile.getParentFile());
            new FileUtils.InsertFolderIntoMediaStoreThread(newFolderFile, mContext).start();
        } else {
            Toast.makeText(mContext, 2131361902, Toast.LENGTH_SHORT).show();
        }

        updateNoItemsInfo(false);
    }

    /**
     * Asks a running Zip thread to stop and changes the progress text. The dialog stays until a
     * later hide call.
     */
    private void stopZipThread() {
        if (mZip != null) {
            synchronized (mZipUnzipLock) {
                if (mZip.isAlive()) {
                    mZip.requestStop();
                }
                mZip = null;
            }
            if (progressInfoDialog != null) {
                String zippingString = FileUtils.fragGetString(2131361948, mContext);
                if (zippingString.length() > 0) {
                    progressInfoDialog.setMessage(zippingString);
                }
            }
        }

        mZipping = false;
    }

    /**
     * Same as stopZipThread for extraction; both share mZipUnzipLock.
     */
    private void stopUnzipThread() {
        if (mUnzip != null) {
            synchronized (mZipUnzipLock) {
                if (mUnzip.isAlive()) {
                    mUnzip.requestStop();
                }
                mUnzip = null;
            }
            if (progressInfoDialog != null) {
                String unzippingString = FileUtils.fragGetString(2131361949,
                        mContext);
                if (unzippingString.length() > 0) {
                    progressInfoDialog.setMessage(unzippingString);
                }
            }
        }

        mUnzipping = false;
    }
    
    /**
     * Same as stopZipThread for the thread that opens one entry from a previewed archive.
     */
    private void stopOpenPreZipThread() {
        if (mOpenPreZip != null) {
            synchronized (mZipUnzipLock) {
                if (mOpenPreZip.isAlive()) {
                    mOpenPreZip.requestStop();
                }
                mOpenPreZip = null;
            }
            if (progressInfoDialog != null) {
                String unzippingString = FileUtils.fragGetString(2131361950,
                        mContext);
                if (unzippingString.length() > 0) {
                    progressInfoDialog.setMessage(unzippingString);
                }
            }
        }

        mPreZipOpening = false;
    }

    /**
     * Opens entry number item of the previewed archive through the temporary preview folder. If
     * the folder path is empty, nothing happens. mZipFileName and mPassword must already be set by
     * previewZipFile.
     */
    public void openZipFile(int item) {
        if(FileManagerApp.getPreviewZipTmpFolder().length() != 0) {
            mOpenPreZip = new OpenPreviewZipFile(mZipFileName, FileManagerApp.getPreviewZipTmpFolder(), mPassword, item,
                    mCurrentHandler);
            if (mOpenPreZip != null) {
                synchronized (mZipUnzipLock) {
                    mOpenPreZip.start();
                }
            }
        }
    }
    
    /**
     * Extracts the chosen preview items into mTopPath, the folder previewZipFile derived from the
     * archive name.
     */
    public void unzipPreviewZipFile(ArrayList<IconifiedText> previewZipItems) {
        mUnzip = new Unzip(mZipFileName, mTopPath, mPassword,
                previewZipItems, mCurrentHandler);
        if (mUnzip != null) {
            synchronized (mZipUnzipLock) {
                mUnzip.start();
            }
        }
    }
    
    /**
     * PreviewZip lists the archive in the background and sends message 509 with a
     * DirectoryContents, which is shown in dialog 20.
     */
    public void handlePreviewZip() {
        FileManagerApp.log("FileOperationsFragment: enter handlePreviewZip()", false);
        try {
            PreviewZip listPreviewZip = new PreviewZip(mContext, mZipFileName,
                    mPassword, mCurrentHandler);
            listPreviewZip.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The extraction folder is the archive path without its extension plus "//", for example
     * "/sdcard/a.zip" gives "/sdcard/a//". handleZipFile has already ensured the name has a dot.
     */
    public void previewZipFile(String password) {
        FileManagerApp.log("FileOperationsFragment: enter previewZipFile " + password, false);
        int pos =mZipFileName.lastIndexOf('.');
        mTopPath = mZipFileName.substring(0, pos);
        mPassword = password; 
        FileManagerApp.log("FileOperationsFragment: folder path" + mTopPath, false);
        mTopPath += "//";
        // An empty password stops with a toast, while null (unencrypted archive) goes straight to
        // the preview.
        if (mPassword != null && mPassword.isEmpty() == true) {
            Toast.makeText(mContext, 2131361934,
                    Toast.LENGTH_SHORT).show();
        } else {
            handlePreviewZip();
        }
    }

    /**
     * Suggests an archive name from the first selection. A folder always gets ".zip" appended, so
     * "my.dir" becomes "my.dir.zip". A file loses its last extension, so "report.v2.pdf" becomes
     * "report.v2.zip", and "README" becomes "README.zip".
     */
    public String getZipFileName() {
        String fileName = null;
        try {
            boolean isFolder = false;
            ArrayList<String> selectedFiles = getFileListToOperate();
            if (selectedFiles != null && selectedFiles.size() > 0) {
                fileName = selectedFiles.get(0);
                File file = new File(fileName);
                isFolder = file.isDirectory();
                if (fileName.endsWith("/")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                // removing '/' and internal file path
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
            }

            if (fileName != null) {
                int index = fileName.lastIndexOf(".");
                if (index == -1 || isFolder) {
                    fileName = fileName + ".zip";
                } else {
                    fileName = fileName.substring(0, index) + ".zip";
                }
                FileManagerApp.log("FileOperationsFragment: zip file name is: " + fileName, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * The selection is frozen into mInputFileNames before zipping because the overwrite dialogs
     * may start the Zip thread later. Action mode closes whether or not anything was selected.
     */
    public void handleZip(String fileName, String password) {
        ArrayList<String> oldFileList = getFileListToOperate();
        if (oldFileList != null && oldFileList.size() > 0) {
            String[] zipInput = new String[oldFileList.size()];
            oldFileList.toArray(zipInput);
            mInputFileNames = zipInput;

            zipMultipleFiles(fileName, mEncryptionType, password);
            FileManagerApp.log("FileOperationsFragment: done calling zipMultipleFiles()", false);
        }

        // clear the action mode
        mMainActivity.clearActionMode();
    }

    /**
     * Both path fields are reset first so a failed validation cannot leave an old archive path
     * behind.
     */
    private void zipMultipleFiles(String targetZip, final int encryptionType, final String password) {
        FileManagerApp.log(
                "FileOperationsFragment: enter zipMultipleFiles() with encryptionType: "
                        + encryptionType, false);
        mZipFileName = null;
        mTopPath = null;
        if (targetZip == null || mInputFileNames == null) {
            Toast.makeText(mContext, 2131361951, Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < FileManagerApp.RECENT_FILE_DELIMITER.length; i++) {
            if (targetZip.contains(FileManagerApp.RECENT_FILE_DELIMITER[i])) {
                Toast.makeText(mContext, 2131361916, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        mZipFileName = targetZip;

        // Names without an archive extension get one: "backup" becomes "backup.zip" and "backup."
        // becomes "backup.zip".
        if (!FileUtils.isZipFile(mZipFileName)) {
            if (mZipFileName.endsWith(".")) {
                mZipFileName += "zip";
            } else {
                mZipFileName += ".zip";
            }
        }
        // check if the filename is valid or not
        if (mZipFileName.lastIndexOf(".") == 0) {
            Toast.makeText(
                    mContext, 2131361917, Toast.LENGTH_SHORT).show();
            return;
        }

        File currDir = mMainActivity.getCurrDir();
        if (currDir != null) {
            // If the first input is the current folder itself (its path with a trailing
            // separator), the archive goes into the parent folder. Otherwise it goes into the
            // current folder. Example: current /sdcard/Docs with input "/sdcard/Docs/" gives
            // "/sdcard/" plus the name.
            if (mInputFileNames[0].equals(currDir.getAbsolutePath() + File.separator)) {
                FileManagerApp.log(
                        "FileOperationsFragment: Input Filename and Current Directory are same",
                        false);
                mTopPath = currDir.getParent() + File.separator;
            } else {
                FileManagerApp
                        .log("FileOperationsFragment: Input Filename and Current Directory are NOT same",
                                false);
                mTopPath = currDir.getAbsolutePath() + File.separator;
            }
        }

        mZipFileName = mTopPath + mZipFileName;

        File zipFileObj = new File(mZipFileName);
        // An existing archive that is also one of the inputs first gets a confirmation dialog;
        // accepting it leads to the same overwrite dialog other existing archives get directly.
        if (zipFileObj.exists()) {
            for (int i = 0; i < mInputFileNames.length; i++) {
                if (mZipFileName.equals(mInputFileNames[i])) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    showOverwriteDialog(encryptionType, password);
                                }
                            });
                    builder.setMessage(2131361954);
                    AlertDialog dialog = builder.create();
                    if (mMainActivity != null && dialog != null) {
                        mMainActivity.showDialog(dialog);
                    }
                    return;
                }
            }
            showOverwriteDialog(encryptionType, password);
        } else {
            mZip = new Zip(mInputFileNames, mZipFileName, encryptionType,password, mCurrentHandler);
            if (mZip != null) {
                synchronized (mZipUnzipLock) {
                    mZip.start();
                }
            }
        }
    }

    /**
     * Sends the custom print action with the file's MIME type and a file Uri as the stream. If no
     * activity handles it, a toast is shown.
     */
    private void printFile(File printFile) {
        Intent printIntent = new Intent("com.motorola.android.intent.action.PRINT");
        printIntent.setType(MimeTypeUtil.getMimeType(mContext, printFile.getName()));
        printIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(printFile));
        FileManagerApp.log("FileOperationsFragment: Printing " + printFile.getAbsolutePath(), false);
        try {
            startActivity(printIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, 2131361919, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The Zip thread starts only from the positive button. It reads mInputFileNames and
     * mZipFileName at click time, so they must not change while the dialog is open.
     */
    private void showOverwriteDialog(final int encryptionType, final String password) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(2131361939,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        mZip = new Zip(mInputFileNames, mZipFileName, encryptionType,
                                password, mCurrentHandler);
                        if (mZip != null) {
                            synchronized (mZipUnzipLock) {
                                mZip.start();
                            }
                        }
                    }
                });
        builder.setMessage(2131361940);
        AlertDialog dialog = builder.create();
        if (mMainActivity != null && dialog != null) {
            mMainActivity.showDialog(dialog);
        }
    }

    /**
     * The archive name needs a dot after its first character: "archive" or ".zip" only shows a
     * toast with the name. Running extraction and preview workers are stopped before the new
     * archive becomes current.
     */
    public void handleZipFile(File zipFileToUnzip) {
        String fileName = zipFileToUnzip.getName();
        if (fileName.lastIndexOf(".") <= 0) {
            Toast.makeText(
                    mContext,
                    mContext.getResources().getString(2131361953,
                            fileName, fileName), Toast.LENGTH_LONG).show();
        } else {
            mZipFileName = zipFileToUnzip.getAbsolutePath();
            stopUnzipThread();
            stopOpenPreZipThread();
            
            try{
                // zip4j reads the archive header here. An encrypted archive asks for a password
                // through dialog 10, and an unreadable one raises ZipException and shows a toast.
                ZipFile zipFile = new ZipFile(mZipFileName);
                if(zipFile.isEncrypted()) {
                    mMainActivity.showDialog(10, "", this);
                } else {
                    previewZipFile(null);
                }
            } catch (ZipException e) {
                e.printStackTrace();
                Toast.makeText(mContext, 2131361952, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Offers the first selected file as an update package; a failure logs and closes action mode.
     */
    public void handleUpdateFile() {
        try {
            ArrayList<String> updateFileList = getFileListToOperate();
            if (updateFileList != null) {
                File updateFile = FileUtils.getFile(updateFileList.get(0));
                updateFile(updateFile);
            }
        } catch (Exception e) {
            FileManagerApp.log("FileOperationsFragment: handleUpdateFile(): exception occured",
                    false);
            e.printStackTrace();
            mMainActivity.clearActionMode();
        }
    }

    /**
     * Aborts for a null file or a finishing activity. The install broadcast is sent only from the
     * dialog's positive button, with the absolute path and the sender's package name as extras.
     */
    private void updateFile(final File aFile) {
        if (aFile == null) {
            FileManagerApp.log(
                    "FileOperationsFragment: updateFile(): the parameter aFile is null!", false);
            return;
        }
        if (mMainActivity.isFinishing() == true) {
            FileManagerApp.log(
                    "FileOperationsFragment: updateFile(): FileManagerActivity is finishing, abort installing updates!",
                    false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setNegativeButton(2131361856, null);
        builder.setPositiveButton(2131361855, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                FileManagerApp.log(
                        "FileOperationsFragment: UPDATE_PACKAGE path=" + aFile.getAbsolutePath(),
                        false);
                Intent i = new Intent("com.motorola.internal.intent.action.INSTALL_UPDATE_PACKAGE");
                i.putExtra("update_package", aFile.getAbsolutePath());
                i.putExtra("from", "com.motorola.filemanager");
                mMainActivity.sendBroadcast(i);

                // clear the action mode
                mMainActivity.clearActionMode();
            }
        });
        builder.setMessage(2131361859);
        AlertDialog dialog = builder.create();
        try {
            if (mMainActivity != null && dialog != null) {
                mMainActivity.showDialog(dialog);
            }
        } catch (Exception e) {
            FileManagerApp
                    .log("FileOperationsFragment: updateFile(): alert dialog failed to show!",
                            false);
        }
    }

    /**
     * Replaces any open progress dialog with a new indeterminate one that cannot be cancelled by
     * touch or the normal Back handling. It is not shown while the activity is finishing.
     */
    private void showProgressInfoDialog(String aProgressMsg) {
        try {
            if (!getActivity().isFinishing()) {
                hideProgressInfoDialog();
                progressInfoDialog = new ProgressDialog(mContext);
                progressInfoDialog.setMessage(aProgressMsg);
                progressInfoDialog.setIndeterminate(true);
                progressInfoDialog.setCancelable(false);
                progressInfoDialog.setCanceledOnTouchOutside(false);
                progressInfoDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;

                        // When Back key is pressed
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if ((progressInfoDialog != null) && (mZipping)) {
                                stopZipThread();
                            } else if ((progressInfoDialog != null) && (mUnzipping)) {
                                stopUnzipThread();
                            } else if ((progressInfoDialog != null) && (mDeleting)) {
                                stopDeleteThread();
                            } else if ((progressInfoDialog != null) && (mPreZipOpening)) {
                                stopOpenPreZipThread();
                            }
                            result = true;
                        }

                        return result;
                    }
                });
                if (!getActivity().isFinishing() && progressInfoDialog != null) {
                    try {
                        progressInfoDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets all four activity flags along with the dialog so a later Back press cannot stop work
     * that has already finished.
     */
    public void hideProgressInfoDialog() {
        if (progressInfoDialog != null) {
            progressInfoDialog.dismiss();
            progressInfoDialog = null;
            mZipping = false;
            mUnzipping = false;
            mDeleting = false;
            mPreZipOpening = false;
        }
    }

    /**
     * Delete, rename and compress open activity dialogs 7, 8 and 18, with the current name or
     * suggested archive name for the last two. Copy and move close action mode right after storing
     * the selection. The method always returns true, and any exception closes action mode.
     */
    public boolean handleActionItemClicked(MenuItem item) {
        try {
            FileManagerApp.log(
                    "FileOperationsFragment: handling Action Item " + item.getItemId(), false);
            switch (item.getItemId()) {
                case R.id.action_delete:
                    mMainActivity.showDialog(7,
                            "", this);
                    break;
                case R.id.action_copy:
                    handleCopy();
                    // close action mode bar
                    mMainActivity.clearActionMode();
                    mMainActivity.invalidateOptionsMenu();
                    updateShortcutsAndRecent();
                    break;
                case R.id.action_move:
                    handleMove();
                    // close action mode bar
                    mMainActivity.clearActionMode();
                    mMainActivity.invalidateOptionsMenu();
                    updateShortcutsAndRecent();
                    break;
                case R.id.action_send:
                    handleShare();
                    break;
                case R.id.action_rename:
                    String fileNameToRename = getFileName();
                    mMainActivity.showDialog(8,
                            fileNameToRename, this);
                    break;
                case R.id.action_compress:
                    String zipFileName = getZipFileName();
                    mMainActivity.showDialog(18,
                            zipFileName, this);
                    break;
                case R.id.action_select_all:
                    handleSelectAll();
                    break;
                case R.id.action_unselect_all:
                    handleUnSelectAll();
                    break;
                case R.id.action_print:
                    handlePrint();
                    break;
                case R.id.action_update:
                    handleUpdateFile();
                    break;
                case R.id.action_details:
                	// Details needs exactly one selected item; with -1 the hook receives null.
                	// Action mode is cleared before the details view is shown.
                	int singleFileIndex = isSingleFileSelected();
                	IconifiedText singleFileItem = null;
                	if (singleFileIndex != -1) {
                	    singleFileItem = (IconifiedText)mFileListAdapter.getItem(singleFileIndex);
                	}
                    mMainActivity.clearActionMode();
                    showDetailInfoFragment(singleFileItem);
                    mMainActivity.invalidateOptionsMenu();
                    break;
                default:
                    mMainActivity.clearActionMode();
                    break;
            }
        } catch (Exception npe) {
            mMainActivity.clearActionMode();
        }

        return true;
    }

    /**
     * Turns a transfer broadcast into a handler message: 508 for a cut and 503 otherwise, with the
     * result code in arg1 and the file count in arg2. Missing extras default to 0.
     */
    public void handleActionTransferFinished(Intent intent) {
        try {
            int result = intent.getIntExtra("TRANSFERRESULT", 0);
            int num = intent.getIntExtra("TRANSFERREDNUM", 0);

            if ("REASONCUT".equals(intent.getStringExtra("PASTEREASON"))) {
                Message.obtain(mCurrentHandler, 508, result, num)
                        .sendToTarget();
            } else {
                Message.obtain(mCurrentHandler, 503,
                        result, num).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // A finished scan: the first-result flag, loading dialog and remote watchdog end even
            // when no listing came back.
            case 500:
                mWaitingforFirstBrowseResult = false;
                hideLoadingDialog();
                removeBrowseTimer();
                if (msg.obj != null) { // If file list found
                    FileManagerApp.log("FileOperationsFragment: obj not null", false);
                    DirectoryContents contents = (DirectoryContents) msg.obj;
                    showDirectoryContents(contents);
                }
                break;
            case 502:
                try {
                    // Thumbnails are matched to their loader by thread id, carried in arg2. A
                    // loader that stopActivityThread has already replaced can still deliver
                    // results. Without this check its icons would land on the wrong rows of the
                    // new listing. The id is cast to int, so only its low 32 bits are
                    // compared.
                    if (mThumbnailLoader != null
                            && (int) mThumbnailLoader.getId() == msg.arg2) {
                        try {
                            IconifiedText entry = mDirectoryEntries
                                    .get(msg.arg1);
                            if (entry != null) {
                                entry.setIcon((Drawable) msg.obj);
                                updateAdapter(true);
                                updateDetailIcon(entry);
                            }

                        } catch (IndexOutOfBoundsException ibe) {
                            FileManagerApp.log(
                                    "FileOperationsFragment: Exception" + ibe.toString(), true);
                        }
                    } else {
                        if (mThumbnailLoader != null) {
                            FileManagerApp.log("FileOperationsFragment: Thumbnail nochange"
                                    + msg.arg2 + " " + mThumbnailLoader.getId(), false);
                        }
                    }
                } catch (Exception e) {
                    FileManagerApp.log("FileOperationsFragment: exception" + e.getMessage(),
                            true);
                }
                break;
            // Cut finished: the folder is rescanned and arg1 picks the toast, with 1 using the
            // plural string with arg2 as the count and 4 using a fixed string.
            case 508:
                refreshList(mMainActivity.getCurrDir());
                updateNoItemsInfo(true);
                if (msg.arg1 == 1) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getQuantityString(2131427336,
                                    msg.arg2, msg.arg2), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == 4) {
                    Toast.makeText(mContext, 2131361978, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, 2131361968, Toast.LENGTH_SHORT).show();
                }
                break;
            // Same as 508 for a copy, with different strings and the no-items view updated with
            // false.
            case 503:
                refreshList(mMainActivity.getCurrDir());
                updateNoItemsInfo(false);
                if (msg.arg1 == 1) {
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getQuantityString(2131427337,
                                    msg.arg2, msg.arg2), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == 4) {
                    Toast.makeText(mContext, 2131361978, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, 2131361969, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            // The failure messages 513, 516, 517, 518, 561 and 563 all close the progress dialog,
            // show a toast and rescan the current folder.
            case 513:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361951, Toast.LENGTH_SHORT)
                        .show();

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            // A new archive is registered in the media store before the rescan. For 515 the
            // extracted top folder is inserted instead.
            case 512:
                hideProgressInfoDialog();
                if (msg.obj != null) { // new zip file
                    File zipFile = (File) msg.obj;
                    new FileUtils.InsertIntoMediaStoreThread(mContext, zipFile).start();
                }

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                updateNoItemsInfo(false);
                break;
            case 516:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361952, Toast.LENGTH_SHORT)
                        .show();

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            case 515:
                hideProgressInfoDialog();
                if (msg.obj != null) {
                    String topDirPath = (String) msg.obj;
                    File topDir = new File(topDirPath);
                    new FileUtils.InsertIntoMediaStoreThread(mContext, topDir).start();
                }

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                updateNoItemsInfo(true);
                break;
            case 517:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361945, Toast.LENGTH_SHORT).show();

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            case 518:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361946, Toast.LENGTH_SHORT).show();
    
                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            // Shows the browsing dialog. Its text must be exactly this string for cancelling it to
            // reach handleCancleFileBrowsing.
            case 510:
                try {
                    String browsingString = FileUtils.fragGetString(2131361896,
                            mContext);
                    if (browsingString.length() > 0) {
                        showLoadingDialog(browsingString);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            // Progress messages 511, 514, 560 and 521 open the dialog first and then set the
            // matching flag, because showProgressInfoDialog clears the flags through
            // hideProgressInfoDialog.
            case 511:
                String zippingString = FileUtils.fragGetString(2131361943, mContext);
                showProgressInfoDialog(zippingString);
                mZipping = true;
                break;
            case 514:
                String unzippingString = FileUtils.fragGetString(2131361942,
                        mContext);
                showProgressInfoDialog(unzippingString);
                mUnzipping = true;
                break;
            case 560:
                String prezipingString = FileUtils.fragGetString(2131361944,
                        mContext);
                showProgressInfoDialog(prezipingString);
                mPreZipOpening = true;
                break;
            // The previewed entry was extracted to the path in msg.obj and is opened unless the
            // activity is finishing.
            case 562:
                hideProgressInfoDialog();
                if (msg.obj != null) {
                    String filePath = (String)msg.obj;
                    if (mMainActivity != null && !mMainActivity.isFinishing()) {
                        File itemFile = new File(filePath);
                        if (itemFile != null) {
                            mMainActivity.openFile(itemFile);
                        }
                    }
                }
                break;
            case 563:
                hideProgressInfoDialog();
                if (msg.obj != null) {
                    String fileName = (String)msg.obj;
                    if (FileUtils.isZipFile(fileName) == true) {
                        Toast.makeText(mContext, 2131361955, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, 2131361956, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, 2131361956, Toast.LENGTH_SHORT).show();
                }
                
                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            case 561:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361947, Toast.LENGTH_SHORT).show();

                // reload the current list
                refreshList(mMainActivity.getCurrDir());
                break;
            // The archive listing from PreviewZip goes into dialog 20, which lets the user pick
            // entries.
            case 509:
                FileManagerApp.log("FileOperationsFragment: handle MESSAGE_PREVIEW_ZIP", true);
                if (msg.obj != null) { // If file list found
                    DirectoryContents contents = (DirectoryContents) msg.obj;
                    mMainActivity.showDialog(20, contents, this);
                }
                break;
            // Delete finished. If the current folder was deleted, the view moves up a level;
            // otherwise it rescans. The result toast follows in both cases.
            case 505:
                if (!mMainActivity.getCurrDir().exists()) {
                    upOneLevel();
                } else {
                    refreshList(mMainActivity.getCurrDir());
                    updateNoItemsInfo(false);
                }
                deleteCompletedMessage(msg);
                break;
            case 521:
                String deletingString = FileUtils.fragGetString(2131361903, mContext);
                // An empty progress string means no dialog and mDeleting stays false, so Back
                // cannot stop this delete.
                if (deletingString.length() > 0) {
                    showProgressInfoDialog(deletingString);
                    mDeleting = true;
                }
                break;
            // openSelectedItem sets the drop target view; clearing it afterwards leaves only the
            // path, which isSourceandDestSame then uses.
            case 522:
                IconifiedText item = (IconifiedText) msg.obj;
                openSelectedItem(item.getPathInfo(), item);
                mDropTargetView = null;
                mDropTargetPath = item.getPathInfo();
                break;
            // Toggles a shortcut for the item at position arg1 and updates its mark only when the
            // add or delete succeeded.
            case 523:
                IconifiedText selItem = (IconifiedText) mFileListAdapter.getItem(msg.arg1);
                if (selItem != null) {
                    boolean result = false;
                    if (selItem.isShortcut()) {
                        // Delete shortcut
                        result = deleteShortcut(selItem.getPathInfo());
                        if (result) {
                            selItem.setIsShortcut(false);
                            mFileListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        File folderPath = new File(selItem.getPathInfo());
                        result = addShortcut(folderPath);
                        if (result) {
                            selItem.setIsShortcut(true);
                            mFileListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 541:
                ArrayList<IconifiedText> op_sel_files = (ArrayList<IconifiedText>) msg.obj;
                setHightlightForActionMode(op_sel_files);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * Stores the sort mode, sorts in the background and refreshes the list only if sorting raised
     * no exception.
     */
    public void setUpViewSorting(int sortMode) {
        mFileManagerApp.setSortMode(sortMode);
        new SortFilesTask().execute();
    }
    
    public File getDropPath() {
        return null;
    }

    protected boolean processDrop(DragEvent event) {
        return false;
    }

    /**
     * A started drag also copies the selection into the paste list. The item height is measured
     * only while mDragItemHeight is still negative, and it is shared with the activity.
     */
    protected boolean onDragStarted(DragEvent event) {
        FileManagerApp.log("FileOperationsFragment:  DRAG STARTED", false);
        boolean ret = super.onDragStarted(event);
        if (ret) {
            mDragInProgress = true;
            addCopyFileList();
            // Get the heights
            if (mFileListView == null || mMainActivity == null
                    || mFileListView.getChildCount() <= 0 || mDragItemHeight >= 0) {
                /* don't do this if null */
            } else {
                View firstListItem = mFileListView.getChildAt(0);
                if (mFileListView.getCount() >= 1 && firstListItem != null) {
                    mDragItemHeight = firstListItem.getHeight();
                    mMainActivity.mDragItemHeight = mDragItemHeight;
                }
            }
        }

        return ret;
    }

    public boolean onDrop(DragEvent event) {

        return processDrop(event);
    }

    protected void onDragExited() {

        stopScrolling(mFileListView);
    }

    /**
     * Stops auto-scroll only if this fragment started the drag, then lets the base class finish.
     */
    public void onDragEnded() {
        if (mDragInProgress) {
            mDragInProgress = false;
            stopScrolling(mFileListView);
        }

        super.onDragEnded();
    }

    /**
     * Maps the drag point to an adapter position: the row is the y offset from the first visible
     * child divided by item height, and the column is the x offset divided by item width. In a
     * list the row is added to the first visible position, for example first visible 5, top -20,
     * height 100 and y 250 give 270/100 = 2, so position 7.
     */
    public void onDragLocation(DragEvent event) {
        super.onDragLocation(event);
        int currentY = (int) event.getY();
        int currentX = (int) event.getX();
        // Calculations relative to first visible item on screen.
        if (mFileListView != null) {
            View firstListItem = mFileListView.getChildAt(0);
            if (mFileListView.getCount() < 1 || firstListItem == null) {
                // ignore event if there are no list items
                return;
            }

            int firstListItemScreenY = firstListItem.getTop();
            int listItemWidth = firstListItem.getMeasuredWidth();
            mDragItemHeight = firstListItem.getHeight(); // Get the item
                                                         // height

            int countInRow = (currentY - firstListItemScreenY) / mDragItemHeight;
            int countInColumn = (currentX - firstListItem.getLeft()) / listItemWidth;

            int dropListPosition = mFileListView.getFirstVisiblePosition();
            // In a grid the position is first visible + column + row * columns. Example: first
            // visible 0, three columns, row 2, column 1 gives 0 + 1 + 6 = 7.
            if (mFileListView instanceof GridView) {
                GridView gridViewObj = (GridView) mFileListView;
                if (countInRow == 0) {
                    if (dropListPosition == 0) {
                        dropListPosition = dropListPosition + countInColumn + countInRow;
                    } else {
                        dropListPosition = dropListPosition + countInColumn + countInRow;
                    }
                } else {
                    if (dropListPosition == 0) {
                        dropListPosition = (dropListPosition + countInColumn)
                                + (countInRow * gridViewObj.getNumColumns());
                    } else {
                        dropListPosition = (dropListPosition + countInColumn)
                                + (countInRow * gridViewObj.getNumColumns());
                    }
                }
            } else {
                dropListPosition += countInRow;
            }
            FileManagerApp.log("FileOperationsFragment:  DROP TARGET " + mDropTargetAdapterPosition
                    + " -> " + dropListPosition, false);

            // The child at the column index stands in for a view when the computed position has no
            // item; adapter lookups past the end are caught.
            IconifiedTextView targetView = null;
            IconifiedText targetItem = null;
            try {
                targetView = (IconifiedTextView) mFileListView.getChildAt(countInColumn);
                targetItem = (IconifiedText) mFileListView.getAdapter().getItem(dropListPosition);
            } catch (Exception eNullItem) {
                eNullItem.printStackTrace();
            }

            // With no item, the drag counts as having left the list, or, when a child view was
            // found, its parent folder becomes the drop path.
            if (targetItem == null) {
                // targetView is null or the targetIteView is null
                if (targetView == null) {
                    FileManagerApp.log("FileOperationsFragment:  Target Null...DRAG EXITED", false);
                    onDragExited();
                } else {
                    File targetFile = new File(targetView.getIconText().getPathInfo());
                    mDropTargetPath = targetFile.getParent();
                }
            } else {
                File targetFile = new File(targetItem.getPathInfo());
                // A folder other than the current one gets a hover highlight unless
                // isTargetDestDragging is true. Dropping on a file targets its parent folder.
                if (targetFile.isDirectory())
                {

                    mDropTargetPath = targetItem.getPathInfo();
                    if (!isTargetDestDragging()) {
                        // Check if the target is the current directory
                        File targetDir = new File(targetItem.getPathInfo());
                        File currDir = mMainActivity.getCurrDir();
                        if (targetDir.isDirectory() && !targetDir.equals(currDir)) {
                            sendHovertoTarget(targetItem, -1);
                            mDropTargetAdapterPosition = dropListPosition;
                        }
                    }
                } else {
                    // targetItem is some file just return its parent as the
                    // target path.
                    mDropTargetPath = new File(targetItem.getPathInfo()).getParent();
                    mDropTargetAdapterPosition = dropListPosition;
                }

                // Only a resolved item lets the list auto-scroll near its edges based on the
                // current y.
                dragUnderScroll(mFileListView, currentY);
            }
        }
    }

    /**
     * Unlike the progress dialog this one can be cancelled. Cancelling reaches
     * handleCancleFileBrowsing only when the text is the browsing string, so other loading texts
     * just close. In browse mode 2 the text is also the title.
     */
    protected void showLoadingDialog(final String loadBgText) {
        try {
            if (!getActivity().isFinishing()) {
                hideLoadingDialog();
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setMessage(loadBgText);
      
                if(mMainActivity.getBrowseMode() == 2)
                    loadingDialog.setTitle(loadBgText);

                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (loadBgText != null
                                && loadBgText.equals(FileUtils.fragGetString(
                                        2131361896, mContext))) {
                            handleCancleFileBrowsing();
                        }
                    }

                });
                if (!getActivity().isFinishing() && loadingDialog != null) {
                    loadingDialog.show();
                }
            }
        } catch (Exception e) {
            FileManagerApp.log("Exception in showLoadingDialog", true);
            e.printStackTrace();
        }
    }

    protected void handleCancleFileBrowsing() {
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * The only button sends the activity back to the remote device list.
     */
    protected void createHostErrorDialog() {
        AlertDialog ad = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(2131361995)
                .setMessage(2131361997)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // disconnect
                        mMainActivity.backToRemoteDeviceList();
                    }
                }).create();
        if (mMainActivity != null && ad != null) {
            mMainActivity.showDialog(ad);
        }
    }
    
    /**
     * Re-creates action mode for a given selection: it starts multi-select, checks and highlights
     * entries whose paths match, then refreshes the list and the action mode title.
     */
    public void setHightlightForActionMode(ArrayList<IconifiedText> op_sel_files) {
        if (mMainActivity == null) {
            FileManagerApp.log("FileOperationsFragment:  setHightlightForActionMode: mMainActivity is null", true);
            return;
        }
        
        startMultiSelect(); 
        setSelectedItemsInList(op_sel_files);
        updateListDisplay();
        // Redisplay title bar & menus for action mode with updated count
        mMainActivity.invalidateActionModeMenu();    
    }

    /**
     * Matches by path string against every listed item, so items not in the current listing are
     * ignored.
     */
    protected void setSelectedItemsInList(ArrayList<IconifiedText> op_sel_files) {
        if (op_sel_files != null && mFileListItems != null) {
            for (IconifiedText selItem : op_sel_files) {
                if (selItem != null) {
                    for (IconifiedText item : mFileListItems) {
                        if (item != null && item.getPathInfo() != null) {
                            if (item.getPathInfo().equals(selItem.getPathInfo())) {
                                item.setChecked(true);
                                item.setHighlighted(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * While a dialog is displayed the refresh is postponed to onResume.
     */
    protected void updateListDisplay() {
        if (!isDialogBeingDisplayed()) {
            if (mFileListAdapter != null) {
                mFileListAdapter.notifyDataSetChanged();
            }
        } else {
            // refresh later in onResume
            mToUpdateList = true;
        }
    }
    
    protected void updateDetailIcon(IconifiedText entry){
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        if(mToUpdateList && mFileListAdapter != null) {
            mFileListAdapter.notifyDataSetChanged();
            mToUpdateList = false;
        }
    }
    
    /**
     * Returns true when the current folder is the one the pending selection came from; the checks
     * are cleared only then.
     */
    public boolean clearSelectedItems() {
        File currDir = mMainActivity.getCurrDir();
        if (currDir != null) {
            String branchPath = currDir.getAbsolutePath();
            if (mMainActivity.isInSelectedItemDirectory(branchPath)) {
                if (mFileListAdapter != null) {
                    mFileListAdapter.uncheckSelectedItems();
                }
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Turns the single highlighted item into a checked one.
     */
    public void selectCurrentHighlightedItem() {
        if(mCurrHighlightedItem != null && mFileListAdapter != null) {
            mCurrHighlightedItem.setHighlighted(false);
            mCurrHighlightedItem.setChecked(true);
            mFileListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Payload of messages 500 and 509: the scanned folder with its directories and files already
     * separated.
     */
    public static class DirectoryContents {
        public File currentPath;
        public List<IconifiedText> listDir;
        public List<IconifiedText> listFile;
    }
    
    /**
     * Sorts the two lists in place on a background thread when both are ArrayLists, then rebuilds
     * the display on the UI thread in onPostExecute.
     */
    private class SortFilesTask extends AsyncTask <Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... arg0) {
            boolean ret = true;
            try {
                if (mListDir instanceof ArrayList && mListFile instanceof ArrayList) {
                    IconifiedText.sortFiles((ArrayList<IconifiedText>)mListDir, 
                            (ArrayList<IconifiedText>)mListFile);
                }
            } catch (Exception ie) {
                FileManagerApp.log("FileOperationsFragment:  Exception when sort file:  " + ie, true);
                ret = false;
            }
            
            return ret;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                contentUpdate();
            }
        }
    }
    
    /**
     * Checks the file and builds the share intent in the background. A missing file or no Uri
     * returns false, and nothing is shown.
     */
    private class ShareFileTask extends AsyncTask <File, Void, Boolean> {
        Intent shareIntent = new Intent();
        File mFile;
        @Override
        protected Boolean doInBackground(File... arg0) {
            boolean ret = false;
            mFile = arg0[0];
            if (mFile.exists()) {
                ret = true;
                String fileMimeType = MimeTypeUtil.getMimeType(mContext, mFile.getName());
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType(fileMimeType);
                Uri extraStream = null;
                // use the content uri when the file is known to the media store
                if (FileUtils.updateFileNameFromMediaStore(mFile, mContext)) {
                    extraStream = FileUtils.getFileContentUri(mFile, mContext);
                } else {
                    extraStream = FileUtils.getUri(mFile);
                }
                if (extraStream == null) {
                    ret = false;
                } else { 
                    String fileName = mFile.getName();
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, fileName);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, extraStream);
                    String extraText = FileUtils.fragGetString(2131361809,
                            mContext);
                    // The intent is wrapped in a chooser only when the chooser title string is
                    // non-empty.
                    if (extraText.length() > 0) {
                        shareIntent = Intent.createChooser(shareIntent, extraText);
                    }
                }
            }
            
            return ret;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {
                    // Runs on the UI thread; if no app accepts the intent a toast is shown.
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, 2131361920, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }
}
