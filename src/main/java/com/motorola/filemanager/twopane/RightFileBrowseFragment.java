/*
 * Builds the right pane's file list from the shared file_browse layout. It keeps a list view and a
 * grid view and points mFileListView at whichever the view mode selects, moving one adapter
 * between them. initFileListView wires column-header sorting, item clicks and drag handling to
 * both views, then asks for the current directory; showDirectoryContents attaches the adapter and
 * toggles the empty message. switchView, upOneLevel and showDetailInfoFragment change what the
 * pane shows, replacing it with another fragment for the column view or for item details.
 */
package com.motorola.filemanager.twopane;

import android.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.SortingSetUpInterface;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;

/**
 * Right pane of the two-pane browser in list (view mode 1) or grid (view mode 2) view. It lists
 * the current directory with full details; view mode 3 hands the pane over to the column view.
 */
public class RightFileBrowseFragment extends PaneTwoBaseFileBrowseFragment {

    private AbsListView mListView;
    private AbsListView mGridView;
    private TextView mEmptyText;
    /**
     * Column header row; it is shown only with the list view, never with the grid.
     */
    private View mTitleView;

    public RightFileBrowseFragment() {
        super(R.layout.file_browse);
    }

    public static RightFileBrowseFragment newInstance() {
        return new RightFileBrowseFragment();
    }

    @Override
    protected void initFileListView() {
        if (mContentView == null) {
            return;
        }
        mListView = (AbsListView) mContentView.findViewById(R.id.file_list);
        mGridView = (AbsListView) mContentView.findViewById(R.id.file_grid);
        mEmptyText = (TextView) mContentView.findViewById(R.id.empty_msg_txt);
        mTitleView = mContentView.findViewById(R.id.title_file_list);
        // the list view's column header sorts by its column; a second tap flips the order
        final int[] sortModes = {300, 302, 303, 301};
        final SortingSetUpInterface[] sortIfaces = {mNameSortIface, mDateSortIface, mSizeSortIface, mTypeSortIface};
        int[] columns = {R.id.current_folder, R.id.current_date, R.id.current_size, R.id.current_type};
        for (int i = 0; i < columns.length; i++) {
            // Copied into a final local because the listener reads it after the loop has moved on.
            final int column = i;
            mTitleView.findViewById(columns[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (FileManagerApp.getSortMode() == sortModes[column]) {
                        sortIfaces[column].setDescending(!sortIfaces[column].isDescending());
                    }
                    setUpViewSorting(sortModes[column]);
                }
            });
        }
        // the breadcrumb and search heading of the shared layout belong to the left pane
        View currentPath = mContentView.findViewById(R.id.current_path);
        if (currentPath != null) {
            currentPath.setVisibility(View.GONE);
        }
        View searchHeading = mContentView.findViewById(R.id.heading_search);
        if (searchHeading != null) {
            searchHeading.setVisibility(View.GONE);
        }
        if (mEmptyText != null) {
            mEmptyText.setText(mMainActivity.getEmptyMsgID());
            mEmptyText.setVisibility(View.GONE);
        }

        // Both views get the same listeners, so a later switchView only has to swap visibility and
        // the adapter.
        mListView.setOnDragListener(this);
        mGridView.setOnDragListener(this);
        mListView.setOnItemClickListener(fileListListener);
        mListView.setOnItemLongClickListener(fileListLongClickListener);
        mGridView.setOnItemClickListener(fileListListener);
        mGridView.setOnItemLongClickListener(fileListLongClickListener);

        // Any view mode other than 2 falls back to the list view.
        if (mMainActivity.getViewMode() == 2) {
            mListView.setVisibility(View.GONE);
            mFileListView = mGridView;
        } else {
            mGridView.setVisibility(View.GONE);
            mFileListView = mListView;
        }
        mFileListView.setVisibility(View.VISIBLE);
        mTitleView.setVisibility(mFileListView == mListView ? View.VISIBLE : View.GONE);

