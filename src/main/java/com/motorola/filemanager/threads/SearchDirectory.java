/*
 * Walks a directory tree depth first off the UI thread and posts one 500 message with the sorted
 * results. It collects every entry whose lower-cased name contains the lower-cased search string.
 * The hidden-file setting, file-pick mode and application instance are read once in run before the
 * walk, and matches accumulate in two field lists shared by all recursive calls. A stop discards
 * the partial results instead of posting them.
 */
package com.motorola.filemanager.threads;

import android.content.Context;
import android.os.Handler;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches a directory tree on its own thread for names containing the search string (case
 * insensitive) and posts 500 with a FileOperationsFragment.DirectoryContents of the sorted
 * matching folders and files. Nothing is posted after requestStop.
 */
public class SearchDirectory extends Thread {

    private File mDirectory;
    private Context mContext;
    private Handler mHandler;
    private String mSearchString;
    private IconifiedText.TEXTVIEW_TYPE mType;
    private volatile boolean mCancel = false;

    /**
     * Filled by every level of the recursion and handed out as they are in the result.
     */
    private ArrayList<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    private ArrayList<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    private boolean mShowHidden;
    private boolean mPickFile;
    private FileManagerApp mApp;

    public SearchDirectory(File directory, Context context, Handler handler, String searchString,
            IconifiedText.TEXTVIEW_TYPE type) {
        super("SearchDirectory");
        mDirectory = directory;
        mContext = context;
        mHandler = handler;
        // Lower-cased once with Locale.ROOT, so a search for Pic matches MyPictures.JPG, whose
        // name compares as mypictures.jpg.
        mSearchString = (searchString == null) ? "" : searchString.toLowerCase(Locale.ROOT);
        mType = type;
    }

    public void requestStop() {
        mCancel = true;
    }

    public void run() {
        if (mHandler == null || mDirectory == null) {
            return;
        }
        mApp = FileManagerApp.getInstance();
        mShowHidden = FileManagerApp.getHiddenViewEnabled(mContext);
        mPickFile = (FileManagerApp.getLaunchMode() == 251);

        search(mDirectory);
        // A stop mid-walk leaves partial lists; returning here keeps them from being posted.
        if (mCancel) {
            return;
        }
        IconifiedText.sortFiles(mListDir, mListFile);

        FileOperationsFragment.DirectoryContents contents = new FileOperationsFragment.DirectoryContents();
        contents.currentPath = mDirectory;
        contents.listDir = mListDir;
        contents.listFile = mListFile;
        mHandler.obtainMessage(500, contents).sendToTarget();
    }

    private void search(File dir) {
        File[] files = dir.listFiles();
        // A folder that cannot be listed adds nothing, and the walk continues with its siblings.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (mCancel) {
                return;
            }
            if (!mShowHidden && file.isHidden()) {
                // Skipping a hidden folder here also keeps the walk out of everything below it.
                continue;
            }
            boolean isDirectory = file.isDirectory();
            // The DRM rule only hides files from the results; folders are never skipped and are
            // still descended.
            boolean skip = mPickFile && !isDirectory && FileUtils.isDRMFile(file.getName());
            if (!skip && file.getName().toLowerCase(Locale.ROOT).contains(mSearchString)) {
                boolean isShortcut = (mApp != null) && mApp.isShortcut(file.getAbsolutePath());
                IconifiedText item = IconifiedText.buildIconItem(mContext, file, mType, isShortcut);
                if (isDirectory) {
                    mListDir.add(item);
                } else {
                    mListFile.add(item);
                }
            }
            // Linked folders are not followed, so a link back up the tree cannot loop.
            if (isDirectory && !Files.isSymbolicLink(file.toPath())) {
                search(file);
            }
        }
    }
}
