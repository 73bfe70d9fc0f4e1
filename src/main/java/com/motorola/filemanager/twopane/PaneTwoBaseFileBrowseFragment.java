/*
 * Picks the scanner detail level by path, and ties this pane to the fragment in R.id.content1 or
 * R.id.content2 by finding it through the FragmentManager each time. The work is done through
 * three entry points: a handler message, a drag drop and a list click. Each of them opens an item
 * here and then points the other fragment at the parent of the current directory. State shared
 * with the rest of the app is read from mMainActivity: the current directory, the view mode, the
 * paste mode and the paste files. The other pane is updated after openSelectedItem, using the
 * current directory read at that point.
 */
package com.motorola.filemanager.twopane;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.os.Message;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.base.BaseFileManagerFragment;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.base.PaneOneBaseFileBrowseFragment;
import com.motorola.filemanager.threads.DirectoryScanner;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Base for right-pane fragments. It keeps the left pane (R.id.content1), or the column fragment in
 * R.id.content2 in view mode 3, in step with actions taken here.
 */
public abstract class PaneTwoBaseFileBrowseFragment extends FileOperationsFragment {
	
	public PaneTwoBaseFileBrowseFragment() {
	}
	
	public PaneTwoBaseFileBrowseFragment(int fragmentLayoutID) {
		super(fragmentLayoutID);
	}

	/**
	 * A null directory or a null absolute path counts as local and gets the shortcut type. For
	 * example, /storage/rfs/x gets FULL_DETAIL and /sdcard/x gets FULL_DETAIL_WITH_SHORTCUT.
	 */
	@Override
	protected void createDirectoryScanner(File aDirectory) {
		// Card manager items are enumerated with full details only, all other items with shortcut details
		boolean isRemoteItem = ((null != aDirectory) && (null != aDirectory.getAbsolutePath()) && 
			aDirectory.getAbsolutePath().startsWith("/storage/rfs"));
					
		if(isRemoteItem == false) {		
			mDirectoryScanner = new DirectoryScanner(aDirectory,
				getActivity(),
				mCurrentHandler,
				IconifiedText.TEXTVIEW_TYPE.FULL_DETAIL_WITH_SHORTCUT);
		} else {
			mDirectoryScanner = new DirectoryScanner(aDirectory,
					getActivity(),
					mCurrentHandler,
					IconifiedText.TEXTVIEW_TYPE.FULL_DETAIL);
		}
	}

	/**
	 * This default replacement creates the column fragment with its no-argument constructor, so it
	 * gets no path. Subclasses such as DetailedInfoFragment override it to pass the item's path.
	 */
	public void updateColumnFragment() {
		ColumnViewFrameFragment df = new ColumnViewFrameFragment();
        FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
        
        ft.replace(R.id.content2, df);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentSafely(ft);

		if(null != mMainActivity) {
			 mMainActivity.hideSearchWidget();
		}
	}

