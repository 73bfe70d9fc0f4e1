/*
 * Shows the left-hand folder list of a two-pane browser and keeps the right-hand container
 * R.id.content2 in step with whatever row is highlighted. Directory scans and searches post to a
 * handler, and handleMessage turns their results into list contents, highlights and right-pane
 * changes: a RightFileBrowseFragment, a column frame or the detail fragment. Clicking a folder
 * opens it on the right and clicking a file shows its details, while going up walks mClickedfile,
 * the folder this list was last refreshed to, toward a home page that replaces this list in
 * R.id.content1. The detail fragment is held in a static field, so every instance shares it. Most
 * branches also read activity state: the home-page flag, browse mode, view mode, paste mode and
 * drag mode.
 */
package com.motorola.filemanager.twopane;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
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
 * Left pane of the two-pane browser. It lists folders and drives what R.id.content2 on the right
 * shows.
 */
public class LeftFileBrowseFragment extends PaneOneBaseFileBrowseFragment {

    /**
     * Builds the pane with the left-pane layout and leaves the clicked folder and search text to
     * the base class defaults.
     */
    public LeftFileBrowseFragment() {
        super(R.layout.list_content_panel_left);
    }

    /**
     * Used by openSelectedItem to push a fresh left pane that starts on the given folder when
     * leaving search results.
     */
    public LeftFileBrowseFragment(int fragmentLayoutID, File clickedfile,
            String searchedText) {
        super(fragmentLayoutID, clickedfile, searchedText);
    }


    @Override
    protected void initFileListView() {
        mFileListView = (AbsListView) mContentView.findViewById(R.id.file_list);
        // If the layout has no file list, nothing runs here, including the base initialization.
        if (mFileListView != null) {
            // the right side could already be the detail info
            // fragment; if so, take the clicked folder from its item
            Fragment df = mMainActivity.getFragmentManager()
                    .findFragmentById(R.id.content2);
            // Adopt the detail fragment already placed in R.id.content2 so that later isVisible()
            // checks test the fragment that is on screen, not a fresh one that was never attached.
            if (df != null && df instanceof DetailedInfoFragment) {
                // The adopted fragment replaces the static shared one, so every other instance
                // sees it too.
                setDetailedInfoFragment((DetailedInfoFragment) df);
                String item_path = mDetailInfoFragment.getItemPath();
                if (item_path != null) {
                    // For a detail item at /a/b/c.txt, mClickedfile becomes /a/b, so the list
                    // reopens on the folder that holds the item shown on the right.
                    mClickedfile = FileUtils.getFile(item_path).getParentFile();
                }
            }
            // Runs after mClickedfile is adjusted, so the base initialization sees the folder
            // taken from the detail fragment.
            super.initFileListView();
        }
    }

    @Override
    public void initHomePage(boolean submenu) {
        // The base work runs first, and then this list is swapped out of R.id.content1 with no
        // back-stack entry.
        super.initHomePage(submenu);
        // The home page replaces this list in R.id.content1.
        Fragment df = new HomePageTwoPaneFragment(R.layout.home_page_twopane, submenu);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content1, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(ft);
    }

    @Override
    public void openSelectedItem(String sPath, IconifiedText item) {
        // A null path or a detached activity makes the call a no-op.
        if (sPath != null && mMainActivity != null) {
            // The home flag is cleared first because refreshList ignores every request while the
            // activity reports the home page.
            mMainActivity.setHomePage(false);
            File file = FileUtils.getFile(sPath);
            // in case we are showing search results, open selected
            // item to a new LeftFileBrowserFragment
            if (mShowingSearchResults) {
                // The search result list is kept on the back stack, so Back returns to it, and the
                // new pane starts on the chosen folder.
                LeftFileBrowseFragment df = new LeftFileBrowseFragment(
                        R.layout.list_content_panel_left, file, null);
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                ft.replace(R.id.content1, df);
                ft.addToBackStack(null);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The transaction id is recorded with the activity so that the extra search
                // fragments can be counted later; a failure here is only logged.
                int id = commitFragmentSafely(ft);
                try {
                    mMainActivity.addSearchFragments(id);
                } catch (Exception e) {
                    FileManagerApp
                            .log("LeftFileBrowseFragment: Fail to store additional search fragments ID",
                                    false);
                }
                return;
            }

            // This test reads the parent of the activity's current dir, not sPath: if that parent
            // is a root, the home page with submenu is shown instead of listing sPath.
            if (FileUtils.isRootDirectory(mMainActivity.getCurrDir()
                    .getParent())) {
                initHomePage(true);
            } else {
                mClickedfile = file;
                refreshList(file);
            }
        }
    }

