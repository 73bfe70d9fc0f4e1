/*
 * Lists one directory off the UI thread and reports back through a Handler. run arms a delayed
 * 510, scans, withdraws the 510 and posts 500 with the result. requestStop sets a volatile flag
 * that scan checks per entry, and also withdraws a pending 510. The scan skips hidden entries
 * unless hidden view is enabled, skips DRM files in file-pick mode, then splits the items into
 * folder and file lists and sorts them.
 */
package com.motorola.filemanager.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists one directory on its own thread. It posts 510 when the listing takes longer than a
 * second (the "browsing" dialog), then 500 with a FileOperationsFragment.DirectoryContents
 * holding the sorted folders and files. Nothing is posted after requestStop.
 */
public class DirectoryScanner extends Thread {

    /**
     * Milliseconds before the 510 fires. A scan that ends in 300 ms removes it unseen; one taking
     * 1500 ms lets the handler get 510 at 1000 ms and 500 afterwards.
     */
    private static final long SLOW_BROWSE_DELAY = 1000;

    private File mDirectory;
    private Context mContext;
    private Handler mHandler;
    private IconifiedText.TEXTVIEW_TYPE mType;
    /**
     * Volatile because requestStop is called from another thread than the one running run and
     * scan.
     */
    private volatile boolean mCancel = false;
    private volatile boolean mTitleFragmentSortMode = false;

    public DirectoryScanner(File directory, Context context, Handler handler, IconifiedText.TEXTVIEW_TYPE type) {
        super("DirectoryScanner");
        mDirectory = directory;
        mContext = context;
        mHandler = handler;
        mType = type;
    }

    public void requestStop() {
        mCancel = true;
        if (mHandler != null) {
            // Only 510 messages whose obj is this scanner are removed, so another scanner's
            // pending message on the same handler stays.
            mHandler.removeMessages(510, this);
        }
    }

    /**
     * With true the listing is sorted by name for the title (left pane) list, whatever the sort
     * mode of the file lists is.
     */
    public void setTitleFragmentSortMode(boolean titleFragmentSortMode) {
        mTitleFragmentSortMode = titleFragmentSortMode;
    }

    public void run() {
        if (mHandler == null) {
            return;
        }
        Message slow = mHandler.obtainMessage(510, this);
        mHandler.sendMessageDelayed(slow, SLOW_BROWSE_DELAY);

        FileOperationsFragment.DirectoryContents contents = null;
        if (mDirectory != null) {
            contents = scan();
        } else {
            // A null directory still ends in a 500 message, with null contents, unless the scanner
            // was stopped.
            FileManagerApp.log("DirectoryScanner: null directory", true);
        }

        mHandler.removeMessages(510, this);
        if (!mCancel) {
            mHandler.obtainMessage(500, contents).sendToTarget();
        }
    }

    private FileOperationsFragment.DirectoryContents scan() {
        ArrayList<IconifiedText> listDir = new ArrayList<IconifiedText>();
        ArrayList<IconifiedText> listFile = new ArrayList<IconifiedText>();

        File[] files = mDirectory.listFiles();
        FileManagerApp app = FileManagerApp.getInstance();
        boolean showHidden = FileManagerApp.getHiddenViewEnabled(mContext);
        boolean pickFile = (FileManagerApp.getLaunchMode() == 251);

        if (files != null) {
            for (File file : files) {
                // Checked per entry so a stop during a long listing ends the scan. The null it
                // returns is never posted, because run checks the same flag.
                if (mCancel) {
                    return null;
                }
                if (!showHidden && file.isHidden()) {
                    continue;
                }
                boolean isDirectory = file.isDirectory();
                // Picking a file for another app (launch mode 251) leaves DRM files out.
                if (pickFile && !isDirectory && FileUtils.isDRMFile(file.getName())) {
                    continue;
                }
                // Without an application instance no item is marked as a shortcut.
                boolean isShortcut = (app != null) && app.isShortcut(file.getAbsolutePath());
                IconifiedText item = IconifiedText.buildIconItem(mContext, file, mType, isShortcut);
                if (isDirectory) {
                    listDir.add(item);
                } else {
                    listFile.add(item);
                }
            }
        } else {
            FileManagerApp.log("DirectoryScanner: cannot list " + mDirectory, true);
        }

        if (mTitleFragmentSortMode) {
            // The descending flag comes from the application's name-sort setting and is passed as
            // false when there is no application instance.
            IconifiedText.sortFiles(listDir, listFile, 300, app != null && app.mIsDescendingName);
        } else {
            IconifiedText.sortFiles(listDir, listFile);
        }

        FileOperationsFragment.DirectoryContents contents = new FileOperationsFragment.DirectoryContents();
        contents.currentPath = mDirectory;
        contents.listDir = listDir;
        contents.listFile = listFile;
        return contents;
    }
}
