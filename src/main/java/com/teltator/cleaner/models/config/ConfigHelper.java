/*
 * Has one static loader per config type. Each reads the same five settings under its own key
 * prefix (main_enable, main_percent, frequency, interval, condition) and writes them straight into
 * the object's public fields. The shown checks call their loader at the start of each run, so
 * every decision uses the latest values. The holder is fetched from ConfContainerHolderSingleton
 * on every call and kept in a static field that every loader overwrites.
 */
package com.teltator.cleaner.models.config;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.teltator.utils.logging.Logger;
import com.teltator.utils.remoteconf.ConfContainerHolderSingleton;

/**
 * Copies remote values into a config object. Values are applied only when a holder exists,
 * getStatus().isSuccess() is true and a container is present. Otherwise the object keeps its previous or
 * default values.
 */
public class ConfigHelper {

    /**
     * Holds the last holder fetched; the loaders reassign it each time and read it only within the
     * same call.
     */
    private static ContainerHolder containerHolder;

    /**
     * Reads the "phone_boost_" keys.
     */
    public static void loadPhoneBoostConfig(PhoneBoostConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("phone_boost_main_enable");
                    // Remote numbers come back as long and are cast to int; values outside the int
                    // range wrap, for example 3000000000 becomes -1294967296.
                    config.mainPercent = (int) container.getLong("phone_boost_main_percent");
                    config.frequency = (int) container.getLong("phone_boost_frequency");
                    // interval is a long, so the int cast limits it to 2147483647 ms, about 24.8
                    // days, before it widens back.
                    config.interval = (int) container.getLong("phone_boost_interval");
                    config.condition = (int) container.getLong("phone_boost_condition");
                    Logger.log("ConfigHelper", "getPhoneBoostConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getPhoneBoostConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getPhoneBoostConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getPhoneBoostConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getPhoneBoostConfig condition = " + config.condition);
                }
            }
        }
    }

    /**
     * Reads the "junk_clean_" keys; it follows the same cast and gating rules as the other
     * loaders.
     */
    public static void loadJunkCleanConfig(JunkCleanConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("junk_clean_main_enable");
                    config.mainPercent = (int) container.getLong("junk_clean_main_percent");
                    config.frequency = (int) container.getLong("junk_clean_frequency");
                    config.interval = (int) container.getLong("junk_clean_interval");
                    config.condition = (int) container.getLong("junk_clean_condition");
                    Logger.log("ConfigHelper", "getJunkCleanConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getJunkCleanConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getJunkCleanConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getJunkCleanConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getJunkCleanConfig condition = " + config.condition);
                }
            }
        }
    }

    /**
     * Reads the "app_uninstall_" keys. AppUninstallConfig.checkStatus calls this first, so new
     * values take effect in the same check.
     */
    public static void loadAppUninstallConfig(AppUninstallConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("app_uninstall_main_enable");
                    config.mainPercent = (int) container.getLong("app_uninstall_main_percent");
                    config.frequency = (int) container.getLong("app_uninstall_frequency");
                    // This becomes the minimum gap AppUninstallConfig waits between dialogs.
                    config.interval = (int) container.getLong("app_uninstall_interval");
                    config.condition = (int) container.getLong("app_uninstall_condition");
                    Logger.log("ConfigHelper", "getAppUninstallConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getAppUninstallConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getAppUninstallConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getAppUninstallConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getAppUninstallConfig condition = " + config.condition);
                }
            }
        }
    }

    /**
     * Reads the "app_install_" keys. AppInstallConfig.checkStatus calls this before its gates, so
     * remote values apply to the current install event.
     */
    public static void loadAppInstallConfig(AppInstallConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("app_install_main_enable");
                    // Passed to AdUtils.isInPercent by the install check; the default of 100 is
                    // kept when nothing is loaded.
                    config.mainPercent = (int) container.getLong("app_install_main_percent");
                    // This is the daily cap compared with "key_app_install_count", for example 3
                    // allows three dialogs per 24-hour window.
                    config.frequency = (int) container.getLong("app_install_frequency");
                    config.interval = (int) container.getLong("app_install_interval");
                    config.condition = (int) container.getLong("app_install_condition");
                    Logger.log("ConfigHelper", "getAppInstallConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getAppInstallConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getAppInstallConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getAppInstallConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getAppInstallConfig condition = " + config.condition);
                }
            }
        }
    }

    /**
     * Reads the "cpu_cooler_" keys into a CpuCoolerConfig.
     */
    public static void loadCpuCoolerConfig(CpuCoolerConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("cpu_cooler_main_enable");
                    config.mainPercent = (int) container.getLong("cpu_cooler_main_percent");
                    config.frequency = (int) container.getLong("cpu_cooler_frequency");
                    config.interval = (int) container.getLong("cpu_cooler_interval");
                    config.condition = (int) container.getLong("cpu_cooler_condition");
                    Logger.log("ConfigHelper", "getCpuCoolerConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig condition = " + config.condition);
                }
            }
        }
    }

    /**
     * Reads the "auto_restart_" keys. It is called from restartTask on the shared work thread, so
     * it runs there rather than on the caller's thread.
     */
    public static void loadAutoRestartConfig(AutoRestartConfig config) {
        containerHolder = ConfContainerHolderSingleton.getContainerHolder();
        if (containerHolder != null) {
            if (containerHolder.getStatus().isSuccess()) {
                Container container = containerHolder.getContainer();
                if (container != null) {
                    config.mainSwitch = container.getBoolean("auto_restart_main_enable");
                    config.mainPercent = (int) container.getLong("auto_restart_main_percent");
                    config.frequency = (int) container.getLong("auto_restart_frequency");
                    // For the auto-restart check this value is both the gap between notices and
                    // the delay before the next alarm after a scan.
                    config.interval = (int) container.getLong("auto_restart_interval");
                    // This is the threshold that the auto-start app count must exceed, for example
                    // 90 needs at least 91 apps.
                    config.condition = (int) container.getLong("auto_restart_condition");
                    Logger.log("ConfigHelper", "getCpuCoolerConfig mainSwitch = " + config.mainSwitch);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig mainPercent = " + config.mainPercent);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig frequency = " + config.frequency);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig interval = " + config.interval);
                    Logger.log("ConfigHelper", "getCpuCoolerConfig condition = " + config.condition);
                }
            }
        }
    }
}