    @Override
    public void handleUpdateNoItemsInfo() {
        // The empty-list message is built from the activity's current dir, not from mClickedfile.
        mFileListAdapter.setNoItemsInfo(mMainActivity.getCurrDir());
    }

    @Override
    protected void createDirectoryScanner(File directory) {
        // Paths under /storage/rfs get title-only rows and every other path gets
        // title-with-shortcut rows; a null directory takes the second branch and is passed on as
        // null.
        if ((directory != null) && (directory.getAbsolutePath() != null)
                && (directory.getAbsolutePath().startsWith("/storage/rfs"))) {
            // Items under the RFS path are shown with their title only
            mDirectoryScanner = new DirectoryScanner(directory, getActivity(),
                    mCurrentHandler, IconifiedText.TEXTVIEW_TYPE.TITLE_ONLY);
        } else {
            mDirectoryScanner = new DirectoryScanner(directory, getActivity(),
                    mCurrentHandler, IconifiedText.TEXTVIEW_TYPE.TITLE_WITH_SHORTCUT);
        }
    }

    @Override
    protected void createSearchDirectory(File searchedDirectory, String keyword) {
        // Same RFS rule as the directory scanner, but the context comes from the activity's
        // getCurContext rather than getActivity.
        if ((searchedDirectory != null)
                && (searchedDirectory.getAbsolutePath() != null)
                && (searchedDirectory.getAbsolutePath().startsWith("/storage/rfs"))) {
            // Items under the RFS path are shown with their title only
            mSearchDirectory = new SearchDirectory(searchedDirectory, mMainActivity.getCurContext(),
                    mCurrentHandler, keyword, IconifiedText.TEXTVIEW_TYPE.TITLE_ONLY);
        } else {
            mSearchDirectory = new SearchDirectory(searchedDirectory, mMainActivity.getCurContext(),
                    mCurrentHandler, keyword, IconifiedText.TEXTVIEW_TYPE.TITLE_WITH_SHORTCUT);
        }
    }

    @Override
    protected void showDirectoryContents(FileOperationsFragment.DirectoryContents dirContent) {
        super.showDirectoryContents(dirContent);
        // The click listener is set again after the base class has shown the new contents.
        mFileListView.setOnItemClickListener(fileListListener);
        // In browse mode 2 while showing search results, a result is picked and shown on the
        // right; otherwise the highlight follows the current path.
        if (mMainActivity.getBrowseMode() == 2
                && mShowingSearchResults) {
            showSearchResultDetails();
        } else {
            updateHighlightedItemToCurPath();
        }
    }

    @Override
    public void refreshList(File filepath) {
        // if we are still in_homepage mode then we do not process this
        // request
        if (!mMainActivity.isHomePage()) {
            if (mDirectoryScanner != null) {
                // Only an existing scanner gets the flag; the scan started by the base refresh may
                // use a new one.
                mDirectoryScanner.setTitleFragmentSortMode(true);
            }
            mClickedfile = filepath;
            super.refreshList(filepath);
        }
    }

    @Override
    protected boolean isTargetDirOpen() {
        // Every caller in the base class is told that the target directory is open.
        return true;// ALWAYS assume that target directory is open
    }

