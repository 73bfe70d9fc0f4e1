/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Receives the listing asked for with Files.listAsync.
 */
package com.motorola.motoconnect.api;

import com.zecter.api.parcelable.ZumoFile;

import java.util.List;

public interface FileListObserver {
    void onResult(ZumoFile dir, List<ZumoFile> results, boolean success);

    void onCancelled();
}
