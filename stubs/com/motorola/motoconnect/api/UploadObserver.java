/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Follows one upload: its progress and result (the new remote file, or null on failure).
 */
package com.motorola.motoconnect.api;

import com.zecter.api.parcelable.ZumoFile;

public interface UploadObserver {
    void onUploadProgress(String localPath, long bytesDone, long bytesTotal);

    void onUploadResult(ZumoFile uploaded);

    void onCancelled();
}
