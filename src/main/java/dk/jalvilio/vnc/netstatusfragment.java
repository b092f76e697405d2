/*
 * Dialog fragment that shows the WiFi address and gateway, or with WiFi off a non-loopback
 * interface address, and runs a four-packet ping to a typed host. onCreateView builds the view,
 * takes a WiFi lock when the active network is WiFi, wires the ping button and fills the address
 * fields through load_screen_info. A ping runs on a background thread and reports through
 * MyHandlerPing, which writes the result and enables the button again. onStop releases the WiFi
 * lock and onStart takes it again.
 */
package dk.jalvilio.vnc;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Shows the network status and lets the user ping a host.
 */
public class netstatusfragment extends DialogFragment
{
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.

     */
    private final static boolean DEBUG=false;
    public static final String ARG_ITEM_ID = "item_id";
    
    /**
     * Set in onCreateView; the handler and the ping thread reach their views through it.
     */
    private View rootView=null;
    
    /**
     * Last ping output, written back into the result field each time the view is rebuilt.
     */
    private String echoresult="";
    /**
     * Created in onCreateView and held only while the active network is WiFi and the fragment is
     * started.
     */
    private WifiManager.WifiLock wififorever;


    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
	      {
	          // help_item opens the help dialog; other items go to the superclass.
	          switch (item.getItemId())
		         {
		              case R.id.help_item: do_help();
	                                          return true;
		         }
		      return super.onOptionsItemSelected(item);
	      }    
	
