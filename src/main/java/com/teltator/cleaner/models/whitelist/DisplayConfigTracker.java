package com.teltator.cleaner.models.whitelist;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Keeps the last applied configuration and density so callers can tell when display-dependent
 * resources must be reloaded.
 */
class DisplayConfigTracker {

    final Configuration configuration = new Configuration();
    int densityDpi;

    /**
     * Returns true when the density or a masked configuration bit changed. The stored density is
     * updated only in that case.
     */
    boolean applyResources(Resources res) {
        boolean shouldRefresh = false;
        int bitmaskChanges = configuration.updateFrom(res.getConfiguration());
        // check if density dpi has changed
        if (this.densityDpi != res.getDisplayMetrics().densityDpi) {
            shouldRefresh = true;
        }
        // check if locale, screen layout or UI mode has changed
        if ((bitmaskChanges & 0x304) != 0x0) {
            shouldRefresh = true;
        }
        // apply refreshing
        if (shouldRefresh) {
            this.densityDpi = res.getDisplayMetrics().densityDpi;
        }
        return shouldRefresh;
    }
}
