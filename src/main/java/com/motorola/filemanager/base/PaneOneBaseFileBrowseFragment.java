/*
 * Base fragment for the first pane that adds directory content search on top of file operations:
 * it starts a search thread for a folder and query, records the searched folder and string, and
 * renders results with a search heading, result count and empty-state text. initFileListView and
 * onResume check the activity's browse mode to decide whether to keep a search, restart one, or
 * drop stale search state and return to normal browsing. startSearchDirectory relies on
 * subclasses' createSearchDirectory to build the thread and stops any earlier one first, with
 * mDirectorySearchLock guarding start and stop. Drops become pastes, except while search results
 * are shown.
 */
package com.motorola.filemanager.base;

import android.content.ClipData;
import android.content.ClipData.Item;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.threads.SearchDirectory;

import java.io.File;

public abstract class PaneOneBaseFileBrowseFragment extends FileOperationsFragment {

     /**
      * Guards starting and stopping mSearchDirectory so a start and a stop request don't
      * interleave on the same thread object.
      */
     protected Object mDirectorySearchLock = new Object();

     /**
      * Query of the active search; a non-null, non-empty value makes initFileListView restart the
      * search, and it is cleared whenever stale search results are dropped outside search mode.
      */
     protected String mCurrentSearchedString = null;

     protected SearchDirectory mSearchDirectory = null;
     /**
      * Set when a search starts and cleared only when search state is dropped in another browse
      * mode; while set, processDrop does not paste.
      */
     protected boolean mShowingSearchResults = false;
     /**
      * Folder the last search ran in; preferred over mClickedfile when the search is restarted.
      */
     protected File mSearchedDirectory = null;
     /**
      * Set from mClickedfile on the first init in search mode and kept across later inits, because
      * it is only filled while null.
      */
     protected File mSearchModeTopDirectory = null;

     /**
      * Last contents shown while in search mode with results; reset together with the other search
      * state.
      */
     protected DirectoryContents mSearchResults = null;

     /**
      * File passed at construction; listed directly or used as the fallback search folder.
      */
     protected File mClickedfile = null;

    public PaneOneBaseFileBrowseFragment() {
        super();
    }
    public PaneOneBaseFileBrowseFragment(int resId) {
        super(resId);
    }

    /**
     * Stores the clicked file and query so initFileListView can search or list them once the view
     * exists.
     */
    public PaneOneBaseFileBrowseFragment(int resId, File clickedfile, String searchedString){
        super(resId);
        mClickedfile = clickedfile;
        mCurrentSearchedString = searchedString;
    }

    protected LinearLayout mSearchHeadingView;
    protected TextView mSearchResultTextView, mSearchResultCountView, mEmptyText;

