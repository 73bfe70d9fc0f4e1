/*
 * Stand-in for the MotoConnect client API's video access (com.motorola.motoconnect.api.Videos): the
 * video object of a remote video file, for the video player app.
 */
package com.motorola.motoconnect.api;

import com.zecter.api.parcelable.ZumoFile;
import com.zecter.api.parcelable.ZumoVideo;

public class Videos {
    /** Null when no remote file has this id. */
    public ZumoVideo getVideoById(String serverId, long fileId) throws MCException {
        String path = ZumoFile.getPathById(fileId);
        return path == null ? null : new ZumoVideo(serverId, fileId, path);
    }
}
