/*
 * An abstract service base that keeps subclass work running on a dedicated background thread. In
 * onCreate it promotes itself to the foreground with an ongoing notification on API 26 and up. It
 * then takes a partial wake lock and starts a background-priority HandlerThread. Subclasses hand
 * work to post, which queues it on that thread so tasks run one at a time in order. post needs
 * onCreate to have run first, because mHandler is assigned there. onDestroy stops the thread,
 * releases the wake lock and removes the notification.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.receiver.BootUpReceiver;
import io.supportsquare.passerelle.zaltaro.R;

@SuppressLint("Registered")
public abstract class BackgroundService extends Service {

    /**
     * Used both to create the notification channel and to build the notification, so the two must
     * match.
     */
    public static final String CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/background";
    /**
     * Actions set on the broadcasts fired by the notification's two buttons, both delivered to
     * BootUpReceiver.
     */
    public static final String RESTART = "RESTART";
    public static final String NOTIFICATION_SETTINGS = "NOTIFICATION_SETTINGS";

    private PowerManager.WakeLock mWakeLock;
    private HandlerThread mWorkerThread;
    private Handler mHandler;

    /**
     * Taken from DeviceInfo.timestampCode in startForeground. Below API 26 it stays 0, and
     * onDestroy then cancels id 0.
     */
    private int notificationId;

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startForeground() {

        String channelName = getString(R.string.running_in_background);

        // Recreating a channel that already has this id on every start does not duplicate it.
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

        notificationChannel.setLightColor(Color.BLUE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager != null) {
            manager.createNotificationChannel(notificationChannel);
        }

        notificationId = DeviceInfo.timestampCode();

        Intent settingsIntent = new Intent(this, BootUpReceiver.class);
        settingsIntent.setAction(RESTART);
        settingsIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId);
        // Both button PendingIntents use request code 0 and the same receiver. They differ only in
        // action, which Intent.filterEquals compares, so they stay two separate PendingIntents.
        // Extras are not compared.
        PendingIntent restartPendingIntent = PendingIntent.getBroadcast(this, 0, settingsIntent, 0);

        Intent intent = new Intent(this, BootUpReceiver.class);
        intent.setAction(NOTIFICATION_SETTINGS);
        intent.putExtra(Notification.EXTRA_NOTIFICATION_ID, notificationId);
        PendingIntent notificationSettingsPendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        Intent notificationIntent = new Intent(this, Splash.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Tapping the notification opens Splash as a launcher entry in a new task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getApplicationContext().getString(R.string.running_in_background))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.ic_undo_alt, getString(R.string.restart), restartPendingIntent)
                .addAction(R.drawable.ic_cog, getString(R.string.notification_settings), notificationSettingsPendingIntent)
                .setContentIntent(pendingIntent)
                .build();

        startForeground(notificationId, notification);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @SuppressLint("WakelockTimeout")
    @Override
    public void onCreate() {

        super.onCreate();

        // Below API 26 no channel or notification is created, and the service runs without
        // foreground status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForeground();
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if(powerManager != null)
        {
            // A partial wake lock keeps the CPU running while the screen is off. It is tagged with
            // the subclass's simple name and taken without a timeout, so it is held until
            // onDestroy releases it.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        }

        mWakeLock.acquire();

        mWorkerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        mWorkerThread.start();

        // Because the Handler is bound to the worker's looper, every post runs on that single
        // thread in arrival order.
        mHandler = new Handler(mWorkerThread.getLooper());
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // quitSafely still runs messages already due but drops delayed ones.
        mWorkerThread.quitSafely();
        mWakeLock.release();

        NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if(manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * Queues the runnable on the worker thread; it returns without waiting for the runnable to
     * run.
     */
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
