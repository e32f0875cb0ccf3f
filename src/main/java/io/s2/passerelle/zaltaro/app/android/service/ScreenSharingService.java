/*
 * Keeps screen sharing running as a foreground service. When onStartService runs on Android O or
 * later, it registers a notification channel and posts an ongoing notification. Tapping that
 * notification reopens StreamActivity with the screen-share action and the notification id as
 * extras. Incoming messages and stop requests are ignored.
 */
package io.s2.passerelle.zaltaro.app.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.supportsquare.passerelle.zaltaro.R;

/**
 * 
 * This class implements screensharing service
 *
 */
public class ScreenSharingService extends AbstractService
{

    private static final String TAG = ScreenSharingService.class.getSimpleName();
    
    /**
     * Notification Channel Constant
     */
    public static final String CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/screensharing";
    
    /**
     * Sent as the notificationAction extra of the intent behind the notification tap.
     */
    public static final String NOTIFICATION_ACTION_SCREENSHARE = "screenShare";
    
    @Override
    public void onReceiveMessage(Message message)
    {
    }

    @Override
    public void onStartService()
    {
        // The same id goes to startForeground and into the tap intent, so StreamActivity receives
        // the id of the notification it was opened from.
        int notificationId = DeviceInfo.timestampCode();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // If a channel with this id already exists, creating it again does not add a second
            // one.
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.screensharing_channel),
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            
            Intent resultIntent = new Intent(this, StreamActivity.class);
            resultIntent.putExtra("notificationAction", NOTIFICATION_ACTION_SCREENSHARE);
            resultIntent.putExtra("notificationId", notificationId);
            // CLEAR_TOP with SINGLE_TOP means an existing StreamActivity at the top gets this
            // intent through onNewIntent instead of a new instance being created.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            // Request code 5 with FLAG_UPDATE_CURRENT reuses the same pending intent and replaces
            // its extras. A later start therefore delivers the newest notificationId.
            PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 5, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            
            Notification notification = builder 
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(
                            getApplicationContext().getString(R.string.screen_share_notification))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            
            startForeground(notificationId, notification);
        }
        else
        {
            // Before Android O there are no channels, so a blank Notification is passed to
            // startForeground.
            startForeground(notificationId, new Notification());
        }
        
    }

    /**
     * Does nothing, so stopping the service has no cleanup beyond what the base class does.
     */
    @Override
    public void onStopService()
    {
    }

}
