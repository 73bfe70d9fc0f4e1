/*
 * Runs the left column of the two-pane file manager. It shows an expandable list with three
 * groups: devices, shortcuts and recent files. Clicks, handler messages, drag hovers and drops on
 * that list decide what the other pane shows. Device and shortcut handlers move one highlight,
 * kept in mCurrHighlightedItem, and then refresh or replace the fragment in R.id.content2 through
 * updateRightFragment or updateRightColumnFragment. During a drag, getItemDragOrDrop turns a y
 * coordinate into a flat list position using the row height measured in onDragStarted, and that
 * position is mapped back onto a group and child. If initHomePage runs before onCreateView has
 * found the list view, the adapter is built but never attached to a list.
 */
package com.motorola.filemanager.twopane;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.os.Bundle;
import android.os.Message;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.HomePageBaseFragment;
import com.motorola.filemanager.ui.ExpandableHomeListAdapter;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists the devices, shortcuts and recent files.
 * It's used in dual pane mode as the left column.
 */
public class HomePageTwoPaneFragment extends HomePageBaseFragment {
    /**
     * Prefix for every log line this fragment writes.
     */
    private static final String TAG = "HomePageTwoPaneFragment: ";

    /**
     * Static, so every instance shares one list. initHomePage clears it and adds the three group
     * header rows in group order 0, 1, 2 before building the adapter on it.
     */
    private static List<IconifiedText> mHomePageHeaderItems = new ArrayList<IconifiedText>();

    /**
     * Built in initHomePage. Several paths use it without a null check (setHighlightHomePageItem,
     * handleDeviceSelection, message 523), so they expect initHomePage to have run.
     */
    protected ExpandableHomeListAdapter mHomePageAdapter = null;
    /**
     * Found in onCreateView from R.id.expandList. It stays null when there is no container or no
     * content view.
     */
    protected ExpandableListView mExpandableListView = null;

    /**
     * If we are on the home screen or REMOTE fragments are on the left side
     * we need to put highlights around one of the "Devices" items.
     * mCurrHighlightedItem is a reference to that item.
     */
    private IconifiedText mCurrHighlightedItem = null;
    /**
     * Highlight held before the last device selection, so handleDeviceSelection can put it back
     * when the selected item's storage mode is 4 or 5.
     */
    private IconifiedText mPrevHighlightedItem = null;

    /**
     * Uses the expandable home-list layout and passes true as the base fragment's isBack flag.
     */
    public HomePageTwoPaneFragment() {
        super(R.layout.homepage_expandlist, true);
    }

    /**
     * Lets callers choose another layout and isBack value.
     */
    public HomePageTwoPaneFragment(int fragmentLayoutID, boolean isBack) {
        super(fragmentLayoutID, isBack);
    }

