/*
 * Walks shared storage once and sorts what it finds into two junk types: whole ad cache folders,
 * and single temporary or log files. visit reports any match and returns whether the walk should
 * go deeper into that entry. Both types are finished only after the whole walk ends.
 */
package com.teltator.cleaner.models.junks.tasks;

import android.content.Context;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

import java.io.File;

/**
 * Finds ad cache folders and temporary and log files on shared storage.
 */
public class AdCacheScanner extends JunkScanner {
    private static final String[] AD_FOLDERS = {"adcache", "ad_cache", "ads_cache", "adscache"};
    private static final String[] TMP_SUFFIXES = {".tmp", ".temp", ".log"};

    public AdCacheScanner(JunkScanListener listener, Context context, String name) {
        super(listener, context, name);
    }

    @Override
    protected void scan() {
        walkStorage();
        finish(JunkType.AD_CACHE);
        finish(JunkType.TMP_LOG);
    }

    @Override
    protected boolean visit(File file) {
        String name = file.getName().toLowerCase();
        if (file.isDirectory()) {
            // Case and a single leading dot are ignored, so a folder named .AdCache matches
            // adcache.
            String bare = name.startsWith(".") ? name.substring(1) : name;
            for (String folder : AD_FOLDERS) {
                if (bare.equals(folder)) {
                    long size = sizeOf(file);
                    if (size > 0) {
                        report(new BaseJunkInfo(JunkType.AD_CACHE, file.getName(), null, file.getPath(), size));
                    }
                    // The matched folder is reported as one item and not entered, so its files are
                    // not reported again as temporary files.
                    return false;
                }
            }
            return true;
        }
        for (String suffix : TMP_SUFFIXES) {
            if (name.endsWith(suffix) && file.length() > 0) {
                report(new BaseJunkInfo(JunkType.TMP_LOG, file.getName(), null, file.getPath(), file.length()));
                break;
            }
        }
        return false;
    }
}
