/*
 * Bundles an APK file with its formatted size and resolved app name.
 */
package com.teltator.cleaner.models.config;

import java.io.File;

public class ApkInfo {
    public File file;
    public String size;
    public String name;
}
