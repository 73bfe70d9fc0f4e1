/*
 * Stand-in for the MotoConnect (ZumoCast) client API's transfer queue item: one file and its state
 * (see com.motorola.motoconnect.api.TransferManager).
 */
package com.zecter.api.parcelable;

import com.zecter.constants.TaskStatus;

public class ZumoTransferItem {
    private final ZumoFile mFile;
    private volatile TaskStatus mStatus = TaskStatus.QUEUED;

    public ZumoTransferItem(ZumoFile file) {
        mFile = file;
    }

    public ZumoFile getFile() {
        return mFile;
    }

    public TaskStatus getStatus() {
        return mStatus;
    }

    public void setStatus(TaskStatus status) {
        mStatus = status;
    }
}
