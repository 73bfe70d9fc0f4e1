/*
 * Shows one of three home page lists (devices, shortcuts, recent files) in a single pane and
 * routes taps on them. The activity's home page group id picks which item list the shared adapter
 * holds. initHomePage binds the adapter and the click listener to the list view found in
 * onCreateView, so onCreateView must run first. Device and shortcut opens replace the R.id.map
 * fragment with a browse fragment, and a zip shortcut is then passed to that fragment through a
 * handler message that handleMessage forwards. upOneLevel steps back to group 0 or finishes the
 * activity.
 */
package com.motorola.filemanager.onepane;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.HomePageBaseFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;

import java.io.File;

/**
 * This class is meant to display the devices, shortcuts and recent files of the home page
 */
public class HomePageOnePaneFragment extends HomePageBaseFragment {

    protected IconifiedTextListAdapter mHomePageAdapter = null;

    protected AbsListView mHomePageListView = null;

    /**
     * Group id to show on the next initHomePageView call; -1 means none. It is applied once and
     * then reset to -1, so later re-initialisations keep whatever group the user has moved to.
     */
    private int mSpecifiedView = -1;

    /**
     * Constructor.<br>
     */
    public HomePageOnePaneFragment() {
        super(2130903063, true);
    }

    /**
     * Constructor.<br>
     * 
     * @param fragmentLayoutID
     *            fragment layout id
     * @param isBack
     *            is back
     */
    public HomePageOnePaneFragment(int fragmentLayoutID, boolean isBack) {
        super(fragmentLayoutID, isBack);
    }

    /**
     * Constructor.<br>
     * 
     * @param fragmentLayoutID
     *            fragment layout id
     * @param isBack
     *            is back
     * @param specifiedView
     *            specified group view
     */
    public HomePageOnePaneFragment(int fragmentLayoutID, boolean isBack, int specifiedView) {
        super(fragmentLayoutID, isBack);
        // Only stored here; it takes effect when initHomePageView runs.
        this.mSpecifiedView = specifiedView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container no view is built and mHomePageListView stays null, which is why
        // initHomePage checks it before binding.
        if (container == null) {
            return null;
        }
        super.onCreateView(inflater, container, savedInstanceState);
        // mContentView is read after the super call, which is expected to have inflated it.
        mHomePageListView = (AbsListView) mContentView.findViewById(R.id.homepagelist);
        return mContentView;
    }

