package com.motorola.filemanager.filetransfer.service;

import com.motorola.filemanager.FileManagerApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Counts the entries under a set of paths by walking a work queue breadth-first. Directories count
 * toward mFileCount as well as files, but only non-directories add to the size.
 */
public class CountFile {
	private int mFileCount;
	private long mFileSize;
	private LinkedList<File> mFileList = null;
	
	public CountFile() {
		initVar();
	}
	
	private void initVar() {
		mFileCount = 0;
		mFileSize = 0;
		mFileList = new LinkedList<File>();
	}
	
	/**
	 * Resets the totals on every call, so an instance can be reused. Returns false for a null list
	 * and for an empty list, since processList stays false when the queue is empty.
	 */
	public boolean syncCount(ArrayList<String> srcFiles) {
		initVar();
		boolean result = true;
		if (addSrcListToList(srcFiles) == false) {
			FileManagerApp.log("CountFile: addSrcListToList() failed", true);
			result = false;
		}
		else {
			result = processList();
		}
		
		return result;
	}
	
	public int getFileCount() {
		return mFileCount;
	}
	
	public long getTotalFileSize() {
		return mFileSize;
	}
	
	private boolean addSrcListToList(ArrayList<String> srcFiles) {
		boolean result = false;
		if (srcFiles != null) {
			result = true;
			Iterator<String> iterSrcFiles = srcFiles.iterator();
			while (iterSrcFiles.hasNext()) {
				String srcFileStr = iterSrcFiles.next();
				File srcFile = new File(srcFileStr);
				// Stops at the first failed add. Entries queued before the failure stay in
				// mFileList.
				if (addFileToList(srcFile) == false) {
					FileManagerApp.log("CountFile: addFileToList() failed", true);
					result = false;
			        break;
				}
			}
		}
				
		return result;
	}
	
	private boolean addFileToList(File file) {
		boolean result = true;
		
		if (file != null) {
		    result = mFileList.add(file);
		}
		else {
		    FileManagerApp.log("CountFile: addFileToList() file is null", true);
		    result = false;
		}

		return result;
	}
	
	private boolean addFileListToList(File[] fileList) {
		boolean result = false;
		if (fileList != null) {
			result = true;
			int length = fileList.length;
			for (int i = 0; i < length; i++) {
				if (addFileToList(fileList[i])== false) {
					FileManagerApp.log("CountFile: addFileToList() failed", true);
					result = false;
			        break;
				}
			}
		}
		
		return result;
	}

	/**
	 * Each polled entry is counted once, and a directory's children go to the tail of the queue.
	 * For example, a directory holding two files gives a count of 3 and the size of those two
	 * files.
	 */
	private boolean processList() {
		// Stays false when there was nothing to process
		boolean result = false;
		File file = mFileList.poll();
		while (file != null) {
			mFileCount++;
			if (file.isDirectory()) {
				File[] list = file.listFiles();
				// listFiles() returns null when a directory cannot be read. Such a directory is
				// still counted, but its contents are skipped without failing the count.
				if (list != null) {
					if (addFileListToList(list) == false) {
						FileManagerApp.log("CountFile: addFileListToList() failed", true);
						result = false;
				        break;
					}
				}
			}
			else {
				// File.length() gives 0 for a path that does not exist, so such an entry adds to
				// the count but not to the size.
				mFileSize += file.length();
			}
			result = true;
			file = mFileList.poll();
		}
		
		return result;
	}
	
	public void asyncCount(final ArrayList<String> srcList, final OnFileCountFinishedListener listener) {
		
		/*
		 * The counting runs on a separate thread.
		 * When it is done, the listener is called with the file count, the total size and the result.
		 */
		Thread countThread = new Thread(new Runnable() {
			public void run() {
				boolean result = false;
				// Counts only when both arguments are non-null. A null source list still reports
				// false, with the totals the instance already holds, which are zero for a new one.
				if ((srcList != null) && (listener != null)) {
					result = syncCount(srcList);
				}
				if (listener != null) {
					// The listener is called on the counting thread, not on the caller's thread.
					listener.updateFileCount(getFileCount(), getTotalFileSize(), result);
				}
			}
		});
		countThread.start();
	}
	
	/*
	 * Callback invoked with the totals once an asynchronous count is finished.
	 */
	public interface OnFileCountFinishedListener {
		public void updateFileCount(int fileCount, long fileSize, boolean success);
	}
}
