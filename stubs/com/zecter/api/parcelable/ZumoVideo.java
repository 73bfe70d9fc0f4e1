/*
 * Stand-in for the MotoConnect (ZumoCast) client API's video object, handed to the video player
 * app. Here it names the video file of this machine it stands for.
 */
package com.zecter.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ZumoVideo implements Parcelable {
    private final String mServerId;
    private final long mFileId;
    private final String mPath;

    public ZumoVideo(String serverId, long fileId, String path) {
        mServerId = serverId;
        mFileId = fileId;
        mPath = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mServerId);
        out.writeLong(mFileId);
        out.writeString(mPath);
    }

    public static final Parcelable.Creator<ZumoVideo> CREATOR = new Parcelable.Creator<ZumoVideo>() {
        public ZumoVideo createFromParcel(Parcel in) {
            return new ZumoVideo(in.readString(), in.readLong(), in.readString());
        }

        public ZumoVideo[] newArray(int size) {
            return new ZumoVideo[size];
        }
    };
}
