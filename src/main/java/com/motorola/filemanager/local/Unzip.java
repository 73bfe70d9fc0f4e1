/*
 * Extracts a zip archive into a target directory on its own thread and reports progress to a
 * caller-supplied Handler. The caller constructs it and starts it, and may call requestStop from
 * another thread to set the volatile cancel flag, which the loop checks before each entry. run
 * posts a start message, then extracts entries one by one after checking that each stays inside
 * the target directory. It ends by posting exactly one cancelled, successful or failed message.
 */
package com.motorola.filemanager.local;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class Unzip extends Thread {
  
  private String mZipFileName = null;
  private Handler mHandler = null;
  private String mTopPath = null;
  private String mPassword = null;
  private boolean mUnzipSuccessful = false;
  volatile boolean cancel = false;

  Unzip(String zipFileName, String topPath, String password, Handler handler) {
    super();
    mTopPath = topPath;
    mZipFileName = zipFileName;
    mHandler = handler;
    mPassword = password;
  }
  
  /**
   * called by main thread, just sets a flag to cancel
   * our run() method, and return immediately.
   */
  public synchronized void requestStop() {
      cancel = true;
  }

  /**
   * Both paths are made canonical so that ".." parts and symlinks are resolved before comparing;
   * with base "/sdcard/out", entry "../x" resolves to "/sdcard/x" and is rejected, while "a/b.txt"
   * passes.
   */
  private static boolean isWithinDirectory(String baseDir, String entryName) {
    if (entryName == null) {
      return false;
    }
    try {
      File base = new File(baseDir).getCanonicalFile();
      String basePath = base.getPath();
      String targetPath = new File(base, entryName).getCanonicalPath();
      // Appending the separator stops a sibling such as "/sdcard/outer" from matching the prefix
      // of "/sdcard/out".
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }
  
  public void run() {
    Looper.prepare();
    // unzip started
    Message msg = mHandler.obtainMessage(514);
    msg.sendToTarget();
    int i;
    try {
      ZipFile zipFile = new ZipFile(mZipFileName);
      if(zipFile.isEncrypted()) {
        zipFile.setPassword(mPassword);
      }
      @SuppressWarnings("unchecked")
      List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
      if(fileHeaderList != null) {
        // Cancellation is checked only between entries, so files already extracted stay on disk.
        for(i = 0; i < fileHeaderList.size() && !cancel; i++) {
          FileHeader fileHeader = fileHeaderList.get(i);
          // One entry outside the target aborts the whole run through the catch below, and entries
          // extracted before it remain.
          if (!isWithinDirectory(mTopPath, fileHeader.getFileName())) {
            throw new ZipException("Entry is outside of the target dir: " + fileHeader.getFileName());
          }
          zipFile.extractFile(fileHeader, mTopPath);
        }
        mUnzipSuccessful = true;
      }
      else {
        mUnzipSuccessful = false;
      }
    } catch (ZipException e) {
      e.printStackTrace();
      mUnzipSuccessful = false;
    }

    // send message according to file extraction
    if (cancel) {
        // unzip cancelled
        msg = mHandler.obtainMessage(518);
    } else if(mUnzipSuccessful) {
        // unzip successful, with the zip file name stripped of its extension
        int index = mZipFileName.lastIndexOf('.');
        // Cancel is tested before success because the loop sets the success flag even when it
        // stopped early; for "/sdcard/a.zip" the success message carries "/sdcard/a".
        if(index != -1)
          msg = mHandler.obtainMessage(515, mZipFileName.substring(0,index));
        else
          msg = mHandler.obtainMessage(515, mZipFileName);
    } else {
        // unzip failed
        msg = mHandler.obtainMessage(516);
    }
    msg.sendToTarget();
    
    Looper.myLooper().quitSafely();
    Looper.loop();
  }
}
