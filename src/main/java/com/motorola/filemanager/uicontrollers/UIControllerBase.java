/*
 * Abstract base for the controllers that drive the main file manager activity's action bar,
 * options menu, keys and incoming intents. It builds a custom action bar view (two title views, a
 * search widget, a paste button and a shortcut button), then caches the options menu items each
 * time the menu is prepared and shows or hides them from the launch mode and paste mode. Most
 * state is kept in the activity (paste mode, paste files, current directory, settings, home and
 * remote page flags). The controller reads and writes that state and calls invalidateOptionsMenu
 * so the menu is prepared again. Menu actions reach fragments through hook methods that return
 * null here, so subclasses supply the real fragments. initActionBar and onPrepareOptionsMenu must
 * run before the methods that use the views and menu items they fill in.
 */
package com.motorola.filemanager.uicontrollers;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.base.PaneOneBaseFileBrowseFragment;
import com.motorola.filemanager.filetransfer.service.MultiDelayedMsg;
import com.motorola.filemanager.threads.DeleteThread;
import com.motorola.filemanager.twopane.HomePageTwoPaneFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/*
 * The base class of the UI controllers
 */
public abstract class UIControllerBase {

    /**
     * Delay in milliseconds used by showSelectionAfterSwitchPanels: 3 * 1000 = 3000 ms. It is
     * static and not final, so one value is shared by every controller instance.
     */
    protected static int HIGHLIGHT_UPDATE_DELAY = 3 * 1000;

    /**
     * The same object as mActivity, set in the constructor. It is used for resources, layout
     * inflation, dialogs and the content resolver.
     */
    protected Context mContext = null;

    /**
     * Holds the paste mode, paste files, current directory and page flags that almost every method
     * here reads or changes.
     */
    protected MainFileManagerActivity mActivity = null;

    protected FileManagerApp mFileManagerApp = null;

    /**
     * Built in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that creates the controller. It forwards each message to handleMessage
     * and also runs the delayed selection runnables.
     */
    protected Handler mCurrentHandler = null;

    // ActionBar
    protected ActionBar mActionbar = null;
    /**
     * Points at whichever of the two title views is shown. initActionBar sets it to the drop-down
     * view, and setNavigationDropDownEnabled swaps it. It stays null if the action bar or the view
     * is missing, and every title update checks for that.
     */
    protected TextView mActionBarTitle = null;
    /**
     * Title view without a drop-down. It is only reachable through setNavigationDropDownEnabled.
     */
    private TextView mActionBarTitleWODropDown = null;
    /**
     * Title view whose click opens the navigation popup while mNavigationDropDownEnabled is true.
     */
    private TextView mActionBarTitleWDropDown = null;
    /**
     * Gates the popup in the title click listener. It is changed only by
     * setNavigationDropDownEnabled when both title views exist.
     */
    private boolean mNavigationDropDownEnabled = false;
    /**
     * A new popup is built on each enabled title click, so this holds only the most recent one.
     */
    private PopupMenu mPopupMenu;
    protected SearchView mSearchView = null;
    /**
     * Ids recorded by addSearchFragments. clearSearchBackStack pops the back stack down to the
     * first id in this list, then replaces the list with an empty one.
     */
    protected ArrayList<Integer> mSearchFragments = new ArrayList<Integer>();
    protected Button mActionBarPasteBtn = null;
    protected ImageButton mActionBarShortcutBtn = null;
    protected LinearLayout mLLyout;
    /**
     * The flag given to the constructor. It is only stored in this class.
     */
    protected boolean mSavedInstanceState = false;
    /**
     * Set by showSelectionAfterSwitchPanels just before its runnable is posted.
     */
    protected ArrayList<IconifiedText> mSelectedItems = null;
    protected MenuItem mAddStorageButton;
    protected MenuItem mClearRecentFiles;
    /* MenuItem references used for hiding and showing menu items */
    protected MenuItem mNewfolder, mSearchbutton, mSharebutton,
            mDeletebutton, mPastebutton, mPlacebutton, mCopybutton,
            mMovebutton, mRenamebutton, mCompressbutton, mPrintbutton,
            mUpdatebutton, mViewitem, mSortItem, mColumnview,
            mMultiselect, mCancelbutton, mShortcutbutton;
    protected MenuItem mActionSettings;

