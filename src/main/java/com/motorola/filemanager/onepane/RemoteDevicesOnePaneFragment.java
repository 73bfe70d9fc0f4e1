/*
 * Shows the remote device list in the one-pane layout and leaves it by replacing R.id.map:
 * entering a device opens a browse fragment, going up opens the home page. It updates the
 * activity's home-page and remote-device-page flags as it moves between these pages.
 */
package com.motorola.filemanager.onepane;

import android.app.FragmentTransaction;

import com.motorola.filemanager.R;
import com.motorola.filemanager.base.RemoteDevicesBaseFragment;

import java.io.File;

/**
 * Remote device list in the one-pane layout. Every exit replaces R.id.map.
 */
public class RemoteDevicesOnePaneFragment extends RemoteDevicesBaseFragment {

    @Override
    protected void onCreateViewInit(){
        // The home-page flag is cleared before the base init runs.
        if (null != mMainActivity) {
            mMainActivity.setHomePage(false);
        }
        super.onCreateViewInit();
    }

    @Override
    public void enterBrowsing(File aFile) {
        // The base call runs first, and the new fragment is built from the activity's current
        // directory rather than from aFile.
        super.enterBrowsing(aFile);
        OnePaneFileBrowseFragment newFragment = new OnePaneFileBrowseFragment(R.layout.file_browse,
                mMainActivity.getCurrDir(), null);
        FragmentTransaction transaction = getFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.map, newFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        commitFragmentSafely(transaction);

    }

    @Override
    public boolean upOneLevel() {
        // Returns false only when no activity is attached; otherwise it resets both page flags,
        // replaces the list with the home page and refreshes the title.
        if (mMainActivity != null) {
            mMainActivity.setRemoteDevicePage(false);
            mMainActivity.setHomePage(true);
            final HomePageOnePaneFragment newFragment = new HomePageOnePaneFragment(R.layout.main_list,
                    true);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.map, newFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            commitFragmentSafely(transaction);
            mMainActivity.updateActionBarTitle();
            return true;
        } else {
            return false;
        }
    }
}
