package com.motorola.filemanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.DisplayMetrics;
import android.util.Log;

import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.motoconnect.api.MCServiceConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The application: logging, the storage volumes and their paths, the app-wide browse settings
 * (view and sort mode, sort directions, the legacy launch/paste/grid state of the MotoConnect
 * screens), the shortcut and recent-file store, and the connection to the MotoConnect service.
 */
public class FileManagerApp extends Application {

    private static final String TAG = "FileManager";

    /** Set in onCreate; used where static members need a Context. */
    private static FileManagerApp mInstance = null;

    /** Characters a new file, folder or zip name may not hold. */
    public static final String[] RECENT_FILE_DELIMITER = {
            "/", "\\", ":", "*", "?", "\"", "<", ">", "|"
    };

    /** Product limits; INDEX_VERIZON_JB hides the shortcut star of the folder menu. */
    public enum INDEX_LIMIT_MODE {
        INDEX_NO_LIMIT, INDEX_VERIZON_JB
    }

    public static final INDEX_LIMIT_MODE LIMIT = INDEX_LIMIT_MODE.INDEX_NO_LIMIT;

    /** Storage type of a path: 0 internal, 1 SD card, 2 USB disk usbIndex, -1 unknown. */
    public static class StorageType {
        public int type = -1;
        public int usbIndex = -1;
    }

    /** Told when register() has connected to the MotoConnect service. */
    public interface RegisterObserver {
        void onRegister(boolean success);
    }

    // ---------------------------------------------------------------- store keys

    private static final String PREFS_NAME = "FILE_MANAGER_PREFERENCES";
    private static final String KEY_RECENT_TOTAL = "FILE_MANAGER_PREFERENCE_RECENT_FILE_TOTAL_NUMBER";
    private static final String KEY_RECENT_POINTER = "FILE_MANAGER_PREFERENCE_RECENT_FILE_POINTER_OVERWRITE";
    private static final String KEY_RECENT_PATH = "FILE_MANAGER_PREFERENCE_RECENT_FILE_PATH_";
    private static final String KEY_SHORTCUT_TOTAL = "FILE_MANAGER_PREFERENCE_SHORTCUT_TOTAL_NUMBER";
    private static final String KEY_SHORTCUT_NAME = "FILE_MANAGER_PREFERENCE_SHORTCUT_NAME_";
    private static final String KEY_SHORTCUT_PATH = "FILE_MANAGER_PREFERENCE_SHORTCUT_PATH_";
    private static final String KEY_VIEW_MODE = "FILE_MANAGER_PREFERENCE_VIEW_MODE";
    private static final String KEY_SORT_MODE = "FILE_MANAGER_PREFERENCE_SORT_MODE";
    private static final int MAX_RECENT_FILES = 10;

    /** SettingsFragment's preferences and its "show hidden files" key. */
    private static final String SETTINGS_PREFS_NAME = "com.android.filemanager_preferences";
    private static final String KEY_SHOW_HIDDEN = "show_hidden_files";

    // ---------------------------------------------------------------- storage

    /** Internal storage and SD card mount paths, "" when absent. */
    public String SD_CARD_DIR = "";
    public String SD_CARD_EXT_DIR = "";
    /** Mount paths of the USB disk slots, "" for an empty slot. */
    public static String[] mUsbDiskListPath = {
            "", "", "", "", "", "", "", ""
    };
    /** Volume index of the SD card for getDeviceStorageVolumePath(int); internal (0) without one. */
    public static int mIndexSDcard = 0;
    private boolean mSdCardMounted = false;
    private boolean[] mUsbDiskMounted = new boolean[8];

    // ---------------------------------------------------------------- browse state

    public boolean mIsDescendingName = false;
    public boolean mIsDescendingDate = false;
    public boolean mIsDescendingSize = false;
    public boolean mIsDescendingType = false;

    private static int mSortMode = 300;
    private int mUserSelectedViewMode = 1;

