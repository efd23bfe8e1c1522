/*
 * Follows the charging lock screen through its stages as battery broadcasts change the level and
 * the plug. StayService is created before the screen is built, and each battery() call is made
 * before its result is awaited. tickUntil waits for the screen's periodic update to show the
 * expected texts, and assertStage then checks which stage indicators and labels are lit. The
 * activity and the service are both destroyed at the end.
 */
package com.teltator.cleaner.app.boost;

import com.teltator.cleaner.AppTestCase;
import android.app.Application;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.activities.ChargingLockActivity;
import com.teltator.cleaner.app.views.widgets.BlinkImageView;
import com.teltator.cleaner.services.StayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChargingLockFragmentTest extends AppTestCase {

    private ChargingLockActivity activity;

    @Test
    public void stageAndPercentFollowTheBatteryBroadcast() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Created first and destroyed last, so the service exists across every battery broadcast
        // the test sends.
        ServiceController<StayService> service = Robolectric.buildService(StayService.class).create();
        battery(app, 50, BatteryManager.BATTERY_PLUGGED_AC);
        ActivityController<ChargingLockActivity> controller = Robolectric.buildActivity(ChargingLockActivity.class).setup();
        activity = controller.get();

        // 50 % on AC: fast stage, full in 90 s per missing percent = 1 h 15 min.
        tickUntil("50%", "Full in 1h 15min");
        assertStage(R.id.speed_indicator, R.id.text_speed);

        battery(app, 85, BatteryManager.BATTERY_PLUGGED_AC);
        // At 85 % the 15 missing percent take 15 × 90 s = 1350 s = 22.5 min, shown as 22min, so
        // partial minutes are dropped; the stage moves to continuous.
        tickUntil("85%", "Full in 22min");
        assertStage(R.id.continuous_indicator, R.id.text_continuous);

        battery(app, 100, BatteryManager.BATTERY_PLUGGED_AC);
        tickUntil("100%", "Trickle charging 15min");
        assertStage(R.id.trickle_indicator, R.id.text_trickle);

        // A plug value of 0 means unplugged: the time line turns to standby and the trickle label
        // is no longer enabled.
        battery(app, 100, 0);
        tickUntil("100%", "Standby time ");
        assertFalse(((TextView) activity.findViewById(R.id.text_trickle)).isEnabled());

        controller.pause().stop().destroy();
        service.destroy();
    }

    private void assertStage(int indicatorId, int textId) {
        int[] indicators = {R.id.speed_indicator, R.id.continuous_indicator, R.id.trickle_indicator};
        int[] texts = {R.id.text_speed, R.id.text_continuous, R.id.text_trickle};
        // Stays true until the current stage has been checked; for the continuous stage, speed and
        // continuous must be activated and trickle must not.
        boolean reached = true;
        for (int i = 0; i < 3; i++) {
            boolean current = indicators[i] == indicatorId;
            BlinkImageView indicator = (BlinkImageView) activity.findViewById(indicators[i]);
            assertEquals(current, activity.findViewById(texts[i]).isEnabled());
            // Stages passed and the current one are lit, stages not reached are dimmed.
            assertEquals(reached, indicator.isActivated());
            // Only the current indicator's alpha is left free; passed stages must be above 0.5 and
            // stages not reached at or below it.
            assertEquals(reached, indicator.getAlpha() > 0.5f || current);
            if (current) {
                reached = false;
            }
        }
        assertTrue(activity.findViewById(textId).isEnabled());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the fragment's one-second tick run until the level and the time left show the given texts. */
    private void tickUntil(String percent, String timeInfo) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds (10 s), then asserts anyway, so a timeout fails
        // showing the texts actually displayed.
        for (int i = 0; i < 200 && !(percent.equals(text(R.id.battery_level))
                && text(R.id.battery_time_info).startsWith(timeInfo)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(percent, text(R.id.battery_level));
        assertTrue(text(R.id.battery_time_info), text(R.id.battery_time_info).startsWith(timeInfo));
        // The clock must read one or two hour digits and two minute digits; the date must be a
        // word, a line break, then two two-digit numbers joined by a slash.
        assertTrue(text(R.id.time).matches("\\d{1,2}:\\d{2}"));
        assertTrue(text(R.id.date).matches("\\S+\n\\d{2}/\\d{2}"));
    }
}
