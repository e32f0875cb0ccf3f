package io.s2.passerelle.zaltaro.app.android.receiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import app.util.DeviceInfo;

import io.s2.passerelle.zaltaro.app.android.activity.Splash;
import io.s2.passerelle.zaltaro.app.android.activity.StreamActivity;
import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;

/**
 * The receiver of the boot completed intent for android devices.<br/>
 * And also the receiver of restart intent
 *
 */
public class BootUpReceiver extends BroadcastReceiver
{
    /**
     * Method which is called when some event occurs.
     * <p>
     * <b>NOTE: </b>Do not implement heavyweight logic in this method...
     * </p>
     * 
     * @param context
     *            The context to use
     * @param intent
     *            The intent, indicating the occurred event
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent myIntent = null;
        // A null action does not match here and falls through to the final return.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) 
        {
            //If the device is one of the supported models, start the App
            if (DeviceInfo.isEmbt3Device() || DeviceInfo.isRealWearBrand()|| DeviceInfo.isM300Device())
            {
                myIntent = new Intent(context, Splash.class);
                // The activity is started from a receiver context, not an activity, so it needs a
                // new task.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
            } 
            else
            {
                // Boot on any other device model does nothing, so the app only starts itself on
                // the listed models.
                return;
            }
        }
        else if("RESTART".equals(intent.getAction()))
        {
           //If there is a session running, kill it and restart the app
            boolean sessionRunning = ZaltaRoApplication.getInstance().getSession() != null;
            if(sessionRunning)
            {
                // The stream activity may be gone while a session still exists, so the session is
                // only closed through it when it is present.
                StreamActivity act = StreamActivity.getInstance();
                if(act != null)
                {
                    act.closeSession("App restart triggered");
                    ZaltaRoApplication.getInstance().updateCallUi(act);
                }
            }
            Activity act = ZaltaRoApplication.getInstance().getActivity();
            if(act != null)
            {
               // Closes every activity in this task before the delayed relaunch, so Splash does
               // not stack on old screens.
               act.finishAffinity();
                
            }
            Intent mStartActivity = new Intent(context, Splash.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The request code and the one-shot flag identify this relaunch intent and let it fire
            // only once.
            int mPendingIntentId = 99999;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId,
                    mStartActivity, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 15000, mPendingIntent);
            if (sessionRunning)
            {
                Process.killProcess(Process.myPid());
            }
            return;
        }
        else if("NOTIFICATION_SETTINGS".equals(intent.getAction()))
        {
            // Per-channel notification settings only exist from Android 8 on; older versions
            // ignore the request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                myIntent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
               
                myIntent.putExtra(Settings.EXTRA_APP_PACKAGE,context.getPackageName());
                // This id must match the id the channel was created with, or the settings screen
                // cannot show that channel.
                myIntent.putExtra(Settings. EXTRA_CHANNEL_ID, "io.supportsquare.passerelle.zaltaro/background");
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else
            {
                return;
            }
        }
        else
        {
            return;
        }
        // Every branch that does not set myIntent returns first, so myIntent is set here.
        context.startActivity(myIntent);
    }
}
