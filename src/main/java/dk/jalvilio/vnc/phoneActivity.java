/*
 * Loads the stored configuration, starts service discovery through the bonjour helper and shows
 * the screen picked by the item_id extra. The choices are the host list in connect or configure
 * mode, settings, net status, quick guide, about, or the lock and unlock action. A chosen support
 * fragment is stored in myconfig.fragment and added to connect_detail_container, while settings is
 * a platform fragment kept in myconfig.nativeFragment. A locked configuration blocks the configure
 * and settings screens with a dialog that offers unlocking. onStart starts the netbios scan when
 * WiFi is on.
 */
package dk.jalvilio.vnc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Hosts the screen chosen from the main menu on phones.
 */
public class phoneActivity extends FragmentActivity
  {
	private static final boolean DEBUG = false;
    private boolean  do_crypto_check=true;
    
    /**
     * Static, so one helper is kept across instances; onCreate replaces it and onDestroy stops its
     * discovery.
     */
    static  bonjour  mNsdHelper=null;
    
	

	 /**
	  * Opens a cancelable dialog with the quick guide page from the app assets.
	  */
	 void do_help()
	    {	
	    	final Dialog dialog=new Dialog(phoneActivity.this);
	    
	    	LayoutInflater adbInflater2 = (LayoutInflater)phoneActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		    View vv=adbInflater2.inflate(R.layout.helpdialog, null);
	    	
		    dialog.setContentView(vv);
	    	dialog.setTitle("Help"); 
	    	dialog.setCancelable(true);
	    
	    	WebView myweb  = (WebView) vv.findViewById(R.id.myweb);
	     	myweb.loadUrl("file:///android_asset/helpquick.htm"); 
	    
	    	dialog.show();   	
	    }
	    
	    

	 @Override
	  protected void onStart() 
	      {
			super.onStart();
			
			Log.e("vnc", "START");
			
			//------------ start netbios sniffer -----------------
	        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);	        	        
	        
	        
	        // The netbios scan starts only while WiFi is enabled.
	        if (wifiManager!=null&&wifiManager.isWifiEnabled())
	        	   myconfig.start_netbios();
		  }   
	 
	 @Override
	  protected void onDestroy() 
	      {
			// the discovery that onCreate started ends with this screen
			if (mNsdHelper!=null) mNsdHelper.stopDiscovery();
			super.onDestroy();
		  }   
	 
	 
	     @Override
	     protected void onCreate(Bundle savedInstanceState)
	        {
	          super.onCreate(savedInstanceState);
	             
	          setContentView(R.layout.activity_connect_detail);
		       
	          myconfig.is_tablet=false;
	         
	          do_crypto_check=true; 
	     
	          
	          // Configuration is loaded before the license checks and the screen choice below,
	          // which read myconfig.
	          myconfig.load_registry(this.getBaseContext(),true);
	          myconfig.load_external_memory_big();
	          
	          // Falls back to load_external_memory when the big load leaves externbuf null.
	          if (myconfig.externbuf==null)
	             myconfig.load_external_memory();
	          
	          
	           // Discovery starts on every creation and ends in onDestroy.
	           mNsdHelper = new bonjour(this);  
	           mNsdHelper.initializeNsd();
	           mNsdHelper.discoverServices();
	          
	          
	          getActionBar().setDisplayHomeAsUpEnabled(true);	          
	          
	          if (myconfig.is_google_store==true)
	              {
	       	        // grab the actual license
	       	        if ((myconfig.is_lite2)&&(myconfig.check_license()))
	       	           {
	                        // In store builds the lite flag is cleared once check_license
	                        // succeeds.
	                        myconfig.is_lite2=false;
	       	           } 
	              }
	          

	          setTitle("Mocha VNC");
	          
	      
	          
	          // Only on a fresh start; after recreation the fragment manager restores the earlier
	          // fragments.
	          if (savedInstanceState == null)
		             {
	            	    // The extra must hold a decimal number, since Integer.parseInt throws on
	            	    // null or other text. Unhandled values such as 4 to 6 return without
	            	    // adding a screen.
	            	    String menu_id= getIntent().getStringExtra("item_id");
	            	    
	            	    // 1 connect
	            	    // 2 conf
	            	    // 3 settings
	            	    // 7 status
	            	    // 8 help
	            	    // 9 about
	            	    // 10 lock/unlock
	            	    
	            	    switch (Integer.parseInt(menu_id))
	            	             {
	            	                      // Outside store builds a failed license check turns lite
	            	                      // mode on; store builds decide it in the check above.
	            	                      case 1:   if ((!myconfig.is_google_store)&&(!myconfig.check_license()))
			                                    	 myconfig.is_lite2 = true;
	                                  		       
	                                              getActionBar().setTitle("Connect");
	                                              
	                                              // Connect and configure use the same iplistfragment,
	                                              // and configure_flag picks the mode.
	                                              myconfig.configure_flag = false;    		                          
			 	 	  	                          myconfig.fragment       = new iplistfragment();
			 	 	                    
			 	 	                          break;

			 	 	      case 2:  
			 	 	                         // A locked configuration shows the message and adds
			 	 	                         // no screen.
			 	 	                         if (myconfig.is_locked) 
	                                                  {
		                                            	  show_locked_message();
		                                            	  return;
	                                                  }
		                                         
		                                         
		                                         
	                                      		 	  // configure
	                                      		 	  getActionBar().setTitle("Configure");	
	               		                            
	                                      		 	  myconfig.configure_flag = true;    		                          
	             	 	  	                          myconfig.fragment       = new iplistfragment();
	              		                            
	                                      		 	  break;

			 	 	      case 3: 
			 	 	    	      if (myconfig.is_locked) 
                                               {
	                                            	  show_locked_message();
	                                            	  return;
                                               }
	                                         
			 	 	    	      getActionBar().setTitle("Settings");
		                           // Settings is a platform fragment, so any support fragment in
		                           // myconfig.fragment is removed first, and the method returns
		                           // before the support transaction below.
		                           myconfig.nativeFragment = new Settingsfragment();
		                           
		                          if (myconfig.fragment!=null)
		                             {
		             	    		   FragmentManager fm= getSupportFragmentManager();
		             	    		   Log.e("jan", "remove fragment 1");
                                       fm.beginTransaction().remove(myconfig.fragment).commit();
                                       myconfig.fragment=null;
		             	    		 }
		                       
		                       
		                       getFragmentManager().beginTransaction()
		        		   		                   .add(R.id.connect_detail_container, myconfig.nativeFragment)
		        		                           .commit();
		 	                 
		                       return;
                                  		
                             case 7: 
                    	            getActionBar().setTitle("Net status");  
	                                myconfig.fragment=new netstatusfragment();
                                                         
			 	 	                break;
			 	 	                
			 	 	         case 8: getActionBar().setTitle("Quick guide");  
		 		                     myconfig.fragment=new quickfragment();
	                                                         
	 	 	                         break;	 

			              case 9: getActionBar().setTitle("About");  
		                                   myconfig.fragment=new aboutfragment();
	                                                          
	                                       break;

	            	                   
			                   
			                   // Lock and unlock shows no screen of its own.
			                   case 10: myconfig.run_lock_unlock(this);
			                    
			                            return;
	                   
	                       default: return;
	            	     }
	            	    
	            	    // remove nativeFragment 
	                    if (myconfig.nativeFragment!=null)
		                    {
		                      Log.e("jan", "remove nativeFragment 2");
		                      // Clears the settings fragment reference so that myconfig no longer
		                      // points at it.
		                      myconfig.nativeFragment=null;
		                      Log.e("jan", "remove nativeFragment 2 done");
		                     }
			            
			            
	                    //--------------------------
	            	    
		                getSupportFragmentManager().beginTransaction()
		                                           .add(R.id.connect_detail_container,  myconfig.fragment)
		                                           .commit();
		               
                }
	     }
	    
	 
	 
	 private void run_unlock()
	    {
		    // Hands unlocking to myconfig with this activity as its context.
		    myconfig.run_unlock(this);
	    }
	    
	 
     /**
      * Unlock runs run_unlock; Ok only closes the dialog.
      */
     private void show_locked_message()
        {    		
	      AlertDialog.Builder builder = new AlertDialog.Builder(phoneActivity.this);
	      builder.setTitle("Information");
	      builder.setMessage("The configuration is locked.");

	      builder.setNegativeButton("Unlock", new DialogInterface.OnClickListener()
                                             {
              public void onClick(DialogInterface di, int which) 
                   {
                      run_unlock();
                   }
          });
	                
	            
          builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                                             {
                 public void onClick(DialogInterface di, int which) {
             	        }
          });
          builder.show();
        }


	 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	      {
          switch (item.getItemId())
	         {
	              case android.R.id.home:
		                       // The up arrow returns to MainActivity through
		                       // NavUtils.navigateUpTo.
		                       NavUtils.navigateUpTo(this,new Intent(this, MainActivity.class));
	                                          return true;
	         }
		      return super.onOptionsItemSelected(item);
	    }
    	  
}
