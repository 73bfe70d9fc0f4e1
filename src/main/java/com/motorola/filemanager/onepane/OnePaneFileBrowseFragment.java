/*
 * Lists one directory in a single pane, showing either a list or a grid widget according to the
 * activity's view mode, and routes item clicks to checking, opening or refusing an item. The
 * scanner and search objects built here are given mCurrentHandler, and their output reaches
 * showDirectoryContents, which also redraws the breadcrumb path. Moving to the home page, the
 * remote device list or a folder picked from search results replaces the R.id.map container with a
 * new fragment. Moving within the tree keeps this fragment and reloads it through refreshList. The
 * activity owns the current directory, browse mode and view mode, and each navigation step here
 * reads and updates them.
 */
package com.motorola.filemanager.onepane;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.base.PaneOneBaseFileBrowseFragment;
import com.motorola.filemanager.threads.DirectoryScanner;
import com.motorola.filemanager.threads.SearchDirectory;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * One-pane browser. Every navigation away from the listing swaps the whole R.id.map
 * container for a new fragment. Both a list and a grid exist in the layout; mFileListView always
 * points at the visible one.
 */
public class OnePaneFileBrowseFragment extends PaneOneBaseFileBrowseFragment {
    /**
     * Breadcrumb text that shows mDisplayText; it is hidden while search results are listed in
     * search mode.
     */
    private TextView mCurrentPath;

    /**
     * Info dialog currently on screen, kept so its OK button can dismiss it and updateDetailIcon
     * can replace its icon; it is reset to null when dismissed.
     */
    private AlertDialog mInfoDialog = null;

    /**
     * Both widgets are kept for the fragment's lifetime; only the one mFileListView points at is
     * visible and holds the adapter, and switchView clears the other's adapter.
     */
    private AbsListView mListView;
    private AbsListView mGridView;

    /**
     * Opens a given folder, or a search term, with the given layout; the search string is null for
     * plain folder navigation, as in openSelectedItem.
     */
    public OnePaneFileBrowseFragment(int layoutResId, File clickedFile, String searchedString) {
        super(layoutResId, clickedFile, searchedString);
    }

    /**
     * Uses the file_browse layout and passes no clicked file or search string to the base class.
     */
    public OnePaneFileBrowseFragment() {
        super(R.layout.file_browse);
    }

    /**
     * Both widgets get the same drag, click and long-click listeners here, so switchView only has
     * to change visibility and adapter, never rewire listeners. The steps run in order: pick the
     * visible widget, size grid columns, restore the searched folder, draw the breadcrumb, and
     * only then run the base init, which sees mFileListView already set.
     */
    @Override
    public void initFileListView() {
        mCurrentPath = (TextView) mContentView.findViewById(R.id.current_path);
        mListView = (AbsListView) mContentView.findViewById(R.id.file_list);
        mGridView = (AbsListView) mContentView.findViewById(R.id.file_grid);

        mListView.setOnDragListener(this);
        mGridView.setOnDragListener(this);

        // Both widgets are made focusable in touch mode as well, so whichever one becomes visible
        // after a switch can hold focus.
        mListView.setFocusable(true);
        mListView.setFocusableInTouchMode(true);
        mGridView.setFocusable(true);
        mGridView.setFocusableInTouchMode(true);

        mListView.setOnItemClickListener(fileListListener);
        mListView.setOnItemLongClickListener(fileListLongClickListener);

        mGridView.setOnItemClickListener(fileListListener);
        mGridView.setOnItemLongClickListener(fileListLongClickListener);

        // View mode 2 is the grid view
        if (mMainActivity.getViewMode() == 2) {
            // The hidden widget is set to GONE so it takes no layout space; any view mode other
            // than the grid value falls back to the list.
            mListView.setVisibility(AbsListView.GONE);
            mFileListView = mGridView;
        } else {
            mGridView.setVisibility(AbsListView.GONE);
            mFileListView = mListView;
        }

        // The empty view is looked up inside the chosen widget, not in the whole content view.
        mFileListView.setEmptyView(mFileListView.findViewById(android.R.id.empty));
        mFileListView.setVisibility(View.VISIBLE);
        mFileListView.setTextFilterEnabled(true);
        // Column width is also set here because onConfigurationChanged only runs on a later
        // change, not for the orientation the fragment starts in.
        setConfig(getResources().getConfiguration().orientation);

        // Browse mode 2 is the search mode
        if ((mMainActivity.getBrowseMode() == 2) && mShowingSearchResults &&
                (mSearchedDirectory != null)) {
            // When the fragment is rebuilt while search results are showing, the activity's
            // current directory is reset to the folder the search ran in, so the breadcrumb and
            // base init start from it.
            mMainActivity.setCurrDir(mSearchedDirectory);
        }

       // createBreadCrumbPath fills mDisplayText from the absolute path, which the next line puts
       // on screen.
       createBreadCrumbPath(mMainActivity.getCurrDir().getAbsolutePath());
       mCurrentPath.setText(mDisplayText);

       super.initFileListView();
    }

