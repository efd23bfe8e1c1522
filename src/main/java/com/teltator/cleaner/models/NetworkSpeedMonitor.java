/*
 * Measures network throughput from the TrafficStats byte counters, split into mobile and other,
 * where other is total minus mobile, and publishes upload and download speed texts. start runs a
 * Timer every 2000 ms whose task hands work to the main looper; there each sample compares the
 * counters with the previous ones, divides by the interval and formats the summed speeds as KB/s
 * or MB/s. The texts are kept for the getters and posted to EventBus as a StringPair of upload
 * then download. stop cancels the timer, and the last texts stay readable.
 */
package com.teltator.cleaner.models;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltator.cleaner.values.StringPair;
import com.teltator.utils.logging.Logger;

import org.greenrobot.eventbus.EventBus;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkSpeedMonitor {
    /**
     * Used both as the timer period and as the divisor of every speed, so the speeds take each
     * sample to land exactly one interval after the last.
     */
    double intervalMillis = 2000;
    /**
     * Counter values from the previous sample; each sample subtracts them and then overwrites
     * them.
     */
    private long lastTotalBytes = 0;
    private long lastMobileRxBytes = 0;
    private long lastMobileTxBytes = 0;
    private long lastOtherRxBytes = 0;
    private long lastOtherTxBytes = 0;
    DecimalFormat speedFormat = new DecimalFormat("0.00");
    /**
     * Speeds in bytes per second from the latest sample.
     */
    double mobileDownloadSpeed;
    double mobileUploadSpeed;
    double otherDownloadSpeed;
    double otherUploadSpeed;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Timer timer;
    private Context appContext;
    /**
     * Both texts stay null until the first tick has run.
     */
    private String uploadSpeedText;
    private String downloadSpeedText;

    /**
     * Keeps the application context and takes a first baseline of the counters.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        initTrafficCounters();
    }

    public void start() {
        startTimer();
    }

    /**
     * Dropping the timer lets a later start create a new one, which takes a new baseline first.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public String getUploadSpeedText() {
        return uploadSpeedText;
    }

    public String getDownloadSpeedText() {
        return downloadSpeedText;
    }

    static NetworkSpeedMonitor instance;

    public static NetworkSpeedMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkSpeedMonitor();
        }
        return instance;
    }

    /**
     * Only one timer runs at a time, so calling start while running does nothing. A new timer
     * measures from the counters at its start, not from the last sample before a stop. The timer
     * thread only posts to the main looper, so counters and texts are touched on the main thread.
     */
    private void startTimer() {
        if (timer == null) {
            initTrafficCounters();
            timer = new Timer();
            // Delay 0 gives a first sample at once, measured against the baseline just taken.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sampleTraffic();
                            uploadSpeedText = formatSpeed(mobileUploadSpeed + otherUploadSpeed);
                            downloadSpeedText = formatSpeed(mobileDownloadSpeed + otherDownloadSpeed);
                            EventBus.getDefault().post(new StringPair(uploadSpeedText, downloadSpeedText));
                        }
                    });
                }
            }, 0, (long) intervalMillis);
        }
    }

    /**
     * If a counter call throws, the fields set before it keep their new values and the rest keep
     * their old ones.
     */
    private void initTrafficCounters() {
        try {
            lastMobileRxBytes = TrafficStats.getMobileRxBytes();
            lastMobileTxBytes = TrafficStats.getMobileTxBytes();
            lastOtherRxBytes = TrafficStats.getTotalRxBytes() - lastMobileRxBytes;
            lastOtherTxBytes = TrafficStats.getTotalTxBytes() - lastMobileTxBytes;
            lastTotalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        } catch (Exception e) {
            Logger.error("NetworkSpeedMonitor", e.toString());
        }
    }

    private void sampleTraffic() {
        Logger.info("NetworkSpeedMonitor", "start ...");
        // If a counter read below throws, its variable keeps 0 and that sample is measured from 0.
        long currentTotalBytes = 0;
        long rx = 0;
        long tx = 0;
        long mobileRx = 0;
        long mobileTx = 0;

        try {
            rx = TrafficStats.getTotalRxBytes();
            tx = TrafficStats.getTotalTxBytes();
        } catch (Exception e) {
            Logger.error("NetworkSpeedMonitor", e.toString());
        }
        currentTotalBytes = rx + tx;
        double currentSpeed = ((currentTotalBytes - lastTotalBytes) * 1000) / intervalMillis;
        lastTotalBytes = currentTotalBytes;

        try {
            mobileRx = TrafficStats.getMobileRxBytes();
            mobileTx = TrafficStats.getMobileTxBytes();
        } catch (Exception e) {
            Logger.error("NetworkSpeedMonitor", e.toString());
        }
        // Other traffic is the part of the total that the mobile counters do not cover.
        long otherRx = rx - mobileRx;
        long otherTx = tx - mobileTx;

        long mobileDownloadDiff = mobileRx - lastMobileRxBytes;
        long mobileUploadDiff = mobileTx - lastMobileTxBytes;
        long otherDownloadDiff = otherRx - lastOtherRxBytes;
        long otherUploadDiff = otherTx - lastOtherTxBytes;

        // Example: 204800 more mobile bytes received in the interval gives 204800 * 1000 / 2000 =
        // 102400 bytes per second.
        this.mobileDownloadSpeed = (mobileDownloadDiff * 1000) / intervalMillis;
        this.mobileUploadSpeed = (mobileUploadDiff * 1000) / intervalMillis;
        this.otherDownloadSpeed = (otherDownloadDiff * 1000) / intervalMillis;
        this.otherUploadSpeed = (otherUploadDiff * 1000) / intervalMillis;

        // Storing these only after all four speeds are computed keeps each difference against the
        // previous sample.
        this.lastMobileRxBytes = mobileRx;
        this.lastMobileTxBytes = mobileTx;
        this.lastOtherRxBytes = otherRx;
        this.lastOtherTxBytes = otherTx;
        Logger.info("NetworkSpeedMonitor", "stop ...");

    }

    /**
     * 格式化速度
     */
    private String formatSpeed(double byteSpeed) {
        // Speeds of 1048576 bytes per second and up are shown in MB/s and all lower ones in KB/s,
        // both with two decimals; e.g. 102400 gives 100.00KB/s and 3145728 gives 3.00MB/s.
        String speedText = "";
        if (byteSpeed >= 1024 * 1024) {
            speedText = speedFormat.format(byteSpeed / (1024 * 1024)) + "MB/s";
        } else {
            speedText = speedFormat.format(byteSpeed / 1024) + "KB/s";
        }
        Log.d("NetworkSpeedMonitor", speedText);
        return speedText;
    }
}
