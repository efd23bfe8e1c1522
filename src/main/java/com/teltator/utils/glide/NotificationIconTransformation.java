package com.teltator.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

/**
 * Glide decoder from an app's ApplicationInfo to its launcher icon, for the notification list.
 */
public class NotificationIconTransformation implements ResourceDecoder<ApplicationInfo, Drawable> {

    private final PackageManager packageManager;

    public NotificationIconTransformation(Context context) {
        packageManager = context.getApplicationContext().getPackageManager();
    }

    @Override
    public Resource<Drawable> decode(ApplicationInfo source, int width, int height) {
        final Drawable icon = packageManager.getApplicationIcon(source);
        return new Resource<Drawable>() {
            @Override
            public Drawable get() {
                return icon;
            }

            @Override
            public int getSize() {
                // Icons come from the package manager's own cache; count each as one unit.
                return 1;
            }

            @Override
            public void recycle() {
            }
        };
    }

    @Override
    public String getId() {
        return "NotificationIconTransformation";
    }
}
