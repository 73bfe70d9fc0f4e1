/*
 * Copies or moves local files and directory trees, returning a TransferResults summary while
 * sending progress to the owning FileTransferServer. A move whose source and destination share the
 * third path element renames each top-level item. Other moves, and all copies, push items onto a
 * LIFO work list that processTransferList drains depth first: it creates directories, streams and
 * byte-verifies each file, and deletes sources when moving. Cancellation is polled through
 * OnCanelTransListener while copying and verifying. copyFile or moveFile must be the entry point,
 * since they create the work list and reset the progress timer.
 */
package com.motorola.filemanager.filetransfer.service;

import android.content.Context;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

public class LocalFileTransferHandler {

    /**
     * Polled before each work-list item, after each written chunk and before each verification
     * block. Returning true stops the copy and leaves the result at 0. The rename path never polls
     * it.
     */
    public interface OnCanelTransListener {
        public boolean isCurrTransferCanceled();
    }

    /**
     * loadingCanceled dereferences this without a null check, so it must be non-null for copies
     * and cross-disk moves.
     */
    private OnCanelTransListener mListener = null;
    /**
     * Every progress call casts this to FileTransferServer, so a non-null context must be that
     * service or the casts throw. When it is null, progress reporting is skipped.
     */
    private Context mContext = null;
    /**
     * Used as a stack: items go in with addFirst and come out with poll from the same end. It
     * stays null until copyFile or moveFile replaces it with a fresh list.
     */
    private LinkedList<TransferListItem> mFileTransferList = null;
    /**
     * Time of the last pushed progress update, used to space unforced updates more than 1200 ms
     * apart.
     */
    private long mLastUpdateTimeStamp = 0;
    /**
     * Scratch code that helpers set on failure and the caller copies into the results. It is reset
     * to -1 at the start of renameFiles and processTransferList.
     */
    private int mFailReason = -1;

    /**
     * result holds the last value written: 1 after each item that succeeds, and 0 once an item
     * fails or is canceled or when nothing was processed. failReason stays -1 unless a failing
     * step supplies a code.
     */
    public class TransferResults {
        public int result;
        public int numOfItemsTransferred;
        public int failReason;
    }

    public LocalFileTransferHandler(Context context, OnCanelTransListener listener) {
        mContext = context;
        mListener = listener;
        mFileTransferList = null;
    }

    private boolean loadingCanceled() {

        return mListener.isCurrTransferCanceled();
    }

    /**
     * Copies every source into destPath through the work list. An empty source list leaves result
     * at 0.
     */
    public TransferResults copyFile(ArrayList<String> srcList, String destPath) {
        mLastUpdateTimeStamp = System.currentTimeMillis();
        mFileTransferList = new LinkedList<TransferListItem>();
        return transferFiles(srcList, destPath, false);
    }

    public TransferResults moveFile(ArrayList<String> srcList, String destPath)
    {
        mLastUpdateTimeStamp = System.currentTimeMillis();
        mFileTransferList = new LinkedList<TransferListItem>();
        //rename if it's in the same disk else copy the files
        boolean isSameDisk = false;
        // Only the first source decides. An empty list, or a path with fewer than three elements,
        // throws; the exception is caught and reported as result 0 with nothing moved.
        try {
            isSameDisk = isSameDisk(srcList.get(0), destPath);
        } catch (Exception ex)
        {
            FileManagerApp.log("LocalFileTransferHandler: isSameDisk() Exception", true);

            ex.printStackTrace();
            return createTransferResults(0, 0);
        }

        if (isSameDisk)
        {
            return renameFiles(srcList, destPath);
        } else
        {
            return transferFiles(srcList, destPath, true);
        }
    }

    /**
     * Compares the third element of each path split on "/". For example, "/storage/emulated/0/a"
     * splits into "", "storage", "emulated", ..., so it matches any destination whose third
     * element is also "emulated".
     */
    private boolean isSameDisk(String src, String dest)
    {
        String[] sName = src.split("/");
        String[] dName = dest.split("/");

        return sName[2].equals(dName[2]);
    }

