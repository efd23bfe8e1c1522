package com.teltator.utils.remoteconf;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.teltator.utils.bus.ConfUpdatedEvent;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * Manages GTM initialization and configuration retrieval.
 */
public class TagManagerInitializer {

    private static final String TAG = "TagManagerInitializer";
    private static final String PREFS_NAME = "gtmConf";
    private static final String KEY_NON_DEFAULT_SUCCEED = "non_default_succeed";

    /**
     * Initializes Google Tag Manager and asynchronously loads the container
     * with the given containerId.
     *
     * @param context        context.
     * @param containerId    The ID of the container to load.  Must be a valid Google Tag Manager
     *                       container ID.
     * @param defaultResource The resource ID of the default container.
     */
    public static void init(Context context, String containerId, int defaultResource) {
        // Get the Tag Manager instance for the context.
        final TagManager tagManager = TagManager.getInstance(context);

        // The flag turns true only after a non-default load succeeds. Until then every launch
        // loads the bundled default as well, not just the first one.
        final boolean firstTimeLaunch = !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_NON_DEFAULT_SUCCEED, false);
        // if app opened first time, we load from default configure first, to make sure that
        // we can get the configures
        if (firstTimeLaunch)
        {
            // This runs alongside the non-default load below, and both callbacks set the singleton
            // holder. If this one arrives second, it replaces the non-default holder only when
            // that one failed.
            tagManager.loadContainerDefaultOnly(containerId, defaultResource).setResultCallback(new ResultCallback<ContainerHolder>() {
                @Override
                public void onResult(ContainerHolder containerHolder) {
                    Logger.log(TAG, "load default >>>>>> onResult");
                    ContainerHolder current = ConfContainerHolderSingleton.getContainerHolder();
                    if (current == null || !current.getStatus().isSuccess()) {
                        ConfContainerHolderSingleton.setContainerHolder(containerHolder);
                    }
                    if (!containerHolder.getStatus().isSuccess()) {
                        Logger.log(TAG, "load default >>>>>> failure loading container");
                        return;
                    }
                    containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                        @Override
                        public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
                            // Notify subscribers that a new container version is available.
                            Logger.log(TAG, "load default >>>>>> onContainerAvailable version:" + containerVersion);
                            if (containerHolder.getContainer() != null)
                            {
                                EventBus.getDefault().post(new ConfUpdatedEvent());
                            }
                        }
                    });
                }
            });
        }

        // Prefer non-default configure.
        tagManager.loadContainerPreferNonDefault(containerId, defaultResource).setResultCallback(
                new ResultCallback<ContainerHolder>() {
                    @Override
                    public void onResult(ContainerHolder containerHolder) {
                        Logger.log(TAG, "load prefer non default >>>>>> onResult");
                        // The holder is stored even when the load failed, so the getters see the
                        // failed status and return their defaults.
                        ConfContainerHolderSingleton.setContainerHolder(containerHolder);
                        if (!containerHolder.getStatus().isSuccess()) {
                            Logger.log(TAG, "load prefer non default >>>>>> failure loading container");
                        } else {
                            try {
                                // mark the non default loading has succeed
                                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_NON_DEFAULT_SUCCEED, true).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Posts ConfUpdatedEvent only when the new holder has a container.
                            // Subscribers pick up new values through the getCurrentConfigure
                            // methods, which re-parse on a changed string.
                            containerHolder.setContainerAvailableListener(new ContainerHolder.ContainerAvailableListener() {
                                @Override
                                public void onContainerAvailable(ContainerHolder containerHolder, String containerVersion) {
                                    // Notify subscribers that a new container version is available.
                                    Logger.log(TAG, "load prefer non default >>>>>> onContainerAvailable version:" + containerVersion);
                                    if (containerHolder.getContainer() != null) {
                                        EventBus.getDefault().post(new ConfUpdatedEvent());
                                    }
                                }
                            });
                        }
                    }
                });


    }
}
