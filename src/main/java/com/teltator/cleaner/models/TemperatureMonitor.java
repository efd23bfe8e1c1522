package com.teltator.cleaner.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.teltator.cleaner.values.DoubleValue;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that reads the CPU temperature in whole degrees Celsius from the thermal zones under
 * /sys, or the battery temperature when no zone can be read, and posts each reading as a
 * DoubleValue on a timer thread.
 */
public class TemperatureMonitor {

    private static final String TAG = "TemperatureMonitor";
    private static final String THERMAL_DIR = "/sys/class/thermal";
    private static final long UPDATE_INTERVAL = 5 * 1000;

    private static TemperatureMonitor instance;

    private Context context;
    private Timer timer;
    private volatile int temperature;

    private TemperatureMonitor() {
    }

    public static synchronized TemperatureMonitor getInstance() {
        if (instance == null) {
            instance = new TemperatureMonitor();
        }
        return instance;
    }

    /**
     * Keeps the application context and takes a first reading, so getTemperature has a value
     * before start.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        temperature = readTemperature();
    }

    public boolean isInitialized() {
        return context != null;
    }

    /**
     * Reads and posts at once, then every UPDATE_INTERVAL; a second call while running is ignored.
     */
    public synchronized void start() {
        if (timer == null) {
            timer = new Timer(TAG);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    temperature = readTemperature();
                    EventBus.getDefault().post(new DoubleValue(temperature));
                }
            }, 0, UPDATE_INTERVAL);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The last reading in degrees Celsius; 0 before init.
     */
    public int getTemperature() {
        return temperature;
    }

    private int readTemperature() {
        int cpu = readCpuTemperature();
        if (cpu > 0) {
            return cpu;
        }
        return readBatteryTemperature();
    }

    /**
     * Prefers a zone whose type names the CPU; otherwise takes the first zone with a plausible
     * value. Zones report millidegrees on most devices and whole degrees on some.
     */
    private int readCpuTemperature() {
        File[] zones = new File(THERMAL_DIR).listFiles();
        if (zones == null) {
            return 0;
        }
        int first = 0;
        for (File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) {
                continue;
            }
            String value = readLine(new File(zone, "temp"));
            if (value == null) {
                continue;
            }
            int degrees;
            try {
                long raw = Long.parseLong(value.trim());
                degrees = (int) (raw >= 1000 ? raw / 1000 : raw);
            } catch (NumberFormatException e) {
                continue;
            }
            if (degrees <= 0 || degrees >= 150) {
                continue;
            }
            String type = readLine(new File(zone, "type"));
            if (type != null && type.toLowerCase().contains("cpu")) {
                return degrees;
            }
            if (first == 0) {
                first = degrees;
            }
        }
        return first;
    }

    /**
     * The sticky battery broadcast gives tenths of a degree.
     */
    private int readBatteryTemperature() {
        if (context == null) {
            return 0;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return 0;
        }
        return battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10;
    }

    private static String readLine(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return reader.readLine();
        } catch (Exception e) {
            // Missing or unreadable (many zones are restricted on phones).
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
