/*
 * Static builders create an item for each kind of row, filling the name, info text, time, size and
 * path from a File or from the given values. Icons come from a bitmap cache keyed by resource id
 * and shared by every item. sortFiles sorts the folder list and the file list separately, using a
 * comparator chosen by the sort mode, with the mode and direction read from the application when
 * they are not passed in. The remaining row state (checked, highlighted, greyed, unzip selection,
 * ZumoFile) is only stored and returned through plain setters and getters.
 */
package com.motorola.filemanager.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.R;
import com.motorola.filemanager.utils.MimeTypeUtil;
import com.zecter.api.parcelable.ZumoFile;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * One row of a list: a file, a folder, a storage device, a shortcut, a recent file, a group
 * header, a zip entry or a remote device, with its icon, texts and row state.
 */
public class IconifiedText {

    /**
     * What a row shows: the title only, a limited or a full set of details, each with or without
     * the shortcut star.
     */
    public enum TEXTVIEW_TYPE {
        TITLE_ONLY, TITLE_WITH_SHORTCUT, LIMITED_DETAIL, LIMITED_DETAIL_WITH_SHORTCUT, FULL_DETAIL,
        FULL_DETAIL_WITH_SHORTCUT
    }

    /**
     * Text fields start as empty strings, so builders that skip them leave "" rather than null.
     */
    private String mText = "";
    private String mInfo = "";
    private String mTimeInfo = "";
    private String mPathInfo = "";
    private String mAuthInfo = null;
    private Drawable mIcon = null;
    private long mTime = 0;
    private long mSize = 0;
    private boolean mIsDirectory = false;
    private boolean mIsShortcut = false;
    private boolean mChecked = false;
    private boolean mHighlighted = false;
    private boolean mGreyed = false;
    private boolean mSelectedToUnzip = false;
    /**
     * Only buildHomePageItems sets the storage mode; every other builder leaves 0.
     */
    private int mStorageMode = 0;
    /**
     * buildDirIconItem and the name-only buildIconItem keep this default; the other builders
     * override it.
     */
    private TEXTVIEW_TYPE mTextViewType = TEXTVIEW_TYPE.FULL_DETAIL;
    private ZumoFile mZumoFile = null;

    /** Icons by resource id, drawn once into bitmaps shared by all rows. */
    private static final HashMap<Integer, Bitmap> mIconCache = new HashMap<Integer, Bitmap>();

    /**
     * Private, so items are made only through the static builders.
     */
    private IconifiedText(String text, String info, Drawable icon) {
        mText = text;
        mInfo = info;
        mIcon = icon;
    }

    // ---------------------------------------------------------------- builders

    /**
     * A row for a file or folder on this device.
     */
    public static IconifiedText buildIconItem(Context context, File file, TEXTVIEW_TYPE type, boolean isShortcut) {
        // A path that does not exist is not a directory and reports length 0 and lastModified 0,
        // so it becomes a file row of size 0 dated at the epoch.
        boolean isDirectory = file.isDirectory();
        IconifiedText item = new IconifiedText(file.getName(), "", getKindIcon(context, file.getName(), isDirectory));
        item.mPathInfo = file.getAbsolutePath();
        item.mIsDirectory = isDirectory;
        item.mIsShortcut = isShortcut;
        item.mTextViewType = type;
        item.mTime = file.lastModified();
        item.mTimeInfo = formatTime(item.mTime);
        if (isDirectory) {
            // Each folder row lists its folder's contents once to count the entries.
            item.mInfo = getItemsInfo(context, file);
        } else {
            item.mSize = file.length();
            item.mInfo = Formatter.formatFileSize(context, item.mSize);
        }
        return item;
    }

    public static IconifiedText buildRecentFileItem(Context context, String path, boolean isShortcut) {
        return buildIconItem(context, new File(path), TEXTVIEW_TYPE.LIMITED_DETAIL_WITH_SHORTCUT, isShortcut);
    }

