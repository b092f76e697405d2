/*
 * Runs as a started service that, from Android 8, shows a low-importance notification and goes to
 * the foreground. A runnable on a Handler bound to the main thread checks
 * myconfig.keepaliveintent_flag once a second and stops the service once the flag is false.
 */
package dk.jalvilio.vnc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

/**
 * Keep-alive service: MainActivity starts it after setting myconfig.keepaliveintent_flag, and it
 * stops itself once the flag is cleared.
 */
public class myService extends Service
{
    private static final String CHANNEL = "keepalive";
    private final Handler mHandler = new Handler();

    private final Runnable checkFlag = new Runnable()
    {
        @Override
        public void run()
        {
            if (myconfig.keepaliveintent_flag)
            {
                // Rescheduling itself keeps the check running once a second for as long as the
                // flag stays set.
                mHandler.postDelayed(this, 1000);
            }
            else
            {
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists has no effect, so a repeated start is
            // harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "VNC", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle("VNC")
                    .setContentText("Ready to connect")
                    .build();
            // From Android 14 a foreground service must pass its type when it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(1, notification);
        }
        // Removing first keeps a repeated start from running two polling loops at once.
        mHandler.removeCallbacks(checkFlag);
        mHandler.post(checkFlag);
        // Not sticky: if the system kills the process, the service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stops the polling so it does not outlive the service.
        mHandler.removeCallbacks(checkFlag);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
