/*
 * Settings screen built from the settings preference resource. onCreate looks up four preferences
 * by key, and onPreferenceTreeClick compares the clicked one with them by reference. Depending on
 * which was clicked, it opens the about screen, the PIN screen in mode 1, the license entry
 * screen, or a dialog with license text read from an asset. When is_google_store is set, the
 * license key entry shows a notice instead, and the text comes from the eulag asset instead of
 * eula.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsActivity extends PreferenceActivity 
{	
	private myconfig config;
	private Preference licensetext;
	private Preference addpin;
	private Preference abouttext;
	private Preference licensekey;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        config = new myconfig();
		
		config.load_registry(this.getBaseContext(),false);
		
		// These keys must match the keys in the settings resource; a key that is not found gives
		// null, and its branch in onPreferenceTreeClick then never matches.
		licensetext = findPreference("License agreement");
		abouttext = findPreference("Version");
		licensekey = findPreference("License key");
		addpin = findPreference("PIN code");		
    }
    
    /**
     * Reads the eula asset line by line and appends '\n' after each line. If opening or reading
     * fails, it returns an empty string, so the dialog shows no text. The reader is closed in
     * finally on every path, and errors while closing are ignored.
     */
    private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("eula")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* ignore */}
			}
		}
	}
    
    /**
     * Works the same way as readEula but reads the eulag asset, which is used when is_google_store
     * is set.
     */
    private static CharSequence readEula_google(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("eulag")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					/* ignore */}
			}
		}
	}
    
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) 
    {
    	if(preference==abouttext)
    	{
    		Intent intent = new Intent(this, MyAboutActivity.class);
			// Request code 2727 is shared with the license entry screen below.
			startActivityForResult(intent, 2727);
    	}
    	if(preference==addpin)
    	{
    		Intent intent = new Intent(this, cryptoActivity.class);
    		// The mode is passed as an int extra, and request code 6 identifies the result from
    		// this screen.
    		intent.putExtra("mode", 1); 
			startActivityForResult(intent, 6);

    		
    	}
    	
    	if(preference==licensekey)
    	{
    		if(myconfig.is_google_store)
    		{
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this)
				.setTitle("Information")
				.setMessage("License keys are only used in the version downloaded from http://vendor.example")
				.setNeutralButton("Ok", new DialogInterface.OnClickListener(){public void onClick(DialogInterface arg0, int arg1){}});
				alert.show();
    		}
    		else
    		{
				Intent intent = new Intent(this, MyLicenseActivity.class);
				startActivityForResult(intent, 2727);
    		}
    	}
    	
		if(preference==licensetext)
    	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("License");
			builder.setCancelable(true);
			builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){public void onClick(DialogInterface arg0, int arg1){}});
			// The static store flag alone decides which asset is shown.
			if(myconfig.is_google_store) builder.setMessage(readEula_google(this));
			else builder.setMessage(readEula(this));
			builder.create().show();
    	}
    	       
        // The checks are separate ifs with no early return, so every click, matched or not, is
        // also passed to the superclass for its default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
