package com.motorola.filemanager.twopane;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * The details information <code>DetailedInfoFragment</code> displays the details on right side 
 * of the screen for the selected paths. It is shown in right pane of the device
 */
public class DetailedInfoFragment extends PaneTwoBaseFileBrowseFragment {

	/**
	 * The item whose details are shown. It stays null until setItem or a restore supplies one, and
	 * until then showContent does nothing.
	 */
	private IconifiedText mItem = null;
	private ImageView  	  mThumbnailView = null;

	private TextView	mPathView = null;
	private TextView  	mNameView = null;
	private TextView  	mSizeView = null;
	private TextView 	mDateView = null;
	private TextView 	mLocationView = null;
	
	/**
	 * When true, showScreen shows the path row and its label. When false they are set to GONE, so
	 * they take no space. The value survives a restore under the "showPath" key.
	 */
	private boolean mShowPath = true;

	// If TRUE, empty constructor was used to create fragment object; if FALSE, constructor with args was used.
	private boolean mIsEmptyConstructor = false;
			
	/**
	 * The framework re-creates fragments through the no-argument constructor, so a restored
	 * fragment takes this path. It uses the default detail layout and sets the flag that lets
	 * onActivityCreated drop it in view mode 3.
	 */
	public DetailedInfoFragment() {
		super(R.layout.detailed_info_frame);
		mIsEmptyConstructor = true;
	}

	/**
	 * A saved "showPath" value read in onActivityCreated overrides the showPath given here.
	 */
	public DetailedInfoFragment(int fragmentLayoutID, boolean showPath) {
		super(fragmentLayoutID);
		mShowPath = showPath;
			
		// Constructor with args was used
		mIsEmptyConstructor = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(container == null) {
            // Currently in a layout without a container, so no reason to create our view.
			return null;
        }
			
		//Look up the file content field from the layout
		super.onCreateView(inflater, container, savedInstanceState);
		// mContentView is set by super.onCreateView, so these lookups must come after it. An id
		// missing from the layout leaves its field null, and every later use checks for that.
		mThumbnailView = (ImageView) mContentView.findViewById(R.id.file_icon);
		mPathView	= (TextView) mContentView.findViewById(R.id.file_path);
		mNameView	= (TextView) mContentView.findViewById(R.id.file_name);
		mSizeView	= (TextView) mContentView.findViewById(R.id.file_size);
		mDateView  	= (TextView) mContentView.findViewById(R.id.file_date);
		mLocationView = (TextView) mContentView.findViewById(R.id.file_location);
			
		return mContentView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
			
		if ( (mIsEmptyConstructor == true) && (mMainActivity != null) && (mMainActivity.getViewMode() == 3) ) {
			// Remove myself when the "empty constructor" was used in full column view mode
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            
            ft.remove(this);
            // On this path showContent is never called, so the removed fragment draws nothing.
            commitFragmentSafely(ft);
        } else {
			// Make sure that context is valid (not null), since it is needed  
			mContext = getActivity();
			
			// Without an activity the saved state is not read, but showContent still runs for an
			// item given earlier through setItem.
			if(mContext != null) {
				((Activity) mContext).invalidateOptionsMenu();

				// Check whether it is a fragment restore
				if (savedInstanceState != null) {
					// Remember saved item path
					String savedPath = savedInstanceState.getString("detailItem");
					// With no saved path, mItem is left as it was.
					if(null != savedPath) {
						FileManagerApp.log("DetailInfoFragment: SavedPath " + savedPath, false);
						mItem = IconifiedText.buildIconItem(mContext, FileUtils.getFile(savedPath),
								IconifiedText.TEXTVIEW_TYPE.FULL_DETAIL, false);
					}

					// Both keys are written only together with an item. A bundle without them
					// falls back to true, which keeps the path visible.
					mShowPath = savedInstanceState.getBoolean("showPath", true);
				}
			}

			showContent();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Displays the content details.
	public void showContent() {
		// With no item the views keep what they last showed, and showScreen is not called.
		if (mItem != null) {
			if (mThumbnailView != null) {
				mThumbnailView.setImageDrawable(mItem.getIcon());
			}

			final String path = mItem.getPathInfo();
			final File file = FileUtils.getFile(path);

			if (file != null) {
				if ( (mPathView != null) && (path != null) ) {
					createBreadCrumbPath(path);
					mPathView.setText(mDisplayText);
					
					FileManagerApp.log("DetailInfoFragment: showContent:filePath= " + path, false);
				} 
					
				if (mNameView != null) {
					String name = file.getName();
					if (name != null) {
						mNameView.setText(name);
					}
				}
				
				if (mSizeView != null) {
					setSizeInfo(file);
				}
				
				if( (mDateView != null) && (mContext != null) ) {
					// File.lastModified returns 0 for a missing or unreadable file, so such a file
					// shows the epoch day.
					long date = file.lastModified();
					// gets system date format setting
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
			        Date myDate = new Date(date);
					String dateString = dateFormat.format(myDate);
					
			        if (dateString != null) {
			        	mDateView.setText(dateString);
			        }
				}

				if(mLocationView != null) {
					// The background task fills this view. It sets the text and makes the view
					// visible only when the attribute string is non-null; until then it is empty,
					// so showScreen shows no location of an item shown before.
					mLocationView.setVisibility(View.INVISIBLE);
					mLocationView.setText("");
					SetLocationViewTask setLocView = new SetLocationViewTask(file);
					setLocView.execute();
				}

				if (mThumbnailView != null) {
					mThumbnailView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mMainActivity != null) {                                        
								// Any paste mode other than 350 counts as a paste or copy in
								// progress. During it a file that is part of the selection cannot
								// be opened from here.
								boolean isPastingOrCopyingInProgress = (mMainActivity.getPasteMode() != 350);

								if (isPastingOrCopyingInProgress && mMainActivity.isSelectedFile(path)) {
									FileManagerApp.log("DetailInfoFragment:  showContent: It's not allowed to open a selected file", false);
									return;
								}

								// Existence is checked when the thumbnail is tapped, not when the
								// details were drawn.
								if (file.exists()) {
									if (!mItem.isDirectory()) {
										openFile(file);
									} else {
										mMainActivity.setCurrDir(file);

										// Remove myself, to avoid being attached after updating the left fragment
										getFragmentManager().popBackStack();
									} 
								} else if (path != null){
									if (path.startsWith("/storage/rfs")) {
										// If this is a card manager item, opening it requires to connect first
										// Create error dialog to reflect this requirement to user
										createHostErrorDialog();
									}
								}
							}
						}
					});
				}
			}

