package com.teltator.cleaner.models.junks.tasks;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.junks.type.JunkType;

/**
 * Receives what the junk scanners find, from their own threads.
 */
public interface JunkScanListener {
    void onScanIdle();

    void onJunkFound(BaseJunkInfo junk);

    void onScanFinished(JunkType type);
}
