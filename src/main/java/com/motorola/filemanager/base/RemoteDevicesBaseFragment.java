/*
 * Keeps a list of remote network shares (type "cifs" or "NFS"), saved in the activity's
 * SharedPreferences under a display name, each value a NUL-separated info string. Mount, unmount
 * and status requests run in AsyncTasks: each one starts the control socket through
 * RemoteFolderClient if needed, sends a text command and then acts on the reply text in
 * onPostExecute on the UI thread. The static mServiceStarted flag is shared by every instance and
 * task. Creating the view rebuilds the list from preferences and queries every device. Clicking a
 * device browses it or opens the login dialog, the dialog's connect button mounts and saves the
 * share, and delete runs status queries in REMOVE_MODE that unmount the share before dropping its
 * entry.
 */
package com.motorola.filemanager.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LocalSocket;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.serializable.RemoteFolderClient;
import com.motorola.filemanager.ui.ActionModeHandler;
import com.motorola.filemanager.ui.DeviceActionModeHandler;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.ui.IconifiedTextListAdapter;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.filemanager.utils.QueryAction;
import com.motorola.filemanager.utils.RemoteDeviceInfo;
import com.motorola.filemanager.utils.RemoveAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment for the saved-device page. It is its own list click listener and also the click
 * listener for the login dialog's show-password checkbox.
 */