    /**
     * Binds the search heading and empty-message views, then chooses what to display. In search
     * mode it only records the top directory and continues; in another mode with leftover search
     * results it resets to the home page or a refresh, clears search state and returns without
     * searching. Does nothing while mContentView is null.
     */
    @Override
    protected void initFileListView() {
         if(mContentView != null){
            mSearchHeadingView = (LinearLayout)mContentView.findViewById(R.id.heading_search);
            mSearchResultTextView = (TextView)mContentView.findViewById(R.id.search_text);
            mSearchResultCountView = (TextView)mContentView.findViewById(R.id.search_result_count_text);
            mEmptyText = (TextView)mContentView.findViewById(R.id.empty_msg_txt);
            mEmptyMsgId = mMainActivity.getEmptyMsgID();
            mEmptyText.setText(mEmptyMsgId);
            // The empty text stays hidden until showDirectoryContents finds no entries.
            mEmptyText.setVisibility(View.GONE);

            mContext = this.getActivity();
            mMainActivity.setHomePage(false);

            // browse mode 2: content search
            if(mMainActivity.getBrowseMode() == 2){
               if(mSearchModeTopDirectory == null) {
                  mSearchModeTopDirectory = mClickedfile;
               }
            } else if(mShowingSearchResults) {
                  FileManagerApp.log("PaneOneBaseFileBrowseFragment: initFileListView called with mShowingSearchResults = true in Normal mode", false);
                  if(mMainActivity.getViewMode() == 3) {
                      initHomePage(true);
                  } else {
                      refreshOnResume();
                  }
                  // Cleared after the refresh so later inits and resumes treat the fragment as
                  // normal browsing.
                  mShowingSearchResults = false;
                  mSearchResults = null;
                  mCurrentSearchedString = null;
                  return;
            }
            // A non-empty search string restarts the search in the folder searched before, else in
            // the clicked file; without either, the activity's current directory is searched.
            if(mCurrentSearchedString != null && mCurrentSearchedString.length() > 0){
                FileManagerApp.log("PaneOneBaseFileBrowseFragment: initFileListView mCurrentSearchedString = " + mCurrentSearchedString, false);
                if(mSearchedDirectory != null) {
                    startSearchDirectory(mSearchedDirectory,mCurrentSearchedString);
                } else if(mClickedfile != null) {
                    startSearchDirectory(mClickedfile,mCurrentSearchedString);
                } else {
                    startSearchDirectory(mMainActivity.getCurrDir(),mCurrentSearchedString);
                }
            }
            else {
                // Without a clicked file the subclass's refreshOnResume repaints the current
                // listing; otherwise the clicked file is listed.
                if(mClickedfile == null){
                    refreshOnResume();
                } else {
                    refreshList(mClickedfile);
                }
                FileManagerApp.log("PaneOneBaseFileBrowseFragment: initFileListView mClickedfile = " + mClickedfile, false);
            }
         }
    }

    /**
     * Blank strings and null folders only log. For an existing folder it stops any previous
     * search, asks createSearchDirectory for a new thread, starts it under the lock, switches the
     * activity to browse mode 2, records the folder and query, and shows a progress dialog naming
     * the query and the last breadcrumb segment. A missing folder under the /storage/rfs prefix
     * opens a host error dialog instead.
     */
    public void startSearchDirectory(File searchedDirectory,String searchedString) {
        if (searchedString == null || searchedString.length() == 0) {
             FileManagerApp.log("PaneOneBaseFileBrowseFragment: startSearchDirectory - searchedString is blank", false);
             return;
        }
        if(searchedDirectory != null){
            if (searchedDirectory.exists()) {
                /* Stop any search that is still running. */
                stopSearchThread();

                FileManagerApp.log("PaneOneBaseFileBrowseFragment: startSearchDirectory - searchedDirectory is " + searchedDirectory, false);
                // Subclasses assign mSearchDirectory here; if none is assigned no thread starts,
                // but the search-mode state below is still recorded.
                createSearchDirectory(searchedDirectory, searchedString);
                if (mSearchDirectory != null) {
                    synchronized (mDirectorySearchLock) {
                         mSearchDirectory.start();
                         if (searchedDirectory.getAbsolutePath() != null
                             && searchedDirectory.getAbsolutePath().startsWith("/storage/rfs")) {
                              // Folders under this prefix also get a browse timer, started while
                              // the lock is held.
                              startBrowseTimer(searchedDirectory);
                         }
                    }
                }
                mMainActivity.setBrowseMode(2);
                mShowingSearchResults = true;
                mCurrentSearchedString = searchedString;
                mSearchedDirectory = searchedDirectory;
                createBreadCrumbPath(mSearchedDirectory.getAbsolutePath());
                // Keeps only the last segment of the breadcrumb text built just above: for
                // "Internal > Music > Rock" the last " > " is found and mDisplayText becomes
                // "Rock". An index of 0 or -1 leaves the text whole.
                int index = mDisplayText.lastIndexOf(" > ");
                if(index > 0) {
                    mDisplayText = mDisplayText.substring(index + " > ".length());
                }
                // The format string receives the quoted query and that folder segment as its two
                // arguments.
                String dialogMsg = String
                    .format(mContext
                        .getResources()
                        .getString(
                                R.string.search_progress_dialog_msg),
                        "\"" + mCurrentSearchedString + "\"", mDisplayText);
                showLoadingDialog(dialogMsg);
            }
            else {
              if(searchedDirectory.getAbsolutePath().startsWith("/storage/rfs")){
                      if(!searchedDirectory.exists()){
                      createHostErrorDialog();
                  }
              }
            }
        }
        else{
            FileManagerApp.log("PaneOneBaseFileBrowseFragment: startSearchDirectory - searchedDirectory is null",true);
        }
    }

