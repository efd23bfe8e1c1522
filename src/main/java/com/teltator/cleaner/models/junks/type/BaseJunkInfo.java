/*
 * Holds one scanned junk item and flattens it into a Parcel so it can be passed between
 * components. The protected Parcel constructor rebuilds a copy by reading the fields in exactly
 * the order writeToParcel writes them. loadIcon finds a picture for the item through the
 * PackageManager, trying three sources in turn.
 */
package com.teltator.cleaner.models.junks.type;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

/**
 * One junk item found by a scan: its category, the file or folder it is, its size and whether the
 * user keeps it selected for cleaning.
 */
public class BaseJunkInfo implements JunkInfo, Parcelable {
    /**
     * The one selection flag; junk starts selected.
     */
    public boolean selected = true;
    /**
     * The app the junk belongs to, or null.
     */
    public String packageName;
    protected JunkType type;
    protected String name;
    protected String path;
    protected long size;

    public BaseJunkInfo(JunkType type, String name, String packageName, String path, long size) {
        this.type = type;
        this.name = name;
        this.packageName = packageName;
        this.path = path;
        this.size = size;
    }

    protected BaseJunkInfo(Parcel in) {
        // The category is stored as its enum ordinal, so a parcel decoded against a different
        // JunkType constant order yields the wrong category. An ordinal outside the array throws
        // ArrayIndexOutOfBoundsException.
        type = JunkType.values()[in.readInt()];
        name = in.readString();
        packageName = in.readString();
        path = in.readString();
        size = in.readLong();
        // The flag travels as an int, 1 when selected and 0 otherwise, matching the last write in
        // writeToParcel.
        selected = in.readInt() != 0;
    }

    public JunkType getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size;
    }

    /**
     * The path of the file or folder.
     */
    public String getDetail() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Shows the owning app's icon, an APK's own icon, or the default icon.
     */
    public void loadIcon(ImageView imageView) {
        PackageManager pm = imageView.getContext().getPackageManager();
        Drawable icon = null;
        if (packageName != null) {
            // A package that is not installed throws NameNotFoundException. The exception is
            // swallowed so the APK and default fallbacks below still run.
            try {
                icon = pm.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        // This step is reached only when the package lookup gave no icon; it parses an APK file
        // that need not be installed.
        if (icon == null && path != null && path.endsWith(".apk")) {
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                // Pointing both source dirs at the archive gives the parsed ApplicationInfo a
                // location to load its icon resources from.
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                icon = info.applicationInfo.loadIcon(pm);
            }
        }
        if (icon == null) {
            icon = pm.getDefaultActivityIcon();
        }
        imageView.setImageDrawable(icon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes must stay in the same order the Parcel constructor reads them; a subclass appends
        // its own fields after these.
        dest.writeInt(type.ordinal());
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(selected ? 1 : 0);
    }

    public static final Creator<BaseJunkInfo> CREATOR = new Creator<BaseJunkInfo>() {
        @Override
        public BaseJunkInfo createFromParcel(Parcel in) {
            return new BaseJunkInfo(in);
        }

        @Override
        public BaseJunkInfo[] newArray(int size) {
            return new BaseJunkInfo[size];
        }
    };
}