	@Override
	public void updateNoItemsInfo(boolean refreshList) {
		// The fragment to update is in R.id.content2 in view mode 3 and in R.id.content1 otherwise. A
		// failed lookup or cast is logged, and nothing is updated.
		BaseFileManagerFragment columnFragment = null;
		if( mMainActivity != null ){
			try {
				if(mMainActivity.getViewMode() == 3) {
					columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
				} else {
					columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content1);
				}
			}
			catch(Exception ex) {
				FileManagerApp.log("PaneTwoBaseFileBrowseFragment: Failed to get Left Fragment for updating # of Items Info", true);
			}

			if(null != columnFragment) {
				if(false == refreshList) {
					columnFragment.handleUpdateNoItemsInfo();
				} else {
					if(mMainActivity.getViewMode() == 3) {
						// Precondition: in view mode 3, R.id.content2 holds a
						// ColumnViewFrameFragment. This cast is outside the try.
						ColumnViewFrameFragment columnItemsInfoFragment = (ColumnViewFrameFragment) columnFragment;
						int columns = columnItemsInfoFragment.getTotalColumns();

						// With one column or none, nothing at all is refreshed, not even the item
						// count, because the count update sits inside this branch.
						if(columns > 1) {
							FileOperationsFragment folderOpFragment = columnItemsInfoFragment.getLeftMostFragment();
							if (folderOpFragment != null)
								folderOpFragment.refreshList(mMainActivity.getCurrDir().getParentFile());
							columnFragment.handleUpdateNoItemsInfo();
						}
					} else {
						// Outside view mode 3, the left list is reloaded from the parent of the
						// current directory as it is read at this moment.
						columnFragment.refreshList(mMainActivity.getCurrDir().getParentFile());
					}
				}
			}
		}
	}

	/**
	 * Unlike updateNoItemsInfo, mMainActivity is not null-checked here. A null activity throws
	 * inside the try and leaves columnFragment null. Then every message, 522 or any other, is
	 * dropped without reaching super.handleMessage.
	 */
	@Override
	protected void handleMessage(Message msg) {
		BaseFileManagerFragment columnFragment = null;
		IconifiedText openItem = null;

		try {
			if(mMainActivity.getViewMode() == 3) {
				columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
			} else {
				columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content1);
			}
		} catch(Exception ex) {
			// Do nothing
		} 
		
		if(null != columnFragment) {
			// Handle messages ONLY if the left fragment already exists
			switch (msg.what) {
			case 522:
				{
					// Open the folder carried by the message
					openItem = (IconifiedText) msg.obj;
					// msg.obj must be an IconifiedText, or the cast throws out of this method.
					openSelectedItem(openItem.getPathInfo(), openItem);
					
					// In view mode 3, the column fragment is left as it is. Otherwise the left
					// fragment follows with the parent of the current directory, read after the
					// open above.
					if((null != columnFragment) && (mMainActivity.getViewMode() != 3)) {
						columnFragment.openSelectedItem(mMainActivity.getCurrDir().getParent(), null);
					}

					// The opened item becomes the drop target, so a later processDrop pastes into
					// its path.
					mDropTargetView = openItem;
					mDropTargetPath = mDropTargetView.getPathInfo();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Only the first ClipData item is read, and its text must parse as an int storage medium mode.
	 * A non-numeric text throws NumberFormatException, which the catch turns into false. Every
	 * path except a completed paste returns false.
	 */
	@Override
	protected boolean processDrop(DragEvent event) {
		if (isTargetDestDragging() == false) {
			boolean targetDirOpen = isTargetDirOpen();
			try {
				if (targetDirOpen) {
					ClipData cData = event.getClipData();

					if (cData != null && cData.getItemCount() > 0) {
						ClipData.Item item = cData.getItemAt(0);
						String storageLocationStr = (String)item.getText();
							
						if (storageLocationStr != null) {
							if (isSourceandDestSame() == false) { 
								//Perform paste operation
								BaseFileManagerFragment detailsFragment  = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
								if (detailsFragment != null && null != mMainActivity) {	
									// An equal mode picks 351 and a different one picks 352. For
									// example, dropping the text "1" while the storage mode is 1
									// gives 351.
									if (mMainActivity.getStorageMediumMode() == Integer.parseInt(storageLocationStr)) {
										mMainActivity.setPasteMode(351);
									} else {
										mMainActivity.setPasteMode(352);
									}
									detailsFragment.handlePaste(mMainActivity.getPasteFiles(), mDropTargetPath);
									// Once handlePaste returns, the paste mode goes back to 350
									// and the paste files are cleared before the drop is reported
									// as a success.
									mMainActivity.setPasteMode(350);
									mMainActivity.setPasteFiles(null);
									mMainActivity.setIsDropSuccess(true);
									return true;
								}
							} else if (mDragStartedFromSearchResults) {
								BaseFileManagerFragment paneOneFragment  = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content1);
								if (paneOneFragment != null && paneOneFragment instanceof PaneOneBaseFileBrowseFragment) {
									if (((PaneOneBaseFileBrowseFragment)paneOneFragment).isShowingSearchResults() == false && null != mMainActivity) {
										// Show a message depending on whether it was dragged to the same storage location
										if (mMainActivity.getStorageMediumMode() == Integer.parseInt(storageLocationStr)) {
											Toast.makeText(mContext, R.string.message_for_dragging_from_search_results_to_same_storage, Toast.LENGTH_SHORT).show();
										}
										else {
											Toast.makeText(mContext, R.string.message_for_dragging_from_search_results_to_another_storage, Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}		

	@Override
	public void handleZipFile(File aFile) {
		// Handle the zip
		super.handleZipFile(aFile);
	}

	@Override
	public void handlePaste(ArrayList<String> sourceFiles, String destPath) {
		super.handlePaste(sourceFiles, destPath);

		// Selection clearing happens only on the home page. There it clears a
		// HomePageTwoPaneFragment in R.id.content1 and, in view mode 3, whatever fragment is in
		// R.id.content2.
		if( mMainActivity != null && mMainActivity.isHomePage() ){
			BaseFileManagerFragment leftFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content1);
			if( leftFragment != null && leftFragment instanceof HomePageTwoPaneFragment){
				((HomePageTwoPaneFragment)leftFragment).clearSelectedItems();
			}

			if(mMainActivity.getViewMode() == 3) {
				BaseFileManagerFragment columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content2);
				if(columnFragment != null) {
					columnFragment.clearSelectedItems();
				}
			}
		}
	}
	
	/**
	 * While the paste mode is anything but 350, clicks on selected items, or on children of
	 * selected items, are ignored. Any exception, including an out-of-range index from getItem, is
	 * logged and the click is dropped.
	 */
	AdapterView.OnItemClickListener fileListListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> view, View v, int index, long id) {
			// getItem may throw an index out of bounds exception.
			// Use a try catch block to detect this exception
			FileManagerApp.log("PaneTwoBaseFileBrowseFragment: Item clicked", false);
			IconifiedTextListAdapter currentAdapter = (IconifiedTextListAdapter) view.getAdapter();
			IconifiedText textItem = null;
			String fileAbsolutePath = null;
				
			if( currentAdapter != null && mMainActivity != null ) {
				try {
					textItem = (IconifiedText) currentAdapter.getItem(index);

					if (textItem != null) {
						fileAbsolutePath = textItem.getPathInfo();
						FileManagerApp.log("PaneTwoBaseFileBrowseFragment: Item clicked = " + fileAbsolutePath, false);

						boolean isPastingOrCopyingInProgress = (mMainActivity.getPasteMode() != 350);

						if (!isPastingOrCopyingInProgress || (!mMainActivity.isSelectedFile(fileAbsolutePath)
								&& !mMainActivity.isChildOfSelected(fileAbsolutePath))) {
							File clickedFile = new File(fileAbsolutePath);
							boolean allowMultiSelect = false;

							//If this is a card manager item, opening it requires to connect first
							// Create error dialog to reflect this requirement to user
							if((fileAbsolutePath.startsWith("/storage/rfs")) && (!clickedFile.exists())) {
								createHostErrorDialog();
							} else {
								// Mark the tapped item as selected.
								if (mMainActivity.getLaunchMode() != 250) {
									currentAdapter.setItemChecked(index);
								}

								// Multi-select applies only while an action mode exists. In view
								// mode 3 the adapter must also be in multi-select mode; in other
								// modes the action mode alone is enough.
								if (mMainActivity.getActionMode() != null) {
									if (mMainActivity.getViewMode() == 3) {
										if (currentAdapter.isMultiSelect()) {
											allowMultiSelect = true;
										}
									} else {
										allowMultiSelect = true;
									}
								}

								if (allowMultiSelect) {
									currentAdapter.setItemChecked(index); // allow multi select
									// Refresh the action mode menu items
									mMainActivity.invalidateActionModeMenu();
								} else {
									// If the mode in use differs from the one the user chose, the
									// view is switched back first. For example, user mode 1 while
									// in mode 2 calls switchView(1, false) and then still opens
									// the item below. Only case 3 returns early, after making the
									// clicked file the current directory, so the column view opens
									// on it instead.
									int viewMode = mFileManagerApp.getUserSelectedViewMode();
									int currViewMode = mMainActivity.getViewMode();
									if (viewMode != currViewMode) {
										switch (viewMode) {
										case 1:
											FileManagerApp.log("PaneTwoBaseFileBrowseFragment: returning to list view ", false);
											switchView(1, false);
											break;
										case 2:
											FileManagerApp.log("PaneTwoBaseFileBrowseFragment: returning to grid view ", false);
											switchView(2, false);
											break;
										case 3:
											FileManagerApp.log("PaneTwoBaseFileBrowseFragment: returning to column view ", false);
											mMainActivity.setCurrDir(clickedFile);
											try {
												mMainActivity.enableViewModeSelection();
											} catch (Exception ex) {
												FileManagerApp.log("PaneTwoBaseFileBrowseFragment: Fail to enable view mode selection", false);
											}
											switchView(3, true);
											return;
										default:
											break;
										}
									}

									// For a directory, R.id.content1 then follows with the parent of
									// the new current directory.
									openSelectedItem(textItem.getPathInfo(), textItem);
									// Only directories move the left pane. A clicked file is
									// opened here and leaves R.id.content1 unchanged.
									if (textItem.isDirectory()) {
										BaseFileManagerFragment columnFragment = (BaseFileManagerFragment) getFragmentManager().findFragmentById(R.id.content1);
										if (columnFragment != null) {
											columnFragment.openSelectedItem(mMainActivity.getCurrDir().getParent(), null);
										}
									}
								}
							}
						}
					}
				} catch (Exception e) {
					FileManagerApp.log("PaneTwoBaseFileBrowseFragment: " + e.getMessage(), true);
					e.printStackTrace();
				}
			}
		}
	};
}
