/*
 * Shows the settings screen as a framework PreferenceFragment built from R.xml.settings, and
 * registers itself in myconfig.nativeFragment so MainActivity can remove it before showing a
 * support fragment in the same container. onCreate looks up four preferences by key, and
 * onPreferenceTreeClick compares the clicked preference with them by identity to open the
 * key-banner or menu-banner screen, the license key dialog or the license text.
 * myconfig.load_registry with false runs at creation, at onStop and before each sub-screen or the
 * key dialog opens. The view takes its top margin from the system window insets and shows the
 * activity's action bar when insets arrive.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Settingsfragment extends PreferenceFragment
{
    private Preference licensekey;
    private Preference licensetext;
    private Preference menubanner;
    private Preference keybanner;
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // super builds the preference list view, which the two listeners below then adjust.
        rootView = super.onCreateView(inflater,container, savedInstanceState);



        // On each inset dispatch the top margin becomes the system top inset, the params are set
        // again so the layout picks up the change, and the insets are consumed so child views do
        // not apply them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            mlp.topMargin = insets.getSystemWindowInsetTop();

            Log.e("vncui","setOnApplyWindowInsetsListener sttings"+insets.getSystemWindowInsetTop());
            rootView.setLayoutParams(v.getLayoutParams());
            mlp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
            rootView.setLayoutParams(mlp);
            Activity a = getActivity();
            a.getActionBar().show();
            return insets.consumeSystemWindowInsets();
        });

        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // Asks for an inset pass once attached; the fixed margin set next lasts only until
                // the listener above receives the insets.
                ViewCompat.requestApplyInsets(v);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                mlp.topMargin = 190;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        inflater.inflate(R.menu.set_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.help_item:
                do_help();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    void do_help()
    {

        final Dialog dialog = new Dialog(getActivity());

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate( R.layout.helpdialog, null);
        dialog.setContentView(view);
        dialog.setTitle("Help");
        dialog.setCancelable(true);
        WebView myweb=(WebView) view.findViewById(R.id.myweb);
        myweb.loadUrl("file:///android_asset/helpsettings.htm");
        dialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the framework does not call onCreateOptionsMenu, so the help item would not
        // appear.
        setHasOptionsMenu(true);
        // Set here too, so an instance the framework recreates is still the one MainActivity
        // removes later.
        myconfig.nativeFragment=this;
        addPreferencesFromResource(R.xml.settings);
        myconfig.load_registry(getActivity(),false);
        // Keys must match those in R.xml.settings; findPreference returns null for a missing key,
        // and that field then matches no clicked preference.
        licensetext = findPreference("License agreement");
        licensekey = findPreference("License key");
        menubanner = findPreference("Menu");
        keybanner = findPreference("Key banner");
    }
    @Override
    public void onStop() {
        super.onStop();
        // Runs load_registry again when the screen stops, after any preference edits made on it.
        myconfig.load_registry(getActivity(),false);
    }
    /**
     * Reads the eula asset line by line with the platform default charset and ends every line with
     * a newline, so two lines separated by CRLF come back each ending in a plain newline; any
     * IOException while opening or reading yields an empty message, and a failed close is ignored.
     */
    private static CharSequence readEula(Activity activity)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        }
        catch (IOException e)
        {
            return "";
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    /**
     * Same reading and error handling as readEula, applied to the eulag asset that store builds
     * show.
     */
    private static CharSequence readEula_google(Activity activity)
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eulag")));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');
            return buffer;
        }
        catch (IOException e)
        {
            return "";
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Both banner screens replace whatever framework fragment fills the detail container, this one
     * included, without adding to the back stack.
     */
    private void showkeybannerDialog()
    {
        FragmentManager fm = getFragmentManager();
        keybannerfragment ikeybannerfragment = new keybannerfragment();
        fm.beginTransaction().replace(R.id.connect_detail_container, ikeybannerfragment).commit();
    }
    private void showmenubannerDialog()
    {
        FragmentManager fm = getFragmentManager();
        menubannerfragment imenubannerfragment = new menubannerfragment();
        fm.beginTransaction().replace(R.id.connect_detail_container, imenubannerfragment).commit();
    }
    /**
     * Shows licenseDialogFragment through the framework fragment manager under the tag "input
     * dialog"; back or an outside tap dismisses it.
     */
    private void showlicenseDialog()
    {
        FragmentManager fm = getFragmentManager();
        final licenseDialogFragment inputDialog = new licenseDialogFragment();
        inputDialog.setCancelable(true);
        inputDialog.setDialogTitle("License");
        inputDialog.show(fm, "input dialog");
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        // Each branch is a separate if, and the super call at the end runs for every click, these
        // included.
        if (preference == keybanner)
        {
            myconfig.load_registry(getActivity(),false);
            showkeybannerDialog();
        }
        if (preference == menubanner)
        {
            myconfig.load_registry(getActivity(),false);
            showmenubannerDialog();
        }
        if (preference == licensekey)
        {
            // Store builds get only an information dialog; other builds run load_registry and then
            // open the license key dialog.
            if (myconfig.is_google_store)
            {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Information")
                        .setMessage("License keys are only used in the version downloaded from http://vendor.example")
                        .setNeutralButton("Ok", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) {}
                        }).show();
            }
            else {
                myconfig.load_registry(getActivity(), false);
                showlicenseDialog();
            }
        }
        if (preference == licensetext)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle("License");
            alert.setCancelable(true);
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                }
            });
            // The store flag picks which EULA asset fills the message; an unreadable asset gives
            // an empty one.
            if (myconfig.is_google_store) alert.setMessage(Settingsfragment.readEula_google(getActivity()));
            else alert.setMessage(Settingsfragment.readEula(getActivity()));
            AlertDialog alert2 = alert.create();
            alert2.show();
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
