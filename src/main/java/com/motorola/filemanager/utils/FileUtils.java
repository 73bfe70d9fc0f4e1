package com.motorola.filemanager.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.filemanager.FileManagerApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static file helpers shared by the fragments, the transfer service and the worker threads, and
 * the threads that keep the MediaStore in step with file operations.
 */
public final class FileUtils {

    private static final String[] DRM_EXTENSIONS = {
            ".dcf", ".dm", ".fl"
    };

    private FileUtils() {
    }

    /**
     * True when the given path is a parent of storage roots, so that its children are storage
     * roots (e.g. "/storage" for "/storage/rfs0", or the parent of the internal storage folder).
     * A null path (the parent of "/") also counts, so climbing loops always end.
     */
    public static boolean isRootDirectory(String path) {
        if (path == null) {
            return true;
        }
        String p = stripTrailingSeparator(path);
        if (p.length() == 0 || p.equals("/storage") || p.equals("/mnt")) {
            return true;
        }
        FileManagerApp app = FileManagerApp.getInstance();
        if (app != null) {
            if (isParentOf(p, app.SD_CARD_DIR) || isParentOf(p, app.SD_CARD_EXT_DIR)) {
                return true;
            }
        }
        for (int i = 0; i < FileManagerApp.mUsbDiskListPath.length; i++) {
            if (isParentOf(p, FileManagerApp.mUsbDiskListPath[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isParentOf(String parent, String root) {
        if (root == null || root.length() == 0) {
            return false;
        }
        String rootParent = new File(root).getParent();
        return rootParent != null && parent.equals(stripTrailingSeparator(rootParent));
    }

    private static String stripTrailingSeparator(String path) {
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Where each source lands when moved or copied into dest: dest + "/" + the source's last
     * name. The result has one entry per source; a null source gives a null entry.
     */
    public static ArrayList<String> getCopyMoveDestinationPath(ArrayList<String> srcList, String dest) {
        if (srcList == null || dest == null) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>(srcList.size());
        String destDir = stripTrailingSeparator(dest);
        for (String src : srcList) {
            if (src == null) {
                result.add(null);
                continue;
            }
            String s = stripTrailingSeparator(src);
            String name = s.substring(s.lastIndexOf("/") + 1);
            if (name.length() == 0) {
                result.add(null);
            } else if (destDir.endsWith("/")) {
                result.add(destDir + name);
            } else {
                result.add(destDir + "/" + name);
            }
        }
        return result;
    }

    public static File getFile(String path) {
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public static File getFile(File dir, String name) {
        return new File(dir, name);
    }

    public static File getFile(String dir, String name) {
        return new File(dir, name);
    }

    /**
     * True when some activity handles "com.motorola.android.intent.action.PRINT" for the file's
     * type.
     */
    public static boolean isPrintIntentHandled(Context context, File file) {
        if (context == null || file == null) {
            return false;
        }
        Intent printIntent = new Intent("com.motorola.android.intent.action.PRINT");
        printIntent.setType(MimeTypeUtil.getMimeType(context, file.getName()));
        try {
            return !context.getPackageManager().queryIntentActivities(printIntent, 0).isEmpty();
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: isPrintIntentHandled failed " + e, true);
            return false;
        }
    }

    public static boolean isDRMFile(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : DRM_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isZipFile(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /**
     * The string, or "" without a context (callers test the length).
     */
    public static String fragGetString(int resId, Context context) {
        if (context == null) {
            return "";
        }
        try {
            return context.getString(resId);
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: fragGetString failed " + e, true);
            return "";
        }
    }

    /**
     * True when the MediaStore knows the file.
     */
    public static boolean updateFileNameFromMediaStore(File file, Context context) {
        return getMediaStoreId(file, context) >= 0;
    }

    /**
     * The MediaStore content Uri of the file, or null when it is not in the MediaStore.
     */
    public static Uri getFileContentUri(File file, Context context) {
        long id = getMediaStoreId(file, context);
        if (id < 0) {
            return null;
        }
        return ContentUris.withAppendedId(getFilesUri(), id);
    }

    public static Uri getUri(File file) {
        if (file == null) {
            return null;
        }
        return Uri.fromFile(file);
    }

    private static Uri getFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    private static long getMediaStoreId(File file, Context context) {
        if (file == null || context == null) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(getFilesUri(), new String[] {
                    MediaStore.Files.FileColumns._ID
            }, MediaStore.Files.FileColumns.DATA + "=?", new String[] {
                    file.getAbsolutePath()
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: MediaStore query failed " + e, true);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Total size in bytes of all files below dir.
     */
    public static long getDirSize(File dir) {
        if (dir == null) {
            return 0;
        }
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    size += getDirSize(child);
                } else {
                    size += child.length();
                }
            }
        }
        return size;
    }

    public static long getFileSize(File file) {
        if (file == null) {
            return 0;
        }
        return file.length();
    }

    /**
     * Size in px of a list icon.
     */
    public static int calculateIconSize(Context context) {
        return context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
    }

    /**
     * The location an image was taken at ("latitude, longitude" from its Exif data), or null when
     * the file has none.
     */
    public static String getMetadataAttr(File file, Context context) {
        if (file == null || context == null || !file.isFile()) {
            return null;
        }
        String mimeType = MimeTypeUtil.getMimeType(context, file.getName());
        if (mimeType == null || !mimeType.startsWith("image/")) {
            return null;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                return String.format(Locale.US, "%.6f, %.6f", latLong[0], latLong[1]);
            }
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: getMetadataAttr failed " + e, true);
        }
        return null;
    }

    /**
     * Every path of the tree below (and including) file.
     */
    private static void collectPaths(File file, ArrayList<String> paths) {
        paths.add(file.getAbsolutePath());
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectPaths(child, paths);
                }
            }
        }
    }

    private static void scanPaths(Context context, ArrayList<String> paths) {
        if (context == null || paths.isEmpty()) {
            return;
        }
        try {
            MediaScannerConnection.scanFile(context, paths.toArray(new String[paths.size()]), null, null);
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: scanFile failed " + e, true);
        }
    }

    private static void scanTree(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        ArrayList<String> paths = new ArrayList<String>();
        collectPaths(file, paths);
        scanPaths(context, paths);
    }

    /**
     * Removes the entry of the path from the MediaStore and, for a directory, every entry below
     * it.
     */
    private static void deleteFromMediaStore(Context context, String path, boolean isDirectory) {
        if (context == null || path == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.delete(getFilesUri(), MediaStore.Files.FileColumns.DATA + "=?", new String[] {
                    path
            });
            if (isDirectory) {
                String escaped = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                resolver.delete(getFilesUri(), MediaStore.Files.FileColumns.DATA + " LIKE ? ESCAPE '\\'",
                        new String[] {
                            escaped + "/%"
                        });
            }
        } catch (Exception e) {
            FileManagerApp.log("FileUtils: MediaStore delete failed " + e, true);
        }
    }

    /**
     * After a rename: the old entries leave the MediaStore and the new file (or tree) is
     * scanned in.
     */
    public static class UpdateMediaStoreThread extends Thread {
        private File mOldFile;
        private File mNewFile;
        private Context mContext;

        public UpdateMediaStoreThread(File oldFile, File newFile, Context context) {
            mOldFile = oldFile;
            mNewFile = newFile;
            mContext = context;
        }

        public void run() {
            if (mOldFile != null) {
                deleteFromMediaStore(mContext, mOldFile.getAbsolutePath(), mNewFile != null && mNewFile.isDirectory());
            }
            scanTree(mContext, mNewFile);
        }
    }

    /**
     * Adds a newly created folder to the MediaStore.
     */
    public static class InsertFolderIntoMediaStoreThread extends Thread {
        private File mFolder;
        private Context mContext;

        public InsertFolderIntoMediaStoreThread(File folder, Context context) {
            mFolder = folder;
            mContext = context;
        }

        public void run() {
            if (mFolder != null && mFolder.exists()) {
                ArrayList<String> paths = new ArrayList<String>();
                paths.add(mFolder.getAbsolutePath());
                scanPaths(mContext, paths);
            }
        }
    }

    /**
     * Adds a file, or a folder with everything below it, to the MediaStore.
     */
    public static class InsertIntoMediaStoreThread extends Thread {
        private File mFile;
        private Context mContext;

        public InsertIntoMediaStoreThread(Context context, File file) {
            mContext = context;
            mFile = file;
        }

        public void run() {
            scanTree(mContext, mFile);
        }
    }

    /**
     * Removes deleted or moved-away files from the MediaStore. With isDirectoryList every entry
     * is a directory whose whole tree goes; otherwise each entry is removed by its own path.
     */
    public static class DeleteFileFromMediaStoreThread extends Thread {
        private ArrayList<File> mFiles;
        private Context mContext;
        private boolean mIsDirectoryList;

        public DeleteFileFromMediaStoreThread(ArrayList<File> files, Context context, boolean isDirectoryList) {
            mFiles = files;
            mContext = context;
            mIsDirectoryList = isDirectoryList;
        }

        public void run() {
            if (mFiles == null) {
                return;
            }
            for (File file : mFiles) {
                if (file != null) {
                    deleteFromMediaStore(mContext, file.getAbsolutePath(), mIsDirectoryList);
                }
            }
        }
    }
}
