package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does Android's part, starting the launcher activity of the manifest, and prints
 * what its first screen shows. With -Dvnc.host it then opens a session to that server as a user
 * would (Connect, tap the host), types -Dvnc.type and saves the remote screen, as the display
 * shows it, to target/screen.png. Run by the README's commands, not by the tests.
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
        // The launcher activity is found through the manifest, so renaming it needs no change
        // here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so the menu list holds its
        // items before it is read.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println(activity.getTitle());
        ListView menu = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++)
            System.out.println("  " + menu.getItemAtPosition(i));
        if (System.getProperty("vnc.host") == null) return;

        // The session reads server slot 0; an unset port defaults to 5900.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IP0", System.getProperty("vnc.host"))
                .putString("PORT0", System.getProperty("vnc.port", "5900"))
                .putString("PASSWORD0", System.getProperty("vnc.password", "#")).commit();
        MySessionActivity session = Peer.session();
        // && binds tighter than ||: this waits for an error dialog, or for a first frame with the
        // keyboard unlocked.
        Peer.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null || session.xvt.realbmp != null && !session.lock_keyboard);
        session.keyboard_input.setText(System.getProperty("vnc.type", ""));
        // Three seconds of wall-clock time, after typing, before the screen is read.
        long end = System.currentTimeMillis() + 3000;
        Peer.pump(() -> System.currentTimeMillis() > end);
        if (session.xvt.realbmp == null)
        {
            // A null bitmap means no session came up, so the shown dialogs give the reason.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                System.out.println("No session: " + Shadows.shadowOf((AlertDialog) dialog).getMessage());
            return;
        }
        Bitmap screen = session.xvt.realbmp;
        // TYPE_INT_RGB drops the alpha of getPixel's ARGB values.
        BufferedImage image = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < screen.getHeight(); y++)
            for (int x = 0; x < screen.getWidth(); x++)
                image.setRGB(x, y, screen.getPixel(x, y));
        // The path is relative to the working directory, and target must already exist.
        ImageIO.write(image, "png", new File("target/screen.png"));
        System.out.println("Session " + session.getActionBar().getTitle() + ": " + screen.getWidth() + "x"
                + screen.getHeight() + " screen saved to target/screen.png");
    }
}
