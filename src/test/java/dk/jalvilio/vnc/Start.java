package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Android's part, starting the launcher activity of the manifest, and prints
 * what its first screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The NetBIOS scan goes to this machine only.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("NETBIOSADDRESS", "127.0.0.1").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(activity.getTitle());
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++)
            System.out.println("  " + menu.getItemAtPosition(i));
    }
}
