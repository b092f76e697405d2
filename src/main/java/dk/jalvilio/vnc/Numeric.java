/*
 * Lets the user type a code and hands it back to the caller as an activity result, or closes
 * without one on cancel.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Typing a code instead of scanning it: OK returns result 27 with the text in the extra "data".
 */
public class Numeric extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.numeric);
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                data.putExtra("data", ((EditText) findViewById(R.id.numeric)).getText().toString());
                // 27 is a custom result code the caller must check for; the text, possibly empty,
                // travels in the extra "data".
                setResult(27, data);
                finish();
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing without setResult leaves the caller the default RESULT_CANCELED.
                finish();
            }
        });
    }
}
