package com.motorola.filemanager.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import com.motorola.filemanager.FileManagerApp;
import com.motorola.filemanager.ui.IconifiedText;
import com.motorola.filemanager.utils.FileUtils;
import com.motorola.filemanager.utils.MimeTypeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes small thumbnails of the image files of a list on its own thread. For each one it
 * posts 502 with arg1 = the item's index in the list, arg2 = this thread's id and obj = the
 * Drawable. Nothing is posted after requestStop.
 */
public class ThumbnailLoader extends Thread {

    private List<IconifiedText> mItems;
    private Handler mHandler;
    private Context mContext = null;
    private volatile boolean mCancel = false;

    public ThumbnailLoader(List<IconifiedText> items, Handler handler) {
        super("ThumbnailLoader");
        // A copy, so the caller may rebuild its list while this runs; indexes stay those of the
        // list as given.
        mItems = new ArrayList<IconifiedText>(items);
        mHandler = handler;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void requestStop() {
        mCancel = true;
    }

    public void run() {
        if (mHandler == null || mContext == null) {
            return;
        }
        // Thumbnails are decoded at twice the list icon size, enough for grid and detail views.
        int targetSize = FileUtils.calculateIconSize(mContext) * 2;
        for (int i = 0; i < mItems.size() && !mCancel; i++) {
            IconifiedText item = mItems.get(i);
            if (item == null || item.isDirectory() || item.getPathInfo() == null) {
                continue;
            }
            String mimeType = MimeTypeUtil.getMimeType(mContext, item.getText());
            if (mimeType == null || !mimeType.startsWith("image/")) {
                continue;
            }
            Bitmap bitmap = decodeThumbnail(item.getPathInfo(), targetSize);
            if (bitmap != null && !mCancel) {
                BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                mHandler.obtainMessage(502, i, (int) getId(), drawable).sendToTarget();
            }
        }
    }

    /**
     * Reads the image bounds first, then decodes with the largest power-of-two inSampleSize that
     * keeps both sides at or above targetSize.
     */
    private static Bitmap decodeThumbnail(String path, int targetSize) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= targetSize
                    && options.outHeight / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            FileManagerApp.log("ThumbnailLoader: out of memory decoding " + path, true);
        } catch (Exception e) {
            FileManagerApp.log("ThumbnailLoader: cannot decode " + path + " " + e, true);
        }
        return null;
    }
}
