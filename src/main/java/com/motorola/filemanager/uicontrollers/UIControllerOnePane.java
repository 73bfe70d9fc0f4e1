/*
 * Runs the single-pane layout of the file manager activity. Every screen (home page, settings,
 * remote device list, folder browsing and search results) is a fragment placed in the one
 * container R.id.map, and the UIControllerBase hooks overridden here decide which fragment goes
 * there and how the action bar and options menu look for it. Navigation methods first update the
 * activity's page flags and current directory, then either refresh the fragment already in
 * R.id.map or commit a new one. Repeated searches are stacked as back-stack entries whose ids are
 * kept in mSearchFragments, and the back and home handling pops them or leaves browse mode 2.
 * switchforWebTop and the switchPanel methods rebuild the single pane from the two-pane fragments
 * after a configuration change, carrying over search, browse or device-list state and the selected
 * items.
 */
package com.motorola.filemanager.uicontrollers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.SettingsFragment;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.base.PaneOneBaseFileBrowseFragment;
import com.motorola.filemanager.base.RemoteDevicesBaseFragment;
import com.motorola.filemanager.onepane.HomePageOnePaneFragment;
import com.motorola.filemanager.onepane.OnePaneFileBrowseFragment;
import com.motorola.filemanager.onepane.RemoteDevicesOnePaneFragment;
import com.motorola.filemanager.twopane.ColumnViewFrameFragment;
import com.motorola.filemanager.twopane.DetailedInfoFragment;
import com.motorola.filemanager.twopane.LeftFileBrowseFragment;
import com.motorola.filemanager.twopane.RemoteDevicesTwoPaneFragment;
import com.motorola.filemanager.twopane.RightFileBrowseFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class UIControllerOnePane extends UIControllerBase {
    /**
     * Set only by switchPanelInBrowse after it forces the view mode back from column view; the
     * next onPrepareOptionsMenu re-enables view-mode selection once and clears it, so the flag
     * never outlives one menu preparation.
     */
    private boolean mJustForceModeChanged = false;

    public UIControllerOnePane(MainFileManagerActivity activity, FileManagerApp application,
            boolean saveInstanceState) {
        super(activity, application, saveInstanceState);
    }

    /**
     * Inflates the single-pane layout and makes R.id.map a drag target of the activity, then picks
     * the first screen from the launch intent. A VIEW intent goes to handleActionView, a
     * file-transfer result opens its DESTFILENAME folder through openRequestFolder, a fresh start
     * without saved state shows the home page, and a restored start only moves browse mode 2 back
     * to 1, leaving the fragments the framework restores in place.
     */
    @Override
    public void setContentView() {
        if (mActivity == null) {
            FileManagerApp.log("UIControllerOnePane:  setContentView: mActivity is null", true);
        } else {
            mActivity.setContentView(2130903064);
            mLLyout = (LinearLayout) mActivity.findViewById(R.id.map);
            mLLyout.setOnDragListener(mActivity);
            Intent intent = mActivity.getIntent();
            if ("android.intent.action.VIEW".equals(intent.getAction())) {
                handleActionView(intent);
            } else if (isFileTransferResultIntent(intent)) {
                String destDir = intent.getStringExtra("DESTFILENAME");
                // A transfer result without a DESTFILENAME extra commits nothing here, so R.id.map
                // stays empty until some other navigation fills it.
                if (destDir != null) {
                    FileManagerApp.log(
                            "UIControllerOnePane: processTransferDialogIntent() destDir = "
                                    + destDir, false);
                    openRequestFolder(destDir, false, null);
                }
            } else if (!mSavedInstanceState) {
                // The first home page is committed without a back-stack entry, so the back key
                // cannot pop it away.
                HomePageOnePaneFragment df = new HomePageOnePaneFragment(
                        2130903063, false);
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.replace(R.id.map, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                commitFragmentSafely(ft);
            } else {
                // On restore the fragment manager brings back the earlier fragments by itself;
                // only browse mode 2 is reset here, so the restored activity starts in mode 1.
                if (mActivity.getBrowseMode() == 2) {
                    mActivity.setBrowseMode(1);
                }
            }
        }
    }

    /**
     * Unlike the other screen changes, the settings fragment is pushed with addToBackStack, so
     * onKeyDown and handleHomeOption can leave it with popBackStackImmediate and get the previous
     * fragment back.
     */
    @Override
    protected void launchSettings() {
        super.launchSettings();
        SettingsFragment df = new SettingsFragment();
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.replace(R.id.map, df);
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Forwards to whatever fragment occupies R.id.map, which is cast to BaseFileManagerFragment;
     * an empty container does nothing.
     */
    @Override
    protected void clearSelectedItems() {
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
        if (fragment != null) {
            ((BaseFileManagerFragment) fragment).clearSelectedItems();
        }
    }

    /**
     * Returns true only when R.id.map holds a FileOperationsFragment that is not a
     * RemoteDevicesBaseFragment and the current directory's absolute path starts with
     * /storage/rfs. For example, a browse fragment on /storage/rfs/dev gives true, while the same
     * directory under the device list fragment gives false.
     */
    @Override
    public boolean isBrowsingRemote() {
        boolean browsingRemote = false;
        if (mActivity != null && mActivity.getFragmentManager() != null) {
            Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
            if (fragment != null && !(fragment instanceof RemoteDevicesBaseFragment)
                    && fragment instanceof FileOperationsFragment) {
                if (mActivity.getCurrDir() != null
                        && mActivity.getCurrDir().getAbsolutePath().startsWith("/storage/rfs"))
                    browsingRemote = true;
            }
        }
        return browsingRemote;
    }

    /**
     * Clears the home-page flag and always replaces R.id.map with a fresh device list fragment
     * without a back-stack entry, even when one is already shown; openRemoteDeviceListFragment is
     * the variant that keeps an existing instance.
     */
    @Override
    public void backToRemoteDeviceList() {
        if (mActivity != null) {
            super.backToRemoteDeviceList();
            mActivity.setHomePage(false);
            if (mActivity.getFragmentManager() != null) {
                RemoteDevicesOnePaneFragment df = new RemoteDevicesOnePaneFragment();
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.replace(R.id.map, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                commitFragmentSafely(ft);
            }
        }
    }

    @Override
    public void removeBrowseTimer() {
        if (mActivity != null && mActivity.getFragmentManager() != null) {
            Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                ((BaseFileManagerFragment) fragment).removeBrowseTimer();
            }
        }
    }

    /**
     * The settings page and ordinary pages use the base title. On the home page the text follows
     * the home-page group id: 0, 1 (the group openShortcuts shows) or 2 (the group openRecent
     * shows). Any other id leaves the current text unchanged, and nothing happens when
     * mActionBarTitle or mActivity is null.
     */
    @Override
    public void updateActionBarTitle() {
        if (mActionBarTitle != null && mActivity != null) {
            if (mActivity.isSettingsPage()) {
                super.updateActionBarTitle();
            } else if (mActivity.isHomePage()) {
                int currentGroupId = mActivity.getHomePageGroupId();
                switch (currentGroupId) {
                case 0:
                    mActionBarTitle.setText(2131361792);
                    break;
                case 1:
                    mActionBarTitle.setText(2131361795);
                    break;
                case 2:
                    mActionBarTitle.setText(2131361796);
                    break;
                default:
                    break;
                }
            } else {
                super.updateActionBarTitle();
            }
        }
    }

    /**
     * Reloads the list of the fragment in R.id.map. A non-null path is wrapped in a File and
     * shown, so "/mnt/x" refreshes that folder, while a null path reloads the activity's current
     * directory.
     */
    @Override
    public void refreshAfterMountUnmount(String path, boolean refreshRight) {
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
        if (fragment != null && fragment instanceof BaseFileManagerFragment) {
            File directory;
            if (path != null) {
                directory = new File(path);
            } else {
                directory = mActivity.getCurrDir();
            }

            ((BaseFileManagerFragment) fragment).refreshList(directory);
        }
    }

    /**
     * Opens destDir in the single pane. A null destDir does nothing; otherwise the activity state
     * is set first and the fragment is refreshed or replaced afterwards, because both refreshList
     * and the new OnePaneFileBrowseFragment read getCurrDir().
     */
    @Override
    public void openRequestFolder(String destDir, boolean allowPasteMode, File zipFile) {
        if (destDir != null) {
            // Refuses, with a toast, while a dialog is shown, while an action mode is active, or
            // while the paste mode is anything but 350 unless allowPasteMode is true.
            // setContentView passes false, so a transfer result that arrives during a paste is
            // only reported.
            if (isDialogBeingDisplayed()
                    || (!allowPasteMode && mActivity.getPasteMode() != 350)
                    || mActivity.getActionMode() != null) {
                Toast.makeText(mActivity, 2131361898, Toast.LENGTH_SHORT).show();
                return;
            }

            // A path that maps to no storage type, or to type -1, is dropped silently before any
            // activity state changes.
            FileManagerApp.StorageType storageType = mFileManagerApp.getStorageTypeFromPath(destDir);
            if (storageType == null || storageType.type == -1) {
                return;
            }

            // These setters run before the fragment lookup so that the menu invalidation and
            // refreshList below already see the new storage, page flags and directory.
            mActivity.setPhoneStoragePath(storageType.type, storageType.usbIndex);
            mActivity.setRemoteDevicePage(false);
            mActivity.setCurrDir(FileUtils.getFile(destDir));
            mActivity.setHomePage(false);
            mActivity.invalidateOptionsMenu();

            BaseFileManagerFragment paneOneFragment = (BaseFileManagerFragment) mActivity.getFragmentManager()
                    .findFragmentById(R.id.map);
            // An existing browse fragment is reused. In browse mode 2 the mode goes back to 1, and
            // if search entries are stacked, clearSearchBackStack runs and the method returns
            // before refreshList and before zipFile is recorded. Without stacked entries the view
            // mode is switched back to the user's chosen one when it differs.
            if (paneOneFragment != null && paneOneFragment instanceof OnePaneFileBrowseFragment) {
                if (mActivity.getBrowseMode() == 2) {
                    mActivity.setBrowseMode(1);
                    if (!mSearchFragments.isEmpty()) {
                        clearSearchBackStack();
                        return;
                    }
                    if (mFileManagerApp.getUserSelectedViewMode() != mActivity.getViewMode()) {
                        paneOneFragment.switchView(mFileManagerApp.getUserSelectedViewMode(), false);
                    }
                }
                paneOneFragment.refreshList(mActivity.getCurrDir());

                // The requested zip file is recorded only after the list refresh, so it applies to
                // the newly shown directory.
                if (zipFile != null) {
                    mActivity.setRequestedZipFile(zipFile);
                }
            } else {
                // Any other fragment, or none, is replaced by a new browse fragment for the
                // current directory without a back-stack entry, and the zip file is recorded after
                // the commit is queued.
                OnePaneFileBrowseFragment df = new OnePaneFileBrowseFragment(
                        2130903065, mActivity.getCurrDir(), null);
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                ft.replace(R.id.map, df);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                commitFragmentSafely(ft);

                if (zipFile != null) {
                    mActivity.setRequestedZipFile(zipFile);
                }
            }
        }
    }

    /**
     * Does nothing when the home page already shows group 1. Otherwise it leaves browse mode 2,
     * popping any stacked search entries, marks the home page and replaces R.id.map with a home
     * page fragment for group 1.
     */
    @Override
    protected void openShortcuts() {
        if (!mActivity.isHomePage() || mActivity.getHomePageGroupId() != 1) {
            if (mActivity.getBrowseMode() == 2) {
                mActivity.setBrowseMode(1);
                if (!mSearchFragments.isEmpty()) {
                    clearSearchBackStack();
                }
            }
            mActivity.setHomePage(true);
            HomePageOnePaneFragment df = new HomePageOnePaneFragment(
                    2130903063, true, 1);
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            ft.replace(R.id.map, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        }

    }

    /**
     * Same steps as openShortcuts but for home-page group 2; it is skipped only when that group is
     * already shown.
     */
    @Override
    protected void openRecent() {
        if (!mActivity.isHomePage() || mActivity.getHomePageGroupId() != 2) {
            if (mActivity.getBrowseMode() == 2) {
                mActivity.setBrowseMode(1);
                if (!mSearchFragments.isEmpty()) {
                    clearSearchBackStack();
                }
            }
            mActivity.setHomePage(true);
            HomePageOnePaneFragment df = new HomePageOnePaneFragment(
                    2130903063, true, 2);
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            ft.replace(R.id.map, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        }

    }

    /**
     * Non-back keys always return false. For back, the base class gets the first chance, then an
     * open settings page is popped, then the pane's fragment tries upOneLevel. If upOneLevel fails
     * in browse mode 2, the key is consumed and the newest search entry, if any, is popped. A
     * false result means the key was not consumed, so the caller can apply its own back handling.
     */
    @Override
    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        boolean backkeypressedfound = false;
        if (aKeyCode == KeyEvent.KEYCODE_BACK) {
            FileManagerApp.log("UIControllerOnePane: Back Key detected", false);
            boolean result = super.onKeyDown(aKeyCode, aEvent);
            if (result) {
                backkeypressedfound = true;
            } else {
                if (mActivity.isSettingsPage()) {
                    mActivity.setSettingsPage(false);
                    mActivity.setIsHidden(mContext);
                    // This pop undoes the addToBackStack in launchSettings and brings back the
                    // fragment that was under the settings page.
                    mActivity.getFragmentManager().popBackStackImmediate();
                    backkeypressedfound = true;
                } else {
                    BaseFileManagerFragment paneOneFragment = (BaseFileManagerFragment) mActivity.getFragmentManager()
                            .findFragmentById(R.id.map);
                    boolean upOneLevelResult = false;
                    if (paneOneFragment != null) {
                        upOneLevelResult = paneOneFragment.upOneLevel();
                    }
                    if (!upOneLevelResult) {
                        if (mActivity.getBrowseMode() == 2) {
                            FileManagerApp.log(
                                    "UIControllerOnePane: search upOneLevel returned false", false);
                            // In browse mode 2 the key counts as consumed even when
                            // mSearchFragments is empty and nothing is popped.
                            backkeypressedfound = true;
                            if (!mSearchFragments.isEmpty()) {
                                FileManagerApp.log(
                                        "UIControllerOnePane: search popping one backstack off ",
                                        false);
                                // Popping by id with POP_BACK_STACK_INCLUSIVE removes that search
                                // entry and anything above it, and the matching id is then dropped
                                // so the list stays in step with the back stack; ids [5, 8] pop
                                // entry 8 and leave [5].
                                mActivity
                                        .getFragmentManager()
                                        .popBackStack(
                                                mSearchFragments.get(mSearchFragments.size() - 1),
                                                FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                mSearchFragments.remove(mSearchFragments.size() - 1);
                            }
                        }
                    } else {
                        backkeypressedfound = true;
                    }
                }
            }
        }
        return backkeypressedfound;
    }

    /**
     * Moves the shortcut only when it is currently shown in the other place; a hidden shortcut
     * stays hidden after rotation, and the menu item and button are each null-checked.
     */
    @Override
    public void setConfig(int orientation) {
        // Portrait shows the shortcut as an action bar button, landscape as a menu item
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mShortcutbutton != null) {
                if (mShortcutbutton.isVisible()) {
                    mShortcutbutton.setVisible(false);
                    if (mActionBarShortcutBtn != null) {
                        mActionBarShortcutBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            if (mActionBarShortcutBtn != null
                    && mActionBarShortcutBtn.getVisibility() == View.VISIBLE) {
                mActionBarShortcutBtn.setVisibility(View.GONE);
                if (mShortcutbutton != null) {
                    mShortcutbutton.setVisible(true);
                }
            }
        }
    }

    /**
     * Starts from the base menu, hides column view, print and share, then applies the first
     * matching page. The home page hides folder, list and search items. The device list or
     * settings page hides the same items, and the device list also shows add-storage. Any other
     * page is treated as a folder view that sets paste enablement, shortcut icon and placement,
     * and hides folder actions while search results are shown. It always returns true so the menu
     * is displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The column-view switch disabled view-mode selection, so it is re-enabled here exactly
        // once, before setOptionsMenu runs.
        if (mJustForceModeChanged) {
            enableViewModeSelection();
            mJustForceModeChanged = false;
        }
        mColumnview.setVisible(false);
        mPrintbutton.setVisible(false);
        mSharebutton.setVisible(false);

        setOptionsMenu();

        boolean pagehandled = false;

        if (!(mActivity.isSettingsPage()) && mActivity.isHomePage()) {
            hideFolderOpActionItems();
            mNewfolder.setVisible(false);
            mViewitem.setVisible(false);
            mSortItem.setVisible(false);
            mMultiselect.setVisible(false);
            if (mActionBarPasteBtn != null && mActivity.getPasteMode() != 350) {
                mActionBarPasteBtn.setEnabled(false);
            }
            hideSearchMenu();
            pagehandled = true;
            int currentGroupId = mActivity.getHomePageGroupId();

            // Groups other than 0 get up navigation and the navigation drop-down; clearing recent
            // files appears only on group 2 and settings only on group 0, both only in paste mode
            // 350.
            if (currentGroupId != 0) {
                setDisplayHomeAsUpEnabled(true);
                setNavigationDropDownEnabled(true);
                if (currentGroupId == 2) {
                    if (mActivity.getPasteMode() == 350) {
                        mClearRecentFiles.setVisible(true);
                    }
                }
            } else {
                if (mActivity.getPasteMode() == 350) {
                    mActionSettings.setVisible(true);
                }
            }
        }

        if (!pagehandled) {
            Fragment det = mActivity.getFragmentManager().findFragmentById(R.id.map);
            // && binds tighter than ||, so this reads as (fragment is the device list) or
            // (settings page); on the settings page det may be any fragment or null.
            if (det != null && det instanceof RemoteDevicesOnePaneFragment
                    || mActivity.isSettingsPage()) {
                if (!mActivity.isSettingsPage()) {
                    mAddStorageButton.setVisible(true);
                }
                hideFolderOpActionItems();
                mNewfolder.setVisible(false);
                mViewitem.setVisible(false);
                mSortItem.setVisible(false);
                mMultiselect.setVisible(false);
                hideSearchMenu();
                if (mActionBarPasteBtn != null && mActivity.getPasteMode() != 350) {
                    mActionBarPasteBtn.setEnabled(false);
                }
                pagehandled = true;
            }
        }

        if (!pagehandled) {

            // Paste is disabled when storage is missing (also with no current directory) or
            // isChildOfSelected matches the current directory.
            if (mActionBarPasteBtn != null && mActivity.getPasteMode() != 350) {
                if (mActivity.isStorageMissing()
                        || mActivity.isChildOfSelected(mActivity.getCurrDir().getAbsolutePath()))
                    mActionBarPasteBtn.setEnabled(false);
                else
                    mActionBarPasteBtn.setEnabled(true);
            }
            File currDir = mActivity.getCurrDir();
            if (currDir != null) {
                String parentDir = currDir.getParent();
                // A folder whose parent is a root directory gets no folder actions and no shortcut
                // button at all.
                if (FileUtils.isRootDirectory(parentDir)) {
                    hideFolderOpActionItems();
                } else {
                    // The shortcut button appears only in paste mode 350, outside one
                    // FileManagerApp.LIMIT mode and outside /storage/rfs paths. The two icons show
                    // whether currDir is already a shortcut according to isShortcut.
                    if (mActivity.getPasteMode() == 350
                            && FileManagerApp.LIMIT != FileManagerApp.INDEX_LIMIT_MODE.INDEX_VERIZON_JB
                            && !(currDir.getAbsolutePath().startsWith("/storage/rfs"))) {
                        if (mFileManagerApp.isShortcut(currDir.getAbsolutePath())) {
                            mShortcutbutton
                                    .setIcon(2130837509);
                            if (mActionBarShortcutBtn != null) {
                                mActionBarShortcutBtn
                                        .setImageResource(2130837509);
                            }
                        } else {
                            mShortcutbutton.setIcon(2130837508);
                            if (mActionBarShortcutBtn != null) {
                                mActionBarShortcutBtn
                                        .setImageResource(2130837508);
                            }
                        }
                        // Placement matches setConfig: the action bar button in portrait and the
                        // menu item in landscape.
                        Configuration config = mActivity.getResources().getConfiguration();
                        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            if (mActionBarShortcutBtn != null) {
                                mActionBarShortcutBtn.setVisibility(View.VISIBLE);
                            }
                        } else {
                            mShortcutbutton.setVisible(true);
                        }
                    }
                }
            }

            if (!mActivity.isSettingsPage()) {
                Fragment paneOneFragment = mActivity.getFragmentManager().findFragmentById(
                        R.id.map);
                // Search results override the folder view: new folder, folder actions, view-mode
                // choice and both shortcut controls are hidden, and the search widget is reopened
                // with the searched string only in paste mode 350.
                if (paneOneFragment != null
                        && paneOneFragment instanceof OnePaneFileBrowseFragment
                        && ((OnePaneFileBrowseFragment) paneOneFragment).isShowingSearchResults()) {
                    mNewfolder.setVisible(false);
                    hideFolderOpActionItems();
                    disableViewModeSelection();
                    if (mActionBarShortcutBtn != null) {
                        mActionBarShortcutBtn.setVisibility(View.GONE);
                    }
                    mShortcutbutton.setVisible(false);
                    String searchedString = ((OnePaneFileBrowseFragment) paneOneFragment)
                            .getSearchedString();
                    if (mActivity.getPasteMode() == 350) {
                        showSearchWidget(false, searchedString);
                    }
                }
            }
        }

        return true;
    }

    /**
     * The home page and the remote device page skip the base paste UI, and only the home page
     * refreshes and shows its title. The paste button text follows paste mode 351 or 352; any
     * other mode returns early, leaving the cancel, paste and place menu items untouched. With no
     * paste button, the menu items are still updated.
     */
    @Override
    protected void setActionbarPasteModeUi() {
        if (mActivity.isHomePage() || mActivity.isRemoteDevicePage()) {
            if (mActivity.isHomePage() && mActionBarTitle != null) {
                updateActionBarTitle();
                mActionBarTitle.setVisibility(View.VISIBLE);
            }
        } else {
            super.setActionbarPasteModeUi();
        }
        if (mActionBarPasteBtn != null) {
            if (mActivity.getPasteMode() == 351) {
                mActionBarPasteBtn.setText(2131361840);
            } else if (mActivity.getPasteMode() == 352) {
                mActionBarPasteBtn.setText(2131361839);
            } else
                return;
            mActionBarPasteBtn.setVisibility(View.VISIBLE);
            mActionBarPasteBtn.setEnabled(true);
        }
        mCancelbutton.setVisible(true);
        mCancelbutton.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        mPastebutton.setVisible(false);
        mPlacebutton.setVisible(false);
    }

    /**
     * In one pane the list, folder and home roles are all played by the single fragment in
     * R.id.map, so these three getters return the same object, cast to BaseFileManagerFragment, or
     * null when the container is empty.
     */
    @Override
    protected BaseFileManagerFragment getListOpFragment() {
        return (BaseFileManagerFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.map);
    }

    @Override
    protected BaseFileManagerFragment getFolderOpFragment() {
        return (BaseFileManagerFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.map);
    }

    @Override
    protected BaseFileManagerFragment getHomeFragment() {
        return (BaseFileManagerFragment) mActivity.getFragmentManager()
                .findFragmentById(R.id.map);
    }

    /**
     * Returns true when the up/home press was consumed. Settings is popped as on back. In browse
     * mode 2 with no stacked search entries the fragment only goes up one level; with stacked
     * entries the mode returns to 1 and the current directory is set before clearSearchBackStack,
     * so the list reopens on that folder. Home group 0 is consumed without change, and anything
     * else goes up one level. A null activity or an empty container gives false.
     */
    @Override
    protected boolean handleHomeOption() {
        boolean result = false;
        if(mActivity == null){
            FileManagerApp.log("UIControllerOnePane: Activity null, cannot handle Home option", true);
        }else if (mActivity.isSettingsPage()) {
            mActivity.setSettingsPage(false);
            mActivity.setIsHidden(mContext);
            mActivity.getFragmentManager().popBackStackImmediate();
            result = true;
        } else {
            BaseFileManagerFragment paneOneFragment = (BaseFileManagerFragment) mActivity
                    .getFragmentManager().findFragmentById(R.id.map);
            if (paneOneFragment != null) {
                if (mActivity.getBrowseMode() == 2) {
                    if (mSearchFragments.isEmpty()) {
                        paneOneFragment.upOneLevel();
                    } else {
                        mActivity.setBrowseMode(1);
                        // While results are shown, the directory becomes the searched directory;
                        // otherwise the parent of the current directory is used, because the
                        // current directory is a level below it in that case.
                        if (((OnePaneFileBrowseFragment) paneOneFragment).isShowingSearchResults()) {
                            mActivity.setCurrDir(((OnePaneFileBrowseFragment) paneOneFragment)
                                    .getSearchedDirectory());
                        } else {
                            mActivity.setCurrDir(mActivity.getCurrDir().getParentFile());
                        }
                        clearSearchBackStack();
                    }
                    enableViewModeSelection();
                    result = true;
                } else if (paneOneFragment instanceof HomePageOnePaneFragment
                        && mActivity.getHomePageGroupId() == 0) {
                    result = true;
                } else {
                    paneOneFragment.upOneLevel();
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * If search results are already shown, a new result fragment for the same searched directory
     * is pushed on the back stack and its commit id is recorded through addSearchFragments, so
     * onKeyDown and clearSearchBackStack can step back through successive searches. Otherwise the
     * browse fragment searches the current directory in place with no back-stack entry. Any other
     * fragment, or none, is only logged.
     */
    @Override
    public void handleActionSearch(Intent intent) {
        String searchedString = intent.getStringExtra(SearchManager.QUERY);
        FileManagerApp.log("UIControllerOnePane: onNewIntent action is ACTION_SEARCH with searchedString=" + searchedString, false);
        Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
        if(fragment != null){
            if (fragment instanceof OnePaneFileBrowseFragment) {
                if (((OnePaneFileBrowseFragment) fragment).isShowingSearchResults()) {
                    FileManagerApp
                            .log(
                                    "UIControllerOnePane: Search Result already showing, starting a new fragment",
                                    false);
                    OnePaneFileBrowseFragment df = new OnePaneFileBrowseFragment(
                            2130903065,
                            ((OnePaneFileBrowseFragment) fragment).getSearchedDirectory(),
                            searchedString);
                    FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                    ft.replace(R.id.map, df);
                    ft.addToBackStack(null);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    int id = commitFragmentSafely(ft);
                    addSearchFragments(id);
                } else {
                    ((OnePaneFileBrowseFragment) fragment).startSearchDirectory(
                            mActivity.getCurrDir(), searchedString);
                }
            } else {
                FileManagerApp.log("UIControllerOnePane: handleActionSearch "
                                + "failed to start search because it's a fragment that "
                                + "doesn't handle search!", true);
            }
        } else {
            FileManagerApp.log("UIControllerOnePane: handleActionSearch "
                            + "failed to start search because fragment is null!", true);
        }
    }

    /**
     * The pane's fragment handles the finished transfer first, and the base class runs after it
     * whether or not a fragment is present.
     */
    @Override

    public void handleActionTransferFinished(Intent intent){

        Fragment paneOneFragment = mActivity.getFragmentManager()
                .findFragmentById(R.id.map);

        if (paneOneFragment != null) {
            ((BaseFileManagerFragment) paneOneFragment).handleActionTransferFinished(intent);
        }
        super.handleActionTransferFinished(intent);
    }

    /**
     * Add-storage is delegated to the device list fragment only when that fragment is shown. Every
     * item, add-storage included, still goes to the base class, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == R.id.mainmenu_addstorage) {
            BaseFileManagerFragment fragment = (BaseFileManagerFragment) mActivity
                    .getFragmentManager().findFragmentById(R.id.map);
                if (fragment!=null && fragment instanceof RemoteDevicesOnePaneFragment) {
                  ((RemoteDevicesBaseFragment)fragment).addRemoteStorage();
                }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The home-page flag is always cleared, but R.id.map is replaced only when it does not already
     * hold a device list fragment, so repeated calls keep the existing instance and its state.
     */
    @Override
    protected void openRemoteDeviceListFragment(){
        if(mActivity == null) {
            FileManagerApp.log("UIControllerOnePane: Activity null, annot open Remote Device List", true);
        } else {
            super.openRemoteDeviceListFragment();
            mActivity.setHomePage(false);
            if (mActivity.getFragmentManager() != null) {
                Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);
                if (fragment == null || !(fragment instanceof RemoteDevicesOnePaneFragment)) {
                    RemoteDevicesOnePaneFragment df = new RemoteDevicesOnePaneFragment();
                    FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                    ft.replace(R.id.map, df);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    commitFragmentSafely(ft);
                }
            }
        }
    }

    /**
     * Rebuilds the one-pane screen from the two-pane fragments after a configuration change; the
     * settings page goes through switchforWebTopInSetting instead. A left pane showing search
     * results decides the mode on its own. Otherwise the right pane decides: a
     * RemoteDevicesTwoPaneFragment gives the remote device mode and anything else gives browse
     * mode, with its selected items carried over. The title is refreshed at the end.
     */
    @Override
    public void switchforWebTop(Configuration newConfig) {
        ArrayList<IconifiedText> selectedItems = null;
        super.switchforWebTop(newConfig);
        Fragment paneOneFragment = null;
        Fragment paneTwoFragment = null;
        if(mActivity == null){
            FileManagerApp.log("UIControllerOnePane: switchforWebTop : mActivity is null", true);
        } else {
            // The two-pane fragments in R.id.content1 and R.id.content2 have to be read before
            // setSwitchedContentView replaces the layout. The finally block switches the layout
            // even when the lookup throws.
            FragmentManager fm 	= mActivity.getFragmentManager();
            if (fm == null){
                FileManagerApp.log("UIControllerOnePane: switchforWebTop : fm is null", true);
            } else if(mActivity.isSettingsPage()){
                switchforWebTopInSetting();
            } else {
                try {
                    paneOneFragment = fm.findFragmentById(R.id.content1);
                    paneTwoFragment = fm.findFragmentById(R.id.content2);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    setSwitchedContentView();
                    setConfig(newConfig.orientation);
                    initActionBar();
                }
                INDEX_FRAG_TYPE mode = INDEX_FRAG_TYPE.INDEX_FRAG_NONE;
                if (paneOneFragment != null) {
                    FileManagerApp.log("UIControllerOnePane: left pane is " + paneOneFragment.getClass().getName(), false);
                    if (paneOneFragment instanceof LeftFileBrowseFragment &&
                            ((PaneOneBaseFileBrowseFragment) paneOneFragment).isShowingSearchResults()) {
                        mode = INDEX_FRAG_TYPE.INDEX_FRAG_SEARCH;
                        createSwitchedFragments(mode, paneOneFragment, null);
                    }
                }
                // Search takes precedence, so once the left pane was switched as a search, the
                // right pane is ignored.
                if (mode != INDEX_FRAG_TYPE.INDEX_FRAG_SEARCH && paneTwoFragment != null) {
                    if (paneTwoFragment instanceof RemoteDevicesTwoPaneFragment) {
                        mode = INDEX_FRAG_TYPE.INDEX_FRAG_REMOTE_DEVICE;
                    } else {
                        mode = INDEX_FRAG_TYPE.INDEX_FRAG_BROWSE;
                    }
                    // A right pane that is not a FileOperationsFragment throws inside this try,
                    // leaving selectedItems null, so the switch still happens without a preserved
                    // selection.
                    try {
                        selectedItems = getSelectedItemsInFragment((FileOperationsFragment) paneTwoFragment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    createSwitchedFragments(mode, paneTwoFragment, selectedItems);
                }
                updateActionBarTitle();
            }
        }
    }

    /**
     * Sets up the same single-pane container as setContentView, but it does not read the launch
     * intent and tolerates a missing container.
     */
    @Override
    protected void setSwitchedContentView(){
        if(mActivity != null){
            mActivity.setContentView(2130903064);
            mLLyout = (LinearLayout) mActivity.findViewById(R.id.map);
            if(mLLyout != null)
                mLLyout.setOnDragListener(mActivity);
        }
    }

    /**
     * Rebuilds the left pane's search as a one-pane fragment from the same searched directory and
     * string, so the results are produced again in the new layout.
     */
    @Override
    protected void switchPanelInSearch(PaneOneBaseFileBrowseFragment fragment){
        if (mActivity == null || fragment == null) {
            FileManagerApp.log("UIControllerOnePane:  switchPanelInSearch : mActivity or fragment is null", true);
        } else {
            FragmentManager fm = mActivity.getFragmentManager();
            if (fm == null) {
                FileManagerApp.log("UIControllerOnePane:  switchPanelInSearch : fm is null", true);
            } else {
                FileManagerApp.log("UIControllerOnePane: Search dir is " + fragment.getSearchedDirectory(), false);
                FileManagerApp.log("UIControllerOnePane: Search string is " + fragment.getSearchedString(), false);
                OnePaneFileBrowseFragment newFrg = new OnePaneFileBrowseFragment(2130903065,
                        fragment.getSearchedDirectory(), fragment.getSearchedString());
                if (newFrg != null) {
                    commitFragForPanelSwitch(newFrg, R.id.map, false);
                }
            }
        }
    }

    /**
     * The home-page flag is cleared before the device list is committed, and the selection is then
     * handed to highlightPreselectionRunnable, which delivers it to the new fragment.
     */
    @Override
    protected void switchPanelInDeviceList(ArrayList<IconifiedText> selectedItems){
        if(mActivity == null){
            FileManagerApp.log("UIControllerOnePane:  switchPanelInDeviceList : mActivity is null", true);
        } else {
            FragmentManager fm = mActivity.getFragmentManager();
            if (fm == null) {
                FileManagerApp.log("UIControllerOnePane:   switchPanelInDeviceList: fm is null", true);
            } else {
                RemoteDevicesOnePaneFragment newFrg = new RemoteDevicesOnePaneFragment();
                mActivity.setHomePage(false);
                if (newFrg != null) {
                    commitFragForPanelSwitch(newFrg, R.id.map, false);
                }
                showSelectionAfterSwitchPanels(highlightPreselectionRunnable, selectedItems);
            }
        }
    }

    /**
     * Chooses the new browse folder from the right pane's type. A RightFileBrowseFragment reopens
     * the current directory. A DetailedInfoFragment opens the parent of the current directory, so
     * it commits nothing when there is no current directory or parent. A ColumnViewFrameFragment
     * reopens the current directory and restores the view mode from before docking. Any other type
     * commits nothing, but the selection is still passed on.
     */
    @Override
    protected void switchPanelInBrowse(Fragment fragment, ArrayList<IconifiedText> selectedItems){
        OnePaneFileBrowseFragment newFrg = null;
        if (mActivity == null || fragment == null) {
            FileManagerApp.log("UIControllerOnePane:   switchPanelInBrowse: mActivity or fragment is null", true);
        } else {
            FragmentManager fm = mActivity.getFragmentManager();
            if(fm == null){
                FileManagerApp.log("UIControllerOnePane:   switchPanelInBrowse: fm is null", true);
            } else {
                if(fragment instanceof RightFileBrowseFragment){
                    newFrg = new OnePaneFileBrowseFragment(2130903065, mActivity.getCurrDir(), null);
                } else if (fragment instanceof DetailedInfoFragment){
                    File dir = mActivity.getCurrDir();
                    if(dir != null){
                        String ParentDir = dir.getParent();
                        if(ParentDir != null){
                            File folder = new File(ParentDir);
                            newFrg = new OnePaneFileBrowseFragment(2130903065, folder, null);
                        }
                    }
                } else if (fragment instanceof ColumnViewFrameFragment) {
                    ArrayList<FileOperationsFragment> columns = ((ColumnViewFrameFragment)fragment).getColList();
                    // Only the last entry of getColList supplies the selection; a null or empty
                    // list keeps the selectedItems passed in.
                    if (columns != null && columns.size() >= 1) {
                        FileOperationsFragment columnFrag = columns.get(columns.size() - 1);
                        if (columnFrag != null) {
                            selectedItems = getSelectedItemsInFragment(columnFrag);
                        }
                    }
                    newFrg = new OnePaneFileBrowseFragment(2130903065, mActivity.getCurrDir(), null);
                    // The pre-dock view mode is written to both the activity and the app, then
                    // mJustForceModeChanged makes the next onPrepareOptionsMenu re-enable
                    // view-mode selection.
                    mActivity.setViewMode(mActivity.getViewModeBeforeDock());
                    mFileManagerApp.setUserSelectedViewMode(mActivity.getViewModeBeforeDock());
                    mJustForceModeChanged = true;
                    mActivity.invalidateOptionsMenu();
                }
                if (newFrg != null) {
                    commitFragForPanelSwitch(newFrg, R.id.map, false);
                }
                showSelectionAfterSwitchPanels(highlightPreselectionRunnable, selectedItems);
            }
        }
    }

    // Hands the preserved selection to the fragment now shown in the single pane
    private Runnable highlightPreselectionRunnable = new Runnable() {
        // Does nothing once the activity is gone or finishing. Otherwise it posts message 541
        // carrying mSelectedItems to the handler of the fragment in R.id.map. A fragment that is
        // not a FileOperationsFragment, or an empty container, throws inside the try, and the
        // message is then not sent.
        @Override
        public void run() {
            if (mActivity == null || mActivity.getFragmentManager() == null ||
                    mActivity.isFinishing()) {
                return;
            }

            Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);

            Message msg = Message.obtain();
            try {
                Handler handler = ((FileOperationsFragment) fragment).getCurrentHandler();

                if (msg == null || handler == null) return;

                msg.what = 541;
                msg.obj = mSelectedItems;
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The order matters: the home page for group 0 is committed first and settings second, so
     * settings ends up in R.id.map over the home page, and only the settings commit passes true.
     */
    @Override
    protected void switchInSettingScreen(){
        super.switchInSettingScreen();
        if(mActivity != null){
            HomePageOnePaneFragment homeFragment = new HomePageOnePaneFragment(
                    2130903063, false, 0);
            commitFragForPanelSwitch(homeFragment, R.id.map, false);
            SettingsFragment settingsFragment = new SettingsFragment();
            commitFragForPanelSwitch(settingsFragment, R.id.map, true);
        }
    }
}
