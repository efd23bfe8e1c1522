package com.teltator.cleaner.models;

import com.teltator.cleaner.models.memory.RunningAppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the apps listed by a boost scan, with their selection, to the boost result screen.
 */
public class BoostHistory {
    private static BoostHistory instance;

    private final List<RunningAppInfo> entries = new ArrayList<>();

    public static synchronized BoostHistory getInstance() {
        if (instance == null) {
            instance = new BoostHistory();
        }
        return instance;
    }

    public synchronized void saveApps(ArrayList<RunningAppInfo> apps) {
        entries.clear();
        entries.addAll(apps);
    }

    public synchronized List<RunningAppInfo> getEntries() {
        return new ArrayList<>(entries);
    }
}