			showScreen();
		}
	}
	
	@Override
	public void handleUpdateNoItemsInfo() {
		// Recounts the direct entries under the item's path and stores the count as the item info.
		// setSizeInfo then includes that info in a folder's size text.
		int totalNumOfItems = 0;

		if ( (mItem == null) || (mSizeView == null) ) {
			return;
		}
		
		String path = mItem.getPathInfo();
		File directory = FileUtils.getFile(path);
		
		// File.list returns null for a non-directory or an unreadable path, and the count then
		// stays 0.
		String[] filesList = directory.list();
		
		if (filesList != null) {
			totalNumOfItems = filesList.length;
		}
		
		// The count both picks the plural form and fills the format argument.
		String folderInfoStr = mContext.getResources().getQuantityString(R.plurals.numItemsInfoFormat, totalNumOfItems, totalNumOfItems);
		mItem.setInfo(folderInfoStr);
		
		setSizeInfo(directory);
		mSizeView.invalidate();
	}

	public void handleUpdateIcon(Drawable icon) {
		// A null icon is ignored, and the current icon stays.
		if(null != icon) {
			if(null != mItem) {
				mItem.setIcon(icon);
			}

			if(null != mThumbnailView) {
				mThumbnailView.setImageDrawable(icon);
				mThumbnailView.invalidate();
			}
		}
	}

	/**
	 * Precondition: mItem and mSizeView are non-null, which both callers check. For folders the
	 * text also includes mItem.getInfo(), so that info must be current before this runs.
	 */
	private void setSizeInfo(File file) {
		String itemSizeStrFormatted = "";		
		long itemSize = 0;

		if(mItem.isDirectory()) {
			itemSize = FileUtils.getDirSize(file);
		} else {
			itemSize = FileUtils.getFileSize(file);
		}
		
		if(mContext != null) {
			// Long.toString gives the bare number with no grouping, so 1048576 appears as
			// "1048576". Without a context the size part stays empty.
			itemSizeStrFormatted = mContext.getResources().getString(R.string.sizeInfo,
					Long.toString(itemSize));
		}
				
		if(mItem.isDirectory()) {
			mSizeView.setText(getResources().getString(R.string.folderSizeAndItems, itemSizeStrFormatted, mItem.getInfo()));
		} else {
			mSizeView.setText(getResources().getString(R.string.fileSizeInfo, itemSizeStrFormatted));
		}
	}

	/**
	 * Only stores the item. showContent must be called to redraw the views.
	 */
	public void setItem(IconifiedText item) {
		mItem = item;
	}
	
	public String getItemPath() {
		return (null == mItem) ? null : mItem.getPathInfo();
	}

	public IconifiedText getItem() {
		return mItem;
	}

	@Override
	public void switchView(int viewID, boolean restoreFragments) {
		// If the activity rejects the view mode, the failure is logged and nothing else changes.
		try {
			mMainActivity.setViewMode(viewID);
 		} catch (Exception e) {
			FileManagerApp.log("DetailInfoFragment: failed to set view mode", true);
			return;
		}

		// popBackStackImmediate completes the pop before updateColumnFragment replaces the right
		// frame.
		if(viewID == 3) {
			final FragmentManager fm = getFragmentManager();
			
			// Remove myself from stack to avoid being attached after updating the left fragment
			fm.popBackStackImmediate();
			updateColumnFragment();
		}
	}

	/**
	 * Unlike the base version, this opens the column view at this item's path. With no item
	 * nothing happens, and the search widget is not hidden either.
	 */
	@Override
	public void updateColumnFragment() {
		// Check if the item is still valid
		if(mItem != null) {
			// Create the column view for the current item
			ColumnViewFrameFragment df = new ColumnViewFrameFragment(R.layout.full_column_view, mItem.getPathInfo());
            FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
            
            ft.replace(R.id.content2, df);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            commitFragmentSafely(ft);
            
			// blanks out the search widget in full column view mode
			if(mMainActivity != null) {
				mMainActivity.hideSearchWidget();
			}
		}	
	}

	@Override
	public void blankScreen() {
		if (mThumbnailView != null) {
			mThumbnailView.setVisibility(View.INVISIBLE);
		}
		
		if(mPathView != null) {
			mPathView.setVisibility(View.INVISIBLE);
			// The path label is toggled together with the path view, so it must exist in any
			// layout that has file_path.
			mContentView.findViewById(R.id.current_path_label).setVisibility(View.INVISIBLE);
		}
		
		if (mNameView != null) {
			mNameView.setVisibility(View.INVISIBLE);
		}
		
		if (mSizeView != null) {
			mSizeView.setVisibility(View.INVISIBLE);
		}
		
		if (mDateView != null) {
			mDateView.setVisibility(View.INVISIBLE);
		}
		
		if (mLocationView != null) {
			mLocationView.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	public void showScreen() {
		if( mThumbnailView != null) {
			mThumbnailView.setVisibility(View.VISIBLE);
		}
		
		if(mPathView != null) {
			if(true == mShowPath) {
				mPathView.setVisibility(View.VISIBLE);
				mContentView.findViewById(R.id.current_path_label).setVisibility(View.VISIBLE);
			} else {
				// GONE instead of INVISIBLE, so a hidden path row leaves no gap.
				mPathView.setVisibility(View.GONE);
				mContentView.findViewById(R.id.current_path_label).setVisibility(View.GONE);
			}
		}
		
		if (mNameView != null) {
			mNameView.setVisibility(View.VISIBLE);
		}
		
		if (mSizeView != null) {
			mSizeView.setVisibility(View.VISIBLE);
		}
		
		if (mDateView != null) {
			mDateView.setVisibility(View.VISIBLE);
		}
		
		if (mLocationView != null) {
			mLocationView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Without an item neither key is written, so a restore falls back to showing the path.
		if(null != mItem) {
			outState.putString("detailItem", mItem.getPathInfo());
			outState.putBoolean("showPath", mShowPath);
		}

	}

	/**
	 * Reads the metadata attribute off the UI thread. As an inner class it keeps the fragment
	 * reachable until it finishes.
	 */
	private class SetLocationViewTask extends AsyncTask<Void, Void, String> {
		private File mFile;

		public SetLocationViewTask(File file) {
			mFile = file;
		}

		@Override
		protected String doInBackground(Void...nothing) {
			// mContext is read when the task runs, not when it was created.
			return FileUtils.getMetadataAttr(mFile, mContext);
		}

		@Override
		protected void onPostExecute(String attrString) {
			// A null result leaves the location text empty, as showContent cleared it.
			if (attrString != null) {
				mLocationView.setText(attrString);
				mLocationView.setVisibility(View.VISIBLE);
			}
		}
	}
}