    @Override
    public void initHomePage(boolean redrawCurrent) {
        // The base class runs first; the home page then replaces the whole container with a fade
        // and no back-stack entry, so popping the back stack does not bring this listing back.
        super.initHomePage(redrawCurrent);

        final HomePageOnePaneFragment newFragment = new HomePageOnePaneFragment(R.layout.main_list,
                redrawCurrent);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.map, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(transaction);
    }

    @Override
    protected void refreshOnResume() {
        // The activity's current directory is used instead of the fragment's own clicked file, and
        // mClickedfile is updated to it, so the listing matches the activity's state on return.
        mClickedfile = mMainActivity.getCurrDir();
        refreshList(mClickedfile);
    }

    @Override
    protected void showDetailInfoFragment(IconifiedText text) {
        // The dialog is built before its fields are filled; each field is set only if the layout
        // has that view. Size is read on the calling thread: a folder through getDirSize, a file
        // through getFileSize.
        View view = LayoutInflater.from(mMainActivity).inflate(
                R.layout.file_info, null);
        // the layout's own OK button serves the MotoConnect dialog; this dialog has its own
        view.findViewById(R.id.item_info_ok).setVisibility(View.GONE);
        // The OK handler also sets mInfoDialog to null, so updateDetailIcon stops targeting a
        // dismissed dialog.
        mInfoDialog = new android.app.AlertDialog.Builder(mMainActivity)
                .setView(view)
                .setTitle(text.getText())
                .setIcon(cropIcon(text.getIcon()))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (mInfoDialog != null) {
                                    mInfoDialog.dismiss();
                                    mInfoDialog = null;
                                }
                            }
                        }).create();

        TextView type = (TextView) view.findViewById(R.id.ii_type);
        if (type != null) type.setText(getResources().getString(R.string.file_info_type, text.getTypeDesc(mContext)));
        TextView size = (TextView) view.findViewById(R.id.ii_size);
        String path = text.getPathInfo();
        if(size != null) {
            File _file = FileUtils.getFile(path);
            long filesize = 0;
            if (text.isDirectory()) {
                filesize = FileUtils.getDirSize(_file);
            } else {
                filesize = FileUtils.getFileSize(_file);
            }

            // The byte count is formatted as a plain decimal string with no unit conversion, e.g.
            // 2048 becomes "2048" inside file_info_size.
            String fileSize = mContext.getResources().getString(R.string.file_info_size,
                    Long.toString(filesize));
            // Folders pass text.getInfo() as a second argument to file_info_dir_size; files use
            // file_info_file_size with the size only.
            if (text.isDirectory()) {
                size.setText(getResources().getString(R.string.file_info_dir_size,
                        fileSize, text.getInfo()));
            } else {
                size.setText(getResources().getString(R.string.file_info_file_size,
                        fileSize));
            }
        }
        TextView time = (TextView) view.findViewById(R.id.ii_time);
        if (time != null)
            time.setText(getResources().getString(R.string.file_info_time, text
                    .getTimeInfo()));
        TextView location = (TextView) view.findViewById(R.id.ii_location);
        if (location != null)
            location.setText(getResources().getString(R.string.file_info_path,
                    path));
        // The dialog is shown through the activity only when both the activity and the dialog
        // exist.
        if (mMainActivity != null && mInfoDialog != null)
            mMainActivity.showDialog(mInfoDialog);
    }

    @Override
    protected void updateDetailIcon(IconifiedText text) {
        // The open dialog is matched to the item by checking whether its location text contains
        // the item's path, since the dialog keeps no other reference to the item it describes.
        if (mInfoDialog != null) {
            TextView location = (TextView) mInfoDialog.findViewById(R.id.ii_location);
            if (location != null && location.getText().toString().contains(text.getPathInfo()))
                mInfoDialog.setIcon(cropIcon(text.getIcon()));
        }
    }

    private Drawable cropIcon(Drawable icon) {
        // Scales the icon's bitmap to a square of calculateIconSize pixels without filtering, so
        // aspect ratio is not kept: with a size of 48, a 96 by 64 bitmap becomes 48 by 48. The
        // icon must be a BitmapDrawable; if scaling returns null the original drawable is
        // returned.
        int iconSize = FileUtils.calculateIconSize(mMainActivity);
        Bitmap b = Bitmap.createScaledBitmap(
                ((BitmapDrawable) icon).getBitmap(), iconSize, iconSize, false);
        icon = (b != null) ? (new BitmapDrawable(mContext.getResources(), b))
                : icon;
        return icon;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	    // Reapplies the grid column width for the new orientation after the base class handles the
	    // change.
	    setConfig(newConfig.orientation);
     }

    private void setConfig(int aOrientation) {
        // Portrait uses grid_item_width_portrait; every other orientation value, landscape or
        // undefined, uses the landscape width. Nothing happens while mGridView is still null, as
        // before initFileListView.
        if (aOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if(mGridView != null)
               ((GridView)mGridView).setColumnWidth((int)getResources().getDimension(R.dimen.grid_item_width_portrait));
        } else {
            if(mGridView != null)
                ((GridView)mGridView).setColumnWidth((int)getResources().getDimension(R.dimen.grid_item_width_landscape));
        }
     }

    protected void createDirectoryScanner(File aDirectory) {
        // Paths starting with /storage/rfs get LIMITED_DETAIL items; every other path, and a null
        // directory, gets LIMITED_DETAIL_WITH_SHORTCUT. The scanner reports to mCurrentHandler.
        if(aDirectory != null && aDirectory.getAbsolutePath() != null
                && aDirectory.getAbsolutePath().startsWith("/storage/rfs")) {
            mDirectoryScanner = new DirectoryScanner(aDirectory, mMainActivity,
                    mCurrentHandler, IconifiedText.TEXTVIEW_TYPE.LIMITED_DETAIL);
        } else {
            mDirectoryScanner = new DirectoryScanner(aDirectory, mMainActivity,
                    mCurrentHandler, IconifiedText.TEXTVIEW_TYPE.LIMITED_DETAIL_WITH_SHORTCUT);
        }
    }

    protected void createSearchDirectory(File aSearchDirectory, String aSearchString) {
        // Same path rule as createDirectoryScanner, applied to a search object that also carries
        // the search string and the activity's current context.
        if(aSearchDirectory != null && aSearchDirectory.getAbsolutePath() != null
                && aSearchDirectory.getAbsolutePath().startsWith("/storage/rfs")) {
            mSearchDirectory = new SearchDirectory(aSearchDirectory, mMainActivity.getCurContext(),
                    mCurrentHandler, aSearchString, IconifiedText.TEXTVIEW_TYPE.LIMITED_DETAIL);
        } else {
            mSearchDirectory = new SearchDirectory(aSearchDirectory, mMainActivity.getCurContext(),
                    mCurrentHandler, aSearchString, IconifiedText.TEXTVIEW_TYPE.LIMITED_DETAIL_WITH_SHORTCUT);
        }
    }

    protected void showDirectoryContents(FileOperationsFragment.DirectoryContents contents) {
        // After the base class fills the list, the click listener is set again on whichever widget
        // is currently visible.
        super.showDirectoryContents(contents);
        mFileListView.setOnItemClickListener(fileListListener);

        // In search mode with results showing the breadcrumb is hidden; otherwise it is rebuilt
        // from the current directory, and if mDisplayText is null the view keeps its previous text
        // and visibility.
        if ((mMainActivity.getBrowseMode() == 2) && mShowingSearchResults) {
            mCurrentPath.setVisibility(View.GONE);
        } else {
            createBreadCrumbPath(mMainActivity.getCurrDir().getAbsolutePath());
            if (null != mDisplayText) {
                mCurrentPath.setVisibility(View.VISIBLE);
                mCurrentPath.setText(mDisplayText);
            }
        }
        // The options menu is refreshed only while the fragment is attached, since getActivity
        // returns null otherwise.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    @Override
    public void openSelectedItem(String clickedItem, IconifiedText text) {
        // Only folders picked from search results are handled here; files, and every item outside
        // search results, go to the base class.
        if (mShowingSearchResults) {
            if (text.isDirectory()) {
                // Search listings are forced into the list view, so the user's chosen mode is
                // restored first; modes other than 1 and 2 cause no switch.
                if ((null != mFileManagerApp)
                        && (mFileManagerApp.getUserSelectedViewMode() != mMainActivity.getViewMode())) {
                    switch (mFileManagerApp.getUserSelectedViewMode()) {
                        case 1: {
                            FileManagerApp.log(
                                    "OnePaneFileBrowseFragment: returning to list view ", false);
                            switchView(1, false);
                            break;
                        }
                        case 2: {
                            FileManagerApp.log(
                                    "OnePaneFileBrowseFragment: returning to grid view ", false);
                            switchView(2, false);
                            break;
                        }
                    }
                }
                // The activity's current directory is set before either branch, so both the
                // in-place open and the new fragment start from the chosen folder.
                File file = FileUtils.getFile(clickedItem);
                if (null != mMainActivity) {
                    mMainActivity.setCurrDir(file);
                }
                // During a drag the folder opens in this same fragment, after all search state is
                // cleared and browse mode set to 1, so the listing leaves search mode instead of
                // stacking a new fragment.
                if (mDragInProgress) {
                    if (null != mMainActivity) {
                        mMainActivity.setBrowseMode(1);
                        mMainActivity.hideSearchWidget();
                        mMainActivity.clearSearchBackStackWithoutPopping();
                        mShowingSearchResults = false;
                        mSearchResults = null;
                        mSearchedDirectory = null;
                        mSearchModeTopDirectory = null;
                        mCurrentSearchedString = null;
                    }
                    super.openSelectedItem(clickedItem, text);
                } else {
                    // The new fragment gets the folder and no search string; adding it to the back
                    // stack lets Back return to the results, and its commit id is handed to
                    // addSearchFragments, with a failure only logged.
                    OnePaneFileBrowseFragment newFragment = new OnePaneFileBrowseFragment(
                            R.layout.file_browse, file, null);
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.map, newFragment);
                    transaction.addToBackStack(null);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    int commitId = commitFragmentSafely(transaction);
                    try {
                        mMainActivity.addSearchFragments(commitId);
                    } catch (Exception e) {
                        FileManagerApp
                                .log("OnePaneFileBrowseFragment: Fail to store additional search fragments ID",
                                        false);
                    }
                }
            } else {
                super.openSelectedItem(clickedItem, text);
            }
        } else {
            super.openSelectedItem(clickedItem, text);
        }
    }

    @Override
    public boolean upOneLevel() {
        FileManagerApp.log("OnePaneFileBrowseFragment: Received request for upOneLevel", true);
        try {
            if (mMainActivity.getBrowseMode() == 2) {
                if (mShowingSearchResults){
                    FileManagerApp.log("OnePaneFileBrowseFragment: In Search Mode with search results showing", false);
                    if (mSearchedDirectory != null) {
                        // Results are cleared before the fragment count check, so even the early
                        // return false leaves the results flag off.
                        mShowingSearchResults = false;
                        mSearchResults = null;
                        try {
                            // No search fragments left means this was the first search listing, so
                            // browse mode drops back to 1; an exception here is only logged and
                            // the reload below still runs.
                            if (((MainFileManagerActivity) this.getActivity())
                                    .isSearchFragmentsEmpty()) {
                                mMainActivity.setBrowseMode(1);
                            } else if (mSearchModeTopDirectory != null
                                    && mSearchedDirectory.getAbsolutePath().equals(mSearchModeTopDirectory.getAbsolutePath())) {
                                return false;
                            }
                        }
                        catch (Exception e) {
                            FileManagerApp
                            .log("OnePaneFileBrowseFragment: Failed to check Search Fragments count", true);
                        }
                        // The user's chosen view mode is restored before reloading, because search
                        // listings force the list view.
                        if (mFileManagerApp.getUserSelectedViewMode() != mMainActivity.getViewMode()) {
                            switch (mFileManagerApp.getUserSelectedViewMode()) {
                                case 1: {
                                    FileManagerApp.log(
                                            "OnePaneFileBrowseFragment: returning to list view ", false);
                                    switchView(1, false);
                                    break;
                                }
                                case 2: {
                                    FileManagerApp.log(
                                            "OnePaneFileBrowseFragment: returning to grid view ", false);
                                    switchView(2, false);
                                    break;
                                }
                            }
                        }
                        mMainActivity.setCurrDir(mSearchedDirectory);
                        refreshList(mSearchedDirectory);
                        mMainActivity.updateActionBarTitle();
                        return true;
                    }
                } else {
                    // Climbing stops at the search's top folder: with top /sdcard/Music, being in
                    // /sdcard/Music/Rock moves to /sdcard/Music, and being in /sdcard/Music
                    // returns false.
                    if (mSearchModeTopDirectory != null) {
                        File currentDir = mMainActivity.getCurrDir();
                        if (currentDir != null) {
                            String currPath = currentDir.getAbsolutePath();
                            if ((currPath != null) && (currPath.equals(mSearchModeTopDirectory.getAbsolutePath()))) {
                                return false;
                            } else {
                               mMainActivity.setCurrDir(currentDir.getParentFile());
                               refreshList(currentDir.getParentFile());
                               mMainActivity.updateActionBarTitle();
                               return true;
                            }
                        }
                    }
                }
            }
            File currentDirectory = mMainActivity.getCurrDir();
            if (currentDirectory != null) {
                // When isRootDirectory accepts the parent, going further up leaves the tree: paths
                // under /storage/rfs go to the remote device list, all others to the home page.
                if (FileUtils.isRootDirectory(currentDirectory.getParent())) {
                    String currPath = currentDirectory.getAbsolutePath();
                    if ((currPath != null) && !currPath.startsWith("/storage/rfs")) {
                        FileManagerApp.log(
                                "OnePaneFileBrowseFragment: Returning to Home Page", true);
                        initHomePage(true);
                    } else {
                        FileManagerApp.log(
                                "OnePaneFileBrowseFragment: Returning to device list page", false);
                        openRemoteDeviceListFragment();
                    }
                    return true;
                }
                // A null parent skips this branch and the method ends with false.
                File clickparent = currentDirectory.getParentFile();
                if (clickparent != null) {
                    FileManagerApp.log(
                            "OnePaneFileBrowseFragment: Browsing to parent folder " + clickparent, true);
                    mMainActivity.setCurrDir(clickparent);
                    refreshList(clickparent);
                    mMainActivity.invalidateOptionsMenu();
                    return true;
                }
            }
        }
        catch (Exception e) {
            FileManagerApp.log("OnePaneFileBrowseFragment: Exception recieved in upOneLevel", true);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void switchView(int aMode, boolean isSearchMode) {
        try {
            // The mode is stored in the activity first; if that throws, the method returns with
            // both widgets unchanged.
            mMainActivity.setViewMode(aMode);
        } catch (Exception e) {
            FileManagerApp.log("OnePaneFileBrowseFragment: failed to set view mode", true);
            return;
        }
        // Mode 1 selects the list and any other value the grid. Both widgets are hidden, the
        // shared mFileListAdapter moves to the new one, and the other widget's adapter is cleared.
        if (aMode == 1) {
            mFileListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.GONE);
            mFileListView = mListView;
            mGridView.setAdapter(null);
        } else {
            mFileListView.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
            mFileListView = mGridView;
            mListView.setAdapter(null);
        }
        mFileListView.setVisibility(View.VISIBLE);
        mFileListView.setAdapter(mFileListAdapter);
        // The empty view and text filter are set again because they belong to the widget, not the
        // adapter.
        mFileListView.setEmptyView(mFileListView.findViewById(android.R.id.empty));
        mFileListView.setTextFilterEnabled(true);

    }

    protected ArrayList<String> getFileListToOperate() {
        ArrayList<String> fileList = null;
        // In action mode the base class's selection is used; otherwise the current directory
        // itself is the target, with a trailing separator, e.g. /sdcard/Music becomes
        // "/sdcard/Music/". With no current directory the list is empty.
        if (mMainActivity.getActionMode() != null) {
            fileList = super.getFileListToOperate();
        } else {
            fileList = new ArrayList<String>();
            if (mMainActivity.getCurrDir() != null) {
                fileList.add(mMainActivity.getCurrDir().getAbsolutePath() + File.separator);
            }
        }
        return fileList;
    }

    @Override
    protected void setupSearchViewMode() {
       // Search results always use the list view; openSelectedItem and upOneLevel switch back to
       // the user's chosen mode later.
       super.setupSearchViewMode();
        mMainActivity.invalidateOptionsMenu();
        if (mMainActivity.getViewMode() != 1) {
            try {
                switchView(1, false);
            } catch (Exception e) {
                FileManagerApp.log("OnePaneFileBrowseFragment: failed to set view mode", true);
            }
        }
    }

    @Override
    protected void refreshAfterFolderRename(File oldFile, File newFile) {
        // The renamed folder becomes the current directory and the listing reloads from newFile.
        mMainActivity.setCurrDir(newFile);
        refreshList(newFile);
    }

    @Override
    protected void openRemoteDeviceListFragment() {
        super.openRemoteDeviceListFragment();
        final RemoteDevicesOnePaneFragment newFragment = new RemoteDevicesOnePaneFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.map, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(transaction);

    }

    public void handleZipFile(File zipfile) {
        super.handleZipFile(zipfile);
    }

    protected void handleCancleFileBrowsing() {
        // Stops the scan thread, then rolls the activity back to its previous browse directory,
        // unless no first result has arrived yet or search results are showing in search mode. If
        // either directory is null nothing is restored and the case is only logged.
        stopActivityThread();
        if (!mWaitingforFirstBrowseResult && (null != mMainActivity)
                && !((mMainActivity.getBrowseMode() == 2) && (isShowingSearchResults()))) {
            File prevDir = mMainActivity.getPrevBrowseDir();
            File currentDir = mMainActivity.getCurrDir();

            if (prevDir != null && currentDir != null) {
                mMainActivity.restorePrevDir();
                mMainActivity.updateActionBarTitle();
            } else {
                FileManagerApp.log("OnePaneFileBrowseFragment: handleCancleFileBrowsing() prevDir/currDir is null", true);
            }
        }
    }

    AdapterView.OnItemClickListener fileListListener = new AdapterView.OnItemClickListener() {
        // In action mode a click only marks the item through the widget's adapter and refreshes
        // the action-mode menu. Otherwise the item is read from mFileListAdapter; a selected item
        // or one inside a selection is refused unless paste mode is 350, and a /storage/rfs path
        // that no longer exists shows a host error dialog instead of opening.
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mMainActivity.getActionMode() != null) {
                IconifiedTextListAdapter adapter =
                    (IconifiedTextListAdapter)parent.getAdapter();
                if (null != adapter) {
                    adapter.setItemChecked(position);
                    mMainActivity.invalidateActionModeMenu();
                }
            } else {
                IconifiedText clickedText = (IconifiedText) mFileListAdapter
                        .getItem(position);
                if(clickedText != null) {
                    String clickedItem = clickedText.getPathInfo();
                    FileManagerApp.log("OnePaneFileBrowseFragment: Item clicked = " + clickedItem, false);
                    if (clickedItem != null) {
                        // Paste mode 350 allows opening selected items
                        if(mMainActivity.getPasteMode() !=  350
                                && (mMainActivity.isSelectedFile(clickedItem)|| mMainActivity.isChildOfSelected(clickedItem))) {
                            FileManagerApp.log("OnePaneFileBrowseFragment:  not allowed to open selected item, neither its child items", false);
                        } else {
                            File _file = FileUtils.getFile(clickedItem);
                            if(clickedItem.startsWith("/storage/rfs") && !_file.exists()) {
                                createHostErrorDialog();
                            } else {
                                openSelectedItem(clickedItem, clickedText);
                            }
                        }
                    }
                }
            }
        }
    };

}
