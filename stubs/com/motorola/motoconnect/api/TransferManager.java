/*
 * Stand-in for the MotoConnect client API's transfer queues
 * (com.motorola.motoconnect.api.TransferManager). Each named queue keeps its items (finished ones
 * until cleared) and its observers, downloads its QUEUED items one at a time on a worker thread
 * (see Files), calls observers on the main looper, and shows the running download as a
 * notification that opens the queue's content intent (MCServiceConnection.setupTransferQueue).
 */
package com.motorola.motoconnect.api;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoTransferItem;
import com.zecter.constants.TaskStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferManager {
    private static final Map<String, Queue> sQueues = new HashMap<String, Queue>();

    private static class Queue {
        final ArrayList<ZumoTransferItem> mItems = new ArrayList<ZumoTransferItem>();
        final Map<ZumoTransferItem, DownloadObserverExt> mDownloadObservers =
                new HashMap<ZumoTransferItem, DownloadObserverExt>();
        final ArrayList<TransferManagerObserver> mObservers = new ArrayList<TransferManagerObserver>();
        PendingIntent mContentIntent;
        boolean mWorking;
        int mNotificationId;
    }

    private static synchronized Queue queue(String queueName) {
        Queue queue = sQueues.get(queueName);
        if (queue == null) {
            queue = new Queue();
            queue.mNotificationId = ("MotoConnect " + queueName).hashCode();
            sQueues.put(queueName, queue);
        }
        return queue;
    }

    static void setContentIntent(String queueName, PendingIntent contentIntent) {
        Queue queue = queue(queueName);
        synchronized (queue) {
            queue.mContentIntent = contentIntent;
        }
    }

    public void registerTransferObserver(String queueName, TransferManagerObserver observer)
            throws MCException {
        Queue queue = queue(queueName);
        synchronized (queue) {
            queue.mObservers.add(observer);
        }
    }

    public List<ZumoTransferItem> getTransferItems(String queueName, boolean includeFinished)
            throws MCException {
        Queue queue = queue(queueName);
        ArrayList<ZumoTransferItem> items = new ArrayList<ZumoTransferItem>();
        synchronized (queue) {
            for (ZumoTransferItem item : queue.mItems) {
                if (includeFinished || !isFinished(item)) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    /** A running item stops at its next block and its download observer gets onCancelled. */
    public void cancelTransfer(String queueName, ZumoTransferItem item) throws MCException {
        if (!isFinished(item)) {
            item.setStatus(TaskStatus.CANCELLED);
            changed(queue(queueName));
        }
    }

    public void clearCompletedTransfers(String queueName) throws MCException {
        Queue queue = queue(queueName);
        synchronized (queue) {
            for (int i = queue.mItems.size() - 1; i >= 0; i--) {
                if (isFinished(queue.mItems.get(i))) {
                    queue.mDownloadObservers.remove(queue.mItems.remove(i));
                }
            }
        }
        changed(queue);
    }

    private static boolean isFinished(ZumoTransferItem item) {
        return item.getStatus() != TaskStatus.QUEUED && item.getStatus() != TaskStatus.RUNNING;
    }

    static void enqueue(String queueName, List<ZumoFile> files, DownloadObserverExt observer) {
        final Queue queue = queue(queueName);
        boolean start;
        synchronized (queue) {
            for (ZumoFile file : files) {
                ZumoTransferItem item = new ZumoTransferItem(file);
                queue.mItems.add(item);
                queue.mDownloadObservers.put(item, observer);
            }
            start = !queue.mWorking;
            queue.mWorking = true;
        }
        changed(queue);
        if (start) {
            Files.work(() -> run(queue));
        }
    }

    private static void run(Queue queue) {
        while (true) {
            ZumoTransferItem next = null;
            DownloadObserverExt observer;
            synchronized (queue) {
                for (ZumoTransferItem item : queue.mItems) {
                    if (item.getStatus() == TaskStatus.QUEUED) {
                        next = item;
                        break;
                    }
                }
                if (next == null) {
                    queue.mWorking = false;
                    return;
                }
                next.setStatus(TaskStatus.RUNNING);
                observer = queue.mDownloadObservers.get(next);
            }
            final ZumoTransferItem item = next;
            final ZumoFile file = item.getFile();
            changed(queue);
            Files.post(() -> observer.onDownloadWillBegin(file.getServerId(), file.getFileId()));
            notify(queue, file, "Downloading", 0, true);
            File result = Files.download(item, (done, total) -> {
                Files.post(() -> {
                    observer.onDownloadProgress(file.getServerId(), file.getFileId(), done, total);
                    for (TransferManagerObserver o : observers(queue)) {
                        o.onTransferProgress(item, done, total);
                    }
                });
                notify(queue, file, "Downloading", (int) (done * 100 / Math.max(total, done)), true);
            });
            Files.finishDownload(item, result, observer);
            changed(queue);
            notify(queue, file, item.getStatus() == TaskStatus.SUCCEEDED ? "Downloaded"
                    : item.getStatus() == TaskStatus.CANCELLED ? "Download cancelled" : "Download failed",
                    100, false);
        }
    }

    private static List<TransferManagerObserver> observers(Queue queue) {
        synchronized (queue) {
            return new ArrayList<TransferManagerObserver>(queue.mObservers);
        }
    }

    private static void changed(Queue queue) {
        for (TransferManagerObserver observer : observers(queue)) {
            Files.post(observer::onTransferItemChanged);
        }
    }

    private static void notify(Queue queue, ZumoFile file, String state, int percent, boolean running) {
        Context context = MCServiceConnection.sContext;
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("motoconnect", "MotoConnect",
                NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(context, "motoconnect")
                .setSmallIcon(running ? android.R.drawable.stat_sys_download
                        : android.R.drawable.stat_sys_download_done)
                .setContentTitle(file.getFileName())
                .setContentText(running ? state + " " + percent + "%" : state)
                .setOngoing(running)
                .setContentIntent(queue.mContentIntent);
        if (running) {
            builder.setProgress(100, percent, false);
        }
        manager.notify(queue.mNotificationId, builder.build());
    }
}
