package io.s2.passerelle.zaltaro.app.android.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.util.DeviceInfo;
import app.util.MessageFactory;

import io.s2.passerelle.zaltaro.app.android.application.ZaltaRoApplication;
import io.supportsquare.passerelle.zaltaro.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service which determines the device location and sends it over the stream server
 */
public class GPSService extends AbstractService
{
    private static final String TAG = GPSService.class.getSimpleName();

    public LocationManager mLocationManager;

    /**
     * The network location listener which will receive the user location
     */
    public NetworkLocationListener mNetworkLocationListener;


    /**
     * Message argument data definition
     */
    public static final int CONNECTED = 1000;

    //Flag indicating that we are connected to the stream server
    public boolean isConnected = false;

    //Flag indicating that the GPS is fixed
    public boolean isFixed = false;

    //Last coordinates, formatted as latitude;longitude
    public String gpsCoordinates;

    //Scheduler to kill the GPS activity
    private Timer fixScheduler = new Timer();
    /**
     * 1000 × 60 × 5 = 300000 ms, so location tracking is stopped after five minutes.
     */
    private long scheduleTimer = 1000l*60l*5l;

    private int notificationId;

    /**
     * Notification Channel Constant
     */
    public static final String CHANNEL_ID = "io.supportsquare.passerelle.zaltaro/location";

    /**
     * Start Network location tracking
     * 
     * @param enableGPSTrackingNow
     *            whether location updates are requested right away
     * @return always true
     */
    private boolean doStartLocation(boolean enableGPSTrackingNow)
    {
        // ////////////////////////////////////////////////////////
        // Retrieve Location Manager
        // ////////////////////////////////////////////////////////
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // This is false both when there is no location manager and when the GPS provider is
        // switched off. In either case no updates are requested, but the stop timer is still
        // scheduled.
        boolean hasGPSModule = mLocationManager != null ?mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER):false;
        // ////////////////////////////////////////////////////////
        // Select Location Provider
        // ////////////////////////////////////////////////////////
        if (hasGPSModule && enableGPSTrackingNow)
        {
            // Retrieve the best Location for tracking
            Log.i(TAG,"Request a Network Fix");
            getGpsBasedLocation();
        }

        // Stop the location updates once the timeout expires
        fixScheduler.schedule(new TimerTask()
        {

            @Override
            public void run()
            {
                // Runs on the Timer's background thread once the timeout expires, whether or not a
                // fix arrived. It does nothing if no listener was registered.
                stopLocation();

            }
        }, scheduleTimer);
        
      
        return true;
    }

    /**
     * This method is used to retrieve the best location based on the device settings
     */
    private void getGpsBasedLocation()
    {
        // Instantiate new location manager listener
        mNetworkLocationListener = new NetworkLocationListener();

        Criteria criteria = new Criteria();
        // These criteria only rank the enabled providers: fine accuracy and low power are
        // preferred, and altitude, bearing and speed are not needed.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setSpeedRequired(false);

        // Retrieve provider name
        String provider = mLocationManager.getBestProvider(criteria, true);
        String msg = "Location Provider used: " + provider ;
        // Setup tracking with the selected provider
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Updates arrive at most every 10000 ms and after at least 100 m of movement. Either
            // location permission is enough to register.
            mLocationManager.requestLocationUpdates(provider, 10000, 100, mNetworkLocationListener);
        }
      
      
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();

    }

    @Override
    public void onReceiveMessage(Message message)
    {
        String msg = "On receive message:" + message.what;
        // If no fix has arrived yet, sendCoordinates sends nothing; the listener sends the
        // coordinates once a fix comes in.
        if (message.what == CONNECTED)
        {
            isConnected = true;
            sendCoordinates();
        }

    }

    @Override
    public void onStartService()
    {
        notificationId = DeviceInfo.timestampCode();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android 8 and later a notification needs a registered channel, so the channel is
            // created before the notification is built. IMPORTANCE_NONE keeps it from alerting.
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.location_channel),
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(
                            getApplicationContext().getString(R.string.determining_gps_location))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(notificationId, notification);
        }
        else
        {
            // Before Android 8 no channel exists, and an empty notification is enough to enter the
            // foreground.
            startForeground(notificationId, new Notification());
        }

        // Tracking starts only after the service is in the foreground.
        doStartLocation(true);

    }

    @Override
    public void onStopService()
    {
        stopLocation();

    }

    /**
     * Listener which receives the device location
     */
    public final class NetworkLocationListener implements LocationListener
    {
        private NetworkLocationListener()
        {
        }

        @Override
        public void onLocationChanged(Location location)
        {
            Log.i(TAG,"Network location changed and updated");
            if (location != null)
            {
                Log.i(TAG,"Accuracy:" + location.getAccuracy());

                // ////////////////////////////////////////////////////////
                // Register current GPS state
                // ////////////////////////////////////////////////////////
                
                gpsCoordinates = location.getLatitude() +";" +location.getLongitude();
                // gpsCoordinates is assigned before this flag, so sendCoordinates never sees
                // isFixed true with no coordinates.
                isFixed = true;
                    
                // If we are connected, send the coordinates over the stream server
                sendCoordinates();
                
                //Stop the GPS location feature once we got the fix
                stopLocation();

            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            
            Log.i(TAG,"OnProviderDisabled");

        }

        @Override
        public void onProviderEnabled(String provider)
        {
            Log.i(TAG,"OnProviderEnabled");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.i(TAG,"OnStatusChanged");
        }
    }
    
    public void sendCoordinates()
    {
        //If we have some location data we send it over the stream server
        if ((isConnected || ZaltaRoApplication.getInstance().isSessionConnected()) && isFixed)
        {
            // The payload is "latitude;longitude" as built by the listener.
            this.send(MessageFactory.obtainMessage(3020, gpsCoordinates));
        }
    
    }

    public void stopLocation()
    {
        // The listener is only created when updates were requested, so this is null if tracking
        // never started. It may run both from the timer and from onStopService.
        if(mNetworkLocationListener != null)
        {
            // mLocationManager is set whenever the listener exists, since the listener is created
            // only after the manager was fetched.
            mLocationManager.removeUpdates(mNetworkLocationListener);
        }
        
    }

}
