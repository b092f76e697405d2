/*
 * Builds the about screen from about_fragment: it turns three text views into link text, shows the
 * app version and fills three license lines from the store flag, lite mode and
 * myconfig.check_license. A buy button opens a store page with an ACTION_VIEW intent and is hidden
 * once the app counts as paid or licensed. onCreate records the fragment in myconfig.fragment so
 * MainActivity can remove it before showing a framework fragment in the same container. The view
 * takes its top margin from the system window insets.
 */
package dk.jalvilio.vnc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import dk.jalvilio.vnc.dummy.DummyContent;

public class aboutfragment extends Fragment
{
    public static final String ARG_ITEM_ID = "item_id";
    private DummyContent.DummyItem mItem;
    private static final boolean DEBUG = false;
    private View rootView;

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        inflater.inflate(R.menu.main_menu, menu);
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
    /**
     * Shows the helpmain.htm asset in a WebView inside a cancelable help dialog.
     */
    void do_help()
    {
        final Dialog dialog = new Dialog(getActivity());

        LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate( R.layout.helpdialog, null);
        dialog.setContentView(view);
        dialog.setTitle("Help");
        dialog.setCancelable(true);
        WebView myweb=(WebView) view.findViewById(R.id.myweb);
        myweb.loadUrl("file:///android_asset/helpmain.htm");
        dialog.show();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // MainActivity uses this reference to remove the fragment when it switches the container
        // to the framework settings fragment.
        myconfig.fragment=this;
        setHasOptionsMenu(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.about_fragment, container, false);

        // Sets the top margin to the system window's top inset and consumes the insets so child
        // views do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            mlp.topMargin = insets.getSystemWindowInsetTop();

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
        TextView tx1 = (TextView) rootView.findViewById(R.id.www);
        // Linkify.ALL makes any web address, email address, phone number or map address in the
        // text tappable.
        Linkify.addLinks(tx1, Linkify.ALL);
        TextView tx2 = (TextView) rootView.findViewById(R.id.mail);
        Linkify.addLinks(tx2, Linkify.ALL);
        TextView tx3 = (TextView) rootView.findViewById(R.id.wwwpriv);
        Linkify.addLinks(tx3, Linkify.ALL);

        TextView txinfo=null;
        TextView txinfo2=null;
        TextView txinfo3=null;
        
        txinfo=(TextView) rootView.findViewById(R.id.licinfo1);
        txinfo2=(TextView) rootView.findViewById(R.id.licinfo2);
        txinfo3=(TextView) rootView.findViewById(R.id.licinfo3);
        TextView ncode ;
        ncode=(TextView) rootView.findViewById(R.id.myname);
        // tx1 is reused for the version label after its link text was set up; the label is the
        // app_versionName string resource prefixed with " Version ".
        tx1=(TextView) rootView.findViewById(R.id.vname);
        tx1.setText(" Version "+getResources().getString(R.string.app_versionName));
        Button btn=(Button) rootView.findViewById(R.id.wwwbuy);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the paid edition's store page in whichever app handles the view intent,
                // then shows a short toast.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=dk.jalvilio.vncpaid") );
                startActivity(intent);
                Toast.makeText(getActivity(),"Starting Google Play",Toast.LENGTH_SHORT).show();
            }
        });
        // Store builds in lite mode show the session-limit notice and keep the buy button;
        // otherwise the button is hidden with INVISIBLE, which keeps its space in the layout, and
        // the first two info lines are blanked.
        if (myconfig.is_google_store)
        {
            if (myconfig.is_lite2)
            {
                ncode.setText("Mocha VNC LITE for Android");
                txinfo.setText("The lite version has a 5 minutes session limitation.");
                txinfo2.setText("A paid version ,");
                txinfo3.setText("can be purchased at Google Play. " + "Price " + "5.85 USD");
            }
            else
            {
                btn.setVisibility(View.INVISIBLE);
                txinfo.setText("");
                txinfo2.setText("");
            }
        }
        else
        {
            // Other builds decide by check_license: an unlicensed copy shows the session-limit
            // notice, and a licensed one hides the button and shows the licensee name and type.
            if (!myconfig.check_license())
            {
                ncode.setText("Mocha VNC for Android");
                txinfo.setText("Without a license key, there is a");
                txinfo2.setText("5 minutes session limitation.");
            }
            else
            {
                btn.setVisibility(View.INVISIBLE);
                txinfo.setText("This product is licensed to:");
                txinfo2.setText(myconfig.param_licensename);
                // lictype 0 gives the company text; any other value is printed before the
                // single-user wording, e.g. 3 gives "Type: 3 single user license".
                if (myconfig.lictype == 0)
                {
                    txinfo3.setText("Type: " + "Company license");
                }
                else
                {
                    txinfo3.setText("Type: " + myconfig.lictype + " single user license");
                }
            }
        }
        return rootView;
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
