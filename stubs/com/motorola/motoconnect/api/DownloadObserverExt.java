/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Follows one download: its start, progress, and result (a file: Uri, or null on failure).
 */
package com.motorola.motoconnect.api;

import android.net.Uri;

public interface DownloadObserverExt {
    void onDownloadWillBegin(String serverId, long fileId);

    void onDownloadProgress(String serverId, long fileId, long bytesDone, long bytesTotal);

    void onDownloadResult(Uri localFile);

    void onCancelled();
}
