/*
 * Deletes a list of paths on a background thread, recursing into directories, and reports to a
 * Handler: message 521 when work starts, then message 505 with an outcome code and a count when it
 * ends. requestStop() sets a volatile flag that is polled between entries and between a
 * directory's children. Every removed file and directory is collected and handed to
 * FileUtils.DeleteFileFromMediaStoreThread after the result message.
 */
package com.motorola.filemanager.threads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class DeleteThread extends Thread {

	private ArrayList<String> mDeleteFiles = null;
	private File mParentFile = null;
	private Handler mHandler = null;
	private int numOfItemsDeleted = 0;
	private Context mContext = null;
	private ArrayList<File> mDeletedSucceed = new ArrayList<File>();
	private volatile boolean mCancel = false;

	public DeleteThread(ArrayList<String> deleteFiles, Handler handler,
			Activity fileManager, Context context) {
		mDeleteFiles = deleteFiles;
		mHandler = handler;
		mContext = context;

		if (mDeleteFiles != null && !mDeleteFiles.isEmpty()) {
			try {
				// Keeps the parent directory of the first path; a failure here is only printed.
				mParentFile = new File(mDeleteFiles.get(0));
				if (mParentFile != null)
					mParentFile = mParentFile.getParentFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request cancel deleting
	 */
	public synchronized void requestStop() {
		mCancel = true;
	}

	public void run() {
		boolean succeed = true;
		numOfItemsDeleted = 0;

		if (mDeleteFiles != null) {
			if (mHandler != null) {
				mHandler.obtainMessage(521)
						.sendToTarget();
			}

			// Null entries and paths that no longer exist are skipped without changing succeed. A
			// single failed entry makes succeed false for good, while the remaining entries are
			// still attempted.
			for (String filename : mDeleteFiles) {

				if (mCancel)
					break;

				if (filename == null)
					continue;

				File file = new File(filename);
				if (!file.exists())
					continue;
				if (mCancel)
					break;
				if (delete(file) && succeed) {
					succeed = true;
				} else {
					succeed = false;
				}
			}

			// arg1: 2 = cancelled, 1 = succeeded, 0 = failed
			if (mHandler != null) {
				if (mCancel) {
					mHandler.obtainMessage(
							505,
							2, numOfItemsDeleted)
							.sendToTarget();
				} else if (succeed) {
					mHandler.obtainMessage(
							505,
							1, numOfItemsDeleted)
							.sendToTarget();
				} else {
					mHandler.obtainMessage(
							505,
							0, numOfItemsDeleted)
							.sendToTarget();
				}
			}

			// This runs even after a cancel, so entries removed before the stop are still passed
			// on.
			if (mDeletedSucceed.size() > 0) {
				new FileUtils.DeleteFileFromMediaStoreThread(mDeletedSucceed, mContext,
						false).start();
			}
		} else
			FileManagerApp.log("DeleteThread"
					+ ": DeleteThread mDeleteFiles is null, no operation to be done", false);

	}

	/**
	 * Returns true only if the file, and for a directory every child below it, was removed. A
	 * directory is deleted only after all its children succeed; a cancel partway through leaves it
	 * in place and returns false. Each removed item raises the count, so a folder holding two
	 * files counts 3. If listFiles returns null, deleting the directory itself is still tried.
	 */
	private boolean delete(File file) {
		boolean succeed = true;
		if (file.isDirectory()) {
			File[] tempFileList = file.listFiles();
			if (tempFileList != null) {
				for (File tempFile : tempFileList) {
					if (mCancel) {
						succeed = false;
						break;
					}
					if (delete(tempFile) && succeed) {
						succeed = true;
					} else {
						succeed = false;
					}
				}
			}

			if (succeed) {
				try {
					succeed = file.delete();
					if (succeed) {
						numOfItemsDeleted++;
						mDeletedSucceed.add(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
					succeed = false;
				}
			}
		} else {
			try {
				succeed = file.delete();
				if (succeed) {
					numOfItemsDeleted++;
					mDeletedSucceed.add(file);
				}
			} catch (Exception e) {
				e.printStackTrace();
				succeed = false;
			}
		}
		return succeed;
	}
}
