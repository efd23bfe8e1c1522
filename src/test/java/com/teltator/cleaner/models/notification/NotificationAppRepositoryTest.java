/*
 * Saves a launcher list through one repository and flags one app as whitelisted, then reads
 * everything back through a second repository, so the assertions see stored data and not the first
 * instance's state. The expected list drops this app, Settings and the duplicate Zeta entry. It
 * places the whitelisted apps first, in no fixed order, and the rest by name.
 */
package com.teltator.cleaner.models.notification;

import com.teltator.cleaner.AppTestCase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NotificationAppRepositoryTest extends AppTestCase {

    @Test
    public void storedAppsAndWhitelistFlagsAreReadBackByANewRepository() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> launchers = new ArrayList<>();
        launchers.add(install(app, "com.android.mms", "Messaging"));   // in notification_white_list
        launchers.add(install(app, "com.example.zeta", "Zeta"));
        launchers.add(install(app, "com.example.beta", "Beta"));
        launchers.add(install(app, "com.example.alpha", "Alpha"));
        launchers.add(install(app, "com.example.zeta", "Zeta"));       // second activity, same app
        launchers.add(install(app, "com.android.settings", "Settings")); // never listed
        launchers.add(resolve(app.getPackageName()));                    // this app, never listed

        NotificationAppRepository repository = new NotificationAppRepository(app);
        repository.saveInstalledApps(launchers);
        repository.updateWhite("com.example.alpha", true);

        NotificationAppRepository reopened = new NotificationAppRepository(app);
        List<SCNotificationAppInfo> apps = reopened.loadAppInfos();
        // Messaging, Zeta, Beta and Alpha remain; Zeta's two launcher entries count once.
        assertEquals(4, apps.size());
        // The two whitelisted apps are compared as a set, since their order between themselves is
        // not checked.
        assertEquals(new HashSet<>(Arrays.asList("com.android.mms", "com.example.alpha")),
                new HashSet<>(Arrays.asList(apps.get(0).getPackageName(), apps.get(1).getPackageName())));
        assertTrue(apps.get(0).isWhite() && apps.get(1).isWhite());
        // The remaining apps follow by name, Beta before Zeta.
        assertEquals("Beta", apps.get(2).getAppName());
        assertEquals("Zeta", apps.get(3).getAppName());
        assertFalse(apps.get(3).isWhite());

        assertTrue(reopened.isWhite("com.example.alpha"));
        assertTrue(reopened.isWhite("com.android.mms"));
        // Zeta was never flagged and Settings is not stored, so both read false.
        assertFalse(reopened.isWhite("com.example.zeta"));
        assertFalse(reopened.isWhite("com.android.settings"));
    }

    private static ResolveInfo install(Application app, String packageName, String label) {
        // Installs the package, then returns a launcher entry that holds only its package name.
        installApp(packageName, label);
        return resolve(packageName);
    }

    /**
     * Builds an entry without installing anything; it is used for this app's own package.
     */
    private static ResolveInfo resolve(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return info;
    }
}