        /**
         * Hook for subclasses to build the search thread into mSearchDirectory; this version
         * leaves the field null, as stopSearchThread set it.
         */
        protected void createSearchDirectory(File dir,String searchedString) {
        }
    /**
     * Asks a running search to stop and drops the reference under the lock, so each start builds a
     * fresh thread; the loading dialog is hidden even when no search existed.
     */
    private void stopSearchThread() {
        FileManagerApp.log("PaneOneBaseFileBrowseFragment: stopSearchThread", false);
        if (mSearchDirectory != null) {
            synchronized (mDirectorySearchLock) {
               if (mSearchDirectory.isAlive()) {
                    FileManagerApp.log("PaneOneBaseFileBrowseFragment: Search thread still alive stop", false);
                    mSearchDirectory.requestStop();
               }
               mSearchDirectory = null;
            }
        }
        hideLoadingDialog();
    }

    public boolean isShowingSearchResults() { return mShowingSearchResults; }
    public File getSearchedDirectory() { return mSearchedDirectory; }
    public String getSearchedString() { return mCurrentSearchedString; }
    public File getSearchModeTopDirectory() { return mSearchModeTopDirectory; }
    public void setSearchModeTopDirectory(File dir) { mSearchModeTopDirectory = dir; }

    /**
     * Disables the activity's view-mode selector while results are shown; skipped when the
     * fragment has no context yet.
     */
    protected void setupSearchViewMode(){
        if(mContext != null){
            ((MainFileManagerActivity) mContext).disableViewModeSelection();
        }
    }

    /**
     * Repeats initFileListView's mode check on every resume: in search mode with results it
     * restores the search widget with the stored query and disables view-mode selection; in
     * another mode, leftover search results are discarded and the list is reset the same way
     * initFileListView does.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(mMainActivity.getBrowseMode() == 2){
            FileManagerApp.log("PaneOneBaseFileBrowseFragment: onResume called in PAGE_CONTENT_SEARCH mode", false);
            if(mShowingSearchResults && (mContext != null)){
                   ((MainFileManagerActivity)mContext).showSearchWidget(false,mCurrentSearchedString);
                   setupSearchViewMode();
            }
        }
        else if(mShowingSearchResults) {
           FileManagerApp.log("PaneOneBaseFileBrowseFragment: onResume called with mShowingSearchResults = true in Normal mode", false);
            if(mMainActivity.getViewMode() == 3) {
                initHomePage(true);
            } else {
                refreshOnResume();
            }
            mShowingSearchResults = false;
            mSearchResults = null;
            mCurrentSearchedString = null;
        }
    }

    /**
     * Hook for subclasses to reload the current listing; empty here.
     */
    protected void refreshOnResume(){
    }

    /**
     * Marks the activity as being on its home page and hides the search widget.
     */
    public void initHomePage(boolean isBack){
        if(mMainActivity != null){
            mMainActivity.setHomePage(true);
            mMainActivity.hideSearchWidget();
        }
    }