        refreshList(mMainActivity.getCurrDir());
    }

    @Override
    protected void showDirectoryContents(DirectoryContents contents) {
        if (mMainActivity == null) {
            return;
        }
        super.showDirectoryContents(contents);
        // The adapter is set again after the base class has processed the contents; emptiness is
        // judged from mListDir and mListFile as they stand after that.
        mFileListView.setAdapter(mFileListAdapter);
        boolean empty = mListDir.isEmpty() && mListFile.isEmpty();
        if (mEmptyText != null) {
            mEmptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        mFileListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * 1 list, 2 grid; 3 replaces this pane by the column view (and the left pane by the home page).
     */
    @Override
    public void switchView(int viewMode, boolean restoreFragments) {
        try {
            // If the mode cannot be stored, nothing on screen changes.
            mMainActivity.setViewMode(viewMode);
        } catch (Exception e) {
            FileManagerApp.log("RightFileBrowseFragment: failed to set view mode", true);
            return;
        }
        if (viewMode == 3) {
            // the column view has the home page on its left, as openRequestFolder sets it up
            if (!(getFragmentManager().findFragmentById(R.id.content1) instanceof HomePageTwoPaneFragment)) {
                mMainActivity.setHomePage(true);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content1, new HomePageTwoPaneFragment(R.layout.main_browse_view, true));
                commitFragmentSafely(ft);
            }
            updateColumnFragment();
            return;
        }
        // Until initFileListView has run there are no views to swap.
        if (mListView == null || mGridView == null) {
            return;
        }
        mFileListView.setVisibility(View.GONE);
        if (viewMode == 2) {
            // The view being hidden loses the adapter, so only one view is bound to it at a time.
            mListView.setAdapter(null);
            mFileListView = mGridView;
        } else {
            mGridView.setAdapter(null);
            mFileListView = mListView;
        }
        mFileListView.setAdapter(mFileListAdapter);
        mTitleView.setVisibility(mFileListView == mListView ? View.VISIBLE : View.GONE);
        // Emptiness here comes from the adapter's count; the empty message is not touched by a
        // switch.
        boolean empty = mFileListAdapter == null || mFileListAdapter.getCount() == 0;
        mFileListView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Goes to the parent of the current directory; false at the top folder of a storage.
     */
    @Override
    public boolean upOneLevel() {
        File currDir = mMainActivity.getCurrDir();
        // Going up is allowed only while the parent path of the current directory is not a root
        // per FileUtils.isRootDirectory. A null current directory also ends here, returning false.
        if (currDir == null || FileUtils.isRootDirectory(currDir.getParent())) {
            // a remote share's top folder goes back to the device list, as in one pane
            if (currDir != null && currDir.getAbsolutePath().startsWith("/storage/rfs")) {
                mMainActivity.backToRemoteDeviceList();
                // Returning true tells the caller that Back was handled.
                return true;
            }
            return false;
        }
        File parent = currDir.getParentFile();
        mMainActivity.setCurrDir(parent);
        refreshList(parent);
        mMainActivity.updateActionBarTitle();
        mMainActivity.invalidateOptionsMenu();
        return true;
    }

    @Override
    public void blankScreen() {
        if (mFileListView != null) {
            // INVISIBLE rather than GONE keeps the list's space in the layout while the pane is
            // blanked.
            mFileListView.setVisibility(View.INVISIBLE);
        }
        if (mEmptyText != null) {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    @Override
    public void showScreen() {
        // The empty message hidden by blankScreen is not brought back here.
        if (mFileListView != null) {
            mFileListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the item's details in this pane; Back returns to the list.
     */
    @Override
    protected void showDetailInfoFragment(IconifiedText item) {
        if (item == null) {
            return;
        }
        // The detail fragment is one instance obtained from LeftFileBrowseFragment. When it is
        // already visible, only its item and content are refreshed, without a new transaction.
        DetailedInfoFragment detail = LeftFileBrowseFragment.getDetailedInfoFragment();
        detail.setItem(item);
        if (!detail.isVisible()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(getId(), detail);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // On the back stack so Back pops the details and restores this list pane.
            ft.addToBackStack(null);
            commitFragmentSafely(ft);
        } else {
            detail.showContent();
        }
    }
}
