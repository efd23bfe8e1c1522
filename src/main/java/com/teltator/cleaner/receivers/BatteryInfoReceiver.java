/*
 * Turns battery broadcasts into EventBus posts. A battery-change broadcast is unpacked into a
 * timestamped BatteryStatus snapshot, which is logged and posted. Low and okay broadcasts post an
 * empty Status or Result object instead.
 */
package com.teltator.cleaner.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

import com.teltator.cleaner.values.BatteryStatus;
import com.teltator.cleaner.values.Result;
import com.teltator.cleaner.values.Status;

import org.greenrobot.eventbus.EventBus;

public class BatteryInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            BatteryStatus event = new BatteryStatus();
            // When an extra is missing, level and scale both default to 100, so the snapshot reads
            // 100/100, a full battery.
            event.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
            event.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            event.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            event.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            event.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            // Temperature and voltage default to 0 and present defaults to true when absent.
            // Technology stays null if the broadcast carries no such extra.
            event.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            event.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            event.present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
            event.technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            // The timestamp is the receive time in epoch milliseconds, not a value taken from the
            // broadcast.
            event.timestamp = System.currentTimeMillis();

            Log.d("BatteryInfoReceiver", "level=" + event.level +
                    ", scale=" + event.scale + ", plugged=" + event.plugged+
                    ", health=" + event.health + ", status=" + event.status +
                    ", temperature=" + event.temperature +
                    ", voltage=" + event.voltage + ", present=" + event.present +
                    ", technology=" + event.technology);

            EventBus.getDefault().post(event);
        } else if (action.equals(Intent.ACTION_BATTERY_LOW)) {
            // Low and okay posts carry no data, so subscribers can tell them apart only by the
            // event type.
            EventBus.getDefault().post(new Status());
        } else if (action.equals(Intent.ACTION_BATTERY_OKAY)) {
            EventBus.getDefault().post(new Result());
        }
    }
}
