/*
 * Walks at most five screens. Each pass builds the activity from the current intent, runs the main
 * looper for eight simulated seconds, dumps the screen through show, and takes the next intent the
 * app started. When nothing was started but a visible close button exists, it clicks that button
 * to reach the next screen. The goto property is passed only to HomeMainActivity, as the
 * intent_goto extra.
 */
package com.teltator.cleaner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.awful.silence.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the phone does: the manifest's Application, then the launcher intent; follows each screen the app
 * opens, saves a screenshot of it under target/screenshots and prints the texts it shows. Run it with
 * {@code mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dgoto=Boost]}; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String go = System.getProperty("goto");
        // The loop stops at the first screen that starts nothing further, or after five screens,
        // so screens that keep starting one another cannot run forever.
        for (int screen = 0; intent != null && screen < 5; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (go != null && type.getSimpleName().equals("HomeMainActivity")) {
                intent.putExtra("intent_goto", go);
            }
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Runs tasks posted up to eight simulated seconds ahead, so delayed work has run, and
            // may have started the next screen, before the screen is read.
            ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
            show(activity, screen);
            // Read before any close click, so an activity the screen started by itself takes
            // precedence over closing a guide.
            intent = shadowOf(app).getNextStartedActivity();
            View close = activity.findViewById(R.id.close_btn);
            if (intent == null && close != null && close.isShown()) {
                // a guide the splash opened: close it, as a user does, and go on to the home screen
                close.performClick();
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
    }

    private static void show(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // A window that was never laid out has zero size and createBitmap would throw, so in that
        // case only the texts are printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screenshots");
            dir.mkdirs();
            // Names start with the screen index, so files sort in the order visited; for example,
            // screen 1 of HomeMainActivity gives 1-HomeMainActivity.png.
            File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot " + file);
        }
    }

    /**
     * Walks the view tree depth-first; a group that is not visible is skipped along with all its
     * children, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