    /**
     * The view that will hold our content
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has no UI, and null is returned before any view setup.
        // If container is null we don't need to do anything.
        if (container == null)
            return null;

        // mContentView is read only after the base call. If it is still null, no list view is
        // looked up and null is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        if (mContentView != null) {
            mExpandableListView = (ExpandableListView) mContentView.findViewById(R.id.expandList);
            if (getActivity() != null) {
                // Rebuilds the activity's options menu once the list pane has a view.
                getActivity().invalidateOptionsMenu();
            }
        }
        return mContentView;
    }

    @Override
    protected void handleMessage(Message message) {
        // Three message codes are handled here; any other code goes to the base class.
        switch (message.what) {
            // Posted by handleOpenShortcutSelection after queuing a new RightFileBrowseFragment.
            // By the time it runs, R.id.content2 is checked again, then the current directory opens
            // on the right and its parent on the left.
            case 103:
                Fragment f = getFragmentManager().findFragmentById(R.id.content2);
                if (f instanceof RightFileBrowseFragment) {
                    BaseFileManagerFragment det = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
                    File file = mMainActivity.getCurrDir();
                    // A null current directory skips both opens.
                    if (file != null) {
                        det.openSelectedItem(file.getAbsolutePath(), null);
                        openSelectedItem(file.getParent(), null);
                    }
                }
                break;
            // Message 522 carries the item in obj, its child position in arg1 and its flat list
            // position in arg2. The item also becomes the drop target. With S static items,
            // positions below S go to handleDeviceSelection, positions S+1 through S+shortcuts+1
            // go to handleShortcutSelection, and position S matches neither; for S = 3, positions
            // 0 to 2 pick devices and 3 selects nothing.
            case 522:
                IconifiedText selectedItem = (IconifiedText) message.obj;

                int position = message.arg1;
                int adapterPosition = message.arg2;

                mDropTargetView = selectedItem;
                mDropTargetPath = mDropTargetView.getPathInfo();

                if (mHomePageAdapter != null) {
                    if (adapterPosition < mHomePageStaticItems.size()) {
                        handleDeviceSelection(selectedItem, position);
                    } else if ((adapterPosition > mHomePageStaticItems.size())
                            && (adapterPosition <= mHomePageStaticItems.size()
                            + mShortcutItems.size() + 1)) {
                        handleShortcutSelection(selectedItem, position);
                    }
                }
                break;
            // Message 523 toggles the shortcut flag of one child; getChild receives arg2 as the
            // group and arg1 as the child. Removing a shortcut refreshes the right pane and the
            // recent files; adding one notifies the adapter so the row redraws, then refreshes the
            // right pane.
            case 523:
                IconifiedText shortcutFile = mHomePageAdapter.getChild(message.arg2, message.arg1);
                if (shortcutFile != null) {
                    if (shortcutFile.isShortcut()) {
                        // The item's flag changes only when the delete or add call reports
                        // success, so a failure leaves the row as it was.
                        boolean result = deleteShortcut(shortcutFile.getPathInfo());
                        if (result) {
                            shortcutFile.setIsShortcut(false);
                            updateRightFragment();
                            updateRecentFiles();
                        }
                    } else {
                        boolean result = addShortcut(new File(shortcutFile.getPathInfo()));
                        if (result) {
                            shortcutFile.setIsShortcut(true);
                            mHomePageAdapter.notifyDataSetChanged();
                            updateRightFragment();
                        }
                    }
                }
                break;
            default:
                super.handleMessage(message);
        }

    }

    /**
     * Finds the home-list row that matches path and highlights it. On the local page, a device row
     * matches when its path equals path. On the remote page, or for any path under /mnt/rfs, the
     * remote-files row matches when the path differs from its own. If no device matches, the
     * shortcuts group is searched and group 1 is set on a match. If nothing matches, mCurPosition
     * keeps its old value, so the row at that old index in group 0 is highlighted.
     */
    private void setHighlightHomePageItem(String path) {

        if (path == null)
            return;

        // Group 0 is assumed until a shortcut match switches to group 1; getHomePageGroupId is
        // read back below to pick the child.
        mMainActivity.setHomePageGroupId(0);

        // Clear current highlighted list item
        if (mCurrHighlightedItem == null) {
            // With no tracked item, for example right after updateHighlightedHomePageItem cleared
            // it, only the first highlighted static row is cleared.
            for (IconifiedText item : mHomePageStaticItems) {
                if (item.isHighlighted()) {
                    mHomePageAdapter.clearCurrentHighlightedItem(item);
                    break;
                }
            }
        } else {
            mHomePageAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
        }

        int count = 0;

        // count is the index of the row being checked. It ends equal to the list size only when
        // the loop finished without a match.
        for (IconifiedText item : mHomePageStaticItems) {
            // if path is top-level of a storage device.
            if (path.equals(item.getPathInfo())) {
                // if we are in the local filesystem.
                if (!mMainActivity.isRemoteDevicePage()) {
                    mCurPosition = count;
                    break;
                }
            } else {
                // if we are in remote fs.
                if ((mMainActivity.isRemoteDevicePage() || path.startsWith("/mnt/rfs"))
                        && item.getText().equals(getResources().getString(R.string.remote_files))) {
                    mCurPosition = count;
                    break;
                }
            }
            count++;
        }

        // Note: We assume the path is within the shortcut.
        if (count == mHomePageStaticItems.size()) {
            // count is reused as the index within the shortcut group.
            count = 0;
            for (IconifiedText shortcutItem : mShortcutItems) {
                if (path.equals(shortcutItem.getPathInfo())) {
                    mCurPosition = count;
                    mMainActivity.setHomePageGroupId(1);
                    FileManagerApp.log(TAG + "setHighlightHomePageItem Shortcuts mCurPosition=" + mCurPosition, false);
                    break;
                }
                count++;
            }

        }

        // Read after both searches so that a switch to group 1 is honored.
        mCurrHighlightedItem = mHomePageAdapter.getChild(mMainActivity.getHomePageGroupId(), mCurPosition);

        // Disable the highlighted.
        if (mMainActivity.getViewMode() == 3) {
            // In view mode 3, a local directory whose parent is not a root directory keeps its row
            // tracked but drawn unhighlighted. The return skips the highlight below.
            File currDir = mMainActivity.getCurrDir();
            if (!mMainActivity.isRemoteDevicePage() && (currDir != null)
                    && !FileUtils.isRootDirectory(currDir.getParent())) {
                highlightHomePageItem(false);
                return;
            }
        }

        highlightHomePageItem(true);

    }

