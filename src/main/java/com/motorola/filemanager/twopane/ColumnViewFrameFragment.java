package com.motorola.filemanager.twopane;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.ColumnViewFrameAdapter;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The column view (view mode 3) of the right pane. It shows one ColumnViewSingleFragment per
 * folder from the storage root down to the current folder, side by side in R.id.split_view; a
 * file gets a DetailedInfoFragment as last column. The columns open further columns themselves
 * and register them with addToList.
 */
public class ColumnViewFrameFragment extends BaseFileManagerFragment {

    private ColumnViewFrameAdapter mAdapter = new ColumnViewFrameAdapter();
    /** Folder or file the columns lead to; null means the current directory. */
    private String mStartPath = null;
    private File mSearchModeTopDirectory = null;
    /** Column where a copy or move was started. */
    private int mSelectedColumn = -1;

    public ColumnViewFrameFragment() {
        super(R.layout.column_view_frame);
    }

    public ColumnViewFrameFragment(int layoutId, String path) {
        super(layoutId);
        mStartPath = path;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            mMainActivity.setViewMode(3);
        } catch (Exception e) {
            FileManagerApp.log("ColumnViewFrameFragment: failed to set view mode", true);
        }
        String path = mStartPath;
        if (path == null && mMainActivity.getCurrDir() != null) {
            path = mMainActivity.getCurrDir().getAbsolutePath();
        }
        // a column view opened during a search keeps the search below its first folder
        if (path != null && mMainActivity.getBrowseMode() == 2) {
            File start = new File(path);
            mSearchModeTopDirectory = start.isDirectory() ? start : start.getParentFile();
        }
        showColumns(path);
    }

    @Override
    public void onDestroyView() {
        // the columns live in this fragment's view, so they go with it; a view still shown while
        // it fades out must not receive the columns of the next column view
        removeColumns(null);
        if (mContentView != null) {
            View columns = mContentView.findViewById(R.id.split_view);
            if (columns != null) {
                columns.setId(View.NO_ID);
            }
        }
        super.onDestroyView();
    }

    /**
     * Removes all columns (committing unless a transaction is given, which then holds the
     * removals).
     */
    private void removeColumns(FragmentTransaction ft) {
        FragmentManager fm = getFragmentManager();
        if (fm == null || mAdapter.getCount() == 0) {
            return;
        }
        FragmentTransaction removal = (ft != null) ? ft : fm.beginTransaction();
        for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
            removal.remove(mAdapter.getItem(i));
            mAdapter.removeItem(i);
        }
        if (ft == null) {
            commitFragmentSafely(removal);
        }
    }

    /**
     * Replaces the columns by one column per folder from the storage root down to the path. For
     * a file the last column lists its folder and opens the file's details.
     */
    private void showColumns(String path) {
        FragmentManager fm = getFragmentManager();
        if (path == null || fm == null) {
            return;
        }
        FragmentTransaction ft = fm.beginTransaction();
        removeColumns(ft);

        File target = FileUtils.getFile(path);
        File dir = target.isDirectory() ? target : target.getParentFile();
        String highlightedFile = target.isDirectory() ? null : target.getAbsolutePath();
        ArrayList<File> folders = new ArrayList<File>();
        for (File folder = dir; folder != null; folder = folder.getParentFile()) {
            folders.add(0, folder);
            if (FileUtils.isRootDirectory(folder.getParent())) {
                break;
            }
        }
        int last = folders.size() - 1;
        // the column holding the open item highlights it, the columns left of it grey theirs
        int highlightColumn = (highlightedFile != null) ? last : last - 1;
        for (int i = 0; i <= last; i++) {
            String highlighted = (i < last) ? folders.get(i + 1).getAbsolutePath() : highlightedFile;
            ColumnViewSingleFragment column = new ColumnViewSingleFragment(folders.get(i),
                    highlighted, i == last, i < highlightColumn);
            ft.add(R.id.split_view, column);
            mAdapter.addItem(column);
        }
        commitFragmentSafely(ft);
        scrollToLastColumn();
    }

    private void scrollToLastColumn() {
        if (mContentView == null) {
            return;
        }
        View columns = mContentView.findViewById(R.id.split_view);
        if (columns != null && columns.getParent() instanceof HorizontalScrollView) {
            final HorizontalScrollView scroller = (HorizontalScrollView) columns.getParent();
            // scrolls once the new column is laid out
            columns.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    scroller.post(new Runnable() {
                        @Override
                        public void run() {
                            scroller.fullScroll(View.FOCUS_RIGHT);
                        }
                    });
                }
            });
        }
    }

    public ColumnViewFrameAdapter getAdapter() {
        return mAdapter;
    }

    public ArrayList<FileOperationsFragment> getColList() {
        return mAdapter.getColumns();
    }

    public int getTotalColumns() {
        return mAdapter.getCount();
    }

    public void addToList(FileOperationsFragment column) {
        mAdapter.addItem(column);
        scrollToLastColumn();
    }

    public void removeFromList(int index) {
        mAdapter.removeItem(index);
    }

    /** The rightmost column: the current folder, or the details of a file. */
    public FileOperationsFragment getColumnFragment() {
        return mAdapter.getItem(mAdapter.getCount() - 1);
    }

    /**
     * The column left of the rightmost one, which holds the open (highlighted) item; null with a
     * single column.
     */
    public FileOperationsFragment getLeftMostFragment() {
        return mAdapter.getItem(mAdapter.getCount() - 2);
    }

    public void setSelectedColumn(int pos) {
        mSelectedColumn = pos;
    }

    public File getSearchModeTopDirectory() {
        return mSearchModeTopDirectory;
    }

    /**
     * The item whose details the last column shows, or null.
     */
    public IconifiedText isDetailInfoShowing() {
        FileOperationsFragment last = getColumnFragment();
        if (last instanceof DetailedInfoFragment) {
            return ((DetailedInfoFragment) last).getItem();
        }
        return null;
    }

    /**
     * Drops the rightmost column; the column left of it becomes the current one. False when only
     * the first column is left.
     */
    @Override
    public boolean upOneLevel() {
        int count = mAdapter.getCount();
        if (count <= 1) {
            return false;
        }
        FileOperationsFragment last = mAdapter.getItem(count - 1);
        if (!(last instanceof DetailedInfoFragment)) {
            File currDir = mMainActivity.getCurrDir();
            if (currDir != null && currDir.getParentFile() != null) {
                mMainActivity.setCurrDir(currDir.getParentFile());
            }
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.remove(last);
        mAdapter.removeItem(count - 1);
        commitFragmentSafely(ft);

        int pos = count - 2;
        FileOperationsFragment current = mAdapter.getItem(pos);
        if (current instanceof ColumnViewSingleFragment) {
            ColumnViewSingleFragment column = (ColumnViewSingleFragment) current;
            column.clearHighlight();
            column.setIsTop(true);
            column.setIsPreParentColumn(false);
            if (column.getAdapter() != null) {
                column.getAdapter().setIsTopColumnMode(true);
            }
        }
        // the open folder is highlighted again where it was greyed
        FileOperationsFragment parent = mAdapter.getItem(pos - 1);
        if (parent instanceof ColumnViewSingleFragment && mMainActivity.getCurrDir() != null) {
            ((ColumnViewSingleFragment) parent).setIsPreParentColumn(false);
            parent.updateHighlightedItem(mMainActivity.getCurrDir().getAbsolutePath());
        } else if (pos == 0) {
            Fragment left = getFragmentManager().findFragmentById(R.id.content1);
            if (left instanceof HomePageTwoPaneFragment) {
                ((HomePageTwoPaneFragment) left).highlightHomePageItem(true);
            }
        }
        mMainActivity.updateActionBarTitle();
        mMainActivity.invalidateOptionsMenu();
        return true;
    }

    /** The open item of the column left of the rightmost one. */
    @Override
    public IconifiedText getHighlightedItem() {
        FileOperationsFragment column = getLeftMostFragment();
        return (column != null) ? column.getHighlightedItem() : null;
    }

    @Override
    public void openSelectedItem(String path, IconifiedText item) {
        showColumns(path);
    }

    @Override
    public void refreshList(File directory) {
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            if (column instanceof ColumnViewSingleFragment) {
                column.refreshList(directory);
            }
        }
    }

    @Override
    public void switchView(int viewMode, boolean restoreFragments) {
        try {
            mMainActivity.setViewMode(viewMode);
        } catch (Exception e) {
            FileManagerApp.log("ColumnViewFrameFragment: failed to set view mode", true);
            return;
        }
        if (viewMode == 3) {
            File currDir = mMainActivity.getCurrDir();
            showColumns(currDir != null ? currDir.getAbsolutePath() : null);
        } else {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(getId(), RightFileBrowseFragment.newInstance());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        }
    }

    @Override
    public void setUpViewSorting(int sortMode) {
        super.setUpViewSorting(sortMode);
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            if (column instanceof ColumnViewSingleFragment) {
                column.setUpViewSorting(sortMode);
            }
        }
    }

    @Override
    public void handleUpdateNoItemsInfo() {
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            column.handleUpdateNoItemsInfo();
        }
    }

    @Override
    public boolean clearSelectedItems() {
        boolean cleared = false;
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            cleared |= column.clearSelectedItems();
        }
        return cleared;
    }

    @Override
    public void exitMultiSelect() {
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            if (column instanceof ColumnViewSingleFragment) {
                column.exitMultiSelect();
            }
        }
    }

    @Override
    public void removeBrowseTimer() {
        for (FileOperationsFragment column : mAdapter.getColumns()) {
            column.removeBrowseTimer();
        }
    }

    @Override
    public void handlePaste(ArrayList<String> files, String targetPath) {
        FileOperationsFragment column = getColumnFragment();
        if (column != null) {
            column.handlePaste(files, targetPath);
        }
    }

    @Override
    public void handleActionTransferFinished(Intent intent) {
        FileOperationsFragment column = getColumnFragment();
        if (column != null) {
            column.handleActionTransferFinished(intent);
        }
    }
}
