/*
 * Builds a zip archive from a list of files and folders on its own thread, and reports progress
 * and the outcome to a Handler. run deletes any archive already at the target path and sets
 * deflate compression. It also turns on encryption when mEncryptionType asks for it. It then adds
 * each input that exists, folders through addFolder and files through addFile, but not the archive
 * itself. requestStop sets a volatile flag that is checked between inputs. On cancel or failure
 * the partial archive is deleted; on success the message carries the archive File.
 */
package com.motorola.filemanager.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.filemanager.FileManagerApp;

import java.io.File;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class Zip extends Thread{
	private String[] mInputFileNames = null;
	private String mZipFileName = null;
	/**
	 * 0 means no encryption; 1, 2 and 3 select standard, AES-128 and AES-256 in run, and any other
	 * value turns encryption on without choosing a method.
	 */
	private int mEncryptionType = 0;
	private String mPassword = null;
	private Handler mHandler = null;
	private boolean mZipSuccessful = false;
	volatile boolean mCancel = false;
	
	public Zip(String[] inputFileNames, String zipFileName, int encryptionType, 
					String password, Handler handler) {
		mInputFileNames = inputFileNames;
		mZipFileName = zipFileName;
		mEncryptionType = encryptionType;
		mPassword = password;
		mHandler = handler;
	}

	public synchronized void requestStop() {
		mCancel = true;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// Stays null when either input is null, so the result branches below null-check it before
		// deleting.
		File zipFile = null;
		Looper.prepare();
		if (mInputFileNames != null && mZipFileName != null) {
			/* zip in progress */
			mHandler.obtainMessage(511).sendToTarget();
			/*check, if zip file already exists*/
			zipFile =  new File(mZipFileName);
			Boolean ret = true;
			if (zipFile.exists()) {
				// Deleting first means the new archive starts from an empty file; if the delete
				// fails, nothing is added and the run reports failure.
				ret = zipFile.delete();
			}
			if (ret) {
				/*now time to create new zip file*/
				try {
					ZipFile zip = new ZipFile(mZipFileName);
					ZipParameters parameters = new ZipParameters();
					/* deflate, normal level */
					parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
					parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
					
					if (mEncryptionType != 0) {
						parameters.setEncryptFiles(true);						
						switch (mEncryptionType) {
							/* Standard encryption*/
							case 1:
								parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
								break;
							/* AES 128*/
							case 2:
								parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
								parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_128);
								break;
							/* AES 256*/
							case 3:
								parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
								parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
								break;
							default:
								break;
						}
						// The password is set only when encryption is on.
						parameters.setPassword(mPassword);
					} else {
						parameters.setEncryptFiles(false);
					}
					
					// A stop takes effect between inputs, after the current one finishes; inputs
					// that do not exist are skipped without failing the run.
					for (int i = 0; i < mInputFileNames.length && !mCancel; i++) {
						File file = new File(mInputFileNames[i]);
						if (file != null && file.exists()) {
							if(file.isDirectory()) {
								zip.addFolder(file, parameters);
							} else if (!mZipFileName.equals(file.getAbsolutePath())) {
								zip.addFile(file, parameters);
							}
						}
					}
					// Success needs only that the archive file exists afterward; if no input was
					// added, the file may not exist and the run reports failure.
					if (zipFile.exists()) {
						mZipSuccessful = true;
					}
				} catch (ZipException e) {
					e.printStackTrace();
					mZipSuccessful = false;					
				}
			}
		}
		
		Message msg = null;
		/* inform result to mHandler: 517 cancelled, 512 successful, 513 unsuccessful */
		if (mCancel) {
			// The partial archive is removed on cancel, and again on failure below; a failed
			// delete is only logged and the result message is still sent.
			if (zipFile != null && zipFile.exists()) {
				if (!zipFile.delete()) {
					FileManagerApp.log("Zip: Unable to delete file", true);
				}
			}
			msg = mHandler.obtainMessage(517);	
		}
		else if (mZipSuccessful) {
			msg = mHandler.obtainMessage(512);
			// The receiver gets the archive as a File in msg.obj.
			msg.obj = zipFile;
		} else {
			if (zipFile != null && zipFile.exists()) {
				if (!zipFile.delete()) {
					FileManagerApp.log("Zip: Unable to delete file", true);
				}
			}
			msg = mHandler.obtainMessage(513);
		}
		msg.sendToTarget();
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

}
