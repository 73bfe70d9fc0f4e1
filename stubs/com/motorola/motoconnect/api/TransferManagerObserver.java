/*
 * Stand-in for the MotoConnect client API (com.motorola.motoconnect.api), which serves a folder of
 * this machine as the remote computers (see Files).
 * Follows the items of a transfer queue (TransferManager).
 */
package com.motorola.motoconnect.api;

import com.zecter.api.parcelable.ZumoTransferItem;

public interface TransferManagerObserver {
    void onTransferItemChanged();

    void onTransferProgress(ZumoTransferItem item, long transferred, long total);
}
