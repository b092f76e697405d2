/*
 * Tests the main menu under Robolectric in two layouts. On a phone, each row starts phoneActivity
 * showing one screen. With the large qualifier, MainActivity shows the screen beside its list. The
 * tests also cover the keep-alive service, the configuration lock, the banner editors, licence
 * entry, the older preference screen, ping, and a NetBIOS scan against a local UDP responder.
 * Bonjour discovery is tested through the shadow NsdManager. Peer.fresh runs before every test.
 * The shown field carries the last phone screen from one call to the next, so phone() can end it
 * before opening another.
 */
package dk.jalvilio.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
    @org.junit.Before
    public void fresh()
    {
        Peer.fresh();
    }

    /**
     * Holds the controller of the last phone screen opened by phone(). That screen is destroyed by
     * the next phone() call, or by the Bonjour test to end its discovery.
     */
    private ActivityController<phoneActivity> shown;

    /**
     * The menu's rows: 0 Connect, 1 Configure, 2 Settings, 3 Net status, 4 Help, 5 About,
     * 6 Lock/Unlock. The screen shown before is left first, as the back key does.
     */
    private Activity phone(int row)
    {
        // The previous screen runs pause, stop and destroy in the order an activity normally ends,
        // so only one phone screen is alive at a time.
        if (shown != null) shown.pause().stop().destroy();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peer.tap(main, row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(phoneActivity.class.getName(), intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(phoneActivity.class, intent).setup();
        return shown.get();
    }

    private static Object detail(Activity activity)
    {
        // Most detail screens sit in the support fragment manager. Settingsfragment is in the
        // platform manager, which is why settings() and the Settings check use getFragmentManager
        // instead.
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.connect_detail_container);
    }

    private static AlertDialog answer(String text, int button)
    {
        // Fills the EditText that Peer.find locates in the latest alert dialog, then clicks the
        // button. Idling the main looper afterwards runs whatever the click posted, such as the
        // "Wrong key" message the lock test reads next.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Peer.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Settings in the two-pane menu. */
    private static Settingsfragment settings(MainActivity main)
    {
        Peer.tap(main, 2);
        // Pending transactions are run at once, so the Settings fragment can be found right after
        // the tap.
        main.getFragmentManager().executePendingTransactions();
        return (Settingsfragment) main.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    @Test
    public void phoneMenuOpensEachScreen()
    {
        assertTrue(detail(phone(0)) instanceof iplistfragment);
        // Connect and Configure show the same fragment, and only configure_flag tells them apart.
        assertFalse(myconfig.configure_flag);
        assertTrue(detail(phone(1)) instanceof iplistfragment);
        assertTrue(myconfig.configure_flag);
        assertTrue(phone(2).getFragmentManager().findFragmentById(R.id.connect_detail_container) instanceof Settingsfragment);
        assertTrue(detail(phone(3)) instanceof netstatusfragment);
        assertTrue(detail(phone(4)) instanceof quickfragment);
        Activity about = phone(5);
        assertTrue(detail(about) instanceof aboutfragment);
        // Without a license key the About screen says a session is limited.
        assertEquals("5 minutes session limitation.", ((TextView) about.findViewById(R.id.licinfo2)).getText().toString());
        assertEquals(" Version 4.3", ((TextView) about.findViewById(R.id.vname)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneMenuShowsScreensBeside()
    {
        // The large qualifier selects the two-pane layout, where taps replace the detail container
        // inside MainActivity itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peer.tap(main, 0);
        assertTrue(detail(main) instanceof iplistfragment);
        assertTrue(settings(main) instanceof Settingsfragment);
        Peer.tap(main, 5);
        assertTrue(detail(main) instanceof aboutfragment);
        Peer.tap(main, 4);
        // In two-pane mode Help opens a dialog with a WebView that loads the bundled quick-help
        // page, not a detail fragment.
        android.webkit.WebView help = (android.webkit.WebView) ShadowDialog.getLatestDialog().findViewById(R.id.myweb);
        assertEquals("file:///android_asset/helpquick.htm", shadowOf(help).getLastLoadedUrl());
        // The list uses single choice mode in this layout, so the row for the shown screen stays
        // checked.
        assertEquals(ListView.CHOICE_MODE_SINGLE, ((ListView) main.findViewById(android.R.id.list)).getChoiceMode());
    }

    @Test
    public void keepAliveServiceStopsWhenTheMenuCloses()
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up MainActivity starts myService. Robolectric only records the start, so the
        // test builds the service from that recorded intent and runs its start command itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<myService> service = Robolectric.buildService(myService.class, intent).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        // With the menu still alive, three seconds pass without the service stopping itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        main.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Once the menu is destroyed, two more seconds are enough for the service to stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    @Config(qualifiers = "large")
    public void connectAfterAnEditorShowsTheHostListAlone()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings(main);
        Peer.editor(main, "Key banner");
        Peer.tap(main, 0);
        // After an editor was shown, Connect must leave exactly one child in the container, the
        // host list, rather than adding it beside the editor.
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.connect_detail_container)).getChildCount());
        assertTrue(detail(main) instanceof iplistfragment);
    }

    @Test
    @Config(qualifiers = "large")
    public void settingsAfterATurnShowsAlone()
    {
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        Peer.tap(turned.get(), 0);
        // recreate rebuilds the activity as a rotation would, bringing back the host list that was
        // shown.
        MainActivity main = turned.recreate().get();
        settings(main);
        // Settings then replaces the restored host list, so the container again holds one view.
        assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.connect_detail_container)).getChildCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void lockSurvivesRestartAndNeedsItsKey()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peer.tap(main, 6);
        answer("k1", DialogInterface.BUTTON_POSITIVE);
        // The in-memory flag is cleared and then reloaded, which proves the lock was stored in
        // preferences and not only set in memory.
        myconfig.is_locked = false;
        myconfig.load_registry(main, true);
        assertTrue(myconfig.is_locked);
        // Configure only says it is locked; Unlock with a wrong key is refused.
        Peer.tap(main, 1);
        // While locked, Configure only shows this message and opens no host list.
        assertEquals("The configuration is locked.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The message's negative button leads to a key prompt. Answering it with the wrong key k2
        // gives "Wrong key".
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("k2", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Wrong key", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Row 6 now unlocks, and the right key k1 clears the stored lock.
        Peer.tap(main, 6);
        answer("k1", DialogInterface.BUTTON_POSITIVE);
        myconfig.load_registry(main, true);
        assertFalse(myconfig.is_locked);
    }

    @Test
    @Config(qualifiers = "large")
    public void bannerEditorsChangeAndResetWhatTheSessionReads()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settingsfragment settings = settings(main);
        for (String editor : new String[] {"Key banner", "Menu"})
        {
            keybannerfragment list = Peer.editor(main, editor);
            ListView rows = list.getListView();
            // Clicking row 0 stores "ABC" as the menu's first entry or "shift" as the key
            // banner's. Reset brings back "xABC" or "xshift" and checks row 0 again.
            rows.performItemClick(null, 0, 0);
            myconfig.load_registry(main, false);
            assertEquals(editor.equals("Menu") ? "ABC" : "shift", (editor.equals("Menu") ? myconfig.menu_a : myconfig.knap_a)[0]);
            ((Button) list.getView().findViewById(R.id.btnReset)).performClick();
            myconfig.load_registry(main, false);
            assertEquals(editor.equals("Menu") ? "xABC" : "xshift", (editor.equals("Menu") ? myconfig.menu_a : myconfig.knap_a)[0]);
            assertTrue(rows.isItemChecked(0));
            // commitNow puts Settings back in the container, so the next editor is opened from it.
            main.getFragmentManager().beginTransaction().replace(R.id.connect_detail_container, settings).commitNow();
        }
    }

    @Test
    @Config(qualifiers = "large")
    public void licenseKeyDialogKeepsAWrongKeyLite()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settingsfragment settings = settings(main);
        // The preference click is made directly, and the licence form opens as a DialogFragment
        // tagged "input dialog".
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("License key"));
        main.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment license = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("input dialog");
        ((EditText) license.getView().findViewById(R.id.company)).setText("Someone");
        ((EditText) license.getView().findViewById(R.id.key)).setText("12345");
        license.getView().findViewById(R.id.btnDone).performClick();
        myconfig.load_registry(main, true);
        // The key is stored as typed even though it is not valid.
        assertEquals("12345", myconfig.param_licensekey);
        Peer.tap(main, 5);
        // The About screen still reports the session limit after that key was stored.
        assertEquals("5 minutes session limitation.", ((TextView) main.findViewById(R.id.licinfo2)).getText().toString());
    }

    @Test
    public void olderSettingsScreenSetsPinAndShowsLicense()
    {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // On the older preference screen, PIN code starts cryptoActivity with mode 1.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("PIN code"));
        Intent pin = shadowOf(settings).getNextStartedActivity();
        assertEquals(1, pin.getIntExtra("mode", 0));
        Activity crypto = Robolectric.buildActivity(cryptoActivity.class, pin).setup().get();
        ((EditText) crypto.findViewById(R.id.pin1)).setText("1234");
        ((EditText) crypto.findViewById(R.id.pin2)).setText("1243");
        crypto.findViewById(R.id.btnOk).performClick();
        // Mismatched PINs only show a message, and the screen stays open so they can be corrected.
        assertEquals("The two PIN codes are not the same", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(crypto.isFinishing());
        ((EditText) crypto.findViewById(R.id.pin2)).setText("1234");
        crypto.findViewById(R.id.btnOk).performClick();
        // Matching PINs store param_crypto, which the reload then shows.
        myconfig.load_registry(crypto, false);
        assertTrue(myconfig.param_crypto);

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("Version"));
        Activity about = Robolectric.buildActivity(MyAboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.licinfo)).getText().toString().contains("30-day evaluation"));

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("License key"));
        Activity license = Robolectric.buildActivity(MyLicenseActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) license.findViewById(R.id.company)).setText("Someone");
        ((EditText) license.findViewById(R.id.key)).setText("12345");
        license.findViewById(R.id.btnOk).performClick();
        assertEquals("Wrong license name/key. Check the spelling", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A wrong key here shows the spelling message and leaves check_license false.
        assertFalse(myconfig.check_license());

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference("License agreement"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("License agreement"));
    }

    @Test
    public void netStatusPingsAHost()
    {
        Activity status = phone(3);
        ((EditText) status.findViewById(R.id.pingip)).setText("127.0.0.1");
        status.findViewById(R.id.bping).performClick();
        TextView result = (TextView) status.findViewById(R.id.pingres);
        // The ping runs for real over loopback. The test pumps until the text no longer starts
        // with "wait", then expects the summary to report 4 received.
        Peer.pump(() -> !result.getText().toString().startsWith("wait"));
        assertTrue(result.getText().toString(), result.getText().toString().contains("4 received"));
    }

    @Test
    public void netbiosScanFindsAResponderAndTheLookupTakesIt() throws Exception
    {
        try (DatagramSocket responder = new DatagramSocket(137, InetAddress.getByName("127.10.20.30")))
        {
            Thread answer = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        DatagramPacket query = new DatagramPacket(new byte[100], 100);
                        responder.receive(query);
                        // Each reply is 77 bytes. It copies the query's first 50 bytes, sets byte
                        // 56 to 1 and writes TESTHOST, space-padded to 15 bytes, at offset 57.
                        byte[] reply = new byte[57 + 18 + 2];
                        System.arraycopy(query.getData(), 0, reply, 0, 50);
                        reply[56] = 1;
                        System.arraycopy("TESTHOST       ".getBytes(), 0, reply, 57, 15);
                        // The loop ends only when closing the socket at the end of the try block
                        // makes receive throw.
                        responder.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                }
                catch (Exception e)
                {
                    // closed
                }
            });
            answer.start();
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("NETBIOSADDRESS", "127.10.20.30").commit();
            // An editor built without an intent is an empty new-host editor, whose lookup button
            // is used below.
            Activity editor = Robolectric.buildActivity(MyDialogActivity.class).setup().get();
            myconfig.start_netbios();
            // The test pumps until the scan's results include the responder. Names are trimmed
            // before comparing because the reply pads them with spaces.
            Peer.pump(() -> {
                for (int i = 0; i < myconfig.netbios_antal; i++)
                    if ("TESTHOST".equals(myconfig.netbios_name[i].trim())) return true;
                return false;
            });
            editor.findViewById(R.id.blookup).performClick();
            Intent lookup = shadowOf(editor).getNextStartedActivity();
            Activity found = Robolectric.buildActivity(findipActivity.class, lookup).setup().get();
            // Tapping the lookup list's last row picks a host, and its result code is handed back
            // to the editor. The editor then fills in both the address and the name.
            Peer.tap(found, ((ListView) found.findViewById(android.R.id.list)).getCount() - 1);
            shadowOf(editor).receiveResult(lookup, shadowOf(found).getResultCode(), null);
            assertEquals("127.10.20.30", ((EditText) editor.findViewById(R.id.ip_string)).getText().toString());
            assertEquals("TESTHOST", ((EditText) editor.findViewById(R.id.name_string)).getText().toString());
            // A lookup closes its socket once the replies stop.
            netbios status = new netbios();
            // RunSocket does its lookup on mythread, and joining it waits until the replies have
            // stopped.
            status.RunSocket(InetAddress.getByName("127.10.20.30"));
            status.mythread.join();
            // The socket field is private, so reflection is used to read it and check that the
            // lookup closed it.
            java.lang.reflect.Field socket = netbios.class.getDeclaredField("socket");
            socket.setAccessible(true);
            assertTrue(((DatagramSocket) socket.get(status)).isClosed());
        }
    }

    private static android.net.nsd.NsdServiceInfo service(String name, String address) throws Exception
    {
        android.net.nsd.NsdServiceInfo info = new android.net.nsd.NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(bonjour.SERVICE_TYPE);
        // Leaving the host null gives an unresolved service, as discovery reports it.
        if (address != null) info.setHost(InetAddress.getByName(address));
        return info;
    }

    @Test
    public void bonjourResolvesTwoServersAtOnceAndStopsWithItsScreens() throws Exception
    {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("BONJOUR", true).commit();
        org.robolectric.shadows.ShadowNsdManager nsd = shadowOf((android.net.nsd.NsdManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NSD_SERVICE));
        phone(0);
        // Both the menu and the host list start discovery, so two listeners exist and get(1) is
        // the host list's.
        assertEquals(2, nsd.getDiscoveryListeners(bonjour.SERVICE_TYPE).size());
        // Both screens started discovery; the host list's discovery finds two servers before either resolves.
        android.net.nsd.NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners(bonjour.SERVICE_TYPE).get(1);
        discovery.onServiceFound(service("alpha", null));
        discovery.onServiceFound(service("beta", null));
        // Both services are found before either resolves, and they then resolve in reverse order.
        // The arrays fill in resolution order, so beta takes index 0.
        nsd.getResolveListeners(service("beta", null)).get(0).onServiceResolved(service("beta", "127.0.0.3"));
        nsd.getResolveListeners(service("alpha", null)).get(0).onServiceResolved(service("alpha", "127.0.0.2"));
        assertEquals(2, myconfig.bonjour_antal);
        assertEquals("beta 127.0.0.3 alpha 127.0.0.2", myconfig.bonjour_name[0] + " " + myconfig.bonjour_ip[0] + " "
                + myconfig.bonjour_name[1] + " " + myconfig.bonjour_ip[1]);
        // Nothing was registered, so tearDown has nothing to undo; leaving the host list ends its discovery.
        phoneActivity.mNsdHelper.tearDown();
        // Destroying the host list screen unregisters its discovery listener, so the shadow
        // reports no service type for it.
        shown.pause().stop().destroy();
        assertEquals(null, nsd.getDiscoveryListenerServiceType(discovery));
    }
}