    public static IconifiedText buildShortcutItem(Context context, String name, String path) {
        IconifiedText item = buildIconItem(context, new File(path), TEXTVIEW_TYPE.LIMITED_DETAIL_WITH_SHORTCUT, true);
        // The title is replaced after building, but the icon was already chosen from the file's
        // own name.
        item.mText = name;
        return item;
    }

    /**
     * A remote device row: title and icon, and its status (Offline) once set as info. iconResId 0
     * gives the folder icon.
     */
    public static IconifiedText buildIconItemWithoutInfo(Context context, String text, int iconResId) {
        // An id without a package byte, such as 0, falls back to the folder icon.
        Drawable icon = isResourceId(iconResId) ? loadIcon(context, iconResId) : getKindIcon(context, text, true);
        IconifiedText item = new IconifiedText(text, "", icon);
        item.mIsDirectory = true;
        item.mTextViewType = TEXTVIEW_TYPE.LIMITED_DETAIL;
        return item;
    }

    /**
     * A home page entry: a storage device (modes 0-2), remote devices (3), carrier content (4,
     * 5), the shortcut (6) and recent (7) entries, or a group header (8, no icon). iconResId 0
     * gives the icon of the storage mode.
     */
    public static IconifiedText buildHomePageItems(Context context, int storageMode, int iconResId, String text, String path) {
        Drawable icon = null;
        if (isResourceId(iconResId)) {
            icon = loadIcon(context, iconResId);
        } else if (storageMode != 8) {
            icon = loadIcon(context, getStorageIconId(storageMode));
        }
        IconifiedText item = new IconifiedText(text, "", icon);
        item.mStorageMode = storageMode;
        item.mPathInfo = path;
        // Every mode except the header is treated as a folder.
        item.mIsDirectory = (storageMode != 8);
        item.mTextViewType = TEXTVIEW_TYPE.LIMITED_DETAIL;
        return item;
    }

    /**
     * A file entry of a previewed zip; name is the entry's last name.
     */
    public static IconifiedText buildZipPreviewItem(Context context, String name, long time, long size, boolean isSelectedToUnzip) {
        IconifiedText item = new IconifiedText(name, Formatter.formatFileSize(context, size), getKindIcon(context, name, false));
        // The path info is the entry name, not a path on disk.
        item.mPathInfo = name;
        item.mTime = time;
        item.mTimeInfo = formatTime(time);
        item.mSize = size;
        item.mSelectedToUnzip = isSelectedToUnzip;
        item.mTextViewType = TEXTVIEW_TYPE.LIMITED_DETAIL;
        return item;
    }

    /**
     * A remote (MotoConnect) folder row, by name only.
     */
    public static IconifiedText buildDirIconItem(Context context, String name) {
        IconifiedText item = new IconifiedText(name, "", getKindIcon(context, name, true));
        item.mIsDirectory = true;
        return item;
    }

    /**
     * A remote (MotoConnect) file row, by name only.
     */
    public static IconifiedText buildIconItem(Context context, String name) {
        // Time and size stay 0, so date and size sorts treat these rows as equal and order them by
        // name.
        return new IconifiedText(name, "", getKindIcon(context, name, false));
    }

    // ---------------------------------------------------------------- sorting

    /**
     * Sorts each list in place by FileManagerApp's sort mode (300 name, 301 type, 302 date, 303
     * size) and the matching descending flag. Equal keys fall back to the name.
     */
    public static void sortFiles(ArrayList<IconifiedText> dirs, ArrayList<IconifiedText> files) {
        int sortMode = FileManagerApp.getSortMode();
        FileManagerApp app = FileManagerApp.getInstance();
        boolean descending = false;
        // Without an application instance the sort is ascending.
        if (app != null) {
            switch (sortMode) {
                case 301:
                    descending = app.mIsDescendingType;
                    break;
                case 302:
                    descending = app.mIsDescendingDate;
                    break;
                case 303:
                    descending = app.mIsDescendingSize;
                    break;
                // Mode 300 and any unknown mode use the name direction.
                default:
                    descending = app.mIsDescendingName;
                    break;
            }
        }
        sortFiles(dirs, files, sortMode, descending);
    }

