/*
 * Copies the junk list and deletes the selected items on a named thread of its own. The start
 * event goes out first. Then one progress event follows each deleted item, giving a running total
 * against the total of all selected sizes. The done event comes last. cancel is checked before
 * each item.
 */
package com.teltator.cleaner.models.junks.tasks;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the files and folders of the selected junk on a thread of its own, posting start,
 * progress and done events on EventBus.
 */
public class JunkCleaner {
    private final List<BaseJunkInfo> junks;
    private final String name;
    private volatile boolean cancelled = false;

    public static class JunkCleanStartEvent {
    }

    public static class JunkCleanProgressEvent {
        public final long cleaned;
        public final long total;

        public JunkCleanProgressEvent(long cleaned, long total) {
            this.cleaned = cleaned;
            this.total = total;
        }
    }

    public static class JunkCleanDoneEvent {
    }

    public JunkCleaner(List<BaseJunkInfo> junks, String name) {
        this.junks = new ArrayList<>(junks);
        this.name = name;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                clean();
            }
        }, name).start();
    }

    /**
     * Stops before the next item; a cancelled clean posts no done event.
     */
    public void cancel() {
        cancelled = true;
    }

    private void clean() {
        EventBus.getDefault().post(new JunkCleanStartEvent());
        long total = 0;
        // The total is summed before any deletion, so every progress event has the same
        // denominator. Items of 30 and 70 MB give (30, 100) and then (100, 100).
        for (BaseJunkInfo junk : junks) {
            if (junk.isSelected()) {
                total += junk.getSize();
            }
        }
        long cleaned = 0;
        for (BaseJunkInfo junk : junks) {
            if (cancelled) {
                return;
            }
            if (!junk.isSelected()) {
                continue;
            }
            delete(new File(junk.getDetail()));
            // The item's size counts as cleaned whatever the delete calls returned.
            cleaned += junk.getSize();
            EventBus.getDefault().post(new JunkCleanProgressEvent(cleaned, total));
        }
        EventBus.getDefault().post(new JunkCleanDoneEvent());
    }

    private static void delete(File file) {
        // Children are deleted first because a folder must be empty before it can be deleted. A
        // plain file lists as null and is deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