    /**
     * failReason always starts at -1; only updateTransferResultsFailReason changes it.
     */
    public TransferResults createTransferResults(int result, int numOfItemsTransferred)
    {
        TransferResults results = new TransferResults();
        results.result = result;
        results.numOfItemsTransferred = numOfItemsTransferred;
        results.failReason = -1;

        return results;
    }

    /**
     * Moves each top-level source by renaming it into destPath, stopping at the first failure. On
     * success, numOfItemsTransferred becomes the recursive file count of all sources. On failure,
     * it is the number of top-level items renamed before the stop. Null arguments leave result at
     * 0.
     */
    private TransferResults renameFiles(ArrayList<String> srcList, String destPath) {
        boolean res;
        TransferResults results = createTransferResults(0, 0);
        mFailReason = -1;
        int fileCount = 0;
        ArrayList<File> deletedDirList = new ArrayList<File>();
        ArrayList<File> deletedFileList = new ArrayList<File>();
        FileManagerApp.log("LocalFileTransferHandler: renameFiles()", false);
        if ((srcList != null) && (destPath != null)) {
            fileCount = getFileCount(srcList);

            for (String src : srcList) {
                // Measured before the rename, because afterwards the source path no longer exists
                // for CountFile to count.
                int subFileCount = (getFileCount(src));
                long subTotalFileSize = getTotalFileSize(src);
                updateTransferProgressFileName(src);
                File oldFile = new File(src);
                File newFile = FileUtils.getFile(destPath, oldFile.getName());
                if ((oldFile == null) || (newFile == null)) {
                    res = false;
                    updateTransferResults(results, 0);
                    break;
                }

                // An existing target fails with code 7 unless it is the source itself, which
                // happens when renaming an item into the folder it already sits in.
                if (newFile.exists() && !oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                    res = false;
                    mFailReason = 7;
                } else {
                    try {
                        res = oldFile.renameTo(newFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        res = false;
                    }
                }

                if (!res) {
                    updateTransferResults(results, 0);
                    updateTransferResultsFailReason(results, mFailReason);
                    break;
                } else {
                    updateTransferResults(results, 1);

                    //update with file info for understand rename operation pass...
                    updateTransferProgressByteTransferred(subTotalFileSize);
                    updateTransferProgressIncTransferredFileCount(subFileCount);

                    // Tested on newFile because oldFile no longer exists after the rename. The old
                    // path is kept so its media store entry can be removed.
                    if (newFile.isDirectory()) {
                        deletedDirList.add(oldFile);
                    } else {
                        deletedFileList.add(oldFile);
                    }
                }
            }

            // The removal threads start only after the loop, so sources renamed before a failure
            // are still removed from the media store.
            if (deletedDirList.size() > 0) {
                Thread localDelThread = new FileUtils.DeleteFileFromMediaStoreThread(deletedDirList, mContext, true);
                localDelThread.start();
            }

            if (deletedFileList.size() > 0) {
                Thread localDelThread = new FileUtils.DeleteFileFromMediaStoreThread(deletedFileList, mContext, false);
                localDelThread.start();
            }
        }

        // Replaces the top-level count with the recursive count taken before the loop.
        if (results.result == 1) {
            results.numOfItemsTransferred = fileCount;
        }

        return results;
    }

    private int getFileCount(String file) {
        int result = 0;

        if (file != null) {
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(file);
            result = getFileCount(fileList);
        }

        return result;
    }

    /**
     * Returns 0 when the list is null or CountFile.syncCount reports failure. The size helpers
     * below follow the same rule.
     */
    private int getFileCount(ArrayList<String> fileList) {
        int result = 0;
        CountFile countFile = new CountFile();
        if ((fileList != null) && countFile.syncCount(fileList)) {
            result = countFile.getFileCount();
        }

        return result;
    }

    private long getTotalFileSize(String file) {
        long result = 0;

        if (file != null) {
            ArrayList<String> fileList = new ArrayList<String>();
            fileList.add(file);
            result = getTotalFileSize(fileList);
        }

        return result;
    }

    private long getTotalFileSize(ArrayList<String> fileList) {
        long result = 0;
        CountFile countFile = new CountFile();
        if ((fileList != null) && countFile.syncCount(fileList)) {
            result = countFile.getTotalFileSize();
        }

        return result;
    }

    /**
     * Queues the sources with destPath as their target folder, then drains the queue. deleteAfter
     * turns the copy into a move.
     */
    private TransferResults transferFiles(ArrayList<String> srcList, String destPath, boolean deleteAfter) {
        addSrcListToList(srcList, destPath);

        return processTransferList(destPath, deleteAfter);
    }

    private void addSrcListToList(ArrayList<String> srcList, String destPath) {
        if (srcList != null) {
            for (String f : srcList) {
                addFileToList(new File(f), new File(destPath));
            }
        }
    }

    private void addFileToList(File src, File dest) {
        if ((src != null) && (dest != null)) {
            addFileToList(new TransferListItem(src, dest));
        }
    }

    private void addFileListToList(File[] fileList, File dest) {
        if ((fileList != null) && (dest != null)) {
            for (File file : fileList) {
                addFileToList(file, dest);
            }
        }
    }

    /**
     * addFirst puts the item where the next poll takes it, so the last item added is processed
     * first, giving a depth-first walk.
     */
    private void addFileToList(TransferListItem item) {
        if (item != null) {
            mFileTransferList.addFirst(item);
        }
    }

    /**
     * Drains the work list until it is empty, the transfer is canceled, or a step fails. A failure
     * stops at once and leaves the remaining items unprocessed. Directories are visited twice:
     * first to create the copy and queue their children, then, marked processed, after all
     * children are done. numOfItemsTransferred counts created directories and copied files alike.
     */
    private TransferResults processTransferList(String destPath, boolean deleteAfter) {
        mFailReason = -1;
        TransferListItem item = mFileTransferList.poll();
        int count = 0;
        ArrayList<File> deletedFileList = new ArrayList<File>();
        TransferResults results = createTransferResults(0,0);
        while (item != null) {
            if (loadingCanceled()) {
                updateTransferResults(results, 0);
                FileManagerApp.log("LocalFileTransferHandler: Transfer canceled", false);
                break;
            }

            // A processed directory is seen again after all its children were handled
            if (item.getSrc().isDirectory() && item.isProcessed()) {
                // For moves, the source directory is deleted on its second visit, once its
                // children have been moved out. A failed delete ends the run with code 9.
                if (deleteAfter) {
                    if (!item.getSrc().delete()) {
                        updateTransferResults(results, 0);
                        updateTransferResultsFailReason(results, 9);

                        // Reports the directory that could not be removed, together with its
                        // destination folder, to the service.
                        if(mContext != null) {
                            ((FileTransferServer)mContext).updateCurrTransferItem
                            (item.getSrc().getAbsolutePath(),item.getDest().getAbsolutePath());
                        }
                        FileManagerApp.log("LocalFileTransferHandler: Failed to delete directory " + item.getSrc().getName(), true);
                        break;
                    } else {
                        deletedFileList.add(item.getSrc());
                    }
                }
                FileManagerApp.log("LocalFileTransferHandler: " + item.getSrc() + " already processed", false);
                item = mFileTransferList.poll();
                continue;
            }

            // count is used only in the final log line.
            count++;
            // Marked before being pushed back below, so the next time it is polled the
            // processed-directory branch handles it.
            item.setProcessed();
            // For a move, an existing target returns null with code 7. For a copy, a free
            // alternate name is chosen instead.
            File destFile = createUniqueLocalTransferName(item.getDest(), item.getSrc().getName(), deleteAfter);
            if (destFile != null) {
                if (item.getSrc().isDirectory()) {
                    // No fail code is set on this path, so failReason keeps the -1 from
                    // createTransferResults.
                    if (!destFile.mkdir()) {
                        updateTransferResults(results, 0);

                        FileManagerApp.log("LocalFileTransferHandler: processTransferList() Failed to create directory", true);
                        break;
                    } else {
                        updateTransferResults(results, 1);
                    }

                    updateTransferProgressIncTransferredFileCount(1);
                    // The directory goes back on the stack first and its children on top of it,
                    // each targeting the new destFile, so every child is finished before the
                    // directory is seen again. For example, a/ containing b.txt is polled as a/,
                    // then b.txt, then a/ again.
                    addFileToList(item);
                    addFileListToList(item.getSrc().listFiles(), destFile);
                } else {
                    if (!transferFile(item.getSrc(), destFile)) {
                        updateTransferResults(results, 0);
                        updateTransferResultsFailReason(results, mFailReason);
                        break;
                    }

                    // The source file is deleted only after transferFile has confirmed that the
                    // copy matches. A failed delete ends the run with code 9 and leaves the
                    // verified copy in place.
                    if (deleteAfter) {
                        if (!item.getSrc().delete()) {
                            updateTransferResults(results, 0);
                            updateTransferResultsFailReason(results, 9);
                            FileManagerApp.log("LocalFileTransferHandler: Failed to delete file:" + item.getSrc().getName(), true);
                            break;
                        } else {
                            deletedFileList.add(item.getSrc());
                        }
                    }
                    updateTransferResults(results, 1);
                    updateTransferProgressIncTransferredFileCount(1);
                }
            } else {
                updateTransferResults(results, 0);
                updateTransferResultsFailReason(results, mFailReason);
                FileManagerApp.log("LocalFileTransferHandler: createUniqueLocalTransferName() Failed", true);
                break;
            }

            item = mFileTransferList.poll();
        }

        // All removed sources, directories included, are sent to the removal thread with the false
        // flag, even when the run stopped early.
        if (deletedFileList.size() > 0) {
            Thread localDelThread = new FileUtils.DeleteFileFromMediaStoreThread(deletedFileList, mContext, false);
            localDelThread.start();
        }

        FileManagerApp.log("LocalFileTransferHandler: count = " + count, false);
        return results;
    }

    /**
     * Each success increments the count. A failure only sets result to 0 and leaves the count as
     * it was.
     */
    private void updateTransferResults(TransferResults transferResult, int result) {
        if (transferResult != null) {
            transferResult.result = result;
            if (result == 1) {
                transferResult.numOfItemsTransferred++;
            }
        }
    }

    private void updateTransferResultsFailReason(TransferResults transferResult, int result) {
        if (transferResult != null) {
            transferResult.failReason = result;
        }
    }

    /**
     * Returns the destination file to create, or null with mFailReason set. A free fileName is
     * used as it is. Otherwise a move fails with 7, while a copy tries the copy_of_file name and
     * then copy_of_M_file with indexes 2 through 499, failing with 8 when all of them exist. For
     * example, if "a.txt" and its first copy name both exist, index 2 is tried next.
     */
    private File createUniqueLocalTransferName(File path, String fileName, boolean deleteAfter) {
        File result =null;
        File uniqueFile = FileUtils.getFile(path, fileName);

        if (!uniqueFile.exists()) {
            result = uniqueFile;
        } else {
            if (deleteAfter) {
                mFailReason = 7;
            } else {
                uniqueFile = FileUtils.getFile(path, mContext.getString(R.string.copy_of_file, fileName));
                if (!uniqueFile.exists()) {
                    result = uniqueFile;
                } else {
                    for (int copyIndex = 2; copyIndex < 500; copyIndex++) {
                        uniqueFile = FileUtils.getFile(path, mContext.getString(R.string.copy_of_M_file, copyIndex, fileName));
                        if (!uniqueFile.exists()) {
                            result = uniqueFile;
                            break;
                        }
                    }

                    if (result == null) {
                        mFailReason = 8;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only paths under /storage are checked, against the free space of the partition formed by the
     * first three split elements. For "/storage/emulated/0/x" the elements are "", "storage" and
     * "emulated", giving "/storage/emulated". "/storage" alone splits into two elements and
     * returns false. Paths elsewhere always pass.
     */
    private boolean isTargetDiskSpaceEnough(String destPath, long srcSize) {
        boolean result = false;
        if (destPath.startsWith("/storage")) {
            String[] dName = destPath.split("/");
            if (dName == null || dName.length < 3) {
                return result;
            }

            String disk = dName[0].concat("/").concat(dName[1]).concat("/").concat(dName[2]);

            File destPartition = new File(disk);
            if (destPartition.getFreeSpace() < srcSize) {
                return result;
            }
        }

        return true;
    }

    /**
     * Copies one file, then re-reads both files and compares them byte by byte, returning true
     * only when they match. Insufficient space fails with code 5 before any stream is opened. Any
     * exception, mismatch or cancel deletes the destination file.
     */
    private boolean transferFile(File sourceFile, File destFile) {
        boolean res = false;
        String localFileName = sourceFile.getName();
        String destPath = destFile.getAbsolutePath();

        if (!isTargetDiskSpaceEnough(destPath, sourceFile.length())) {
            mFailReason = 5;
            FileManagerApp.log("LocalFileTransferHandler:  no enough space on target disk to save " + sourceFile, true);
            return res;
        }
        updateTransferProgressFileName(sourceFile.getAbsolutePath());
        InputStream inputStream = null;
        OutputStream outputStream = null;
        InputStream destStream = null;
        InputStream sourceStream = null;

        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(destFile);

            // Reads 32 KiB at a time. Each chunk is written before cancellation is checked, and
            // the progress byte count grows per chunk.
            byte[] buffer = new byte[1024 * 32];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
                // A cancel closes both streams, deletes the partial file and throws, so the catch
                // block returns false.
                if (loadingCanceled()) {
                    FileManagerApp.log("LocalFileTransferHandler: Transfer canceled", false);
                    inputStream.close();
                    outputStream.close();
                    if (!destFile.delete()) {
                        FileManagerApp.log("LocalFileTransferHandler: delete failed " + destFile.getName(), true);
                    }
                    throw new Exception("Cancel " + localFileName);
                }
                updateTransferProgressByteTransferred(bytesRead);
            }
            // Verify the copy by comparing it with the source
            destStream = new FileInputStream(destFile);
            sourceStream = new FileInputStream(sourceFile);
            // A cancel during the comparison also returns false here, which leads to the
            // destination being deleted below.
            if (inputStreamEquals(sourceStream, destStream)) {
                res = true;
            }
            updateTransferProgressFileName(sourceFile.getAbsolutePath());
            closeOutputStream(outputStream);
            closeInputStream(inputStream);
            closeInputStream(destStream);
            closeInputStream(sourceStream);

            if (!res) {
                FileManagerApp.log("LocalFileTransferHandler: File transfer failed, deleting destination file", true);
                // Delete incomplete destination file
                if (!destFile.delete()) {
                    FileManagerApp.log("LocalFileTransferHandler: File transfer failed, failed to delete destination file", true);
                }
            }
        } catch (Exception e) {
            // Also reached on open or read errors. Some streams may still be null here, which the
            // close helpers accept.
            FileManagerApp.log("LocalFileTransferHandler: Exception during file transfer " + localFileName, true);
            closeOutputStream(outputStream);
            closeInputStream(inputStream);
            closeInputStream(destStream);
            closeInputStream(sourceStream);
            e.printStackTrace();
            // Delete incomplete destination file
            if (!destFile.delete()) {
                FileManagerApp.log("LocalFileTransferHandler: File transfer failed, failed to delete destination file", true);
            }
            res = false;
        }

        return res;
    }

    /**
     * Ignores null and only prints close failures, so cleanup never throws.
     */
    private void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares two streams in 1024-byte blocks, filling each block until it is full or its stream
     * ends. Returns true for the same object or two nulls. Returns false for exactly one null, a
     * length difference, a byte difference, a cancel or any exception.
     */
    public boolean inputStreamEquals(InputStream is1, InputStream is2) {
        boolean res = true;

        byte[] buff1 = new byte[1024];
        byte[] buff2 = new byte[1024];

        if ((is1 == is2) || (is1 == null && is2 == null)) {
            return true;
        } else if ((is1 == null) || (is2 == null)) {
            return false;
        }

        try {
            int read1 = -1;
            int read2 = -1;

            for (;;) {
                if (loadingCanceled()) {
                    FileManagerApp.log("LocalFileTransferHandler: inputStreamEquals() - Transfer canceled ", false);
                    res = false;
                    break;
                }

                int offset1 = 0;
                int offset2 = 0;

                // read may return fewer bytes than asked for, so reading repeats until the block
                // is full. read1 keeps the last return value, which is negative only when the end
                // was reached.
                while (offset1 < 1024) {
                    read1 = is1.read(buff1, offset1, 1024 - offset1);

                    if (read1 < 0) {
                        break;
                    }

                    offset1 += read1;
                }

                while (offset2 < 1024) {
                    read2 = is2.read(buff2, offset2, 1024 - offset2);

                    if (read2 < 0) {
                        break;
                    }

                    offset2 += read2;
                }

                if (offset1 != offset2) {
                    res = false;
                    break;
                }

                // Zeroing the unused tail keeps stale bytes from the previous block out of the
                // comparison. The offsets are already known to be equal here.
                if (offset1 != 1024) {
                    Arrays.fill(buff1, offset1, 1024, (byte) 0);
                    Arrays.fill(buff2, offset2, 1024, (byte) 0);
                }

                if (!Arrays.equals(buff1, buff2)) {
                    res = false;
                    break;
                }

                // Equal only if both streams reached their end together
                if ((read1 < 0) || (read2 < 0)) {
                    // Example: two 1500-byte files give one full block, then a block of 476 bytes
                    // with read1 and read2 both -1, so the result is true.
                    if ((read1 >= 0) || (read2 >= 0)) {
                        res = false;
                    }
                    break;
                }
            }
        } catch (Exception ei)
        {
            ei.printStackTrace();
            res = false;
        }

        return res;
    }

    /**
     * Sets the file name shown for the service's current item and forces a progress update.
     * Nothing happens without a context or a current item.
     */
    private void updateTransferProgressFileName(String newFileName) {
        MultiDelayedMsg currItem = null;

        if (mContext != null) {
           currItem = ((FileTransferServer)mContext).getCurrTransferItem();
        }

        if (currItem != null) {
           currItem.setCurrentTransferFile(newFileName);
           notifyTransferProgress(true);
        }
    }

    /**
     * Adds to the byte counter without forcing an update, so these frequent calls push an update
     * at most once per 1200 ms.
     */
    private void updateTransferProgressByteTransferred(long newByteTransferred) {
        MultiDelayedMsg thisItem = null;

        if (mContext != null) {
            thisItem = ((FileTransferServer)mContext).getCurrTransferItem();
        }

        if (thisItem != null) {
            thisItem.addNumOfTransferredByte(newByteTransferred);
            notifyTransferProgress(false);
        }
    }

    /**
     * Forces an update, so each finished file or created directory shows promptly.
     */
    private void updateTransferProgressIncTransferredFileCount(int count) {
        MultiDelayedMsg thisItem = null;
        if (mContext != null) {
            thisItem = ((FileTransferServer)mContext).getCurrTransferItem();
        }

        if (thisItem != null) {
            thisItem.incNumOfTransferredFile(count);
            notifyTransferProgress(true);
        }
    }

    /**
     * Forced updates always reach the service; others only when more than 1200 ms have passed
     * since the last update. For example, a chunk arriving 1000 ms after the previous update is
     * counted but not shown. Both paths reset the timestamp.
     */
    private void notifyTransferProgress(boolean forceUpdate) {
        long currTimeStamp = 0;
        if (mContext != null) {
            currTimeStamp = System.currentTimeMillis();
            if (forceUpdate) {
                ((FileTransferServer)mContext).updateTransferProgress();
                mLastUpdateTimeStamp  = currTimeStamp;
            } else if (currTimeStamp - mLastUpdateTimeStamp > 1200) {
                 ((FileTransferServer)mContext).updateTransferProgress();
                 mLastUpdateTimeStamp = currTimeStamp;
            }
        }
    }

    /**
     * One pending source and the folder it is to be placed in. mIsProcessed marks a directory
     * whose copy already exists and whose children are already queued.
     */
    private class TransferListItem {
        private File mSrcFile;
        private File mDestDir;
        private boolean mIsProcessed;

        public TransferListItem(File src, File dest) {
            mSrcFile = src;
            mDestDir = dest;
            mIsProcessed = false;
        }

        public File getSrc() {
            return mSrcFile;
        }

        public File getDest() {
            return mDestDir;
        }

        public boolean isProcessed() {
            return mIsProcessed;
        }

        public void setProcessed() {
            mIsProcessed = true;
        }
    }
}
