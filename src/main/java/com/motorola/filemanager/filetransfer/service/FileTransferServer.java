/*
 * Runs copy and move requests one at a time on a dedicated looper thread, inside a bound service.
 * Callers add requests through copyFiles or moveFiles; each request is queued under a lock, and an
 * idle service hands the queue head to ServiceHandler. That handler counts the files, performs the
 * transfer, scans media, and updates the dialog and notifications. It then broadcasts the result
 * and pulls the next item from the queue, returning to idle once the queue is empty. Notification
 * IDs come from a wrapping counter, and an ID of -1 marks an item that has no posted notification.
 */
package com.motorola.filemanager.filetransfer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.MainFileManagerActivity;
import com.motorola.filemanager.R;
import com.motorola.filemanager.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class FileTransferServer extends Service implements LocalFileTransferHandler.OnCanelTransListener, Runnable {
    //Service state
    /*
     * STATE_IDLE: idle state - when the file transfer queue is empty
     * STATE_ACTIVE: active state - currently transferring files
     */
    public enum ServiceState {
    	STATE_IDLE,
    	STATE_ACTIVE,
    	STATE_STOP
    }
	
	/**
	 * Written on the transfer thread in run() and read on other threads, hence volatile;
	 * mServiceLooper is assigned before mServiceHandler, so once the handler is non-null the
	 * looper is visible too.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
        /**
         * Static and set in onCreate; every notification, resource and PendingIntent call goes
         * through it.
         */
        private static Context mContext;
	private LocalFileTransferHandler mLocalFileTransferHandler;
	/**
	 * Pending requests, not including the one in progress; every read and write happens while
	 * mQueueAccesLock is held.
	 */
	private LinkedList<MultiDelayedMsg> mQueuedMsg = null;
	/**
	 * The request ServiceHandler is working on; it keeps its last value after the queue drains,
	 * until handleQueueMsg polls the next one.
	 */
	private MultiDelayedMsg mCurrTransferItem = null;
	/**
	 * Set by cancelTransfer only for the item in progress; read when results are reported and
	 * cleaned up, and cleared after each handled message.
	 */
	private boolean mIsCancelCurrTransfer = false;
	/**
	 * Receives dialog messages 105 (error), 106 (dismiss) and 107 (progress); when it is null the
	 * dialog updates are skipped.
	 */
	private Handler mMainActivityHandler = null;
	
	/**
	 * The last notification ID handed out; incNotifID advances it before each new notification.
	 */
	private int mNotifID = 0;
	
	/**
	 * Reentrant, so a thread already holding it through the public acquire method can still call
	 * addTransferRequest or cancelTransfer without deadlocking.
	 */
	private ReentrantLock mQueueAccesLock = new ReentrantLock();
	
	private ServiceState mServiceState = ServiceState.STATE_IDLE;

	private final IBinder mBinder = new LocalBinder();	
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
		
	@Override
    public void onCreate() {
        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.
		FileManagerApp.log("FileTransferServer: onCreate()", false);
                setmContext(this);
		// The thread's Runnable is this service, so run() builds the looper and ServiceHandler
		// there; until it does, waitForLooper blocks any thread that needs the handler.
		Thread transferThread = new Thread(null, this, "Download Service");
		transferThread.start();
		super.onCreate();
		
		mQueuedMsg = new LinkedList<MultiDelayedMsg>();
		mLocalFileTransferHandler = new LocalFileTransferHandler(mContext, this);
    }
        public static void setmContext(Context cntxt) {
           mContext = cntxt;
        }

	public void run() {
		FileManagerApp.log("FileTransferServer: transferThread.running()", false);
		// Looper.prepare must come before the Handler is created on this thread, otherwise the
		// Handler has no looper to bind to.
		Looper.prepare();
		
		mServiceLooper = Looper.myLooper();
		mServiceHandler = new ServiceHandler();

		// Blocks and dispatches transfer messages until onDestroy calls quit; only then does the
		// final log line run.
		Looper.loop();
		
		FileManagerApp.log("FileTransferServer: looper().quit()", false);
	}
	
	@Override
    public void onDestroy() {
		// Waits first because mServiceLooper is null until the transfer thread has started, and
		// quitting earlier would throw.
		waitForLooper();
		
		mServiceLooper.quit();		
    }
	
	/**
	 * Polls every 100 ms because nothing calls notify on this monitor; an interrupt is swallowed
	 * and the loop checks again.
	 */
	private void waitForLooper() {
		while (mServiceHandler == null) {
			  synchronized (this) {
				    try {
				      wait(100);
				    } catch (InterruptedException e) {
				    }
				  }
		}	
	}
	
	
	public MultiDelayedMsg copyFiles(ArrayList<String> srcFileList, String destFileStr) {
		FileManagerApp.log("FileTransferServer: copyFiles()", false);
		// Reason 1 is the copy path in transferFiles and in the result extras; moveFiles passes 2.
		return addTransferRequest(srcFileList, destFileStr, 1);
	}
	
	public MultiDelayedMsg moveFiles(ArrayList<String> srcFileList, String destFileStr) {
		FileManagerApp.log("FileTransferServer: moveFiles()", false);
		return addTransferRequest(srcFileList, destFileStr, 2);
	}
	
	/**
	 * Returns the queued item so the caller can later cancel it or look it up by notification ID;
	 * it returns null if the source list or the destination is null.
	 */
	private  MultiDelayedMsg addTransferRequest(ArrayList<String> srcFileList, String destFileStr, int reason) {
		MultiDelayedMsg item;
		
		acquireQueueAccesLock();
		try {
			item = addQueueMsg(srcFileList, destFileStr, reason);
			// The message is posted only when the service is idle; a busy service picks the item
			// up from the queue once ServiceHandler finishes the current one.
			if (getServiceState() == ServiceState.STATE_IDLE) {
		        setServiceState(ServiceState.STATE_ACTIVE);
				// A cancel that came after the last transfer ended must not cancel this one
				clearCancelCurrTransferRequest();
				handleQueueMsg();
			}
		} finally {
			releaseQueueAccesLock();
		}
		
		return item;
	}
	
	private MultiDelayedMsg addQueueMsg(ArrayList<String> srcFileList, String destFileStr, int reason) {
		MultiDelayedMsg item = null;
		// A null source list or destination is not queued; an idle caller then reaches
		// handleQueueMsg with an empty queue, and the state goes straight back to idle.
		if ((srcFileList != null) && (destFileStr != null)) {	
			 item = new MultiDelayedMsg(srcFileList, destFileStr, reason);
			 mQueuedMsg.add(item);
		}
		
		return item;
	}
	
	/**
	 * Callers must hold the queue lock. The item is polled into mCurrTransferItem before it is
	 * posted, so cancelTransfer and getTransferItemWithNotificationID see it as current right
	 * away.
	 */
	private void handleQueueMsg() {
		if (mQueuedMsg.size() != 0) {
			FileManagerApp.log("FileTransferServer: handleQueueMsg mQueuedMsg: " + mQueuedMsg.size(), false);
			mCurrTransferItem = mQueuedMsg.poll();
			if (mCurrTransferItem != null) {
				Message msg = Message.obtain();
				// 500 is the only code ServiceHandler acts on; any other code would report nothing
				// and simply advance the queue.
				msg.what = 500;
				msg.obj = mCurrTransferItem;
				waitForLooper();
				mServiceHandler.sendMessage(msg);
			}
		}
		else {
			FileManagerApp.log("FileTransferServer: handleQueueMsg: mQueuedMsg empty", false);
			setServiceState(ServiceState.STATE_IDLE);
		}
	}
	
	private void sendResultsToMainActivity(LocalFileTransferHandler.TransferResults results, MultiDelayedMsg currTransferItem) {
		if (results != null && currTransferItem != null) {
			// A cancel request overrides whatever the transfer returned with result 4. This works
			// only because ServiceHandler clears the flag after this broadcast, and an idle service
			// clears it when it starts the next request.
			if (isCurrTransferCanceled()) {
				results.result = 4;
			}
			// Sent for every request that is finished or cancelled from the queue, carrying the
			// paste reason, destination and sources, along with the result code and the number of
			// items transferred.
			Intent intent = new Intent("com.mot.FileManagerIntents.ACTION_TRANSFERFINISHED");
			intent.putExtras(createResultExtras(currTransferItem));
			intent.putExtra("TRANSFERRESULT", results.result);
			intent.putExtra("TRANSFERREDNUM", results.numOfItemsTransferred);
			sendBroadcast(intent);
		}	
	}
	
	private Bundle createResultExtras(MultiDelayedMsg currItem) {
		Bundle extras = new Bundle();
		// Any reason other than 1 is reported as a cut.
		if (currItem.getPasteReason() == 1) {
			extras.putString("PASTEREASON", "REASONCOPY");
		}
		else {
			extras.putString("PASTEREASON", "REASONCUT");
		}
		extras.putString("DESTFILENAME", currItem.getTransferDest());
		extras.putStringArrayList("SOURCEFILENAME", currItem.getTransferSrcList());
		
		return extras;
	}
	
	/**
	 * Runs on the transfer thread. File counts and sizes are filled in before copying so that
	 * progress can be shown against totals, and the media scan and cleanup happen after the copy
	 * or move returns.
	 */
	private LocalFileTransferHandler.TransferResults transferFiles(MultiDelayedMsg currItem) {
		LocalFileTransferHandler.TransferResults results = null;
		if (currItem != null) {
			updateNumOfFileAndSize(currItem);
			ArrayList<String> srcFileList = currItem.getTransferSrcList();
			String destPath = currItem.getTransferDest();   
			if (currItem.getPasteReason() == 1) {
				results = mLocalFileTransferHandler.copyFile(srcFileList, destPath);
			}
			else {
				results = mLocalFileTransferHandler.moveFile(srcFileList, destPath);
			}
			FileManagerApp.log("FileTransferServer: result = " + results.result + " numFileTransferred = " + results.numOfItemsTransferred, false);
			scanMediaAfterTransfer(destPath);			
			dialogAndNotificationCleanUp(results);
		}
		
		return results;
	}
	
	private void scanMediaAfterTransfer (String destPath){
		// Paths starting with /storage/rfs are left out of the media store insert; all other
		// destinations are inserted on a separate thread so the transfer thread is not held up.
		if (destPath != null && !destPath.startsWith("/storage/rfs") ) {
		    FileUtils.InsertIntoMediaStoreThread thread = new FileUtils.InsertIntoMediaStoreThread(this, FileUtils.getFile(destPath));
		    thread.start();
		}
	}
	
	/**
	 * Result 1 takes the completion path. Any other result with the cancel flag set just clears
	 * the dialog and notification, and everything else records the fail reason and shows an error
	 * in both the dialog and the notification.
	 */
	private void dialogAndNotificationCleanUp(LocalFileTransferHandler.TransferResults results) {
		if (results.result == 1) {
			dismissFileTransferDialog();
			postCompleteNotification();
		}
		else if (isCurrTransferCanceled()) {
			dismissFileTransferDialog();
			cancelNotification();
		}
		else {
			mCurrTransferItem.setTransferFailReason(results.failReason);
			updateFileTransferDialogWithError();
			postErrorNotification();
		}
	}
	
	/**
	 * The counting happens in the foreground on the transfer thread. If syncCount fails, which
	 * includes an empty or null source list, the item keeps whatever count and size it had before.
	 */
	private void updateNumOfFileAndSize(MultiDelayedMsg currItem) {
		if (currItem != null) {
		    ArrayList<String> srcFileList = currItem.getTransferSrcList();
		    CountFile countFile = new CountFile();
		    if (countFile.syncCount(srcFileList)== true) {
		        currItem.setFileCount(countFile.getFileCount());
		        currItem.setTotalFileSize(countFile.getTotalFileSize());
	        }
		}
	}
	
	void setServiceState(ServiceState newstate) {
		//Set the states of the download service
		mServiceState = newstate;
	}
	
	public ServiceState getServiceState() {
		//Get the service state
		return mServiceState;
	}
	
	private void setCancelCurrTransferRequest() {
		mIsCancelCurrTransfer = true;
	}
	
	private void clearCancelCurrTransferRequest() {
		mIsCancelCurrTransfer = false;
	}
	
	public boolean isCurrTransferCanceled() {
		return mIsCancelCurrTransfer;
	}
	
	public void setMainActivityHandler(Handler handler) {
		mMainActivityHandler = handler;
	}
	
	public MultiDelayedMsg getCurrTransferItem() {
		return mCurrTransferItem;
	}	

	/*
	 * update the source and dest name in the currently pasting file
	 * The info will be showed in the pasting dialog
	 */
	public void updateCurrTransferItem(String src, String dest) {
		// Expects a transfer to be in progress; with a null mCurrTransferItem this throws.
		mCurrTransferItem.setCurrentTransferFile(src);
		mCurrTransferItem.setTransferDest(dest);
	}
	
	/**
	 * Updates the dialog first and then refreshes the notification, both from the state of
	 * mCurrTransferItem.
	 */
	public void updateTransferProgress() {
		updateTransferDialogProgress();
		updateNotificationProgress();
	}
	
	
	private void updateTransferDialogProgress() {
		if (mMainActivityHandler != null) {
			Message msg = Message.obtain();
			msg.what = 107;
			msg.obj = mCurrTransferItem;
			mMainActivityHandler.sendMessage(msg);
		}		
	}
	
	private void updateFileTransferDialogWithError() {
		if (mMainActivityHandler != null) {
			Message msg = Message.obtain();
			msg.what = 105;
			msg.obj = mCurrTransferItem;
			mMainActivityHandler.sendMessage(msg);
		}			
	}
	
	private void dismissFileTransferDialog() {
		if (mMainActivityHandler != null) {
			Message msg = Message.obtain();
			msg.what = 106;
			msg.obj = mCurrTransferItem;
			mMainActivityHandler.sendMessage(msg);
		}	
	}
	
	private void updateNotificationProgress() {
		Notification notification = null;
		// Items whose ID is below zero have no posted notification, so there is nothing to
		// refresh.
		if ((mCurrTransferItem != null) && (mCurrTransferItem.getNotificationID() >= 0)) {
			PendingIntent pIntent = createPendingIntent(mCurrTransferItem, 1);
			notification = createNotification(mCurrTransferItem, true, pIntent, 1);
			if (notification != null) {
				NotificationManager manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manger != null) {
			        manger.notify(mCurrTransferItem.getNotificationID(), notification);
				}
			}			
		}
	}

	private void cancelNotification() {
		cancelNotification(mCurrTransferItem);
	}
	
	private void cancelNotification(MultiDelayedMsg item) {
		NotificationManager manger;
		if (item != null && item.getNotificationID() >= 0) {
			manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manger != null) {
		        manger.cancel(item.getNotificationID());
			}
		}		
	}
	
	/**
	 * The progress notification is replaced by an error notification under a new ID. The ID
	 * changes before the PendingIntent is built, so the request code matches the new notification.
	 */
	private void postErrorNotification() {
		Notification notification = null;
		if ((mCurrTransferItem != null) && (mCurrTransferItem.getNotificationID() >= 0)) {
			NotificationManager manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manger != null) {
				manger.cancel(mCurrTransferItem.getNotificationID());
				incNotifID();
				mCurrTransferItem.setNotificationID(mNotifID);					
				PendingIntent pIntent = createPendingIntent(mCurrTransferItem, 3);
				notification = createNotification(mCurrTransferItem, false, pIntent, 3);
				if (notification != null) {
			        manger.notify(mCurrTransferItem.getNotificationID(), notification);
				}
			}			
		}
	}
	
	public void postErrorNotificationActivityPaused(MultiDelayedMsg item) {
		Notification notification = null;
		// Only for an item whose notification was never posted or failed to post (ID -1), so it
		// never duplicates an existing one.
		if ((item != null) && (item.getNotificationID() == -1)) {
			NotificationManager manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manger != null) {
				incNotifID();
				item.setNotificationID(mNotifID);					
				PendingIntent pIntent = createPendingIntent(item, 3);
				notification = createNotification(item, false, pIntent, 3);
				if (notification != null) {
			        manger.notify(item.getNotificationID(), notification);
				}
			}			
		}
	}	
	
	public Bundle createErrorDialogExtra(MultiDelayedMsg currItem) {
        Bundle extras = new Bundle();
        // Reason 1 maps to 1, and every other reason maps to 2.
        if (extras != null) {
        	if (currItem.getPasteReason() == 1) {
        		extras.putInt("PASTEREASON", 1);
        	}
        	else {
        		extras.putInt("PASTEREASON", 2);
        	}
        	extras.putString("DESTFILENAME", currItem.getTransferDest());
        	extras.putString("CURRENT_TRANSFER_FILE", currItem.getCurrentTransferFile());
        	extras.putInt("NUM_OF_TRANSFER_FILE", currItem.getFileCount());
        	extras.putInt("TRANSFERFAILREASON", currItem.getTransferFailReason());
        }
        
        return extras;
	}
	
	/**
	 * Here the PendingIntent is built before the ID is incremented, so its request code is the ID
	 * of the progress notification that was just cancelled, while the completion notification is
	 * posted under the new ID.
	 */
	private void postCompleteNotification() {
		Notification notification = null;
		if ((mCurrTransferItem != null) && (mCurrTransferItem.getNotificationID() >= 0)) {
			NotificationManager manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manger != null) {
				manger.cancel(mCurrTransferItem.getNotificationID());
				PendingIntent pIntent = createPendingIntent(mCurrTransferItem, 2);
				notification = createNotification(mCurrTransferItem, false, pIntent, 2);
				if (notification != null) {
					incNotifID();
					mCurrTransferItem.setNotificationID(mNotifID);
			        manger.notify(mCurrTransferItem.getNotificationID(), notification);
				}
			}			
		}
	}
	
	/**
	 * Assigns a fresh ID and posts an ongoing progress notification. If the notification or the
	 * manager is unavailable, the ID is reset to -1, which postErrorNotificationActivityPaused
	 * checks for later.
	 */
	public void postNotification(MultiDelayedMsg item) {
		if (item != null) {
			incNotifID();
			item.setNotificationID(mNotifID);
        	PendingIntent pIntent = createPendingIntent(item, 1);
			Notification notification = createNotification(item, true, pIntent, 1);
			if (notification != null) {
				NotificationManager manger = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manger != null) {
			        manger.notify(item.getNotificationID(), notification);
				}
				else {
					item.setNotificationID(-1);
				}
			}
			else {
				item.setNotificationID(-1);
			}
		}	
	}
		
    private Notification createNotification(MultiDelayedMsg currItem, boolean ongoing, PendingIntent pIntent, int type) {
        Notification notification = null;
        if (currItem != null) {
        	notification = new Notification();
            // Progress notifications cannot be swiped away, while completion and error
            // notifications clear themselves when tapped.
            if (ongoing) {
                notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
            }
            else {
                notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
            }
            RemoteViews nmView = new RemoteViews(mContext.getPackageName(), R.layout.notification);
            notification.contentView = nmView;
            notification.icon = getNotificationIcon(currItem);
            notification.tickerText = getNotificationTextLine1(currItem);
            notification.contentIntent = pIntent;
        
        	nmView.setImageViewResource(R.id.row_menu_item_icon_noti, getNotificationIcon(currItem));
        	nmView.setTextViewText(R.id.row_menu_item_text_content_noti, getNotificationTextLine1(currItem));
                // Type 1 is progress with a count and a bar, 2 is completion, and 3 is an error;
                // for types 2 and 3 the percentage text and the bar are hidden.
                if (type == 1) {
                    nmView.setTextViewText(R.id.row_menu_item_text_title_noti, getTransferCountText(currItem));
                    nmView.setTextViewText(R.id.row_menu_item_text_progress, getPercentageText(currItem));
                    nmView.setProgressBar(R.id.row_menu_item_progress_bar, 100, getProgress(currItem), false);
                }
                else if (type == 2) {
                    nmView.setTextViewText(R.id.row_menu_item_text_title_noti, mContext.getResources().getString(R.string.file_transfer_server_status_complete));
                    nmView.setViewVisibility(R.id.row_menu_item_text_progress, View.GONE);
                    nmView.setViewVisibility(R.id.row_menu_item_progress_bar, View.GONE);
                }
                else if (type == 3) {
                    int resID = 0;
                    // Reason 2 gets the move error string; any other reason gets the copy error
                    // string.
                    if (currItem.getPasteReason() == 2) {
                        resID = R.string.file_transfer_server_status_move_error;
                    }
                    else {
                        resID = R.string.file_transfer_server_status_copy_error;
                    }
                    
                    notification.contentView.setTextViewText(R.id.row_menu_item_text_title_noti, mContext.getResources().getString(resID));
                    notification.contentView.setViewVisibility(R.id.row_menu_item_text_progress, View.GONE);
                    notification.contentView.setViewVisibility(R.id.row_menu_item_progress_bar, View.GONE);
                }
            }
        
        return notification;
    }

	/**
	 * Uses the notification ID as the request code, so items with different IDs get separate
	 * PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of one that already exists. The
	 * type decides which extras are attached.
	 */
	private PendingIntent createPendingIntent(MultiDelayedMsg item, int type) {
    	PendingIntent pendingIntent = null; 
    	Intent intent = new Intent("com.mot.FileManagerIntents.ACTION_SHOW_TRANSFER_DIALOG", null);
    	int notificationID = item.getNotificationID();
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            intent.setClassName(mContext, MainFileManagerActivity.class.getName());
            intent.putExtra("TRANSFER_FILE_INTENT_TYPE", type);
            if (type == 1) {
                intent.putExtra("NOTIFICATION_ID", notificationID);
            }
            else if (type == 2) {
            	intent.putExtra("DESTFILENAME", item.getTransferDest());
            }
            else if (type == 3) {
                intent.putExtra("TRANSFER_FILE_ERROR_EXTRA", createErrorDialogExtra(item));
            }
            
            pendingIntent = PendingIntent.getActivity(mContext, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    	
        return pendingIntent;
    }
	
    /**
     * Truncates the fraction of bytes done. For example, 3000 of 8000 bytes gives 0.375 times 100,
     * which is 37.5, cast to 37. A total of zero or less returns 0 and avoids dividing by zero.
     */
    private int getProgress(MultiDelayedMsg currItem) {
        int result = 0;
        long fileSize = 0;
        if (currItem != null) {
            fileSize = currItem.getTotalFileSize();
            if (fileSize > 0) {
               result = (int) (((double) currItem.getNumOfTransferredByte() / (double) fileSize) * 100); 
            }
        }
        
        return result;
    }
    
    private String getPercentageText(MultiDelayedMsg currItem) {
    	String result = ""; 
    	if (currItem != null) {
    		result = mContext.getResources().getString(R.string.progress_percentage, getProgress(currItem));
    	}
    	
    	return result;
    }    
    
	private String getTransferCountText(MultiDelayedMsg currItem) {
		String result = "";
		
		if (currItem != null) {
			//The file that is transferred is not the current one
			if (mCurrTransferItem != null && currItem != mCurrTransferItem) {
				result = mContext.getResources().getString(R.string.file_transfer_in_queue);
			}
			else {
				result = mContext.getResources().getString(R.string.transfer_file_progress
						, currItem.getNumOfTransferredFile(), currItem.getFileCount());					
			}

		} 
		
		return result;
	}	    
    
    private String getNotificationTextLine1(MultiDelayedMsg currItem) {
    	String result = ""; 
    	if (currItem != null) {
    		String appName =  mContext.getResources().getString(R.string.app_name);
    		// The plural form is picked from the file count, and the text names the last segment
    		// of the destination path.
    		if (currItem.getPasteReason() == 2) {
    			result = mContext.getResources().getQuantityString(R.plurals.move_file_notification_title, currItem.getFileCount()
    					, appName, currItem.getFileCount(), getFileNameFromPath(currItem.getTransferDest()));
        	}
        	else {
    			result = mContext.getResources().getQuantityString(R.plurals.copy_file_notification_title, currItem.getFileCount()
    						, appName, currItem.getFileCount(), getFileNameFromPath(currItem.getTransferDest()));
    		}
    	}
    	
    	return result;
	}	    
    
    /**
     * Returns the last segment after splitting on "/"; "/sdcard/Download/" gives "Download"
     * because split drops trailing empty strings, and "/" gives no elements, so an empty string is
     * returned.
     */
    private String getFileNameFromPath(String name) {
    	String result = ""; 
    	if (name != null) {
    		String splittedArray[] = name.split("/");
    		int length = splittedArray.length;
    		if (length > 0) {
    			result = splittedArray[length - 1];
    		}
    	}
    	
    	return result;
    }
    
    private int getNotificationIcon(MultiDelayedMsg currItem) {
    	// The system download icon is used only when the item is null; otherwise reason 2 gets the
    	// move icon and every other reason gets the copy icon.
    	int result = android.R.drawable.stat_sys_download;
    	if (currItem != null) {
    		result = (currItem.getPasteReason() == 2) ? R.drawable.ic_pasting_move_notify : R.drawable.ic_pasting_copy_notify;
    	}
       
        return result;
    }
    
    /**
     * Wraps from Integer.MAX_VALUE back to 0 rather than overflowing into negative values, which
     * would be read as having no notification.
     */
    private void incNotifID() {
    	if (mNotifID < Integer.MAX_VALUE) {
    		mNotifID++;
    	}
    	else {
    		mNotifID = 0;
    	}
    }	
	
    public MultiDelayedMsg getTransferItemWithNotificationID(int notifID) {
    	MultiDelayedMsg queuedItem = null;
    	
    	acquireQueueAccesLock();
    	try {
    		// The item in progress is checked first; in the queue, a later item with the same ID
    		// replaces an earlier match.
    		if ((mCurrTransferItem != null) && (mCurrTransferItem.getNotificationID() == notifID)) {
    			queuedItem = mCurrTransferItem;
    		}
    		else if (mQueuedMsg != null) {
    			for (MultiDelayedMsg item : mQueuedMsg) {
    				if (item.getNotificationID() == notifID) {
    					queuedItem = item;
    				}
    			}
    		}
    	} finally {
    		releaseQueueAccesLock();
    	}
    	
    	return queuedItem;
    }
    
    public void acquireQueueAccesLock() {
    	if (mQueueAccesLock != null) {
    	    mQueueAccesLock.lock();
    	}
    }
    
    public void releaseQueueAccesLock() {
    	if (mQueueAccesLock != null) {
    	    mQueueAccesLock.unlock();
    	}
    }
    
    /**
     * The item in progress is only flagged, and its result is changed to 4 when ServiceHandler
     * reports it. A queued item is dropped at once, its notification is removed, and a result of 4
     * with zero items is broadcast right away.
     */
    public void cancelTransfer(MultiDelayedMsg queueItem) {
    	acquireQueueAccesLock();
    	
    	try {
    		if (queueItem != null) {
    			if (queueItem == mCurrTransferItem) {
    				setCancelCurrTransferRequest();
    			}
    			else {
    				if (mQueuedMsg != null) {
    				    mQueuedMsg.remove(queueItem);
    				}
    				cancelNotification(queueItem);
    				LocalFileTransferHandler.TransferResults results = mLocalFileTransferHandler.createTransferResults(4, 0);
    				sendResultsToMainActivity(results, queueItem);
    			}
    		}
    	} finally {
    		releaseQueueAccesLock();
    	}
    }
	/**
	 * Lives on the transfer thread's looper, so transfers run one at a time and never on the main
	 * thread.
	 */
	private final class ServiceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			LocalFileTransferHandler.TransferResults results = null;
            switch (msg.what) {
                case 500: {
                	results = transferFiles((MultiDelayedMsg)msg.obj);
                	break;
                }
                default:
                	break;
            }
            // The result is sent before the cancel flag is cleared below, because
            // sendResultsToMainActivity reads the flag to turn a cancelled transfer into result 4.
            sendResultsToMainActivity(results, (MultiDelayedMsg)msg.obj);
            acquireQueueAccesLock();
            try {
            	// Clearing the flag and advancing the queue under one lock keeps a cancel of the
            	// finished item from carrying over to the next one.
            	clearCancelCurrTransferRequest();
            	handleQueueMsg();
            } finally {
            	releaseQueueAccesLock();
            }
		}
	}
	
    /**
     * Lets a client in the same process get the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
    	public FileTransferServer getService() {
            return FileTransferServer.this;
        }
	}
}
