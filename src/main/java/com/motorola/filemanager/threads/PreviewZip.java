/*
 * Lists the file entries of a zip archive on a background thread and hands them to a Handler. Each
 * file header becomes an IconifiedText built from its last path segment, its adjusted modification
 * time and its uncompressed size; directory headers are only logged. On success, message 509
 * carries a FileOperationsFragment.DirectoryContents whose current path is the zip file itself. A
 * null header list or any exception while reading yields message 516.
 */
package com.motorola.filemanager.threads;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.base.FileOperationsFragment;
import com.motorola.filemanager.ui.IconifiedText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jUtil;

public class PreviewZip extends Thread {

	private Context mContext;
	private String mZipFileName = null;
	private Handler mHandler = null;
	private String mPassword = null;
	/**
	 * Captured once when the class loads, so later time zone changes are not seen by any instance.
	 */
	private static TimeZone defaultTimeZone = TimeZone.getDefault();
	private boolean result = false;

	public PreviewZip(Context context, String source, String password,
			Handler handler) {
		mContext = context;
		mZipFileName = source;
		mHandler = handler;
		mPassword = password;
	}

	public void run() {
		List<IconifiedText> listFile = new ArrayList<IconifiedText>();

		try {
			ZipFile zipFile = new ZipFile(mZipFileName);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(mPassword);
			}

			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

			if (fileHeaderList != null) {
				for (int i = 0; i < fileHeaderList.size(); i++) {
					FileHeader fileHeader = fileHeaderList.get(i);
					String file_name = fileHeader.getFileName();
					// The DOS time from the header is converted first. In zones that use daylight
					// saving, it is then shifted by the zone's offset at that instant minus the
					// DST amount: with getOffset 7,200,000 and DST savings 3,600,000, it adds
					// 3,600,000 ms.
					long file_time = Zip4jUtil.dosToJavaTme(fileHeader
							.getLastModFileTime());
					if (defaultTimeZone.getDSTSavings() > 0) {
						file_time += defaultTimeZone.getOffset(file_time)
								- defaultTimeZone.getDSTSavings();
					}
					long file_size = fileHeader.getUncompressedSize();
					// The trailing slash is dropped before taking the last segment so that
					// directory names are not empty: docs/sub/ gives sub, and docs/sub/a.txt gives
					// a.txt.
					if (file_name.endsWith("/")) {
						file_name = file_name.substring(0,
								file_name.length() - 1);
					}
					file_name = file_name.substring(file_name
							.lastIndexOf("/") + 1);
					if (fileHeader.isDirectory()) {
						FileManagerApp.log("PreZip" + ": this is directory: " + file_name, false);
					} else {
						FileManagerApp.log("PreZip" + ": this is file: " + file_name, false);
						listFile.add(IconifiedText.buildZipPreviewItem(mContext,
								file_name, file_time, file_size, false));
					}
				}
				result = true;
			} else
				result = false;
		} catch (ZipException e1) {
			e1.printStackTrace();
			result = false;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		Message msg;
		if (result) {
			FileManagerApp.log("PreZip" + ": send " +
					"MESSAGE_PREVIEW_ZIP to main thread", false);
			FileOperationsFragment.DirectoryContents contents = 
				new	FileOperationsFragment.DirectoryContents();
			contents.listFile = listFile;
			contents.currentPath  = new File(mZipFileName);
			msg = mHandler.obtainMessage(509);
			msg.obj = contents;
		} else {
			msg = mHandler.obtainMessage(516);
		}
		msg.sendToTarget();
	}
}
