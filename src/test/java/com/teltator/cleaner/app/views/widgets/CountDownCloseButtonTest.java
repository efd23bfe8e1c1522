package com.teltator.cleaner.app.views.widgets;

import com.teltator.cleaner.AppTestCase;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The close button closes its screen through the countdown listener once the countdown has run,
 * as FastBoostActivity uses it.
 */
public class CountDownCloseButtonTest extends AppTestCase {

    @Test
    public void countDownFinishesTheScreen() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownCloseButton button = new CountDownCloseButton(activity);
        activity.setContentView(button);
        button.setOnCountDownListener(new CountDownCloseButton.OnCountDownListener() {
            @Override
            public void onCountDownFinished() {
                activity.finish();
            }
        });

        button.startCountDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(activity.isFinishing());
    }
}
