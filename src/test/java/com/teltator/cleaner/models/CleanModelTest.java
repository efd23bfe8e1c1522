package com.teltator.cleaner.models;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.CleanJunkActivity;
import com.teltator.cleaner.app.adapters.viewholders.JunkTypeViewHolder;
import com.teltator.cleaner.app.adapters.viewholders.JunkViewHolder;
import com.teltator.cleaner.database.AppDatabase;
import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.utils.SizeFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The junk clean as the home screen's clean card opens it: the scan finds what lies on storage, each
 * under its category with its size, and the clean deletes only what stays checked and adds it to the
 * stored cleaned size.
 */
public class CleanModelTest extends AppTestCase {
    private Application app;
    private File cache;
    private File residual;
    private File apk;
    private ActivityController<CleanJunkActivity> controller;
    private CleanJunkActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        installApp("com.example.cached", null);

        File root = Environment.getExternalStorageDirectory();
        cache = write(new File(root, "Android/data/com.example.cached/cache/img.bin"), 1000);
        residual = write(new File(root, "Android/data/com.removed.app/files/data.bin"), 2000);
        apk = write(new File(root, "Download/old.apk"), 3000);

        Intent intent = new Intent(app, CleanJunkActivity.class);
        intent.putExtra("entry_point", "HomeEntry");
        controller = Robolectric.buildActivity(CleanJunkActivity.class, intent).setup();
        activity = controller.get();
        for (int i = 0; i < 500 && !CleanModel.getInstance().isScanFinished(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(CleanModel.getInstance().isScanFinished());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void scanFindsJunkByCategory() {
        CleanModel model = CleanModel.getInstance();
        assertJunk(model.getAppCacheJunk(), cache.getParentFile(), 1000);
        assertJunk(model.getResidualJunk(), residual.getParentFile().getParentFile(), 2000);
        assertJunk(model.getObsoleteApks(), apk, 3000);

        // The result list: cache, residual, ad, APK and memory groups, each with its count and size.
        assertGroup(0, R.string.cache_clean, 1, 1000);
        assertGroup(1, R.string.redisual_junk_files, 1, 2000);
        assertGroup(2, R.string.ad_junk, 0, 0);
        assertGroup(3, R.string.apk_clean, 1, 3000);
        assertEquals(buttonText(6000), ((TextView) activity.findViewById(R.id.do_junk_clean)).getText().toString());
    }

    @Test
    public void cleanDeletesOnlySelected() throws Exception {
        long stored = new AppDatabase(app).getCleanedSize();
        // Open the residual group and tap its one entry to uncheck it, as a user does.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        holderAt(list, 1).itemView.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        holderAt(list, 2).itemView.performClick();
        assertFalse(((JunkViewHolder) holderAt(list, 2)).checkbox.isChecked());
        TextView button = (TextView) activity.findViewById(R.id.do_junk_clean);
        assertEquals(buttonText(4000), button.getText().toString());

        button.performClick();
        waitForResult(stored);

        assertFalse(cache.exists());
        assertFalse(apk.exists());
        assertTrue(residual.exists());
        assertEquals(stored + 4000, new AppDatabase(app).getCleanedSize());
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertTrue(cards.getAdapter().getItemCount() > 1);
    }

    @Test
    @Config(qualifiers = "+h1200dp")
    public void checkboxesFollowEachOtherAfterAGroupAboveOpensOrCloses() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // on a screen tall enough to show both groups open, open the residual group, then the cache
        // group above it, which moves the residual rows down
        shownAt(list, 1).itemView.performClick();
        shownAt(list, 0).itemView.performClick();

        shownAt(list, 3).itemView.performClick();
        assertFalse(((JunkTypeViewHolder) shownAt(list, 2)).checkbox.isChecked());

        // close the cache group again and check the residual group: its entry is checked again
        shownAt(list, 0).itemView.performClick();
        ((JunkTypeViewHolder) shownAt(list, 1)).checkbox.performClick();
        assertTrue(((JunkViewHolder) shownAt(list, 2)).checkbox.isChecked());
    }

    @Test
    public void cleanEndingWhileTheScreenIsPausedStillShowsTheResult() throws Exception {
        long stored = new AppDatabase(app).getCleanedSize();
        activity.findViewById(R.id.do_junk_clean).performClick();
        // the user steps away while the clean runs
        controller.pause();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertFalse(cache.exists());
        controller.resume();
        waitForResult(stored);

        assertEquals(stored + 6000, new AppDatabase(app).getCleanedSize());
        RecyclerView cards = (RecyclerView) activity.findViewById(R.id.recycler_view);
        assertTrue(cards.getAdapter().getItemCount() > 1);
    }

    /**
     * The clean runs on its own threads and the broom sweeps at least 5 s; the result adds to the stored size.
     */
    private void waitForResult(long stored) throws InterruptedException {
        for (int i = 0; i < 400 && new AppDatabase(app).getCleanedSize() == stored; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    private void assertGroup(int position, int title, int count, long size) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        JunkTypeViewHolder group = (JunkTypeViewHolder) holderAt(list, position);
        assertEquals(app.getString(title), group.junkTypeName.getText().toString());
        assertEquals(app.getString(R.string.group_children_num, count), group.junkCount.getText().toString());
        assertEquals(SizeFormatter.format(size), group.totalSize.getText().toString());
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * The row at the position as laid out now, without scrolling, which would bind rows anew.
     */
    private static RecyclerView.ViewHolder shownAt(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return list.findViewHolderForAdapterPosition(position);
    }

    private String buttonText(long size) {
        String[] sizes = SizeFormatter.formatSize(size);
        return app.getString(R.string.common_btn_text, app.getString(R.string.clean_junk), sizes[0], sizes[1]);
    }

    private static void assertJunk(List<BaseJunkInfo> junks, File file, long size) {
        assertEquals(1, junks.size());
        assertEquals(file.getPath(), junks.get(0).getDetail());
        assertEquals(size, junks.get(0).getSize());
    }

    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }
}