    @Override
    protected void handleMessage(Message msg) {
        // Any exception in any case is printed and the message is dropped, so one bad message
        // cannot end the handler.
        try {
            switch (msg.what) {
            case 500:
                // Message 500 carries a scan result; a null obj leaves the old contents in place,
                // but the highlight is still scrolled into view.
                mWaitingforFirstBrowseResult = false;
                hideLoadingDialog();
                removeBrowseTimer();
                if (msg.obj != null) {
                    FileManagerApp
                            .log("LeftFileBrowseFragment: obj not null", false);
                    showDirectoryContents((FileOperationsFragment.DirectoryContents) msg.obj);
                }

                // The row of the current highlight is found again in the possibly new adapter and
                // the list scrolls to it.
                int highlightedPos = mFileListAdapter
                        .getPosition(mCurrHighlightedItem);
                mFileListView.setSelection(highlightedPos);

                // During a drag the rows are rebuilt, so the paste sources have to be checked
                // again in the new rows.
                if (mMainActivity != null && mMainActivity.getIsDragMode()) {
                    updatehighlightSourceLeft();
                }
                break;
            // Message 512 carries a File that is appended as a title-with-shortcut row, whatever
            // its path.
            case 512:
                hideProgressInfoDialog();
                File file = (File) msg.obj;
                mFileListAdapter.addItem(IconifiedText.buildIconItem(mContext,
                        file, IconifiedText.TEXTVIEW_TYPE.TITLE_WITH_SHORTCUT, false));
                mFileListAdapter.notifyDataSetChanged();
                break;
            case 508:
                // Message 508 reloads the list on the parent of the current dir before the toast;
                // with no current dir only the toast appears.
                File curDir = mMainActivity.getCurrDir();
                if (curDir != null) {
                    openSelectedItem(curDir.getParent(), null);
                }
                if (msg.arg1 == 1) {
                    // arg1 == 1 shows the plural success text, where arg2 is both the count that
                    // picks the plural form and the number written into it; other arg1 values show
                    // fixed resource strings.
                    Toast.makeText(
                            mContext,
                            mContext.getResources().getQuantityString(
                                    R.plurals.paste_success_message, msg.arg2,
                                    msg.arg2), Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == 4) {
                    Toast.makeText(mContext, 2131361978,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, 2131361968,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 513:
                // Messages 513 and 517 each close the progress dialog and show one fixed message.
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361951,
                        Toast.LENGTH_SHORT).show();
                break;
            case 517:
                hideProgressInfoDialog();
                Toast.makeText(mContext, 2131361945,
                        Toast.LENGTH_SHORT).show();
                break;
            // Message 505: if arg1 is 0 or 2 and the highlighted item still exists on disk, it
            // stays highlighted and only the right pane and empty-list info are refreshed.
            case 505:
                // reload the file and view directory if necessary
                Fragment df = getFragmentManager().findFragmentById(
                        R.id.content2);
                if ((msg.arg1 == 0 || msg.arg1 == 2)
                        && mCurrHighlightedItem != null) {
                    File highlightedFile = new File(mCurrHighlightedItem.getPathInfo());
                    if (highlightedFile != null && highlightedFile.exists()) {
                        // When details are on the right, only a highlighted folder updates its
                        // info; otherwise the right pane is rebuilt from scratch.
                        if (df instanceof DetailedInfoFragment) {
                            if (mCurrHighlightedItem.isDirectory()) {
                                ((DetailedInfoFragment) df)
                                        .handleUpdateNoItemsInfo();
                                mFileListAdapter.setNoItemsInfo(highlightedFile);
                            }
                        } else {
                            updateRightFragment();
                            mFileListAdapter.setNoItemsInfo(highlightedFile);
                        }
                        deleteCompletedMessage(msg);
                        return;
                    }
                }
                // Otherwise the highlight moves to mNextItemPos, stored earlier by
                // setNextHighlightItemPos; with no stored position or no row there, both panes go
                // up a level.
                boolean goOneLevelUp = false;
                IconifiedTextListAdapter fAdapter = (IconifiedTextListAdapter) mFileListView
                        .getAdapter();
                if ((mNextItemPos != INVALID_POS) && (fAdapter != null)) {
                    mCurrHighlightedItem = (IconifiedText) fAdapter.getItem(mNextItemPos);
                    if (mCurrHighlightedItem == null) {
                        goOneLevelUp = true;
                    }
                } else {
                    goOneLevelUp = true;
                }
                if (!goOneLevelUp) {
                    File highlightedFile = new File(mCurrHighlightedItem.getPathInfo());
                    // A folder becomes the current dir, the details are popped or the right pane
                    // rebuilt, and the list reloads on the folder's parent.
                    if (mCurrHighlightedItem.isDirectory()) {
                        if (highlightedFile != null) {
                            mMainActivity.setCurrDir(highlightedFile);
                            if (df instanceof DetailedInfoFragment) {
                                getFragmentManager()
                                        .popBackStackImmediate();
                            } else {
                                updateRightFragment();
                            }
                            openSelectedItem(highlightedFile.getParent(), null);
                        }
                    } else {
                        // For a file, its parent becomes the current dir, its details are shown,
                        // and the list reloads on that parent.
                        File newDir = null;
                        if (highlightedFile != null) {
                            newDir = highlightedFile.getParentFile();
                            mMainActivity.setCurrDir(newDir);
                        }
                        showDetailInfoFragment(mCurrHighlightedItem);
                        if (newDir != null) {
                            openSelectedItem(newDir.getAbsolutePath(), null);
                        }
                    }
                } else {
                    // Details on the right are left by popping the back stack; otherwise the right
                    // pane goes up on its own before this list does.
                    if (df instanceof DetailedInfoFragment) {
                        getFragmentManager()
                                .popBackStackImmediate();
                    } else {
                        FileOperationsFragment fragment = (FileOperationsFragment) getFragmentManager()
                                .findFragmentById(R.id.content2);
                        fragment.upOneLevel();
                    }
                    upOneLevel();
                }
                deleteCompletedMessage(msg);
                break;
            // Message 510 is consumed with no action, which also keeps it away from the base
            // handler.
            case 510:
                break;
            // Message 522 selects an item from code and makes the same three-way choice as a
            // click: folder with details hidden, folder with details shown, or file.
            case 522:
                IconifiedText selecteditem = (IconifiedText) msg.obj;
                if (selecteditem != null) {
                    mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
                    mFileListAdapter.setHighlightedItem(selecteditem, false);
                    mCurrHighlightedItem = selecteditem;
                    String pathInfo = selecteditem.getPathInfo();
                    File selectedFile = FileUtils.getFile(pathInfo);
                    if (selecteditem.isDirectory() && !mDetailInfoFragment.isVisible()) {
                        updateRightFragment(selecteditem);
                    } else if (mDetailInfoFragment.isVisible() && selecteditem.isDirectory()) {
                        mMainActivity.setCurrDir(selectedFile);
                        // Popping leaves the detail entry that showDetailInfoFragment put on the
                        // back stack, and the current dir set just before it is the folder to
                        // show.
                        getFragmentManager().popBackStack();
                    } else {
                        showDetailInfoFragment(selecteditem);
                    }
                    // The selected item also becomes the drop target, and its path is cached
                    // separately.
                    mDropTargetView = selecteditem;
                    mDropTargetPath = mDropTargetView.getPathInfo();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In browse mode 2, which the log names the content search mode, a highlighted folder is
        // opened on the right again unless details are showing.
        if (mMainActivity.getBrowseMode() == 2) {
            FileManagerApp
                    .log("LeftFileBrowseFragment: onResume called in PAGE_CONTENT_SEARCH mode",
                            false);
            if (mCurrHighlightedItem != null
                    && (!mDetailInfoFragment.isVisible())
                    && mCurrHighlightedItem.isDirectory()) {
                updateRightFragment(mCurrHighlightedItem);
            }
        }
    }

    @Override
    protected void refreshOnResume() {
        // The list folder is rebuilt as the parent of the activity's current dir: for /a/b/c it
        // becomes /a/b, and if isRootDirectory holds for /a/b the home page is shown instead.
        if (mMainActivity != null) {
            File curDir = mMainActivity.getCurrDir();
            if (curDir != null) {
                mClickedfile = curDir.getParentFile();
            }
            // With no current dir, the previous mClickedfile is reused.
            if (mClickedfile != null) {
                if (FileUtils.isRootDirectory(mClickedfile.getAbsolutePath())) {
                    initHomePage(true);
                } else {
                    refreshList(mClickedfile);
                }
            }
        }
    }

    /**
     * Handles row clicks: it moves the highlight and then either opens the folder on the right,
     * leaves details, or shows file details.
     */
    AdapterView.OnItemClickListener fileListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            IconifiedText selectedItem = (IconifiedText) mFileListAdapter.getItem(position);

            if (selectedItem != null && mMainActivity != null) {
                String pathInfo = selectedItem.getPathInfo();

                FileManagerApp.log("LeftFileBrowseFragment: Item clicked = " + pathInfo, false);

                if (pathInfo != null) {
                    // Outside paste mode 350 an item already selected as paste destination ignores
                    // the click, and the old highlight is cleared in a way that keeps selection
                    // marks.
                    if (mMainActivity.getPasteMode() != 350) {
                        // Do not change highlighted item when it is selected as DST
                        if (mMainActivity.isSelectedFile(pathInfo)) {
                            return;
                        }
                        // a selected highlighted item only loses its highlight,
                        // otherwise the current highlight is cleared
                        if (mCurrHighlightedItem != null
                                && mMainActivity
                                        .isSelectedFile(mCurrHighlightedItem.getPathInfo())) {
                            // A highlighted item that is also selected only drops its highlight
                            // flag; clearSelectedItems can set it back.
                            mCurrHighlightedItem.setHighlighted(false);
                        } else {
                            mFileListAdapter
                                    .clearCurrentHighlightedItem(mCurrHighlightedItem);
                        }
                    } else {
                        // In paste mode 350 every highlight is cleared.
                        mFileListAdapter.clearHighlightedItem();
                    }

                    mFileListAdapter.setHighlightedItem(selectedItem, false);
                    mCurrHighlightedItem = selectedItem;

                    File selected = FileUtils.getFile(pathInfo);
                    // A missing RFS path shows the host error dialog; the highlight has already
                    // moved to the clicked row.
                    if ((pathInfo.startsWith("/storage/rfs") && !selected.exists())) {
                        createHostErrorDialog();
                    } else {
                        // A folder opens on the right when details are hidden; with details shown,
                        // the folder becomes the current dir and popping the back stack leaves the
                        // details.
                        if (selectedItem.isDirectory()
                                && (!mDetailInfoFragment.isVisible())) {
                            updateRightFragment(position);
                        } else if (mDetailInfoFragment.isVisible()
                                && selectedItem.isDirectory()) {
                            mMainActivity.setCurrDir(selected);
                            getFragmentManager().popBackStack();
                        } else {
                            // The action mode is kept during a drag so the drag's selection
                            // survives.
                            if (!mMainActivity.getIsDragMode())
                            {
                                mMainActivity.clearActionMode();
                            }
                            showDetailInfoFragment(selectedItem);
                        }
                    }
                    // The menu is refreshed after any click that has a path, including the error
                    // dialog case.
                    mMainActivity.invalidateOptionsMenu();
                }
            }
        }
    };

    /**
     * The column frame replaces the right pane with no back-stack entry.
     */
    private void createColumnFragment() {
        Fragment df = new ColumnViewFrameFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content2, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentSafely(ft);
    }

    /**
     * View mode 3 (column view) gets a column frame and any other mode gets a new right browser;
     * neither is added to the back stack.
     */
    public void updateRightFragment() {
        // if in Column view mode,make right fragment Column mode
        if (mMainActivity.getViewMode() == 3) {
            createColumnFragment();
        } else {
            Fragment df = RightFileBrowseFragment.newInstance();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content2, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        }
    }

    /**
     * Looks up the item by adapter position; an empty slot reaches the null check below.
     */
    private void updateRightFragment(int position) {
        IconifiedText item = (IconifiedText) mFileListAdapter.getItem(position);
        updateRightFragment(item);
    }

    /**
     * Opens a folder item in the existing right pane, creates a new pane if there is none, or only
     * updates the current dir when the pane is of another type.
     */
    private void updateRightFragment(IconifiedText item) {
        FileOperationsFragment df;
        if (item != null && mMainActivity != null) {
            // If R.id.content2 holds a fragment that is not a FileOperationsFragment, the cast
            // fails. Then only the current dir is updated and the pane is left unchanged.
            try {
                // A right pane that is not a FileOperationsFragment makes the cast throw, so the
                // catch below only updates the current dir.
                df = (FileOperationsFragment) getFragmentManager()
                        .findFragmentById(R.id.content2);
            } catch (Exception e) {
                FileManagerApp
                        .log("LeftFileBrowseFragment: updateRightFragment - Details fragment cannot be cast to FileOperationsFragment",
                                true);
                String sPath = item.getPathInfo();
                mMainActivity.setCurrDir(FileUtils.getFile(sPath));
                return;
            }
            if (df != null) {
                if (!mMainActivity.getIsDragMode()) {
                    mMainActivity.clearActionMode();
                }
                String sPath = item.getPathInfo();
                // A path without any slash is not opened on the right; the home page without
                // submenu is shown instead.
                if (sPath.lastIndexOf("/") != -1) {
                    df.openSelectedItem(sPath, item);
                } else {
                    initHomePage(false);
                }
            } else {
                // With nothing in R.id.content2, a new right pane is created.
                updateRightFragment();
            }
        } else {
            FileManagerApp
                    .log("LeftFileBrowseFragment: cannot updateRightFragment b/c text is null",
                            true);
        }
    }

    @Override
    protected void refreshAfterFolderRename(File renamedFile, File newFile) {
        // With details showing, the adapter renames the row and returns the updated item, which
        // becomes the highlight and is shown again.
        if (mDetailInfoFragment.isVisible()) {
            mCurrHighlightedItem = mFileListAdapter.setNewName(
                    renamedFile.getName(), newFile);
            showDetailInfoFragment(mCurrHighlightedItem);
        } else {
            // Otherwise a renamed folder becomes the current dir before the right pane is rebuilt,
            // so the new pane opens on the new name.
            if (newFile.isDirectory()) {
                mMainActivity.setCurrDir(newFile);
            }
            updateRightFragment();
        }
        // In both cases the list reloads on the parent of the new file.
        refreshList(newFile.getParentFile());
    }

    /**
     * Picks the search result to show on the right: the previous highlight if its path is still in
     * the results, else the first result.
     */
    private void showSearchResultDetails() {
        if (mFileListAdapter.getCount() > 0) {
            IconifiedText item = null;
            if (mCurrHighlightedItem != null) {
                // A null return means the old highlight's path is not among the new results.
                item = mFileListAdapter.updateHighlightedItem(
                        mCurrHighlightedItem.getPathInfo(), false);
            }
            if (item == null) {
                // there was no match for mCurrHighlightedItem,
                // so display the first item in the search result
                mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
                item = (IconifiedText) mFileListAdapter.getItem(0);
                mFileListAdapter.setHighlightedItem(item, false);
                mCurrHighlightedItem = item;
            }
            if (item != null) {
                String sPath = item.getPathInfo();
                File selected = FileUtils.getFile(sPath);
                // Unlike a click, the case of a folder with details shown rebuilds the right pane
                // instead of popping the back stack.
                if (item.isDirectory() && (!mDetailInfoFragment.isVisible())) {
                    mMainActivity.setCurrDir(selected);
                    updateRightFragment(item);
                } else if (mDetailInfoFragment.isVisible()
                        && item.isDirectory()) {
                    mMainActivity.setCurrDir(selected);
                    updateRightFragment();
                } else {
                    showDetailInfoFragment(item);
                }
            }
        } else {
            // With no results, the right pane is blanked.
            BaseFileManagerFragment df = (BaseFileManagerFragment) getFragmentManager()
                    .findFragmentById(R.id.content2);
            if (df != null) {
                df.blankScreen();
            }
        }
        if (mMainActivity != null) {
            mMainActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Details showing means the highlight follows the detail item; otherwise it follows the
     * current dir, and a null current dir passes null on.
     */
    private void updateHighlightedItemToCurPath() {
        String highlightpath = null;
        if (mDetailInfoFragment.isVisible()) {
            highlightpath = mDetailInfoFragment.getItemPath();
        } else {
            File currDirectory = mMainActivity.getCurrDir();
            if (currDirectory != null) {
                highlightpath = currDirectory.getAbsolutePath();
            }
        }
        updateHighlightedItem(highlightpath);
    }

    @Override
    public boolean upOneLevel() {
        if (mMainActivity != null) {
            try {
                if (mMainActivity.getBrowseMode() == 2) {
                    // Leaving search results: the results flag and list are cleared before the
                    // checks, so they stay cleared even when false is returned.
                    if (mShowingSearchResults) {
                        if (mSearchedDirectory != null) {
                            mShowingSearchResults = false;
                            mSearchResults = null;
                            try {
                                // With no extra search fragments recorded, browse mode goes back
                                // to 1; at the search's top folder the call returns false instead.
                                if (mMainActivity.isSearchFragmentsEmpty()) {
                                    mMainActivity.setBrowseMode(1);
                                } else if (mSearchModeTopDirectory != null
                                        && mSearchedDirectory.getAbsolutePath().equals(
                                                mSearchModeTopDirectory.getAbsolutePath())) {
                                    return false;
                                }
                                mMainActivity.enableViewModeSelection();
                            } catch (Exception e) {
                                FileManagerApp
                                        .log("LeftFileBrowseFragment: Failed to check Search Fragments count",
                                                true);
                            }
                            // Except in user view mode 3, the list moves to the parent of the
                            // searched folder or to the home page.
                            if (mFileManagerApp.getUserSelectedViewMode() != 3) {
                                if (FileUtils.isRootDirectory(mSearchedDirectory
                                        .getParent())) {
                                    initHomePage(true);
                                } else {
                                    refreshList(mSearchedDirectory
                                            .getParentFile());
                                    mMainActivity.updateActionBarTitle();
                                }
                            }
                            // With details showing, the searched folder becomes the current dir
                            // and the detail entry is popped; otherwise the right pane is restored
                            // to the user's list, grid or column view.
                            if (mDetailInfoFragment.isVisible()) {
                                mMainActivity
                                        .setCurrDir(mSearchedDirectory);
                                getFragmentManager()
                                        .popBackStack();
                            } else {
                                BaseFileManagerFragment df = (BaseFileManagerFragment) getFragmentManager()
                                        .findFragmentById(R.id.content2);
                                if (df != null) {
                                    switch (mFileManagerApp
                                            .getUserSelectedViewMode()) {
                                    case 1:
                                        FileManagerApp
                                                .log("LeftFileBrowseFragment: returning to list view ",
                                                        false);
                                        df.openSelectedItem(mSearchedDirectory.getAbsolutePath(), null);
                                        df.showScreen();
                                        break;
                                    case 2:
                                        FileManagerApp
                                                .log("LeftFileBrowseFragment: returning to grid view ",
                                                        false);
                                        df.switchView(2, false);
                                        df.openSelectedItem(mSearchedDirectory.getAbsolutePath(), null);
                                        df.showScreen();
                                        break;
                                    case 3:
                                        FileManagerApp
                                                .log("LeftFileBrowseFragment: returning to column view ",
                                                        false);
                                        mMainActivity
                                                .setCurrDir(mSearchedDirectory);
                                        df.switchView(3, true);
                                        break;
                                    }
                                }
                            }
                            // True is returned even when no right pane was found to restore.
                            return true;
                        }
                    } else {
                        // Still in browse mode 2 without results: the list climbs one level but
                        // never above the folder the search started from.
                        if (mSearchModeTopDirectory != null) {
                            File parentFile = null;
                            // Here mClickedfile is the list folder and its parent is the next
                            // level; with no mClickedfile, the parent of the current dir stands
                            // in.
                            if (mClickedfile != null) {
                                parentFile = mClickedfile;
                            } else {
                                parentFile = mMainActivity.getCurrDir()
                                        .getParentFile();
                            }
                            if (parentFile != null) {
                                String parentFilePath = parentFile
                                        .getAbsolutePath();
                                if (parentFilePath != null
                                        && (parentFilePath
                                                .equals(mSearchModeTopDirectory
                                                        .getAbsolutePath()))) {
                                    // Reaching the search's top folder returns false and changes
                                    // nothing.
                                    return false;
                                }
                                mClickedfile = parentFile.getParentFile();
                                refreshList(mClickedfile);
                                // The right pane is also moved up so both panes stay one level
                                // apart.
                                RightFileBrowseFragment df = (RightFileBrowseFragment) getFragmentManager()
                                        .findFragmentById(R.id.content2);
                                df.upOneLevel();
                                mMainActivity.updateActionBarTitle();
                                return true;
                            }
                        }
                    }
                }
                File currDirectory = null;
                // For a list folder /a/b/c the list moves to /a/b, unless isRootDirectory holds
                // for /a/b, in which case the home page is shown.
                if (mClickedfile != null) { // this is the case when user
                    // clicks left tree
                    if (FileUtils.isRootDirectory(mClickedfile.getParent())) {
                        initHomePage(true);
                        return true;
                    } else {
                        // An empty list is not moved; the call then falls through and returns
                        // false, since currDirectory is still null.
                        if (mFileListAdapter.getCount() > 0) { // if not in
                            // home
                            // page and
                            // root
                            // directory
                            File parentFile = mClickedfile.getParentFile();
                            if (parentFile != null) {
                                refreshList(parentFile);
                                mClickedfile = parentFile;
                                mMainActivity.invalidateOptionsMenu();
                                return true;
                            }
                        }
                    }
                } else {
                    // Only when mClickedfile is null is the activity's current dir used.
                    currDirectory = mMainActivity.getCurrDir();
                }

                if (currDirectory != null) {
                    File parent = currDirectory.getParentFile();
                    if (parent != null) {
                        // The list normally shows the parent of the current dir, so going up lists
                        // the grandparent; for /a/b/c that is /a, unless /a/b's parent is a root.
                        if (FileUtils.isRootDirectory(parent.getParent())) {
                            initHomePage(true);
                            return true;
                        } else {
                            if (mFileListAdapter.getCount() > 0) {
                                // if not in
                                // home
                                // page and
                                // root
                                // directory
                                if (parent.getParentFile() != null) {
                                    refreshList(parent.getParentFile());
                                    mMainActivity.invalidateOptionsMenu();
                                    return true;
                                }
                            }
                        }
                        // A parent that exists but was not moved to, such as with an empty list,
                        // returns false.
                        return false; // we do not go to the rootdirectory itself.
                    }
                }
            } catch (Exception e) {
                FileManagerApp.log(
                        "LeftFileBrowseFragment: Exception recieved in upOneLevel",
                        true);
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    protected void showDetailInfoFragment(IconifiedText item) {
        FileManagerApp.log(
                "LeftFileBrowseFragment: showDetailInfoFragment()", false);
        // The item is set first, so both the new and the already-visible paths show it.
        mDetailInfoFragment.setItem(item);
        if (!mDetailInfoFragment.isVisible()) {
            // A hidden detail fragment replaces the right pane with a back-stack entry; this is
            // the entry the other paths pop to leave details.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content2, mDetailInfoFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(null);
            commitFragmentSafely(ft);
        } else {
            // A visible detail fragment is only refreshed with the new item.
            mDetailInfoFragment.showContent();
        }
    }

    @Override
    protected void setupSearchViewMode() {
        super.setupSearchViewMode();
        // Whenever the activity's view mode is not 1, the right pane is switched to view 1 for
        // search; a failure is only logged.
        if (mMainActivity.getViewMode() != 1) {
            BaseFileManagerFragment df = (BaseFileManagerFragment) getFragmentManager()
                    .findFragmentById(R.id.content2);
            if (df != null) {
                try {
                    df.switchView(1, false);
                } catch (Exception e) {
                    FileManagerApp.log(
                            "LeftFileBrowseFragment: failed to set view mode",
                            true);
                }
            }
        }
    }

    @Override
    protected boolean onDragStarted(DragEvent event) {
        // The first visible row's height is recorded once, with a negative value meaning not yet
        // measured; an empty list leaves it unmeasured.
        int pathcount = mFileListView.getChildCount();
        View vw = mFileListView.getChildAt(0);
        if (pathcount > 0 && mDragItemHeight < 0) {
            if (vw != null)
            {
                mDragItemHeight = vw.getHeight();
            }
        }
        return true;
    }

    @Override
    protected void clearSelectItem(String currentSelectedPath){
        // Restores the highlight when the cleared path is the folder that holds the current dir.
        File currDir = mMainActivity.getCurrDir();
        String currDirPath = null;
        String clickedFileParent = null;
        if (currDir != null) {
            currDirPath = currDir.getParent();
            if (currDirPath != null) {
                // A slash is appended for the comparison: current dir /a/b gives "/a/", while a
                // parent that already ends in "/", such as "/", is kept as is.
                if (!currDirPath.endsWith("/")) {
                    clickedFileParent = currDirPath.concat("/");
                } else {
                    clickedFileParent = currDirPath;
                }

                if (clickedFileParent.equals(currentSelectedPath)) {
                    updateHighlightedItemToCurPath();
                }
            }
        }
    }

    public void updatehighlightSourceLeft() {
        // Every paste file path is compared with every row, and each match is checked; a null
        // paste list or any other failure is only logged.
        ArrayList<String> pasteFiles = mMainActivity.getPasteFiles();
        int i = 0 ;
        int position = 0;

        try{
            for (i = 0; i < pasteFiles.size(); i++) {
                position = 0;

                // position counts rows, so it is the adapter position of itx and must be reset for
                // each paste file.
                for (IconifiedText itx : mFileListAdapter.getItems()) {
                    if(pasteFiles.get(i).equals(itx.getPathInfo())) {
                        mFileListAdapter.setItemChecked(position);
                    }
                    position++;
                }
            }
        }
        catch(Exception e) {
            FileManagerApp.log("LeftFileBrowseFragment: Failed to update Highlight Source", true);
        }
    }

    /**
     * Next row to highlight after message 505 removes the current one; INVALID_POS means there is
     * none.
     */
    private int mNextItemPos = INVALID_POS;

    /**
     * With 5 rows and the item at position 4, the next position is 5, which wraps to 0; with one
     * row or fewer it stays INVALID_POS.
     */
    public void setNextHighlightItemPos(IconifiedText item) {
        int nextItem=INVALID_POS;
        IconifiedTextListAdapter fAdapter = (IconifiedTextListAdapter) mFileListView
                .getAdapter();
        if (fAdapter != null) {
            if (fAdapter.getCount() > 1) {
               nextItem = fAdapter.getPosition(item);
               nextItem  = (nextItem+1);
               if(nextItem>=fAdapter.getCount())
               {
                   nextItem=0;
               }
            }
            mNextItemPos = nextItem;
        }
    }

    /**
     * Created when the class loads and shared by every instance; setDetailedInfoFragment replaces
     * it for all of them.
     */
    private static DetailedInfoFragment mDetailInfoFragment = new DetailedInfoFragment(R.layout.detail_info_layout, true);

    public static DetailedInfoFragment getDetailedInfoFragment() {
        return mDetailInfoFragment;
    }

    public static void setDetailedInfoFragment(DetailedInfoFragment df) {
        mDetailInfoFragment = df;
    }

    /**
     * Static, so it is set to -1 when the class loads, before the instance field mNextItemPos
     * reads it; -1 is never a valid adapter position.
     */
    private static int INVALID_POS = -1;

    @Override
    protected void updateDetailIcon(IconifiedText mfiletext) {
        // The icon is passed on only while details are showing and the detail item has the same
        // path.
        if (mDetailInfoFragment.isVisible()) {
            IconifiedText detailItem = mDetailInfoFragment.getItem();
            if (detailItem != null
                    && detailItem.getPathInfo().equals(mfiletext.getPathInfo())) {
                mDetailInfoFragment.handleUpdateIcon(mfiletext.getIcon());
            }
        }
    }
    @Override
    public boolean clearSelectedItems(){
        // Only when the list folder is the activity's selected-item directory; the highlight flag
        // that a click may have dropped is set back before the checks are cleared.
        if ((mMainActivity != null) && (mClickedfile != null)
                && mMainActivity.isInSelectedItemDirectory(mClickedfile.getAbsolutePath())
                && mFileListAdapter != null) {
            if (mCurrHighlightedItem != null && !mCurrHighlightedItem.isHighlighted()) {
                mCurrHighlightedItem.setHighlighted(true);
            }
            mFileListAdapter.uncheckSelectedItems();
            return true;
        }
        return false;
    }
}