    /**
     * Opens a cancelable dialog that shows the bundled main help page from the app assets.
     */
    void do_help()
	    {	
	     	LayoutInflater adbInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	     	
		    final Dialog dialog=new Dialog(getActivity());
		    
		    View vv=adbInflater.inflate(R.layout.helpdialog, null);
	    	
		    dialog.setContentView(vv);
	    	dialog.setTitle("Help"); 
	    	dialog.setCancelable(true);
	    	
	    	WebView myweb  = (WebView) vv.findViewById(R.id.myweb);
	     	myweb.loadUrl("file:///android_asset/helpmain.htm");	     		     	
	    	
	    	dialog.show(); 
    	
	    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
        {
           rootView = inflater.inflate(R.layout.netstatus_fragment, container, false);

	         // The top margin follows the system window top inset, and the insets are then
	         // consumed so child views do not apply them again.
	         ViewCompat.setOnApplyWindowInsetsListener(rootView, (v1, insets) -> {
	             ((ViewGroup.MarginLayoutParams)v1.getLayoutParams()).topMargin=insets.getSystemWindowInsetTop();
	             return insets.consumeSystemWindowInsets();
	        });


	            rootView.addOnAttachStateChangeListener(

	                    new View.OnAttachStateChangeListener() {

	                        @Override

	                        public void onViewAttachedToWindow(View v) {

	                            // On attach it asks for a fresh insets pass and sets a fixed
	                            // margin of 190 meanwhile; the listener above sets the margin
	                            // again when an insets pass reaches this view.
	                            ViewCompat.requestApplyInsets(v);
	                            ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin=190;

	                        }

	                        @Override

	                        public void onViewDetachedFromWindow(View v) {

	                        }

	                    }

	            );

        
          WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(getActivity().WIFI_SERVICE);
		    // Taken only if the active network is WiFi; with no active network mWifi is null and
		    // no lock is held.
		    wififorever  = wifiManager.createWifiLock("vnc99aa");
		      
		    ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
		    NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		      
		    if (mWifi!=null && mWifi.getType()==ConnectivityManager.TYPE_WIFI)
		         wififorever.acquire();
		      
		      
	            
            // Restores the last ping result kept in echoresult.
            TextView ipt1  = (TextView) rootView.findViewById(R.id.pingres); 
            ipt1.setText(echoresult);
            
            EditText tt = (EditText) rootView.findViewById(R.id.pingip);
            // Plain text with no suggestions, so the keyboard does not alter typed addresses and
            // host names.
            tt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
         
            
            // Created on the main thread, so handleMessage runs there and may touch views.
            MyHandlerPing hp  = new MyHandlerPing();
            
             	    
          	Button bping = (Button) rootView.findViewById(R.id.bping);
	               bping.setOnClickListener(new View.OnClickListener()
                      {	
		                   public void onClick(View v)
		                   { 
		                      // The button stays disabled until MyHandlerPing handles a result,
		                      // and the wait text check keeps a second click from starting another
		                      // ping.
		                      bping.setEnabled(false);
		                      close_keyboard();	
		                      TextView t = (TextView) rootView.findViewById(R.id.pingres); 
		                      
		                      if (t.getText().toString().startsWith("wait"))
		                    	   return;
		                      
		                      t.setText("wait");
		                      		                      
		                      pingHostname(hp);
		                      
		             	  }     
		               });	    
           
		            
          // Fills the address fields and prefills the ping target once the views exist.
          load_screen_info();
           
          
        return rootView;
        }
    
    /**
     * Sets the window to keep the soft keyboard hidden and hides it from the focused view, if any.
     */
    public void close_keyboard()
	    {
		      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	          InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
	          View view = getActivity().getCurrentFocus();
	          if (view != null)
	              imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
    	    
    
    	    public void onCreate(Bundle savedInstanceState) 
	      	 {
	      	   super.onCreate(savedInstanceState);
	      	   
	      	   // Records this fragment as the current one in myconfig.
	      	   myconfig.fragment=this;
	      	   
	           setHasOptionsMenu(true);  
	        }

	   @Override
	   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	        {
    	  }
	    
	    	    
   
	    
	  /**
	   * what 1 carries the ping output under the key message, and what 2 means the address field
	   * was too short; both enable the ping button again.
	   */
	  class MyHandlerPing extends Handler
	  {
	      public void handleMessage(Message msg) 
		     {
		           switch (msg.what)   
	 		       {
		           case 1: TextView iid = (TextView) rootView.findViewById(R.id.pingres);
		                   Bundle bundle = msg.getData();
		                   echoresult = bundle.getString("message");
		                   	  
		                   iid.setText(echoresult);
		                   Button bping = (Button) rootView.findViewById(R.id.bping);
		                   bping.setEnabled(true);
		                   break;
		     
		           case 2: TextView iid123 = (TextView) rootView.findViewById(R.id.pingres);
		           			echoresult="Missing an IP address to ping";
	                   		iid123.setText(echoresult);
	                   		Button bping123 = (Button) rootView.findViewById(R.id.bping);
	                   		bping123.setEnabled(true);
	                   		break;
		           }
		     
		      }  
	    };	    
	    
	    
	    
	/**
	 * Posts exactly one message to hp: what 1 with the ping output or failed, or what 2 when the
	 * address has fewer than two characters.
	 */
	private void pingHostname(final MyHandlerPing hp)
	    {
	          	 
		    (new Thread()
		    	{
		            public void run()
		            {
		                String ip_address_to_ping = null;
		                String result = "";
		                Message msgPing = null;

		                Bundle bundle;


		                // Get the ip address
		                EditText et_adr_to_ping = (EditText) rootView.findViewById(R.id.pingip);
		                ip_address_to_ping = et_adr_to_ping.getText().toString();         
		      
		                // An empty field or a single character sends what 2, and no process
		                // starts.
		                if (ip_address_to_ping.length()<2)    
		      	          {
		                      msgPing = new Message();
		                      msgPing.what=2;
		                      hp.sendMessage(msgPing);
		              
		                      return;
		      	          }
		      
		      
		                Process p = null;
		                try
		                   {
			                   // the address is passed as a single argument, never parsed as options or commands
			                   p = Runtime.getRuntime().exec(new String[] {"ping", "-c", "4", ip_address_to_ping.trim()});
	        
			                   InputStreamReader ir = new InputStreamReader(p.getInputStream());
			                   BufferedReader input = new BufferedReader(ir);
		     
			                   String line;
		     
			                   // Reads standard output until ping closes it after its four packets
			                   // or on error; each line keeps its line break.
			                   while ((line = input.readLine())!=null)
		                          {
				                     result += line + "\n";
			                      }
	        
			                 result += "\n";

	         
	    
			                // Fewer than four characters means ping wrote nothing; empty output
			                // leaves only the added newline, length 1, so the message becomes
			                // failed.
			                String mes = result.length()<4?"failed":result;
			      

			                // Response msg
			                msgPing = new Message();
			                msgPing.what=1;

			                // Add the response string to the message             
			                bundle = new Bundle();
			                bundle.putString("message", mes);
			                msgPing.setData(bundle);

			                hp.sendMessage(msgPing);
		     
		                  }
		                catch (Exception e)
		                   {
		                   // Any failure to start ping or to read its output is reported as
		                   // failed.
		                   Log.e("pingHostname"," bug "+e.toString());	            
		                   final String result2 = "failed";
		      
		                   msgPing = new Message();
			               msgPing.what = 1;
		               
			               // Add the response string to the message             
			               bundle = new Bundle();
			               bundle.putString("message", result2);
			               msgPing.setData(bundle);
		               
			               hp.sendMessage(msgPing);
		                   }
		                finally
		                   {
		                   // destroy also closes the pipes of the process
		                   if (p != null) p.destroy();
		                   }
		            }
		    	}).start();
	    }
	    
	    
	   
	
    /**
     * With WiFi on it fills the WiFi address and gateway and prefills the ping target; otherwise
     * it shows an interface address. Any exception is swallowed, and the fields stay as they were.
     */
    private void load_screen_info()  
    	{ 
    	       
		  	//--------------------- load screen -----------------------    	       
    		  
    		  try 
    	       {   		      
		          WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(getActivity().WIFI_SERVICE);
		          
		      	  if (wifiManager!=null&&wifiManager.isWifiEnabled())
		      	    {
		      		      			   
				      	  // DhcpInfo holds addresses as ints with the first octet in the lowest
				      	  // byte.
				      	  DhcpInfo d = wifiManager.getDhcpInfo();
				      	   
				      	  if (d!=null)
		                     {
		                  	 
				      	 
					      	     byte[] quads = new byte[4];
				      		     // Byte k comes from bits 8k to 8k+7, e.g. ipAddress 0x0101A8C0
				      		     // gives C0, A8, 01, 01, which is 192.168.1.1.
				      		     for (int k_wl = 0; k_wl< 4; ++k_wl)
				      			    quads[k_wl] = (byte) ((d.ipAddress >> k_wl* 8) & 0xFF);
				      			            	  
				      		     TextView t1 = (TextView) rootView.findViewById(R.id.wifiip);            	 
				      		     
				      		     // An address made by getByAddress has no host name, so it prints
				      		     // as a slash followed by the address, and the first character is
				      		     // cut.
				      		     String ip=InetAddress.getByAddress(quads).toString();
				      		     if (ip.length()>1)
				            	     t1.setText("WiFi IP Address : "+ip.substring(1));
				      		 
				      		        for (int k_wl = 0; k_wl< 4; ++k_wl)
				      			      quads[k_wl] = (byte) ((d.netmask >> k_wl* 8) & 0xFF);
				      		 
					      		     for (int k_wl = 0; k_wl< 4; ++k_wl)
				      			             quads[k_wl] = (byte) ((d.gateway >> k_wl* 8) & 0xFF);
					      			            	  
					      		     TextView t1g = (TextView) rootView.findViewById(R.id.wifigateway);            	 
			                         
					      		     String gateway=InetAddress.getByAddress(quads).toString();
					      		     if (gateway.length()>1)
				            	         t1g.setText("WiFi gateway : "+gateway.substring(1));
				            	    
				            	    
				            	    
				            	     EditText t2 = (EditText) rootView.findViewById(R.id.pingip);      
				              		
				            	     
				            	     
				            	     // The ping target defaults to the first saved host's address,
				            	     // or to the gateway when that entry is null or starts with
				            	     // New... or #.
				            	     if (myconfig.hostary[0].ip==null || myconfig.hostary[0].ip.startsWith("New...") || myconfig.hostary[0].ip.startsWith("#"))
				            	           t2.setText(gateway.substring(1));	
				            	     else
				            	    	   t2.setText(myconfig.hostary[0].ip);		   
				         }		 		     
		      	     }	
		      	  else
		      	     {
		    		   try 
		    		      {
		    			
				          // Every non-loopback address of every interface is written to the same
				          // field, so the last one enumerated stays on screen.
				          Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();    	
				          
				          TextView t1 = (TextView) rootView.findViewById(R.id.phoneip);    
				           
				          while (en.hasMoreElements())
			                {
						          NetworkInterface nif = en.nextElement();       
						          Enumeration<InetAddress> inet = nif.getInetAddresses();       
						          
						          while (inet.hasMoreElements())
						             {
						              InetAddress ip = inet.nextElement();
						              if (!ip.isLoopbackAddress()) 
						                 {
						  	              t1.setText("Phone IP Address : "+ip.getHostAddress());            	       
			                             }
					                 }	    	                
			                }
		    		   } 
		    		 catch (SocketException exceptions)
		       	           {
		       	           }
		      	     }
		      	  	        
	        } 
		   catch (Exception except)
	           {
	           }                     
    	}
 
 
	 @Override
	 public void onStart()
	    {
		   super.onStart();
		   // taken again on WiFi when the screen comes back, since onStop released it
		   NetworkInfo mWifi = ((ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		   // A WifiLock is reference counted by default, so the isHeld check keeps one acquire
		   // paired with the single release in onStop, e.g. on a fresh start onCreateView has
		   // already taken it.
		   if (wififorever!=null && !wififorever.isHeld() && mWifi!=null && mWifi.getType()==ConnectivityManager.TYPE_WIFI)
		        wififorever.acquire();
          
        }
	
	 @Override
	 public void onResume()
	    {
		   super.onResume();  	     
	    }

	 @Override
	 public void onPause()
	     {
		     super.onPause();
	     }      
 
	@Override
	 public void onStop()
	     {
	 	    super.onStop();
	 	    
	 	    // Released whenever the fragment stops, so the lock is not kept after the screen
	 	    // stops.
	 	    if ((wififorever!=null)&&(wififorever.isHeld()))
	 	         wififorever.release();

	 	    close_keyboard();
	   }

} // end fragment
