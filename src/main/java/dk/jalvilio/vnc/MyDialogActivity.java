/*
 * Edits one stored host entry, hostary[param_my_session]. populateWidgets copies its fields into
 * the form, and persistWidgetData copies them back and calls save_registry. The do_save flag ties
 * the buttons to onStop, so the form is saved when Ok is pressed or when the screen stops for any
 * other reason, but not after Cancel. The lookup button opens findipActivity for a result, and a
 * successful result reloads the settings and refills the form.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

public class MyDialogActivity extends Activity {
	

	private static final boolean DEBUG = false;
	
	private myconfig config;
	
	public EditText EditText_name;
	public EditText EditText_ip;
	public EditText EditText_port;
	public CheckBox CheckBox_use_macosx;
	public CheckBox CheckBox_color8;
	public EditText EditText_password;
	public EditText EditText_macxuser;
	public EditText EditText_macxpassword;
	public EditText EditText_maxwidth;
	public EditText EditText_maxheight;
	public Spinner spinner_codepage;
	
	/**
	 * Starts true so that leaving by the back key or by switching apps still saves the form in
	 * onStop. onStop also runs when findipActivity covers this screen, so current edits are saved
	 * before the lookup and survive the reload in onActivityResult.
	 */
	private boolean do_save=true;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		config = new myconfig();
		
		config.load_registry(this.getBaseContext(),false);
		
		setContentView(R.layout.mydialog);
		
		// The intent is built once and captured by the lookup listener, and 4567 is the request
		// code that onActivityResult matches.
		final Intent intentIP = new Intent(this, findipActivity.class);

		
		populateWidgets();
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				persistWidgetData();
				
				// Cleared after saving so that the onStop following finish does not write the same
				// data a second time.
				do_save=false;
				
				setResult(RESULT_OK);
				finish();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				// Cleared so that the onStop following finish does not persist the edits the user
				// just cancelled.
				do_save=false;
				finish();
			}
		});
		
		Button blookup =  (Button) findViewById(R.id.blookup);
		blookup.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				startActivityForResult(intentIP, 4567);
			}
		});
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes and cancelled lookups leave the form as it is. A completed lookup
		// reloads from storage, so anything saved while the lookup screen was open replaces the
		// fields shown.
		if((resultCode == RESULT_OK)&&(requestCode==4567))
		{
			config.load_registry(this.getBaseContext(),false);
			populateWidgets();	
		}
	}
	
	
	@Override
	protected void onStop()
	{
		if(do_save)
		{
			persistWidgetData();
		}
		super.onStop();
	}


	
	/**
	 * Every field reads hostary at index param_my_session, which must be a valid index after
	 * load_registry. The spinner adapter is rebuilt on each call, including the repeat call after
	 * a lookup, before its selection is set.
	 */
	private void populateWidgets() 
	{
		spinner_codepage = (Spinner) findViewById(R.id.spinnercodepage);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		        this, R.array.codepage, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_codepage.setAdapter(adapter);
		
		EditText_name = (EditText) findViewById(R.id.name_string);
		EditText_name.setText(config.hostary[config.param_my_session].name);
		
		EditText_ip = (EditText) findViewById(R.id.ip_string);
		EditText_ip.setText(config.hostary[config.param_my_session].ip);
		
		EditText_port = (EditText) findViewById(R.id.port_string);
		EditText_port.setText(config.hostary[config.param_my_session].port);
		
		EditText_password = (EditText) findViewById(R.id.password_string);
		EditText_password.setText(config.hostary[config.param_my_session].password);
		
		CheckBox_use_macosx = (CheckBox) findViewById(R.id.macosx_chkbox);
		CheckBox_use_macosx.setChecked(config.hostary[config.param_my_session].macosx);

		CheckBox_color8 = (CheckBox) findViewById(R.id.color_chkbox);
		CheckBox_color8.setChecked(config.hostary[config.param_my_session].bit_8_color);

		EditText_ip.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText_name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		EditText_macxpassword = (EditText) findViewById(R.id.macxpassword_string);
		EditText_macxpassword.setText(config.hostary[config.param_my_session].macxpassword);
		
		EditText_macxuser = (EditText) findViewById(R.id.macxuser_string);
		EditText_macxuser.setText(config.hostary[config.param_my_session].macxuser);
		EditText_macxuser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		spinner_codepage = (Spinner) findViewById(R.id.spinnercodepage);
		// keyboardtype is a position in the codepage array, so it must lie within that array's
		// range. persistWidgetData stores getSelectedItemPosition back in the same form.
		spinner_codepage.setSelection(config.hostary[config.param_my_session].keyboardtype);
	}
	
	/**
	 * Needs populateWidgets to have assigned every widget field first. Text fields such as ip and
	 * port are stored as raw strings, and the whole config is then saved in one call.
	 */
	private void persistWidgetData() 
	{
		config.hostary[config.param_my_session].name = EditText_name.getText().toString();
		config.hostary[config.param_my_session].ip = EditText_ip.getText().toString();
		config.hostary[config.param_my_session].port = EditText_port.getText().toString();
		config.hostary[config.param_my_session].password = EditText_password.getText().toString();
		config.hostary[config.param_my_session].macosx = CheckBox_use_macosx.isChecked();
		config.hostary[config.param_my_session].bit_8_color = CheckBox_color8.isChecked();
		
		config.hostary[config.param_my_session].macxuser = EditText_macxuser.getText().toString();
		config.hostary[config.param_my_session].macxpassword = EditText_macxpassword.getText().toString();
		
		config.hostary[config.param_my_session].keyboardtype = spinner_codepage.getSelectedItemPosition();
		
		config.save_registry(this.getBaseContext());
	}
	

	private void show_message(String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this)
		.setTitle("Information")
		.setMessage(message)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener(){public void onClick(DialogInterface arg0, int arg1){}});
		alert.show();
	}
	
	
}
