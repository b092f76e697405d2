/*
 * Starts the given intent as a foreground service from MainActivity, on API 26 and later only,
 * returning the started component.
 */
package dk.jalvilio.vnc;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class ForegroundServiceHelper
{
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName start(MainActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }
}
