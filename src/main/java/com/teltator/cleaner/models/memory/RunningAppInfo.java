/*
 * Wraps a running app as RAM_JUNK. memorySize is in KB while the base size is in bytes, so 25000
 * KB reports 25600000 from getSize. appName, memorySize and appInfo are parceled after the base
 * fields. The icon drawable is not parceled, so a restored copy loads its icon through
 * BaseJunkInfo.
 */
package com.teltator.cleaner.models.memory;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.widget.ImageView;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

/**
 * One running app with the memory its processes use; as junk it is RAM_JUNK sized in bytes.
 */
public class RunningAppInfo extends BaseJunkInfo {
    public String appName;
    /**
     * Memory in KB.
     */
    public long memorySize;
    public Drawable icon;
    private ApplicationInfo appInfo;

    public RunningAppInfo(ApplicationInfo appInfo, String appName, long memorySize) {
        // The path is null, so the base loadIcon skips its APK step and shows the package icon or
        // the default.
        super(JunkType.RAM_JUNK, appName, appInfo.packageName, null, memorySize * 1024);
        this.appInfo = appInfo;
        this.appName = appName;
        this.memorySize = memorySize;
    }

    protected RunningAppInfo(Parcel in) {
        // super(in) consumes the base fields first; the reads below must follow the order
        // writeToParcel uses after its super call.
        super(in);
        appName = in.readString();
        memorySize = in.readLong();
        appInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    @Override
    public String getName() {
        return appName;
    }

    @Override
    public long getSize() {
        // Recomputed from memorySize, so a later change to memorySize shows here while the base
        // size keeps its constructed value.
        return memorySize * 1024;
    }

    @Override
    public void loadIcon(ImageView imageView) {
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            super.loadIcon(imageView);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(appName);
        dest.writeLong(memorySize);
        dest.writeParcelable(appInfo, flags);
    }

    public static final Creator<RunningAppInfo> CREATOR = new Creator<RunningAppInfo>() {
        @Override
        public RunningAppInfo createFromParcel(Parcel in) {
            return new RunningAppInfo(in);
        }

        @Override
        public RunningAppInfo[] newArray(int size) {
            return new RunningAppInfo[size];
        }
    };
}
