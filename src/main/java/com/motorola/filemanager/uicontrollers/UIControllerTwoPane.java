/*
 * Runs the tablet-style two-pane screen. Container content1 (the left pane) and content2 (the
 * right pane) are filled with fragments through FragmentManager transactions, and the choice
 * depends on activity state: current directory, view mode, browse mode and paste mode.
 * openRequestFolder is the main way to navigate; it updates that state and then swaps or refreshes
 * both panes. Back-key, Home, search, menu and webtop-switch handling all look up the panes by
 * container id. They share mLLyout and mCLyout, which setContentView or setSetSwitchedContentView
 * must fill before setConfig can apply pane weights, and mSearchFragments, the back-stack ids of
 * stacked search transactions.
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
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.SettingsFragment;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.base.HomePageBaseFragment;
import com.motorola.filemanager.base.PaneOneBaseFileBrowseFragment;
import com.motorola.filemanager.base.RemoteDevicesBaseFragment;
import com.motorola.filemanager.onepane.HomePageOnePaneFragment;
import com.motorola.filemanager.onepane.OnePaneFileBrowseFragment;
import com.motorola.filemanager.onepane.RemoteDevicesOnePaneFragment;
import com.motorola.filemanager.twopane.ColumnViewFrameFragment;
import com.motorola.filemanager.twopane.DetailedInfoFragment;
import com.motorola.filemanager.twopane.HomePageTwoPaneFragment;
import com.motorola.filemanager.twopane.LeftFileBrowseFragment;
import com.motorola.filemanager.twopane.RemoteDevicesTwoPaneFragment;
import com.motorola.filemanager.twopane.RightFileBrowseFragment;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

/**
* See the master class {@link UIControllerBase}
*/
public class UIControllerTwoPane extends UIControllerBase {
  /**
   * Right-pane container, looked up in setContentView and setSwitchedContentView. setConfig
   * returns early while this or mLLyout is still null.
   */
  private LinearLayout mCLyout;
  
  /**
  * Constructor of UIControllerTwoPane class
  * @param activity MainFileManagerActivity
  * @param fileManagerApp FileManagerApp
  * @param savedInstanceState
  */
  public UIControllerTwoPane(MainFileManagerActivity activity, FileManagerApp fileManagerApp,
                             boolean savedInstanceState) {
      // Only the base class is set up here. No layout exists and no pane fields are filled until
      // setContentView runs.
      super(activity, fileManagerApp, savedInstanceState);
 }