public class RemoteDevicesBaseFragment extends FileOperationsFragment
	implements View.OnClickListener,
        AdapterView.OnItemClickListener {

	/**
	 * Preference key under which a successful mount is stored. Connect sets it to "host( folder )"
	 * and an item click sets it to the item text, so onPostExecute of the mount task reads
	 * whichever was set last.
	 */
	protected String mDisplayName = null;
	protected IconifiedTextListAdapter mDeviceListAdapter = null;
	protected ArrayList<IconifiedText> mListDevices =
	        new ArrayList<IconifiedText>();
	protected ListView mSavedDeviceview = null;
	protected TextView mEmptyview = null;
	/**
	 * Snapshot of every preference entry, taken by updateDeviceList and null until its first call.
	 * getFolderNameForDevice, isFolderUsed and the browse branch of StatusQueryTask all read it.
	 */
	protected Map<String, String> mRemoteDeviceMap = null;
	protected DeviceActionModeHandler mDeviceActionModeHandler = null;
	protected ArrayList<String> mUnmountNames = new ArrayList<String>();
	protected Handler mHandler;
	protected File mPrevCurrDir = null;
	protected IconifiedText mQueryItem = null;
	protected IconifiedText mMountItem = null;
	/**
	 * True when the login dialog was opened with add_title. A successful mount then stays on the
	 * list instead of browsing, and the flag is cleared.
	 */
	protected boolean mAdd = false;
	// remote device info
	protected EditText mIP;
	/**
	 * These fields are rebound every time a login dialog is built, so they always point at the
	 * views of the last dialog created.
	 */
	protected EditText mDomain;
	protected EditText mSharedFolder;
	protected EditText mUsername;
	protected EditText mPassword;
	protected Spinner mType;
	// socket for service
	protected RemoteFolderClient mRemoteClient;
	/**
	 * Static, so one start of the control socket counts for every fragment instance and task. It
	 * becomes true only after start() returns a socket, and resetServiceSocket and onDestroy clear
	 * it.
	 */
	private static boolean mServiceStarted = false;

	private static final String TAG = "RemoteDevicesBaseFragment";
	/**
	 * Base path for mount points. getAvailableFolderName appends 0 to 2, as in "/storage/rfs0",
	 * and the connect handler looks for this base in an info string to tell that a mount point was
	 * already assigned.
	 */
	protected final static String MOUNT_FOLDER = "/storage/rfs";

	public RemoteDevicesBaseFragment() {
		super(R.layout.remote_devices);
	}

	@Override
	protected void onCreateViewInit() {
		mRemoteClient = new RemoteFolderClient();
		if (mMainActivity != null) {
			mMainActivity.setRemoteDevicePage(true);
			mMainActivity.invalidateOptionsMenu();
			mMainActivity.updateActionBarTitle();
			mPrevCurrDir = mMainActivity.getCurrDir();
		}
		setHasOptionsMenu(true);
		TextView pathText = (TextView) mContentView
		        .findViewById(R.id.path_textview);
		pathText.setText(getResources()
		        .getString(R.string.target_local_smb_devices));
		mSavedDeviceview = (ListView) mContentView
		        .findViewById(R.id.remote_devices_list);
		mEmptyview = (TextView) mContentView
		        .findViewById(R.id.empty_folder_msg);
		mSavedDeviceview
		        .setOnItemClickListener(this);
		mSavedDeviceview
		        .setOnItemLongClickListener(deviceListListener);
		// The fragment's handler, taken from mCurrentHandler, is passed to the adapter.
		mHandler = mCurrentHandler;
		mDeviceListAdapter = new IconifiedTextListAdapter(
		        mContext, mHandler);
		mDeviceListAdapter.setListItems(mListDevices, false);
		mSavedDeviceview.setAdapter(mDeviceListAdapter);
		// updateDeviceList must run first: it fills mListDevices and mRemoteDeviceMap, which
		// queryStatusForAll and its tasks then read.
		updateDeviceList();
		queryStatusForAll();
	}

	/**
	 * Starts one QUERY_MODE StatusQueryTask per listed device. On a reply, a mounted device has
	 * its info cleared and any other device is marked offline. A failed query hides the loading
	 * dialog and shows an action_failed toast, once per device.
	 */
	protected void queryStatusForAll() {
		for (int i = 0; i < mListDevices.size(); i++) {
			final IconifiedText device = mListDevices.get(i);
			QueryAction queryItem =
			        new QueryAction(device,
			                QueryAction.ACTION_MODE.QUERY_MODE);
			new StatusQueryTask().execute(queryItem);
		}
	}

	/**
	 * Drops the preference whose key is the item's text, then rebuilds the list. The loading
	 * dialog shown by the delete flow is hidden first, and any exception while hiding it is
	 * printed and ignored.
	 */
	protected void removeFromDeviceList(IconifiedText item) {
		SharedPreferences.Editor prefEdit = mMainActivity.getPreferences(0).edit();
		String name = item.getText();
		try {
			hideLoadingDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		prefEdit.remove(name);
		// apply() writes to disk in the background, but the in-memory preferences already lack the
		// key, so the getAll in updateDeviceList no longer sees it.
		prefEdit.apply();
		updateDeviceList();
	}

	/**
	 * Hands the folder to the activity as its current directory and leaves the device page. A null
	 * folder is still set; only the log line is skipped.
	 */
	protected void enterBrowsing(File folder) {
		mMainActivity.setCurrDir(folder);
		mMainActivity.setRemoteDevicePage(false);
		if (folder != null) {
			FileManagerApp.log(TAG + ": " + folder.getName(), false);
		}
	}

	/**
	 * Looks up the saved info string by display name and parses its mount folder. Returns null
	 * when there is no entry. mRemoteDeviceMap must already be loaded.
	 */
	protected String getFolderNameForDevice(String displayName) {
		String curFolderName = null;
		String infoStr = mRemoteDeviceMap.get(displayName);
		if (infoStr != null) {
			curFolderName = getCurrentFolderName(infoStr);
		} 
		return curFolderName;
	}

	private String getMountCmd(RemoteDeviceInfo mountInfo) {
		String cmd = "mount -t " + mountInfo.getType() + " -o username="
		        + escapeArg(mountInfo.getUsername()) + ",password="
		        + escapeArg(mountInfo.getPassword());
		String domain = mountInfo.getDomain();
		String folder = escapeArg(mountInfo.getSharedFolder());
		FileManagerApp.log(TAG + ": mount folder: " + folder, false);
		// A domain is added to the -o option list only when it is non-empty, and it comes before
		// the -p part.
		if ((domain != null) && !domain.equals("")) {
			cmd = cmd + ",domain=" + escapeArg(domain) + " -p //" + escapeArg(mountInfo.getHostIP())
			        + "/" + folder + " -m " + mountInfo.getMountFolder();
		} else {
			cmd = cmd + " -p //" + escapeArg(mountInfo.getHostIP()) + "/" + folder
			        + " -m " + mountInfo.getMountFolder();
		}
		return cmd;
	}

	// Each value the user typed goes in with a backslash before every character that is not a
	// letter, digit or one of "._-/:@", so spaces, commas and separators stay inside its argument
	private static String escapeArg(String value) {
		// String.valueOf turns a null value into the text "null". The replacement puts one
		// backslash before the captured character, so "a,b" becomes "a\,b".
		return String.valueOf(value).replaceAll("([^A-Za-z0-9._/:@-])", "\\\\$1");
	}

	/**
	 * Tries /storage/rfs0, rfs1 and rfs2 in that order and returns the first one no saved device
	 * uses. Returns null when all three are taken, which addRemoteStorage treats as the limit
	 * being reached.
	 */
	protected String getAvailableFolderName() {
		String folder = MOUNT_FOLDER;
		String folderPath = null;
		for (int i = 0; i < 3; i++) {
			folderPath = folder + i;
			if (!isFolderUsed(folderPath)) {
				FileManagerApp.log(TAG + ": get available folder "
				        + folderPath,
				        false);
				return folderPath;
			}
		}
		return null;
	}

	/**
	 * A folder counts as used when its path appears as a substring of any listed device's saved
	 * info string. Any exception, such as a listed name with no map entry, is printed, ends the
	 * scan and gives false.
	 */
	protected boolean isFolderUsed(String folderStr) {
		boolean ret = false;
		try {
			if (mListDevices.size() > 0) {
				for (int i = 0; i < mListDevices.size(); i++) {
					IconifiedText dev = mListDevices.get(i);
					if (dev != null) {
						String savedInfo = mRemoteDeviceMap.get(dev.getText());
						if (savedInfo.contains(folderStr)) {
							FileManagerApp.log(TAG + ": " + folderStr
							        + " is used by " + dev.getText(),
							        false);
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the stored string for the key, or null when the key is absent. The fragment must be
	 * attached, because getActivity() is used.
	 */
	protected String getPrefValueWithKey(String key) {
		SharedPreferences store = getActivity().getPreferences(0);
		return (String) store.getAll().get(key);
	}

	/**
	 * Rebuilds mListDevices from every preference entry, in the map's iteration order. Without
	 * Wi-Fi every item starts marked offline. The list view stays hidden during the rebuild and is
	 * shown again only when it is non-empty; otherwise the empty message is shown. On an exception
	 * the adapter is still notified.
	 */
	protected void updateDeviceList() {
		SharedPreferences pref = getActivity().getPreferences(0);
		mRemoteDeviceMap = (Map<String, String>) pref.getAll();
		int size = mRemoteDeviceMap.size();
		boolean wifiEnabled = checkConnAvailable();
		FileManagerApp.log(TAG + ": updateServerList.."
		        + "mRemoteDeviceMap: " + mRemoteDeviceMap,
		        false);
		try {
			mSavedDeviceview.setVisibility(View.INVISIBLE);
			mListDevices.clear();
			if (size > 0) {
				mEmptyview.setVisibility(View.GONE);
				mListDevices.ensureCapacity(size);
				for (Map.Entry<String, String> entry : mRemoteDeviceMap.entrySet()) {
					IconifiedText item = IconifiedText
					    .buildIconItemWithoutInfo(mContext, entry.getKey(), 0);
					if (!wifiEnabled && (getResources() != null)) {
						item.setInfo(getResources().getString(
							R.string.smb_offline));
					}
					mListDevices.add(item);
				}
				mDeviceListAdapter.notifyDataSetChanged();
				mSavedDeviceview.setVisibility(View.VISIBLE);
			} else {
				mEmptyview.setVisibility(View.VISIBLE);
				mDeviceListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			mDeviceListAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Builds the seven-field mount string from the current dialog views: type, host, mount folder,
	 * domain, share, username and password, separated by NUL. Spinner position 0 gives "cifs" and
	 * any other position gives "NFS". A null folderName is appended as the text "null".
	 */
	protected String composeMountInfoStr(String folderName) {
		String ipText = mIP.getText().toString();
		String username = mUsername.getText().toString();
		String password = mPassword.getText().toString();
		int type = mType.getSelectedItemPosition();
		String typeStr;
		if (type == 0) {
			typeStr = "cifs";
		} else {
			typeStr = "NFS";
		}

		String domainStr = mDomain.getText().toString();

		String shareFolder = mSharedFolder.getText().toString();

		String infoStr = typeStr + "\0" + ipText + "\0" + folderName + "\0"
		        + domainStr + "\0" + shareFolder + "\0" + username + "\0"
		        + password;
		return infoStr;
	}

	/**
	 * The persisted form keeps only the first five fields. Username and password are never written
	 * to preferences by this method.
	 */
	protected String composeSavedInfoStr(RemoteDeviceInfo deviceInfo) {
		String infoStr = deviceInfo.getType() + "\0"
		        + deviceInfo.getHostIP()
		        + "\0" + deviceInfo.getMountFolder() + "\0"
		        + deviceInfo.getDomain() + "\0"
		        + deviceInfo.getSharedFolder();
		return infoStr;
	}

	/**
	 * Parses an info string through RemoteDeviceInfo and returns its mount folder; a null string
	 * gives null.
	 */
	protected String getCurrentFolderName(String info) {
		String mountFolder = null;
		if (info != null) {
			RemoteDeviceInfo devInfo = new RemoteDeviceInfo(info);
			mountFolder = devInfo.getMountFolder();
		}
        return mountFolder;
    }

	/**
	 * Opens the add dialog only while a mount slot is free. The connect handler asks for a free
	 * slot again when it builds the mount string.
	 */
	public void addRemoteStorage() {
		if (getAvailableFolderName() != null) {
			createLoginEntryDialog(false, null, R.string.add_title);
		} else {
			createReachLimitDialog();
		}
	}

	@Override
	public boolean upOneLevel() {
		return false;
	}

	/**
	 * Shows the toast only while the activity exists and is not finishing, and ignores any
	 * exception from showing it.
	 */
	protected void makeToast(int msgId) {
		if (mContext != null && mMainActivity != null
		        && (!mMainActivity.isFinishing())) {
			try {
				Toast.makeText(mContext, msgId,
				        Toast.LENGTH_SHORT).show();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Does nothing when the activity is gone or finishing. The positive button opens the system
	 * Wi-Fi settings screen and cancel only dismisses.
	 */
	protected void showWifiNoticeDialog() {
		if (mMainActivity == null || mMainActivity.isFinishing()) {
			return;
		}

		AlertDialog dlg = new AlertDialog.Builder(mContext)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.remote_device_dialog_no_wifi)
		        .setMessage(R.string.remote_device_dialog_no_wifi_statement)
		        .setPositiveButton(R.string.go_to_settings,
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,
				                int which) {
				                Intent i = new Intent(
				                        Settings.ACTION_WIFI_SETTINGS);
				                mContext.startActivity(i);
			                }
		                })
		        .setNegativeButton(android.R.string.cancel,
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,
				                int which) {

			                }
		                })
		        .create();
		if (dlg != null)
			mMainActivity.showDialog(dlg);
	}

	/**
	 * Generic mount-error dialog with only an OK button. The mount task uses it for failed
	 * commands and for replies that match none of its known error texts.
	 */
	protected void createNetworkErrorDialog() {
		if (mMainActivity == null || mMainActivity.isFinishing()) {
			return;
		}
		AlertDialog dlg = new AlertDialog.Builder(mContext)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.mount_error)
		        .setMessage(R.string.mount_error_message)
		        .setNeutralButton(android.R.string.ok,
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,
				                int which) {

			                }
		                })
		        .create();
		if (dlg != null)
			mMainActivity.showDialog(dlg);
	}

	/**
	 * Without a Wi-Fi connection this shows the Wi-Fi notice instead of a dialog. failed makes the
	 * error prompt visible, infoStr pre-fills the fields, and the title decides mAdd.
	 */
	protected void createLoginEntryDialog(boolean failed,
	        final String infoStr, int title) {
		if (mMainActivity == null || mMainActivity.isFinishing()) {
			return;
		}
		if (!checkConnAvailable()) {
			showWifiNoticeDialog();
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(mMainActivity);
			View domainEntryView = inflater.inflate(
			        R.layout.smb_login_dlg_layout, null);
			final Dialog loginEntryDialog = new AlertDialog.Builder(
			        mMainActivity).setTitle(title)
			        .setView(domainEntryView).create();
			if (loginEntryDialog != null) {
				if (domainEntryView != null) {
					// Only add_title sets mAdd, so a re-login opened with R.string.title browses
					// after a successful mount.
					mAdd = (title == R.string.add_title) ? true : false;
					mIP = (EditText) domainEntryView
					        .findViewById(R.id.ip_address_val);
					mDomain = (EditText) domainEntryView
					        .findViewById(R.id.domain);
					mSharedFolder = (EditText) domainEntryView
					        .findViewById(R.id.shared_folder);
					mUsername = (EditText) domainEntryView
					        .findViewById(R.id.smb_username);
					mPassword = (EditText) domainEntryView
					        .findViewById(R.id.smb_password);
					mType = (Spinner) domainEntryView
					        .findViewById(R.id.remote_db_spinner);
					CheckBox check = (CheckBox) domainEntryView
					        .findViewById(R.id.show_password_check);
					check.setOnClickListener(this);
					TextView prompt = (TextView) domainEntryView
					        .findViewById(R.id.smb_server_prompt);
					if (infoStr != null) {
						populateLoginFieldString(infoStr);
					}
					if (failed) {
						prompt.setVisibility(View.VISIBLE);
					} else {
						prompt.setVisibility(View.GONE);
					}

					Button connectBtn = (Button) domainEntryView
					        .findViewById(R.id.connectButton);
					connectBtn
					        .setOnClickListener(new View.OnClickListener() {
						        // Hides the keyboard, then checks the host and then the folder,
						        // showing a toast for the first empty one. Valid input dismisses
						        // the dialog and starts the mount.
						        public void onClick(View v) {
							        InputMethodManager imm = (InputMethodManager) mContext
							            .getSystemService(Context.INPUT_METHOD_SERVICE);
							        View loginEntryDialogView = loginEntryDialog
							            .getWindow().peekDecorView();
							        if (imm != null && loginEntryDialogView != null) {
								        imm.hideSoftInputFromWindow(
									    loginEntryDialogView.getWindowToken(),
									    0);
							        }

							        String hostStr = mIP.getText().toString();
							        String folderStr = mSharedFolder.getText()
							            .toString();
							        if (hostStr.length() == 0) {
								        makeToast(R.string.null_session_name);
							        } else if (folderStr.length() == 0) {
								        makeToast(R.string.null_folder_name);
							        } else {
								        mDisplayName = hostStr + "( " + folderStr + " )";
								        loginEntryDialog.dismiss();

								        String folderName = null;
								        // Reuses the mount point already present in a pre-filled
								        // info string, which keeps a retry on the same slot;
								        // otherwise it takes the next free slot.
								        if ((infoStr != null) && infoStr.contains(MOUNT_FOLDER)) {
	 								        folderName = getCurrentFolderName(infoStr);
 								        }
								        else {
								        	folderName = getAvailableFolderName();
								        }

								        String mountInfoStr = composeMountInfoStr(folderName);
								        if (mountInfoStr != null) {
									        String connect = FileUtils
									            .fragGetString(R.string.connect_message,
										    mContext);
									        // The loading dialog is shown only when the connect
									        // string resolved to non-empty text; the mount task
									        // hides it in onPostExecute.
									        if (connect.length() > 0) {
										        showLoadingDialog(connect);
									        }
									        new MountServiceTask().execute(mountInfoStr);
								        }
							        }
						        }
					        });

					Button cancelBtn = (Button) domainEntryView
					        .findViewById(R.id.cancelButton);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							loginEntryDialog.dismiss();
						}
					});
					loginEntryDialog.setOwnerActivity(mMainActivity);
					// Opens the keyboard with the dialog and resizes the window so the fields stay
					// visible above it.
					if (loginEntryDialog.getWindow() != null)
						loginEntryDialog.getWindow().setSoftInputMode(
						        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

					mMainActivity.showDialog(loginEntryDialog);
				}
			}
		}
	}

	/**
	 * Shown when all three mount slots are used; its OK button only dismisses.
	 */
	protected void createReachLimitDialog() {
		if (mMainActivity == null || mMainActivity.isFinishing()) {
			return;
		}
		AlertDialog dlg = new AlertDialog.Builder(mContext)
        		.setIcon(android.R.drawable.ic_dialog_alert)
        		.setTitle(R.string.reach_size_title)
        		.setMessage(R.string.reach_size_msg)
        		.setNeutralButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int which) {

		        			}
        		})
        		.create();
		if (dlg != null)
			mMainActivity.showDialog(dlg);
	}

	/**
	 * Runs on the AsyncTask background thread. Success is judged only by a non-null socket. A
	 * failure is logged and leaves the flag false, so the next task tries again.
	 */
	private void startServiceifNeeded() {
		LocalSocket sock = null;
		if (mRemoteClient != null) {
			if (!mServiceStarted) {
				try {
					sock = mRemoteClient.start();
				} catch (IOException e) {
					FileManagerApp.log(TAG +
					        ":  IOException when starting service", true);
				} catch (Exception e) {
					FileManagerApp.log(TAG +
					        ":  Exception when starting service", true);
				}

				if (sock != null) {
					 mServiceStarted = true;
					FileManagerApp.log(TAG +
					        ":  client service Started successfully", false);
				} else {
					FileManagerApp.log(TAG +
					        ":  Service not Started successfully", true);
				}
			}
		}
	}

	/**
	 * Closes the control socket and clears the shared flag, so the next task reconnects through
	 * startServiceifNeeded.
	 */
	private void resetServiceSocket() {
		if (mRemoteClient != null) {
			mRemoteClient.closeControlSocket();
			mServiceStarted = false;
		}
	}

	/**
	 * Takes one seven-field info string. mountResult and mountInfo are filled in the background
	 * and read in onPostExecute.
	 */
	protected class MountServiceTask extends AsyncTask<String, Void, Boolean> {
		String mountResult;
		RemoteDeviceInfo mountInfo = null;

		@Override
		protected Boolean doInBackground(String... devInfo) {

			// Returning false here leads onPostExecute to reset the socket and show the error
			// dialog.
			startServiceifNeeded();
			if (!mServiceStarted) {
				return false;
			}

			// A null argument sends no command but still returns true. mountResult stays null, so
			// onPostExecute shows the error dialog.
			if (devInfo[0] != null) {
				mountInfo = new RemoteDeviceInfo(devInfo[0]);
				String cmdArg = null;
				try {
					cmdArg = getMountCmd(mountInfo);
					mountResult = mRemoteClient.sendCommand(cmdArg);
				} catch (IOException e) {
					e.printStackTrace();
					resetServiceSocket();
					FileManagerApp.log(TAG + ": mount IOException " + e, true);
					return false;
				} catch (Exception e) {
					resetServiceSocket();
					FileManagerApp.log(TAG + ": mount Exception " + e, true);
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			hideLoadingDialog();
			if (result && (mountResult != null)) {
				if (mountResult.contains("Success")) {
					// storeDevicePreferences also rebuilds the visible list.
					storeDevicePreferences(mDisplayName,
					        composeSavedInfoStr(mountInfo));
					if (!mAdd) {
						String folder = mountInfo.getMountFolder();
						File mountFolder = null;
						if (folder != null) {
							mountFolder = new File(folder);
						}
						if (mountFolder != null) {
							enterBrowsing(mountFolder);
						}
					} else {
						mAdd = false;
					}
				} else {
					FileManagerApp.log(TAG + ": mount result is " + mountResult, true);
					if (mountResult.contains("Network is unreachable")
					        || mountResult.contains("Permission denied")
					        || mountResult.contains("I/O error")
					        || mountResult.contains("No route to host"))
					{
						// The retry string is built from the views of the dismissed dialog, with
						// the same mount folder, so the new dialog keeps both the typed values and
						// the slot. add_title sets mAdd again.
						String infoStr = composeMountInfoStr(
						        mountInfo.getMountFolder());
						createLoginEntryDialog(true, infoStr, R.string.add_title);
					}
					else {
						createNetworkErrorDialog();
						resetServiceSocket();
					}
				}
			} else {
				resetServiceSocket();
				createNetworkErrorDialog();
			}
		}
	}

	/**
	 * Sends "unmount <folder>" and judges the result by the reply text. "Success" removes the
	 * entry and shows a one-item toast, "Operation failed" shows action_failed, and any other
	 * reply is only logged.
	 */
	protected class UnmountServiceTask extends
			AsyncTask<RemoveAction, Void, Boolean> {
		String unmountFolder;
		IconifiedText item;
		String unmountResult;

		@Override
		protected Boolean doInBackground(RemoveAction... action) {

			// action[0] must be non-null, because it is dereferenced before any check.
			unmountFolder = action[0].getFolderName();
			item = action[0].getRemoveItem();
			if (unmountFolder != null) {
				startServiceifNeeded();
				if (!mServiceStarted) {
					return false;
				}
				String cmdArg = null;
				try {
					cmdArg = "unmount " + unmountFolder;
					unmountResult = mRemoteClient.sendCommand(cmdArg);
					FileManagerApp.log(TAG + ":  unmount and folder is "
					        + unmountFolder, false);
				} catch (IOException e) {
					e.printStackTrace();
					FileManagerApp.log(TAG + ":  Unmount folder cause IOException" + e, true);
					resetServiceSocket();
					return false;
				} catch (Exception e) {
					e.printStackTrace();
					FileManagerApp.log(TAG + ":  Unmount folder cause exception" + e, true);
					resetServiceSocket();
					return false;
				}
			} else {
				FileManagerApp.log(TAG +
				        ":  folder to be unmounted is not found", true);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				FileManagerApp.log(TAG + ": unmount failed with result as false", true);
			}
			// The loading dialog is hidden on every outcome. A null reply, for example after a
			// failed command, is only logged.
			hideLoadingDialog();
			if (unmountResult != null) {
				if (unmountResult.contains("Success")) {
					// removeFromDeviceList hides the loading dialog again and rebuilds the list.
					removeFromDeviceList(item);
					if (mContext != null && mContext.getResources() != null) {
						Toast.makeText(
						        mContext,
						        mContext.getResources().getQuantityString(R.plurals.items_removed_message, 1, 1),
						        Toast.LENGTH_SHORT).show();
					}
				} else {
					FileManagerApp.log(TAG + ": unmount failed, error is" + unmountResult, true);
					if (unmountResult.contains("Operation failed")) {
						makeToast(R.string.action_failed);
					}
				}
			} else {
				FileManagerApp.log(TAG + ": unmountResult is null", true);
			}
		}
	}

	/**
	 * Asks "mount_status <folder>" for one item, then acts according to the item's next action:
	 * QUERY_MODE only updates the offline mark, BROWSE_MODE opens or logs in, and REMOVE_MODE
	 * unmounts or drops the entry.
	 */
	protected class StatusQueryTask extends AsyncTask<QueryAction, Void, Boolean> {
		IconifiedText queryItem = null;
		QueryAction.ACTION_MODE nextAction;
		String queryResult;
		String folderName = null;

		@Override
		protected Boolean doInBackground(QueryAction... action) {
			if (action[0] == null) {
				return false;
			}
			queryItem = action[0].getQueryItem();
			nextAction = action[0].getNextAction();
			if (queryItem != null) {
				FileManagerApp.log(TAG + ": Query status for item" + queryItem.getText(), false);
				startServiceifNeeded();
				if (!mServiceStarted) {
					return false;
				}
				// The folder comes from the saved map. A device with no entry returns false, which
				// gives the action_failed toast.
				folderName = getFolderNameForDevice(queryItem.getText());
				if (folderName != null) {
					String cmdArg = null;
					try {
						cmdArg = "mount_status " + folderName;
						queryResult = mRemoteClient.sendCommand(cmdArg);
						FileManagerApp.log(TAG + ": Query status with command"
						        + cmdArg, false);
					} catch (IOException e) {
						e.printStackTrace();
						FileManagerApp.log(TAG + ": Query status exception" + e,
						        true);
						resetServiceSocket();
						return false;
					} catch (Exception e) {
						resetServiceSocket();
						return false;
					}
					FileManagerApp.log(TAG + ": Query status is "
					        + queryResult, false);
				} else {
					FileManagerApp.log(TAG +
					        ": Query status could not find the folder for it", true);
					return false;
				}
			} else {
				FileManagerApp.log(TAG +
				        ": doInBackground queryItem is null, return false ", false);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// A successful send that returned no text removes the entry directly in
				// REMOVE_MODE, then resets the socket in every mode.
				if (queryResult == null) {
					// could not find the status anyway just remove it
					FileManagerApp.log(TAG + ": no valid query result returned", true);
					if (queryItem != null &&
						nextAction == QueryAction.ACTION_MODE.REMOVE_MODE) {
						FileManagerApp.log(TAG + ": remove" + queryItem.getText(), false);
						removeFromDeviceList(queryItem);
						if (mContext != null && mContext.getResources() != null) {
							Toast.makeText(
							        mContext,
							        mContext.getResources().getQuantityString(R.plurals.items_removed_message, 1, 1),
							        Toast.LENGTH_SHORT).show();
						}
					}
					resetServiceSocket();
				}
				else {
					// The substring test is case-sensitive. A mounted reply clears the offline
					// mark, then browses in BROWSE_MODE or chains an UnmountServiceTask in
					// REMOVE_MODE, which removes the entry only when the unmount succeeds.
					if (queryResult.contains("Mounted")) {
						queryItem.setInfo(null);
						if (nextAction == QueryAction.ACTION_MODE.BROWSE_MODE) {
							if (folderName != null) {
								enterBrowsing(new File(folderName));
							}
						} else if (nextAction == QueryAction.ACTION_MODE.REMOVE_MODE) {
							FileManagerApp.log(TAG + ": before removing"
							        + queryItem.getText()
							        + "first unmount its folder " + folderName,
							        false);
							RemoveAction remove = new RemoveAction(queryItem,
							        folderName);
							new UnmountServiceTask()
							        .execute(remove);
						}
					}
					else {
						// A share that is not mounted is marked offline. REMOVE_MODE drops its
						// entry without any unmount command. BROWSE_MODE opens the login dialog
						// pre-filled from the saved string, titled R.string.title so that success
						// browses.
						if(getResources() != null)
							queryItem.setInfo(getResources().getString(
							        R.string.smb_offline));
						mDeviceListAdapter.notifyDataSetChanged();
						if (nextAction == QueryAction.ACTION_MODE.REMOVE_MODE) {
							FileManagerApp.log(TAG +
								": remove the unmounted folder" + queryItem.getText(), false);
							removeFromDeviceList(queryItem);
						} else if (nextAction == QueryAction.ACTION_MODE.BROWSE_MODE) {
							 String infoStr = mRemoteDeviceMap.get(queryItem.getText());
							createLoginEntryDialog(false, infoStr,R.string.title);
						}
					}
					// The next action is used once; clearing it keeps this task from acting on it
					// again.
					nextAction = QueryAction.ACTION_MODE.NONE_MODE;
				}
			} else {
				// Any failure from doInBackground ends here: the loading dialog is hidden and a
				// failure toast is shown.
				try {
					hideLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				makeToast(R.string.action_failed);
			}
		}
	}

	@Override
	public int getSelectDevicesNum() {
		if (mDeviceListAdapter != null) {
			ArrayList<String> fileList =
			        mDeviceListAdapter
			                .getSelectFiles();
			if (fileList != null) {
				return fileList.size();
			}
		}
		return 0;
	}

	/**
	 * For each selected item, shows the deleting dialog and starts a REMOVE_MODE status query. The
	 * query decides whether an unmount is needed before the entry is dropped.
	 */
	protected void unmountDeleteSmbServer() {
		FileManagerApp.log(TAG + ": unmountDeleteDevices: ", false);
		ArrayList<IconifiedText> deviceItems =
		        mDeviceListAdapter.getSelectItems();
		for (int i = 0; i < deviceItems.size(); i++) {
			IconifiedText item = deviceItems.get(i);
			if (item != null) {
				try {
					String delete = FileUtils.fragGetString(
					        R.string.deleting, mContext);
					if (delete.length() > 0) {
						showLoadingDialog(delete);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				QueryAction query = new QueryAction(item, QueryAction.ACTION_MODE.REMOVE_MODE);
				new StatusQueryTask().execute(query);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try {
			IconifiedText clickedItem = mListDevices.get(position);
			if (clickedItem != null) {
				if (mMainActivity.getActionMode() != null) {
					mDeviceListAdapter.setItemChecked(position);
					IconifiedText device =
					        ((IconifiedText) mDeviceListAdapter
					                .getItem(position));
					if (device != null) {
						if (!device.isHighlighted()) {
							device.setHighlighted(true);
						} else {
							device.setHighlighted(false);
						}
					}
					mMainActivity.invalidateActionModeMenu();
				}
				else if (checkConnAvailable()) {
					mDisplayName = clickedItem.getText();
					String remoteInfoStr =
					        getPrefValueWithKey(mDisplayName);
					if (clickedItem.getInfo() != null &&
						clickedItem.getInfo().equals(getResources()
				                .getString(R.string.smb_offline))) {
						createLoginEntryDialog(false, remoteInfoStr, R.string.title);
					} else {
						String folderName = getFolderNameForDevice(clickedItem.getText());
						if (folderName != null) {
							enterBrowsing(new File(folderName));
						}
					}
				} else {
					showWifiNoticeDialog();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startMultiSelect() {
		try {
			mDeviceActionModeHandler = new DeviceActionModeHandler(
				    mMainActivity, mSavedDeviceview,this);
			if (mDeviceActionModeHandler != null) {
				mDeviceActionModeHandler
				    .setActionModeListener(new ActionModeHandler.ActionModeListener() {
					    public boolean onActionItemClicked(MenuItem item) {
						    return handleActionItemClicked(item);
					    }
				    });
				mMainActivity.setActionMode(mDeviceActionModeHandler
				    .startActionMode());
				// multi-select mode
				mDeviceListAdapter
				    .setSelectMode(251);
			}
		} catch (Exception e) {
			FileManagerApp.log("Exception in startMultiSelect", true);
			e.printStackTrace();
		}
	}

	@Override
	public void exitMultiSelect() {
		try {
			mSavedDeviceview.setSelected(false);
			mDeviceListAdapter.unSelectAll();
			for (IconifiedText item : mListDevices) {
				item.setHighlighted(false);
			}
			// single-select mode
			mDeviceListAdapter
			    .setSelectMode(250);
			mDeviceActionModeHandler = null;
			mMainActivity.setActionMode(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSelectAll() {
		try {
			mDeviceListAdapter.selectAll();
			for (IconifiedText item : mListDevices) {
				item.setHighlighted(true);
			}
			mMainActivity.invalidateActionModeMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleUnSelectAll() {
		try {
			mDeviceListAdapter.unSelectAll();
			for (IconifiedText item : mListDevices) {
				item.setHighlighted(false);
			}
			mMainActivity.invalidateActionModeMenu();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleDelete() {
		if (mMainActivity != null) {
			unmountDeleteSmbServer();
			mMainActivity.clearActionMode();
			mMainActivity.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean handleActionItemClicked(MenuItem menuItem) {
		try {
			switch (menuItem.getItemId()) {
			case R.id.select_all: {
				handleSelectAll();
			}
			break;

			case R.id.unselect_all: {
				handleUnSelectAll();
			}
			break;

			case R.id.bottombar_delete: {
				if (mMainActivity != null &&
					!mMainActivity.isFinishing()) {
					// delete confirmation dialog
					mMainActivity.showDialog(
					        17, "", this);
				}
			}
			break;

			default:
				mMainActivity.clearActionMode();
				break;
			}
		} catch (Exception e) {
			mMainActivity.clearActionMode();
		}
		return true;
	}

	/**
	 * Does nothing when the fragment is detached. Writing an existing key replaces its value, and
	 * the list is rebuilt afterwards.
	 */
	public void storeDevicePreferences(String key, String value) {
		if (getActivity() == null) {
			return;
		}

		SharedPreferences.Editor prefEdit = getActivity().getPreferences(0).edit();
		if (prefEdit != null) {
			prefEdit
			        .putString(key,
			                value);
			prefEdit.apply();
			updateDeviceList();
		}

	}

	@Override
	public void onDestroy() {
		// The flag is static, so this closes the socket even when another instance started it and
		// lets the next task reconnect.
		if ((mRemoteClient != null) && mServiceStarted) {
			mRemoteClient.closeControlSocket();
			mServiceStarted = false;
		}
		hideLoadingDialog();
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		boolean checked = false;
		if (view instanceof CheckBox) {
			checked = ((CheckBox) view).isChecked();
		}
		mPassword
		        .setInputType((checked ?
		        		InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD)
                        | InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * Fills host, username, domain and share from a parsed info string. The password and the type
	 * spinner are left as they are.
	 */
	protected void populateLoginFieldString(String info) {
		RemoteDeviceInfo mountInfo = new RemoteDeviceInfo(info);
		setInputFieldString(mIP, mountInfo.getHostIP());
		setInputFieldString(mUsername, mountInfo.getUsername());
		setInputFieldString(mDomain, mountInfo.getDomain());
		setInputFieldString(mSharedFolder, mountInfo.getSharedFolder());
	}

	protected void setInputFieldString(EditText field, String text) {
		if (field != null) {
			field.setText(text);
		}
	}

	// check if Wifi is on
	public boolean checkConnAvailable() {
		// True only when the active network is connected and is Wi-Fi. A connection over any other
		// network type, or a missing context or connectivity manager, gives false.
		boolean ret = false;
		if (mContext == null) {
			return ret;
		}
		ConnectivityManager manager = (ConnectivityManager) mContext
		    .getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return ret;
		}
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo != null) {
			ret = networkInfo.isConnected()? (
					networkInfo.getType() == ConnectivityManager.TYPE_WIFI) : false;
		}
		return ret;
	}

	@Override
	protected void setSelectedItemsInList(ArrayList<IconifiedText> origItems) {
		if ((origItems != null) && (mListDevices != null)) {
			for (IconifiedText origItem : origItems) {
				if (null != origItem) {
					for (IconifiedText item : mListDevices) {
						if (null != item) {
							String itemText = item.getText();
							if ((itemText != null) && itemText
							    .equals(origItem.getText())) {
								item.setChecked(true);
								item.setHighlighted(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void updateListDisplay() {
		if (!isDialogBeingDisplayed()) {
			if (mDeviceListAdapter != null) {
				mDeviceListAdapter.notifyDataSetChanged();
			}
		}
		else {
			mToUpdateList = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mToUpdateList) {
			if (mDeviceListAdapter != null) {
				mDeviceListAdapter.notifyDataSetChanged();
				mToUpdateList = false;
			}
		}
	}

	//A LongClickListener to react to any long clicks
	protected AdapterView.OnItemLongClickListener deviceListListener = new AdapterView.OnItemLongClickListener() {
		// Acts only outside action mode: it checks and highlights the pressed row, then starts
		// multi-select. It always returns true, so the long press is consumed.
		public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
			IconifiedTextListAdapter adapter = (IconifiedTextListAdapter) l.getAdapter();
			if (mMainActivity.getActionMode() == null) {
				adapter.setItemChecked(position);
				IconifiedText device = ((IconifiedText) adapter.getItem(position));
				if (device != null) {
					device.setHighlighted(true);
				}
				startMultiSelect();
			}
			return true;
		}
	};

	@Override
	public IconifiedTextListAdapter getAdapter() {
		return mDeviceListAdapter;
	}
}
