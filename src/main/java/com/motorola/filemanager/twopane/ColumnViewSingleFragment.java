/*
 * Shows one directory as a column in a multi-column browser and keeps the neighbouring columns and
 * the left home page in step with it. Listing results arrive through handleMessage code 500 and go
 * to showDirectoryContents, which restores a highlighted or grey entry and may open a detail pane.
 * Opening an entry builds one FragmentTransaction with purgeLowerLayerColumns, adds a new column
 * or detail pane to it, commits it and registers the pane with the frame's list. The parent column
 * is then marked pre-parent. Most methods find their neighbours through getItemPos(this) on the
 * frame's adapter, and they read and write the activity's current directory as shared state.
 */
package com.motorola.filemanager.twopane;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.ColumnViewFrameAdapter;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * One column of the column view, listing the directory mClickedfile. The columns live in the
 * ColumnViewFrameAdapter of the R.id.content2 fragment, with position 0 leftmost. The column at
 * position 0 has the home page fragment in R.id.content1 as its parent instead of a column.
 * Opening an entry first removes every column to the right, then appends a new column or a detail
 * pane.
 */
public class ColumnViewSingleFragment extends PaneTwoBaseFileBrowseFragment {

    /**
     * Directory this column lists. Once set, refreshList ignores its argument and reloads this
     * directory. When it is null, initFileListView adopts the activity's current directory.
     */
    private File mClickedfile = null;
    private File mCurrDir = null;
    /**
     * Pending path to mark when contents arrive. showDirectoryContents does not reset it, so it is
     * applied again on every reload until openSelectedItem or clearHighlight sets it back to null.
     */
    private String mHighlightedFile = null;
    /**
     * Passed to the adapter's top-column mode after each load. In showDirectoryContents it also
     * decides whether a pending highlight opens a detail pane.
     */
    private boolean mIsTop = false;
    /**
     * When true, showDirectoryContents greys the remembered entry instead of highlighting it.
     * openSelectedItem sets it on the column to the left.
     */
    private boolean mIsPreParentColumn = false;
    private TextView mEmptyText;
    /**
     * Set only by the no-argument constructor. Such an instance has no directory, and
     * initFileListView removes it from the fragment manager instead of building its list.
     */
    private boolean mIsEmptyConstructor = false;

    public ColumnViewSingleFragment() {
        super(R.layout.fragment_columnview);
        mIsEmptyConstructor = true;
    }

    /**
     * isTop is true for a column created as the newest, rightmost one; it is cleared once an entry
     * in this column is opened. highlightedFile is a path to mark when the first contents arrive.
     */
    public ColumnViewSingleFragment(File clickedFile, String highlightedFile, boolean isTop) {
        super(R.layout.fragment_columnview);
        mClickedfile = clickedFile;
        mHighlightedFile = highlightedFile;
        mIsTop = isTop;
        mIsEmptyConstructor = false;
    }
    /**
     * Same as the three-argument form, but it can start the column as pre-parent, so that its
     * first contents show the pending path grey.
     */
    public ColumnViewSingleFragment(File clickedFile, String highlightedFile, boolean isTop, boolean isPreParentColumn) {
        super(R.layout.fragment_columnview);
        mClickedfile = clickedFile;
        mHighlightedFile = highlightedFile;
        mIsTop = isTop;
        mIsPreParentColumn = isPreParentColumn;
        mIsEmptyConstructor = false;
    }

    public void setIsTop(boolean isTop) {
        mIsTop = isTop;
    }

    public void setIsPreParentColumn(boolean isPreParentColumn) {
        mIsPreParentColumn = isPreParentColumn;
    }

