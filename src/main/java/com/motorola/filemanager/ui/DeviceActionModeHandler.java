/*
 * Drives the contextual action bar for a device file list. Creating the mode inflates the file
 * context menu. Each prepare pass counts the adapter's selected files, writes that count into the
 * selection button, and shows or hides delete, copy-to and select-all.
 */
package com.motorola.filemanager.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.AbsListView;
import android.widget.Button;

import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;

public class DeviceActionModeHandler extends ActionModeHandler {
	
	/**
	 * Holds the same list passed to the superclass, so the prepare step can reach its adapter.
	 */
	AbsListView mDeviceListView;
	
	public DeviceActionModeHandler(MainFileManagerActivity activity, AbsListView listView,  BaseFileManagerFragment handlingFragment) {
		super(activity, listView, handlingFragment);
		mDeviceListView = listView;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.file_manager_context_menu, menu);
        return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		menu.findItem(R.id.bottombar_delete).setVisible(true);
		menu.findItem(R.id.bottombar_delete).setEnabled(true);
		
		// Returning false reports that the menu was not changed, although delete has already been
		// made visible and enabled above.
		if(mDeviceListView == null){
			return false;
		}
		
		IconifiedTextListAdapter fileAdapter = (IconifiedTextListAdapter) mDeviceListView.getAdapter();
		
		if (fileAdapter == null) {
			return false;
		}
		
		int selectedCount = fileAdapter.getSelectFiles().size();
		
		if ( mCustomView != null ) {
			Button btnText = (Button)mCustomView.findViewById( R.id.menu_select_multiple );
			if( null != btnText )
			{
				btnText.setText(mActivity.getResources().getString(R.string.fs_ab_num_selected, selectedCount) );
			}				
		}
		
		// Delete and copy-to appear only when at least one file is selected.
		if(selectedCount == 0){
			menu.findItem(R.id.bottombar_delete).setVisible(false);
			mCustomMenu.setMenuItemVisibility(R.id.menu_copyto, false);
		}else{
			menu.findItem(R.id.bottombar_delete).setVisible(true);
			mCustomMenu.setMenuItemVisibility(R.id.menu_copyto, true);
		}
		
		// Select-all hides once every row is selected: 5 of 5 hides it and 4 of 5 shows it. An
		// empty list gives 0 == 0, so it hides there too.
		if(selectedCount == fileAdapter.getCount()){
			mCustomMenu.setMenuItemVisibility(R.id.select_all, false);
		}else{
			mCustomMenu.setMenuItemVisibility(R.id.select_all, true);
		}
		
		return true;

	}
}
