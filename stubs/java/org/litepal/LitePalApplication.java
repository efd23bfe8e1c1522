// Stands in for org.litepal.LitePalApplication of LitePal 1.x (not served): an Application that
// keeps itself as the context the store and the app reach statically.
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Application base class that remembers the application context for static use.
 */
public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication is not the application class");
        }
        return sContext;
    }
}