  /**
  * See {@link UIControllerBase#setContentView}
  */
  public void setContentView() {
    // Without an activity there is no window to inflate into, so this logs and does nothing.
    if(mActivity == null) {
      FileManagerApp.log("UIControllerTwoPane: " +
                          " setContentView: mActivity is null", true);
      return;
    }

    // The multipane layout must be set before the findViewById calls below, because both pane
    // containers live in it.
    mActivity.setContentView(R.layout.main_multipane);

    mLLyout = (LinearLayout) mActivity.findViewById(R.id.content1);
    // Only the left container gets the activity as its drag listener; the right container gets
    // none here.
    mLLyout.setOnDragListener(mActivity);
    mCLyout = (LinearLayout) mActivity.findViewById(R.id.content2);

    // Intent handling has a fixed priority: an ACTION_VIEW intent first, then a file-transfer
    // result, then the home page on a fresh start, and only on a restore the browse-mode reset.
    Intent intent = mActivity.getIntent();
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      handleActionView(intent);
    } else if (isFileTransferResultIntent(intent)) {
      // A transfer result navigates only when the DESTFILENAME extra is present. allowPasteMode is
      // false, so openRequestFolder refuses with a toast unless paste mode is 350.
      String destDir = intent.getStringExtra("DESTFILENAME");
      if (destDir != null) {
        FileManagerApp.log("UIControllerTwoPane: processTransferDialogIntent() destDir = "
                + destDir, false);
        openRequestFolder(destDir, false, null);
      }
    } else if (!mSavedInstanceState) {
      // A home page is added only on a fresh start. On a restore the fragment manager brings back
      // the earlier fragments, and adding here would stack a second one on content1. The right
      // pane is not filled here.
      HomePageTwoPaneFragment df = new HomePageTwoPaneFragment(R.layout.main_browse_view,
                                      mSavedInstanceState);
      FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
      ft.replace(R.id.content1, df);
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
      commitFragmentSafely(ft);
    } else if (mActivity.getBrowseMode() == 2) {
      // leave search result mode when restoring
      mActivity.setBrowseMode(1);
    }
  }

  /**
  * See {@link UIControllerBase#isBrowsingRemote}
  */
  public boolean isBrowsingRemote() {
    // Remote only when the right pane holds a fragment that is not the remote device list and the
    // current directory path starts with /storage/rfs. For example, /storage/rfs/share with a
    // browse fragment on the right gives true; the same directory with the device list showing
    // gives false.
    boolean isRemote = false;

    if(mActivity != null && mActivity.getFragmentManager() != null) {
      Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);
      if (fragment != null && !(fragment instanceof RemoteDevicesBaseFragment)) {
        if (mActivity.getCurrDir() != null && mActivity.getCurrDir().getAbsolutePath().startsWith("/storage/rfs"))
          isRemote = true;
      }
    }

    return isRemote;
  }

  /**
  * See {@link UIControllerBase#backToRemoteDeviceList}
  */
  public void backToRemoteDeviceList() {
    // The base class runs first, and then the activity is flagged as on the home page before both
    // panes are replaced.
    if(mActivity != null) {
      super.backToRemoteDeviceList();

      mActivity.setHomePage(true);

      if(mActivity.getFragmentManager() != null) {
        // Two separate transactions put the home page on the left and the remote device list on
        // the right, so each is committed on its own.
        HomePageTwoPaneFragment df = new HomePageTwoPaneFragment(R.layout.main_browse_view,
                                                                  true);
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.replace(R.id.content1, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(ft);

        RemoteDevicesTwoPaneFragment rdf = new RemoteDevicesTwoPaneFragment();
        FragmentTransaction rft = mActivity.getFragmentManager().beginTransaction();
        rft.replace(R.id.content2, rdf);
        rft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(rft);
      }
    }
  }

  /**
  * See {@link UIControllerBase#removeBrowseTimer}
  */
  public void removeBrowseTimer() {
    if(mActivity == null || mActivity.getFragmentManager() == null) {
      return;
    }

    // Both panes are cast to BaseFileManagerFragment, so each occupied pane must hold a subclass
    // of it. Empty panes are skipped.
    Fragment leftFragment = mActivity.getFragmentManager().findFragmentById(R.id.content1);
    if (leftFragment != null) {
      ((BaseFileManagerFragment)leftFragment).removeBrowseTimer();
    }

    Fragment rightFragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);
    if (rightFragment != null) {
      ((BaseFileManagerFragment)rightFragment).removeBrowseTimer();
    }
  }

  /**
  * See {@link UIControllerBase#launchSettings}
  */
  protected void launchSettings() {
    // The base class runs first; the settings fragment is then put into container 2131624061.
    super.launchSettings();

    SettingsFragment df = new SettingsFragment();
    FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
    ft.replace(2131624061, df);
    // The transaction goes on the back stack, so the settings branches of onKeyDown and
    // handleHomeOption can leave settings with popBackStack.
    ft.addToBackStack(null);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    ft.commit();
  }

  /**
  * See {@link UIControllerBase#clearSelectedItems}
  */
  protected void clearSelectedItems() {
    if(mActivity == null) {
      return;
    }

    FragmentManager fm = mActivity.getFragmentManager();
    if(fm == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                            + " clearSelectedItems : FragmentManager is null", true);
      return;
    }

    // isCleared tells whether the left pane had a selection to drop.
    boolean isCleared = false;

    Fragment leftFragment = fm.findFragmentById(R.id.content1);
    if (leftFragment != null) {
      isCleared = ((BaseFileManagerFragment)leftFragment).clearSelectedItems();
    }
    // The right pane is cleared only when the left pane cleared nothing or is a home page. For
    // example, a left file list that had selected items keeps the right pane's selection
    // untouched.
    if (!isCleared || (leftFragment instanceof HomePageBaseFragment)) {
      Fragment rightFragment = fm.findFragmentById(R.id.content2);
      if (rightFragment != null) {
        ((BaseFileManagerFragment)rightFragment).clearSelectedItems();
      }
    }
  }

  /**
  * See {@link UIControllerBase#selectHighlightItemInFavorites}
  */
  protected void selectHighlightItemInFavorites() {
    // This acts only in view mode 3, and only on a home page in the left pane. Any other left
    // fragment is left as it is.
    if(mActivity == null || mActivity.getViewMode() != 3) {
      return;
    }

    FragmentManager fm = mActivity.getFragmentManager();
    if(fm == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                            + " selectHighlightItemInFavorites: FragmentManager is null", true);
      return;
    }

    Fragment fragment = fm.findFragmentById(R.id.content1);
    if (fragment != null && (fragment instanceof HomePageTwoPaneFragment)){
      ((HomePageTwoPaneFragment)fragment).selectHighlightItemInFavorites();
    }
  }

  /**
  * See {@link UIControllerBase#setConfig}
  */
  public void setConfig(int orientation) {
    float weight_port_tf;
    float weight_port_cf;
    float weight_land_tf;
    float weight_land_cf;
    LinearLayout.LayoutParams mLLyoutParams;
    LinearLayout.LayoutParams mCLyoutParams;
    // One TypedValue is reused for every read, so each getFloat must follow its own getValue
    // before the next read overwrites it.
    TypedValue outValue = new TypedValue();

    // Both containers must already be looked up, which means setContentView or
    // setSwitchedContentView must have run; otherwise nothing changes.
    if(mLLyout==null || mCLyout==null || mActivity==null || mActivity.getResources()==null)
      return;

    // Only ORIENTATION_PORTRAIT picks the portrait weights. Landscape, square and undefined all
    // fall to the landscape branch.
    if(orientation == Configuration.ORIENTATION_PORTRAIT) {
      // getValue is called with resolveRefs false and read as a float, so these dimen resources
      // must be stored as float values, not as references.
      mActivity.getResources().getValue(R.dimen.weight_port_tf, outValue, false);
      weight_port_tf = outValue.getFloat();
      mActivity.getResources().getValue(R.dimen.weight_port_cf, outValue, false);
      weight_port_cf = outValue.getFloat();

      mLLyoutParams = (LinearLayout.LayoutParams) mLLyout.getLayoutParams();
      if (mLLyoutParams != null) {
        // The weights are written into the existing LayoutParams object in place. LinearLayout
        // splits its extra space in proportion to them; weights of 1 and 2, for example, give the
        // right pane twice the left pane's share.
        mLLyoutParams.weight = weight_port_tf;
      }
      mCLyoutParams = (LinearLayout.LayoutParams) mCLyout.getLayoutParams();
      if (mCLyoutParams != null) {
        mCLyoutParams.weight = weight_port_cf;
      }
    } else {
      mActivity.getResources().getValue(R.dimen.weight_land_tf, outValue, false);
      weight_land_tf = outValue.getFloat();
      mActivity.getResources().getValue(R.dimen.weight_land_cf, outValue, false);
      weight_land_cf = outValue.getFloat();

      mLLyoutParams = (LinearLayout.LayoutParams) mLLyout.getLayoutParams();
      if (mLLyoutParams != null) {
        mLLyoutParams.weight = weight_land_tf;
      }
      mCLyoutParams = (LinearLayout.LayoutParams) mCLyout.getLayoutParams();
      if (mCLyoutParams != null) {
        mCLyoutParams.weight = weight_land_cf;
      }
    }
  }

  /**
  * See {@link UIControllerBase#updateActionBarTitle}
  */
  public void updateActionBarTitle() {
    // Nothing happens until the action-bar title view exists. The settings page always uses the
    // base title.
    if(mActionBarTitle != null) {
      if(mActivity.isSettingsPage()) {
        super.updateActionBarTitle();
        return;
      }

      // The right pane decides whether a detailed-info item names the title. In view mode 3 it
      // comes from the column frame's isDetailInfoShowing; otherwise it comes from a
      // DetailedInfoFragment's item.
      Fragment det = mActivity.getFragmentManager().findFragmentById(R.id.content2);
      IconifiedText detailedInfoItem = null;
      if(det != null) {
        // A column frame outside view mode 3 matches neither branch, so the base title is used.
        if(mActivity.getViewMode() == 3 &&
            det instanceof ColumnViewFrameFragment) {
          detailedInfoItem = ((ColumnViewFrameFragment)det).isDetailInfoShowing();
        } else if (det instanceof DetailedInfoFragment){
          detailedInfoItem =  ((DetailedInfoFragment) det).getItem();
        }
      }

      // A detail item shows its own text as the title; otherwise the base class builds the title.
      if(detailedInfoItem != null) {
        mActionBarTitle.setText(detailedInfoItem.getText());
      } else {
        super.updateActionBarTitle();
      }
    }
  }

  /**
  * See {@link UIControllerBase#refreshAfterMountUnmount}
  */
  public void refreshAfterMountUnmount(String path, boolean refreshRight) {
    // The left pane is refreshed with the given path. A null path means the activity's current
    // directory is used.
    Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.content1);
    if(fragment != null && fragment instanceof BaseFileManagerFragment) {
      File directory = null;
      if(path != null) {
        directory = new File(path);
      } else  {
        directory = mActivity.getCurrDir();
      }

      ((BaseFileManagerFragment) fragment).refreshList(directory);
    }

    Fragment rightFragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);
    // The right pane's multi-select ends only while an action mode is active. The action mode is
    // cleared first, then the fragment leaves multi-select.
    if(rightFragment != null && rightFragment instanceof BaseFileManagerFragment
        && mActivity.getActionMode() != null) {
      mActivity.clearActionMode();
      ((BaseFileManagerFragment) rightFragment).exitMultiSelect();
    }

    if(refreshRight) {
      // Right view is set to the first home page item after mount unmount
      String pathFirstItem =
                mActivity.getHomePageItems().get(0).getPathInfo();
      openRequestFolder(pathFirstItem, true, null);
    }
  }

  /**
  * See {@link UIControllerBase#openRequestFolder}
  */
  public void openRequestFolder(String destDir, boolean allowPasteMode, File zipFile) {
    // The whole body is in a try block. Any exception is printed and swallowed, so activity state
    // already changed above it, such as the current directory, stays changed.
    try {
      if(destDir == null) {
        return;
      }

      // The request is refused with a toast when a dialog is showing, when action mode is active,
      // or when paste mode is not 350 and the caller did not allow paste mode.
      if (isDialogBeingDisplayed() || (!allowPasteMode &&
            mActivity.getPasteMode() != 350) ||
            (mActivity.getActionMode() != null)) {
        Toast.makeText(mActivity, R.string.notallowed, Toast.LENGTH_SHORT)
                .show();
        return;
      }

      FileManagerApp.StorageType storageType =
                mFileManagerApp.getStorageTypeFromPath(destDir);
      // An unknown storage type for the path ends the call silently, without a toast and before
      // any state changes.
      if(storageType == null || storageType.type == -1) {
        return;
      }

      // The activity's storage, current directory and remote flag are updated before any pane is
      // touched, because the pane logic below reads getCurrDir.
      mActivity.setPhoneStoragePath(storageType.type, storageType.usbIndex);
      mActivity.setCurrDir(FileUtils.getFile(destDir));
      mActivity.setRemoteDevicePage(false);

      // A null zipFile leaves any earlier requested zip file in place.
      if (zipFile != null) {
        mActivity.setRequestedZipFile(zipFile);
      }

      // The right pane is cast to BaseFileManagerFragment, so whatever occupies content2 must be a
      // subclass of it.
      BaseFileManagerFragment rightFragment =
          (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content2);

      if(rightFragment == null) {
        // With an empty right pane, the user-selected view mode alone picks which fragment to
        // create: a column frame for 3, otherwise a right browse fragment.
        if(mFileManagerApp.getUserSelectedViewMode() == 3) {
            ColumnViewFrameFragment df = new ColumnViewFrameFragment();
            FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
            ft.replace(R.id.content2, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(ft);
        } else {
          RightFileBrowseFragment df = RightFileBrowseFragment.newInstance();
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content2, df);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(ft);
        }
      } else if(mFileManagerApp.getUserSelectedViewMode() == 3) {
        // In user view mode 3 the activity's view mode is forced to 3. An existing column frame is
        // pointed at the new directory; any other right fragment is replaced by a new column
        // frame.
        mActivity.setViewMode(3);
        if(rightFragment instanceof ColumnViewFrameFragment) {
          File currDir = mActivity.getCurrDir();
          if (currDir != null) {
            rightFragment.openSelectedItem(currDir.getPath(), null);
          }
        } else {
          ColumnViewFrameFragment df = new ColumnViewFrameFragment();
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content2, df);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(ft);
        }
      } else {
        if(rightFragment instanceof DetailedInfoFragment) {
          // A DetailedInfoFragment on the right is popped off the back stack, showing the
          // transaction beneath it, rather than being refreshed.
          mActivity.getFragmentManager().popBackStack();
        } else if(rightFragment instanceof RemoteDevicesTwoPaneFragment) {
          // The remote device list cannot show a directory, so it is replaced with a right browse
          // fragment.
          RightFileBrowseFragment df = RightFileBrowseFragment.newInstance();
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content2, df);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(ft);
        } else {
          // A plain browse pane first switches to the user-selected view mode when that differs
          // from the activity's mode, then refreshes on the new current directory.
          if(mFileManagerApp.getUserSelectedViewMode() != mActivity.getViewMode()) {
            rightFragment.switchView(mFileManagerApp.getUserSelectedViewMode(), false);
          }
          rightFragment.refreshList(mActivity.getCurrDir());
        }
      }

      // The left pane follows the parent of the opened directory. For example, opening a/b/c gives
      // the left pane a list of a/b, unless isRootDirectory says a/b is a root or view mode 3 is
      // selected, in which case the home page is shown.
      File currDir = mActivity.getCurrDir();
      File parentDir = null;
      if (currDir != null)
        parentDir = currDir.getParentFile();
      if (currDir != null && parentDir != null) {
        // In browse mode 2 with stacked search transactions, the search back stack is cleared
        // instead of replacing the left pane.
        if(mActivity.getBrowseMode() == 2
            && !(mSearchFragments.isEmpty())) {
          clearSearchBackStack();
        } else if (mFileManagerApp.getUserSelectedViewMode() == 3 ||
                   FileUtils.isRootDirectory(parentDir.getAbsolutePath())) {
          mActivity.setHomePage(true);
          HomePageTwoPaneFragment df = new HomePageTwoPaneFragment(R.layout.main_browse_view,
                                                                    true);
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content1, df);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(ft);
        } else {
          LeftFileBrowseFragment df;
          df = new LeftFileBrowseFragment(R.layout.main_file_browse,
                  parentDir, null);
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content1, df);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(ft);
        }
      } else {
          // A directory with no parent leaves the left pane as it was; this is only logged.
          FileManagerApp.log("UIControllerTwoPane: openRequestFolder() currDir/parentDir is null", true);
      }

      // Every path that reaches this line ends in browse mode 1, including the one where the left
      // pane was not updated.
      mActivity.setBrowseMode(1);
    } catch(Exception e) {
        e.printStackTrace();
    }
  }

  /**
  * See {@link UIControllerBase#onKeyDown}
  */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the back key is handled. Every other key returns false.
    boolean eventProcessed = false;

    if(keyCode == KeyEvent.KEYCODE_BACK) {
      // The base class gets the back key first; the two-pane logic runs only when it did not
      // handle it.
      boolean handled = super.onKeyDown(keyCode, event);
      if(handled) {
        eventProcessed = true;
      } else {
        BaseFileManagerFragment leftFragment =
            (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content1);
        BaseFileManagerFragment rightFragment =
            (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content2);
        // Leaving settings clears the flag and rebuilds the menu. If the hidden-files view setting
        // changed, it is saved and both panes refresh. The settings transaction is then popped.
        if (mActivity.isSettingsPage()) {
          mActivity.setSettingsPage(false);
          mActivity.invalidateOptionsMenu();
          // The hidden-view refresh needs both panes, so with either pane empty the changed
          // setting is not applied here.
          if(leftFragment != null && rightFragment != null && mActivity.isHiddenViewChanged(mContext)) {
            mActivity.setIsHidden(mContext);
            leftFragment.refreshAfterHiddenChanged();
            rightFragment.refreshAfterHiddenChanged();
          }
          mActivity.getFragmentManager().popBackStack();
          eventProcessed = true;
        } else if(mActivity.getBrowseMode() == 2) {
          // result starts true, so when the expected fragment type is not present, nothing is
          // popped.
          boolean result = true;
          // In browse mode 2, view mode 3 steps up through the right column frame; any other view
          // mode steps up through the left browse fragment.
          if(mActivity.getViewMode() == 3) {
            if(rightFragment != null) {
              if(rightFragment instanceof ColumnViewFrameFragment) {
                result = ((ColumnViewFrameFragment) rightFragment).upOneLevel();
              }
            }
          } else {
            if(leftFragment != null) {
              if(leftFragment instanceof LeftFileBrowseFragment) {
                result = ((LeftFileBrowseFragment) leftFragment).upOneLevel();
              }
            }
          }
          // When stepping up fails, the newest search transaction is popped.
          // POP_BACK_STACK_INCLUSIVE removes the recorded transaction itself, and its id is
          // dropped from the list so the list matches the back stack.
          if(!result) {
            FileManagerApp.log("UIControllerTwoPane: search upOneLevel returned false", false);
            if(!mSearchFragments.isEmpty()) {
              FileManagerApp.log("UIControllerTwoPane: search popping one backstack off ", false);
              // The recorded search transaction itself is undone too.
              mActivity.getFragmentManager().popBackStack(
                  mSearchFragments.get(mSearchFragments.size() - 1),
                  FragmentManager.POP_BACK_STACK_INCLUSIVE);
              mSearchFragments.remove(mSearchFragments.size() - 1);
            }
          }
          // Back is always consumed in browse mode 2, even when nothing was popped.
          eventProcessed = true;
        } else if(rightFragment != null) {
          if (!(rightFragment instanceof DetailedInfoFragment)) {
            if(leftFragment != null) {
              // Both panes step up one level. Only the right pane's result decides whether the key
              // counts as handled, so false lets the caller apply its own back handling.
              leftFragment.upOneLevel();
            }
            if(rightFragment.upOneLevel()) {
              eventProcessed = true;
            }
          } else {
            // Leaving a detailed-info pane pops it off the back stack and then repositions the
            // left pane from the detailed item's path.
            mActivity.getFragmentManager().popBackStack();
            if(leftFragment != null) {
              File currDir = mActivity.getCurrDir();
              String curDetailedInfoPath = ((DetailedInfoFragment) rightFragment).getItemPath();
              if(currDir != null) {
                boolean result = false;
                if(curDetailedInfoPath!=null) {
                  // This is a substring test on absolute paths. With a current directory of /a/b
                  // and an item at /a/b/c.txt, the left pane opens /a; with no match, it only
                  // highlights /a/b.
                  result = curDetailedInfoPath.contains(currDir.getAbsolutePath());
                }
                if (result) {
                  leftFragment.openSelectedItem(currDir.getParent(), null);
                } else {
                  leftFragment.updateHighlightedItem(currDir.getAbsolutePath());
                }
              }
            }
            eventProcessed = true;
          }
        }
      }
    }

    return eventProcessed;
  }

  /**
  * See {@link UIControllerBase#onPrepareOptionsMenu}
  */
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The base class sets up the menu first, and the rest of the method adjusts item visibility
    // for the pane contents.
    super.onPrepareOptionsMenu(menu);

    Fragment leftFragment = null;
    Fragment rightFragment = null;

    if(mFileManagerApp.getUserSelectedViewMode() == 1) {
      mSortItem.setVisible(false);
    }

    leftFragment = mActivity.getFragmentManager().findFragmentById(R.id.content1);
    rightFragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);

    // With an empty right pane, all per-item menu logic is skipped, and only the search-results
    // check at the end runs.
    if (rightFragment != null) {
      // The remote device list and the settings page hide almost every item. The add-storage item
      // and the disabled navigation controls apply only to the device list, not to settings.
      if (rightFragment instanceof RemoteDevicesTwoPaneFragment
          || mActivity.isSettingsPage()) {
        mCancelbutton.setVisible(false);
        mNewfolder.setVisible(false);
        mMultiselect.setVisible(false);
        mViewitem.setVisible(false);
        mPastebutton.setVisible(false);
        mPlacebutton.setVisible(false);
        mSortItem.setVisible(false);
        hideSearchMenu();
        hideFolderOpActionItems();
        if (!mActivity.isSettingsPage()) {
          mAddStorageButton.setVisible(true);

          setNavigationDropDownEnabled(false);
          setDisplayHomeAsUpEnabled(false);
        }
        mPrintbutton.setVisible(false);
        mSharebutton.setVisible(false);
      } else {
        // highlightedItem is the item the folder and file actions work on. It comes from the right
        // column frame or the left pane, depending on home-page state.
        setOptionsMenu();
        IconifiedText highlightedItem = null;
        boolean isDetailedViewShowing = false;
        if(mActivity.isHomePage()) {
          // On the home page in view mode 3, a column frame with more than one column gives the
          // highlighted item and turns on home-as-up. With a single column nothing is highlighted.
          if(mActivity.getViewMode() == 3 &&
              rightFragment instanceof ColumnViewFrameFragment) {
            if(((ColumnViewFrameFragment) rightFragment).getTotalColumns() > 1) {
              highlightedItem = ((BaseFileManagerFragment)rightFragment).getHighlightedItem();
              setDisplayHomeAsUpEnabled(true);
            } else {
              // Settings and Clear Recents are independent of a selection
              if(mActivity.getPasteMode() == 350) {
                mActionSettings.setVisible(true);
                mClearRecentFiles.setVisible(true);
              }
            }
            if(((ColumnViewFrameFragment) rightFragment).isDetailInfoShowing() != null) {
              isDetailedViewShowing = true;
            }
          } else if ((mActivity.getPasteMode() == 350)) {
            // Settings and Clear Recents are independent of a selection
            mActionSettings.setVisible(true);
            mClearRecentFiles.setVisible(true);
          }
        } else {
          // Off the home page, the left pane is cast and used without a null check, so it must be
          // a BaseFileManagerFragment here.
          highlightedItem = ((BaseFileManagerFragment)leftFragment).getHighlightedItem();
        }
        // Compress starts enabled for every case and is disabled again below only for zip files.
        mCompressbutton.setEnabled(true);
        if(highlightedItem != null) {
          // The detail view counts as showing either when the right pane is a DetailedInfoFragment
          // or when the column frame reported a detail item above.
          if((rightFragment) instanceof DetailedInfoFragment) {
            isDetailedViewShowing = true;
          }
          if(isDetailedViewShowing) {
            hideSearchMenu();
            // Sort Menu should be visible & enabled in Col View
            if(mActivity.getViewMode() != 3) {
              mSortItem.setVisible(false);
            }
            mNewfolder.setVisible(false);
            mMultiselect.setVisible(false);
          }
          // A highlighted directory can't be printed or shared. In detail view those buttons stay
          // visible but grey and disabled; otherwise they are hidden. Folder actions appear only
          // in paste mode 350.
          if(highlightedItem.isDirectory()) {
            if(isDetailedViewShowing) {
              mPrintbutton.setIcon(R.drawable.glyphicons_grey_print_split);
              mPrintbutton.setEnabled(false);

              mSharebutton.setIcon(R.drawable.glyphicons_share_grey_split);
              mSharebutton.setEnabled(false);
            } else {
              mPrintbutton.setVisible(false);
              mSharebutton.setVisible(false);
            }
            // If directory is highlighted then allow copy, move, rename,
            // delete and compress
            if (mActivity.getPasteMode() == 350) {
                showFolderOpActionItems();
            }
          } else {
            {
              mPrintbutton.setIcon(R.drawable.glyphicons_print_split);
              // Print is enabled only when FileUtils.isPrintIntentHandled reports a handler for
              // the file resolved from the current directory and the item's text.
              if(FileUtils.isPrintIntentHandled(mActivity.getApplicationContext(),
                FileUtils.getFile(mActivity.getCurrDir(),highlightedItem.getText()))) {
                mPrintbutton.setEnabled(true);
              } else {
                mPrintbutton.setEnabled(false);
              }
              mSharebutton.setIcon(R.drawable.glyphicons_share_split);
              mSharebutton.setEnabled(true);
              // Share is enabled first and then turned off again for a file that
              // FileUtils.isDRMFile flags.
              if(FileUtils.isDRMFile(highlightedItem.getText())){
                mSharebutton.setIcon(R.drawable.glyphicons_share_grey_split);
                mSharebutton.setEnabled(false);
              }
            }
            // Zip files lose both compress and print. A zip whose name starts with the fixed
            // firmware prefix also shows the update button.
            if (FileUtils.isZipFile(highlightedItem.getText())) {
              // disable compress button for zip files
              mCompressbutton
                      .setIcon(R.drawable.glyphicons_zipped_file_grey_split);
              mCompressbutton.setEnabled(false);
              // disable print button for zip files
              mPrintbutton
                      .setIcon(R.drawable.glyphicons_grey_print_split);
              mPrintbutton.setEnabled(false);
               //If an OTA bundle is selected, move the option to 1st level
              if(highlightedItem.getText().startsWith("MOTO_FIRMWARE_UPDATE_"))
                mUpdatebutton.setVisible(true);
            }
            // Every highlighted file resets the five folder-action titles to their plain strings.
            mCopybutton.setTitle(R.string.copy);
            mMovebutton.setTitle(R.string.move);
            mRenamebutton.setTitle(R.string.rename);
            mDeletebutton.setTitle(R.string.delete);
            mCompressbutton.setTitle(R.string.compress);
          }
        } else {
          // With no highlighted item, folder actions, print and share are all hidden.
          hideFolderOpActionItems();
          mPrintbutton.setVisible(false);
          mSharebutton.setVisible(false);
        }

        // Outside paste mode 350, paste and place are disabled when storage is missing, when the
        // detail view is showing, or when isChildOfSelected reports the current directory;
        // otherwise they are enabled.
        if(mActivity.getPasteMode() != 350) {
          File curDir = mActivity.getCurrDir();
          if(mActivity.isStorageMissing() || isDetailedViewShowing ||
            (curDir !=null && mActivity.isChildOfSelected(curDir.getAbsolutePath()))) {
            setPastePlaceEnable(false);
          } else {
            setPastePlaceEnable(true);
          }
        }
      }
    }

    // This check runs for every non-settings state, even with an empty right pane. A left pane
    // showing search results locks view-mode selection and, in paste mode 350, shows the search
    // widget with the searched string.
    if(!(mActivity.isSettingsPage()) && leftFragment != null
         && (leftFragment instanceof LeftFileBrowseFragment)
         && ((LeftFileBrowseFragment)leftFragment).isShowingSearchResults())
    {
    	disableViewModeSelection();
    	if (mActivity.getPasteMode() == 350) {
            showSearchWidget(false,
                   ((LeftFileBrowseFragment)leftFragment).getSearchedString());
        }
    }

    // The menu is always reported as ready to show.
    return true;
  }

  /**
   * Only visible buttons have their enabled state changed; hidden ones are left as they were.
   */
  private void setPastePlaceEnable(boolean isEnable) {
    if(mPastebutton.isVisible()){
      mPastebutton.setEnabled(isEnable);
    }
    if(mPlacebutton.isVisible()) {
      mPlacebutton.setEnabled(isEnable);
    }
  }

  /**
  * See {@link UIControllerBase#setActionbarPasteModeUi}
  */
  protected void setActionbarPasteModeUi() {
    // After the base setup, paste mode 351 shows cancel and place, and 352 shows cancel and paste.
    // Any other mode keeps what the base class set.
    super.setActionbarPasteModeUi();

    if (mActivity.getPasteMode() == 351) {
      mCancelbutton.setVisible(true);
      mPastebutton.setVisible(false);
      mPlacebutton.setVisible(true);
    } else if (mActivity.getPasteMode() == 352) {
      mCancelbutton.setVisible(true);
      mPastebutton.setVisible(true);
      mPlacebutton.setVisible(false);
    }
  }

  /**
  * See {@link UIControllerBase#onOptionsItemSelected}
  */
  public boolean onOptionsItemSelected(MenuItem item) {
    // The pre-delete step needs the left pane to be a LeftFileBrowseFragment; otherwise no
    // highlight position is recorded.
    if(item.getItemId() == R.id.deletebutton) {
      // Before a delete, the left pane records where the highlight should go once the item is
      // gone. The delete itself runs in the base call below.
      BaseFileManagerFragment folderOpFragment = getFolderOpFragment();
      if (folderOpFragment != null
          && (folderOpFragment instanceof LeftFileBrowseFragment)) {
        IconifiedText highlightedItem = ((LeftFileBrowseFragment)folderOpFragment).getHighlightedItem();
        ((LeftFileBrowseFragment)folderOpFragment).setNextHighlightItemPos(highlightedItem);
      }
    } else if (item.getItemId() == R.id.mainmenu_addstorage){
      // Add-storage acts only when the right pane is the remote device list. The item still goes
      // to the base class afterwards.
      BaseFileManagerFragment rightFragment = (BaseFileManagerFragment)
                  mActivity.getFragmentManager().findFragmentById(R.id.content2);
      if(rightFragment != null && rightFragment instanceof RemoteDevicesTwoPaneFragment){
        ((RemoteDevicesBaseFragment)rightFragment).addRemoteStorage();
      }
    }

    // Every item, including the two handled above, is passed on to the base class, and its result
    // is returned.
    return super.onOptionsItemSelected(item);
  }

  /**
  * See {@link UIControllerBase#getListOpFragment}
  */
  protected BaseFileManagerFragment getListOpFragment() {
    // The target of list operations is the right pane, or in view mode 3 the active column inside
    // the column frame. It can be null when content2 is empty.
    BaseFileManagerFragment rightFragment = (BaseFileManagerFragment)
                mActivity.getFragmentManager().findFragmentById(R.id.content2);
    return (mActivity.getViewMode() == 3 &&
         rightFragment instanceof ColumnViewFrameFragment)
           ? ((ColumnViewFrameFragment)rightFragment).getColumnFragment()
           : rightFragment;
  }

  /**
  * See {@link UIControllerBase#getFolderOpFragment}
  */
  protected BaseFileManagerFragment getFolderOpFragment() {
    // The result stays null on the home page unless a multi-column column frame is showing, so
    // callers must handle a null target.
    BaseFileManagerFragment folderOpFragment = null;
    BaseFileManagerFragment leftFragment = (BaseFileManagerFragment) mActivity
    .getFragmentManager().findFragmentById(R.id.content1);
    BaseFileManagerFragment rightFragment = (BaseFileManagerFragment) mActivity
        .getFragmentManager().findFragmentById(R.id.content2);

    // NOTE: The order of the checks matters; the condition order and
    // execution order should match.

    if(leftFragment != null && !mActivity.isHomePage()) {
      // Off the home page the left pane is always the folder-action target, whatever the view
      // mode.
      folderOpFragment = leftFragment;
    } else if(mActivity.getViewMode() == 3
                 && rightFragment instanceof ColumnViewFrameFragment
                 && ((ColumnViewFrameFragment)rightFragment).getTotalColumns() > 1) {
      folderOpFragment =
          ((ColumnViewFrameFragment)rightFragment).getLeftMostFragment();
    }

    return folderOpFragment;
  }

  /**
  * See {@link UIControllerBase#getListOpFrameFragment}
  */
  protected BaseFileManagerFragment getListOpFrameFragment() {
    // This returns the raw right-pane fragment, cast without a type check.
    return (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content2);
  }

  /**
  * See {@link UIControllerBase#getHomeFragment}
  */
  protected BaseFileManagerFragment getHomeFragment() {
    // This returns the raw left-pane fragment, which is the home page or a left browse list
    // depending on state.
    return (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content1);
  }

  /**
  * See {@link UIControllerBase#handleHomeOption}
  */
  protected boolean handleHomeOption() {
    // The result is true on every path except a null activity.
    boolean handled = true;

    if(mActivity == null) {
      handled = false;
      FileManagerApp.log("UIControllerTwoPane: "
                            + "Activity null, cannot handle Home option", true);
      return handled;
    }

    BaseFileManagerFragment leftFragment =
        (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content1);
    BaseFileManagerFragment rightFragment =
        (BaseFileManagerFragment) mActivity.getFragmentManager().findFragmentById(R.id.content2);

    // The settings branch matches the back-key handling: clear the flag, rebuild the menu, refresh
    // both panes if the hidden setting changed, then pop settings.
    if (mActivity.isSettingsPage()) {
      mActivity.setSettingsPage(false);
      mActivity.invalidateOptionsMenu();
      if(leftFragment != null && rightFragment != null && mActivity.isHiddenViewChanged(mContext)) {
        mActivity.setIsHidden(mContext);
        leftFragment.refreshAfterHiddenChanged();
        rightFragment.refreshAfterHiddenChanged();
      }
      mActivity.getFragmentManager().popBackStack();
    } else {
        if (rightFragment != null && rightFragment instanceof ColumnViewFrameFragment) {
            // A single-column column frame, or a home page on the left without a column frame, is
            // already at the top, so Home does nothing.
            if (((ColumnViewFrameFragment) rightFragment).getTotalColumns() <= 1) {
              return handled;
            }
        } else if (leftFragment != null && leftFragment instanceof HomePageTwoPaneFragment) {
            return handled;
        }
        // This search branch needs browse mode 2 and a non-null left pane. A
        // LeftFileBrowseFragment always returns inside it; other left fragments in view mode 3
        // only leave search and then continue below.
        if (mActivity.getBrowseMode() == 2 && leftFragment != null) {
          if(leftFragment instanceof LeftFileBrowseFragment) {
            // With no stacked search transactions, the left pane just steps up one level.
            if(mSearchFragments.isEmpty()){
              leftFragment.upOneLevel();
            } else {
              if(mFileManagerApp.getUserSelectedViewMode()
                     == 3) {
                  // In col view with search, clear the search back history
                  clearSearchBackStack();
                  leftFragment.upOneLevel();
               } else {
                  // Otherwise search mode ends, and the current directory becomes the searched
                  // directory, the detailed item's parent, or the current directory's parent, in
                  // that order of preference.
                  mActivity.setBrowseMode(1);
                  if(((LeftFileBrowseFragment) leftFragment).isShowingSearchResults())
                  {
                    mActivity.setCurrDir(((LeftFileBrowseFragment) leftFragment).getSearchedDirectory());
                  }
                  // detailedinfo fragment is shown in non col view with back stack,
                  // so check the fragment type
                  else if(rightFragment != null && rightFragment instanceof DetailedInfoFragment) {
                    String curDetailedInfoPath = ((DetailedInfoFragment) rightFragment).getItemPath();
                    File curDetailedInfoFile = null;
                    if (curDetailedInfoPath != null) {
                      curDetailedInfoFile = FileUtils.getFile(curDetailedInfoPath);
                    }
                    if (curDetailedInfoFile != null) {
                      mActivity.setCurrDir(curDetailedInfoFile.getParentFile());
                    } else if(mActivity.getCurrDir() != null){
                      mActivity.setCurrDir(mActivity.getCurrDir().getParentFile());
                    }
                  } else if(mActivity.getCurrDir() != null) {
                      mActivity.setCurrDir(mActivity.getCurrDir().getParentFile());
                  }
                  // A right browse pane is moved back to the user-selected view mode. Only the
                  // values 1, 2 and 3 switch it; any other value leaves it as is. When the modes
                  // already match, the pane is refreshed on the new current directory instead.
                  // Either way showScreen follows.
                  if(rightFragment != null && rightFragment instanceof RightFileBrowseFragment) {
                      if(mFileManagerApp.getUserSelectedViewMode() !=
                                 mActivity.getViewMode()) {
                          switch(mFileManagerApp.getUserSelectedViewMode()) {
                              case 1:
                                  FileManagerApp.log("UIControllerTwoPane: "
                                              + "returning to list view ", false);
                                  ((RightFileBrowseFragment) rightFragment).switchView(
                                          1, true);
                                  break;
                              case 2:
                                  FileManagerApp.log("UIControllerTwoPane: "
                                              + "returning to grid view ", false);
                                  ((RightFileBrowseFragment) rightFragment).switchView(
                                          2, true);
                                  break;
                              case 3:
                                  FileManagerApp.log("UIControllerTwoPane: "
                                              + "returning to column view ", false);
                                  ((RightFileBrowseFragment) rightFragment).switchView(
                                          3, true);
                                  break;
                              default:
                              break;
                          }
                      } else {
                          ((RightFileBrowseFragment) rightFragment).refreshList(
                                  mActivity.getCurrDir());
                      }

                      ((RightFileBrowseFragment) rightFragment).showScreen();
                  }

                  // The search back stack is cleared after the panes are rebuilt, so later back
                  // presses don't return into old search results.
                  clearSearchBackStack();
              }
           }

           // Every LeftFileBrowseFragment case re-enables view-mode selection before returning.
           enableViewModeSelection();
           return handled;
          } else if(mActivity.getViewMode() == 3){
            mActivity.setBrowseMode(1);
            clearSearchBackStack();
          }
       } if(rightFragment instanceof DetailedInfoFragment) {
          String curDetailedInfoPath = ((DetailedInfoFragment) rightFragment).getItemPath();
          if (curDetailedInfoPath != null) {
            File curDetailedInfoFile = FileUtils.getFile(curDetailedInfoPath);
            mActivity.setCurrDir(curDetailedInfoFile.getParentFile());
          }

          mActivity.getFragmentManager().popBackStack();
          if(leftFragment != null) {
            leftFragment.openSelectedItem(mActivity.getCurrDir().getParent(), null);
          }
        } else {
          // Both panes step up. handled stays true whatever the right pane returns.
          if(leftFragment != null) {
            leftFragment.upOneLevel();
          }

          if(!(rightFragment != null && rightFragment.upOneLevel())) {
            handled = true;
          }
        }
    }

    return handled;
  }

  /**
  * See {@link UIControllerBase#handleActionSearch}
  */
  public void handleActionSearch(Intent intent) {
    // The query text comes from the SearchManager.QUERY extra and may be null if the intent lacks
    // it.
    String searchedString = intent.getStringExtra(SearchManager.QUERY);
    FileManagerApp.log("onNewIntent action is ACTION_SEARCH " +
           "with searchedString=" + searchedString, false);

    Fragment leftFragment = mActivity.getFragmentManager().findFragmentById(R.id.content1);
    if(leftFragment != null) {
      if(leftFragment instanceof LeftFileBrowseFragment) {
        // A new search over existing results becomes a new left fragment on the back stack, over
        // the same searched directory. Its back-stack id is recorded so back and Home can unwind
        // it later.
        if(((LeftFileBrowseFragment) leftFragment).isShowingSearchResults()) {
          FileManagerApp.log("UIControllerTwoPane: Search Result already showing, " +
                                 "starting a new fragment", false);
          LeftFileBrowseFragment df = new LeftFileBrowseFragment(R.layout.main_file_browse,
                  ((LeftFileBrowseFragment)leftFragment).getSearchedDirectory(), searchedString);
          FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
          ft.replace(R.id.content1, df);
          ft.addToBackStack(null);
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
          int id = commitFragmentSafely(ft);
          addSearchFragments(id);
        } else {
          ((LeftFileBrowseFragment) leftFragment).startSearchDirectory(mActivity.getCurrDir(), searchedString);
        }
      } else {
        // Any other left fragment, such as the home page, is replaced by a search fragment over
        // the current directory without a back-stack entry.
        LeftFileBrowseFragment df = new LeftFileBrowseFragment(R.layout.main_file_browse,
                mActivity.getCurrDir(), searchedString);
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.replace(R.id.content1, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(ft);
        // In browse mode 2 with view mode 3, the new fragment gets the column frame's search top
        // directory. The setter acts on the instance after commit, which only schedules the
        // transaction.
        if(mActivity.getBrowseMode() == 2
               && mActivity.getViewMode() == 3) {
          Fragment rightFragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);
          if(rightFragment != null && rightFragment instanceof ColumnViewFrameFragment) {
            df.setSearchModeTopDirectory(((ColumnViewFrameFragment)rightFragment).getSearchModeTopDirectory());
          }
        }
      }
    } else {
      // With no left pane, the search request is dropped and only logged.
      FileManagerApp.log("handleActionSearch() failed to start " +
             "search because leftFragment is null!", true);
    }
  }

  /**
  * See {@link UIControllerBase#handleActionTransferFinished}
  */
  public void handleActionTransferFinished(Intent transferIntent) {
    // The right pane handles the finished transfer first, then the base class.
    Fragment rightFragment =
        mActivity.getFragmentManager().findFragmentById(R.id.content2);
    if (rightFragment != null) {
        ((BaseFileManagerFragment)rightFragment).
            handleActionTransferFinished(transferIntent);
    }
    super.handleActionTransferFinished(transferIntent);
  }

  /**
  * See {@link UIControllerBase#openRemoteDeviceListFragment}
  */
  protected void openRemoteDeviceListFragment(){
    // The activity check comes before the base call, so a null activity skips the base call as
    // well.
    if(mActivity == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                           + "Activity null, annot open Remote Device List", true);
      return;
    }

    super.openRemoteDeviceListFragment();

    if(mActivity.getFragmentManager() != null) {
      Fragment rightFrag = mActivity.getFragmentManager()
                                     .findFragmentById(R.id.content2);
      // Nothing changes when the device list is already on the right. Otherwise the left pane gets
      // a home page unless it is empty or already one, and the right pane gets a new device list.
      if(rightFrag == null
          || (rightFrag != null && !(rightFrag instanceof RemoteDevicesTwoPaneFragment))) {
        Fragment leftFrag = mActivity.getFragmentManager().findFragmentById(R.id.content1);
        if(leftFrag != null && !(leftFrag instanceof HomePageTwoPaneFragment)) {
          HomePageTwoPaneFragment homeFragment = new HomePageTwoPaneFragment(R.layout.main_browse_view,
                                                                              true);
          FragmentTransaction homeTransaction = mActivity.getFragmentManager().beginTransaction();
          homeTransaction.replace(R.id.content1, homeFragment);
          homeTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
          commitFragmentSafely(homeTransaction);
        }

        RemoteDevicesTwoPaneFragment remoteFragment = new RemoteDevicesTwoPaneFragment();
        FragmentTransaction remoteTransaction = mActivity.getFragmentManager().beginTransaction();
        remoteTransaction.replace(R.id.content2, remoteFragment);
        remoteTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(remoteTransaction);
      }
    }
  }


  /**
  * See {@link UIControllerBase#switchforWebTop}
  */
  public void switchforWebTop(Configuration newConfig) {
    UIControllerBase.INDEX_FRAG_TYPE mode = UIControllerBase.INDEX_FRAG_TYPE.INDEX_FRAG_NONE;
    Fragment fragment = null;
    ArrayList<IconifiedText> selectedItems = null;

    // The base class switches first; the two-pane rebuild below follows only with a live activity
    // and fragment manager.
    super.switchforWebTop(newConfig);

    if(mActivity == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                            + " switchforWebTop: mActivity is null", true);
      return;
    }

    FragmentManager fm = mActivity.getFragmentManager();
    if(fm == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                            + " switchforWebTop: fm is null", true);
      return;
    }

    // The view mode is saved before the switch.
    mActivity.setViewModeBeforeDock(mActivity.getViewMode());

    if(!mActivity.isSettingsPage()) {
      // The fragment is read from container R.id.map before setSwitchedContentView replaces the
      // layout. The mode records what to rebuild, and selected items are kept only for a plain
      // browse list in paste mode 350 and for the device list.
      fragment = mActivity.getFragmentManager().findFragmentById(R.id.map);

      if(fragment != null) {
        if(fragment instanceof OnePaneFileBrowseFragment) {
          if(((OnePaneFileBrowseFragment) fragment).isShowingSearchResults()) {
            mode = UIControllerBase.INDEX_FRAG_TYPE.INDEX_FRAG_SEARCH;
          } else {
            mode = UIControllerBase.INDEX_FRAG_TYPE.INDEX_FRAG_BROWSE;

            if(mActivity.getPasteMode() == 350) {
              IconifiedTextListAdapter adapter = ((FileOperationsFragment)fragment).getAdapter();
              if(adapter != null) {
                selectedItems = adapter.getSelectItems();
              }
            }
          }
        } else if(fragment instanceof HomePageOnePaneFragment) {
          mode = UIControllerBase.INDEX_FRAG_TYPE.INDEX_FRAG_HOME;
        } else if(fragment instanceof RemoteDevicesOnePaneFragment) {
          IconifiedTextListAdapter adapter =
                        ((RemoteDevicesOnePaneFragment)fragment).getAdapter();
          if(adapter != null) {
            selectedItems = adapter.getSelectItems();
          }
          mode = UIControllerBase.INDEX_FRAG_TYPE.INDEX_FRAG_REMOTE_DEVICE;
        }
      }

      // The order is fixed: new layout, then action bar, then fragments built from the captured
      // mode and selection, then the title, which reads the new panes.
      setSwitchedContentView();
      initActionBar();
      createSwitchedFragments(mode, fragment, selectedItems);
      updateActionBarTitle();
    } else {
      // On the settings page, the settings variant of the switch runs instead of rebuilding from
      // the old fragment.
      switchforWebTopInSetting();
    }
  }

  /**
   * See {@link UIControllerBase#setSwitchedContentView}
   */
  protected void setSwitchedContentView() {
    if(mActivity != null) {
      // The same layout steps as setContentView, but mLLyout is null-checked before the drag
      // listener is set.
      mActivity.setContentView(R.layout.main_multipane);
      mLLyout = (LinearLayout) mActivity.findViewById(R.id.content1);
      if(mLLyout != null){
        mLLyout.setOnDragListener(mActivity);
      }
      mCLyout = (LinearLayout) mActivity.findViewById(R.id.content2);
      // Landscape weights are applied whatever the device orientation is.
      setConfig(Configuration.ORIENTATION_LANDSCAPE);
    }
  }

  /**
    * See {@link UIControllerBase#switchInSettingScreen}
    */
  protected void switchInSettingScreen() {
    // The base class runs first. The browse panes are then rebuilt from the current directory with
    // no selection, and settings goes into container 2131624061.
    super.switchInSettingScreen();

    if(mActivity != null) {
      switchPanelInBrowse(null, null);

      SettingsFragment newFrag = new SettingsFragment();
      commitFragForPanelSwitch(newFrag, 2131624061, true);
    }
  }

  /**
    * See {@link UIControllerBase#switchPanelInSearch}
    */
  protected void switchPanelInSearch(PaneOneBaseFileBrowseFragment fragment) {
    if(mActivity == null || fragment == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                           + " switchPanelInSearch: mActivity or fragment is null", true);
      return;
    }

    // The searched directory and string are read from the old fragment and handed to a new left
    // fragment. A fresh right browse fragment follows.
    FileManagerApp.log("UIControllerTwoPane: Search dir is "
                           + fragment.getSearchedDirectory(), false);
    FileManagerApp.log("UIControllerTwoPane: Search string is "
                           + fragment.getSearchedString(), false);

    LeftFileBrowseFragment leftFragment =
         new LeftFileBrowseFragment(R.layout.main_file_browse,
                                    fragment.getSearchedDirectory(),
                                    fragment.getSearchedString());
    if(leftFragment != null) {
      commitFragForPanelSwitch(leftFragment, R.id.content1, false);
      RightFileBrowseFragment rightFragment = RightFileBrowseFragment.newInstance();
      commitFragForPanelSwitch(rightFragment, R.id.content2, false);
    }
  }

  /**
    * See {@link UIControllerBase#switchPanelInBrowse}
    */
  protected void switchPanelInBrowse(Fragment fragment, ArrayList<IconifiedText> list) {
    BaseFileManagerFragment leftFragment = null;
    RightFileBrowseFragment rightFragment = null;

    if(mActivity == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                           + " switchPanelInBrowse: mActivity is null", true);
      return;
    }

    try {
      // The right fragment is created only when a current directory exists, so without one nothing
      // is committed.
      File currDir = mActivity.getCurrDir();
      File parentFile = null;

      if(currDir != null) {
        rightFragment = RightFileBrowseFragment.newInstance();
        parentFile = currDir.getParentFile();
      }

      if(currDir != null && parentFile != null) {
        // In browse mode 2 with stacked search transactions, the search stack is cleared and
        // leftFragment stays null, so only the right pane is replaced.
        if(mActivity.getBrowseMode() == 2
               && !(mSearchFragments.isEmpty())) {
          clearSearchBackStack();
        } else if(FileUtils.isRootDirectory(parentFile.getAbsolutePath())) {
            mActivity.setHomePage(true);
            leftFragment = new HomePageTwoPaneFragment(R.layout.main_browse_view,
                                                           true);
        } else {
            leftFragment = new LeftFileBrowseFragment(R.layout.main_file_browse,
                                                          parentFile, null);
        }

        if(leftFragment != null) {
          commitFragForPanelSwitch(leftFragment, R.id.content1, false);
        }

        if(rightFragment != null) {
          commitFragForPanelSwitch(rightFragment, R.id.content2, false);
          // Selection is restored through highlightPreselectionRunnable only after the right
          // pane's commit.
          showSelectionAfterSwitchPanels(highlightPreselectionRunnable, list);
        }
      }
    } catch(Exception e) {
      // Any exception is printed and swallowed, so a switch that fails partway can leave only some
      // panes replaced.
      e.printStackTrace();
    }
  }

  /**
    * See {@link UIControllerBase#switchPanelInDeviceList}
    */
  protected void switchPanelInDeviceList(ArrayList<IconifiedText> list) {
    if(mActivity == null) {
      FileManagerApp.log("UIControllerTwoPane: "
                           + " switchPanelInDeviceList: mActivity is null", true);
      return;
    }

    // The device-list switch always puts a home page on the left and a new device list on the
    // right, then restores the passed selection.
    commitFragForPanelSwitch(new HomePageTwoPaneFragment(R.layout.main_browse_view, true),
                                 R.id.content1, false);
    commitFragForPanelSwitch(new RemoteDevicesTwoPaneFragment(), R.id.content2, false);
    showSelectionAfterSwitchPanels(highlightPreselectionRunnable, list);
  }

  /**
   * The selection is restored by messaging the right pane's handler rather than calling the pane
   * directly.
   */
  private Runnable highlightPreselectionRunnable = new Runnable() {
    public void run() {
      // Nothing is sent once the activity is finishing or has lost its fragment manager.
      if ((mActivity != null) && (mActivity.getFragmentManager() != null) &&
          !mActivity.isFinishing()) {
          Fragment fragment = mActivity.getFragmentManager().findFragmentById(R.id.content2);
          Message msg = Message.obtain();
          try {
            // sending HighlightPreSelectionItems message to the handler
            Handler handler = ((FileOperationsFragment) fragment).getCurrentHandler();

            if(msg != null && handler != null) {
              msg.what = 541;
              // The message carries mSelectedItems as it stands when the runnable runs, under code
              // 541. It is sent only when the pane returns a handler.
              msg.obj = mSelectedItems;
              handler.sendMessage(msg);
            }
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
    }
  };
}
