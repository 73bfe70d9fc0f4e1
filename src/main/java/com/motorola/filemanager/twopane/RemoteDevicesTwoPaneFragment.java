package com.motorola.filemanager.twopane;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.RemoteDevicesBaseFragment;

import java.io.File;

/**
 * The remote devices <code>RemoteDevicesTwoPaneFragment</code> displays the details for user selected device
 */
public class RemoteDevicesTwoPaneFragment extends RemoteDevicesBaseFragment {
	/**
	 * After the base class enters the folder, R.id.content2 gets a column view in view mode 3 and a
	 * file list otherwise. A null mMainActivity throws inside the try, and like any other failure
	 * it is logged and leaves R.id.content2 unchanged.
	 */
	@Override
	protected void enterBrowsing(File selectedRemoteFolder) {
		super.enterBrowsing(selectedRemoteFolder);
		
		if(null != selectedRemoteFolder) {
			FileManagerApp.log("RemoteDevicesTwoPaneFragment: " + selectedRemoteFolder.getName(), false);
		}

		Fragment fragment = null;
		
		try {
			// Add browsing fragment according to active view mode
			if((null != mFileManagerApp) && (mMainActivity.getViewMode() == 3)) {
				fragment = new ColumnViewFrameFragment();
			} else {
				fragment = RightFileBrowseFragment.newInstance();
			}
		
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
				
			ft.replace(R.id.content2, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			commitFragmentSafely(ft);

			FileManagerApp.log("RemoteDevicesTwoPaneFragment: done creating browsing fragment", false);
		} catch(Exception e) {
			FileManagerApp.log("RemoteDevicesTwoPaneFragment: exception creating browsing fragment", true);
		}
	}

	/**
	 * Going up from the device view finishes the whole activity. The result is false only when no
	 * activity is attached.
	 */
	@Override
	public boolean upOneLevel() {
		boolean result = false;

		if( null != mMainActivity ) {
			mMainActivity.finish();
			result = true;
		}

		return result;
	}

}
