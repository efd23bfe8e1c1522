package com.teltator.cleaner.models;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.teltator.cleaner.models.junks.type.BaseJunkInfo;
import com.teltator.cleaner.models.memory.MemoryScanner;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The junk scan finds what lies on storage, each under its category with its size, and the clean
 * deletes only what stays selected.
 */
public class CleanModelTest extends AppTestCase {
    private File cache;
    private File residual;
    private File apk;
    private boolean cleaned;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cached";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.cached";
        shadowOf(app.getPackageManager()).installPackage(info);

        File root = Environment.getExternalStorageDirectory();
        cache = write(new File(root, "Android/data/com.example.cached/cache/img.bin"), 1000);
        residual = write(new File(root, "Android/data/com.removed.app/files/data.bin"), 2000);
        apk = write(new File(root, "Download/old.apk"), 3000);

        MemoryScanner.INSTANCE.init(app);
        CleanModel.getInstance().startScan(app);
        for (int i = 0; i < 500 && !CleanModel.getInstance().isScanFinished(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(CleanModel.getInstance().isScanFinished());
    }

    @Test
    public void scanFindsJunkByCategory() {
        CleanModel model = CleanModel.getInstance();
        assertJunk(model.getAppCacheJunk(), cache.getParentFile(), 1000);
        assertJunk(model.getResidualJunk(), residual.getParentFile().getParentFile(), 2000);
        assertJunk(model.getObsoleteApks(), apk, 3000);
    }

    @Test
    public void cleanDeletesOnlySelected() throws Exception {
        CleanModel.getInstance().getResidualJunk().get(0).setSelected(false);
        EventBus.getDefault().register(this);
        CleanModel.getInstance().startClean();
        for (int i = 0; i < 500 && !cleaned; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        EventBus.getDefault().unregister(this);

        assertTrue(cleaned);
        assertFalse(cache.exists());
        assertFalse(apk.exists());
        assertTrue(residual.exists());
    }

    @Subscribe
    public void onEvent(CleanModel.CleanCompleteEvent event) {
        cleaned = true;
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
