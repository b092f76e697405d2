/*
 * Shows the bundled quick guide page in a WebView and keeps the top margin clear of the system
 * window inset. It records itself in myconfig.fragment when created, and its lifecycle overrides
 * only call the superclass.
 */
package dk.jalvilio.vnc;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import dk.jalvilio.vnc.dummy.DummyContent;

/**
 * Shows the quick guide.
 */
public class quickfragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    private final static boolean DEBUG=false;
    public static final String ARG_ITEM_ID = "item_id";
    
    private View rootView=null;

    private DummyContent.DummyItem mItem;

	
 	       @Override
	         public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	            {	    	  	    	  	    
                  inflater.inflate(R.menu.main_menu, menu);
	            }    
	    
	    
	    /**
	     * Opens a cancelable dialog with the main help page from the app assets.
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
		    
    
	 public void onCreate(Bundle savedInstanceState) 
      	 {
         	 super.onCreate(savedInstanceState);

         	 // Records itself as the current fragment in myconfig and reports no options menu.
         	 myconfig.fragment=this;
         	 setHasOptionsMenu(false);
       }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
      {
           rootView = inflater.inflate(R.layout.quick_fragment, container, false);

           // The top margin follows the system window top inset, which is then consumed so child
           // views do not apply it again.
           ViewCompat.setOnApplyWindowInsetsListener(rootView, (v1, insets) -> {
               ((ViewGroup.MarginLayoutParams)v1.getLayoutParams()).topMargin=insets.getSystemWindowInsetTop();
               return insets.consumeSystemWindowInsets();
           });
 
 
         WebView myweb  = (WebView) rootView.findViewById(R.id.myweb);
         // Local asset page, loaded again each time the view is created.
         myweb.loadUrl("file:///android_asset/helpquick.htm");	     		     	
         
        return rootView;
    }

	
	    @Override
	    public void onStart() 
        {
            super.onStart();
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
	        }

} // end fragment
