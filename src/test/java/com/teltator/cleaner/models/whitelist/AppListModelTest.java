package com.teltator.cleaner.models.whitelist;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppListModelTest extends AppTestCase {

    @Test
    public void listsInstalledAppsByNameSizeAndDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installApp("com.example.beta", "Beta", 3000, 200L);
        installApp("com.example.alpha", "Alpha", 1000, 300L);
        installApp("com.example.gamma", "Gamma", 2000, 100L);
        installSystemApp("com.example.system");

        final boolean[] sized = new boolean[1];
        AppListModel.AppListSession session = AppListModel.getInstance(app).createSession(new Callback() {
            @Override
            public void onAllSizesComputed() {
                sized[0] = true;
            }
        });
        session.start();
        for (int i = 0; i < 200 && !sized[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(sized[0]);

        assertEquals("[Alpha, Beta, Gamma]", labels(session.query(AppListModel.sortKeys, AppListModel.nameComparator)));
        assertEquals("[Beta, Gamma, Alpha]", labels(session.query(AppListModel.sortKeys, AppListModel.sizeComparator)));
        assertEquals("[Alpha, Beta, Gamma]", labels(session.query(AppListModel.sortKeys, AppListModel.dateComparator)));
        AppListModel.AppEntry beta = null;
        for (AppListModel.AppEntry entry : session.getEntries()) {
            if (entry.info.packageName.equals("com.example.beta")) {
                beta = entry;
            }
        }
        assertEquals(3000, beta.size);
        assertEquals("2.9KB", beta.sizeError.toString());
    }

    private static String labels(List<AppListModel.AppEntry> entries) {
        List<String> labels = new ArrayList<>();
        for (AppListModel.AppEntry entry : entries) {
            if (entry.info.packageName.startsWith("com.example.")) {
                labels.add(entry.label.toString());
            }
        }
        return labels.toString();
    }

    private static class Callback implements AppListModel.AppListCallback {
        public void onEntryLoadingChanged(boolean loading) {}
        public void onReadyForDisplay() {}
        public void onRebuildComplete(ArrayList<AppListModel.AppEntry> entries) {}
        public void onLoadingStarted() {}
        public void onPackageSizeChanged(String packageName) {}
        public void onAllSizesComputed() {}
        public void onLoadEntriesCompleted() {}
    }
}
