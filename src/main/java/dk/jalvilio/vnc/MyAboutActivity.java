/*
 * Shows the about screen. It loads a fresh myconfig, inflates the myabout layout and makes the www
 * and mail text tappable. It then fills the licinfo fields with text chosen by the static store
 * flags or, when is_google_store is false, by the result of check_license.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MyAboutActivity extends Activity {
	

	private static final boolean DEBUG = false;
	
	private myconfig config;
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		// Each activity builds its own myconfig, and load_registry has to run before the license
		// checks below read its fields.
		config = new myconfig();
		
		config.load_registry(this.getBaseContext(),false);
		
		setContentView(R.layout.myabout);
		
		populateWidgets();
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
		// current text into links, so it must run after setContentView has created the views.
		TextView noteView = (TextView) findViewById(R.id.www);
		Linkify.addLinks(noteView, Linkify.ALL);
		
		TextView noteView2 = (TextView) findViewById(R.id.mail);
		Linkify.addLinks(noteView2, Linkify.ALL);
		
		
		// Store builds skip the key check. is_lite2 picks an upgrade notice and clears licinfo2,
		// otherwise a purchase notice is shown, and is_amazon_store only changes which store is
		// named.
		if(myconfig.is_google_store)
		{
			if(myconfig.is_lite2)
			{
				TextView licinfo = (TextView) findViewById(R.id.licinfo);
				
				if(myconfig.is_amazon_store)
				{
					licinfo.setText("This is LITE version of Example VNC from Amazon Appstore for Android. A paid version (5.99 USD) with extra keyboard and mouse functions can be ordered at Amazon Appstore for Android.");			
				}
				else
				{
					licinfo.setText("This is LITE version of Example VNC from Google Android Marked. A paid version (5.99 USD) with extra keyboard and mouse functions can be ordered at Google Android Marked.");			
				}
				
				TextView licinfo2 = (TextView) findViewById(R.id.licinfo2);
				licinfo2.setText("");
			}
			else
			{
				TextView licinfo = (TextView) findViewById(R.id.licinfo);
				
				if(myconfig.is_amazon_store)
				{
					licinfo.setText("This product was purchased at Amazon Appstore for Android.");			
				}
				else
				{
					licinfo.setText("This product was purchased at Google Android Marked.");			
				}
			}
		}
		else
		{
			// Other builds depend on check_license: when it is false, the evaluation notice is
			// shown with the get_eval_days text, and when it is true, the stored license name and
			// type are shown.
			if(!config.check_license())
			{
				TextView licinfo = (TextView) findViewById(R.id.licinfo);
				licinfo.setText("This is fully functional version of Example VNC. If you want to continue using it after 30-day evaluation period, you will have to purchase it. 5.85 USD for a single user license,  and an unlimited company license is 99.85 USD.");
				TextView licinfo2 = (TextView) findViewById(R.id.licinfo2);
				licinfo2.setText(config.get_eval_days());			
			}
			else
			{
				TextView licinfo = (TextView) findViewById(R.id.licinfo);
				licinfo.setText("This product is licensed to:");			
				TextView licinfo2 = (TextView) findViewById(R.id.licinfo2);
				licinfo2.setText(config.param_licensename);		
				
				TextView licinfo3 = (TextView) findViewById(R.id.licinfo3);
				// lictype 0 means a company license, and any other value is printed as a count, so
				// lictype 3 reads "Type: 3 single user license".
				if(config.lictype==0)
				{
					licinfo3.setText("Type: Company license");		
				}
				else
				{
					licinfo3.setText("Type: "+config.lictype+" single user license");		
				}
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	
	
	private void populateWidgets() 
	{
		
	}
	

}
