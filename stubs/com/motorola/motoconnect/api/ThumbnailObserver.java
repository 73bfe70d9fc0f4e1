/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Receives the thumbnail asked for with Files.getThumbnailForFile (null when none could be made).
 */
package com.motorola.motoconnect.api;

import android.net.Uri;

public interface ThumbnailObserver {
    void onResult(Uri thumbnail);

    void onCancelled();
}
