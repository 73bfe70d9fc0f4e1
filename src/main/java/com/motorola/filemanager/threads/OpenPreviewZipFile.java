/*
 * Extracts one chosen file entry of a zip archive into a target folder on its own thread, using
 * the password if the archive is encrypted. It reports through a Handler: message 560 at start,
 * then 561 on cancel, 562 with the extracted path on success, or 563 otherwise. The entry is
 * chosen by its position among file entries only. It is extracted only if it is not itself a zip
 * and its resolved path stays inside the target folder.
 */
package com.motorola.filemanager.threads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class OpenPreviewZipFile extends Thread {

	private String mZipFileName = null;
	private Handler mHandler = null;
	private String mTopPath = null;
	private String mPassword = null;
	private int mItem = -1;
	volatile boolean mCancel = false;

	public OpenPreviewZipFile(String source, String dest, String password,
			int item, Handler handler) {
		mTopPath = dest;
		mZipFileName = source;
		mPassword = password;
		mHandler = handler;
		mItem = item;
	}

	/**
	 * Request cancel extracting
	 */
	public synchronized void requestStop() {
		mCancel = true;
	}

	public void run() {
		// Paired with Looper.loop() at the end, which handles what is still queued once the
		// result is sent, then ends with the looper quit.
		Looper.prepare();
		boolean result = false;
		String file_name = null;
		if (mZipFileName != null) {
			mHandler.obtainMessage(560)
					.sendToTarget();
			try {
				ZipFile zipFile = new ZipFile(mZipFileName);
				if (zipFile.isEncrypted()) {
					zipFile.setPassword(mPassword);
				}

				@SuppressWarnings("unchecked")
				List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

				// Each directory met among headers 0..mItem pushes mItem one further, turning a
				// file-only position into a header index. For headers [d/, d/a, d/b] with mItem 1,
				// mItem becomes 2 at d/, and get(2) returns d/b.
				if (fileHeaderList != null) {
					// mItem counts only files, so skip over directory entries
					for (int i = 0; i <= mItem; i++) {
						if (mCancel)
							break;
						FileHeader fileHeader = fileHeaderList
								.get(i);
						if (fileHeader.isDirectory())
							mItem++;
					}
					FileHeader fileHeader = fileHeaderList
							.get(mItem);
					file_name = fileHeader.getFileName();
					if (file_name != null && !FileUtils.isZipFile(file_name)
							&& !mCancel && isInsideFolder(mTopPath, file_name)) {
						zipFile.extractFile(fileHeader, mTopPath);
						result = true;
					}
				}
			} catch (ZipException e1) {
				e1.printStackTrace();
				result = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		Message msg;
		// A cancel takes precedence over a finished extraction. The reported path is mTopPath +
		// entry name, so mTopPath is expected to end with a separator.
		if (mCancel) {
			msg = mHandler.obtainMessage(561);
		} else if (result) {
			String filepath = mTopPath + file_name;
			msg = mHandler.obtainMessage(
					562, filepath);
		} else {
			String filePath = null;
			if (file_name != null)
				filePath = mTopPath + file_name;
			msg = mHandler.obtainMessage(
					563, filePath);
		}
		msg.sendToTarget();
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

	/**
	 * Resolves both paths with getCanonicalPath so that ".." segments are applied: folder /a/tmp/
	 * with name ../x gives /a/x, which fails the prefix test. The added trailing separator keeps a
	 * sibling such as /a/tmp2 from matching /a/tmp.
	 */
	private static boolean isInsideFolder(String folder, String name)
			throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(folder + name).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.startsWith(base);
	}
}
