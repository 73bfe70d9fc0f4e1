/*
 * Extracts the chosen entries of a zip archive into a target folder on its own thread, and reports
 * progress and the outcome to a Handler as messages. run sends an in-progress message, creates the
 * folder if needed, opens the archive with zip4j and sets the password when the archive is
 * encrypted. It then walks the file headers, skipping directory headers and counting them so each
 * file header maps onto its entry in mFilelist. Existing names are changed until they are free,
 * and entries that resolve outside the folder are skipped. requestStop sets a flag that is checked
 * between entries, and a final message reports cancelled, success or failure.
 */
package com.motorola.filemanager.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.filemanager.ui.IconifiedText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class Unzip extends Thread {
	private String mZipFileName = null;
	private Handler mHandler = null;
	private String mTopPath = null;
	private String mPassword = null;
	/**
	 * Holds one entry per non-directory header, in archive order; run indexes it with the header
	 * position minus the directory headers seen so far.
	 */
	private ArrayList<IconifiedText> mFilelist = null;
	private boolean mUnzipSuccessful = false;
	/**
	 * requestStop writes this from another thread and run reads it between entries; volatile makes
	 * the write visible to run without taking the lock.
	 */
	volatile boolean mCancel = false;
	
	public Unzip(String zipFileName, String topPath, String password, ArrayList<IconifiedText> filelist,
					Handler handler) {
		mTopPath = topPath;
		mZipFileName = zipFileName;
		mHandler = handler;
		mPassword = password;
		mFilelist = filelist;
	}

	public synchronized void requestStop() {
		mCancel = true;
	}

	/**
	 * Resolves the folder, and the folder joined with the entry name, to canonical paths, which
	 * collapses "..", "." and symbolic links, then requires the entry to start with the folder
	 * plus a separator. Example: top /sdcard/out and entry ../x.txt resolve to /sdcard/x.txt,
	 * which lacks the prefix /sdcard/out/, so it is rejected; an I/O error while resolving also
	 * rejects.
	 */
	private static boolean isWithinTopPath(String topPath, String entryName) {
		try {
			String base = new File(topPath).getCanonicalPath();
			String target = new File(topPath, entryName).getCanonicalPath();
			// The added separator stops a sibling such as /sdcard/outer from matching base
			// /sdcard/out, and it is not doubled when base is a root such as /.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// The looper is quit after the result is sent, so Looper.loop() at the end handles what is
		// still queued and the thread ends.
		Looper.prepare();
		/* unzip in progress */
		Message msg = mHandler.obtainMessage(514);
        msg.sendToTarget();
		try {
			File folder = new File(mTopPath);
			boolean ret = true;
			// ret stays true if the folder exists; if mkdirs fails, no entry is extracted and the
			// run reports failure.
			if (!folder.exists()) {
				ret = folder.mkdirs();
			}
			
			ZipFile zipFile = new ZipFile(mZipFileName);
			
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(mPassword);
			}
			
			List fileHeaderList = zipFile.getFileHeaders();
			
			if ((fileHeaderList != null) && ret) {
				int j = 0;
				// mCancel is checked before each header, so a stop takes effect only after the
				// current entry finishes.
				for (int i = 0; i < fileHeaderList.size() && !mCancel; i++) {
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader.isDirectory()) {
						/*direcory*/
						j++;
						continue;
					}
					if (mFilelist.get(i-j).isSelectedToUnzip()) {
						/*if file exists, rename to file_name (1).ext, if necessary*/
						/*again and again*/
						while ((new File(mTopPath.concat(fileHeader.getFileName()))).exists()) {
							/*rename file*/
							int ext_index = fileHeader.getFileName().lastIndexOf('.');
							// The loop joins mTopPath directly to the entry name, so mTopPath must
							// end with a separator; each pass puts another " (1)" before the last
							// dot, e.g. a.txt, then a (1).txt, then a (1) (1).txt, and the
							// header's own name is changed.
							if (ext_index != -1) {
								String file_name = fileHeader.getFileName().substring(0, ext_index);
								String file_ext = fileHeader.getFileName().substring(ext_index);
								fileHeader.setFileName(file_name.concat(" (1)").concat(file_ext));
							} else {
								// Without a dot the suffix goes at the end, e.g. README becomes
								// README (1).
								fileHeader.setFileName(fileHeader.getFileName().concat(" (1)"));
							}
						}
						// An entry that fails the check is skipped without failing the run.
						if (isWithinTopPath(mTopPath, fileHeader.getFileName())) {
							zipFile.extractFile(fileHeader, mTopPath);
						}
					}
				}
				mUnzipSuccessful = true;
			} else {
				mUnzipSuccessful = false;
			}
					
		} catch (ZipException e) {
			// Any ZipException while opening or extracting ends the run as unsuccessful, even if
			// some entries were already written.
			e.printStackTrace();
			mUnzipSuccessful = false;
		}
		/* inform result to mHandler: 518 cancelled, 515 successful, 516 unsuccessful */
		if (mCancel) {
			// Cancellation is checked first, so a stop request overrides both success and failure.
			msg = mHandler.obtainMessage(518);
		}		
		else if (mUnzipSuccessful) {
			// The success payload is the archive path without its extension, e.g. /sdcard/a.zip
			// gives /sdcard/a; a name with no dot is sent unchanged.
			int index = mZipFileName.lastIndexOf('.');
			if(index != -1) {
				msg = mHandler.obtainMessage(515 , mZipFileName.substring(0, index));				
			} else {
				msg = mHandler.obtainMessage(515 , mZipFileName);				
			}
		} else {
			msg = mHandler.obtainMessage(516);
		}
		msg.sendToTarget();
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