    /**
     * Shows contents through the parent, then shows either the list or the empty message,
     * depending on whether mListDir and mListFile are both empty. In search mode with results it
     * keeps the contents as mSearchResults, fills the heading with the folder text and the
     * adapter's item count, and swaps in the search empty message; otherwise the heading and
     * search widget are hidden. Returns early once the activity is gone.
     */
    @Override
    protected void showDirectoryContents(DirectoryContents directoryContents) {
        if (null == mMainActivity)
            return;
        super.showDirectoryContents(directoryContents);
        mFileListView.setAdapter(mFileListAdapter);
        mEmptyMsgId = mMainActivity.getEmptyMsgID();
        mEmptyText.setText(mEmptyMsgId);
        if(mListDir.isEmpty() && mListFile.isEmpty()) {
            /** show the hint message only when no file is present */
            mEmptyText.setVisibility(View.VISIBLE);
            mFileListView.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.GONE);
            mFileListView.setVisibility(View.VISIBLE);
        }
        if(mMainActivity.getBrowseMode() == 2 &&  mShowingSearchResults) {
            mSearchResults = directoryContents;
            mSearchHeadingView.setVisibility(View.VISIBLE);
            if(mContext != null){
               mSearchResultTextView.setText(mContext.getString(R.string.search_result_text,mDisplayText));
               mSearchResultCountView.setText(Integer.toString(mFileListAdapter.getCount()));
               mEmptyText.setText(mContext.getString(R.string.search_empty_msg));
            }
            setupSearchViewMode();
            if(mContext != null) {
                 ((MainFileManagerActivity) mContext).showSearchWidget(false, mCurrentSearchedString);
            }
        } else {
            mSearchHeadingView.setVisibility(View.GONE);
            mMainActivity.hideSearchWidget();
        }
    }

    @Override
    protected void stopActivityThread() {
        FileManagerApp.log("PaneOneBaseFileBrowseFragment: stopActivityThread", false);
        // Besides stopping the parent's thread, hides the empty message, which
        // showDirectoryContents shows again if the new listing is empty.
        super.stopActivityThread();
        if(mEmptyText != null) {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts a drop only when the target is an open directory that is not itself being dragged.
     * It pastes into mDropTargetPath when no search results are shown and source and destination
     * differ. The paste mode is picked by comparing the clip text, parsed as an integer, with the
     * activity's storage medium mode, then reset to 350 with paste files cleared. Returns true
     * only after such a paste.
     */
    @Override
    protected boolean processDrop(DragEvent event) {
        if ((!isTargetDestDragging()) && (isTargetDirOpen())) {
            ClipData clipdata = event.getClipData();
            if ((clipdata != null) && (clipdata.getItemCount() > 0)) {
                Item item = clipdata.getItemAt(0);
                /* The clip text carries the source storage medium */
                String droppedStorage = (String) item.getText();
                if (droppedStorage != null) {
                     if(!mShowingSearchResults) {
                         if(!isSourceandDestSame()){
                             BaseFileManagerFragment listFragment = (BaseFileManagerFragment) getFragmentManager()
                               .findFragmentById(getId());
                             if ((listFragment != null) && (mMainActivity != null)) {
                                  // Integer.parseInt throws NumberFormatException if the clip text
                                  // is not an integer.
                                  if (mMainActivity.getStorageMediumMode() == Integer
                                              .parseInt(droppedStorage)) {
                                      mMainActivity.setPasteMode(351);
                                  } else {
                                      mMainActivity.setPasteMode(352);
                                  }
                                  listFragment.handlePaste(mMainActivity.getPasteFiles(),
                                      mDropTargetPath);
                                  mMainActivity.setPasteMode(350);
                                  mMainActivity.setPasteFiles(null);
                                  mMainActivity.setIsDropSuccess(true);
                                  return true;
                             }
                         } else if(mDragStartedFromSearchResults && (null != mMainActivity)) {
                             if (mMainActivity.getStorageMediumMode() == Integer
                               .parseInt(droppedStorage)) {
                                 Toast.makeText(mContext, R.string.drop_in_search_result_msg, Toast.LENGTH_SHORT).show();
                             } else {
                                 Toast.makeText(mContext, R.string.load_in_search_result_msg, Toast.LENGTH_SHORT).show();
                             }
                         }
                 }
                }
            }
        }
    return false;
    }

    @Override
    public void handleZipFile(File file) {
        // Delegates to the parent unchanged.
        super.handleZipFile(file);
    }
}
