/*
 * Shows a two-field PIN form when started with the int extra "mode" set to 1, and otherwise closes
 * at once. Matching entries are stored in the default shared preferences under "CRYPTOPIN", with
 * "CRYPTO" set from whether the PIN is non-empty. A mismatch only shows an error and keeps the
 * form open.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * Sets the PIN code (mode 1): typed twice; a PIN turns the "CRYPTO" setting on, an empty one
 * turns it off.
 */
public class cryptoActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra reads as 0, so any mode but 1 finishes before the layout is set and the
        // caller gets RESULT_CANCELED.
        if (getIntent().getIntExtra("mode", 0) != 1)
        {
            finish();
            return;
        }
        setContentView(R.layout.crypto);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String pin = ((EditText) findViewById(R.id.pin1)).getText().toString();
                // Compared before anything is saved, so a mistyped PIN never changes the stored
                // one.
                if (!pin.equals(((EditText) findViewById(R.id.pin2)).getText().toString()))
                {
                    new AlertDialog.Builder(cryptoActivity.this)
                            .setTitle("Error")
                            .setMessage("The two PIN codes are not the same")
                            .setNeutralButton("Ok", null)
                            .show();
                    return;
                }
                // commit writes synchronously, so the settings are stored before the caller sees
                // RESULT_OK; two empty fields match and store an empty PIN with CRYPTO off.
                PreferenceManager.getDefaultSharedPreferences(cryptoActivity.this).edit()
                        .putString("CRYPTOPIN", pin)
                        .putBoolean("CRYPTO", pin.length() > 0)
                        .commit();
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
