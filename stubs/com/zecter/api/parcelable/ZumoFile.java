/*
 * Stand-in for the MotoConnect (ZumoCast) client API's remote file node. Here a node is a file or
 * folder of this machine under the folder that stands for the remote computers (see
 * com.motorola.motoconnect.api.Files); its server id is the computer's folder name, and its file id
 * is unique in the process for its path.
 */
package com.zecter.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.zecter.constants.FileCategory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ZumoFile implements Parcelable {
    private static final Map<String, Long> sIds = new HashMap<String, Long>();
    private static final Map<Long, String> sPaths = new HashMap<Long, String>();

    private final String mServerId;
    private final long mFileId;
    private final String mPath;
    private final String mFileName;
    private final long mFileSize;
    private final long mLastModified;
    private final boolean mIsDirectory;
    private final FileCategory mCategory;

    public ZumoFile(String serverId, File file) {
        mServerId = serverId;
        mPath = file.getPath();
        mFileId = getId(mPath);
        mFileName = file.getName();
        mIsDirectory = file.isDirectory();
        mFileSize = mIsDirectory ? 0 : file.length();
        mLastModified = file.lastModified();
        mCategory = mIsDirectory ? null : categoryOf(mFileName);
    }

    private ZumoFile(Parcel in) {
        mServerId = in.readString();
        mFileId = in.readLong();
        mPath = in.readString();
        mFileName = in.readString();
        mFileSize = in.readLong();
        mLastModified = in.readLong();
        mIsDirectory = in.readInt() != 0;
        String category = in.readString();
        mCategory = category == null ? null : FileCategory.valueOf(category);
    }

    private static synchronized long getId(String path) {
        Long id = sIds.get(path);
        if (id == null) {
            id = Long.valueOf(sIds.size() + 1);
            sIds.put(path, id);
            sPaths.put(id, path);
        }
        return id;
    }

    /** Path of the node with this file id, or null when no node has it. */
    public static synchronized String getPathById(long fileId) {
        return sPaths.get(fileId);
    }

    private static FileCategory categoryOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase());
        if (type == null) {
            return null;
        } else if (type.startsWith("video/")) {
            return FileCategory.Video;
        } else if (type.startsWith("audio/")) {
            return FileCategory.Music;
        } else if (type.startsWith("image/")) {
            return FileCategory.Photo;
        }
        return null;
    }

    public String getServerId() {
        return mServerId;
    }

    public long getFileId() {
        return mFileId;
    }

    /** Path of this node on this machine. */
    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public FileCategory getCategory() {
        return mCategory;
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
        out.writeString(mFileName);
        out.writeLong(mFileSize);
        out.writeLong(mLastModified);
        out.writeInt(mIsDirectory ? 1 : 0);
        out.writeString(mCategory == null ? null : mCategory.name());
    }

    public static final Parcelable.Creator<ZumoFile> CREATOR = new Parcelable.Creator<ZumoFile>() {
        public ZumoFile createFromParcel(Parcel in) {
            return new ZumoFile(in);
        }

        public ZumoFile[] newArray(int size) {
            return new ZumoFile[size];
        }
    };
}