    /**
     * Stores the collaborators and creates the message handler. mContext and mActivity refer to
     * the same activity. The action bar and the menu fields stay null until initActionBar and
     * onPrepareOptionsMenu run.
     */
    public UIControllerBase(MainFileManagerActivity activity, FileManagerApp fmApp, boolean savedInstanceState) {
        mActivity = activity;
        mContext = activity;
        mFileManagerApp = fmApp;
        mSavedInstanceState = savedInstanceState;
        // Routes messages of this handler to handleMessage()
        mCurrentHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                UIControllerBase.this.handleMessage(msg);
            }
        };
    }

    /**
     * Set the content of the activity.
     */
    public void setContentView() {
        // Do nothing here. Subclasses need to override the method.
    }

    /**
     * Returns if the current folder is a remote browse.
     *
     * @return true, if FileManagerActivity is browsing a remote device.
     */
    public boolean isBrowsingRemote() {
        // The base answer is false. Nothing in this class reports remote browsing.
        return false;
    }

    /**
     * Goes back to the remote device list, leaves paste mode and moves the
     * current directory up to its top level directory.
     */
    public void backToRemoteDeviceList() {
        // Switches to the remote device page and leaves paste mode: it sets paste mode 350, the
        // same value the paste paths set after pasting, and clears the paste files before the
        // directory is moved.
        mActivity.setRemoteDevicePage(true);
        mActivity.setPasteMode(350);
        mActivity.setPasteFiles(null);

        // With no current directory, only the flags above change and the menu is not invalidated.
        File currDir = mActivity.getCurrDir();
        if (null != currDir) {
            // Walks up one parent at a time until the parent is accepted by
            // FileUtils.isRootDirectory, so the result is the top-level directory just below that
            // root. For example, if "/storage" is accepted, starting from /storage/sdcard0/a/b the
            // loop ends at /storage/sdcard0. If the start directory's parent is already accepted,
            // the directory is kept.
            while (true) {
                if (FileUtils.isRootDirectory(currDir.getParent()))
                    break;

                currDir = currDir.getParentFile();
            }

            // The menu is invalidated so that onPrepareOptionsMenu runs again and picks up the new
            // directory and paste mode.
            mActivity.setCurrDir(currDir);
            // For updates in options menu.
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Empty hook. The base controller keeps no browse timer.
     */
    public void removeBrowseTimer() {
    }

    /**
     * Sets up the ActionBar
     */
    public void initActionBar() {
        // Without an action bar, every action bar field stays null and initActionBar returns. The
        // later title, search and button code checks for null, so it then does nothing.
        mActionbar = mActivity.getActionBar();
        if (mActionbar == null)
            return;
        final SearchManager searchManager =
                (SearchManager) mActivity.getSystemService(Context.SEARCH_SERVICE);
        // The title is drawn by the inflated custom view instead of the standard title, so title
        // text is only ever set on the custom views below.
        mActionbar.setDisplayShowCustomEnabled(true);
        mActionbar.setDisplayShowTitleEnabled(false);
        // Every view below is looked up by resource id inside this inflated layout. Each lookup
        // may return null, and each is guarded before use.
        final View customView = ((Activity) mContext).getLayoutInflater().inflate(
                2130903040, null);
        mActionbar.setCustomView(customView);
        mActionBarTitleWODropDown = (TextView) customView
                .findViewById(2131623936);
        mActionBarTitleWDropDown = (TextView) customView
                .findViewById(2131623937);

        // The click listener is attached only when the drop-down title exists. Clicks do nothing
        // while mNavigationDropDownEnabled is false.
        if(null != mActionBarTitleWDropDown){
            mActionBarTitleWDropDown.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The popup is rebuilt on each click from the activity's current home page
                    // items, so it reflects storage that has appeared or gone since the last
                    // click.
                    if (mNavigationDropDownEnabled) {
                        mPopupMenu = new PopupMenu(mContext, customView);
                        Menu menu = mPopupMenu.getMenu();
                        List<IconifiedText> list = mActivity.getHomePageItems();
                        // With paste mode 350 every item is listed. With any other paste mode,
                        // items whose storage mode is 4, 5, 6 or 7 are left out. For example, in
                        // paste mode 351 a storage mode 6 item is omitted and modes 0 to 3 stay.
                        for (IconifiedText item : list) {
                            // outside browse mode, storage modes 4 to 7 are not offered
                            if(mActivity.getPasteMode() == 350
                                    || (item.getStorageMode() != 4
                                        && item.getStorageMode() != 5
                                        && item.getStorageMode() != 6
                                        && item.getStorageMode() != 7)){
                                menu.add(item.getText());
                            }
                        }
                        mPopupMenu.show();
                        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The clicked title is matched against the home page items by
                                // text. The first item with equal text wins, so two items with the
                                // same text both resolve to the first. The listener returns true
                                // for any match, even when its storage mode falls to default, and
                                // false when no text matches.
                                String selectedItem = item.getTitle().toString();

                                List<IconifiedText> list = mActivity.getHomePageItems();
                                for (IconifiedText item2 : list) {
                                    if (selectedItem.equals(item2.getText())) {
                                        // Storage modes 0 to 2 open the item's path with paste
                                        // allowed and leave the remote page, with group id 0. Mode
                                        // 3 opens the remote device list. Modes 6 and 7 go to the
                                        // shortcuts and recent hooks. Modes 4 and 5 call activity
                                        // methods directly. Other modes do nothing.
                                        switch (item2.getStorageMode()) {
                                        case 0:
                                        case 1:
                                        case 2:
                                            FileManagerApp.log("UIControllerBase: ActionBar jump to top directory",
                                                    false);
                                            openRequestFolder(item2.getPathInfo(), true, null);
                                            mActivity.setRemoteDevicePage(false);
                                            mActivity.setHomePageGroupId(0);
                                            break;
                                        case 7: // recent
                                            FileManagerApp.log("UIControllerBase: ActionBar open recent", false);
                                            mActivity.setRemoteDevicePage(false);
                                            openRecent();
                                            break;
                                        case 6: // shortcuts
                                            FileManagerApp
                                                    .log("UIControllerBase: ActionBar open Shortcut", false);
                                            mActivity.setRemoteDevicePage(false);
                                            openShortcuts();
                                            break;
                                        case 3: // remote devices
                                            openRemoteDeviceListFragment();
                                            mActivity.setHomePageGroupId(0);
                                            break;
                                        case 4: // ATT DRM content
                                            FileManagerApp
                                                    .log("UIControllerBase: ActionBar open ATT Drm Content", false);
                                            mActivity.openAttDrmContent();
                                            break;
                                        case 5: // VMMFM
                                            FileManagerApp.log("UIControllerBase: ActionBar opem VMMFM", false);
                                            mActivity.openVMMFM();
                                            break;
                                        default:
                                            break;
                                        }
                                        return true;
                                    }
                                }
                                return false;
                            }
                        });
                    }
                }
            });
        }
        // The drop-down title is the default target for title text. If that view is missing,
        // mActionBarTitle is null until setNavigationDropDownEnabled succeeds, which it does only
        // when both views exist.
        mActionBarTitle = mActionBarTitleWDropDown;

        // The search widget is given the searchable configuration of this activity's component,
        // with a submit button. It starts hidden and is shown only through showSearchWidget.
        mSearchView = (SearchView) customView.findViewById(2131623938);
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(mActivity
                    .getComponentName()));
            mSearchView.setSubmitButtonEnabled(true);
            mSearchView.setVisibility(View.GONE);
            mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

                @Override
                public boolean onSuggestionSelect(int position) {
                    /* Returning "false" lets the default behavior of the widget run. */
                    return false;
                }

                // Marks the search as local before returning false, which lets the widget carry
                // out its default handling of the suggestion.
                @Override
                public boolean onSuggestionClick(int position) {
                    mActivity.setLocalSearch(true);
                    return false;
                }
            });

            // Returning true takes over the widget's own close handling. hideSearchWidget restores
            // the title and search item, and setQuery empties the text without submitting it.
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {

                @Override
                public boolean onClose() {
                    hideSearchWidget();
                    mSearchView.setQuery(null, false);
                    return true;
                }
            });
        }
        // The paste button starts hidden. Nothing in this class makes it visible, and
        // clearActionbarPasteModeUi hides it again.
        mActionBarPasteBtn = (Button) customView.findViewById(2131623940);
        if (mActionBarPasteBtn != null) {
            mActionBarPasteBtn.setVisibility(View.GONE);

            mActionBarPasteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Acts only outside paste mode 350, and only when a list operation fragment
                    // exists. With no fragment, the paste mode and paste files are left as they
                    // were.
                    if (mActivity.getPasteMode() != 350) {
                        BaseFileManagerFragment fl = getListOpFragment();
                        if (fl != null) {
                            // An empty path is passed when there is no current directory.
                            String strCurrentPath = "";
                            File cf = mActivity.getCurrDir();
                            if (cf != null) {
                                strCurrentPath = cf.toString();
                            }
                            fl.handlePaste(mActivity.getPasteFiles(), strCurrentPath);
                            // Paste mode and paste files are cleared only after handlePaste has
                            // received the current paste files. Clearing them first would hand it
                            // null.
                            mActivity.setPasteMode(350);
                            mActivity.setPasteFiles(null);
                            mActivity.invalidateOptionsMenu();
                        }
                    }
                }
            });
        }
        // The shortcut button toggles the current folder as a favorite, but only while paste mode
        // is 350. The action comes from the folder operation fragment.
        mActionBarShortcutBtn = (ImageButton) customView.findViewById(2131623939);
        if (mActionBarShortcutBtn != null) {
            mActionBarShortcutBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mActivity.getPasteMode() == 350) {
                        BaseFileManagerFragment folderOp = getFolderOpFragment();
                        handleFolderOpFavoritesMenu(folderOp);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when there is no action bar.
     */
    protected void setDisplayHomeAsUpEnabled(final boolean bEnabled) {
        if (mActionbar != null) {
            mActionbar.setDisplayHomeAsUpEnabled(bEnabled);
        }
    }

    protected void setNavigationDropDownEnabled(final boolean isEnabled){
        // Both title views are required. If either is missing nothing changes, including
        // mNavigationDropDownEnabled. The text is copied from the view shown until now so the
        // title survives the switch.
        if(null != mActionBarTitleWDropDown && null != mActionBarTitleWODropDown){
            if(isEnabled){
                // The text is copied from mActionBarTitle before it is reassigned, because the
                // copy must read the view that was shown until now. When the requested state is
                // already active, the view copies its own text.
                mActionBarTitleWDropDown.setText(mActionBarTitle.getText());
                mActionBarTitle = mActionBarTitleWDropDown;
                mActionBarTitleWDropDown.setVisibility(View.VISIBLE);
                mActionBarTitleWODropDown.setVisibility(View.GONE);
                mNavigationDropDownEnabled = true;
            } else {
                mActionBarTitleWODropDown.setText(mActionBarTitle.getText());
                mActionBarTitle = mActionBarTitleWODropDown;
                mActionBarTitleWDropDown.setVisibility(View.GONE);
                mActionBarTitleWODropDown.setVisibility(View.VISIBLE);
                mNavigationDropDownEnabled = false;
            }
        }
    }

    /**
     * Chooses the title in a fixed order: settings page, then remote device page, then the current
     * directory. With no current directory, the title is left unchanged.
     */
    public void updateActionBarTitle() {
        if (mActionBarTitle != null) {

            if (mActivity.isSettingsPage()==true) {
                mActionBarTitle.setText(2131361832);
            } else if (mActivity.isRemoteDevicePage()) {
                mActionBarTitle.setText(2131361799);
            } else {
                File currDir = mActivity.getCurrDir();
                if (null != currDir) {
                    // For a directory directly under a root, the title names the storage. For any
                    // deeper directory it is just the directory's own name.
                    if (FileUtils.isRootDirectory(currDir.getParent()))  // root directory
                    {
                        // A trailing slash is removed before the prefix tests. For example,
                        // "/storage/sdcard1/" becomes "/storage/sdcard1".
                        String currDirPath = currDir.getAbsolutePath();
                        if (currDirPath.endsWith("/"))
                            currDirPath = currDirPath.substring(0, currDirPath.length() - 1);
                        // Each prefix test first checks that the configured path is non-empty,
                        // because indexOf("") is 0 for any string and would match every directory.
                        // The external card path is tested before SD_CARD_DIR, so a path matching
                        // both gets the external card title.
                        if ((mFileManagerApp.SD_CARD_EXT_DIR.length() != 0) && (currDirPath.indexOf(mFileManagerApp.SD_CARD_EXT_DIR) == 0)) {
                            mActionBarTitle.setText(2131361798);
                        } else if ((mFileManagerApp.SD_CARD_DIR.length() != 0) && (currDirPath.indexOf(mFileManagerApp.SD_CARD_DIR) == 0)) {
                            mActionBarTitle.setText(2131361797);
                        } else if (currDirPath.startsWith("/storage/rfs")) {
                            mActionBarTitle.setText(2131361799);
                        } else {
                            // The USB title is "<label> <index + 1>", so index 0 shows as number
                            // 1. An index outside 0..7 gets a generic title. An index in range
                            // whose stored path is empty or does not prefix the directory leaves
                            // the previous title text in place.
                            int index = FileManagerApp.getUSBIndex(currDirPath, false);
                            FileManagerApp.log("UIControllerBase:  usb index" + index, false);
                            if (index < 0 || index >= 8) {
                                mActionBarTitle.setText(2131361792);
                            } else if (FileManagerApp.mUsbDiskListPath[index].length() != 0 && (currDirPath.indexOf(FileManagerApp.mUsbDiskListPath[index]) == 0)) {
                                mActionBarTitle.setText(mActivity.getResources()
                                        .getString(2131361800) + " " + (index + 1));
                            }
                        }
                    } else {
                        mActionBarTitle.setText(currDir.getName());
                    }
                }
            }
        }
    }

    /**
     * Only sets the remote page flag. The title is refreshed here only while paste mode is 350.
     */
    protected void openRemoteDeviceListFragment() {
        mActivity.setRemoteDevicePage(true);
        if (mActivity.getPasteMode() == 350) {
            mActivity.updateActionBarTitle();
        }
    }

    /**
     * Empty hook. destDir, allowPasteMode and zipFile are ignored in the base controller.
     */
    public void openRequestFolder(String destDir, boolean allowPasteMode, File zipFile) {

    }

    /**
     * A dialog counts as displayed when a fragment with the tag "FILEMANAGER_DIALOG" is found. It
     * returns false when there is no activity.
     */
    public boolean isDialogBeingDisplayed() {
        boolean ret = false;
        if (null != mActivity) {
            Fragment frag = mActivity.getFragmentManager().findFragmentByTag("FILEMANAGER_DIALOG");
            if (null != frag) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Empty hooks for the drop-down's shortcut and recent entries.
     */
    protected void openShortcuts() { }

    protected void openRecent() { }

    /**
     * Restores the search menu item as visible and enabled with its normal icon, and collapses the
     * widget. The title's visibility is not changed here.
     */
    protected void showSearchMenu() {

        if (mSearchbutton != null) {
            mSearchbutton.setVisible(true);
            mSearchbutton.setIcon(2130837543);
            mSearchbutton.setEnabled(true);
        }
        if (mSearchView != null) {
            mSearchView.setVisibility(View.GONE);
            mSearchView.clearFocus();
        }
    }

    /**
     * Hides both the search item and the widget, for states such as paste mode where search is not
     * offered.
     */
    protected void hideSearchMenu() {
        if (mSearchbutton != null) {
            mSearchbutton.setVisible(false);
        }
        if (mSearchView != null) {
            mSearchView.setVisibility(View.GONE);
            mSearchView.clearFocus();
        }
    }

    /**
     * The search item gets a different icon and is disabled while the widget is open, so it cannot
     * be opened twice. The title is hidden to make room for the widget. A null text is passed
     * straight to setQuery.
     */
    public void showSearchWidget(boolean shouldFocus, String text) {
        if (mSearchbutton != null) {
            mSearchbutton.setIcon(2130837529);
            mSearchbutton.setEnabled(false);
        }
        if (mSearchView != null) {
            mSearchView.setVisibility(View.VISIBLE);
            //auto populate the query
            mSearchView.setQuery(text, false);
            if (shouldFocus) {
                setFocusOnSearchView();
            } else {
                mSearchView.clearFocus();
            }
        }

        if (mActionBarTitle != null) {
            mActionBarTitle.setVisibility(View.GONE);
        }
    }

    /**
     * requestFocus alone leaves an iconified widget collapsed. setIconified(false) expands it so
     * the text field can take input.
     */
    private void setFocusOnSearchView() {
        if (mSearchView != null) {
            mSearchView.requestFocus();
            mSearchView.setIconified(false);
        }
    }

    /**
     * Paste mode 350 brings the search item back. Any other paste mode keeps it hidden. The query
     * is not cleared here, so callers that want it empty, such as onClose and the back key, call
     * setQuery themselves.
     */
    public void hideSearchWidget() {
        if (mActivity.getPasteMode() == 350) {
            showSearchMenu();
        } else {
            hideSearchMenu();
        }
        if (mActionBarTitle != null)
            mActionBarTitle.setVisibility(View.VISIBLE);
    }

    /**
     * Paste mode 351 selects one format string and any other mode selects the second. Both take
     * the number of paste files, so getPasteFiles must be non-null whenever the title exists.
     */
    protected void setActionbarPasteModeUi() {
        if (mActionBarTitle != null) {
            String str = "";
            if (mActivity.getPasteMode() == 351) {
                str = mContext.getResources().getString(2131361848, mActivity.getPasteFiles().size());
            } else {
                str = mContext.getResources().getString(2131361849, mActivity.getPasteFiles().size());
            }
            mActionBarTitle.setText(str);
            mActionBarTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The normal title is rebuilt through updateActionBarTitle. The cancel, paste and place items
     * are used without null checks, so onPrepareOptionsMenu must already have filled them.
     */
    protected void clearActionbarPasteModeUi() {
        if (mActionBarTitle != null) {
            updateActionBarTitle();
            mActionBarTitle.setVisibility(View.VISIBLE);
        }
        if (mActionBarPasteBtn != null) {
            mActionBarPasteBtn.setVisibility(View.GONE);
        }
        // Hide cancel and paste menu items
        mCancelbutton.setVisible(false);
        mPastebutton.setVisible(false);
        mPlacebutton.setVisible(false);
    }

    /**
     * Runs on mCurrentHandler's thread. Messages 105 to 107 carry a MultiDelayedMsg in obj and are
     * forwarded to the matching transfer dialog method on the activity. Message 102 refreshes the
     * shortcuts in the left pane. Any other what value is ignored.
     */
    public void handleMessage(Message message) {
        MultiDelayedMsg delayedFileTransferMessageObj = null;
        switch (message.what) {
        case 105:
            delayedFileTransferMessageObj = (MultiDelayedMsg) message.obj;
            mActivity.updateFileTransferDialogWithError(delayedFileTransferMessageObj);
            break;
        case 106:
            delayedFileTransferMessageObj = (MultiDelayedMsg) message.obj;
            mActivity.dismissFileTransferDialog(delayedFileTransferMessageObj);
            break;
        case 107:
            delayedFileTransferMessageObj = (MultiDelayedMsg) message.obj;
            mActivity.updateFileTransferDialog(delayedFileTransferMessageObj);
            break;
        // shortcut removed
        case 102: {
            // The left pane is found by its container id. A fragment there that is not a
            // HomePageTwoPaneFragment is passed over without any log entry, and only a missing
            // fragment is logged.
            final Fragment leftPaneFrag = mActivity
                    .getFragmentManager().findFragmentById(2131624054);
            if (null != leftPaneFrag) {
                if (leftPaneFrag instanceof HomePageTwoPaneFragment) {
                    ((HomePageTwoPaneFragment) leftPaneFrag)
                            .updateShortcuts();
                    FileManagerApp
                            .log("UIControllerBase:  received and processed MESSAGE_SHORTCUT_REMOVED",
                                    false);
                }
            } else {
                FileManagerApp
                        .log("UIControllerBase:  received MESSAGE_SHORTCUT_REMOVED, didnt process because left view doesnt display shortcuts",
                                false);
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Empty hook. The new orientation is ignored in the base controller.
     */
    public void setConfig(int newOrientation) {}

    /*
     * called when the options menu is prepared - the menu items are retrieved and set to the
     * correct state in this method
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        /* Get the references to the menu items from the menu */
        mColumnview = menu.findItem(2131624078);
        // The fields are fetched again on every prepare, so they refer to the menu most recently
        // passed in. The items that are used right away without null checks (add storage, clear
        // recent, settings, update, shortcut, view and sort) must exist in that menu.
        mViewitem = menu.findItem(2131624075);
        mCancelbutton = menu.findItem(2131624096);
        mPastebutton = menu.findItem(2131624092);
        mPlacebutton = menu.findItem(2131624093);
        mNewfolder = menu.findItem(2131624084);
        mSearchbutton = menu.findItem(2131624074);
        mSortItem = menu.findItem(2131624079);
        mCopybutton = menu.findItem(2131624086);
        mMovebutton = menu.findItem(2131624087);
        mRenamebutton = menu.findItem(2131624088);
        mCompressbutton = menu.findItem(2131624089);
        mPrintbutton = menu.findItem(2131624090);
        mDeletebutton = menu.findItem(2131624085);
        mMultiselect = menu.findItem(2131624097);
        mAddStorageButton = menu.findItem(2131624095);
        // These items are hidden by default on every prepare. Code that wants them shown has to
        // run after this method.
        mAddStorageButton.setVisible(false);
        mClearRecentFiles = menu.findItem(2131624094);
        mClearRecentFiles.setVisible(false);
        mActionSettings = menu.findItem(2131624099);
        mActionSettings.setVisible(false);
        mUpdatebutton = menu.findItem(2131624091);

        mUpdatebutton.setVisible(false);
        mSharebutton = menu.findItem(2131624098);
        mShortcutbutton = menu.findItem(2131624073);
        mShortcutbutton.setVisible(false);
        // The action bar shortcut button is hidden together with the shortcut menu item.
        if (mActionBarShortcutBtn != null) {
            mActionBarShortcutBtn.setVisibility(View.GONE);
        }

        mViewitem.setVisible(true);
        mSortItem.setVisible(true);
        // The sort icon follows the stored sort mode through getSortItem, so the menu matches what
        // the sort cases in onOptionsItemSelected set.
        mSortItem.setIcon(getSortItem());

        // View modes 1, 2 and 3 each have an icon. Any other mode keeps whatever icon the item
        // already had.
        switch (mFileManagerApp.getUserSelectedViewMode()) {
        case 1: {
            mViewitem.setIcon(2130837537);
            break;
        }
        case 2: {
            mViewitem.setIcon(2130837535);
            break;
        }
        case 3: {
            mViewitem.setIcon(2130837530);
            break;
        }
        default:
            break;
        }
        // Settings page: the up arrow is shown, the title has no drop-down, and the title is
        // refreshed at once. Home page: no up arrow and no drop-down. Every other page gets the up
        // arrow and the drop-down title.
        if(mActivity.isSettingsPage()){
            setDisplayHomeAsUpEnabled(true);
            setNavigationDropDownEnabled(false);
            updateActionBarTitle();
        } else if((mActivity.isHomePage())){
            setDisplayHomeAsUpEnabled(false);
            setNavigationDropDownEnabled(false);
        } else {
            setDisplayHomeAsUpEnabled(true);
            setNavigationDropDownEnabled(true);
        }
        return false;
    }

    // Sets the action bar menu items depending on the launch mode and paste mode.
    protected void setOptionsMenu() {
        // Launch modes other than 250 get a reduced menu: no new folder, no multiselect and no
        // folder operations, only search, cancel and the normal title. Launch mode 250 also
        // depends on the paste mode.
        if (mActivity.getLaunchMode() != 250) {
            mNewfolder.setVisible(false);
            mMultiselect.setVisible(false);
            showSearchMenu();
            clearActionbarPasteModeUi();
            hideFolderOpActionItems();
            mCancelbutton.setVisible(true);
            mPrintbutton.setVisible(false);
            mSharebutton.setVisible(false);
        }
        else {
            mNewfolder.setVisible(true);
            if (mActivity.getPasteMode() == 350) {
                mMultiselect.setVisible(true);
                // The count comes from the list operation fragment that getOperationFragment
                // returns for the multiselect id. It stays 0 when that fragment is missing, is not
                // a FileOperationsFragment, or has no adapter. Multiselect is then shown but
                // disabled.
                long adapterSize = 0;
                BaseFileManagerFragment fl = getOperationFragment(2131624097);
                if (fl != null && fl instanceof FileOperationsFragment) {
                    IconifiedTextListAdapter adapter = ((FileOperationsFragment) fl).getAdapter();
                    if (adapter != null)
                        adapterSize = adapter.getCount();
                }
                if (adapterSize == 0) {
                    mMultiselect.setEnabled(false);
                } else {
                    mMultiselect.setEnabled(true);
                }

                showSearchMenu();
                clearActionbarPasteModeUi();

            } else {
                // In paste mode the view, sort, multiselect, print, share and search items and the
                // folder operations are hidden. The title shows the paste count instead.
                mViewitem.setVisible(false);
                mSortItem.setVisible(false);
                // mNewfolder moves to the overflow while pasting.
                mNewfolder.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                mMultiselect.setVisible(false);
                mPrintbutton.setVisible(false);
                mSharebutton.setVisible(false);
                hideSearchMenu();
                setActionbarPasteModeUi();
                hideFolderOpActionItems();
            }
        }
    }

    /**
     * Handles the selection of an options menu item
     *
     * @return - true, if the item was handled
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts as handled. Only the home case and unknown ids can change it.
        boolean bResult = true;

        // Handle item selection
        final int id = item.getItemId();

        // The target fragment is resolved once from the item id before the switch. On the settings
        // page it is null, so the cases that check fl do nothing there.
        final BaseFileManagerFragment fl = getOperationFragment(id);

        switch (id) {
        case 2131624084:
        {
            // The new folder and delete dialogs are requested even when fl is null. Rename and
            // compress need fl to supply the prefilled name, so they are skipped without it.
            mActivity.showDialog(2131624084, "", fl);
            break;
        }
        case 2131624085:
        {
            mActivity.showDialog(7, "", fl);
            break;
        }
        case 2131624086:
        {
            if (fl != null) {
                // After handleCopy, favorites and the highlighted item are reselected and
                // shortcuts and recent files are updated. The menu is then invalidated so it is
                // prepared again with whatever paste state the copy set. The move case follows the
                // same order.
                fl.handleCopy();
                selectHighlightItemInFavorites();
                fl.selectCurrentHighlightedItem();
                fl.updateShortcutsAndRecent();
                mActivity.invalidateOptionsMenu();
            }
            break;
        }
        case 2131624087:
        {
            if (fl != null) {
                fl.handleMove();
                selectHighlightItemInFavorites();
                fl.selectCurrentHighlightedItem();
                fl.updateShortcutsAndRecent();
                mActivity.invalidateOptionsMenu();
            }
            break;
        }
        case 2131624088:
        {
            if (fl != null) {
                mActivity.showDialog(8, fl.getFileName(), fl);
            }
            break;
        }
        case 2131624089:
        {
            if (fl != null) {
                mActivity.showDialog(18, fl.getZipFileName(), fl);
            }
            break;
        }
        case 2131624092:
        case 2131624093:
        {
            if (fl != null) {
                // Same sequence as the action bar paste button: paste (an empty path without a
                // current directory), leave paste mode, clear the paste files, rebuild the menu.
                File cf = mActivity.getCurrDir();
                fl.handlePaste(mActivity.getPasteFiles(), (cf != null) ? cf.toString() : "");
                mActivity.setPasteMode(350);
                mActivity.setPasteFiles(null);
                mActivity.invalidateOptionsMenu();
            }
            break;
        }
        case 2131624091:
        {
            if (fl != null) {
                fl.handleUpdateFile();
            }
            break;
        }
        case 2131624094:
        {
                // Clearing recent files asks for confirmation first. No dialog is built while the
                // activity is finishing.
                if (mActivity != null && !mActivity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(2131361831);
                    builder.setMessage(2131361854);
                    builder.setNegativeButton(2131361856,
                            null);
                    builder.setPositiveButton(2131361855,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // The removal happens only on the positive button. fl is the
                                    // home fragment chosen for this id, and it is refreshed only
                                    // if one was found.
                                    mFileManagerApp.removeAllRecentFiles();
                                    if (fl != null) {
                                        fl.updateRecentFiles();
                                    }
                                }
                            });
                    AlertDialog dialog = builder.create();
                    if (dialog != null) {
                        mActivity.showDialog(dialog);
                    }
                }
            break;
        }
        case 2131624074:
        {
            // The search widget opens focused with a null query.
            showSearchWidget(true, null);
            break;
        }
        case 2131624096:
        {
            // In launch mode 250, cancel leaves paste mode, clears the paste files and rebuilds
            // the menu. The selected items are cleared only when a paste mode other than 350 was
            // active. In any other launch mode, cancel finishes the activity.
            if (mActivity.getLaunchMode() == 250) {
                if (mActivity.getPasteMode() != 350) {
                    // clear temporary storage
                    clearSelectedItems();
                }
                mActivity.setPasteMode(350);
                mActivity.setPasteFiles(null);
                mActivity.invalidateOptionsMenu();

            } else {
                mActivity.finish();
            }
            break;
        }
        case 2131624097:
        {
            if (fl != null) {
                fl.handleSelectMultiple();
            }
            break;
        }
        case 2131624090:
        {
            if (fl != null) {
                fl.handlePrint();
            }
            break;
        }
        case 2131624098:
        {
            if (fl != null) {
                fl.handleShare();
            }
            break;
        }
        case android.R.id.home:
        {
            // The result of handleHomeOption is returned. The base hook returns false, so the up
            // button is reported as unhandled unless a subclass overrides it.
            bResult = handleHomeOption();
            break;
        }
        case 2131624078:
        {
            // The icon changes at once. The mode is stored and the view switched only when it
            // differs from the stored mode. The mode is stored even when fl is null, and then no
            // view is switched. Mode 3 is handled here, mode 1 and mode 2 in the next two cases.
            mViewitem.setIcon(2130837530);
            if (mFileManagerApp.getUserSelectedViewMode() != 3) {
                mFileManagerApp.setUserSelectedViewMode(3);
                if (fl != null) {
                    fl.switchView(3, true);
                }
            }
            break;
        }
        case 2131624076:
        {
            mViewitem.setIcon(2130837537);
            if (mFileManagerApp.getUserSelectedViewMode() != 1) {
                mFileManagerApp.setUserSelectedViewMode(1);
                if (fl != null) {
                    fl.switchView(1, true);
                }
            }
            break;
        }
        case 2131624077:
        {
            mViewitem.setIcon(2130837535);
            if (mFileManagerApp.getUserSelectedViewMode() != 2) {
                mFileManagerApp.setUserSelectedViewMode(2);
                if (fl != null) {
                    // Only the mode 2 case shows the sort item again, with the current sort icon,
                    // and only when a fragment exists.
                    mSortItem.setVisible(true);
                    mSortItem.setIcon(getSortItem());
                    fl.switchView(2, true);
                }
            }
            break;
        }
        case 2131624080:
        {
            // Each sort case acts only when the stored sort mode differs. It then sets the icon
            // that getSortItem maps to that mode (for example 300 gets the same icon as
            // getSortItem's case 300) and hands the mode to setUpViewSorting. This method does not
            // write the sort mode to mFileManagerApp itself.
            if (mFileManagerApp.getSortMode() != 300) {
                mSortItem.setIcon(2130837544);
                if (fl != null) {
                    fl.setUpViewSorting(300);
                }
            }
            break;
        }
        case 2131624081:
        {
            if (mFileManagerApp.getSortMode() != 302) {
                mSortItem.setIcon(2130837546);
                if (fl != null) {
                    fl.setUpViewSorting(302);
                }
            }
            break;
        }
        case 2131624082:
        {
            if (mFileManagerApp.getSortMode() != 303) {
                mSortItem.setIcon(2130837545);
                if (fl != null) {
                    fl.setUpViewSorting(303);
                }
            }
            break;
        }
        case 2131624083:
        {
            if (mFileManagerApp.getSortMode() != 301) {
                mSortItem.setIcon(2130837547);
                if (fl != null) {
                    fl.setUpViewSorting(301);
                }
            }
            break;
        }
        case 2131624073:
        {
            handleFolderOpFavoritesMenu(fl);
            break;

        }
        case 2131624099:
        {
            launchSettings();
            break;
        }
        default:
        {
            // Unknown ids return false so the caller can pass the item on to other handlers.
            bResult = false;
        }
        }

        return bResult;
    }

    /**
     * Sets only the settings page flag. The rebuilt menu then takes the settings branch of
     * onPrepareOptionsMenu, with the up arrow and the settings title.
     */
    protected void launchSettings() {
        if (mActivity != null) {
            mActivity.setSettingsPage(true);
            mActivity.invalidateOptionsMenu();
        }
    }

    protected void clearSelectedItems() { };

    protected void selectHighlightItemInFavorites() { };

    /**
     * Maps a menu item id to one of four hooks: list, list frame, folder or home. It returns null
     * on the settings page and for any id not listed, such as search, cancel, home and settings.
     */
    protected BaseFileManagerFragment getOperationFragment(int id) {

        BaseFileManagerFragment fragment = null;
        if (mActivity != null && mActivity.isSettingsPage()) {
            return null;
        }
        switch (id) {
            // List
        case 2131624092:
        case 2131624093:
        case 2131624097:
        case 2131624084:
             fragment = getListOpFragment();
            break;

            // List Frame
        case 2131624076:
        case 2131624077:
        case 2131624078:
        case 2131624080:
        case 2131624081:
        case 2131624082:
        case 2131624083:
            fragment = getListOpFrameFragment();
            break;

            // Folder
        case 2131624098:
        case 2131624091:
        case 2131624090:
        case 2131624089:
        case 2131624088:
        case 2131624087:
        case 2131624086:
        case 2131624085:
        case 2131624073:
            fragment = getFolderOpFragment();
            break;

            // Home Page
        case 2131624094:
             fragment = getHomeFragment();
            break;
        default:
            fragment = null;
        }
        return fragment;
    }

    protected BaseFileManagerFragment getListOpFragment() { return null; }

    /**
     * Uses the list operation fragment unless a subclass supplies a separate list frame.
     */
    protected BaseFileManagerFragment getListOpFrameFragment() {
        return getListOpFragment();
    }

    protected BaseFileManagerFragment getFolderOpFragment() { return null; }

    protected BaseFileManagerFragment getHomeFragment() { return null; }

    protected boolean handleHomeOption() { return false; };

    /**
     * Toggles the current folder between shortcut and not shortcut. The two icons are swapped only
     * when deleteShortcut or addShortcut reports success. Nothing changes when fl or the current
     * directory is null.
     */
    protected void handleFolderOpFavoritesMenu(BaseFileManagerFragment fl) {
        // Toggle Favorites
        if (fl != null) {
            File currDir = mActivity.getCurrDir();
            if (null != currDir) {
                if (mFileManagerApp.isShortcut(currDir.getAbsolutePath())) {
                    if (fl.deleteShortcut(currDir.getAbsolutePath())) {
                        if (mShortcutbutton != null)
                            mShortcutbutton.setIcon(2130837508);
                        if (mActionBarShortcutBtn != null)
                            mActionBarShortcutBtn.setImageResource(2130837508);
                    }
                } else {
                    if (fl.addShortcut(currDir)) {
                        if (mShortcutbutton != null)
                            mShortcutbutton.setIcon(2130837509);
                        if (mActionBarShortcutBtn != null)
                            mActionBarShortcutBtn.setImageResource(2130837509);
                    }
                }
            }
        }
    }

    /**
     * Maps sort modes 300 to 303 to icons. Any other mode falls back to the same icon as mode 300.
     */
    protected int getSortItem() {
        int iconID = 2130837544;
        switch (mFileManagerApp.getSortMode()) {
        case 300:
            iconID = 2130837544;
            break;
        case 301:
            iconID = 2130837547;
            break;
        case 302:
            iconID = 2130837546;
            break;
        case 303:
            iconID = 2130837545;
            break;
        }
        return iconID;
    }

    /*	enable or disable View Mode selection
     */
    public void disableViewModeSelection() {
        // The view item is disabled and given a separate icon. enableViewModeSelection is the
        // counterpart.
        if (mViewitem != null) {
            mViewitem.setIcon(2130837529);
            mViewitem.setEnabled(false);
        }
    }

    /**
     * Re-enables the item and restores the icon for view modes 1 to 3. For any other mode, the
     * icon set by disableViewModeSelection stays even though the item is enabled.
     */
    public void enableViewModeSelection() {
        if (mViewitem != null) {
            mViewitem.setEnabled(true);
            switch (mFileManagerApp.getUserSelectedViewMode()) {
            case 1: {
                mViewitem.setIcon(2130837537);
                break;
            }
            case 2: {
                mViewitem.setIcon(2130837535);
                break;
            }
            case 3: {
                mViewitem.setIcon(2130837530);
                break;
            }
            }
        }

    }

    /**
     * These five items are used without null checks, so the menu must have been prepared first.
     * Print and share are not part of this group and are handled separately in setOptionsMenu.
     */
    protected void hideFolderOpActionItems() {
        mCopybutton.setVisible(false);
        mMovebutton.setVisible(false);
        mRenamebutton.setVisible(false);
        mDeletebutton.setVisible(false);
        mCompressbutton.setVisible(false);
    }

    protected void showFolderOpActionItems() {
        mCopybutton.setVisible(true);
        mMovebutton.setVisible(true);
        mRenamebutton.setVisible(true);
        mDeletebutton.setVisible(true);
        mCompressbutton.setVisible(true);
    }

    /**
     * Back first leaves any paste mode other than 350 and consumes the key. Otherwise, if the
     * search widget is visible, it closes the widget and clears the query. The exception is when
     * the home fragment is a PaneOneBaseFileBrowseFragment showing search results: then false is
     * returned so the default back handling runs. In all other cases the key is not consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = false;
        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK: {
            if (mActivity.getPasteMode() != 350) {
                // clear the temp selection array
                clearSelectedItems();
                mActivity.setPasteMode(350);
                mActivity.setPasteFiles(null);
                mActivity.invalidateOptionsMenu();
                bResult = true;

            } else if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {

                /* If search results are currently shown, do not hide the search widget;
                   rely on the default back behavior. */
                BaseFileManagerFragment paneOneFragment = getHomeFragment();
                if (paneOneFragment != null && paneOneFragment instanceof PaneOneBaseFileBrowseFragment) {
                    if (((PaneOneBaseFileBrowseFragment) paneOneFragment).isShowingSearchResults()) {
                        FileManagerApp.log("UIControllerBase: Don't hide Search Widget since it's Search Results page", false);
                        return bResult; // Result should be false
                    }
                }
                hideSearchWidget();
                mSearchView.setQuery(null, false);
                bResult = true;
            }
            break;
        }

        default:
            break;
        }
        return bResult;
    }

    /**
     * The search key is consumed without action while the search item is hidden or an action mode
     * is running. Otherwise a short press that was not cancelled opens the widget focused with an
     * empty query, and a long or cancelled press is left unconsumed here.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bResult = false;
        switch (keyCode) {

        case KeyEvent.KEYCODE_SEARCH:
            {
                if ((mSearchbutton != null && !mSearchbutton.isVisible()) || mActivity.getActionMode() != null) {
                    // Search menu is hidden or an action mode is active - consume the key
                    // so that other clients don't launch their own search
                    FileManagerApp.log("UIControllerBase: Consuming Search key", false);
                    bResult = true;
                } else {
                    if (!event.isLongPress() && !event.isCanceled()) {
                        showSearchWidget(true, "");
                        bResult = true;
                    }
                }
            }
        default:
            break;
        }
        return bResult;
    }

    /**
     * A search long press is consumed only in the same hidden-item or action-mode states as
     * onKeyUp. A menu long press is consumed in every case.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean bResult = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_SEARCH: {
            if ((mSearchbutton != null && !mSearchbutton.isVisible()) || mActivity.getActionMode() != null) {
                // Search menu is hidden or an action mode is active - consume the long press
                FileManagerApp.log("UIControllerBase: Consuming Search key", false);
                bResult = true;
            }
            break;
        }
        case KeyEvent.KEYCODE_MENU: {
            FileManagerApp.log("UIControllerBase:  MENU long press", false);
            bResult = true;
            break;
        }
        default:
            break;
        }

        return bResult;
    }

	/*
	 * After a cut transfer finishes, leaves paste mode and syncs shortcuts and recent files
	 * to the new paths
	 */
    public void handleActionTransferFinished(Intent intent) {
        // Only transfers whose "PASTEREASON" extra is "REASONCUT" are handled. Paste mode returns
        // to 350 and each moved path is updated in the shortcuts and recent files. Other transfers
        // change nothing here.
        String transferType = intent.getStringExtra("PASTEREASON");
        if ("REASONCUT".equals(transferType)) {
            mActivity.setPasteMode(350);

            Bundle extras = intent.getExtras();
            ArrayList<String> source = extras.getStringArrayList("SOURCEFILENAME");
            String dest = extras.getString("DESTFILENAME");
            // The i-th destination is paired with the i-th source. An entry whose destination is
            // null is skipped, so its shortcut and recent entry keep the old path.
            ArrayList<String> destPathList = FileUtils.getCopyMoveDestinationPath(source, dest);
            if (source != null && destPathList != null) {
                for (int i = 0; i < source.size(); i++) {
                    String fromFile = source.get(i);
                    String tempDest = destPathList.get(i);

                    FileManagerApp.log("UIControllerBase:  path before move is " + fromFile
                            + " path after move is" + tempDest, false);
                    if (tempDest != null) {
                        mFileManagerApp.syncShortcut(fromFile, tempDest);
                        mFileManagerApp.syncRecentFile(fromFile, tempDest);
                    }
                }
            }
        }
    }

    /**
     * Method which gets called if the onCreate method of the activity retrieves
     * the ACTION_VIEW action as a part of the intent.
     *
     * @param intent - Action View Intent
     */
    public void handleActionView(Intent intent) {
        // Resolves the intent's data to a File in one of two ways. A content URI is queried and
        // the path is read from the first row's SUGGEST_COLUMN_TEXT_2 column. A file URI's path is
        // used directly. Any other scheme leaves the file null and shows the error toast.
        // Exceptions are caught, printed and also shown as that toast, and the finally block
        // closes a cursor that is still open.
        Cursor c = null;
        try {
            FileManagerApp.log("UIControllerBase: onCreate received intent = ACTION_VIEW", false);
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri data = intent.getData();
                String type = intent.getType();
                if (null != data) {
                    FileManagerApp.log("UIControllerBase: intent is ACTION_VIEW uri=" + data, false);
                    String path = null;
                    File file = null;
                    if (data.toString().startsWith("content://")) {
                        // Read the file path from the search suggestion columns
                        c = mContext.getContentResolver().query(data, null, null, null, null);
                        if (c != null) {
                            c.moveToFirst();

                            // The TEXT_1 index is overwritten at once, but getColumnIndexOrThrow
                            // still throws when that column is missing. Both suggestion columns
                            // must exist, or the catch block shows the error toast.
                            int idx = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
                            idx = c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2);
                            String dataPath = c.getString(idx);
                            file = new File(dataPath);
                            // The cursor is closed here and the reference cleared, so the finally
                            // block does not close it a second time.
                            c.close();
                            c = null;
                        } else {
                            FileManagerApp.log("UIControllerBase: intent is ACTION_VIEW cursor is null", true);
                            // With global search behind, the activity is finished but the method
                            // carries on with a null file, so the error toast further down is
                            // still shown.
                            if(mActivity.isGlobalSearchBehind()){
                                mActivity.finish();
                            } else {
                                Toast.makeText(mActivity, 2131361862, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }else if(data.toString().startsWith("file://")){
                        // For example, the path "/sdcard0/a.txt" becomes "/storage/sdcard0/a.txt",
                        // while "/storage/sdcard0/a.txt" is kept as it is.
                        path = data.getPath();
                        if(null != path){
                            // Paths outside /storage get the /storage prefix
                            if(!path.startsWith("/storage"))
                                path = "/storage" + path;
                            FileManagerApp.log("UIControllerBase: file path is:  " + path, true);
                            file = new File(path);
                        }
                    }


                    if (file != null) {
                        // Files are refused with a toast while a home fragment exists and a
                        // dialog, a paste mode other than 350 or an action mode is active.
                        // Otherwise the file is opened, with the zip view flag set for the
                        // "application/zip" type. Anything that is not a regular file, including a
                        // path that does not exist, is browsed as a folder without paste.
                        if (file.isFile()) {
                            FileManagerApp.log("UIControllerBase: opening file " + file, false);
                            // do not open files while a dialog, paste mode or action mode is active
                            if (getHomeFragment() != null
                                    && (isDialogBeingDisplayed()
                                            || (mActivity.getPasteMode() != 350)
                                            || mActivity.getActionMode() != null)) {
                                Toast.makeText(mActivity,
                                        2131361899, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if ("application/zip".equals(type)) {
                                mActivity.setViewZip(true);
                            }
                            mActivity.openFile(file);
                        } else {
                            FileManagerApp.log("UIControllerBase: browse folder " + file, false);
                            openRequestFolder(file.getAbsolutePath(), false, null);
                        }
                    } else {
                        Toast.makeText(mActivity, 2131361862, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, 2131361862, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mActivity, 2131361862, Toast.LENGTH_SHORT).show();
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

    }

    /**
     * Empty hook. Search intents are not handled in the base controller.
     */
    public void handleActionSearch(final Intent intent) {}

    public void addSearchFragments(int id) {
        mSearchFragments.add(id);
    }

    public boolean isSearchFragmentsEmpty() {
        return mSearchFragments.isEmpty();
    }

    public void clearSearchBackStack() {
        if (!mSearchFragments.isEmpty()) {
            FileManagerApp.log("UIControllerBase: purging backstack from Search", false);
            // POP_BACK_STACK_INCLUSIVE pops every back stack entry down to and including the first
            // recorded id, so all later search entries go with it. The list is then replaced with
            // an empty one.
            mActivity.getFragmentManager().popBackStack(mSearchFragments.get(0), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mSearchFragments = new ArrayList<Integer>();
        }
    }

    /**
     * Forgets the recorded ids but leaves the fragment back stack as it is.
     */
    public void clearSearchBackStackWithoutPopping() {
        mSearchFragments = new ArrayList<Integer>();
    }

    public void refreshAfterMountUnmount(String path, boolean refreshRight) { }

    /**
     * check if this is a file transfer result intent
     */
    public boolean isFileTransferResultIntent(Intent theintent) {
        // True only for the "com.mot.FileManagerIntents.ACTION_SHOW_TRANSFER_DIALOG" action with
        // the "TRANSFER_FILE_INTENT_TYPE" extra equal to 2. A missing extra reads as 0 and gives
        // false.
        if (theintent != null) {
            if ("com.mot.FileManagerIntents.ACTION_SHOW_TRANSFER_DIALOG".equals(theintent.getAction())) {
                if (2 ==
                    theintent.getIntExtra("TRANSFER_FILE_INTENT_TYPE", 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    /* switches the list frame fragment to the given view mode (list/thumbnail/column) */
    public void refreshAfterSwitchView(int mode) {
        // Re-enables view mode selection and switches the list frame to the given mode. The mode
        // is not stored in mFileManagerApp here. Nothing happens when there is no list frame
        // fragment.
        BaseFileManagerFragment fl = getListOpFrameFragment();
        if (fl != null) {
            enableViewModeSelection(); // allow View Mode to be switched
            fl.switchView(mode, true);
            }
    }

    /**
     * The preview folder is deleted on a separate DeleteThread, so this call returns before the
     * deletion ends. Nothing is started when the folder does not exist.
     */
    public void discardPreviewedZipFile() {
        File fileZip = new File(FileManagerApp.getPreviewZipTmpFolder());
        try {
            if (fileZip.exists()) {
                FileManagerApp.log("UIControllerBase: Delete preview zip tmp folder", true);
                ArrayList<String> fileArray = new ArrayList<String>();
                fileArray.add(FileManagerApp.getPreviewZipTmpFolder());
                new DeleteThread(fileArray, null, mActivity, mContext).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits the transaction, allowing state loss while the activity is paused
     */
    protected int commitFragmentSafely(FragmentTransaction frgTransition) {
        // Returns -1 when there is no activity, no transaction, the activity is finishing, or the
        // commit throws. Otherwise it returns commit's result, which is the back stack id when the
        // transaction was added to the back stack and negative otherwise. While the activity is
        // paused, commitAllowingStateLoss avoids the exception commit raises after the state has
        // been saved, but the change can be lost if that state is restored.
        int nRet = -1;
        if (mActivity == null || frgTransition == null || mActivity.isFinishing()) {
            return nRet;
        }
        try {
            if (!mActivity.isActivityPaused()) {
                nRet = frgTransition.commit();
            } else {
                nRet = frgTransition.commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nRet;
    }

    /**
     * The back stack is emptied and the content view reset first. initActionBar then inflates a
     * new custom view and rebinds every action bar field, and only after that is the title filled
     * in.
     */
    protected void switchforWebTopInSetting() {
        switchInSettingScreen();
        initActionBar();
        updateActionBarTitle();
    }

    /**
     * NONE, HOME and BROWSE all go to switchPanelInBrowse. SEARCH is switched only when curFrag is
     * a PaneOneBaseFileBrowseFragment, otherwise nothing happens. Without an activity or fragment
     * manager, the call is logged and returns.
     */
    protected void createSwitchedFragments(INDEX_FRAG_TYPE type, Fragment curFrag, ArrayList<IconifiedText> files) {
        if (mActivity == null) {
            FileManagerApp.log("UIControllerBase:  createSwitchedFragments: mActivity is null", true);
            return;
        }

        FragmentManager fm = mActivity.getFragmentManager();
        if (fm == null) {
            FileManagerApp.log("UIControllerBase:  createSwitchedFragments: fm is null", true);
            return;
        }

        switch (type) {
        case INDEX_FRAG_NONE:
        case INDEX_FRAG_HOME:
        case INDEX_FRAG_BROWSE: {
            switchPanelInBrowse(curFrag, files);
        }
            break;
        case INDEX_FRAG_SEARCH: {
            if (curFrag instanceof PaneOneBaseFileBrowseFragment) {
                switchPanelInSearch((PaneOneBaseFileBrowseFragment) curFrag);
            }
            break;
        }
        case INDEX_FRAG_REMOTE_DEVICE: {
            switchPanelInDeviceList(files);
            break;
        }
        case INDEX_FRAG_SETTING: {
            switchInSettingScreen();
            break;
        }
        default:
            break;
        }
    }

    protected void switchInSettingScreen() {
        FragmentManager fm = null;
        int nFragCnt = 0;
        if (mActivity == null || mActivity.getFragmentManager() == null) {
            return;
        }
        fm = mActivity.getFragmentManager();
        try {
            // popBackStack is asynchronous, so the entry count is read once and one pop is queued
            // for each entry instead of looping until the stack is empty. An exception stops the
            // loop, but setSwitchedContentView still runs.
            nFragCnt = fm.getBackStackEntryCount();
            for (int i = 0; i < nFragCnt; i++) {
                fm.popBackStack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setSwitchedContentView();
    }
    /**
     * Empty hook called by switchInSettingScreen after the back stack pops are queued.
     */
    protected void setSwitchedContentView() {
        // Do nothing here. Subclasses need to override this method.
    }

    /**
     * Returns the adapter's selection, or null when the fragment or its adapter is missing.
     * Callers must handle null.
     */
    protected ArrayList<IconifiedText> getSelectedItemsInFragment(FileOperationsFragment aFrag) {
        ArrayList<IconifiedText> selectedItems = null;
        if (aFrag != null) {
            IconifiedTextListAdapter adapter = aFrag.getAdapter();
            if (adapter != null) {
                selectedItems = adapter.getSelectItems();
            }
        }
        return selectedItems;
    }

    /**
     * Empty hooks for the search, device list and browse panel switches chosen by
     * createSwitchedFragments.
     */
    protected void switchPanelInSearch(PaneOneBaseFileBrowseFragment curFrag) {

    }

    protected void switchPanelInDeviceList(ArrayList<IconifiedText> selectedItems) {

    }

    protected void switchPanelInBrowse(Fragment curFrag, final ArrayList<IconifiedText> selectedItems) { }

    protected void showSelectionAfterSwitchPanels(Runnable runnable,
            final ArrayList<IconifiedText> selectedItems) {
        // Nothing is posted unless an action mode is active. mSelectedItems is set before the
        // runnable is posted, so it holds the list by the time the runnable runs 3000 ms later on
        // mCurrentHandler.
        if (mActivity != null && (mCurrentHandler != null) && mActivity.getActionMode() != null) {
            mSelectedItems = selectedItems;
            mCurrentHandler.postDelayed(runnable, HIGHLIGHT_UPDATE_DELAY);
        }
    }

    /**
     * Replaces the container's content with newFrag using a fade, and adds the change to the back
     * stack under a null name when asked. The commit goes through commitFragmentSafely, so it also
     * takes effect while the activity is paused.
     */
    protected void commitFragForPanelSwitch(Fragment newFrag, int id,
            boolean shouldAddToBackStack) {
        if ((mActivity != null) && (newFrag != null)) {
            FragmentManager fm = mActivity.getFragmentManager();
            if (fm == null) {
                FileManagerApp.log("UIControllerBase: :   commitFragForPanelSwitch: fm is null", true);
                return;
            }
            FragmentTransaction frgTransition = fm.beginTransaction();
            frgTransition.replace(id, newFrag);
            if (shouldAddToBackStack) {
                frgTransition.addToBackStack(null);
            }
            frgTransition.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(frgTransition);
        } else {
            FileManagerApp.log("UIControllerBase: :   commitFragForPanelSwitch: mActivity or frag is null", true);
        }
    }

    /*
     * Removes the dialog fragment if it is shown
     */
    public void switchforWebTop(Configuration newConfig) {
        if (mActivity != null) {
            FragmentManager fm = mActivity.getFragmentManager();
            if (fm != null) {
                Fragment frag = fm.findFragmentByTag("FILEMANAGER_DIALOG");
                if (frag != null) {
                    FragmentTransaction frgTransition = fm.beginTransaction();
                    frgTransition.remove(frag);
                    commitFragmentSafely(frgTransition);
                }
            }
        }
    }

    /**
     * Panel kinds switched by createSwitchedFragments. NONE and HOME are treated the same as
     * BROWSE there.
     */
    public enum INDEX_FRAG_TYPE {
        INDEX_FRAG_NONE, INDEX_FRAG_HOME, INDEX_FRAG_REMOTE_DEVICE,
        INDEX_FRAG_SEARCH, INDEX_FRAG_BROWSE, INDEX_FRAG_SETTING
    }
}