    public static void sortFiles(ArrayList<IconifiedText> dirs, ArrayList<IconifiedText> files, int sortMode, boolean descending) {
        Comparator<IconifiedText> comparator = getComparator(sortMode);
        // reverseOrder flips the whole result, including the name tie-break, so names run Z to A
        // as well.
        if (descending) {
            comparator = Collections.reverseOrder(comparator);
        }
        // A null list is skipped; folders and files are never merged into one list.
        if (dirs != null) {
            Collections.sort(dirs, comparator);
        }
        if (files != null) {
            Collections.sort(files, comparator);
        }
    }

    private static int compareNames(IconifiedText a, IconifiedText b) {
        String na = a.mText == null ? "" : a.mText;
        String nb = b.mText == null ? "" : b.mText;
        int res = na.compareToIgnoreCase(nb);
        // Ties that ignore case are then broken by case, so the order is fixed. For example,
        // "Apple" against "apple" compares equal ignoring case, then 'A' (65) sorts before 'a'
        // (97).
        return res != 0 ? res : na.compareTo(nb);
    }

    private static String getExtension(IconifiedText item) {
        if (item.mIsDirectory || item.mText == null) {
            return "";
        }
        int dot = item.mText.lastIndexOf('.');
        // Only the text after the last dot counts, in lower case: "photo.JPG" gives "jpg",
        // "a.tar.gz" gives "gz", and "README" gives "".
        return dot < 0 ? "" : item.mText.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static Comparator<IconifiedText> getComparator(final int sortMode) {
        return new Comparator<IconifiedText>() {
            public int compare(IconifiedText a, IconifiedText b) {
                int res = 0;
                switch (sortMode) {
                    case 301:
                        res = getExtension(a).compareTo(getExtension(b));
                        break;
                    case 302:
                        res = Long.compare(a.mTime, b.mTime);
                        break;
                    case 303:
                        res = Long.compare(a.mSize, b.mSize);
                        break;
                    // For the name mode res stays 0, so only compareNames decides.
                    default:
                        break;
                }
                return res != 0 ? res : compareNames(a, b);
            }
        };
    }

    // ---------------------------------------------------------------- icons and texts

    private static boolean isResourceId(int id) {
        // App resource ids carry their package in the top byte. For example, 0x7f020001 >>> 24 is
        // 0x7f, which is a resource, while 0 shifts to 0 and is not.
        return (id >>> 24) != 0;
    }

    private static int getStorageIconId(int storageMode) {
        switch (storageMode) {
            case 0:
                return R.drawable.ic_thb_device;
            case 1:
                return R.drawable.ic_thb_external_sdcard;
            case 2:
                return R.drawable.ic_thb_usb_disk;
            case 3:
                return R.drawable.ic_thb_shared_folder;
            // Modes 4 to 7 and unknown modes get the folder icon.
            default:
                return R.drawable.ic_launcher_folder;
        }
    }

    /**
     * The icon of a folder, or of a file by the kind its name tells (image, audio, video, zip or
     * any other file).
     */
    private static Drawable getKindIcon(Context context, String name, boolean isDirectory) {
        int id;
        if (isDirectory) {
            id = R.drawable.ic_launcher_folder;
        } else if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            id = R.drawable.ic_thb_mimetype_zip;
        } else {
            // With no context the kind is not looked up, and loadIcon returns null anyway.
            String mimeType = (context == null) ? null : MimeTypeUtil.getMimeType(context, name);
            if (mimeType == null) {
                id = R.drawable.icon_file;
            } else if (mimeType.startsWith("image/")) {
                id = R.drawable.ic_missing_thumbnail_picture;
            } else if (mimeType.startsWith("audio/")) {
                id = R.drawable.ic_missing_thumbnail_music;
            } else if (mimeType.startsWith("video/")) {
                id = R.drawable.ic_missing_thumbnail_video;
            } else {
                id = R.drawable.icon_file;
            }
        }
        return loadIcon(context, id);
    }

