package com.motorola.filemanager.motoconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.samba.service.SambaTransferHandler;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.utils.MimeTypeUtil;
import com.motorola.motoconnect.api.DownloadObserverExt;
import com.motorola.motoconnect.api.FileListObserver;
import com.motorola.motoconnect.api.Files;
import com.motorola.motoconnect.api.MCException;
import com.motorola.motoconnect.api.ThumbnailObserver;
import com.motorola.motoconnect.api.Videos;
import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoVideo;
import com.zecter.constants.FileCategory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Serves as the item-click and context-menu listener for both the list and the grid view, so a tap
 * behaves the same whichever view is visible.
 */
public class MotoConnectExplorer implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

    private static final String TAG = "MCExplorer";
    /**
     * Message codes understood only by mExploreMsgHandler. They are separate from the three-digit
     * codes sent to the owner's mHandler.
     */
    private static final int MESSAGE_MC_Exception = 1;
    private static final int MESSAGE_ENTER_NEW_FOLDER_SUCCESS = 2;
    private static final int MESSAGE_DOWNLOAD_DIALOG_DISMISS = 3;
    private static final int MESSAGE_DOWNLOAD_PROGRESS = 4;

    private static String mHostPath = null;
    /**
     * Used only by openFile to turn a video file into the object the video player intent needs.
     */
    private Videos mVideos = new Videos();

    /**
     * Static defaults of 500. The constructor overwrites both width and height with the larger
     * screen dimension, so photo thumbnails are always requested as a square.
     */
    private static int mDisplayWidth = 500;
    private static int mDisplayHeight = 500;
    /**
     * Set once by createTmpFilePath in the constructor; getTmpFilePath returns its canonical form.
     */
    private File tmplFilePath = null;

    /**
     * Last row tapped while in multi-select mode; showSelectedFileInfo uses it, and it defaults to
     * the first row.
     */
    private int mSelectedFilePosition = 0;

    private static final int MENU_OPEN = Menu.FIRST+1;
    private static final int MENU_DOWNLOAD = Menu.FIRST+2;
    private static final int MENU_INFO = Menu.FIRST+3;

    /**
     * Root of every path kept in mHostPath; getIpText strips exactly these five characters to
     * reach the host part.
     */
    public static final String MC_FILE_PRIFIX = "mc://"; //$NON-NLS-1$
    private static final String THUMBNAIL_MIMETYPE = "image/jpeg";

    /**
     * Extra keys for the music streaming intent built in openFile; they carry the file id as a
     * string and the server id.
     */
    private static final String REMOTE_SERVER_ID = "remoteServerID";
    private static final String REMOTE_FILE_ID = "remoteFileID";
    private static final String STREAM_INTENT = "com.motorola.motmusic.STREAM";

    /**
     * Text of the row that last opened a context menu. getServerName falls back to it when the
     * current path is the bare prefix.
     */
    private String mWaitingAuthItem = null;
    /**
     * Host-to-name translations; getServerName and provideLoginInfoWithPref replace a host with
     * its mapped value only when the map has that key.
     */
    private HashMap<String, String> mIpMap = new HashMap<String, String>();

    // 250: single select mode, 251: multi select mode
    private int mSelectMode = 250;

    private Context mContext = null;

    /**
     * The owner's handler. Loading-dialog requests (503/504), "listing shown" (502), 506 and
     * download requests (509) go to it.
     */
    private Handler mHandler;
    private Files mFiles;
    private Activity mParentActivity;

    private AbsListView mRemoFileListView;
    private AbsListView mRemoFileGridView;
    /**
     * One adapter instance is set on both views, so switching views never needs the data rebuilt
     * from the server.
     */
    private IconifiedTextListAdapter mContendListAdapter;
    /**
     * Backing list handed to the adapter. MCContentUpdate refills it in place, so the adapter
     * always holds the same list object.
     */
    private ArrayList<IconifiedText> mListContent = new ArrayList<IconifiedText>();
    /**
     * Only startLoadingFileDialog and stopLoadingFileDialog use it; browsing progress is shown by
     * the owner through mHandler instead.
     */
    private ProgressDialog mLoadingDialog = null;
    /**
     * Depth of the path-based browse; it is changed only by setPathDepth, from listMCFilesTask and
     * upOneLevel.
     */
    private int mStepsBack = 0;

    private int mRemoFileType = 0;
    /**
     * Latest listing from the API. mcBrowseTo clears it and mFileListObserver replaces it with the
     * callback's list for the current directory.
     */
    private List<ZumoFile> mFileList = new ArrayList<ZumoFile>();
    /**
     * Directory whose listing is awaited. mFileListObserver drops any result whose directory id
     * differs from this one.
     */
    private ZumoFile mCurrDir = null;
    /**
     * File id of the server root, -1 until stepInServer runs. isRootDirectory, mcUpOneLevel,
     * getDirectoryPath and the paste-button choice compare ids against it.
     */
    private long mSvrFileId = -1;
    /**
     * Downloaded file opened in a viewer, with its modification time at download;
     * removeTmpDownloadFile compares the two to decide whether to delete it.
     */
    private long mOpeningFileLastModified = 0;
    private File mOpeningFile = null;
    /**
     * Download-for-open dialog and its progress bar, created in openFile and updated or dismissed
     * by mExploreMsgHandler.
     */
    private Dialog mTmpDownloadDialog = null;
    private ProgressBar mTmpProgressBar = null;
    /**
     * Local value 1, used as the result code in launchFile. It shares a name with
     * Activity.RESULT_OK, whose platform value is -1.
     */
    private static final int RESULT_OK = 1;

    public static final int DIALOG_TEMP_DOWNLOAD = 1;
    public static final int DIALOG_FILE_INFO = 2;
    /**
     * Sorted staging lists. updateFilelist and listMCFiles swap in new list objects, and
     * MCContentUpdate copies both into mListContent.
     */
    List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    List<IconifiedText> mListFile = new ArrayList<IconifiedText>();

    /**
     * Whichever of the two views is visible now; MCContentUpdate reads its text-filter state.
     */
    private AbsListView mRemoFileview;

    /**
     * Makes the shown view match the app-wide grid flag: it hides the other view and makes the
     * chosen one visible, without touching the data.
     */
    public void updateViewMode() {
        if(FileManagerApp.isGridView()) {
            mRemoFileListView.setVisibility(View.GONE);
            mRemoFileview = mRemoFileGridView;
        } else {
            mRemoFileGridView.setVisibility(View.GONE);
            mRemoFileview = mRemoFileListView;
        }
        mRemoFileview.setVisibility(View.VISIBLE);
    }
    /**
     * Flips the app-wide grid flag, hides the old view, shows the other one and rebinds the
     * current rows to it.
     */
    public void switchView() {
        if(FileManagerApp.isGridView()) {
            ((FileManagerApp)mParentActivity.getApplication()).setGridView(false);
            mRemoFileGridView.setVisibility(View.GONE);
            mRemoFileview = mRemoFileListView;
        } else {
            ((FileManagerApp)mParentActivity.getApplication()).setGridView(true);
            mRemoFileListView.setVisibility(View.GONE);
            mRemoFileview = mRemoFileGridView;
        }
        mRemoFileview.setVisibility(View.VISIBLE);
        // Rows are rebuilt before MCContentUpdate because that method only copies whatever
        // mListDir and mListFile hold at the time.
        updateFilelist();
        MCContentUpdate();
    }
    /**
     * Needs a layout already containing R.id.RemFileList and R.id.RemFileGrid in parentActivity.
     * Both views get the shared adapter and this object as listener before the visible one is
     * chosen.
     */
    public MotoConnectExplorer(View remoteMCFileListView, Handler msgHandler,
            Activity parentActivity, Files parentFiles) {

        mFiles = parentFiles;

        mParentActivity = parentActivity;
        mContext = mParentActivity.getBaseContext();
        mRemoFileListView = (AbsListView) parentActivity.findViewById(R.id.RemFileList);
        mRemoFileGridView = (AbsListView) parentActivity.findViewById(R.id.RemFileGrid);

        mContendListAdapter= new IconifiedTextListAdapter(mContext);
        // The list view's text-filter state is passed here; MCContentUpdate later passes the state
        // of whichever view is visible.
        mContendListAdapter.setListItems(mListContent, mRemoFileListView.hasTextFilter());
        mRemoFileListView.setAdapter(mContendListAdapter);
        mRemoFileListView.setOnItemClickListener(this);
        mRemoFileListView.setOnCreateContextMenuListener(this);
        mRemoFileListView.setTextFilterEnabled(true);
        mRemoFileGridView.setAdapter(mContendListAdapter);
        mRemoFileGridView.setOnItemClickListener(this);
        mRemoFileGridView.setOnCreateContextMenuListener(this);
        mRemoFileGridView.setTextFilterEnabled(true);
        updateViewMode();


        // Assigned after updateViewMode; that is fine because updateViewMode never sends messages.
        mHandler = msgHandler;

        mStepsBack = 0;

        // Makes the "downloads" folder under the chosen storage volume, so getTmpFilePath has a
        // directory to return.
        createTmpFilePath("downloads");
        // The jcifs configuration must be loaded before any SmbFile is created by getMCFile.
        loadConfiguration();

        // get display size
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Both dimensions become the larger one: a 480x800 screen gives width 800 and height 800.
        if (null != metrics) {
            setDisplayWidth(metrics.widthPixels);
            setDisplayHeight(metrics.heightPixels);
            if (mDisplayWidth > mDisplayHeight) {
                setDisplayHeight(mDisplayWidth);
            } else {
                setDisplayWidth(mDisplayHeight);
            }
        }

    }

    /**
     * Static setters, so a new instance changes the thumbnail size used by every instance.
     */
    private static void setDisplayHeight(int mdisplayHeight) {
        mDisplayHeight = mdisplayHeight;
    }

    private static void setDisplayWidth(int mdisplayWidth) {
        mDisplayWidth = mdisplayWidth;
    }

    /**
     * Accepts null. Callers that append to the path (getFilePath, upCurPath, getServerName) would
     * then fail, so it should be set before those run.
     */
    private void setCurPath(String path) {

        if (null != path) {
            log("setCurPath: " + path); //$NON-NLS-1$
        } else {
            log("setCurPath: null"); //$NON-NLS-1$
        }

        mHostPath = path;
    }

    public ZumoFile getCurrDir() {
        return mCurrDir;
    }

    public String getCurPath() {
        return mHostPath;
    }

    private void setWaitingAuthItem(String item) {
        log("setWaitingAuthItem:  " + item);
        mWaitingAuthItem = item;
    }

    private String getWaitingAuthItem() {
        return mWaitingAuthItem;
    }

    public int getCurRemoteFileType() {
        return mRemoFileType;
    }

    public int getPathDepth() {
        return mStepsBack;
    }

    private void setPathDepth(int depth) {
        log("setPathDepth depth: " + depth);
        mStepsBack = depth;
    }

    /**
     * Reads the packaged jcifs settings from a raw resource. An IOException is only logged and
     * construction carries on.
     */
    private void loadConfiguration() {

        try (InputStream params = mParentActivity.getResources().openRawResource(R.raw.jcifs)) {
            Config.load(params);
            log("MCExplorerload config successfully");
        } catch (IOException aException) {
            log("MCExplorerload jcifs" + aException);
            aException.printStackTrace();
        }

    }

    /**
     * Entry point for a server. The path is reset to the bare prefix and the server's id is
     * recorded as the root, and only then is the server node listed. Returns false for a null node
     * or when the listing request throws.
     */
    public boolean stepInServer(ZumoFile serverNode) {
        boolean ret = false;
        FileManagerApp.log("MCExplorerstepInServer");
        if (null != serverNode) {
            setCurPath(MC_FILE_PRIFIX);
            mSvrFileId = serverNode.getFileId();
            if (true == mcBrowseTo(serverNode)) {
                Message msg = Message.obtain();
                // 502 is the same code mExploreMsgHandler forwards after a path-based listing
                // succeeds; here it is sent as soon as the request is accepted.
                msg.what = MotoConnectManager.MESSAGE_MC_SHOW_FILE_LIST_VIEW;
                mHandler.sendMessage(msg);
                ret = true;
            }
        }
        return ret;
    }

    private String formatHostPath(String host) {
        if (!host.startsWith("mc:/")) {
            if (host.startsWith("/")) {
                host = "mc:/" + host + "/";
            } else {
                host = MC_FILE_PRIFIX + host + "/";
            }
        }
        return host;
    }

    /**
     * Rebuilds and re-sorts the rows from the cached mFileList without asking the server again.
     */
    public void mcSortFilelist() {
        updateFilelist();
        MCContentUpdate();
    }

    /**
     * Synchronized with listMCFiles and MCContentUpdate, because mFileListObserver calls it from
     * the callback thread while UI actions also call it. Null entries and entries without a name
     * are skipped.
     */
    private synchronized void updateFilelist(){
        FileManagerApp.log("MCExplorerupdateFilelist");

        ArrayList<IconifiedText> listDir = new ArrayList<IconifiedText>();
        ArrayList<IconifiedText> listFile = new ArrayList<IconifiedText>();

        IconifiedText newItem = null;

        long time;
        String fileName;
        Date date = new Date();
        // One formatter and one mutable Date are reused for every entry to avoid allocating them
        // per row.
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(//$NON-NLS-1$
                DateFormat.MEDIUM);
        String infoTime;

        for(ZumoFile f: mFileList){
            if(f != null) {
            // get last modified time
            time = f.getLastModified();
            date.setTime(time);
            infoTime = formatter.format(date);

            fileName = f.getFileName();
            if(fileName != null) {
                if (f.isDirectory() == true) {

                    newItem = IconifiedText.buildDirIconItem(mContext, fileName);
                    newItem.setZumoFile(f);
                    newItem.setTime(f.getLastModified());
                    newItem.setTimeInfo(infoTime);
                    // Directories get a single-space info line instead of a size.
                    newItem.setInfo(" ");
                    listDir.add(newItem);
                    
                } else {

                    newItem = IconifiedText.buildIconItem(mContext, fileName);
                    newItem.setZumoFile(f);
                    newItem.setTime(f.getLastModified());
                    newItem.setTimeInfo(infoTime);
                    // Sizes are shown in kilobytes, rounded up: 1500 bytes gives 1 with a
                    // remainder of 476, so 2 KB; 2048 bytes gives exactly 2 KB; 0 bytes stays 0
                    // KB.
                    long fileSize = f.getFileSize() / 1024;
                    if (f.getFileSize() % 1024 > 0) fileSize++;  // round a partial kilobyte up
                    
                    newItem.setSize(fileSize);
                    newItem.setInfo(mParentActivity.getResources().
                            getString(R.string.size_kb, Long.toString(fileSize)));
                    listFile.add(newItem);
                    
                }
            }
        }
        }

        // Sorts each list on its own; MCContentUpdate always places directories before files.
        IconifiedText.sortFiles(listDir, listFile);
        // now replace the old list for display
        mListDir.clear();
        mListFile.clear();
        mListDir = listDir;
        mListFile = listFile;
    }

    /**
     * Path-based listing through jcifs. listFiles goes over the network, which is why
     * listMCFilesTask calls this in the background. A null SmbFile returns early and leaves the
     * previous staging lists as they were.
     */
    private synchronized void listMCFiles(String filePath) throws SmbException {

        SmbFile f = getMCFile(filePath);
        if (f == null) {
            log("in listSmbFiles f = null"); //$NON-NLS-1$
            return;
        }
        log("in listSmbFiles " + f); //$NON-NLS-1$
        SmbFile[] children = f.listFiles();

        if (children != null) {
            log(" f.listFiles count is: " + children.length); //$NON-NLS-1$
        }

        // first, get and sort the lists of dir and files in the current
        // dir;
        // we will use this established ordering for the entire
        // construction
        // of the content list

        ArrayList<IconifiedText> listDir = new ArrayList<IconifiedText>();
        ArrayList<IconifiedText> listFile = new ArrayList<IconifiedText>();

        IconifiedText newItem = null;

        long time;
        String name;
        Date date = new Date();
        SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getDateInstance(//$NON-NLS-1$
                DateFormat.MEDIUM);
        String infoTime;

        for (int i = 0; (children != null) && (i < children.length); i++) {
            name = children[i].getName();
            // jcifs reports directory names with a trailing slash; it is cut so "Music/" is shown
            // as "Music".
            if (name.endsWith("/")) { //$NON-NLS-1$
                name = name.substring(0, name.length() - 1);
            }

            // get last modified time
            time = children[i].lastModified();
            date.setTime(time);
            infoTime = formatter.format(date);

            if (true == children[i].isDirectory()) {

                newItem = IconifiedText.buildDirIconItem(mContext, name);

                // 4: server node
                if (f.getType() != 4) {
                    // Server nodes (type 4) get no time shown; every other directory gets the
                    // listed modification time.
                    newItem.setTime(time);
                    newItem.setTimeInfo(infoTime);
                }
                newItem.setPathInfo(children[i].getCanonicalPath());

                // Each row carries the stored preference value for the current server, looked up
                // through getServerName.
                String serverName = getServerName(getCurPath());
                String authInfo = ((MotoConnectManager) mParentActivity).getPrefValueWithPrefInfo(serverName);
                newItem.setAuthInfo(authInfo);

                // Directories get Long.MAX_VALUE as their size, which selects the "unknown" info
                // text.
                long size = Long.MAX_VALUE;
                newItem.setSize(size);
                if (size == Long.MAX_VALUE) {
                    newItem.setInfo(mParentActivity.getResources().getString(R.string.unknown));
                } else {
                    newItem.setInfo(size + " " + mParentActivity.getResources().getString(R.string.items)); //$NON-NLS-1$
                }
                listDir.add(newItem);
            } else {

                newItem = IconifiedText.buildIconItem(mContext, name);
                newItem.setTime(time);
                newItem.setTimeInfo(infoTime);
                
                // get file size from server
                long size = children[i].length() / 1024;
                // Here the size is truncated to whole kilobytes: 1500 bytes gives 1 and 300 bytes
                // gives 0.
                newItem.setSize(size);
                newItem.setPathInfo(children[i].getCanonicalPath());

                String serverName = getServerName(getCurPath());
                String authInfo = ((MotoConnectManager) mParentActivity).getPrefValueWithPrefInfo(serverName);
                newItem.setAuthInfo(authInfo);

                // A file under 1024 bytes truncates to 0 and is shown as 1 in the KB text, so no
                // file is shown as zero.
                if (size == 0) {
            
                    newItem.setInfo(mParentActivity.getResources().getString(R.string.size_kb, "1"));
                } else {
                    newItem.setInfo(mParentActivity.getResources().getString(R.string.size_kb,
                            Long.toString(size)));
                }

                listFile.add(newItem);
            }
        }

        IconifiedText.sortFiles(listDir, listFile);
        // now replace the old list for display
        mListDir.clear();
        mListFile.clear();
        mListDir = listDir;
        mListFile = listFile;
    }

    /**
     * Concatenates directories then files into the adapter's own list and tells the adapter to
     * redraw. It touches views, so callers run it on the UI thread, through runOnUiThread or
     * onPostExecute.
     */
    private synchronized void MCContentUpdate() {

        log("smbContentUpdate!"); //$NON-NLS-1$

        // combine the two lists and set resulting SmbFile list to the adapter
        mListContent.ensureCapacity(mListDir.size() + mListFile.size());
        mListContent.clear();
        mListContent.addAll(mListDir);
        mListContent.addAll(mListFile);
        mContendListAdapter.setListItems(mListContent,mRemoFileview.hasTextFilter());

        mContendListAdapter.notifyDataSetChanged();
    }


    /**
     * Reason for the last path-based or download failure: 1 for a jcifs authentication error, 2
     * for other listing errors, 3 when no app can open a downloaded file. showAlertDialogRunnable
     * reads it.
     */
    private int mRemoExceptionType = 0;

    private void setMCExceptionType(int excType) {
        mRemoExceptionType = excType;

    }

    private int getMCExceptionType() {
        return mRemoExceptionType;
    }

    /**
     * Path-based browse that asks the owner to show the loading dialog first. listMCFilesTask
     * normalises the path through prepareFileBrowse and then lists it without changing mHostPath
     * or the depth.
     */
    public boolean browseTo(String filePath) {

        boolean ret = true;
        log("browseTo filePath : " + filePath); //$NON-NLS-1$

        showLoadingDialog();

        // A single argument tells listMCFilesTask this is not a step-in, so path and depth stay as
        // they are.
        new listMCFilesTask().execute(filePath);
        return ret;
    }

    /**
     * Browses into a directory. The cached listing is cleared and mCurrDir is recorded before the
     * request is sent with the shared observer, so the observer, which may answer on its own
     * thread before listAsync returns, accepts only this directory's result.
     * The rows are rebuilt from the now-empty list so the old directory disappears while loading.
     * If listAsync throws, false is returned and mCurrDir gets its old value back.
     */
    public boolean mcBrowseTo(ZumoFile dirNode) {
        boolean ret = true;
        FileManagerApp.log("MCExplorermcBrowseTo: Browsing " +dirNode.getFileName());
            // 350: no paste mode
            if (FileManagerApp.getPasteMode() != 350) {
                // With a paste pending, the paste button is hidden at the server root and shown in
                // any folder below it.
                if (dirNode.getFileId() == mSvrFileId) {
                    MainFileManagerActivity.hidePasteButton();
                } else {
                    MainFileManagerActivity.displayPasteButton();
                }
            }
            ZumoFile prevDir = mCurrDir;
            try {
            // Under the lock updateFilelist holds while the callback thread reads the list.
            synchronized (this) {
                mFileList.clear();
            }
            mCurrDir = dirNode;
            mFiles.listAsync(dirNode, mFileListObserver);
            showLoadingDialog();
            updateFilelist();
            MCContentUpdate();
        } catch (MCException e) {
            FileManagerApp.log("MCExplorermcBrowseTo: Exception fail to list files");
            mCurrDir = prevDir;
            ret = false;
        }
        return ret;
    }

    /**
     * Lists the current directory again; it does nothing before the first directory has been
     * browsed.
     */
    public void refreshCurrDir() {
        if (null != mCurrDir) {
            mcBrowseTo(mCurrDir);
        }
    }

    /**
     * Step-in form: the level goes to the task as a second string, so after a successful listing
     * the task sets the depth and current path. Unlike the one-argument form, it does not ask for
     * the loading dialog.
     */
    public boolean browseTo(String filePath, int pathLevel) {

        boolean ret = true;
        log("browseTo filePath : " + filePath + " pathLevel " + pathLevel); //$NON-NLS-1$

        // pathLevel is turned into text because AsyncTask here takes only Strings; the task parses
        // it back.
        new listMCFilesTask().execute(filePath, String.valueOf(pathLevel));

        return ret;
    }

    /**
     * Builds the folder under the storage volume at index mIndexSDcard. A mkdirs failure is only
     * logged, so tmplFilePath may name a folder that does not exist.
     */
    private void createTmpFilePath(String filename) {
        String mSdCardPath = FileManagerApp.getDeviceStorageVolumePath(FileManagerApp.mIndexSDcard);
        {
            tmplFilePath = FileUtils.getFile(mSdCardPath, filename);
            FileManagerApp.log("MCExplorer in createLocalPath SdCardPath ! " + mSdCardPath); //$NON-NLS-1$
            if (!tmplFilePath.exists()) {
                if (!tmplFilePath.mkdirs()) {
                    FileManagerApp.log("MCExplorermkdirs failed to create directory" + tmplFilePath.getName());
                }
            }
        }

    }

    /**
     * Returns the canonical path of the temp folder, or null when canonicalising throws
     * IOException.
     */
    public String getTmpFilePath() {

        String ret = null;
        try {
            ret= tmplFilePath.getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private String prepareFileBrowse(String filePath) throws SmbException {

        // get the SmbFile (if available): SmbFile invocation must run on a
        // working thread
        SmbFile f = getMCFile(filePath);
        {
            mHandler.sendMessage(
                    formatTransferMsg(MotoConnectManager.MESSAGE_MC_HIDE_MULTISELECTED_PANEL));
        }

        // formatting (particularly of WORKGROUP and SERVER nodes) helps to
        // avoid some issues of SmbFile in its use of the URI structure
        if (f != null && f.isDirectory() && !filePath.endsWith("/")) { //$NON-NLS-1$
            filePath += "/"; //$NON-NLS-1$
        }

        return filePath;

    }

    /**
     * Builds an OK/Cancel alert around an inflated view, with the given path as its message;
     * Cancel only closes the dialog.
     */
    private Dialog contextDialogBuilder(int titleid, final View dView, final String path,
            final int id) {
        return new AlertDialog.Builder(mParentActivity).setTitle(titleid).setView(dView).setMessage(
                path).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (id) {
                case 1:
                    EditText text = (EditText) dView.findViewById(R.id.foldername);
                    break;
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }

    /**
     * Inflated with no parent, so the layout's root gets no parent layout params; the AlertDialog
     * supplies its own container.
     */
    private View inflateDialogView(int contentLayoutId) {
        return LayoutInflater.from(mParentActivity).inflate(contentLayoutId, null);
    }

    /**
     * Only DIALOG_TEMP_DOWNLOAD builds and shows a dialog, using the new-folder layout under the
     * download title; any other id does nothing.
     */
    protected void createDialog(int id) {
        switch (id) {
        case DIALOG_TEMP_DOWNLOAD: {
            View dialogView = inflateDialogView(R.layout.dialog_new_folder);
            final Dialog newFolderDialog = contextDialogBuilder(R.string.download_dialog_title,
                    dialogView, null, id);
            newFolderDialog.show();
        }
        default:
            break;
        }
    }

    /**
     * Returns the ZumoFiles checked in the shared adapter, which is what the owner uses in
     * multi-select mode.
     */
    public List<ZumoFile> getMCSelectFiles() {
        return mContendListAdapter.getSelectZumoFiles();
    }
//============================================================================
//  Private methods - Data
//============================================================================
    private void showLoadingDialog() {
        // The owner owns the progress dialog; this only sends it 503 with mode 3 in the bundle.
        // Sending through a Handler works from any thread, so observers call it directly.
        mHandler.sendMessage(formatShowProgressDialogMsg(
                MotoConnectManager.MESSAGE_MC_SHOW_LOADING_DIALOG,
                MotoConnectBaseActivity.PROGRESS_DIALOG_LOADING_FILE));
    }

    private void hideLoadingDialog() {
        // Sends 504 so the owner closes the dialog that showLoadingDialog asked for.
        mHandler.sendMessage(formatTransferMsg(MotoConnectManager.MESSAGE_MC_HIDE_LOADING_DIALOG));
    }

    private String getFilePath(String fileName) {
        String seperator = "/"; //$NON-NLS-1$
        StringBuffer buf = new StringBuffer();

        if (getCurPath().endsWith(seperator)) {
            buf.append(getCurPath() + fileName);
        } else {
            buf.append(getCurPath() + seperator + fileName);
        }

        return buf.toString();
    }

    /**
     * In multi-select mode (251) a tap toggles the row's check and refreshes the owner's selection
     * panel. Otherwise a directory is browsed into and a file is opened. Rows with no ZumoFile
     * attached are ignored.
     */
    @Override
    public void onItemClick(AdapterView pa, View view, int position, long id) {
        if (null != mContendListAdapter) {
            if (mSelectMode == 251) {
                mSelectedFilePosition = position;
                mContendListAdapter.setItemChecked(position);
                ((MotoConnectManager) mParentActivity).updateMCMultiPanel();
            } else {
                IconifiedText it = (IconifiedText) mContendListAdapter.getItem(position);
                ZumoFile f = it.getZumoFile();
                if (null != f) {
                    if (f.isDirectory()) {
                        mcBrowseTo(f);
                    } else {
                        openFile(f);
                    }
                }
            }
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo contextMenuInfo) {
        // get selected item for operations

        // 250: normal launch mode
        if(FileManagerApp.getLaunchMode() == 250) {
        // Runs only in normal launch mode. A menu info of the wrong type ends the method without
        // adding items.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        } catch (ClassCastException e) {
            return;
        }

        if (null == mContendListAdapter) {
            log("In onContextItemSelected... " + mContendListAdapter);
        } else {
            IconifiedText it = (IconifiedText) mContendListAdapter
                    .getItem(info.position);
            String itText = it.getText();
            // Records the row text so getServerName can still name the server when the path is the
            // bare prefix.
            setWaitingAuthItem(itText);

            if(it.getZumoFile().isDirectory()) {
                menu.setHeaderTitle(R.string.context_menu_title_folder);
            } else {
                menu.setHeaderTitle(R.string.context_menu_title_file);
            }

             // Only files get Download; directories get Open, and files get an Open whose label
             // depends on whether the category can be opened without a full download.
             if(!it.getZumoFile().isDirectory())
             menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download)
             .setOnMenuItemClickListener(mcFileMenuItemClickListener);
             if(it.getZumoFile().isDirectory())
                 menu.add(0, MENU_OPEN, 0, R.string.menu_open)
                         .setOnMenuItemClickListener(mcFileMenuItemClickListener);
             else {
                 ZumoFile file = it.getZumoFile();
                 FileCategory fileCategory= file.getCategory();
                 // && binds tighter than ||, so each null check pairs with its own comparison; the
                 // test is true only for video, music and photo files.
                 if (null != fileCategory && (fileCategory == FileCategory.Video) ||
                         null != fileCategory && (fileCategory == FileCategory.Music) ||
                         null != fileCategory && (fileCategory == FileCategory.Photo) ) {
                     menu.add(0, MENU_OPEN, 0, R.string.menu_open)
                             .setOnMenuItemClickListener(mcFileMenuItemClickListener);
                 } else {
                     menu.add(0, MENU_OPEN, 0, R.string.open_after_download)
                     .setOnMenuItemClickListener(mcFileMenuItemClickListener);
                 }
             }
             // Info is added for every row, whether file or directory.
             menu.add(
                  0,
                  MENU_INFO,
                  0,
                  R.string.menu_info).setOnMenuItemClickListener(mcFileMenuItemClickListener);

        }
      }
  }

    /**
     * Handles every item of the context menu. The row is taken again from the menu info position,
     * because the menu can outlive the click that opened it.
     */
    MenuItem.OnMenuItemClickListener mcFileMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        public boolean onMenuItemClick(MenuItem item) {
            // get selected item for operations
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            if (null == mContendListAdapter) {
                log("In onContextItemSelected... " + mContendListAdapter);
            } else {
                IconifiedText it = (IconifiedText) mContendListAdapter
                        .getItem(info.position);
                String itText = it.getText();
                setWaitingAuthItem(itText);
                String mFilePath = getFilePath(itText);
                log("selected file is ... " + mFilePath);

                switch (item.getItemId()) {
                case MENU_OPEN:
                    // Open behaves like a tap in single mode; the multi-select panel is refreshed
                    // after entering a folder so its state matches the new listing.
                    ZumoFile f= mListContent.get(info.position).getZumoFile();
                    if (null !=f) {
                        if (f.isDirectory()) {
                            mcBrowseTo(f);
                            if (mSelectMode == 251) {
                                ((MotoConnectManager) mParentActivity).updateMCMultiPanel();
                            }
                        } else {
                            openFile(f);
                        }
                    }
                    return true;
                case MENU_DOWNLOAD:
                    // Download is handed to the owner: the file is wrapped in a one-item list and
                    // sent as 509 with the list as the message object.
                    ZumoFile downloadFile = mListContent.get(info.position).getZumoFile();
                    if (null != downloadFile) {
                        ArrayList<ZumoFile> fileList = new ArrayList<ZumoFile>();
                        fileList.add(downloadFile);
                        Message msg = Message.obtain();
                        msg.what = MotoConnectManager.MESSAGE_MC_DOWNLOAD_FILES;
                        msg.obj = fileList;
                        mHandler.sendMessage(msg);
                    }
                    return true;
                case MENU_INFO:
                    log("get info... " + mFilePath);
                    showFileInfodialog(mListContent.get(info.position));
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Shows info for the last row tapped in multi-select mode, or the first row if none was
     * tapped.
     */
    void showSelectedFileInfo() {
        showFileInfodialog(mListContent.get(mSelectedFilePosition));
    }

    /**
     * Builds and shows the info dialog at once. For a directory, the contents line is filled in
     * later by an asynchronous listing, and because that callback may not run on the UI thread the
     * text is posted with runOnUiThread. A listing that fails leaves the line empty.
     */
    private void showFileInfodialog(IconifiedText it) {
        final View view_info = inflateDialogView(R.layout.file_info);
        final Dialog infodialog = new AlertDialog.Builder(mParentActivity).setView(view_info)
        .create();
        infodialog.setTitle(R.string.file_info_title);
        ((ImageView)view_info.findViewById(R.id.item_info_icon)).setImageDrawable(it.getIcon());
        ((TextView)view_info.findViewById(R.id.item_name)).setText(it.getText());
        ZumoFile file = it.getZumoFile();
        if(file.isDirectory()) {
            infodialog.setTitle(R.string.file_info_title_dir);
            ((TextView)view_info.findViewById(R.id.item_type)).setText(R.string.tpye_folder);
            ((TextView)view_info.findViewById(R.id.item_folder)).setText(mParentActivity.getResources().getString(
                    R.string.folder) + getDirectoryPath(file));
            try {
                mFiles.listAsync(file, new FileListObserver() {

                    @Override
                    public void onResult(ZumoFile dir, List<ZumoFile> resultsList, boolean success) {
                        if(success) {
                            if(view_info != null) {
                                int countFile = 0, countFolder = 0;
                                String temp_s = null;
                                for(ZumoFile f : resultsList) {
                                    if(f.isDirectory()) {
                                        countFolder++;
                                    } else {
                                        countFile++;
                                    }
                                }
                                // Picks the wording by count: 2 folders and 0 files use
                                // "contains"; 1 and 1 use the one-folder-one-file text; 3 folders
                                // and 1 file use folders-one-file; 1 folder and 5 files use
                                // one-folder-files.
                                if((countFolder > 1 || countFolder == 0) &&
                                        (countFile > 1 || countFile == 0)) {
                                    temp_s = mParentActivity.getResources().getString(R.string.contains,
                                            countFolder, countFile);
                                } else if(countFolder == 1 && countFile == 1) {
                                    temp_s = mParentActivity.getResources().getString(R.string.contains_one_folder_one_file,
                                            countFolder, countFile);
                                } else if((countFolder > 1 || countFolder == 0) && countFile == 1) {
                                    temp_s = mParentActivity.getResources().getString(R.string.contains_folders_one_file,
                                                countFolder, countFile);
                                } else if(countFolder == 1 && (countFile > 1 || countFile == 0)) {
                                    temp_s = mParentActivity.getResources().getString(R.string.contains_one_folder_files,
                                            countFolder, countFile);
                                }

                                final String sizeString = temp_s;
                                mParentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((TextView)view_info.findViewById(R.id.item_size)).setText(sizeString);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }

                });
            } catch (MCException e) {
                FileManagerApp.log("MCExplorershowFileInfodialog: Failed to list files");
            }
        }
        else {
            ((TextView)view_info.findViewById(R.id.item_type)).setText(R.string.type_file);
            ((TextView)view_info.findViewById(R.id.item_folder)).setText(mParentActivity.getResources().getString(
                    R.string.folder)+ getDirectoryPath(file));

            // Same rounding up as in the row list: 1 byte shows 1 KB and 1025 bytes shows 2 KB.
            long fileSize = file.getFileSize() / 1024;
            if (file.getFileSize() % 1024 > 0) fileSize++;  // round a partial kilobyte up
            String size = mParentActivity.getResources().getString(R.string.size_kb,
                    Long.toString(fileSize));
            ((TextView)view_info.findViewById(R.id.item_size)).setText(mParentActivity.getResources().getString(
                    R.string.size)+size);
        }

        // Date and time are formatted with the user's medium date format and time format, then
        // joined with a space.
        Date date = new Date(file.getLastModified());
        DateFormat ldf = android.text.format.DateFormat.getMediumDateFormat(mContext);
        DateFormat ltf = android.text.format.DateFormat.getTimeFormat(mContext);
        String format = ldf.format(date) + " " + ltf.format(date);
        ((TextView)view_info.findViewById(R.id.item_last_modified)).setText(
                mParentActivity.getResources().getString(R.string.last_modified_at) + format);
        ((Button)view_info.findViewById(R.id.item_info_ok)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(infodialog != null) infodialog.dismiss();
            }});
            infodialog.show();
    }

    /**
     * Walks up the parent chain until the server root and builds the path from parent names. For
     * root R, folder A, folder B and file f, this gives "/R/A/B"; a file directly in R gives "/R".
     * The root's own name is included because the loop stops only after the root becomes the
     * current node. On MCException the partial path built so far is returned.
     */
    public String getDirectoryPath(ZumoFile fileNode) {
        String path = "";
        ZumoFile currNode = fileNode;
        try {
            ZumoFile parentNode = mFiles.getParent(currNode);
            while(parentNode != null && currNode != null && currNode.getFileId() != mSvrFileId) {
                String slash = "/";
                 // Each parent name goes in front of the path built so far, so names come out from
                 // the root down.
                 path = (slash.concat(parentNode.getFileName())).concat(path);
                 currNode = parentNode;
                 parentNode = mFiles.getParent(currNode);
            }
        } catch (MCException e) {
            log("MCExplorer getDirectoryPath: Failed get parent");
        }
        return path;
    }

    /**
     * Builds the prefixed URL for the host. When the jcifs user auth is the ANONYMOUS constant
     * (compared by reference), empty credentials are saved for the current server.
     */
    private String savePreferencServer(String contextFile) {
        String url_path = provideLoginInfoWithPref(contextFile);
        if (NtlmPasswordAuthentication.ANONYMOUS == SambaTransferHandler.getUserAuth())
            addPreferencServer("", ""); //$NON-NLS-1$ //$NON-NLS-2$
        return url_path;
    }

    void openSelectedFile(String contexMenuFile) {
    }

    /**
     * Sends a file to the right handler by category. Video and music open in player apps, photos
     * are shown through a screen-sized thumbnail, and anything else is downloaded after a space
     * check and then opened.
     */
    private void openFile(ZumoFile file) {

        if(file != null) {
            FileCategory fileCategory = file.getCategory();
            if (null != fileCategory && fileCategory == FileCategory.Video) {
                try {
                    // The video lookup is synchronous; a null video means nothing happens and no
                    // message is shown.
                    ZumoVideo video = mVideos.getVideoById(file.getServerId(), file.getFileId());
                    if (video != null) {
                        Intent intent = new Intent("com.zecter.droid.activities.video.PLAY");
                        intent.putExtra("com.zecter.droid.activities.video.zumo_video", video);
                        // These flags bring a running player to the front instead of stacking a
                        // new copy on each open.
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        try {
                            mParentActivity.startActivity(intent);
                        } catch (ActivityNotFoundException exception) {
                            log("MCExplorer openFile: Failed to start Zumo Video Player");
                            Toast.makeText(mParentActivity.getApplicationContext(),
                                    R.string.application_not_available, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (MCException e) {
                    log("MCExplorer openFile: Failed to get Video object");
                }
            } else if (null != fileCategory && fileCategory == FileCategory.Music) {
                // The music player gets the file id as a string and the server id as given by the
                // file.
                Long fileId = file.getFileId();

                Intent intent = new Intent(STREAM_INTENT);
                intent.putExtra(REMOTE_FILE_ID, fileId.toString());
                intent.putExtra(REMOTE_SERVER_ID, file.getServerId());
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    mParentActivity.startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    log("MCExplorer openFile: Failed to start Music Player for streaming, model=" + Build.MODEL);
                    // One device model gets its own remote-playback message; every other model
                    // gets the generic "application not available" text.
                    if (Build.MODEL != null && Build.MODEL.equals("XT885")) { //$NON-NLS-1$
                        Toast.makeText(mParentActivity.getApplicationContext(),
                                R.string.remote_song_playback, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mParentActivity.getApplicationContext(),
                                R.string.application_not_available, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (null != fileCategory && fileCategory == FileCategory.Photo) {
                try {
                    // The loading dialog is hidden on every thumbnail outcome: result, cancel or
                    // MCException.
                    showLoadingDialog();
                    mFiles.getThumbnailForFile(file, mDisplayHeight, mDisplayWidth, new ThumbnailObserver() {

                        @Override
                        public void onCancelled() {
                            hideLoadingDialog();
                        }

                        @Override
                        public void onResult(Uri thumnailFile) {
                            hideLoadingDialog();
                            if (null != thumnailFile) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setDataAndType(thumnailFile, MotoConnectExplorer.THUMBNAIL_MIMETYPE);
                                try {
                                    mParentActivity.startActivity(i);
                                } catch (ActivityNotFoundException exception) {
                                    log("MCExplorer openFile: Failed to start image view for picture");
                                    // The observer may run on a worker thread, so toasts are
                                    // posted to the UI thread.
                                    mParentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mParentActivity.getApplicationContext(),
                                                    R.string.application_not_available, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                mParentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mParentActivity.getApplicationContext(),
                                                R.string.application_not_available, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                    });
                } catch (MCException e) {
                    log("MCExplorer openFile: Failed to Open Image");
                    hideLoadingDialog();
                }
            } else {
                // Other categories are downloaded only when the manager reports enough space;
                // otherwise nothing happens.
                if (((MotoConnectManager) mParentActivity).checkDownloadSpace(file)) {

                // Same object as file; it is captured as final for the cancel handlers and the
                // download thread.
                final ZumoFile tmpFile = file;
                LayoutInflater factory = LayoutInflater.from(mParentActivity);
                final View tmpDownloadView = factory.inflate(R.layout.motoconnect_tmp_download, null);

                TextView downloadPathTextView = (TextView) tmpDownloadView.findViewById(R.id.mc_tmpdownload_path);
                String downloadPath = mParentActivity.getResources().getString(
                        R.string.to);
                File storageDir = Environment.getExternalStorageDirectory();
                if (storageDir != null) {
                    downloadPath += storageDir.getAbsolutePath();
                }
                // The dialog shows the destination: the "to" text, the storage root, a fixed
                // Download subfolder, the server path from getDirectoryPath and the file name.
                downloadPath += "/Download/MotoCast" + getDirectoryPath(file) + "/" + file.getFileName();
                if (downloadPathTextView != null && downloadPath != null) {
                    downloadPathTextView.setText(downloadPath);
                }
                // Cancel and Back both start a cancelDownloader thread, so the cancel call never
                // runs on the UI thread.
                mTmpDownloadDialog= new AlertDialog.Builder(mParentActivity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.download_for_open_dialog_title).setView(tmpDownloadView).setNegativeButton(android.R.string.cancel,
                  new DialogInterface.OnClickListener() {

                      public void onClick(DialogInterface dialog, int which) {
                          /* Cancel the download */
                          cancelDownloader cancel = new cancelDownloader(tmpFile);
                          cancel.start();
                      }

                  }).setOnKeyListener(new DialogInterface.OnKeyListener() {

                      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                          if ((KeyEvent.ACTION_DOWN == event.getAction())) {
                              switch (keyCode) {
                                  case KeyEvent.KEYCODE_BACK:
                                      /* Cancel the download */
                                      cancelDownloader cancel = new cancelDownloader(tmpFile);
                                      cancel.start();
                                      break;
                              }
                          }
                          // Returning false lets the dialog still process Back itself, which
                          // closes it after the cancel has started.
                          return false;
                      }
                  }).create();
                  // The progress bar reference is kept so MESSAGE_DOWNLOAD_PROGRESS can move it;
                  // the dialog is shown before the thread starts so progress has somewhere to go.
                  mTmpProgressBar = (ProgressBar) tmpDownloadView.findViewById(R.id.mc_tmpdownload_ProgressBar01);
                  mTmpDownloadDialog.show();

                  downloadFile download = new downloadFile(file, tmpFile);
                  download.start();
                }
            }
        }
    }

    /**
     * If the downloaded file's modification time still matches the one recorded at download, it is
     * deleted. Otherwise it is kept and the user is told it was saved. The recorded state is
     * cleared in both cases.
     */
    public void removeTmpDownloadFile() {
        if (null != mOpeningFile) {
            if (mOpeningFileLastModified == mOpeningFile.lastModified()) {
                mOpeningFile.delete();
            } else {
                new AlertDialog.Builder(mParentActivity).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.save_message).setMessage(R.string.save_message_content).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                
                            }

                        }).create().show();
            }
        }
        mOpeningFile = null;
        mOpeningFileLastModified = 0;
    }

    /**
     * Runs the jcifs path check and listing off the UI thread. One argument means a plain
     * browse; two mean a step-in that also sets depth and current path. Every failure records a
     * type and posts MESSAGE_MC_Exception; success refreshes rows in onPostExecute.
     */
    private class listMCFilesTask extends AsyncTask<String, Integer, Boolean> {

        private String mFilePath;
        private int mPathLevel;
        private boolean bStepIn = false;

        @Override
        protected Boolean doInBackground(String... Paths) {
            try {
                int count = Paths.length;
                if (count > 1) {
                    mFilePath = prepareFileBrowse(Paths[0]);
                    // A non-numeric level throws NumberFormatException, which the generic catch
                    // turns into failure type 2.
                    mPathLevel = Integer.parseInt(Paths[1]);
                    bStepIn = true;
                } else if (count > 0) {
                    mFilePath = prepareFileBrowse(Paths[0]);
                    bStepIn = false;
                } else {
                    log("listMCFilesTask doInBackground error input!");
                    return false;
                }

                log("listMCFilesTask doInBackground !" + mFilePath + " " + bStepIn); //$NON-NLS-1$ //$NON-NLS-2$

                // update path, populate the names of the child dirs and files
                // into the File buffer
                listMCFiles(mFilePath);

                // Only a step-in updates depth and path. A server node also stores a preference
                // entry for its host.
                if (bStepIn) {// means it is stepIn server
                    // 2: workgroup, 4: server
                    if (getCurRemoteFileType() == 2) {
                        setPathDepth(mPathLevel);
                        setCurPath(MC_FILE_PRIFIX);
                    } else if (getCurRemoteFileType() == 4) {
                        setPathDepth(mPathLevel);
                        setCurPath(mFilePath);
                        savePreferencServer(mFilePath);
                    } else {
                        setPathDepth(mPathLevel);
                        setCurPath(mFilePath);
                    }
                }
            } catch (SmbAuthException e) {// means server need auth
                log("SmbAuthException !" + e + " " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
                setMCExceptionType(1);

                mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_MC_Exception));
                return false;
            } catch (SmbException e) {
                log("SmbException! " + e); //$NON-NLS-1$ //$NON-NLS-2$
                setMCExceptionType(2);

                mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_MC_Exception));
                return false;
            } catch (Exception e) {
                log("Exception! " + e); //$NON-NLS-1$  
                setMCExceptionType(2);
                mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_MC_Exception));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // onPostExecute runs on the UI thread, so the adapter can be refreshed here before
                // the success message is posted.
                MCContentUpdate();
                mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_ENTER_NEW_FOLDER_SUCCESS));
            }
        }

    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that builds this object. The explorer therefore has to be built on the UI thread, which lets
     * worker threads post here to touch views.
     */
    private Handler mExploreMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_MC_Exception: {
                log("mExploreMsgHandler MESSAGE_SMB_Exception : "); //$NON-NLS-1$
                // Every failure hides the owner's loading dialog; only types 1 and 3 add something
                // visible afterwards.
                hideLoadingDialog();
                mParentActivity.runOnUiThread(showAlertDialogRunnable);
            }
                break;
            case MESSAGE_ENTER_NEW_FOLDER_SUCCESS: {
                log("mExploreMsgHandler MESSAGE_ENTER_NEW_FOLDER_SUCCESS : "); //$NON-NLS-1$
                hideLoadingDialog();
                // The owner hears 502 only after the new rows are already in the adapter.
                mHandler.sendMessage(
                        formatTransferMsg(MotoConnectManager.MESSAGE_MC_SHOW_FILE_LIST_VIEW));

            }
                break;
            case MESSAGE_DOWNLOAD_DIALOG_DISMISS: {
                // mTmpDownloadDialog is set in openFile before the download thread starts, so a
                // dismiss from that thread finds it.
                mTmpDownloadDialog.dismiss();
            }
                break;
            case MESSAGE_DOWNLOAD_PROGRESS: {
                // arg1 carries the percentage from onDownloadProgress, between 0 and 100 for
                // normal byte counts.
                int progress = msg.arg1;
                mTmpProgressBar.setProgress(progress);
            }
                break;
            }
        }

    };

    // Create runnable for posting
    private Runnable showAlertDialogRunnable = new Runnable() {
        // Type 2 shows nothing here; the user only sees the loading dialog close.
        public void run() {
            // 1: server not reachable, 3: no application to open the file
            if (getMCExceptionType() == 1) {
                makeAlertDialog(R.string.server_not_reachable);
            } else if (getMCExceptionType() == 3) {
                Toast.makeText(mParentActivity.getApplicationContext(), R.string.application_not_available,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    private String provideLoginInfoWithPref(String HostName) {
        log("provideLoginWithPrefInfo:  " + HostName); //$NON-NLS-1$
        String Host = getIpText(HostName);

        if (mIpMap.containsKey(Host)) {
            Host = mIpMap.get(Host);
        }

        String tempUrl = null;

        // The stored value is only logged; the returned URL is built from the host alone.
        tempUrl = ((MotoConnectManager) mParentActivity).getPrefValueWithPrefInfo(Host);

        log("in provideLoginWithPrefInfo getMyPrefValue " + Host + " : " + (tempUrl != null)); //$NON-NLS-1$ //$NON-NLS-2$

        return MC_FILE_PRIFIX + Host + "/"; //$NON-NLS-1$
    }

    /**
     * Creates an SmbFile with the user auth held by SambaTransferHandler, or anonymous when none
     * is set. Any exception while constructing it is logged and null returned, which callers treat
     * as nothing to list.
     */
    public SmbFile getMCFile(String fileName) {
        log("In getSmbFile create SmbFile ! " + fileName); //$NON-NLS-1$
        SmbFile f = null;
        try {
            if (SambaTransferHandler.getUserAuth() != null) {
                log("create SmbFile with userAuth: " + SambaTransferHandler.getUserAuth()); //$NON-NLS-1$
                f = new SmbFile(fileName, SambaTransferHandler.getUserAuth());
            } else {
               log("create SmbFile with ANONYMOUS !" + NtlmPasswordAuthentication.ANONYMOUS); //$NON-NLS-1$
                f = new SmbFile(fileName, NtlmPasswordAuthentication.ANONYMOUS);
            }
        } catch (Exception e) {
            log("In getSmbFile Exception" + e);
        }

        return f;
    }

    // show popup dialog
    private void makeAlertDialog(int message) {

        // Shows a plain message with an OK button that only closes it; it runs on the UI thread
        // through showAlertDialogRunnable.
        new AlertDialog.Builder(mParentActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                }).show();
    }

    private void addPreferencServer(String user, String passwd) {
        log("addPreferencServer:user " + user); //$NON-NLS-1$
        String serverName = getServerName(getCurPath());
        String tempUrl = formatServerUrl(serverName, user, passwd);

        String tempName = ((MotoConnectManager) mParentActivity).getPrefKeyWithPrefInfo(serverName);
        if (tempName == null)
            tempName = serverName;

        ((MotoConnectManager) mParentActivity).setMotoConnectPreferences(tempName, tempUrl);

        log("addPreferencServer server: " + tempName); //$NON-NLS-1$
    }

    /**
     * At the bare prefix there is no host in the path, so the name of the row last picked from the
     * context menu is used. Otherwise the host part is taken and translated through mIpMap. host
     * must not be null.
     */
    public String getServerName(String host) {
        String serverName;
        String curpath = host;
        if (curpath.equals(MC_FILE_PRIFIX)) {
            serverName = getWaitingAuthItem();
        } else {
            serverName = getIpText(curpath);
            if (mIpMap.containsKey(serverName))
                serverName = mIpMap.get(serverName);
        }
        return serverName;
    }

    private String formatServerUrl(String server, String username, String password) {

        String serverurl;
        if (null == server) {
            return null;
        }

            serverurl = MC_FILE_PRIFIX + username + ":" + password + "@" + server + "/"; //$NON-NLS-1$
            log("formatServerUrl: " + server);
        return serverurl;
    }

    private String getIpText(String path) {

        String temp;

        if (null == path) {
            return path;
        }

        if (null != path && path.startsWith(MC_FILE_PRIFIX)) {
            int start = path.indexOf(MC_FILE_PRIFIX);
            temp = path.substring(start + 5);
            int end = temp.indexOf("/"); //$NON-NLS-1$
            // Because startsWith passed, start is always 0, so the substring runs from the
            // beginning of temp up to the first slash.
            if (end > 0) {
                temp = temp.subSequence(start, end).toString();
            }
        } else {
            temp = path;
        }

        return temp;
    }

    /**
     * Goes to the parent directory unless the current one is the server root, in which case it
     * returns false without browsing. mCurrDir must not be null, since it is read before any
     * check. A null parent or MCException also gives false.
     */
    public boolean mcUpOneLevel() {
        boolean ret = false;
        log("MCExplorermcUpOneLevel: Current Dir " + mCurrDir.getFileName());
        if (mCurrDir.getFileId() != mSvrFileId) {
            try {
                ZumoFile parentNode = mFiles.getParent(mCurrDir);
                if (null != parentNode) {
                    ret = mcBrowseTo(parentNode);
                }
            } catch (MCException e) {
                log("MCExplorermcUpOneLevel: Failed get parent of Current Dir " + mCurrDir.getFileName());
            }
        }
        return ret;
    }

    /**
     * Path-based step up: the depth goes down by one but not below 0, the path is trimmed by one
     * level, and the new path is listed.
     */
    public void upOneLevel() {
        if (getPathDepth() > 0)
            setPathDepth(getPathDepth() - 1);

        upCurPath();
        log("In upOneLevel mHostPath : " + getCurPath()); //$NON-NLS-1$
        browseTo(getCurPath());
    }

    private void upCurPath() {
        String seperator = "/"; //$NON-NLS-1$
        StringBuffer buf = new StringBuffer();

        String tempStr = getCurPath();

        if (tempStr.equals(MC_FILE_PRIFIX)) {
            setCurPath(tempStr);
            log("In upCurPath: " + tempStr); //$NON-NLS-1$
            return;
        }

        // The trailing slash is cut first, so lastIndexOf finds the separator before the last
        // segment rather than the final slash.
        tempStr = tempStr.substring(0, tempStr.length() - 1);
        int index = tempStr.lastIndexOf(seperator.charAt(0));
        tempStr = tempStr.substring(0, index);

        buf.append(tempStr);
        buf.append('/');
        tempStr = buf.toString();
        setCurPath(tempStr);

        log("In upCurPath: " + tempStr); //$NON-NLS-1$
    }

    /**
     * The tag is joined to the message with no separator, which is why messages here start with
     * text such as "MCExplorer".
     */
    public static void log(String msg) {
        FileManagerApp.log(TAG + msg);
    }

    private void makeToast(final int msgId) {
        Toast.makeText(mParentActivity.getApplicationContext(), msgId, Toast.LENGTH_SHORT).show();
    }

//============================================================================
//  Private methods - Application specific actions
//==========================

    private void startLoadingFileDialog(long size) {
        // The dialog's maximum is set in kilobytes: 0.000976 is close to 1/1024, so 2,048,000
        // bytes gives 1998.848, cast down to 1998. Cancel only closes the dialog.
        mLoadingDialog = new ProgressDialog(mParentActivity);
        if (null != mLoadingDialog) {
            mLoadingDialog.setTitle(R.string.temp_download);
            mLoadingDialog.setMessage(mParentActivity.getResources().
                    getString(R.string.temp_download_info));

            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            int siz = (int) (0.000976 * /*1/1024 */size);
            mLoadingDialog.setMax(siz);

            mLoadingDialog.setButton(
                    mParentActivity.getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mLoadingDialog.dismiss();
                        }
                    });

            mLoadingDialog.setCancelable(true);

            mLoadingDialog.show();
        }
    }

    private void stopLoadingFileDialog() {

        if (null != mLoadingDialog) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Set from the first path in downloadFiles; getLocalTmpFile joins it to the manager's temp
     * folder.
     */
    private String mLaunchFileName;

    public String getLaunchFileName() {
        return mLaunchFileName;
    }

    private void setLaunchFileName(String filename) {
        mLaunchFileName = filename;
    }

    /**
     * Uses the temp path reported by MotoConnectManager, not this object's tmplFilePath. Returns
     * null when the manager has none.
     */
    private File getLocalTmpFile() {
        String local = ((MotoConnectManager) mParentActivity).getTmpFilePath();
        File file;
        if (local != null) {
            log("getLocalTmpFile local path: !" + local); //$NON-NLS-1$
            file = FileUtils.getFile(local, getLaunchFileName());
        } else {
            log("getLocalTmpFile local path: null"); //$NON-NLS-1$
            file = null;
        }

        return file;
    }

    /**
     * A missing file does nothing. When the activity was started with GET_CONTENT, the file is
     * returned as the activity result and no viewer is launched. Otherwise a viewer is started
     * with request code 200, and the temp copy is deleted if no app can open it.
     */
    private void launchFile(File aFile) {
        log("openFile: !" + aFile.getName()); //$NON-NLS-1$
        if (!aFile.exists()) {
            log("openFile not exist !"); //$NON-NLS-1$
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = FileUtils.getUri(aFile);
        String type = MimeTypeUtil.getMimeType(mParentActivity, aFile.getName());
        intent.setDataAndType(data, type);

        Intent originalIntent = mParentActivity.getIntent();
        if (null != originalIntent) {
            String originalIntentAction = originalIntent.getAction();
            if (null != originalIntentAction
                    && originalIntentAction.equals(Intent.ACTION_GET_CONTENT)) {
                mParentActivity.setResult(RESULT_OK, intent);
                return;
            }
        }
        try{
            mParentActivity.startActivityForResult(intent,
                    MotoConnectManager.MC_Explorer_LAUNCH);
        }catch (ActivityNotFoundException anfe) {
            log("openFile ActivityNotFoundException: !" + anfe); //$NON-NLS-1$
            deleteLocalTmpFile();
        }

    }

    /**
     * Deletes the temp copy named by the current launch file name, if it exists; a failed delete
     * is only logged.
     */
    public void deleteLocalTmpFile() {
        File desLocal = getLocalTmpFile();
        if (null != desLocal) {
            log("deleteLocalTmpFile: !" + desLocal.getName()); //$NON-NLS-1$
            if (desLocal.exists()) {
                if (!desLocal.delete()) {
                    FileManagerApp.log("MCExplorerUnable to delete file: " + desLocal.getName());
                }
            }
        } else {
            log("deleteLocalTmpFile: desLocal is null"); //$NON-NLS-1$
        }
    }

    protected boolean isAllMCFilesSelected() {
        return mContendListAdapter.isAllFilesSelected(false);
    }

    protected boolean isSomeMCFileSelected() {
        return mContendListAdapter.isSomeFileSelected();

    }

    protected boolean isSingleMCFileSelected() {
        return mContendListAdapter.isSingleFileSelected() != -1;
    }

    /**
     * Multi-select mode limits checking to files, so directories can still be browsed into but not
     * selected.
     */
    protected void setMCExploreMultiSelectMode() {
        mSelectMode = 251;
        mContendListAdapter.setFilesOnlySelectMode(true);
        mContendListAdapter.setSelectMode(mSelectMode);
    }

    /**
     * Leaving multi-select mode also clears every check, so no stale selection carries over.
     */
    protected void outMCExploreMultiSelectMode() {
        mSelectMode = 250;
        mContendListAdapter.setFilesOnlySelectMode(false);
        mContendListAdapter.setSelectMode(mSelectMode);
        MCExploreUnSelectAll();
    }

    protected void MCExploreSelectAll() {
        mContendListAdapter.selectAll();
    }

    protected void MCExploreUnSelectAll() {
        mContendListAdapter.unSelectAll();
    }

    protected int getMCSelectMode() {
        return mSelectMode;
    }

//============================================================================
//  Private methods - SambaTransfer
//==========================

    protected void downloadFiles(ArrayList<String> fileNames) {
        // Builds full server paths for the names and broadcasts a download request with them. The
        // destination is the temp file for the first name, so fileNames must not be empty. The
        // destination extra is left out when there is no temp path or canonicalising fails.
        ArrayList<String> filePaths = getFilesListPath(fileNames);
        Intent iDownload = new Intent("com.motorola.filemanager.samba.download");
        iDownload.putStringArrayListExtra("SOURCEFILENAME", filePaths);
        String local = ((MotoConnectManager) mParentActivity).getTmpFilePath();

        log("getLocalTmpFile local path: !" + local); //$NON-NLS-1$

        setLaunchFileName(filePaths.get(0));
        File desLocal = getLocalTmpFile();
        if (null != desLocal) {
            try {
                iDownload.putExtra("DESTFILENAME", desLocal.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mParentActivity.sendBroadcast(iDownload);
    }

    private ArrayList<String> getFilesListPath(ArrayList<String> fileNames) {
        ArrayList<String> filePaths = new ArrayList<String>();
        for (String file : fileNames) {
            filePaths.add(getFilePath(file));
        }
        return filePaths;
    }

    private Message formatTransferMsg(int msgID) {

        // Message.obtain reuses a pooled message; only what is set, which is all the receivers
        // here read.
        Message msg = Message.obtain();
        msg.what = msgID;
        return msg;
    }

    /**
     * Adds the dialog mode to the message's data bundle under PROGRESS_DIALOG_MODE so the owner
     * can choose its dialog style.
     */
    private Message formatShowProgressDialogMsg(int msgId, int diagMode) {
        Message msg = Message.obtain();
        Bundle extras = new Bundle();
        extras.putInt(MotoConnectManager.PROGRESS_DIALOG_MODE, diagMode);
        msg.what = msgId;
        msg.setData(extras);
        return msg;
    }

    /**
     * False before any directory has been browsed, because mCurrDir is still null.
     */
    public boolean isRootDirectory() {
        // Return true if getCurrDir of mc is root directory
        // Otherwise return false
        return (mCurrDir != null) && (mCurrDir.getFileId() == mSvrFileId);
    }

    /**
     * One observer serves every listAsync made by mcBrowseTo. It replaces mFileList and rebuilds
     * rows only for the directory still in mCurrDir, posts the adapter update to the UI thread, and
     * always hides the loading dialog.
     */
    FileListObserver mFileListObserver = new FileListObserver() {

        @Override
        public void onCancelled() {
            hideLoadingDialog();
        }

        @Override
        public void onResult(final ZumoFile dir, List<ZumoFile> resultsList, boolean success) {
            if (success) {
                // Results are matched by file id, so a listing that arrives after the user has
                // moved to another folder is dropped rather than shown or cached.
                if (mCurrDir.getFileId() == dir.getFileId()) {
                    mFileList = resultsList;
                    // Rows are rebuilt on the callback thread; only the adapter change, which
                    // touches views, is posted to the UI thread.
                    updateFilelist();
                    mParentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MCContentUpdate();
                        }
                    });
                } else {
                    FileManagerApp.log("MCExplorermFileListObserver: "
                            + "Call back out of sync. User may have clicked faster "
                                + "than the callback");
                }
            } else {
                FileManagerApp.log("MCExplorermFileListObserver: return fail for list operation");
                mParentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(mParentActivity.getApplicationContext(),
                                R.string.loading_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            hideLoadingDialog();
        }
    };

    /**
     * Sends the cancel request on its own thread, since it is started from dialog callbacks on the
     * UI thread; a failure is only logged.
     */
    private class cancelDownloader extends Thread {
        ZumoFile mFile = null;

        cancelDownloader(ZumoFile tmpFile) {
            mFile = tmpFile;
        }

        @Override
        public void run() {
            try {
                    mFiles.cancelDownload(null, mFile);
            } catch (MCException e) {
                Log.e(TAG, "Failed to download");
            }
        }
    }

    /**
     * Runs the download on its own thread. The observer closes the dialog, records the file and
     * its modification time for removeTmpDownloadFile, and opens the file in a viewer chosen by
     * the MIME type of its name.
     */
    private class downloadFile extends Thread {

        private ZumoFile mdownloadFile = null;
        private ZumoFile mTmpFile = null;

        downloadFile(ZumoFile file, ZumoFile tmpFile) {
            mdownloadFile = file;
            mTmpFile = tmpFile;
        }

        @Override
        public void run() {
            try {
                mFiles.downloadFileForUserInteraction(mdownloadFile, new DownloadObserverExt() {

                    @Override
                    public void onDownloadResult(Uri uri) {
                        log("MCExplorer File downloaded: " + uri);
                        mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_DOWNLOAD_DIALOG_DISMISS));
                        if (uri != null) {
                            try {
                                // The download URI is turned into a java.io.File so its
                                // modification time can be compared later.
                                mOpeningFile = new File(new URI(uri.toString()));
                            } catch (URISyntaxException e1) {
                                log("MCExplorerFailed to parse uri");
                            }
                            mOpeningFileLastModified = mOpeningFile.lastModified();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            String type = MimeTypeUtil.getMimeType(mParentActivity, mTmpFile.getFileName());
                            intent.setDataAndType(uri, type);
                            try {
                                mParentActivity.startActivityForResult(intent,
                                        MotoConnectManager.MC_Explorer_LAUNCH);
                            } catch (ActivityNotFoundException e) {
                                log("MCExplorer openFile: Failed to start activity");
                                // No app for the type sets failure type 3, which makes
                                // showAlertDialogRunnable show a toast on the UI thread.
                                setMCExceptionType(3);
                                mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_MC_Exception));
                            }
                        }
                    }

                    @Override
                    public void onDownloadWillBegin(String serverId, long fileId) {

                    }

                    @Override
                    public void onDownloadProgress(String serverId, long fileId,
                            long bytesTransferred, long totalBytes) {
                        // Percentage of bytes received: 512 of 2048 gives 25. With totalBytes 0
                        // the double division gives NaN or infinity, which the int cast turns into
                        // 0 or Integer.MAX_VALUE.
                        int progress = (int) (((double) bytesTransferred / (double) totalBytes) * 100);
                        Message msg = Message.obtain();
                        msg.what = MESSAGE_DOWNLOAD_PROGRESS;
                        msg.arg1 = progress;
                        mExploreMsgHandler.sendMessage(msg);
                    }

                    @Override
                    public void onCancelled() {
                        /* If the download is canceled, clean the Dialog */
                        mExploreMsgHandler.sendMessage(formatTransferMsg(MESSAGE_DOWNLOAD_DIALOG_DISMISS));
                    }
                });
            } catch (MCException e) {
                Log.e(TAG, "Failed to download");
            }
        }
    }
}
