/*
 * Hosts the main screen. onCreate loads the shared myconfig state, starts DNS-SD discovery through
 * a static bonjour helper, starts myService and detects two-pane mode from the layout. List
 * selections arrive in onItemSelected. In two-pane mode they swap the detail container between
 * support fragments held in myconfig.fragment and a framework preference fragment held in
 * myconfig.nativeFragment; in single-pane mode they launch phoneActivity with the item id. onStart
 * calls myconfig.start_netbios when Wi-Fi is on and lets the helper retry its manager lookup, and
 * onDestroy stops discovery and lowers the keep-alive flag that service setup raised.
 */
package dk.jalvilio.vnc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class MainActivity extends FragmentActivity
        implements ConnectListFragment.Callbacks
{
    /**
     * True only when the layout holds the detail container; it decides between swapping fragments
     * in place and starting phoneActivity.
     */
    private boolean mTwoPane;
    /**
     * Static, so it outlives one activity instance; each onCreate replaces it, and onStart and
     * onDestroy act on whichever instance is current.
     */
    static bonjour mNsdHelper;
    private static boolean do_crypto_check = true;
    private static final boolean DEBUG = false;
    @Override
    protected void onStart()
    {
        WifiManager wifiManager;

        super.onStart();
        Log.e("vnc","START");

        // The lookup goes through the application context; a null manager or disabled Wi-Fi skips
        // myconfig.start_netbios.
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled())
        {
            myconfig.start_netbios();
        }
        // Null until the first onCreate; check_state rebinds the helper to this activity and
        // retries the NSD manager lookup if the constructor got none.
        if (mNsdHelper  != null) mNsdHelper.check_state(this);
    }
    /**
     * Shows the bundled helpquick.htm asset in a WebView inside a cancelable dialog; the settings
     * and about screens reuse the same helpdialog layout with their own page.
     */
    void do_help()
    {
        final Dialog dialog = new Dialog(this);

        LayoutInflater mInflater = (LayoutInflater)  getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate( R.layout.helpdialog, null);
        dialog.setContentView(view);
        dialog.setTitle("Help");
        dialog.setCancelable(true);
        WebView myweb=(WebView) view.findViewById(R.id.myweb);
        myweb.loadUrl("file:///android_asset/helpquick.htm");
        dialog.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        myconfig.is_tablet=true;
        // Must run before the bonjour helper is built, because its constructor reads
        // myconfig.param_use_bonjour.
        myconfig.load_registry(getBaseContext(),true);
        myconfig.load_external_memory_big();
        // Falls back to load_external_memory only when the big variant leaves externbuf null.
        if (myconfig.externbuf==null) myconfig.load_external_memory();
        do_crypto_check = true;
        // Order matters: initializeNsd creates the discovery listener that discoverServices hands
        // to the manager, and both return at once when the constructor got no manager.
        mNsdHelper = new bonjour(this);
        mNsdHelper.initializeNsd();
        mNsdHelper.discoverServices();
        if (myconfig.is_google_store)
        {
            // On store builds a passing license check clears lite mode, e.g. is_lite2 true plus a
            // passing check leaves it false, while a failing check keeps it true.
            if (myconfig.is_lite2) if (myconfig.check_license()) myconfig.is_lite2 = false;
        }
        setTitle("Mocha VNC");
        do_service_setup();
        if (findViewById(R.id.connect_detail_container) != null)
        {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the activity should be
            // in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ConnectListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.connect_list))
                    .setActivateOnItemClick(true);
        }
    }
    @Override
    public void onDestroy()
    {
        Log.e("onDestroy","onDestroy in mainactivity");
        myconfig.keepaliveintent_flag = false;
        // the discovery that onCreate started ends with this screen
        if (mNsdHelper != null) mNsdHelper.stopDiscovery();
        super.onDestroy();
    }
    /**
     * Raises keepaliveintent_flag before starting myService, and onDestroy lowers it again; from
     * API 26 the start goes through the helper as a foreground service, and older releases use a
     * plain startService.
     */
    private void do_service_setup()
    {
        myconfig.keepaliveintent_flag=true;
        Intent intent = new Intent(getApplicationContext(), myService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            ForegroundServiceHelper.start(this, intent);
        }
        else startService(intent);
    }
    /**
     * Callback method from {@link ConnectListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void  onItemSelected(String id)
    {

        // Ids are parsed as integers, so a non-numeric id throws NumberFormatException; ids
        // without a case here, such as 4, reach default and change nothing.
        if (mTwoPane)
        {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            switch (Integer.parseInt(id))
            {
                // Cases 1 and 2 open the same iplistfragment and differ only in configure_flag;
                // case 2 is refused while myconfig.is_locked is set.
                case 1:
                    // Outside store builds a failed license check forces lite mode before the list
                    // opens.
                    if (!myconfig.is_google_store)
                    {
                        if (!myconfig.check_license())
                        {
                            myconfig.is_lite2 = true;
                        }
                    }
                    myconfig.configure_flag = false;
                    myconfig.fragment = new iplistfragment();
                    // Support and framework fragments live in separate fragment managers that
                    // share one container, and replace only drops fragments of its own manager, so
                    // the other kind must be removed explicitly and its myconfig reference
                    // cleared.
                    if (myconfig.nativeFragment != null)
                    {
                        Log.e("vncui", "remove nativeFragment");
                        getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
                        myconfig.nativeFragment = null;
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.connect_detail_container, myconfig.fragment)
                            .commit();
                    break;
                case 2:
                    // While locked, only the dialog appears; the break leaves the current detail
                    // fragment in place.
                    if (myconfig.is_locked)
                    {
                        show_locked_message();
                        break;
                    }
                    myconfig.configure_flag = true;
                    myconfig.fragment = new iplistfragment();
                    if (myconfig.nativeFragment != null)
                    {
                        Log.e("vncui", "remove nativeFragment");
                        getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
                        myconfig.nativeFragment = null;
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.connect_detail_container, myconfig.fragment)
                            .commit();
                    break;
                case 3:
                    if (myconfig.is_locked)
                    {
                        show_locked_message();
                        break;
                    }
                    // Settingsfragment is a framework PreferenceFragment, so it goes through
                    // getFragmentManager after the support fragment in myconfig.fragment is
                    // removed.
                    myconfig.nativeFragment = new Settingsfragment();
                    if (myconfig.fragment != null)
                    {
                        FragmentManager f = getSupportFragmentManager();
                        Log.e("vncui", "remove fragment");
                        f.beginTransaction().remove(myconfig.fragment).commit();
                        myconfig.fragment = null;
                    }
                    getFragmentManager().beginTransaction()
                            .replace(R.id.connect_detail_container, myconfig.nativeFragment)
                            .commit();
                    break;
                case 7:
                    myconfig.fragment = new netstatusfragment();
                    if (myconfig.nativeFragment != null)
                    {
                        Log.e("vncui", "remove nativeFragment");
                        getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
                        myconfig.nativeFragment = null;
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.connect_detail_container, myconfig.fragment)
                            .commit();
                    break;
                case 8:
                    do_help();
                    break;
                case 9:
                    myconfig.fragment = new aboutfragment();
                    if (myconfig.nativeFragment != null)
                    {
                        Log.e("vncui", "remove nativeFragment");
                        getFragmentManager().beginTransaction().remove(myconfig.nativeFragment).commit();
                        myconfig.nativeFragment = null;
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.connect_detail_container, myconfig.fragment)
                            .commit();
                    break;
                case 10:
                    // Hands this activity to myconfig.run_lock_unlock; the detail pane is left
                    // unchanged.
                    myconfig.run_lock_unlock(this);
                    break;
                default:
                    break;
            }
        }
        else
        {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, phoneActivity.class);
            // phoneActivity receives the unparsed string id under the item_id extra.
            detailIntent.putExtra("item_id", id);
            startActivity(detailIntent);
        }
    }

    private void run_unlock()
    {
        myconfig.run_unlock(this);
    }
    /**
     * Unlock calls myconfig.run_unlock through run_unlock with this activity; Ok only closes the
     * dialog.
     */
    private void show_locked_message()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Information");
        builder.setMessage("The configuration is locked.");
        builder.setNegativeButton("Unlock", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                run_unlock();
            }
        });
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.show();
    }

}
