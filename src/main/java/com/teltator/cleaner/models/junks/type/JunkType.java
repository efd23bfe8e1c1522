package com.teltator.cleaner.models.junks.type;

/**
 * The junk categories a scan reports.
 */
public enum JunkType {
    AD_CACHE, TMP_LOG, APP_RESIDUAL, APP_CACHE, GALLERY_THUMB, OBSOLETE_APK, RAM_JUNK
}
