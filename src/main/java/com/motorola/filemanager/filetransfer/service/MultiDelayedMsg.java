/*
 * Holds the state of one transfer request: its sources, destination, paste reason, notification
 * id, totals and running progress. LocalFileTransferHandler obtains it through
 * FileTransferServer.getCurrTransferItem and updates the current file name and the transferred
 * byte and file counts, while the totals and fail reason are set through their own setters.
 */
package com.motorola.filemanager.filetransfer.service;

import java.util.ArrayList;

public class MultiDelayedMsg {
    int mNotifID;
    String mDes;
    ArrayList<String> mSrcList;
    int mPasteReason;
    String mCurrentTransferFile;
    int mFileCount;
    long mTotalFileSize;
    long mNumOfTransferredByte;
    int mNumOfTransferredFile;
    int mTransferFailReason;

    /**
     * The current file starts as the first source, or "" when the list is null or empty. The
     * notification id and fail reason start at -1 until set.
     */
    MultiDelayedMsg(ArrayList<String> srcList, String dest, int pasteReason) {
        mSrcList = srcList;
        mDes = dest;
        mPasteReason = pasteReason;
        mFileCount = 0;
        mTotalFileSize = 0;
        mNumOfTransferredByte = 0;
        mNumOfTransferredFile = 0;
        mCurrentTransferFile = "";
        if ((srcList != null) && (srcList.size() > 0)) {
            mCurrentTransferFile = srcList.get(0);
        }
        mNotifID = -1;
        mTransferFailReason = -1;
    }

    public void setNotificationID (int id)
    {
       mNotifID = id;
    }

    public int getNotificationID ()
    {
      return mNotifID;
    }

    public void setCurrentTransferFile(String fileName) {
        mCurrentTransferFile = fileName;
    }

    public String getCurrentTransferFile() {
        return mCurrentTransferFile;
    }

    public ArrayList<String> getTransferSrcList() {
        return mSrcList;
    }

    public String getTransferDest() {
        return mDes;
    }

    public void setTransferDest(String dest) {
        mDes = dest;
    }

    public int getPasteReason() {
        return mPasteReason;
    }

    public void setFileCount(int count) {
        mFileCount = count;
    }

    public int getFileCount() {
        return mFileCount;
    }

    /**
     * Adds rather than sets, so the count accumulates across the whole request; nothing here
     * resets it.
     */
    public void incNumOfTransferredFile(int count) {
        mNumOfTransferredFile = mNumOfTransferredFile + count;
    }

    public int getNumOfTransferredFile() {
        return mNumOfTransferredFile;
    }

    public void setTotalFileSize(long size) {
        mTotalFileSize = size;
    }

    public long getTotalFileSize() {
        return mTotalFileSize;
    }

    /**
     * Accumulates like the file counter. The handler adds each written chunk, or a whole top-level
     * item's size after a rename.
     */
    public void addNumOfTransferredByte(long byteTransferred) {
        mNumOfTransferredByte = mNumOfTransferredByte + byteTransferred;
    }

    public long getNumOfTransferredByte() {
        return mNumOfTransferredByte;
    }

    public void setTransferFailReason (int reason) {
        mTransferFailReason = reason;
    }

    public int getTransferFailReason() {
        return mTransferFailReason;
    }
}
