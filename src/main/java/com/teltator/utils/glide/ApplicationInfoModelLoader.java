package com.teltator.utils.glide;

import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

/**
 * Glide model loader for an app's icon: the ApplicationInfo model is handed on as the data, and
 * NotificationIconTransformation turns it into the icon. Loads are keyed by package name.
 */
public class ApplicationInfoModelLoader implements ModelLoader<ApplicationInfo, ApplicationInfo> {

    @Override
    public DataFetcher<ApplicationInfo> getResourceFetcher(final ApplicationInfo model, int width, int height) {
        return new DataFetcher<ApplicationInfo>() {
            @Override
            public ApplicationInfo loadData(Priority priority) {
                return model;
            }

            @Override
            public void cleanup() {
            }

            @Override
            public String getId() {
                return model.packageName;
            }

            @Override
            public void cancel() {
            }
        };
    }
}