    private static int mLaunchMode = 250;
    private static int mPasteMode = 350;
    private static boolean mIsGridView = false;

    // ---------------------------------------------------------------- MotoConnect

    private MCServiceConnection mMCService = null;
    private int mRegisterCount = 0;
    private int mClientCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        updateStorageVolumes();
        SharedPreferences sp = getStorePreferences();
        mUserSelectedViewMode = sp.getInt(KEY_VIEW_MODE, 1);
        mSortMode = sp.getInt(KEY_SORT_MODE, 300);
    }

    public static FileManagerApp getInstance() {
        return mInstance;
    }

    public static void log(String msg, boolean isError) {
        if (isError) {
            Log.e(TAG, msg);
        } else {
            Log.d(TAG, msg);
        }
    }

    public static void log(String msg) {
        log(msg, false);
    }

    private SharedPreferences getStorePreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- storage volumes

    /**
     * Internal storage is the primary external storage folder. Removable volumes: the first one
     * not described as USB is the SD card, USB ones fill the eight USB slots.
     */
    private synchronized void updateStorageVolumes() {
        File internal = Environment.getExternalStorageDirectory();
        SD_CARD_DIR = (internal != null) ? internal.getAbsolutePath() : "";

        String sdPath = "";
        boolean sdMounted = false;
        String[] usbPaths = {
                "", "", "", "", "", "", "", ""
        };
        boolean[] usbMounted = new boolean[8];
        int usbCount = 0;
        try {
            StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            if (sm != null) {
                for (StorageVolume volume : sm.getStorageVolumes()) {
                    if (volume.isPrimary() || !volume.isRemovable() || volume.getDirectory() == null) {
                        continue;
                    }
                    String path = volume.getDirectory().getAbsolutePath();
                    boolean mounted = Environment.MEDIA_MOUNTED.equals(volume.getState());
                    String desc = volume.getDescription(this);
                    boolean isUsb = desc != null && desc.toUpperCase(Locale.ROOT).contains("USB");
                    if (!isUsb && sdPath.length() == 0) {
                        sdPath = path;
                        sdMounted = mounted;
                    } else if (usbCount < 8) {
                        usbPaths[usbCount] = path;
                        usbMounted[usbCount] = mounted;
                        usbCount++;
                    }
                }
            }
        } catch (Exception e) {
            log("FileManagerApp: cannot read storage volumes " + e, true);
        }
        SD_CARD_EXT_DIR = sdPath;
        mSdCardMounted = sdMounted;
        mIndexSDcard = (sdPath.length() != 0) ? 1 : 0;
        for (int i = 0; i < 8; i++) {
            mUsbDiskListPath[i] = usbPaths[i];
            mUsbDiskMounted[i] = usbMounted[i];
        }
    }

    public boolean getIntMemoryAvail() {
        updateStorageVolumes();
        return SD_CARD_DIR.length() != 0 && new File(SD_CARD_DIR).isDirectory();
    }

    public boolean getSDCardAvail() {
        updateStorageVolumes();
        return SD_CARD_EXT_DIR.length() != 0 && mSdCardMounted;
    }

    public boolean isSDcardMounted() {
        return getSDCardAvail();
    }

    public boolean isUsbDiskMounted(int index) {
        updateStorageVolumes();
        return index >= 0 && index < 8 && mUsbDiskListPath[index].length() != 0 && mUsbDiskMounted[index];
    }

    /**
     * The device has internal (eMMC) storage besides the SD card.
     */
    public static boolean getEMMCEnabled() {
        return mInstance != null && mInstance.getIntMemoryAvail();
    }

    /**
     * (0, -1) internal storage, (1, -1) SD card, (2, i) USB disk i; "" when absent.
     */
    public String getDeviceStorageVolumePath(int storageType, int usbIndex) {
        updateStorageVolumes();
        switch (storageType) {
            case 0:
                return SD_CARD_DIR;
            case 1:
                return SD_CARD_EXT_DIR;
            case 2:
                if (usbIndex >= 0 && usbIndex < 8) {
                    return mUsbDiskListPath[usbIndex];
                }
                return "";
            default:
                return "";
        }
    }

    /**
     * Legacy volume index: 0 internal storage, mIndexSDcard the SD card.
     */
    public static String getDeviceStorageVolumePath(int volumeIndex) {
        if (mInstance == null) {
            return "";
        }
        if (volumeIndex == 0) {
            return mInstance.SD_CARD_DIR;
        }
        if (volumeIndex == mIndexSDcard) {
            return mInstance.SD_CARD_EXT_DIR;
        }
        return "";
    }

    private static boolean isUnder(String path, String root) {
        return root != null && root.length() != 0 && (path.equals(root) || path.startsWith(root + "/"));
    }

    public StorageType getStorageTypeFromPath(String path) {
        StorageType storageType = new StorageType();
        if (path == null) {
            return storageType;
        }
        updateStorageVolumes();
        if (isUnder(path, SD_CARD_EXT_DIR)) {
            storageType.type = 1;
        } else if (isUnder(path, SD_CARD_DIR)) {
            storageType.type = 0;
        } else {
            int index = getUSBIndex(path, false);
            if (index >= 0) {
                storageType.type = 2;
                storageType.usbIndex = index;
            }
        }
        return storageType;
    }

    /**
     * The USB slot of a path (isStorageName false), or of a home item's name "USB storage n"
     * (isStorageName true); -1 when none.
     */
    public static int getUSBIndex(String s, boolean isStorageName) {
        if (s == null) {
            return -1;
        }
        for (int i = 0; i < 8; i++) {
            if (isStorageName) {
                if (mInstance != null && s.equals(mInstance.getString(2131361800) + " " + (i + 1))) {
                    return i;
                }
            } else if (isUnder(s, mUsbDiskListPath[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The folder right below a root directory (see FileUtils.isRootDirectory) that holds the
     * path, e.g. the storage or remote mount folder.
     */
    public static String getFirstParentStoragePath(String path) {
        if (path == null) {
            return null;
        }
        File dir = new File(path);
        while (dir.getParent() != null && !FileUtils.isRootDirectory(dir.getParent())) {
            dir = dir.getParentFile();
        }
        return dir.getPath();
    }

    /**
     * The storage root (the path of a home page device) holding the path.
     */
    public static String getRootStoragePath(String path) {
        if (path == null) {
            return null;
        }
        if (mInstance != null) {
            if (isUnder(path, mInstance.SD_CARD_EXT_DIR)) {
                return mInstance.SD_CARD_EXT_DIR;
            }
            if (isUnder(path, mInstance.SD_CARD_DIR)) {
                return mInstance.SD_CARD_DIR;
            }
        }
        int index = getUSBIndex(path, false);
        if (index >= 0) {
            return mUsbDiskListPath[index];
        }
        return getFirstParentStoragePath(path);
    }

    /**
     * Free space in GB of a home page storage item, or -1 when it has none.
     */
    public float getDeviceMemoryInfo(IconifiedText deviceItem) {
        if (deviceItem == null) {
            return -1;
        }
        int mode = deviceItem.getStorageMode();
        String path = deviceItem.getPathInfo();
        if (mode < 0 || mode > 2 || path == null || path.length() == 0 || !new File(path).isDirectory()) {
            return -1;
        }
        try {
            StatFs stat = new StatFs(path);
            return stat.getAvailableBytes() / (1024f * 1024f * 1024f);
        } catch (Exception e) {
            log("FileManagerApp: StatFs failed for " + path + " " + e, true);
            return -1;
        }
    }

    public static int getDialogSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (Math.min(dm.widthPixels, dm.heightPixels) * 0.9f);
    }

    // ---------------------------------------------------------------- settings

    public static boolean getHiddenViewEnabled(Context context) {
        Context ctx = (context != null) ? context : mInstance;
        if (ctx == null) {
            return false;
        }
        return ctx.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SHOW_HIDDEN, false);
    }

    /**
     * Where zip entries are extracted to be opened from a preview; ends with a separator.
     */
    public static String getPreviewZipTmpFolder() {
        if (mInstance == null) {
            return "";
        }
        return new File(mInstance.getCacheDir(), "previewzip").getAbsolutePath() + File.separator;
    }

    public int getUserSelectedViewMode() {
        return mUserSelectedViewMode;
    }

    public void setUserSelectedViewMode(int viewMode) {
        mUserSelectedViewMode = viewMode;
        getStorePreferences().edit().putInt(KEY_VIEW_MODE, viewMode).apply();
    }

    public static int getSortMode() {
        return mSortMode;
    }

    public static void setSortMode(int sortMode) {
        mSortMode = sortMode;
        if (mInstance != null) {
            mInstance.getStorePreferences().edit().putInt(KEY_SORT_MODE, sortMode).apply();
        }
    }

    public static int getLaunchMode() {
        return mLaunchMode;
    }

    public static void setLaunchMode(int launchMode) {
        mLaunchMode = launchMode;
    }

    public static int getPasteMode() {
        return mPasteMode;
    }

    public static void setPasteMode(int pasteMode) {
        mPasteMode = pasteMode;
    }

    public static boolean isGridView() {
        return mIsGridView;
    }

    public static void setGridView(boolean isGridView) {
        mIsGridView = isGridView;
    }

    // ---------------------------------------------------------------- shortcuts

    private static String normalizePath(String path) {
        String p = path.trim();
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** path itself or, for a path below oldPath, the same place below newPath; null otherwise. */
    private static String movedPath(String path, String oldPath, String newPath) {
        if (path.equals(oldPath)) {
            return newPath;
        }
        if (path.startsWith(oldPath + "/")) {
            return newPath + path.substring(oldPath.length());
        }
        return null;
    }

    public synchronized boolean isShortcut(String path) {
        if (path == null) {
            return false;
        }
        String p = normalizePath(path);
        SharedPreferences sp = getStorePreferences();
        int total = sp.getInt(KEY_SHORTCUT_TOTAL, 0);
        for (int i = 1; i <= total; i++) {
            if (p.equals(normalizePath(sp.getString(KEY_SHORTCUT_PATH + i, "")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a shortcut; false when the path is empty or already a shortcut.
     */
    public synchronized boolean addShortcut(String name, String path) {
        if (path == null || name == null || normalizePath(path).length() == 0 || isShortcut(path)) {
            return false;
        }
        String p = normalizePath(path);
        SharedPreferences sp = getStorePreferences();
        int total = sp.getInt(KEY_SHORTCUT_TOTAL, 0) + 1;
        sp.edit().putString(KEY_SHORTCUT_NAME + total, name.length() != 0 ? name : p)
                .putString(KEY_SHORTCUT_PATH + total, p).putInt(KEY_SHORTCUT_TOTAL, total).apply();
        log("FileManagerApp: shortcut added " + p, false);
        return true;
    }

    /**
     * Removes the shortcut of the path; later shortcuts move down one slot.
     */
    public synchronized boolean removeShortcut(String path) {
        if (path == null) {
            return false;
        }
        String p = normalizePath(path);
        SharedPreferences sp = getStorePreferences();
        int total = sp.getInt(KEY_SHORTCUT_TOTAL, 0);
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> paths = new ArrayList<String>();
        boolean removed = false;
        for (int i = 1; i <= total; i++) {
            String sPath = sp.getString(KEY_SHORTCUT_PATH + i, "");
            if (!removed && p.equals(normalizePath(sPath))) {
                removed = true;
                continue;
            }
            names.add(sp.getString(KEY_SHORTCUT_NAME + i, ""));
            paths.add(sPath);
        }
        if (removed) {
            writeShortcuts(sp, total, names, paths);
            log("FileManagerApp: shortcut removed " + p, false);
        }
        return removed;
    }

    private void writeShortcuts(SharedPreferences sp, int oldTotal, ArrayList<String> names, ArrayList<String> paths) {
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 1; i <= oldTotal; i++) {
            editor.remove(KEY_SHORTCUT_NAME + i);
            editor.remove(KEY_SHORTCUT_PATH + i);
        }
        for (int i = 0; i < paths.size(); i++) {
            editor.putString(KEY_SHORTCUT_NAME + (i + 1), names.get(i));
            editor.putString(KEY_SHORTCUT_PATH + (i + 1), paths.get(i));
        }
        editor.putInt(KEY_SHORTCUT_TOTAL, paths.size());
        editor.apply();
    }

    /**
     * After a rename or move of oldPath to newPath: shortcuts of it or below it follow; a
     * shortcut named after the old name takes the new one. True if any changed.
     */
    public synchronized boolean syncShortcut(String oldPath, String newPath) {
        if (oldPath == null || newPath == null) {
            return false;
        }
        String oldP = normalizePath(oldPath);
        String newP = normalizePath(newPath);
        SharedPreferences sp = getStorePreferences();
        SharedPreferences.Editor editor = sp.edit();
        int total = sp.getInt(KEY_SHORTCUT_TOTAL, 0);
        boolean changed = false;
        for (int i = 1; i <= total; i++) {
            String sPath = normalizePath(sp.getString(KEY_SHORTCUT_PATH + i, ""));
            String moved = movedPath(sPath, oldP, newP);
            if (moved != null) {
                editor.putString(KEY_SHORTCUT_PATH + i, moved);
                if (sPath.equals(oldP) && sp.getString(KEY_SHORTCUT_NAME + i, "").equals(new File(oldP).getName())) {
                    editor.putString(KEY_SHORTCUT_NAME + i, new File(newP).getName());
                }
                changed = true;
            }
        }
        if (changed) {
            editor.apply();
        }
        return changed;
    }

    // ---------------------------------------------------------------- recent files

    /**
     * Records an opened file as the newest recent file. Slots 1..total form a ring: until it is
     * full the newest is at slot total, afterwards at the overwrite pointer, which then moves on
     * over the oldest slot. A file already in the list moves to the front: the list is then
     * written anew in order (oldest at slot 1, newest at slot total, no pointer).
     */
    public synchronized void addRecentFile(String path) {
        if (path == null || normalizePath(path).length() == 0) {
            return;
        }
        String p = normalizePath(path);
        SharedPreferences sp = getStorePreferences();
        int total = sp.getInt(KEY_RECENT_TOTAL, 0);
        int pointer = sp.getInt(KEY_RECENT_POINTER, -1);
        SharedPreferences.Editor editor = sp.edit();

        ArrayList<String> newestFirst = getRecentFiles(sp, total, pointer);
        if (newestFirst.contains(p)) {
            newestFirst.remove(p);
            newestFirst.add(0, p);
            for (int i = 1; i <= total; i++) {
                editor.remove(KEY_RECENT_PATH + i);
            }
            int count = Math.min(newestFirst.size(), MAX_RECENT_FILES);
            for (int i = 0; i < count; i++) {
                editor.putString(KEY_RECENT_PATH + (count - i), newestFirst.get(i));
            }
            editor.putInt(KEY_RECENT_TOTAL, count);
            editor.putInt(KEY_RECENT_POINTER, -1);
        } else if (pointer <= 0 && total < MAX_RECENT_FILES) {
            total++;
            editor.putString(KEY_RECENT_PATH + total, p);
            editor.putInt(KEY_RECENT_TOTAL, total);
        } else {
            pointer = (pointer <= 0 || pointer >= total) ? 1 : pointer + 1;
            editor.putString(KEY_RECENT_PATH + pointer, p);
            editor.putInt(KEY_RECENT_POINTER, pointer);
        }
        editor.apply();
    }

    /** The stored recent files, newest first, in the order HomePageBaseFragment reads them. */
    private static ArrayList<String> getRecentFiles(SharedPreferences sp, int total, int pointer) {
        ArrayList<String> paths = new ArrayList<String>();
        int start = (pointer <= 0) ? total : pointer;
        for (int i = start; i >= 1; i--) {
            addRecentSlot(sp, i, paths);
        }
        if (pointer > 0) {
            for (int i = total; i > pointer; i--) {
                addRecentSlot(sp, i, paths);
            }
        }
        return paths;
    }

    private static void addRecentSlot(SharedPreferences sp, int slot, ArrayList<String> paths) {
        String path = sp.getString(KEY_RECENT_PATH + slot, "").trim();
        if (path.length() != 0 && !paths.contains(path)) {
            paths.add(path);
        }
    }

    /**
     * After a rename or move of oldPath to newPath: recent files of it or below it follow. True
     * if any changed.
     */
    public synchronized boolean syncRecentFile(String oldPath, String newPath) {
        if (oldPath == null || newPath == null) {
            return false;
        }
        String oldP = normalizePath(oldPath);
        String newP = normalizePath(newPath);
        SharedPreferences sp = getStorePreferences();
        SharedPreferences.Editor editor = sp.edit();
        int total = sp.getInt(KEY_RECENT_TOTAL, 0);
        boolean changed = false;
        for (int i = 1; i <= total; i++) {
            String rPath = sp.getString(KEY_RECENT_PATH + i, "");
            if (rPath.length() == 0) {
                continue;
            }
            String moved = movedPath(normalizePath(rPath), oldP, newP);
            if (moved != null) {
                editor.putString(KEY_RECENT_PATH + i, moved);
                changed = true;
            }
        }
        if (changed) {
            editor.apply();
        }
        return changed;
    }

    public synchronized void removeAllRecentFiles() {
        SharedPreferences sp = getStorePreferences();
        int total = sp.getInt(KEY_RECENT_TOTAL, 0);
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 1; i <= total; i++) {
            editor.remove(KEY_RECENT_PATH + i);
        }
        editor.putInt(KEY_RECENT_TOTAL, 0);
        editor.putInt(KEY_RECENT_POINTER, -1);
        editor.apply();
    }

    // ---------------------------------------------------------------- MotoConnect service

    /**
     * Connects to the MotoConnect service for one more user; the observer is told on the main
     * thread once the connection is there.
     */
    public synchronized void register(final RegisterObserver observer) {
        if (mMCService == null) {
            mMCService = new MCServiceConnection(this);
        }
        mRegisterCount++;
        log("FileManagerApp: MotoConnect register, users " + mRegisterCount, false);
        if (observer != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    observer.onRegister(true);
                }
            });
        }
    }

    /**
     * One user less; the connection is dropped after the last one.
     */
    public synchronized void unregister() {
        if (mRegisterCount > 0) {
            mRegisterCount--;
        }
        log("FileManagerApp: MotoConnect unregister, users " + mRegisterCount, false);
        if (mRegisterCount == 0) {
            mMCService = null;
            mClientCount = 0;
        }
    }

    public synchronized MCServiceConnection getMCService() {
        return mMCService;
    }

    /** A MotoConnect screen or transfer is in use (paired with clientStopped). */
    public synchronized void clientStarted() {
        mClientCount++;
        log("FileManagerApp: MotoConnect clients " + mClientCount, false);
    }

    public synchronized void clientStopped() {
        if (mClientCount > 0) {
            mClientCount--;
        }
        log("FileManagerApp: MotoConnect clients " + mClientCount, false);
    }

    /** Name of this app's MotoConnect transfer queue. */
    public String getQueueName() {
        return getPackageName() + ".transfers";
    }
}
