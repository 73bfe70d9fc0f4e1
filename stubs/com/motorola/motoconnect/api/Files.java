/*
 * Stand-in for the MotoConnect client API's remote file access (com.motorola.motoconnect.api.Files).
 * It serves a folder of this machine as the remote computers: each subfolder of it is one computer
 * (a server root node). The folder is the Java system property "motoconnect.root", else the
 * environment variable MOTOCONNECT_ROOT, else <external storage>/../motoconnect.
 * listAsync(null, ...) lists the computers. Downloads are copied to
 * <external storage>/Download/MotoCast/<computer>/<folders>/<name>, uploads into the remote folder.
 * The work runs on worker threads; observers are called on the main looper, after the call returns.
 */
package com.motorola.motoconnect.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoTransferItem;
import com.zecter.constants.TaskStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Files {
    private static final String TAG = "MotoConnect";

    /** Transfers under way, by "d" + file id (downloads) or "u" + local path (uploads). */
    private static final Map<String, ZumoTransferItem> sActive = new HashMap<String, ZumoTransferItem>();

    interface Progress {
        void onProgress(long done, long total);
    }

    static File getRoot() {
        String root = System.getProperty("motoconnect.root");
        if (root == null) {
            root = System.getenv("MOTOCONNECT_ROOT");
        }
        return root != null ? new File(root)
                : new File(Environment.getExternalStorageDirectory(), "../motoconnect");
    }

    /** The node of a file under the root; its computer is the first folder below the root. */
    static ZumoFile node(File file) {
        String rel = file.getPath().substring(getRoot().getPath().length() + 1);
        int slash = rel.indexOf(File.separatorChar);
        return new ZumoFile(slash < 0 ? rel : rel.substring(0, slash), file);
    }

    static void work(Runnable r) {
        new Thread(r, TAG).start();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isUserSetup() throws MCException {
        return MCServiceConnection.setUp();
    }

    public boolean serviceConnected() {
        return true;
    }

    /** Lists a folder, or the computers when dir is null. */
    public void listAsync(final ZumoFile dir, final FileListObserver observer) throws MCException {
        final File folder = dir == null ? getRoot() : new File(dir.getPath());
        work(() -> {
            File[] children = folder.listFiles();
            ArrayList<ZumoFile> results = new ArrayList<ZumoFile>();
            for (int i = 0; children != null && i < children.length; i++) {
                if (dir != null || children[i].isDirectory()) {
                    results.add(node(children[i]));
                }
            }
            boolean success = children != null;
            post(() -> observer.onResult(dir, results, success));
        });
    }

    /** Null for a computer (server root). */
    public ZumoFile getParent(ZumoFile file) throws MCException {
        File parent = new File(file.getPath()).getParentFile();
        return parent == null || parent.equals(getRoot()) ? null : node(parent);
    }

    /** A JPEG of the image scaled to fit height x width, written to the temp folder. */
    public void getThumbnailForFile(final ZumoFile file, final int height, final int width,
            final ThumbnailObserver observer) throws MCException {
        work(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(file.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(file.getPath(), options);
            Uri uri = null;
            if (bitmap != null) {
                float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(),
                        (float) height / bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
                File thumb = new File(System.getProperty("java.io.tmpdir"),
                        "motoconnect-" + file.getFileId() + ".jpg");
                try (OutputStream out = new FileOutputStream(thumb)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    uri = Uri.fromFile(thumb);
                } catch (IOException e) {
                    Log.e(TAG, "thumbnail of " + file.getPath() + ": " + e);
                }
            }
            Uri result = uri;
            post(() -> observer.onResult(result));
        });
    }

    /** Like BitmapFactory.decodeFile, through a stream this class opens and closes. */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "decode " + path + ": " + e);
            return null;
        }
    }

    public void downloadFileForUserInteraction(final ZumoFile file, final DownloadObserverExt observer)
            throws MCException {
        final ZumoTransferItem item = new ZumoTransferItem(file);
        work(() -> {
            item.setStatus(TaskStatus.RUNNING);
            post(() -> observer.onDownloadWillBegin(file.getServerId(), file.getFileId()));
            finishDownload(item, download(item, (done, total) -> post(() -> observer
                    .onDownloadProgress(file.getServerId(), file.getFileId(), done, total))), observer);
        });
    }

    /** Queues the files in the named transfer queue (see TransferManager). */
    public void downloadFileListWithProgress(String queueName, List<ZumoFile> files,
            DownloadObserverExt observer) throws MCException {
        TransferManager.enqueue(queueName, files, observer);
    }

    /** Copies the local file into the remote folder destDir (an existing one is replaced). */
    public void uploadFileWithProgress(String queueName, final String localPath, final ZumoFile destDir,
            boolean flag, final UploadObserver observer) throws MCException {
        final ZumoTransferItem item = new ZumoTransferItem(destDir);
        final File dest = new File(destDir.getPath(), new File(localPath).getName());
        work(() -> {
            item.setStatus(TaskStatus.RUNNING);
            boolean copied = copy(new File(localPath), dest, "u" + localPath, item,
                    (done, total) -> post(() -> observer.onUploadProgress(localPath, done, total)));
            if (item.getStatus() == TaskStatus.CANCELLED) {
                post(observer::onCancelled);
            } else {
                item.setStatus(copied ? TaskStatus.SUCCEEDED : TaskStatus.FAILED);
                ZumoFile uploaded = copied ? new ZumoFile(destDir.getServerId(), dest) : null;
                post(() -> observer.onUploadResult(uploaded));
            }
        });
    }

    public void cancelDownload(String queueName, ZumoFile file) throws MCException {
        cancel("d" + file.getFileId());
    }

    public void cancelUpload(String queueName, String localPath, ZumoFile destDir) throws MCException {
        cancel("u" + localPath);
    }

    private static void cancel(String key) {
        synchronized (sActive) {
            ZumoTransferItem item = sActive.get(key);
            if (item != null) {
                item.setStatus(TaskStatus.CANCELLED);
            }
        }
    }

    /** Copies the item's file to the download folder; the copy, or null when it failed or was cancelled. */
    static File download(ZumoTransferItem item, Progress progress) {
        ZumoFile file = item.getFile();
        File dest = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Download/MotoCast" + file.getPath().substring(getRoot().getPath().length()));
        return copy(new File(file.getPath()), dest, "d" + file.getFileId(), item, progress) ? dest : null;
    }

    static void finishDownload(ZumoTransferItem item, File result, final DownloadObserverExt observer) {
        if (item.getStatus() == TaskStatus.CANCELLED) {
            post(observer::onCancelled);
        } else {
            item.setStatus(result != null ? TaskStatus.SUCCEEDED : TaskStatus.FAILED);
            Uri uri = result != null ? Uri.fromFile(result) : null;
            post(() -> observer.onDownloadResult(uri));
        }
    }

    /**
     * Reports progress at each new percent. False when the copy fails or the item is cancelled on
     * the way (a block read after the cancel is dropped); the partial copy is removed.
     */
    private static boolean copy(File src, File dest, String key, ZumoTransferItem item, Progress progress) {
        synchronized (sActive) {
            sActive.put(key, item);
        }
        boolean opened = false;
        boolean copied = false;
        try (InputStream in = new FileInputStream(src)) {
            dest.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(dest)) {
                opened = true;
                byte[] buffer = new byte[65536];
                long total = src.length();
                long done = 0;
                int reported = -1;
                int n;
                while ((n = in.read(buffer)) > 0 && item.getStatus() != TaskStatus.CANCELLED) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = (int) (done * 100 / Math.max(total, done));
                    if (percent != reported) {
                        reported = percent;
                        progress.onProgress(done, total);
                    }
                }
                copied = item.getStatus() != TaskStatus.CANCELLED;
            }
        } catch (IOException e) {
            Log.e(TAG, "copy " + src + " to " + dest + ": " + e);
        }
        synchronized (sActive) {
            sActive.remove(key);
        }
        if (opened && !copied) {
            dest.delete();
        }
        return copied;
    }
}
