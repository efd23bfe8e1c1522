/*
 * Keeps a LitePal-backed store of SCNotificationAppInfo rows, one per package taken from a list of
 * ResolveInfo, each flagged white or not. saveInstalledApps builds rows from the given list: a
 * package starts white when it is named in the notification_white_list string array, three
 * packages are skipped, and duplicates are dropped before saving. loadAppInfos reads every row
 * back with white rows first. updateWhite changes the stored flag and isWhite reads it, while
 * isInWhiteList consults only the resource list loaded in the constructor.
 */
package com.teltator.cleaner.models.notification;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.awful.silence.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class NotificationAppRepository {

    /**
     * Filled once from the resource array in the constructor and never changed later, so it holds
     * the default white list, not the user's stored choices.
     */
    List<String> whiteList = new ArrayList<>();
    private Context context;
    private PackageManager packageManager;

    public NotificationAppRepository(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        String[] whiteList = context.getResources().getStringArray(R.array.notification_white_list);
        Collections.addAll(this.whiteList, whiteList);
    }


    /**
     * Updates every row whose packageName matches; when no row matches, nothing changes and no row
     * is created.
     */
    public void updateWhite(String packageName, boolean isWhite) {
        ContentValues values = new ContentValues();
        values.put("isWhite", isWhite);
        DataSupport.updateAll(SCNotificationAppInfo.class, values, "packageName = ?", packageName);
    }

    /**
     * Sorts the rows returned by findAll with appComparator. For example, white "Zed" with
     * non-white "Beta" and "Alpha" comes back as Zed, Alpha, Beta.
     */
    public List<SCNotificationAppInfo> loadAppInfos() {
        List<SCNotificationAppInfo> result = DataSupport.findAll(SCNotificationAppInfo.class);
        Collections.sort(result, appComparator);
        return result;
    }

    /**
     * Synchronized on the repository, so it and deleteApps do not interleave on the same instance.
     * If getApplicationInfo throws NameNotFoundException for any package, the method exits before
     * saveAll and nothing from the batch is stored.
     */
    public synchronized void saveInstalledApps(List<ResolveInfo> installed) throws PackageManager.NameNotFoundException {
        List<SCNotificationAppInfo> installedApps = new ArrayList<>();
        for (ResolveInfo pkgAppsInfo : installed) {
            boolean isWhiteApp = isInWhiteList(pkgAppsInfo.activityInfo.packageName);
            SCNotificationAppInfo app = new SCNotificationAppInfo(pkgAppsInfo.activityInfo.packageName, isWhiteApp);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
            String appName = packageManager.getApplicationLabel(applicationInfo).toString();
            // Drops this app's own package and the two named packages from the batch; their label
            // lookup above has already run.
            if(app.getPackageName().equals(context.getPackageName())
                    || app.getPackageName().equals("com.android.settings")
                    || app.getPackageName().equals("com.google.android.googlequicksearchbox")) {
                continue;
            }
            if(isWhiteApp) {
                app.setIsWhite(true);
            } else {
                app.setIsWhite(false);
            }
            app.setAppName(appName);
            installedApps.add(app);
        }
        // Only duplicates within this batch are removed here; the result is handed to LitePal in a
        // single saveAll call.
        DataSupport.saveAll(dedupeByPackage(installedApps));
    }

    /**
     * Deletes by package name, so every stored row for each given package goes, whatever its other
     * fields.
     */
    public synchronized void deleteApps(List<SCNotificationAppInfo> uninstalled) {
        for(SCNotificationAppInfo app : uninstalled ) {
            DataSupport.deleteAll(SCNotificationAppInfo.class, "packageName = ?", app.getPackageName());
        }
    }

    public boolean isInWhiteList(String packageName) {
        return whiteList.contains(packageName);
    }

    /**
     * Orders white rows before non-white ones and sorts non-white rows by app name. Two white rows
     * compare as 0, and because Collections.sort is stable they keep their findAll order.
     */
    private Comparator appComparator = new Comparator() {

        @Override
        public int compare(Object lhs, Object rhs) {
            SCNotificationAppInfo pkg1 = (SCNotificationAppInfo) lhs;
            SCNotificationAppInfo pkg2 = (SCNotificationAppInfo) rhs;
            if (pkg1.isWhite() && !(pkg2.isWhite())) {
                return -1;
            } else if (!(pkg1.isWhite()) && (pkg2.isWhite())) {
                return 1;
            } else if (!(pkg1.isWhite()) && !(pkg2.isWhite())) {
                return pkg1.getAppName().compareTo(pkg2.getAppName());
            } else {
                return 0;
            }
        }
    };

    /**
     * Keeps the first entry seen for each package name. For example, [a, b, a'] yields a and b.
     * The output follows HashMap iteration order, not input order, which is fine because
     * loadAppInfos sorts after reading.
     */
    private List<SCNotificationAppInfo> dedupeByPackage(List<SCNotificationAppInfo> installed) {
        HashMap<String, SCNotificationAppInfo> map = new HashMap<String, SCNotificationAppInfo>();
        for(SCNotificationAppInfo app : installed) {
            if(!map.containsKey(app.getPackageName())) {
                map.put(app.getPackageName(), app);
            }
        }
        List<SCNotificationAppInfo> result = new ArrayList<SCNotificationAppInfo>();
        for(Map.Entry<String, SCNotificationAppInfo> entry : map.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * Reads the stored flag, not the resource list: true if any row for the package is white,
     * false when no row exists.
     */
    public boolean isWhite(String packageName) {
        List<SCNotificationAppInfo> appInfos = DataSupport.where("packageName = ?", packageName).find(SCNotificationAppInfo.class);
        for(SCNotificationAppInfo app : appInfos) {
            if(app.isWhite()) {
                return true;
            }
        }
        return false;
    }
}