    @Override
    public void initHomePageView() {
        mContext = getActivity();
        // For example, a fragment built with specifiedView 2 sets the activity's group to 2 on
        // first init, after which the field goes back to -1.
        if (mSpecifiedView != -1) {
            mMainActivity.setHomePageGroupId(mSpecifiedView);
            mSpecifiedView = -1;
        }
        // This runs after the specified-group step, so when mIsBack is false group 0 and the first
        // storage volume path win over any specified view.
        if (!mIsBack) {
            File curdir = new File(mFileManagerApp.getDeviceStorageVolumePath(0, -1));
            mMainActivity.setCurrDir(curdir);
            mCurPosition = 0;
            mMainActivity.setHomePageGroupId(0);
        }
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
            if (mMainActivity != null) {
                mMainActivity.updateActionBarTitle();
            }

        }
    }

    @Override
    public void initHomePage() {
        super.initHomePage();
        mMainActivity.setRemoteDevicePage(false);
        // A new adapter is built on every call and filled from the list matching the current group
        // id.
        mHomePageAdapter = new IconifiedTextListAdapter(getActivity(), mCurrentHandler);
        if (mHomePageAdapter != null) {
            // group 0: devices, 1: shortcuts, 2: recent files
            switch (mMainActivity.getHomePageGroupId()) {
                case 0:
                    mHomePageAdapter.setListItems(mHomePageStaticItems, false);
                    break;
                case 1:
                    mHomePageAdapter.setListItems(mShortcutItems, false);
                    break;
                case 2:
                    mHomePageAdapter.setListItems(mRecentFileItems, false);
                    break;
                default:
                    break;
            }

            if (mHomePageListView != null) {
                mHomePageListView.setAdapter(mHomePageAdapter);
                // The listener reads the group id at click time, so later setListItems calls that
                // switch lists need no new listener.
                mHomePageListView.setOnItemClickListener(fileListListener);
            }
            mHomePageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void adapterNotifyDataSetChanged() {
        if (mHomePageAdapter != null) {
            mHomePageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void handleMessage(Message message) {
        switch (message.what) {
            case 103:
                break;
            case 108:
                // Code 108 is what handleOpenShortcutSelection posts; the zip file is only handed
                // on when the fragment in R.id.map is a OnePaneFileBrowseFragment.
                Fragment detailsFragment = this.getFragmentManager().findFragmentById(R.id.map);
                if (detailsFragment instanceof OnePaneFileBrowseFragment) {
                    if (message.obj != null) {
                        BaseFileManagerFragment browseFragment =
                                (BaseFileManagerFragment) this.getFragmentManager().findFragmentById(R.id.map);
                        File file = (File) message.obj;
                        if (file != null) {
                            browseFragment.handleZipFile(file);
                        }
                    }
                }
                break;
            case 523:
                // toggle the shortcut state of the item at arg1
                IconifiedText shortcutFile = (IconifiedText) mHomePageAdapter.getItem(message.arg1);
                if (shortcutFile != null) {
                    if (shortcutFile.isShortcut()) {
                        // Removing a shortcut refreshes through updateRecentFiles, while adding
                        // one only flips the flag and redraws the adapter.
                        boolean result = deleteShortcut(shortcutFile.getPathInfo());
                        if (result) {
                            shortcutFile.setIsShortcut(false);
                            updateRecentFiles();
                        }
                    } else {
                        boolean result = addShortcut(new File(shortcutFile.getPathInfo()));
                        if (result) {
                            shortcutFile.setIsShortcut(true);
                            mHomePageAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                super.handleMessage(message);
                break;
        }
    }

    @Override
    protected void handleDeviceSelection(IconifiedText text, int position) {
        // A null item keeps storage mode 0, which takes the open-device path below.
        int storageMode = 0;
        if (text != null) {
            storageMode = text.getStorageMode();
        }
        // The base handling runs before the mode switch, so any state it sets is in place before a
        // browse fragment is opened.
        super.handleDeviceSelection(text, position);
        // Modes 0 to 2 open a browse fragment; modes 6 and 7 switch this same list to group 1 or 2
        // in place. invalidateOptionsMenu then rebuilds the menu for the new group.
        switch (storageMode) {
            case 0:
            case 1:
            case 2:
                handleOpenDeviceSelection();
                break;
            case 6:
                if (mHomePageAdapter != null) {
                    mMainActivity.setHomePageGroupId(1);
                    mHomePageAdapter.setListItems(mShortcutItems, false);
                    mHomePageAdapter.notifyDataSetChanged();
                    mMainActivity.invalidateOptionsMenu();
                }
                break;
            case 7:
                if (mHomePageAdapter != null) {
                    mMainActivity.setHomePageGroupId(2);
                    mHomePageAdapter.setListItems(mRecentFileItems, false);
                    mHomePageAdapter.notifyDataSetChanged();
                    mMainActivity.invalidateOptionsMenu();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void openRemoteDeviceListFragment() {
        super.openRemoteDeviceListFragment();
        RemoteDevicesOnePaneFragment df = new RemoteDevicesOnePaneFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.map, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentSafely(ft);
    }

    /**
     * Clears the home page flag before swapping fragments, so the options menu rebuilt by
     * invalidateOptionsMenu no longer reflects the home page. The browse fragment opens at the
     * activity's current directory as it stands at this moment.
     */
    private void handleOpenDeviceSelection() {
        mMainActivity.setHomePage(false);
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
        OnePaneFileBrowseFragment df = new OnePaneFileBrowseFragment(2130903065,
                mMainActivity.getCurrDir(), null);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.map, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentSafely(ft);
    }

    @Override
    protected void handleShortcutSelection(IconifiedText text, int position) {
        if (text != null && mMainActivity != null) {
            // The shortcut opens only when the paste mode equals 350 or its path is not among the
            // selected files; otherwise the tap is logged and ignored.
            if ((mMainActivity.getPasteMode() != 350)
                    && mMainActivity.isSelectedFile(text.getPathInfo())) {
                FileManagerApp.log("HomePageOnePaneFragment: not allow to open selected item in Favorites in Paste mode", false);
                return;
            } else {
                super.handleShortcutSelection(text, position);
            }
        }
    }

    @Override
    protected void handleOpenShortcutSelection(File sf, String path, Boolean isZip) {
        // The browse fragment is placed first so that the 108 message below, handled later by
        // handleMessage, finds it in R.id.map.
        handleOpenDeviceSelection();
        if (isZip) {
            Message msg = Message.obtain();
            // The message is posted rather than handled directly, so it is processed after this
            // call returns.
            if (msg != null && mCurrentHandler != null) {
                msg.what = 108;
                msg.obj = sf;
                mCurrentHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public boolean upOneLevel() {
        boolean result = true;
        // In group 0 the activity is finished and true is returned; in groups 1 and 2 the list
        // goes back to the devices group. false comes back only when no adapter exists yet.
        if (mMainActivity.getHomePageGroupId() == 0) {
            mMainActivity.finish();
        } else {
            if (mHomePageAdapter != null) {
                mMainActivity.setHomePageGroupId(0);
                mHomePageAdapter.setListItems(mHomePageStaticItems, false);
                mHomePageAdapter.notifyDataSetChanged();
                mMainActivity.invalidateOptionsMenu();
            } else
                result = false;
        }
        return result;
    }

    @Override
    public boolean clearSelectedItems() {
        boolean result = true;
        // Returns false in the shortcuts group or without an activity; otherwise it unchecks items
        // and returns true, even when there is no adapter.
        if (mMainActivity != null && mMainActivity.getHomePageGroupId() != 1) {
            if (mHomePageAdapter != null) {
                mHomePageAdapter.uncheckSelectedItems();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Dispatches a tap by the current group: 0 to device, 1 to shortcut, 2 to recent-file
     * handling; any other group id ignores the tap.
     */
    AdapterView.OnItemClickListener fileListListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) parent.getAdapter();
            if (adapter != null) {
                // The item is taken from the adapter attached to the clicked view, so it matches
                // whatever list is showing.
                IconifiedText text = (IconifiedText) adapter.getItem(position);
                switch (mMainActivity.getHomePageGroupId()) {
                    case 0:
                        FileManagerApp.log("HomePageOnePaneFragment: Opening Device Selection for position = " + position,
                                false);
                        handleDeviceSelection(text, position);
                        break;
                    case 1:
                        FileManagerApp.log(
                                "HomePageOnePaneFragment: Opening Shortcut Selection for position = " + position, false);
                        handleShortcutSelection(text, position);
                        break;
                    case 2:
                        FileManagerApp.log(
                                "HomePageOnePaneFragment: Opening Recent Selection for position = " + position, false);
                        handleRecentfileSelection(text, position);
                        break;
                }
            }
        }
    };
}
