/*
 * Lets the user enter a license name and key, with both fields starting from the stored values. Ok
 * copies them into myconfig, saves them and runs check_license. On success, a thank-you dialog
 * closes the screen when acknowledged; on failure, an error dialog leaves the form open for
 * correction. Cancel returns RESULT_CANCELED without saving.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MyLicenseActivity extends Activity {
	

	private static final boolean DEBUG = false;
	
	private myconfig config;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		config = new myconfig();
		
		config.load_registry(this.getBaseContext(),false);
		
		setContentView(R.layout.mylicense);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				EditText t1=(EditText) findViewById(R.id.company);
				EditText t2=(EditText) findViewById(R.id.key);
				config.param_licensename = t1.getText().toString();
				config.param_licensekey = t2.getText().toString();
				
				// Saving happens before the check, so a rejected name and key still replace the
				// stored pair.
				config.save_registry(getBaseContext());
				
				if(config.check_license())
				{
					show_message_and_finish("Thank you for registering your Examplesoft shareware product. We at Examplesoft appreciate your support for the shareware concept.");					
				}
				else
				{
					show_message("Wrong license name/key. Check the spelling");
				}
				
				// Reached on both outcomes, so the caller receives RESULT_OK whenever Ok was
				// pressed, whether or not the key was accepted.
				setResult(RESULT_OK);
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		EditText t1=(EditText) findViewById(R.id.company);
		EditText t2=(EditText) findViewById(R.id.key);
		t1.setText(config.param_licensename);
		t2.setText(config.param_licensekey);
		
		t1.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	
	private void show_message(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage(message)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener(){public void onClick(DialogInterface arg0, int arg1){}});
		alert.show();
	}
	
	
	/**
	 * Only the dialog's button ends the activity, so the screen stays open until the message is
	 * acknowledged.
	 */
	private void show_message_and_finish(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage(message)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener(){public void onClick(DialogInterface arg0, int arg1){ finish();}});
		alert.show();
	}
	
}