    // Highlights the home page item based on the current directory.
    private void setHighlightHomePageItem() {

        // With no current directory nothing happens and the existing highlight stays.
        File currDir = mMainActivity.getCurrDir();
        if (currDir != null) {
            setHighlightHomePageItem(currDir.getAbsolutePath());
        }
    }

    /**
     * Turns the highlight on or off for whichever row mCurrHighlightedItem holds; it does nothing
     * while the adapter is null.
     */
    public void highlightHomePageItem(boolean isLight) {
        if (mHomePageAdapter != null) {
            mHomePageAdapter.setHighlightedItem(mCurrHighlightedItem, isLight);
        }
    }

    /**
     * After a copy or move of the highlighted shortcut, its row is shown selected (checked)
     * instead of highlighted.
     */
    public void selectHighlightItemInFavorites() {
        // All four checks must pass: a row is tracked, it belongs to the shortcut group, its path
        // is among the activity's selected files, and the adapter exists.
        if (mCurrHighlightedItem != null && mShortcutItems.contains(mCurrHighlightedItem)
                && mMainActivity.isSelectedFile(mCurrHighlightedItem.getPathInfo())
                && mHomePageAdapter != null) {
            // Highlight and grey are turned off so that only the checked flag remains set on the
            // row.
            mCurrHighlightedItem.setHighlighted(false);
            mCurrHighlightedItem.setGreyed(false);
            mCurrHighlightedItem.setChecked(true);
            mHomePageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops the tracked highlight, then highlights again from the path that
     * FileManagerApp.getRootStoragePath returns for the current directory. onResume and
     * refreshList pass the directory's full path instead.
     */
    public void updateHighlightedHomePageItem() {
        if (mCurrHighlightedItem != null) {
            // The flags are reset on the item itself and the adapter is notified, because clearing
            // the reference alone would leave the item's flags set.
            mCurrHighlightedItem.setHighlighted(false);
            mCurrHighlightedItem.setGreyed(false);
            mCurrHighlightedItem = null;
            mHomePageAdapter.notifyDataSetChanged();
        }

        final File curPath = mMainActivity.getCurrDir();

        if (curPath != null) {
            final String path = FileManagerApp.getRootStoragePath(curPath.getAbsolutePath());
            setHighlightHomePageItem(path);
        }

    }

    @Override
    public void initHomePageView() {
        // mContext is set on every call because initHomePage builds the header rows with it.
        mContext = getActivity();
        // Only on a fresh start is browsing reset to the first available storage: volume 0 if
        // internal memory is available, else volume 1 if an SD card is, else the current directory
        // becomes null. mCurPosition goes back to the first device, the right pane is refreshed
        // and any tracked highlight is cleared.
        if (!mIsBack) {
            File curdir = null;
            if (mFileManagerApp.getIntMemoryAvail()) {
                curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(0, -1));
            } else if (mFileManagerApp.getSDCardAvail()) {
                curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(1, -1));
            } else {
                FileManagerApp.log(TAG + "no internal memory or SD card memory", true);
            }
            mMainActivity.setCurrDir(curdir);
            mCurPosition = 0;
            updateRightFragment();
            if (mCurrHighlightedItem != null) {
                mCurrHighlightedItem.setHighlighted(false);
                mCurrHighlightedItem.setGreyed(false);
                mCurrHighlightedItem = null;
                mHomePageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void initHomePage() {
        // Rebuilds the whole list after the base call: it recreates the three shared headers and a
        // new adapter, then feeds the adapter its children group by group.
        super.initHomePage();
        mHomePageHeaderItems.clear();
        // Each header row is built with the same 8 and 0 arguments and an empty path; only the
        // title differs.
        mHomePageHeaderItems.add(IconifiedText.buildHomePageItems(mContext, 8, 0, FileUtils
                .fragGetString(R.string.devices, mContext), ""));

        mHomePageHeaderItems.add(IconifiedText.buildHomePageItems(mContext, 8, 0, FileUtils
                .fragGetString(R.string.shortcuts, mContext), ""));

        mHomePageHeaderItems.add(IconifiedText.buildHomePageItems(mContext, 8, 0, FileUtils
                .fragGetString(R.string.recentfile, mContext), ""));

        // The adapter receives mCurrentHandler, the same handler that message 103 is sent to.
        mHomePageAdapter = new ExpandableHomeListAdapter(getActivity(), mHomePageHeaderItems, mCurrentHandler);
        if (mHomePageAdapter != null) {
            // The group indices passed here (2 recent, 1 shortcuts, 0 devices) must match the
            // header order above and the group checks in handleMessage, childListListener and the
            // drag code.
            mHomePageAdapter.setChildItems(mRecentFileItems, 2);
            mHomePageAdapter.setChildItems(mShortcutItems, 1);
            mHomePageAdapter.setChildItems(mHomePageStaticItems, 0);
            try {
                if (mExpandableListView != null) {
                    // The list stays invisible while the adapter is attached and all three groups
                    // are expanded, and is shown only in its final state.
                    mExpandableListView.setVisibility(View.INVISIBLE);
                    mExpandableListView.setAdapter(mHomePageAdapter);
                    mExpandableListView.setOnChildClickListener(childListListener);
                    mExpandableListView.expandGroup(0);
                    mExpandableListView.expandGroup(1);
                    mExpandableListView.expandGroup(2);
                    mHomePageAdapter.notifyDataSetChanged();
                    mExpandableListView.setVisibility(View.VISIBLE);
                } else {
                    mHomePageAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Errors while wiring the list are only printed; the adapter is still notified.
                e.printStackTrace();
                mHomePageAdapter.notifyDataSetChanged();
            }
        }

    }

    // set different adapter in different Fragments
    @Override
    protected void adapterNotifyDataSetChanged() {
        // Lets base-class code refresh this subclass's adapter. It does nothing before
        // initHomePage.
        if (mHomePageAdapter != null) {
            mHomePageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the highlight from the current directory each time the fragment resumes.
        setHighlightHomePageItem();
    }

    @Override
    protected boolean processDrop(DragEvent event) {
        // Handles a drop on a device row. The activity's pending paste files are pasted into the
        // current directory, not the drop target, through the fragment in R.id.content2.
        // Afterwards paste mode goes back to 350 and the pending files are cleared.
        boolean result = false;
        try {
            final ClipData clipData = event.getClipData();

            if ((clipData != null) && (clipData.getItemCount() > 0)) {
                final ClipData.Item item = clipData.getItemAt(0);
                final String srcData = (String) item.getText();
                if (srcData != null) {

                    BaseFileManagerFragment det = (BaseFileManagerFragment) getFragmentManager().
                            findFragmentById(R.id.content2);

                    if (det != null) {
                        // The clip text must parse as an integer storage mode. A match with the
                        // activity's mode selects paste mode 351, anything else 352. Non-numeric
                        // text throws NumberFormatException; the catch prints it and false is
                        // returned.
                        if (mMainActivity.getStorageMediumMode() == Integer.parseInt(srcData)) {
                            mMainActivity.setPasteMode(351);
                        } else {
                            mMainActivity.setPasteMode(352);
                        }
                        det.handlePaste(mMainActivity.getPasteFiles(), mMainActivity.getCurrDir().getPath());
                        // Reset after handlePaste so a later drop doesn't reuse this mode or file
                        // list.
                        mMainActivity.setPasteMode(350);
                        mMainActivity.setPasteFiles(null);
                    }
                    // Returns true whenever the clip text is present, even if R.id.content2 holds no
                    // fragment and nothing was pasted.
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void handleDeviceSelection(IconifiedText selectedItem, int position) {
        // The old highlight is cleared and saved in mPrevHighlightedItem before the new item takes
        // over, so modes 4 and 5 can restore it.
        mHomePageAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
        mPrevHighlightedItem = mCurrHighlightedItem;
        mHomePageAdapter.setHighlightedItem(selectedItem, true);
        mCurrHighlightedItem = selectedItem;
        // Read before the base call and left at 0 for a null item, so a null selection takes the
        // 0–2 branch: local page and right-pane refresh.
        int storageMode = 0;
        if (selectedItem != null) {
            storageMode = selectedItem.getStorageMode();
        }
        super.handleDeviceSelection(selectedItem, position);

        switch (storageMode) {
            case 0:
            case 1:
            case 2:
                mMainActivity.setRemoteDevicePage(false);
                updateRightFragment();
                break;
            // restore the previous highlight for these items
            case 4:
                mHomePageAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
                mHomePageAdapter.setHighlightedItem(mPrevHighlightedItem, true);
                mCurrHighlightedItem = mPrevHighlightedItem;
                break;
            case 5:
                mHomePageAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);
                mHomePageAdapter.setHighlightedItem(mPrevHighlightedItem, true);
                mCurrHighlightedItem = mPrevHighlightedItem;
                break;
            default:
            break;
        }
    }

    @Override
    protected void openRemoteDeviceListFragment() {
        // After the base call, a new RemoteDevicesTwoPaneFragment replaces R.id.content2.
        // updateRightFragment and updateRightColumnFragment later detect this type and swap it
        // out.
        super.openRemoteDeviceListFragment();

        final RemoteDevicesTwoPaneFragment df = new RemoteDevicesTwoPaneFragment();
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content2, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(ft);
    }

    @Override
    protected void handleShortcutSelection(IconifiedText selectedItem, int position) {
        // if the selected item is a folder there should be only one highlighted list item
        if (selectedItem != null) {
            if (selectedItem.isDirectory()) {
                mHomePageAdapter.clearCurrentHighlightedItem(mCurrHighlightedItem);

                if (mMainActivity.getViewMode() == 3) {
                    mHomePageAdapter.setHighlightedItem(selectedItem, false);
                } else {
                    mHomePageAdapter.setHighlightedItem(selectedItem, true);
                }
                mCurrHighlightedItem = selectedItem;
            }

            super.handleShortcutSelection(selectedItem, position);
        }
    }

    @Override
    protected void handleOpenShortcutSelection(File sf, String path, Boolean isZip) {
        // If R.id.content2 already holds a RightFileBrowseFragment, path opens on the right and
        // the shortcut's parent on the left immediately. Otherwise the back stack is emptied
        // first. View mode 3 then rebuilds the column view, and other modes add a new
        // RightFileBrowseFragment and post message 103. That message opens the activity's current
        // directory, not path, on a later handler pass.
        Fragment f = getFragmentManager().findFragmentById(R.id.content2);
        if (!(f != null && f instanceof RightFileBrowseFragment)) {
            // clear current fragments from backstack
            FragmentManager fm = getFragmentManager();
            // count is read once before popping, so each entry present at the start is popped
            // once; popBackStackImmediate pops synchronously.
            for (int entry = 0, count = fm.getBackStackEntryCount(); entry < count; entry++) {
                fm.popBackStackImmediate();
            }

            if (mMainActivity.getViewMode() == 3) {
                updateRightColumnFragment();
            } else {
                final RightFileBrowseFragment det = RightFileBrowseFragment.newInstance();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content2, det);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                commitFragmentSafely(ft);
                // ask the handler to open the current directory in the new right file browser
                Message msg = Message.obtain();
                // With no handler the message is never sent, and the new browser gets no follow-up
                // open.
                if (msg != null && mCurrentHandler != null) {
                    msg.what = 103;
                    mCurrentHandler.sendMessage(msg);
                }
            }
        } else {
            if (sf.isDirectory()) {
                // Only directory targets end action mode; opening a file keeps it.
                mMainActivity.clearActionMode();
            }
            ((BaseFileManagerFragment) f).openSelectedItem(path, null);
            // The left column then shows the shortcut's parent folder, unless view mode 3 makes
            // openSelectedItem return early.
            openSelectedItem(sf.getParent(), null);
        }
    }

    public void updateColumnFragment() {
        // Always replaces R.id.content2 with a new column view, using the open transition rather
        // than the fade used elsewhere.
        final ColumnViewFrameFragment df = new ColumnViewFrameFragment();
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content2, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentSafely(ft);
    }

    @Override
    public void openSelectedItem(String sPath, IconifiedText selectedItem) {
        // In view mode 3 the left column is left unchanged. Otherwise R.id.content1 gets a
        // LeftFileBrowseFragment for sPath.
        if (mMainActivity.getViewMode() == 3) {
            return;
        }
        final LeftFileBrowseFragment df = new LeftFileBrowseFragment(
                R.layout.list_content_panel_left, FileUtils.getFile(sPath), null);
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content1, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(ft);
    }

    public void updateRightColumnFragment() {

        // Right-pane refresh for column view. An existing fragment other than the remote devices
        // one just opens the current directory. The remote devices fragment, or an empty slot, is
        // replaced by a new ColumnViewFrameFragment.
        BaseFileManagerFragment det = null;
        try {
            det = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
        } catch (Exception e) {
            // A ClassCastException from a fragment of another type lands here and leaves det null,
            // so the slot is replaced in the else branch below.
            FileManagerApp.log(TAG + "Could not cast fragment to BaseFileManagerFragment", true);
        }
        if (det != null) {
            // Action mode is kept while the activity reports drag mode.
            if (!((MainFileManagerActivity) getActivity()).getIsDragMode()) {
                mMainActivity.clearActionMode();
            }
            // If we switched from REMOTE display mode,
            // then the fragment will have to be replaced.
            if (!(det instanceof RemoteDevicesTwoPaneFragment))
                det.openSelectedItem(mMainActivity.getCurrDir().getPath(), null);
            else { // REMOTE fragment exists; replace it with a new column view fragment
                final ColumnViewFrameFragment df = new ColumnViewFrameFragment();
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content2, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                commitFragmentSafely(ft);
            }
        } else {
            final ColumnViewFrameFragment df = new ColumnViewFrameFragment();
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.content2, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        }
    }

    public void updateRightFragment() {
        // In view mode 3, updateRightColumnFragment does the work and the activity's home, remote
        // and title state is left untouched. Other modes refresh or replace the
        // RightFileBrowseFragment, then mark the activity as on the home page and not remote, and
        // update the title.
        if (mMainActivity == null) {
            FileManagerApp.log(TAG + "Activity null, cannot update Right Fragment", true);
            return;
        }
        // Mode 3 uses the column view in R.id.content2, other modes use RightFileBrowseFragment.
        if (mMainActivity.getViewMode() == 3) {
            updateRightColumnFragment();
        } else {

            BaseFileManagerFragment det = null;

            try {
                det = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
            } catch (Exception e) {
                FileManagerApp.log(TAG + "Could not cast fragment to BaseFileManagerFragment", true);
            }
            if (det != null) {
                // If we switched from REMOTE display mode,
                // then the fragment will have to be replaced.
                if (!(det instanceof RemoteDevicesTwoPaneFragment)) {
                    // Unlike the column path, action mode is ended here even during a drag.
                    mMainActivity.clearActionMode();
                    det.openSelectedItem(mMainActivity.getCurrDir().getPath(), null);
                } else {
                    // REMOTE fragment exists; replace it with a new rightbrowse fragment
                    final RightFileBrowseFragment df = RightFileBrowseFragment.newInstance();
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.content2, df);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    commitFragmentSafely(ft);
                }
            } else {
                final RightFileBrowseFragment df = RightFileBrowseFragment.newInstance();
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.content2, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                commitFragmentSafely(ft);
            }
            mMainActivity.setHomePage(true);
            mMainActivity.setRemoteDevicePage(false);
            mMainActivity.updateActionBarTitle();
            // Search is hidden only while paste mode is 350, the value that processDrop and onDrop
            // restore after a paste.
            if (mMainActivity.getPasteMode() == 350 && mContext != null)
                ((MainFileManagerActivity) mContext).hideSearchWidget();
        }
    }

    @Override
    protected boolean onDragStarted(DragEvent event) {

        // Measures the first visible row's height only while mDragItemHeight is still negative, so
        // it is taken once; getItemDragOrDrop divides by it. The drag is always accepted.
        if (mExpandableListView != null) {
            int itemCount = mExpandableListView.getChildCount();
            // get the Drag Item Height
            if ((itemCount > 0) && (mDragItemHeight < 0) && (mExpandableListView.getChildAt(0) != null)) {
                mDragItemHeight = mExpandableListView.getChildAt(0).getHeight();
            }
        }

        return true;
    }

    @Override
    public boolean onDrop(DragEvent event) {

        // DragEvent.getY is relative to this view; the cast drops the fraction.
        final int rawTouchY = (int) event.getY();
        final int targetAdapterPosition = getItemDragOrDrop(rawTouchY);
        // Positions up to the static size, including the devices header and the -1 returned for an
        // unmeasurable list, go to processDrop. Positions in the shortcut range turn the dragged
        // files into shortcuts. The drop is reported as handled in every case.
        if (targetAdapterPosition <= mHomePageStaticItems.size()) {
            processDrop(event);
        } else if (targetAdapterPosition > mHomePageStaticItems.size()
                && targetAdapterPosition <= mHomePageStaticItems.size() + mShortcutItems.size() + 1) {

            BaseFileManagerFragment det = (BaseFileManagerFragment) getFragmentManager().
                    findFragmentById(R.id.content2);

            if (det != null) {
                ArrayList<String> draggedFiles = mMainActivity.getPasteFiles();
                // Each file is added through the right pane's fragment. The loop stops at the
                // first path under /mnt/rfs and shows the error dialog, sized by the total number
                // of dragged files. Files before that path stay added.
                for (int i = 0; i < draggedFiles.size(); i++) {
                    File draggedFile = new File(draggedFiles.get(i));
                    if ((draggedFile != null) && (draggedFile.getAbsolutePath() != null) &&
                            draggedFile.getAbsolutePath().startsWith("/mnt/rfs")) {
                        createShortCutErrorDialog(draggedFiles.size());
                        break;
                    }
                    det.addShortcut(draggedFile);
                }
                // Reset even when the loop stopped early, and the activity is told that the drop
                // succeeded.
                mMainActivity.setPasteMode(350);
                mMainActivity.setPasteFiles(null);
                ((MainFileManagerActivity) getActivity()).setIsDropSuccess(true);
            }
        }
        return true;
    }

    private int getItemDragOrDrop(int rawTouchY) {
        // Converts y to a flat list position: subtract the first child's top, divide by the row
        // height from onDragStarted, then add the first visible position. With top -10, height 50
        // and y 140, (140+10)/50 = 3 rows; with first visible position 2 the result is 5. Returns
        // -1 when the list is missing, has at most one row or has no first child. Rows are assumed
        // to share one height.
        int position = -1;
        int targetAdapterPosition;

        if ((mExpandableListView != null) && (mExpandableListView.getCount() > 1)
                && (mExpandableListView.getChildAt(0) != null)) {

            final int offset = mExpandableListView.getChildAt(0).getTop();
            final int targetScreenPosition = (rawTouchY - offset) / mDragItemHeight;
            final int firstVisibleItem = mExpandableListView.getFirstVisiblePosition();
            targetAdapterPosition = firstVisibleItem + targetScreenPosition;
            position = targetAdapterPosition;
            // Logs the previous drop-target position next to the new one.
            FileManagerApp.log(TAG + "DROP TARGET " + mDropTargetAdapterPosition
                    + " -> " + targetAdapterPosition, false);
        }

        return position;

    }

    @Override
    public void onDragLocation(DragEvent event) {
        // Tracks the drop target under the pointer. A null child means the pointer is over a
        // header or outside a group, so the drag is treated as exited. Otherwise the target is
        // recorded and hover is sent unless it is the current directory or, for device rows, the
        // storage medium mode is 3.
        super.onDragLocation(event);
        final int rawTouchY = (int) event.getY();
        final int targetAdapterPosition = getItemDragOrDrop(rawTouchY);

        try {
            IconifiedText newActTarget;
            if (targetAdapterPosition <= mHomePageStaticItems.size()) {
                // Flat position 0 is the devices header, so device child i sits at position i+1;
                // position 1 gives child 0.
                newActTarget = mHomePageAdapter.getChild(0, targetAdapterPosition - 1);
                if (newActTarget == null) {
                    FileManagerApp.log(TAG + "DRAG EXITED", false);
                    onDragExited();
                    return;
                }
                // Device targets store the flat position, while shortcut targets below store the
                // position relative to the shortcut group.
                mDropTargetAdapterPosition = targetAdapterPosition;
                mDropTargetView = newActTarget;
                mDropTargetPath = mDropTargetView.getPathInfo();
                if (newActTarget != null) {
                    File dir = new File(newActTarget.getPathInfo());
                    File curr = mMainActivity.getCurrDir();
                    if ((mMainActivity.getStorageMediumMode() != 3) && !dir.equals(curr)) {
                        sendHovertoTarget(newActTarget, targetAdapterPosition);
                    }
                }
            } else if ((targetAdapterPosition > mHomePageStaticItems.size() + 1)
                    && (targetAdapterPosition <= mHomePageStaticItems.size() + mShortcutItems.size() + 1)) {

                // position relative to the shortcut group
                final int shortcutPosition = targetAdapterPosition - mHomePageStaticItems.size();
                // Subtracting 2 skips both group headers. With S = 3, flat position 5 gives
                // shortcutPosition = 2 and child 0, the first shortcut.
                newActTarget = mHomePageAdapter.getChild(1, shortcutPosition - 2);
                if (newActTarget == null) {
                    FileManagerApp.log(TAG + " DRAG EXITED", false);
                    onDragExited();
                    return;
                }
                mDropTargetAdapterPosition = shortcutPosition;
                mDropTargetView = newActTarget;
                mDropTargetPath = mDropTargetView.getPathInfo();

                File dir = new File(newActTarget.getPathInfo());
                File curr = mMainActivity.getCurrDir();
                if (newActTarget != null) {
                    if (!dir.equals(curr)) {
                        sendHovertoTarget(newActTarget, targetAdapterPosition);
                    }
                }

            }
            // Runs after either branch, and when neither matched, so the list can scroll under the
            // pointer; an early return for a null child skips it.
            dragUnderScroll(mExpandableListView, rawTouchY);
        } catch (Exception e) {
            // Any failure during tracking, such as a null adapter, is printed and the drag
            // continues.
            e.printStackTrace();
        }
    }

    protected void createShortCutErrorDialog(int count) {
        // count both picks the plural form and fills the message's format argument; the activity
        // shows the dialog.
        final AlertDialog dialog = new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(mContext.getResources()
                        .getQuantityString(R.plurals.favorite_error, count, count))
                .setNeutralButton(android.R.string.ok, null).create();

        if ((mMainActivity != null) && (dialog != null)) {
            mMainActivity.showDialog(dialog);
        }
    }

    @Override
    public void refreshList(File aDirectory) {
        // After the base refresh, the highlight is recomputed from the current directory's full
        // path.
        super.refreshList(aDirectory);
        setHighlightHomePageItem();
    }

    /**
     * Listener for expandable ExpandableListView
     */
    ExpandableListView.OnChildClickListener childListListener = new ExpandableListView.OnChildClickListener() {
        // Routes a click by group index: 0 devices, 1 shortcuts, 2 recent files, matching the
        // order in initHomePage. Once the adapter exists, the click is consumed for any group;
        // before that, false lets the list handle it.
        @Override
        public boolean onChildClick(ExpandableListView parent, View v,
                                    int groupPosition, int childPosition, long id) {

            if (mHomePageAdapter == null)
                return false;

            IconifiedText selectedItem = mHomePageAdapter.getChild(groupPosition, childPosition);

            if (groupPosition == 0) {
                handleDeviceSelection(selectedItem, childPosition);
            } else if (groupPosition == 1) {
                handleShortcutSelection(selectedItem, childPosition);
            } else if (groupPosition == 2) {
                handleRecentfileSelection(selectedItem, childPosition);
            }
            return true;
        }
    };

}
