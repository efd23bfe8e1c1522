/*
 * Holds the one shared Tag Manager ContainerHolder and reads typed settings from its container,
 * falling back to hardcoded defaults. Each setting getter checks that the holder is set, that its
 * status succeeded and that its container is non-null before reading a key; otherwise it returns
 * its default, so callers get a value before any load has finished. The holder is written through
 * setContainerHolder. The config classes parse the JSON strings returned here. triggerRefresh asks
 * the holder to refresh once the interval stored in the container has passed.
 */
package com.teltator.utils.remoteconf;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.teltator.utils.AdUtils;
import com.teltator.utils.logging.Logger;

public class ConfContainerHolderSingleton {

    private static final String TAG = "ConfContainerHolderSingleton";

    /**
     * Set by the TagManagerInitializer callbacks. The non-default load always sets it, even when
     * failed, and after that the getters return defaults again. The bundled default load only
     * replaces a missing or failed holder.
     */
    private static ContainerHolder containerHolder;

    private ConfContainerHolderSingleton() { /* cannot be instantiated */ }

    /**
     * Null until setContainerHolder is first called; the holder may also be one whose load failed.
     */
    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    /**
     * Takes effect on the next getter call; the config classes re-parse only when the string they
     * get back differs from the one they cached.
     */
    public static void setContainerHolder(ContainerHolder containerHolder) {
        ConfContainerHolderSingleton.containerHolder = containerHolder;
    }


    /**
     * Does nothing without a successful holder and a container, so no refresh can be forced before
     * a load succeeds.
     */
    public static void triggerRefresh() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null) {
                final long lastRefreshTime = container.getLastRefreshTime();
                final long durationToRefresh = container.getLong("container_refresh_duration_ms");
                Logger.log(TAG, "do we need refresh:" + (System.currentTimeMillis() - lastRefreshTime) + ", interval:" + durationToRefresh);
                // Example: last refresh at 1,000, now 3,601,000, interval 3,600,000 gives an
                // elapsed 3,600,000, which is not less than the interval, so a refresh is
                // requested.
                if (System.currentTimeMillis() - lastRefreshTime  >= durationToRefresh) {
                    Logger.log(TAG, "refresh indeed!");
                    containerHolder.refresh();
                }
            }

        }
    }

    /**
     * True when no usable container exists, matching the default of 100 from
     * getNotificationEnablePercent.
     */
    public static boolean isNotificationEnabled() {
        boolean result = true;
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                // The long is cast to int, so values outside the int range wrap.
                final int value = (int) container.getLong("notification_manager_enable_rate");
                Logger.log(TAG, "isNotificationEnabled" + value);
                switch (value)
                {
                    // Only 0 and 100 give a fixed answer; every other value, including negatives
                    // and values above 100, is handed to AdUtils.isInPercent.
                    case 0:
                        result = false;
                        break;
                    case 100:
                        result = true;
                        break;
                    default:
                        // randomly enable notifications based on percent
                        result = AdUtils.isInPercent(value);
                        Logger.log(TAG, "isNotificationEnabled" + value + ", randomResult:" + result);
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the raw rate rather than the on/off decision made by isNotificationEnabled.
     */
    public static int getNotificationEnablePercent() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final int value = (int) container.getLong("notification_manager_enable_rate");
                Logger.log(TAG, "isNotificationEnabled" + value);
                return value;
            }
        }
        return 100;
    }

    public static boolean showPowerBoostOnScanning() {
        boolean result = true;
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final int value = (int) container.getLong("scanning_show_power_boost");
                Logger.log(TAG, "showPowerBoostOnScanning: " + value);
                // Any positive value enables it; 0 or a negative value disables it.
                result = value > 0;
            }
        }
        return result;
    }

    /**
     * Defaults to true when there is no holder, the load failed or the container is null.
     */
    public static boolean isChargeLockEnabled() {
        boolean result = true;
        Logger.log(TAG, "enable charge lock");
        if (null != containerHolder) {
            Logger.log(TAG, "enable charge lock");
            if (containerHolder.getStatus().isSuccess()) {
                final Container container = containerHolder.getContainer();
                if (container != null) {
                    final int value = (int) container.getLong("charge_lock_enable");
                    Logger.log(TAG, "enable charge lock:" + value);
                    // As in showPowerBoostOnScanning, any positive value enables it.
                    result = value > 0;
                }
            }
        }
        return result;
    }

    /**
     * Returns the container string unchecked; AutoBoostConfigure parses it and falls back to its
     * own defaults if parsing fails.
     */
    public static String getAutoBoostConfigure() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final String value = container.getString("auto_boost_configure");
                Logger.log(TAG, "getAutoBoostConfigure:" + value);
                return value;
            }
        }

        // default
        return "{\"e\":1, \"i\":1800000, \"rs\":70, \"mc\":50, \"mv\": -1, \"attr\":[\"non-organic\"], \"ms\":[]}";
    }

    /**
     * Parsed by AppIconConfigure, which caches it by comparing raw strings.
     */
    public static String getAppIconConfig() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final String value = container.getString("hide_app_icon_config");
                Logger.log(TAG, "getAppIconConfig----------->" + value);
                return value;
            }
        }

        // default
        return "{\"e\":1, \"mv\": -1, \"attr\":[\"non-organic\"], \"ms\":[]}";
    }

    /**
     * Parsed by FloatingWindowConfigure with the same caching as the other config classes.
     */
    public static String getFloatingWindowConfig() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final String value = container.getString("floating_window_config");
                Logger.log(TAG, "getFloatingWindowConfig----------->" + value);
                return value;
            }
        }

        // default
        return "{\"e\":1, \"mv\": -1, \"attr\":[\"non-organic\"], \"ms\":[]}";
    }

    /**
     * Parsed by ForceUpdateConfigure.
     */
    public static String getForceUpdateConfig() {
        if (null != containerHolder && containerHolder.getStatus().isSuccess())
        {
            final Container container = containerHolder.getContainer();
            if (container != null)
            {
                final String value = container.getString("force_update_config");
                Logger.log(TAG, "getForceUpdateConfig----------->" + value);
                return value;
            }
        }

        // default
        return "{\"enable\":1, \"packageName\": \"\", \"utm\":\"SC\"}";
    }
}
