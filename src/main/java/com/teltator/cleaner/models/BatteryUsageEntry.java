package com.teltator.cleaner.models;

import android.graphics.drawable.Drawable;

/**
 * One app's share of the recent battery use, in percent of all apps; the natural order puts the
 * largest share first.
 */
public class BatteryUsageEntry implements Comparable<BatteryUsageEntry> {

    /**
     * Set for apps the saver must not stop (this app and system apps).
     */
    public boolean ignored;

    private final String packageName;
    private final String name;
    private final Drawable icon;
    private final double percent;

    public BatteryUsageEntry(String packageName, String name, Drawable icon, double percent) {
        this.packageName = packageName;
        this.name = name;
        this.icon = icon;
        this.percent = percent;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public double getPercent() {
        return percent;
    }

    @Override
    public int compareTo(BatteryUsageEntry other) {
        return Double.compare(other.percent, percent);
    }
}