    /**
     * Resolves where dropped items go. A directory drop target is used as it is, a file target is
     * replaced by its parent, and with no target the column's own directory is used. For example,
     * a target of /sdcard/a.txt gives /sdcard.
     */
    public File getDropPath() {
        File dropDir = null;
        if (mDropTargetPath != null) {
            dropDir = new File(mDropTargetPath);
        }

        if (dropDir != null) {
            if (!dropDir.isDirectory()) {
                dropDir = dropDir.getParentFile();
            }
        } else {
            dropDir = mClickedfile;
        }
        return dropDir;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void initFileListView() {
        try {
            // A no-argument instance removes itself, and none of the list setup below runs for it.
            if (mIsEmptyConstructor) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.remove(this);
                commitFragmentSafely(ft);
            } else if (mContentView != null) {
                mFileListView = (AbsListView) mContentView
                        .findViewById(R.id.listView);
                mFileListView.setEmptyView(mFileListView.findViewById(android.R.id.empty));
                // The empty-text view is kept so that showDirectoryContents and stopActivityThread
                // can toggle it directly.
                mEmptyText = (TextView) mContentView.findViewById(R.id.empty);
                mFileListView.setVisibility(View.VISIBLE);
                mFileListView.setOnDragListener(this);
                mContext = getActivity();

                // Keeps column and activity in agreement. An explicit directory becomes the
                // activity's current directory; otherwise the column takes the activity's current
                // directory as its own.
                if (mClickedfile != null) {
                    mCurrDir = mClickedfile;
                    mMainActivity.setCurrDir(mClickedfile);
                } else {
                    mCurrDir = mMainActivity.getCurrDir();
                    mClickedfile = mCurrDir;
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the column may be left without a list view.
            e.printStackTrace();
        }
    }

    @Override
    public void startMultiSelect() {
        // The single highlight is dropped before selection mode starts, so only checked items stay
        // marked.
        clearHighlight();
        super.startMultiSelect();
        // The column work below runs only if the superclass actually started an action mode.
        if (mMainActivity.getActionMode() != null) {
            Fragment rightFragment = getActivity().getFragmentManager().findFragmentById(
                    R.id.content2);
            // Columns to the right are removed, which makes this column the rightmost one. For
            // that reason it is marked top and no longer pre-parent a few lines below.
            FragmentTransaction ft = purgeLowerLayerColumns();
            commitFragmentSafely(ft);
            // The previous current directory is captured before the switch, so the home page is
            // touched only if the directory really changed.
            File preCurrDir = mMainActivity.getCurrDir();
            mMainActivity.setCurrDir(mCurrDir);
            if (rightFragment != null) {
                ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                        .getAdapter();
                if (colAdapter != null && colAdapter.getCount() != 0) {
                    int pos = colAdapter.getItemPos(this);
                    mIsTop = true;
                    mIsPreParentColumn = false;
                    if (pos > 0) {
                        ColumnViewSingleFragment parent = (ColumnViewSingleFragment) colAdapter
                                .getItem(pos - 1);
                        if (parent != null) {
                            // The parent column's entry for this directory is highlighted again.
                            // openSelectedItem may have left it grey.
                            parent.updateHighlightedItem(mClickedfile.getAbsolutePath());
                        }
                    }
                    if (preCurrDir != null && mCurrDir != null
                            && !preCurrDir.getAbsolutePath().equals(mCurrDir.getAbsolutePath())) {
                        Fragment leftFragment = getFragmentManager().findFragmentById(
                                R.id.content1);
                        if (leftFragment != null && leftFragment instanceof HomePageTwoPaneFragment) {
                            // With a non-zero home page group the home page refreshes its
                            // highlight; otherwise only the leftmost column, at position 0,
                            // highlights the home page item.
                            if (mMainActivity.getHomePageGroupId() != 0) {
                                ((HomePageTwoPaneFragment) leftFragment)
                                        .updateHighlightedHomePageItem();
                            } else if (pos == 0) {
                                ((HomePageTwoPaneFragment) leftFragment)
                                        .highlightHomePageItem(true);
                            }
                        }
                    }
                    // Marks this column as the selected one in the frame adapter. exitMultiSelect
                    // resets it to -1.
                    colAdapter.setSelectPos(pos);
                    mFileListAdapter.setMultiSelect(true);
                }
            }
        }
    }

    @Override
    public void exitMultiSelect() {
        super.exitMultiSelect();
        mFileListAdapter.setMultiSelect(false);
        if( mMainActivity != null) {
            Fragment rightFragment = mMainActivity.getFragmentManager()
                    .findFragmentById(R.id.content2);
            if (rightFragment != null) {
                ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                        .getAdapter();
                if (colAdapter != null) {
                    // -1 means no column is selected.
                    colAdapter.setSelectPos(-1);
                }
            }
        }
    }

    /**
     * Replaces the listed directory and reloads it. refreshAfterFolderRename uses it for both this
     * column and the rightmost column.
     */
    public void updatePanel(File clickedFile) {
        mClickedfile = clickedFile;
        refreshList(clickedFile);
    }

    @Override
    public void refreshList(File aDirectory){
        // The argument is used only while mClickedfile is null. Callers such as message code 505
        // that pass a parent directory therefore reload this column's own directory.
        if (mClickedfile != null) {
           super.refreshList(mClickedfile);
        } else {
            super.refreshList(aDirectory);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that the listing reflects changes made while the fragment was
        // paused.
        refreshList(mClickedfile);
    }

    @Override
    protected void handleMessage(Message message) {
        switch (message.what) {
        // Code 500 carries a browse result. The timer and loading dialog are stopped even when obj
        // is null; in that case only the top-column mode and scroll position are reapplied.
        case 500:
            mWaitingforFirstBrowseResult = false;
            removeBrowseTimer();
            hideLoadingDialog();
            if (message.obj != null) {
                FileManagerApp.log("ColumnViewSingleFragment: obj not null", false);
                showDirectoryContents((DirectoryContents) message.obj);
            }
            getAdapter().setIsTopColumnMode(mIsTop);

            // Scrolls the list so that the remembered highlighted entry is visible.
            int position = mFileListAdapter.getPosition(mCurrHighlightedItem);
            mFileListView.setSelection(position);

            break;
        case 502:
            super.handleMessage(message);
            break;
        // Code 505 follows a completed operation. With nothing highlighted, the current directory
        // is reloaded. If the highlighted path still exists, the rightmost pane is refreshed for
        // it. If the path is gone, the current directory moves to the path's parent, the parent
        // column or home page updates its highlight, and this column reloads and drops the columns
        // to its right.
        case 505:
            if (mCurrHighlightedItem == null) {
                refreshList(mMainActivity.getCurrDir());
                updateNoItemsInfo(false);
            } else {
                File curPath = new File(mCurrHighlightedItem.getPathInfo());
                if (curPath != null) {
                  Fragment fragment = getFragmentManager().findFragmentById(R.id.content2);
                  if(fragment instanceof ColumnViewFrameFragment){
                    if (curPath.exists()) {
                        FileOperationsFragment rightMost = ((ColumnViewFrameFragment) fragment)
                                .getColumnFragment();
                        if (rightMost != null) {
                            // A detail pane showing a directory only updates its no-items info.
                            // Any other rightmost pane reloads the highlighted path.
                            if (rightMost instanceof DetailedInfoFragment
                                    && mCurrHighlightedItem.isDirectory()) {
                                rightMost.handleUpdateNoItemsInfo();
                                mFileListAdapter.setNoItemsInfo(curPath);
                            } else {
                                rightMost.refreshList(curPath);
                                mFileListAdapter.setNoItemsInfo(curPath);
                            }
                        }
                    } else {
                        File parentFile = curPath.getParentFile();
                        mMainActivity.setCurrDir(parentFile);
                        ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) fragment)
                                .getAdapter();
                        if (colAdapter != null) {
                            int pos = colAdapter.getItemPos(this);
                            if (pos > 0) {
                                FileOperationsFragment frag = colAdapter.getItem(pos - 1);
                                if (frag != null) {
                                    ColumnViewSingleFragment parentColumn = (ColumnViewSingleFragment) frag;
                                    if (parentFile != null) {
                                        // The parent column highlights the directory that
                                        // contained the vanished entry.
                                        parentColumn.highlightFile(parentFile.getAbsolutePath());
                                    }
                                    parentColumn.handleUpdateNoItemsInfo();
                                }
                            } else {
                                // The leftmost column has no parent column, so the home page
                                // highlight is refreshed instead.
                                Fragment leftFragment = getFragmentManager().findFragmentById(
                                        R.id.content1);
                                if (leftFragment != null
                                        && leftFragment instanceof HomePageTwoPaneFragment) {
                                    ((HomePageTwoPaneFragment) leftFragment)
                                            .updateHighlightedHomePageItem();
                                }
                            }
                        }
                        refreshList(parentFile);
                        FragmentTransaction ft = purgeLowerLayerColumns();
                        commitFragmentSafely(ft);
                    }
                  }
                }
            }
            // Runs on every 505 path, including when the highlighted item exists.
            deleteCompletedMessage(message);
            break;

        default:
            super.handleMessage(message);
            break;
        }
    }

    @Override
    protected void refreshAfterFolderRename(File oldFile, File newFile) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.content2);
        if (fragment != null && fragment instanceof ColumnViewFrameFragment) {
            FileOperationsFragment rightMost = ((ColumnViewFrameFragment) fragment)
                    .getColumnFragment();
            if (rightMost != null) {
                if (rightMost instanceof DetailedInfoFragment) {
                    mCurrHighlightedItem = mFileListAdapter
                            .setNewName(oldFile.getName(), newFile);
                    ((DetailedInfoFragment) rightMost).setItem(mCurrHighlightedItem);
                    ((DetailedInfoFragment) rightMost).showContent();

                    // update options menu
                    if(mMainActivity != null ){
                        mMainActivity.invalidateOptionsMenu();
                    }
                } else {
                    if (newFile.isDirectory()) {
                        mMainActivity.setCurrDir(newFile);
                    }
                    ((ColumnViewSingleFragment) rightMost).updatePanel(newFile);
                }
            }
            updatePanel(newFile.getParentFile());
        }
    }

    // Removes all columns to the right of this one; returns null on failure
    private FragmentTransaction purgeLowerLayerColumns() {
        FragmentTransaction ft;
        try {
            ft = getFragmentManager().beginTransaction();
            Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
            ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                    .getAdapter();
            int pos = colAdapter.getItemPos(this);
            int count = colAdapter.getCount();
            // Walks from the right end down to pos+1, so that removeFromList(i) never shifts the
            // index of a column still to be removed. With count 5 and pos 1, indices 4, 3 and 2
            // go. If this column is already rightmost, the loop does not run and an empty
            // transaction is returned.
            for (int i = count - 1; i >= pos + 1; i--) {
                Fragment frag = colAdapter.getItem(i);
                ft.remove(frag);
                ((ColumnViewFrameFragment) rightFragment).removeFromList(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ft = null;
        }
        return ft;
    }

    @Override
    public void handleUpdateNoItemsInfo() {
        if (mCurrHighlightedItem != null) {
            if (mCurrHighlightedItem.getPathInfo() != null) {
                mFileListAdapter.setNoItemsInfo(new File(mCurrHighlightedItem.getPathInfo()));
            } else {
                mFileListAdapter.setNoItemsInfo(mMainActivity.getCurrDir());
            }
        }
    }

    @Override
    public void openSelectedItem(String fileAbsolutePath, IconifiedText text) {
        if (fileAbsolutePath != null && mMainActivity != null) {
            try {
                File clickedFile = new File(fileAbsolutePath);
                if (clickedFile != null) {
                    // Unless paste mode is 350, a highlighted item that is among the activity's
                    // selected files only loses its highlight flag. Otherwise the adapter clears
                    // it as the current highlight.
                    if (mMainActivity.getPasteMode() != 350 &&
                            mCurrHighlightedItem != null &&
                            mMainActivity.isSelectedFile(mCurrHighlightedItem.getPathInfo())) {
                        mCurrHighlightedItem.setHighlighted(false);
                    } else {
                        mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
                    }

                    // A pending highlight is consumed here: the clicked path is marked and the
                    // pending value reset to null. The parent column is greyed only when nothing
                    // was pending.
                    if (mHighlightedFile != null) {
                        mFileListAdapter.clearHighlightedItem();
                        mHighlightedFile = fileAbsolutePath;
                        mFileListAdapter.updateHighlightedItem(mHighlightedFile, false);
                        mHighlightedFile = null;
                    } else {
                        mFileListAdapter.clearHighlightedItem();
                        mFileListAdapter.setHighlightedItem(text, false);
                        greyParentColumnPath(clickedFile.getParentFile());
                    }
                    mCurrHighlightedItem = text;

                    // update options menu
                    mMainActivity.invalidateOptionsMenu();
                    try {
                        Fragment rightFragment = getFragmentManager().findFragmentById(
                                R.id.content2);
                        // Removal of the right-hand columns and the addition of the new pane share
                        // this transaction, so both are committed together.
                        FragmentTransaction ft = purgeLowerLayerColumns();
                        // A pane is about to open to the right, so this column is no longer the
                        // top one.
                        mIsTop = false;
                        getAdapter().setIsTopColumnMode(false);
                        ActionMode actMode = mMainActivity.getActionMode();
                        // An open action mode is finished unless a drag is in progress.
                        if(!mMainActivity.getIsDragMode() && actMode != null) {
                            actMode.finish();
                        }
                        // In browse mode 2, the activity leaves that mode (set to 1, search back
                        // stack cleared) when no search top directory is recorded, or when the
                        // clicked path does not contain the top directory's parent plus "/". For
                        // example, with top /sdcard/Music/Rock the prefix is /sdcard/Music/, and
                        // clicking /sdcard/DCIM/x leaves the mode.
                        if (mMainActivity.getBrowseMode() == 2) {
                            File searchModeTopDirectory = ((ColumnViewFrameFragment) rightFragment)
                                    .getSearchModeTopDirectory();
                            if (searchModeTopDirectory == null) {
                                mMainActivity.setBrowseMode(1);
                                mMainActivity.clearSearchBackStack();
                            } else {
                                File parentFile = searchModeTopDirectory.getParentFile();
                                if (parentFile != null) {
                                    String searchModeTopDirectoryPath = parentFile
                                            .getAbsolutePath()
                                            .concat("/");
                                    if (!clickedFile.getAbsolutePath().contains(
                                            searchModeTopDirectoryPath)) {
                                        mMainActivity.setBrowseMode(1);
                                        mMainActivity.clearSearchBackStack();
                                    }
                                }
                            }
                        }
                        // A directory gets a new top column with nothing pending. A file instead
                        // sets the current directory to its parent, and the detail pane commits
                        // the same transaction.
                        if (clickedFile.isDirectory()) {
                            ColumnViewSingleFragment columnFrag = new ColumnViewSingleFragment(
                                    clickedFile, null, true);

                            ft.add(2131623970, columnFrag);
                            commitFragmentSafely(ft);
                            ((ColumnViewFrameFragment) rightFragment).addToList(columnFrag);
                        } else {
                            mMainActivity.setCurrDir(clickedFile.getParentFile());
                            showDetailInfoFragment(text, ft);
                        }

                        Fragment leftFragment = getFragmentManager().findFragmentById(
                                R.id.content1);
                        if (leftFragment != null && leftFragment instanceof HomePageTwoPaneFragment
                                && mMainActivity.getHomePageGroupId() != 0) {
                            ((HomePageTwoPaneFragment) leftFragment)
                                    .updateHighlightedHomePageItem();
                        }
                        // Clears this column's pre-parent flag and sets it on the column to its
                        // left, so that the left column greys its entry on its next reload.
                        mIsPreParentColumn = false;
                        ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                                .getAdapter();
                        if (colAdapter != null) {
                            int pos = colAdapter.getItemPos(this);
                            if (pos > 0) {
                                Fragment frag = colAdapter.getItem(pos - 1);
                                if (frag != null) {
                                    ColumnViewSingleFragment parentColumn = (ColumnViewSingleFragment) frag;
                                    parentColumn.setIsPreParentColumn(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Errors are printed and swallowed; the tap then has no further effect.
                e.printStackTrace();
            }
        }
    }

    private void greyHomePageItem() {
        // Used for the leftmost column, whose parent is the home page rather than a column.
        Fragment leftFragment = getFragmentManager().findFragmentById(R.id.content1);
        if (leftFragment != null && leftFragment instanceof HomePageTwoPaneFragment) {
            ((HomePageTwoPaneFragment) leftFragment).highlightHomePageItem(false);
        }
    }

    private void greyParentColumnPath(File parentFile) {
        // Does nothing beyond logging for a null parent, or when FileUtils reports a root
        // directory.
        if (parentFile == null) {
            FileManagerApp
                    .log("ColumnViewSingleFragment: Cannot grey Parent Column Path since parentFile is null",
                            true);
        } else {
            try {
                if (!FileUtils.isRootDirectory(parentFile.getPath())) {
                    Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
                    ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                            .getAdapter();
                    int pos = colAdapter.getItemPos(this);
                    // Position 0 greys the home page item; any other position asks the column to
                    // its left to grey the entry for parentFile.
                    if (pos == 0) {
                        greyHomePageItem();
                    } else {
                        Fragment frag = colAdapter.getItem(pos - 1);
                        ColumnViewSingleFragment parentColumn = (ColumnViewSingleFragment) frag;
                        if (frag != null) {
                            parentColumn.greyFile(parentFile.getPath());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void greyFile(String file) {
        mFileListAdapter.setGreyItem(file);
    }
    /**
     * Clears every highlight first, so at most one entry stays highlighted. The adapter's returned
     * item becomes the current highlight.
     */
    public void highlightFile(String filePath) {
        mFileListAdapter.clearHighlightedItem();
        mCurrHighlightedItem = mFileListAdapter.updateHighlightedItem(filePath, false);
    }

    public void clearHighlight() {
        // Notifies the adapter so the list redraws. The pending path is also dropped, so the next
        // load does not restore it.
        mFileListAdapter.clearHighlightedItem();
        mFileListAdapter.notifyDataSetChanged();
        mCurrHighlightedItem = null;
        mHighlightedFile = null;
    }

    /**
     * Adds the detail pane to the given transaction, commits it, registers the pane with the
     * frame, and then moves this column's highlight to the item with flag true.
     */
    private void showDetailInfoFragment(IconifiedText item, FragmentTransaction ft) {
        FileManagerApp.log("ColumnViewSingleFragment: showDetailInfoFragment()", false);
        DetailedInfoFragment detailInfoFragment = new DetailedInfoFragment(
                R.layout.listviewdetailedinfo, false);
        detailInfoFragment.setItem(item);
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
        ft.add(2131623970, detailInfoFragment);
        commitFragmentSafely(ft);
        ((ColumnViewFrameFragment) rightFragment).addToList(detailInfoFragment);
        if (mCurrHighlightedItem != null) {
            mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
        }
        mCurrHighlightedItem = mFileListAdapter.updateHighlightedItem(item.getPathInfo(), true);
    }

    @Override
    protected void showDetailInfoFragment(IconifiedText item) {
        try {
            FragmentTransaction ft = purgeLowerLayerColumns();
            String path = item.getPathInfo();
            if (path != null) {
                File curFile = new File(path);
                File parentFile = curFile.getParentFile();
                greyParentColumnPath(parentFile);
            }
            showDetailInfoFragment(item, ft);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void updateDetailIcon(IconifiedText item) {
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
        if (rightFragment != null && rightFragment instanceof ColumnViewFrameFragment) {
            FileOperationsFragment detView = ((ColumnViewFrameFragment) rightFragment)
                    .getColumnFragment();
            if (detView instanceof DetailedInfoFragment) {
                IconifiedText detailItem = ((DetailedInfoFragment) detView).getItem();
                if (detailItem != null) {
                    if (detailItem.getPathInfo().equals(item.getPathInfo())) {
                        ((DetailedInfoFragment) detView).handleUpdateIcon(item.getIcon());
                    }
                }
            }
        }
    }

    @Override
    protected void showDirectoryContents(DirectoryContents contents) {
        super.showDirectoryContents(contents);
        // The adapter is attached again on every load.
        mFileListView.setAdapter(mFileListAdapter);
        if (mHighlightedFile != null) {
            mFileListAdapter.clearHighlightedItem();
            File highlightedFile = new File(mHighlightedFile);
            File currDir = new File(mMainActivity.getCurrDir().getPath());
            if (mCurrHighlightedItem != null) {
                mFileListAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
            }
            // A pending path in the top column that differs from the current directory is
            // highlighted and opens a detail pane. A pre-parent column greys it instead; otherwise
            // it is simply highlighted.
            if (mIsTop && !highlightedFile.equals(currDir)) {
                mCurrHighlightedItem = mFileListAdapter.updateHighlightedItem(mHighlightedFile, true);
                showDetailInfoFragment(mCurrHighlightedItem);
            } else if (mIsPreParentColumn) {
                mCurrHighlightedItem = mFileListAdapter.setGreyItem(mHighlightedFile);
            } else {
                mCurrHighlightedItem = mFileListAdapter.updateHighlightedItem(mHighlightedFile, false);
            }
        } else {
            // With nothing pending, the previous item is restored, grey for a pre-parent column.
            // If the adapter cannot highlight it, the current directory's path is highlighted
            // instead.
            mFileListAdapter.clearHighlightedItem();
            if (mCurrHighlightedItem != null && mIsPreParentColumn) {
                mFileListAdapter.setGreyItem(mCurrHighlightedItem.getPathInfo());
            } else {
                boolean result = mFileListAdapter.setHighlightedItem(mCurrHighlightedItem, false);
                if (result == false) {
                    updateHighlightedItem(mMainActivity.getCurrDir().getPath());
                }
            }
        }
        mFileListView.setOnItemClickListener(fileListListener);
        mFileListView.setOnItemLongClickListener(fileListLongClickListener);
        // The empty text replaces the list only when there are no directories and no files.
        if (mListDir.isEmpty() && mListFile.isEmpty()) {
            mEmptyText.setVisibility(View.VISIBLE);
            mFileListView.setVisibility(View.GONE);
        } else {
            mEmptyText.setVisibility(View.GONE);
            mFileListView.setVisibility(View.VISIBLE);
        }
        Fragment rightFragment = mMainActivity.getFragmentManager().findFragmentById(R.id.content2);
        if (rightFragment != null) {

            // A zip file requested through the activity is passed to the rightmost pane. The
            // request and the local search flag are then cleared, so the request is handled once.
            File zipFile = ((MainFileManagerActivity) mContext)
                    .getRequestedZipFile();
            if (zipFile != null) {
                FileOperationsFragment frag = ((ColumnViewFrameFragment) rightFragment)
                        .getColumnFragment();
                if (frag != null) {
                    frag.handleZipFile(zipFile);
                }
                ((MainFileManagerActivity) mContext).setRequestedZipFile(null);
                ((MainFileManagerActivity) mContext).setLocalSearch(false);
            }
        }
    }

    @Override
    protected boolean isTargetDirOpen() {
        boolean isOpen = true;
        try {
            boolean targetOpen = false;
            if (mDropTargetPath != null) {
                File targetFile = new File(mDropTargetPath);
                if (targetFile.isDirectory()) {
                    String currPath = mMainActivity.getCurrDir().getPath();
                    if (!currPath.contains(mDropTargetPath)) {
                        String currDirRoot = FileManagerApp.getFirstParentStoragePath(mMainActivity
                                .getCurrDir().getPath());
                        String targetPath = FileManagerApp.getFirstParentStoragePath(targetFile
                                .getPath());
                        if (currDirRoot.equalsIgnoreCase(targetPath)) {
                            targetOpen = true;
                        }
                        isOpen = targetOpen;
                    }
                }
            }
        } catch (Exception e) {
        }
        return isOpen;
    }

    protected boolean isSourceandDestSame() {
        // Refines only a true result from the superclass when there is no drop target. This
        // column's directory then becomes the target and is stored in mDropTargetPath. Only the
        // first paste file is checked, so the list must not be empty.
        boolean same = super.isSourceandDestSame();
        if (same && mDropTargetPath == null) {
            if (mClickedfile != null) {
                ArrayList<String> pasteFiles = mMainActivity.getPasteFiles();
                File pasteFile = new File(pasteFiles.get(0));
                mDropTargetPath = mClickedfile.getPath();
                File targetFile = new File(mDropTargetPath);

                if (pasteFile != null && targetFile != null) {
                    String pasteParent = pasteFile.getParent();
                    // The result is the same when the paste file is the target, lies directly
                    // inside it, or shares a parent with a file target. For example,
                    // /sdcard/a/b.txt pasted into column /sdcard/a gives true, and into /sdcard/c
                    // gives false.
                    if (pasteFile.equals(targetFile) || (pasteParent != null &&
                            pasteParent.equals(targetFile.getPath()))) {
                        return true;
                    } else if (!targetFile.isDirectory() && pasteParent != null &&
                            pasteParent.equals(targetFile.getParent())) {
                        return true;
                    } else {
                        FileManagerApp.log("ColumnViewSingleFragment: pasteFile " +
                                pasteFile.getAbsolutePath() + "/ntargetFile" +
                                targetFile.getAbsolutePath() + "false", false);
                    }
                } else {
                    FileManagerApp.log(
                            "ColumnViewSingleFragment: either pasteFile or targetFile is null",
                            true);
                }
            }
            same = false;
        }
        return same;
    }
    @Override
    protected void handleCancleFileBrowsing() {
        // Stops the listing thread and refreshes the action bar title.
        stopActivityThread();
        if (mMainActivity != null) {
            mMainActivity.updateActionBarTitle();
        }
    }
    @Override
    protected void stopActivityThread() {
        FileManagerApp.log("ColumnViewSingleFragment: stopActivityThread", false);
        super.stopActivityThread();
        // Hides the empty text, so a cancelled load does not show an empty-folder message.
        if (mEmptyText != null) {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean clearSelectedItems() {
        boolean cleared = true;
        if (mFileListAdapter != null) {
            // Restores the highlight flag that openSelectedItem may have dropped for a selected
            // item, then unchecks all items. Returns false only when there is no adapter.
            if (mCurrHighlightedItem != null && !mCurrHighlightedItem.isHighlighted()) {
                mCurrHighlightedItem.setHighlighted(true);
            }
            mFileListAdapter.uncheckSelectedItems();
        } else {
            cleared = false;
        }
        return cleared;
    }
    public void handleCopy() {
        super.handleCopy();
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
        if (rightFragment != null) {
            ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                    .getAdapter();
            if (colAdapter != null) {
                // Records this column's position as the frame's selected column once the
                // superclass has started the copy.
                int pos = colAdapter.getItemPos(this);
                ((ColumnViewFrameFragment) rightFragment).setSelectedColumn(pos);
            }
        }
    }
    @Override
    public void handleMove() {
        super.handleMove();
        Fragment rightFragment = getFragmentManager().findFragmentById(R.id.content2);
        if (rightFragment != null) {
            ColumnViewFrameAdapter colAdapter = ((ColumnViewFrameFragment) rightFragment)
                    .getAdapter();
            if (colAdapter != null) {
                // Same as handleCopy: this column's position becomes the frame's selected column
                // for the move.
                int pos = colAdapter.getItemPos(this);
                ((ColumnViewFrameFragment) rightFragment).setSelectedColumn(pos);
            }
        }
    }
}