    /**
     * Icons are handed out as BitmapDrawables (list code scales them as bitmaps).
     */
    private static Drawable loadIcon(Context context, int resId) {
        if (context == null) {
            return null;
        }
        Resources res = context.getResources();
        Bitmap bitmap;
        // Holding one lock across the look-up and the insert means concurrent callers draw each id
        // at most once.
        synchronized (mIconCache) {
            bitmap = mIconCache.get(resId);
            if (bitmap == null) {
                Drawable d;
                try {
                    d = res.getDrawable(resId, null);
                } catch (Resources.NotFoundException e) {
                    FileManagerApp.log("IconifiedText: icon not found " + resId, true);
                    // A missing resource caches nothing, so later calls try again and also get
                    // null.
                    return null;
                }
                if (d instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) d).getBitmap();
                } else {
                    // Drawables that are not bitmaps are drawn at their intrinsic size; when there
                    // is none (for example -1), 48 is used for that side.
                    int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48;
                    int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48;
                    bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    d.setBounds(0, 0, w, h);
                    d.draw(canvas);
                }
                mIconCache.put(resId, bitmap);
            }
        }
        // Every call wraps the shared bitmap in a new BitmapDrawable, so rows share pixels but not
        // drawable state.
        return new BitmapDrawable(res, bitmap);
    }

    private static String formatTime(long time) {
        // Uses the default locale, with a medium date and a short time.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * "n items" for a folder, counting hidden entries only when they are shown.
     */
    private static String getItemsInfo(Context context, File dir) {
        int count = 0;
        // listFiles gives null for a folder that cannot be read, which shows as 0 items.
        File[] children = dir.listFiles();
        if (children != null) {
            boolean showHidden = FileManagerApp.getHiddenViewEnabled(context);
            for (File child : children) {
                if (showHidden || !child.isHidden()) {
                    count++;
                }
            }
        }
        // count is passed twice: once to pick the plural form and once to fill the number into the
        // text.
        return context.getResources().getQuantityString(R.plurals.numItemsInfoFormat, count, count);
    }

    /**
     * "Folder" for folders; for files the MIME type of the name.
     */
    public String getTypeDesc(Context context) {
        if (mIsDirectory) {
            return context.getString(R.string.tpye_folder);
        }
        // The type comes from the name alone; when the name gives no MIME type, the generic file
        // string is used.
        String mimeType = MimeTypeUtil.getMimeType(context, mText);
        return mimeType != null ? mimeType : context.getString(R.string.type_file);
    }

    // ---------------------------------------------------------------- members

    public String getText() {
        return mText;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public String getTimeInfo() {
        return mTimeInfo;
    }

    public void setTimeInfo(String timeInfo) {
        mTimeInfo = timeInfo;
    }

    public String getPathInfo() {
        return mPathInfo;
    }

    public void setPathInfo(String pathInfo) {
        mPathInfo = pathInfo;
    }

    public void setAuthInfo(String authInfo) {
        mAuthInfo = authInfo;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * mTime drives the date sort; setting it does not update mTimeInfo, which must be set
     * separately.
     */
    public void setTime(long time) {
        mTime = time;
    }

    /**
     * mSize drives the size sort only; the info text is not rebuilt.
     */
    public void setSize(long size) {
        mSize = size;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public boolean isShortcut() {
        return mIsShortcut;
    }

    public void setIsShortcut(boolean isShortcut) {
        mIsShortcut = isShortcut;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isHighlighted() {
        return mHighlighted;
    }

    public void setHighlighted(boolean highlighted) {
        mHighlighted = highlighted;
    }

    public boolean isGreyed() {
        return mGreyed;
    }

    public void setGreyed(boolean greyed) {
        mGreyed = greyed;
    }

    public boolean isSelectedToUnzip() {
        return mSelectedToUnzip;
    }

    public void setSelectedToUnzip(boolean selected) {
        mSelectedToUnzip = selected;
    }

    public int getStorageMode() {
        return mStorageMode;
    }

    public TEXTVIEW_TYPE getTextViewType() {
        return mTextViewType;
    }

    public ZumoFile getZumoFile() {
        return mZumoFile;
    }

    public void setZumoFile(ZumoFile zumoFile) {
        mZumoFile = zumoFile;
    }
}
