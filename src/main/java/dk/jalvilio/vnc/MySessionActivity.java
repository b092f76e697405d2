package dk.jalvilio.vnc;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dk.jalvilio.vnc.barcode.BarcodeCaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MySessionActivity extends Activity implements View.OnClickListener {
	/**
	 * Request code that routes the speech recognizer's result in onActivityResult to handle_speak.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1227;
	/**
	 * Length of a lite session in seconds; the countdown in onCreate lowers lite_secondleft by one
	 * each second from this value, so 300 gives five minutes.
	 */
	private static final int LITESECONDSLEFT = 300;
	private int lite_secondleft = LITESECONDSLEFT;
	/**
	 * Runs each handshake step and server message for Onterminal_data and supplies the encoding
	 * helpers (put16, put32) used to build outgoing messages; created in onCreate and reset by
	 * restart_connection.
	 */
	vncxvt xvt;
	/**
	 * Set when the action bar is hidden; the window-insets listener in onCreate reads it once to
	 * drop the top margins, then clears it.
	 */
	private boolean fullscreen_flag = false;
	final int KEYBOARD_NONE = 0;
	final int KEYBOARD_F1_F12 = 1;
	private Timer timer_lite = null;
	private Timer key_timer;
	/**
	 * Which key banner is shown, KEYBOARD_NONE or KEYBOARD_F1_F12; load_pop_keyboard and
	 * close_all_buttons keep it in step with the buttons' visibility.
	 */
	public int pop_keyboard_active = 0;
	/**
	 * Hidden text field that receives soft-keyboard input; its TextWatcher turns length changes
	 * into key events and its OnKeyListener handles hardware keys.
	 */
	public EditText keyboard_input;
	public int titleBarHeight = 0;
	private final int KNAP_ALFA = 255;
	public boolean is_landscape = false;
	/**
	 * Shorter side of the display in pixels, taken once in onCreate.
	 */
	public int landscape_height = 10;
	public DotView terminal;
	public boolean alt_is_down=false;
	public boolean negotiate_display = false;
	public boolean online = false; // set to true once the socket is connected, StopSocket() sets it to false
	public boolean running=true;
	public boolean user_close_session=false;
	/**
	 * Scratch buffer the TextWatcher copies newly typed characters into; keytask empties the field
	 * once it holds 78 or more characters after a pause.
	 */
	private char dat[]=new char[80];
	private PowerManager.WakeLock powerlock = null;
	/**
	 * Text length the TextWatcher saw last time; comparing it with the new length tells a typed
	 * character from a deletion or a replacement.
	 */
	private int keyboard_input_lastsize = 0;
	/**
	 * Set when a long Menu press has toggled the soft keyboard, so the matching Menu key-up is
	 * swallowed instead of opening the options menu.
	 */
	private boolean popkeyboard_forced = false;
	public boolean vnc_update_flag = false;

	private ConnectivityManager connectivityManager;
	private android.net.wifi.WifiManager.WifiLock wififorever;

	/**
	 * Outgoing byte queue filled by send_raw_data and drained by the socket thread; both sides
	 * touch it only while holding this activity's monitor. It stays null until MySocketClass.run
	 * allocates it, so anything sent earlier is dropped.
	 */
	byte[] data_outg;
	/**
	 * Number of queued bytes at the front of data_outg; the socket thread resets it to 0 after
	 * each write, and restart_connection clears it so nothing from an old connection precedes the
	 * new handshake.
	 */
	int data_outg_size = 0;
	
	public void fragmentClick(View v)
	{
		Log.i("fragmentClick","fragmentClick");
	}

	/**
	 * Repaints the sticky-modifier buttons: red while the matching flag is set, knap_farve (white)
	 * otherwise. Hosts with a non-zero keyboardtype get their option and apple buttons coloured,
	 * other hosts their alt button; each reference is null when onCreate did not create that
	 * button, hence the checks. Call it after anything that may change a modifier flag.
	 */
	void update_ctrl_shift_alt()
	{
		if (terminal.hover_mode)
		{
			if (button_hover !=null) 
				button_hover.setTextColor(Color.RED);
		}
		else
		{
			if (button_hover !=null) 
				button_hover.setTextColor(knap_farve);
		}
		

		if (shift_mode)
		{
			if (button_shift !=null) 
				button_shift.setTextColor(Color.RED);
		}
		else
		{
			if (button_shift !=null) 
				button_shift.setTextColor(knap_farve);
		}

		if (ctrl_mode)
		{
			if (button_ctrl !=null) 
				button_ctrl.setTextColor(Color.RED);
		}
		else
		{
			if (button_ctrl !=null) 
				button_ctrl.setTextColor(knap_farve);
		}
		if (myconfig.hostary[myconfig.param_my_session].keyboardtype != 0) // mac 	
		{

			if (option_mode)
			{
				if (button_option !=null) 
					button_option.setTextColor(Color.RED);
			}
			else
			{
				if (button_option !=null) 
					button_option.setTextColor(knap_farve);
			}

			if (apple_mode)
			{
				if (button_apple !=null) 
					button_apple.setTextColor(Color.RED);
			}
			else
			{
				if (button_apple !=null) 
					button_apple.setTextColor(knap_farve);
			}
		}
		else
		{
			if (alt_mode)
			{
				if (button_alt !=null) 
					button_alt.setTextColor(Color.RED);
			}
			else
			{
				if (button_alt !=null) 
					button_alt.setTextColor(knap_farve);
			}
		}
	}
	/**
	 * Plays the default notification sound; getRingtone returns null when no sound can be
	 * resolved, and the empty catch absorbs that and any playback failure.
	 */
	public void mybell()
	{
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		}
		catch (Exception exc)
		{
		}
	}
	/**
	 * Dispatches on the item's lower-cased title, so titles built in onCreateOptionsMenu must
	 * match the strings below exactly. Exit and disconnect stop the scroll and lite timers before
	 * finish; the socket, timer and Wi-Fi lock are released in onDestroy.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String txt = item.getTitle().toString().toLowerCase();
		if ( txt.equals("barcode scanner") )
		{
			// param_zxing chooses an external scanner app through IntentIntegrator; otherwise the
			// built-in BarcodeCaptureActivity runs. Both results come back through
			// onActivityResult and are typed as keys.
			if (myconfig.param_zxing)
			{
				IntentIntegrator integrator = new IntentIntegrator(this);
				integrator.initiateScan();
			}
			else
			 	do_android_barcode_scan();
			return true;
		}
		else if ( txt.equals("exit") )
		{
			stop_scroll_timer();
			if (timer_lite != null) timer_lite.cancel();
	    	finish();

			return true;
		}
		else if ( txt.equals("disconnect") )
		{
			stop_scroll_timer();
			if (timer_lite != null) timer_lite.cancel();
			finish();
			
	    
			return true;
		}
		else if ( txt.equals("voice input") )
		{
			do_speak();
			return true;
		}
		else if ( txt.equals("send clipboard") )
		{
			do_send_clipboard();
			return true;
		}
		else if ( txt.equals("quick guide") )
		{
			do_help();
			return true;
		}
		else if ( txt.equals("lock") )
		{
			// Lock does not return, so the checks below still run; none of them matches lock, and
			// the method ends with return false.
			if (terminal !=null) terminal.lock_mode = true;
			invalidateOptionsMenu();

		}
		
		// A title of vnc, or one starting with vnc lite, hides the action bar just like full
		// screen; fullscreen_flag makes the next insets pass drop the top margins.
		if ( txt.equals("vnc") ||
			 txt.startsWith("vnc lite") 
		   )
		{
			fullscreen_flag = true;

			getActionBar().hide();
		}

		if ( txt.equals("full screen") )
		{
			fullscreen_flag = true;

			getActionBar().hide();
		}

		if ( txt.equals("unlock") )
		{
			if (terminal !=null) terminal.lock_mode = false;
			invalidateOptionsMenu();
		}
		else if ( txt.equals("zoom"))
		{
			// Resets the view: the window is cleared, scrolled back to the origin and zoom_factor
			// set to 8.0 before redrawing; onConfigurationChanged applies the same reset.
			terminal.clear_window = true;
			terminal.x_offset = 0;
			terminal.y_offset = 0;
			terminal.zoom_factor = 8.0f;
			terminal.rewrite_screen();
			return true;
		}
		else if ( txt.equals("abc"))
		{
		    // Toggles the soft keyboard and mirrors the toggle in terminal.show_keyboard_flag
		    // before redrawing; focus moves to keyboard_input so typed text reaches its
		    // TextWatcher.
		    InputMethodManager imm = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.toggleSoftInput(0,0);
			if (terminal !=null)
			{
				if (terminal.show_keyboard_flag)
					terminal.show_keyboard_flag = false;
				else 
					terminal.show_keyboard_flag = true;
				keyboard_input.requestFocus();
				terminal.rewrite_screen();
			}

			return true;
		}
		else if ( txt.equals("keys"))
		{
			// Toggles the key banner: opens it when none is shown, otherwise closes it.
			if (pop_keyboard_active ==  KEYBOARD_NONE)
					load_pop_keyboard(KEYBOARD_F1_F12);
				else
					load_pop_keyboard(KEYBOARD_NONE);
			return true;
		}
		return false;
	}
	/**
	 * Shows the bundled quick-guide page in a WebView inside a cancelable dialog.
	 */
	void do_help()
	{
		    final Dialog dialog = new Dialog(this);
		    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View dialogView = inflater.inflate(R.layout.helpdialog, null);
		    dialog.setContentView(dialogView);
		    dialog.setTitle("Help");
		    dialog.setCancelable(true);
		    WebView myWebView = (WebView) dialogView.findViewById(R.id.myweb);
		    myWebView.loadUrl("file:///android_asset/helpquick.htm");
		    dialog.show();
	}
	/**
	 * Bit flags in the what argument of a_mouse_event, which tests them in a fixed order: any
	 * value with B_MOVE or B_DRAG set is treated as a move, whatever else it carries.
	 */
	public final int B_DOWN=0x0010;
	public final int B_UP=0x0020;
	public final int B_DRAG=0x0040;
	public final int B_MOVE=0x0080;
	public final int B_2CLICK=0x0008;
	public final int B_LEFT=0x0001;
	public final int B_MIDDLE=0x0002;
	public final int B_RIGHT=0x0004;
	/**
	 * Socket worker for the current connection; restart_connection replaces it because a Java
	 * Thread can be started only once.
	 */
	public MySocketClass st=null;
	public MyHandler hnd_handle = null;

	/**
	 * Port taken from the host entry, or 5900 when that string is missing or not a number.
	 */
	public int param_port = 5900;
	private boolean slet_next=false;
	private int knap_farve = Color.WHITE;

	/**
	 * Set by a button's touch listener when the finger moves more than 6 pixels sideways, so the
	 * following onClick is ignored and a swipe across the banner sends no key.
	 */
	private boolean ignore_knap_klik = false;

	private float last_x_motion = 0;
	/**
	 * Hides the key banner and zeroes terminal.extra_y without redrawing or stopping the scroll
	 * timer; used when an error dialog opens and after a configuration change.
	 */
	private void close_all_buttons()
	{
		if (pop_keyboard_active == KEYBOARD_F1_F12)
		{
			unload_f1_f12();
		}
		if (terminal!= null) terminal.extra_y = 0;

		pop_keyboard_active = KEYBOARD_NONE;
	}

	/**
	 * Stops the banner's repeating scroll task; the root layout may be absent, hence the null
	 * check.
	 */
	private void stop_scroll_timer()
	{
		layoutwrap fra = (layoutwrap) this.findViewById(R.id.roottop);
		if (fra!=null) fra.stopRepeatingTask(); // stop scroll  timer
	}
	/**
	 * Switches the key banner to what. An open banner is first closed (offset cleared, buttons
	 * hidden, scroll timer stopped); then KEYBOARD_F1_F12 shows every created button, shifts the
	 * view by the layout height from gethoejde and starts the scroll timer. Passing KEYBOARD_NONE
	 * therefore just closes it.
	 */
	private void load_pop_keyboard(int what)
	{
					
		layoutwrap fra = (layoutwrap) this.findViewById(R.id.roottop);
		fra.set_mother(this);
		if (pop_keyboard_active == KEYBOARD_F1_F12)
		{
			do_extra_y_dynamic(false, 0);
			unload_f1_f12();

			stop_scroll_timer();
		}
		if (what == KEYBOARD_F1_F12) 
		{			
			load_f1_f12();
			do_extra_y_dynamic(true,fra.gethoejde());
			fra.startRepeatingTask(); // start scroll  timer
		}
		
		pop_keyboard_active = what;
	}
	public void close_keybanner()
	{
		load_pop_keyboard(KEYBOARD_NONE);
	}
	/**
	 * Builds the session screen and starts the connection. The order matters: xvt, data_ing,
	 * terminal, keyboard_input and the handler must exist before RunSocket, because the socket
	 * thread's first data is handled through them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		fullscreen_flag = false;

		super.onCreate(savedInstanceState);
		myconfig.load_registry(getBaseContext(),false);

		// With lockscreen set, the orientation is pinned to the one the device has now.
		if (myconfig.lockscreen)
		{
			int cur = this.getResources().getConfiguration().orientation ;

			  if(cur == Configuration.ORIENTATION_LANDSCAPE){
			    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			   }  else  if(cur == Configuration.ORIENTATION_PORTRAIT){
			    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			 } 
		}
		
		
		{
			// is_landscape and landscape_height come from the raw display size; landscape_height
			// is always the shorter side, e.g. 1080 on a 2400 by 1080 screen in either
			// orientation.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			if (display.getWidth() > display.getHeight()) {
				is_landscape = true;
				landscape_height = display.getHeight();
			} else {
				is_landscape = false;
				landscape_height = display.getWidth();
			}
		}
		
		getActionBar().setHomeButtonEnabled(true);

		// Each session starts at WAIT_VERSION with an empty input buffer and the keyboard locked;
		// the server-init step in Onterminal_data unlocks it.
		my_state = WAIT_VERSION;
		data_ing_len = 0;
		lock_keyboard = true;
		xvt = new vncxvt(this);
		xvt.init_vnc();
		xvt.realbmp = null;

		// Without the shared external buffer the session cannot start: the message's Ok finishes
		// the activity, and returning here leaves hnd_handle, st and the timers unset.
		if (myconfig.externbuf == null)
		{
			show_message("Not enough memory on the phone for needed external buffer space. Reboot the phone");
			return;
		}
		xvt.externbuf = myconfig.externbuf;
		try {
			xvt.externbuf_pp = 0;
			// Replaces the initial 255-byte buffer with 65535 bytes; Onterminal_data grows it
			// further when a delivery does not fit.
			data_ing = new byte[65535];
		} catch (OutOfMemoryError e) {
			show_message("Not enough memory on the phone for needed buffer space. Reboot the phone");
			return;
		}


		// The drawing view is created before setContentView and inserted at index 0 of the content
		// layout below.
		terminal = new DotView(this, this,xvt);
		
		setContentView(R.layout.mysession);


		{
			View v1 = findViewById(R.id.widget30new181011);
			final View bottom = findViewById(R.id.widget30new171012);
			// Keeps the content below the status bar: each insets pass sets the top margin of both
			// views to the system-window top inset, except the first pass after the action bar was
			// hidden, which sets them to 0 and clears fullscreen_flag. The insets are consumed so
			// children do not apply them again.
			ViewCompat.setOnApplyWindowInsetsListener(v1, (v, insets) 
					-> {
				if (fullscreen_flag)
				{
					((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin = 0;
					((ViewGroup.MarginLayoutParams) bottom.getLayoutParams()).topMargin = 0;
					v1.setLayoutParams(v.getLayoutParams());
					v1.setLayoutParams(bottom.getLayoutParams());

					Log.e("vncdev","HIDE");
					fullscreen_flag = false;
				}
				else
				{			
					Log.e("vncdev","NOT HIDE "+insets.getSystemWindowInsetTop());
					((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();
					v1.setLayoutParams(v.getLayoutParams());
					((ViewGroup.MarginLayoutParams) bottom.getLayoutParams()).topMargin = insets.getSystemWindowInsetTop();
					v1.setLayoutParams(bottom.getLayoutParams());
				}
				return insets.consumeSystemWindowInsets();
			});



			LinearLayout linronny = (LinearLayout) findViewById(R.id.widget30new181011);
			linronny.addView(terminal, 0);
		}

		
		// Banner buttons come from myconfig.knap_a; only entries starting with x are enabled, and
		// the rest of the string is the label. allbuttons keeps the same index as knap_a, with
		// null where an entry is disabled or filtered out, so loops over it must skip nulls.
		allbuttons = new Button[myconfig.knap_a.length];
		for (int i = 0 ; i < myconfig.knap_a.length ; i++)
		{
			if (myconfig.knap_a[i] == null) continue;
			if (myconfig.knap_a[i].startsWith("x") ==false) continue;
			String name = myconfig.knap_a[i].substring(1);
			
			boolean add_this = true;
			// Mac hosts drop the Windows-style keys and all other hosts drop apple and option, so
			// each host shows only its own modifier buttons.
			if (myconfig.hostary[myconfig.param_my_session].macosx) // mac 
			{	
				if ( name.compareTo("win") == 0) add_this = false;
				if ( name.compareTo("alt") == 0) add_this = false;
				if ( name.compareTo("ctrlaltdel") == 0) add_this = false;
				if ( name.compareTo("alt+tab") == 0) add_this = false;
				if ( name.compareTo("alt+f4") == 0) add_this = false;

			}
			else // windows 
			{	
				if ( name.compareTo("apple") == 0) add_this = false;
				if ( name.compareTo("option") == 0) add_this = false;
			}			
				
			if (add_this)
			{
				allbuttons[i] = add_button(name);

				// Remembers the modifier buttons so update_ctrl_shift_alt can recolour them; a
				// button absent from knap_a stays null.
				if (name.compareTo("shift") == 0) button_shift = allbuttons[i];
				if (name.compareTo("ctrl") == 0) button_ctrl = allbuttons[i];
				if (name.compareTo("alt") == 0) button_alt = allbuttons[i];
				if (name.compareTo("win") == 0) button_windows = allbuttons[i];
				if (name.compareTo("apple") == 0) button_apple = allbuttons[i];
				if (name.compareTo("option") == 0) button_option = allbuttons[i];
				if (name.compareTo("hover") == 0) button_hover = allbuttons[i];
			}
		}

		keyboard_input = (EditText) findViewById(R.id.TextView01);
		keyboard_input.setEnabled (true);
	    keyboard_input.requestFocus ();
	    keyboard_input.setFocusable (true);
		keyboard_input.setText("");
		keyboard_input.setInputType (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The second setInputType replaces the first; the visible-password variation turns off
		// suggestions and correction, so the IME delivers characters one by one instead of
		// rewriting words, which the length-based TextWatcher depends on.
		keyboard_input.setInputType (InputType.TYPE_CLASS_TEXT |
			         InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		Selection.setSelection(keyboard_input.getText(), 0);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(keyboard_input.getWindowToken(), 0);
	     
		slet_next=false;
		// Turns edits of the hidden field into key events by comparing its length with
		// keyboard_input_lastsize. A shrink by one is a backspace, after which the field is
		// refilled with the six-character filler ABCDEF so later backspaces still have something
		// to delete; the filler check below returns early for that refill. An unchanged length
		// means the IME replaced the last character.
		keyboard_input.addTextChangedListener(new TextWatcher() 
			{    
			    public void  afterTextChanged (Editable s)
				{
					int value = keyboard_input.getText().length();
					if (value == 0) return; //empty
					if ( keyboard_input.getText().toString().contentEquals("ABCDEF") ) return;
					
					// Example: the field holds the filler, lastsize is 6, the user deletes once,
					// value is 5 and 5 + 1 == 6, so one backspace is sent and the filler restored.
					if ((value+1) == keyboard_input_lastsize)
					{
						
						do_function_key(KEY_BACKSPACE); //backspace
						keyboard_input.setText("ABCDEF");
						keyboard_input_lastsize = 6;
						Selection.setSelection(keyboard_input.getText(), keyboard_input_lastsize);
						return;
					}
					
					// Example: 7 characters were there and the IME swapped the last one; value 7
					// equals lastsize, so a backspace is sent, lastsize drops to 6, antal becomes
					// 1 and the new last character is typed below.
					if (value == keyboard_input_lastsize)
					{
						do_function_key(KEY_BACKSPACE); //backspace
						keyboard_input_lastsize--;
					}

					int antal = value - keyboard_input_lastsize;
					keyboard_input_lastsize = value; //update
					
					// A shrink by more than one character is not sent; the field is emptied and
					// counting restarts from 0.
					if (antal < 0) //backspace
					{
						keyboard_input.setText("");
						keyboard_input_lastsize = 0;
						Log.e("vncdev","strange input bug");
						return;
					}
					if (value-antal<0)
					{
						keyboard_input.setText("");
						keyboard_input_lastsize = 0;
						Log.e("vncdev","strange input bug");
						return;						
					}
					
					if (value - antal >= 0)
					{						
						if (antal >=1)
						{
							// Copies only the antal newly added characters, starting at index
							// value - antal, into dat. A newline becomes Enter, any other non-zero
							// char is typed with sticky modifiers released after it, and
							// last_keyclick_time feeds the idle check in keytask.
							keyboard_input.getText().getChars(value-antal, value, dat, 0);
							for (int i = 0 ; i < antal ; i++) 
							{
								if (dat[i] == '\n') do_function_key(KEY_ENTER); // linebreak
								else
									if (dat[i] > 0) my_keypressed(dat[i],true);
							}
							last_keyclick_time = System.currentTimeMillis();
							update_ctrl_shift_alt();
							return;
						}
					}
					
					keyboard_input.setText("ABCDEF");
					keyboard_input_lastsize = 6;
					Selection.setSelection(keyboard_input.getText(), keyboard_input_lastsize);
				}
			    
			    public void    beforeTextChanged (CharSequence s, int start, int count, int after)
			    {
		
			    }
			    
			    
			    public void    onTextChanged (CharSequence s, int start, int before, int count)
			    {
		
			    }
			});
		// The IME's Next action sends Tab; returning false leaves the default handling in place.
		keyboard_input.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_NEXT) 
                {
					Log.e("setOnEditorActionListener","TAB");

					do_function_key(KEY_TAB);
                }
				return false;
			}
		});
		// Maps hardware key events to RFB key events. Key-ups release modifiers and are otherwise
		// ignored, except volume and Menu, which fall through to the last block; key-downs press
		// modifiers, type modifier letters, and map navigation, function and editing keys to
		// keysyms.
		keyboard_input.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean ctrl = event.isCtrlPressed();
				boolean meta = event.isMetaPressed();
				boolean alt = event.isAltPressed();
				boolean numlock = event.isNumLockOn();

				// Releasing a hardware modifier sends the release of the keysym the key-down
				// switch below pressed for it and clears the sticky flag, then recolours the
				// buttons.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_CTRL_LEFT:
						do_raw_key(0xffe3,false);
						ctrl_mode = false;
						update_ctrl_shift_alt();
						return true;
					case KeyEvent.KEYCODE_CTRL_RIGHT:
						do_raw_key(0xffe4,false);
						ctrl_mode = false;
						update_ctrl_shift_alt();
						return true;
					// Meta is keysym 0xffe9 on macOS hosts, the same one alt uses elsewhere, and
					// 0xffeb on other hosts, the keysym do_function_key sends for KEY_WINDOWS.
					case KeyEvent.KEYCODE_META_LEFT:
					case KeyEvent.KEYCODE_META_RIGHT:
						if (myconfig.hostary[myconfig.param_my_session].macosx)
						{
							do_raw_key(0xffe9,false);
							apple_mode = false;
						}
						else
						{
							do_raw_key(0xffeb,false);
							win_mode = false;
						}
						update_ctrl_shift_alt();
						return true;
					case KeyEvent.KEYCODE_ALT_LEFT:
						if (myconfig.hostary[myconfig.param_my_session].macosx)
						{
							do_raw_key(0xffe7,false);
							option_mode = false;
						}
						else
						{
							do_raw_key(0xffe9,false);
							alt_mode = false;
						}
						update_ctrl_shift_alt();
						return true;
					case KeyEvent.KEYCODE_ALT_RIGHT:
						if (myconfig.hostary[myconfig.param_my_session].macosx)
						{
							do_raw_key(0xffe7,false);
							option_mode = false;
						}
						else
						{
							do_raw_key(0xffea,false);
							alt_mode = false;
						}
						update_ctrl_shift_alt();
						return true;
					// Left shift is released only if its flag is still set, because a character
					// typed through my_keypressed may already have released it.
					case KeyEvent.KEYCODE_SHIFT_LEFT:
						if (shift_mode)
						{
							do_raw_key(0xffe1,false);
							shift_mode = false;
						}
						update_ctrl_shift_alt();
						return true;
					case KeyEvent.KEYCODE_SHIFT_RIGHT:
						do_raw_key(0xffe2,false);
						shift_mode = false;
						update_ctrl_shift_alt();
						return true;
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
					case KeyEvent.KEYCODE_MENU:
						break; // handled below
					default:
						return false;
					}
				}

				// From here the event is a key-down or repeat, or a volume or Menu key-up.
				// Modifier presses are sent only when the flag was clear, so auto-repeat does not
				// resend them; on macOS hosts meta and alt are sent on every such event.
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_CTRL_LEFT:
					if (!ctrl_mode)
					{
						ctrl_mode = true;
						do_raw_key(0xffe3,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_CTRL_RIGHT:
					if (!ctrl_mode)
					{
						ctrl_mode = true;
						do_raw_key(0xffe4,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_META_LEFT:
				case KeyEvent.KEYCODE_META_RIGHT:
					if (myconfig.hostary[myconfig.param_my_session].macosx)
					{
						do_raw_key(0xffe9,true);
						apple_mode = true;
						update_ctrl_shift_alt();
						return true;
					}
					if (!win_mode)
					{
						win_mode = true;
						do_raw_key(0xffeb,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_ALT_LEFT:
					if (myconfig.hostary[myconfig.param_my_session].macosx)
					{
						do_raw_key(0xffe7,true);
						option_mode = true;
						update_ctrl_shift_alt();
						return true;
					}
					if (!alt_mode)
					{
						alt_mode = true;
						do_raw_key(0xffe9,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_ALT_RIGHT:
					if (myconfig.hostary[myconfig.param_my_session].macosx)
					{
						do_raw_key(0xffe7,true);
						option_mode = true;
						update_ctrl_shift_alt();
						return true;
					}
					if (!alt_mode)
					{
						alt_mode = true;
						do_raw_key(0xffea,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_SHIFT_LEFT:
					if (!shift_mode)
					{
						shift_mode = true;
						do_raw_key(0xffe1,true);
						update_ctrl_shift_alt();
					}
					return true;
				case KeyEvent.KEYCODE_SHIFT_RIGHT:
					if (!shift_mode)
					{
						shift_mode = true;
						do_raw_key(0xffe2,true);
						update_ctrl_shift_alt();
					}
					return true;
				}

				// letter keys A..Z with a hardware modifier held are sent as 'a'..'z'
				if ((ctrl || alt || meta) && keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)
				{
					// Example: KEYCODE_C is 31 and 31 + 68 = 99, the code of c. all is false
					// because the modifier is still physically held and its own key-up releases
					// it.
					my_keypressed(keyCode + 68, false);
					update_ctrl_shift_alt();
					return true;
				}

				switch (keyCode)
				{
				case KeyEvent.KEYCODE_TAB:
					do_function_key(KEY_TAB);
					return true;
				// A gamepad Y button toggles alt: keysym 0xffe7 on hosts with a non-zero
				// keyboardtype, 0xffe9 otherwise, tracked in alt_mode in both cases.
				case KeyEvent.KEYCODE_BUTTON_Y:
					if (alt_mode)
					{
						if (myconfig.hostary[myconfig.param_my_session].keyboardtype != 0)
							do_raw_key(0xffe7,false);
						else
							do_raw_key(0xffe9,false);
						alt_mode = false;
					}
					else
					{
						if (myconfig.hostary[myconfig.param_my_session].keyboardtype != 0)
							do_raw_key(0xffe7,true);
						else
							do_raw_key(0xffe9,true);
						alt_mode = true;
					}
					update_ctrl_shift_alt();
					return true;
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					do_function_key(KEY_ENTER);
					return true;
				case KeyEvent.KEYCODE_DEL: // backspace
					do_function_key(KEY_BACKSPACE);
					return true;
				case KeyEvent.KEYCODE_PAGE_UP:
					do_function_key(KEY_PGUP);
					return true;
				case KeyEvent.KEYCODE_PAGE_DOWN:
					do_function_key(KEY_PGDN);
					return true;
				case KeyEvent.KEYCODE_ESCAPE:
					do_function_key(KEY_ESC);
					return true;
				case KeyEvent.KEYCODE_FORWARD_DEL: // forward delete
					do_function_key(KEY_DEL);
					return true;
				case KeyEvent.KEYCODE_MOVE_HOME: // home
					do_function_key(KEY_HOME);
					return true;
				case KeyEvent.KEYCODE_MOVE_END: // end
					do_function_key(KEY_END);
					return true;
				case KeyEvent.KEYCODE_INSERT:
					do_function_key(KEY_INSERT);
					return true;
				// Forward and media-play toggle the apple modifier, keysym 0xffe9, without
				// recolouring the buttons.
				case KeyEvent.KEYCODE_FORWARD:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (apple_mode)
					{
						do_raw_key(0xffe9,false);
						apple_mode = false;
					}
					else
					{
						do_raw_key(0xffe9,true);
						apple_mode = true;
					}
					return true;
				case KeyEvent.KEYCODE_F1: do_function_key(KEY_F1); return true;
				case KeyEvent.KEYCODE_F2: do_function_key(KEY_F2); return true;
				case KeyEvent.KEYCODE_F3: do_function_key(KEY_F3); return true;
				case KeyEvent.KEYCODE_F4: do_function_key(KEY_F4); return true;
				case KeyEvent.KEYCODE_F5: do_function_key(KEY_F5); return true;
				case KeyEvent.KEYCODE_F6: do_function_key(KEY_F6); return true;
				case KeyEvent.KEYCODE_F7: do_function_key(KEY_F7); return true;
				case KeyEvent.KEYCODE_F8: do_function_key(KEY_F8); return true;
				case KeyEvent.KEYCODE_F9: do_function_key(KEY_F9); return true;
				case KeyEvent.KEYCODE_F10: do_function_key(KEY_F10); return true;
				case KeyEvent.KEYCODE_F11: do_function_key(KEY_F11); return true;
				case KeyEvent.KEYCODE_F12: do_function_key(KEY_F12); return true;
				// With num lock off the keypad dot acts as Delete; with it on, returning false
				// lets the character arrive through the text field.
				case KeyEvent.KEYCODE_NUMPAD_DOT:
				case KeyEvent.KEYCODE_NUMPAD_COMMA:
					if (numlock) return false;
					do_function_key(KEY_DEL);
					return true;
				}

				// Volume key-ups are consumed because the key-down already ran the configured
				// action. A Menu key-up right after a long press that toggled the keyboard is
				// swallowed; any other key-up clears popkeyboard_forced.
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					if (KeyEvent.KEYCODE_VOLUME_UP == keyCode || KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) return true;
					if (popkeyboard_forced && KeyEvent.KEYCODE_MENU == keyCode)
					{
						popkeyboard_forced = false;
						return true;
					}
					popkeyboard_forced = false;
				}
				else if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE)
				{
					// Back from a mouse source is swallowed. Otherwise it first brings back a
					// hidden action bar, and only with the bar visible does it end the session, at
					// once or after confirmation when param_confirmexit is set.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						if (event.getSource() == InputDevice.SOURCE_MOUSE) return true; // back from a mouse button
						ActionBar actionBar = getActionBar();
						if (!actionBar.isShowing())
						{
							actionBar.show();
							return true;
						}
						if (!myconfig.param_confirmexit)
						{
							stop_scroll_timer();
							if (timer_lite != null) timer_lite.cancel();
							finish();
						}
						else
							show_message_abort("Do you want to close the session with the VNC Server?");
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_TAB)
					{
						do_function_key(KEY_TAB);
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_MENU) // menu, long press toggles the soft keyboard
					{
						// Only the first repeat (repeat count 1) toggles, so holding the key
						// longer does not flip it back; a plain press returns false and the system
						// opens the options menu.
						if (event.getRepeatCount() > 0)
						{
							if (event.getRepeatCount() == 1)
							{
								((InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,0);
								if (terminal != null)
								{
									if (terminal.show_keyboard_flag)
										terminal.show_keyboard_flag = false;
									else
										terminal.show_keyboard_flag = true;
									terminal.rewrite_screen();
								}
								popkeyboard_forced = true;
							}
							return true;
						}
						return false;
					}
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						do_function_key(KEY_ENTER);
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_DEL)
					{
						do_function_key(KEY_DEL);
						return true;
					}
					switch (keyCode)
					{
					case KeyEvent.KEYCODE_DPAD_UP: do_function_key(KEY_UP); return true;
					case KeyEvent.KEYCODE_DPAD_DOWN: do_function_key(KEY_DOWN); return true;
					case KeyEvent.KEYCODE_DPAD_LEFT: do_function_key(KEY_LEFT); return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT: do_function_key(KEY_RIGHT); return true;
					case KeyEvent.KEYCODE_DPAD_CENTER: do_function_key(KEY_ENTER); return true;
					// Volume keys run the action names chosen in settings through do_customer_key,
					// such as Quick Zoom or Right Click.
					case KeyEvent.KEYCODE_VOLUME_UP:
						do_customer_key(myconfig.param_sound_up);
						return true;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						do_customer_key(myconfig.param_sound_down);
						return true;
					}
				}
				return false;
			}
		});
		if (myconfig.param_fullscreen)  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("VNC");

		user_close_session = false;

		terminal.x_offset = 0;
		terminal.y_offset = 0;
		
	    // The handler is created here on the UI thread, so socket messages are handled there; the
	    // socket worker is built but not started until the password step below allows it.
	    hnd_handle = new MyHandler(this);
	    st = new MySocketClass(hnd_handle, this);
	    param_port=5900;
	    try { 	        
	    	param_port               = Integer.parseInt(myconfig.hostary[myconfig.param_my_session].port); 
	    }
	    catch(Exception e) { 	    	
	    }
	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // A dim-screen wake lock keeps the display on while param_screenon is set; onStart
	    // reacquires it and onStop releases it.
	    powerlock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VNC");
	    
	    WifiManager wm =(WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    wififorever = wm.createWifiLock("vnc99");
	    connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // The Wi-Fi lock is taken only when the active network is Wi-Fi at connect time.
	    if (myconfig.param_wifilock) 
	    {
	        NetworkInfo nwInfo = connectivityManager.getActiveNetworkInfo();
	        if (nwInfo!= null &&  (nwInfo.getType() == ConnectivityManager.TYPE_WIFI))
	        {
	        	wififorever.acquire();
	        }
	    }
	    if (powerlock != null && myconfig.param_screenon) powerlock.acquire();
	    myconfig.globalpassword = ""; // will be filled if we need the password. 

	   	st.Port = param_port;
	   	st.Server = myconfig.hostary[myconfig.param_my_session].ip;

	    // Three start paths: a non-mac, non-WayVNC host without a stored password prompts for the
	    // VNC password; a non-mac, non-WayVNC host with one, or any host with a stored
	    // macxpassword, connects at once; a mac or WayVNC host without macxpassword needs macxuser
	    // and prompts for the user password. Each path calls RunSocket at most once.
	    if (
	    		(myconfig.hostary[myconfig.param_my_session].macosx == false)
	    		&&
	    		(myconfig.hostary[myconfig.param_my_session].wayvnc == false)
	    		&&
	    			(myconfig.hostary[myconfig.param_my_session].password==null ||
					myconfig.hostary[myconfig.param_my_session].password.length() == 0
					)
			) // password needed
	   	{
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("VNC Password");

	    	// Set an EditText view to get user input 
	    	final EditText input = new EditText(this);
	    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	    	builder.setView(input);
	    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			// An empty entry, after trimming, ends the activity instead of connecting.
	    			String value = input.getText().toString().trim();
	    			if ( value == null || value.length() == 0)
	    			{
	    				Toast.makeText(getApplicationContext(), "VNC password is missing",Toast.LENGTH_LONG).show();
	    				stop_scroll_timer();
	    				if (timer_lite != null) timer_lite.cancel();
	    	    		finish();
	    	    		return;
	    			}
	    			myconfig.globalpassword = value;
	    		    st.RunSocket();
	    		}
	    	});
	    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.cancel();
	    			stop_scroll_timer();
					if (timer_lite != null) timer_lite.cancel();
	    			finish();
	    			return;
	    		}
	    	});
	    	builder.show();
	    }
	   	else
	   	{
	   		if (
	   				(
	   						(myconfig.hostary[myconfig.param_my_session].macosx == false)
	   						&&
	   				   	    (myconfig.hostary[myconfig.param_my_session].wayvnc == false)
	   				)
	   				|| (
							myconfig.hostary[myconfig.param_my_session].macxpassword != null 
							&&
							myconfig.hostary[myconfig.param_my_session].macxpassword.length() != 0
	   					)
	   		)
	   		{
	   	 	    st.RunSocket();
	   		}
	   		else
	   		{
		   		// Without a configured user name the session cannot log in, so the activity ends
		   		// with a hint instead of prompting.
		   		if (
		   				(myconfig.hostary[myconfig.param_my_session].macxuser == null 
						||
						myconfig.hostary[myconfig.param_my_session].macxuser.length() == 0
						)
	   				)  // username is missing
		   		{
		   			Toast.makeText(getApplicationContext(), "User ID must first be configured in menu - configure",Toast.LENGTH_LONG).show();
		   			stop_scroll_timer();
		   			if (timer_lite != null) timer_lite.cancel();
		   			finish();
		   			return;
		   		}
		   	
		   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   		if (myconfig.hostary[myconfig.param_my_session].macosx == true)
		   			builder.setTitle("macOS User Password");
		   		else
		   			builder.setTitle("WayVNC User Password");

		    	// Set an EditText view to get user input 
		    	final EditText input = new EditText(this);
		    	input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		    	builder.setView(input);
		    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			String value = input.getText().toString().trim();
		    			if ( value == null || value.length() == 0)
		    			{
		    				Toast.makeText(getApplicationContext(), "MacOS password is missing",Toast.LENGTH_LONG).show();
		    				stop_scroll_timer();
		    				if (timer_lite != null) timer_lite.cancel();
		    	    		finish();
		    	    		return;
		    			}
		    			myconfig.globalpassword = value;
		    		    st.RunSocket();
		    		}
		    	});
		    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			dialog.cancel();
		    			stop_scroll_timer();
		    			if (timer_lite != null) timer_lite.cancel();
		    			finish();
		    			return;
		    		}
		    	});
		    	builder.show();
		   	}
	   	}
		   	// The field-clearing check in keytask starts at once and repeats every 40 ms on the
		   	// timer's own thread.
		   	keytask t = new keytask();
		 	key_timer = new Timer();
		   	key_timer.scheduleAtFixedRate(t, 0,40 );
		   	LinearLayout lay = new LinearLayout(this);
		   	lay.setOrientation(LinearLayout.VERTICAL);

		   	// Reads the top of the visible display frame into titleBarHeight from a posted
		   	// runnable rather than during onCreate.
		   	lay.post(new Runnable() {
		   		public void run() {
		   			Rect rectgle= new Rect();
		   			Window window= getWindow();
		   			window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		   			titleBarHeight = rectgle.top;
		   		}
		   	});
		   	lite_secondleft = LITESECONDSLEFT;
		   	// In lite mode a one-second countdown runs on the UI thread; example: with 299 seconds
		   	// left, min is 4 and sec is 299 - 240 = 59. At 0 the timer is cancelled and
		   	// close_lite_running asks the user to end the session.
		   	if (myconfig.is_lite2)
		   	{
		    					timer_lite = new Timer();
			   TimerTask m_timerTask = new TimerTask() {
				        @Override
				        public void run() {
				            runOnUiThread(new Runnable() {
				                @SuppressLint("DefaultLocale")
								@Override
				                public void run() {
				                	lite_secondleft--;
				                	int min = lite_secondleft / 60;
				                	int sec = lite_secondleft-( min * 60 );
				               	getActionBar().setTitle("VNC Lite: "+String.format("%2d:%S", min,sec));
				                	
				                    if(lite_secondleft <=0){
				                            timer_lite.cancel();
				                            close_lite_running();
				                    }
				                }
				            });
				        }
				    };
					 timer_lite.scheduleAtFixedRate(m_timerTask, 1000, 1000);

		   	}

	}

	public void update() {
		xvt.do_vnc_update_now();
	}
	
	/**
	 * Tells the user the lite session has ended; both buttons stop the scroll timer and finish,
	 * the positive one after opening the upgrade page. The dialog is not shown once the activity
	 * is finishing.
	 */
	public void close_lite_running() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this)
	                .setTitle("Information")
	                .setMessage("The Lite version must close a session to the Server after 5 minutes. Please consider upgrading Acme Viewer to the paid version.")
	                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
	                	public void onClick(DialogInterface dialog_unused, int which_unused) {
	    					stop_scroll_timer();
		    				finish();
	                	return;
	                }
	    			});
	                builder.setPositiveButton("Get the full version today",
	                		new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog_unused, int which_unused) {
	    							
	    	    					stop_scroll_timer();

	    	                        if (myconfig.is_google_store)
	    							{
	    								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pub:ExamplePublisher"));
	    								startActivity(intent);
	    							}
	    							else
	    							{
	    								Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://vendor.example/android_vnc.htm"));        		    		
	    								startActivity(intent);
	    							}
	    		    				finish();
	    	    					return;
	
	    					}
	                });

	                if (!isFinishing())
	                	builder.show();
    }  
	/**
	 * Starts a fresh connection on the same activity: decoder and handshake go back to
	 * WAIT_VERSION, buffered input and queued output are dropped, input is locked again, and a new
	 * MySocketClass is started. hnd_handle is null only when onCreate returned before creating it.
	 */
	public void restart_connection() {
        if(hnd_handle==null) return;
		xvt.init_vnc();
		my_state = WAIT_VERSION;
		data_ing_len = 0;
		// nothing queued for the old connection goes out before the new one's version
		data_outg_size = 0;
		lock_keyboard = true;
		xvt.clear_after_reconnect();

		st = null;
		st = new MySocketClass(hnd_handle, this);
    	st.Port = param_port;
    	st.Server = myconfig.hostary[myconfig.param_my_session].ip;

	    	
	    st.RunSocket();
	}		
	/**
	 * Runs a named action chosen in settings for a volume key; names match exactly and
	 * case-sensitively, and an unknown name does nothing. Modifier actions toggle the sticky flag
	 * and send the press or release but, unlike onClick, do not recolour the buttons.
	 */
	private void do_customer_key(String keyname)
	{
		if (keyname.equals("Quick Zoom")) //
		{
			// Quick Zoom flips between zoom factors 1.0 and 10.0; any other current value goes to
			// 1.0.
			if (terminal.zoom_factor==1.0f)
				terminal.zoom_factor = 10.0f;
			else
				terminal.zoom_factor = 1.0f;
			terminal.rewrite_screen();
		}
		if (keyname.equals("Keys")) //
		{
			if (pop_keyboard_active ==  KEYBOARD_NONE)
					load_pop_keyboard(KEYBOARD_F1_F12);
				else
					load_pop_keyboard(KEYBOARD_NONE);
		}
        if (keyname.equals("Right Click")) 
        {
        	if (terminal.next_right_click)
        	{
        		do_a_toast("Cancel right click");
        		terminal.next_right_click = false;
        	}
        	else
        	{
        		do_a_toast("Next tap is a mouse right click");
        		terminal.next_right_click = true;
        	}
        }

        if (keyname.equals("Mouse hover")) // 
        {
        	if (terminal.hover_mode)
        	{
        		do_a_toast("Cancel hover mode");
        		terminal.hover_mode = false;
        	}
        	else
        	{
        		do_a_toast("Mouse hover mode");
        		terminal.hover_mode = true;
        	}
        }

        
		if (keyname.equals("Ctrl")) //
		{
			if (ctrl_mode)
			{
				do_raw_key(0xffe3,false);
				ctrl_mode = false;
			}
			else
			{
				do_raw_key(0xffe3,true);
				ctrl_mode = true;
			}
		}

		if (keyname.equals("Alt")) //
		{
			if (alt_mode)
			{
				do_raw_key(0xffe9,false);
				alt_mode = false;
			}
			else
			{
				do_raw_key(0xffe9,true);
				alt_mode = true;
			}
		}

		if (keyname.equals("Command")) //
		{
			if (apple_mode)
			{
				do_raw_key(0xffe9,false);
				apple_mode = false;
			}
			else
			{
				do_raw_key(0xffe9,true);
				apple_mode = true;
			}
		}

		if (keyname.equals("Option")) //
		{
			if (option_mode)
			{
				do_raw_key(0xffe7,false);
				option_mode = false;
			}
			else
			{
				do_raw_key(0xffe7,true);
				option_mode = true;
			}
		}
		if (keyname.equals("Enter")) //
		{
			do_function_key(KEY_ENTER);
		}

		if (keyname.equals("Page Down")) //
		{
			do_function_key(KEY_PGDN);
		}
		if (keyname.equals("Page Up")) //
		{
			do_function_key(KEY_PGUP);
		}
	}
	
	/**
	 * Sticky modifier state: true means the press has been sent and the release is still owed.
	 * alt_mode and apple_mode both use keysym 0xffe9, and option_mode uses 0xffe7.
	 */
	boolean win_mode = false;
	boolean alt_mode = false;

	boolean apple_mode = false;
	boolean option_mode = false;

	boolean shift_mode = false;
	boolean ctrl_mode = false;


	/**
	 * Types one character and does nothing while offline. macOS hosts with a non-zero keyboardtype
	 * look it up in a per-layout scan-code table and send each stroke with do_raw_key_mac; other
	 * hosts get a plain keysym press and release. With all set, every sticky modifier is released
	 * afterwards and its flag cleared.
	 */
	public void my_keypressed(int value,boolean all) {
		// U+20AC, the euro sign, is folded to 0x80 before lookup or sending.
		if (value == 0x20AC) value = 0x80;

		if (online == false) return;
		
		if (myconfig.hostary[myconfig.param_my_session].macosx && myconfig.hostary[myconfig.param_my_session].keyboardtype != 0)
		{
			int scan1;
			int scan2;

			// Only the low byte indexes the table, so characters above 0xff share entries with
			// lower ones. Each entry gives up to two strokes: -1 means none, bit 0x100 asks for
			// option held and bit 0x200 for shift held around the stroke, and the low 8 bits are
			// the scan code sent. Example: an entry of 0x205 sends shift down, scan 0x05 down and
			// up, then shift up.
			switch (myconfig.hostary[myconfig.param_my_session].keyboardtype )
			{
			case 1:
				scan1 = keyboardmap.my_scan_us[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_us[0x00ff&value][1];
				break;
			case 2:
				scan1 = keyboardmap.my_scan_dk[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_dk[0x00ff&value][1];
				break;
			case 3:
				scan1 = keyboardmap.my_scan_french[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_french[0x00ff&value][1];
				break;
			case 4:
				scan1 = keyboardmap.my_scan_german[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_german[0x00ff&value][1];
				break;
			case 5: // Spanish_iso
				scan1 = keyboardmap.my_scan_spanish_iso[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_spanish_iso[0x00ff&value][1];
				break;
			case 6: // canada_french
				scan1 = keyboardmap.my_scan_canada_french[0x00ff&value][0];
				scan2 = keyboardmap.my_scan_canada_french[0x00ff&value][1];
				break;
			default:
				scan1 = 0;
				scan2 = 0;
				break;
			}

			if (scan1 != -1) // first press
			{
				if ((scan1&0x100) == 0x100) // option down
				{
					if (option_mode == false) // not already down
					{
						do_raw_key(0xffe7,true);
					}
				}

				if ((scan1&0x200) == 0x200) // Shift down
				{
					do_raw_key(0xffe1,true);
				}
			
				do_raw_key_mac(value&0xff,scan1,true);
				do_raw_key_mac(value&0xff,scan1,false);
				
				if ((scan1&0x200) == 0x200) // Shift
				{
					do_raw_key(0xffe1,false);
				}

				if ((scan1&0x100) == 0x100) // option down
				{
					do_raw_key(0xffe7,false);
				}
			}
			
			// For a second stroke needing option, option is pressed here and option_mode set, so
			// the inner check below does not press it again.
			if (scan2 != -1 && (scan2&0x100) == 0x100) // option down
			{
				if (option_mode == false) // not already down
				{
					option_mode = true;
					do_raw_key(0xffe7,true);
				}
			}

			if (scan2 != -1) // second press
			{
				if ((scan2&0x200) == 0x200) // Shift down
				{
					do_raw_key(0xffe1,true);
				}

				if ((scan2&0x100) == 0x100) // option is down
				{
					if (option_mode == false) 
					{
						do_raw_key(0xffe7,true);	
					}
				}
				do_raw_key_mac(value&0xff,scan2,true);
				do_raw_key_mac(value&0xff,scan2,false);
				
				if ((scan2&0x200) == 0x200) // Shift
				{
					do_raw_key(0xffe1,false);
				}

				if ((scan2&0x100) == 0x100) // option down
				{
					do_raw_key(0xffe7,false);
				}
			}
		}	
		else
		{			
			// The character code itself is the keysym, e.g. a as 0x61; X11 keysyms for Latin-1
			// characters equal their codes.
			do_raw_key(value,true);
			do_raw_key(value,false);
		}

		// all is false when a modifier is physically held, so the sticky flags and their held keys
		// are left alone.
		if (all == false) return;
		if (alt_mode)
		{
			do_raw_key(0xffe9,false);
			alt_mode = false;
		}
		if (apple_mode)
		{
			do_raw_key(0xffe9,false);
			apple_mode = false;
		}
		if (option_mode)
		{
			do_raw_key(0xffe7,false);
			option_mode = false;
		}

		if (ctrl_mode)
		{
			do_raw_key(0xffe3,false);
			ctrl_mode = false;
		}
		if (shift_mode)
		{
			do_raw_key(0xffe1,false);
			shift_mode = false;
		}
		
	}

	/**
	 * Local key numbers understood by do_function_key, not keysyms; do_function_key maps each to
	 * its keysym.
	 */
	public final int KEY_F1 = 22;
	public final int KEY_F2 = 23;
	public final int KEY_F3 = 24;
	public final int KEY_F4 = 25;
	public final int KEY_F5 = 26;
	public final int KEY_F6 = 27;
	public final int KEY_F7 = 28;
	public final int KEY_F8 = 29;
	public final int KEY_F9 = 30;
	public final int KEY_F10 = 31;
	public final int KEY_F11 = 32;
	public final int KEY_F12 = 33;
	public final int KEY_ENTER = 46;
	public final int KEY_PGUP = 49;
	public final int KEY_PGDN = 50;
	public final int KEY_UP = 51;
	public final int KEY_DOWN = 52;
	public final int KEY_LEFT = 53;
	public final int KEY_RIGHT = 54;
	public final int KEY_DEL = 55;
	public final int KEY_TAB = 56;
	public final int KEY_ESC = 57;
	public final int KEY_WINDOWS = 58;
	public final int KEY_CTRLALTDEL = 59;
	public final int KEY_ALT_TAB = 60;
	public final int KEY_ALT_F4 = 61;
	public final int KEY_HOME = 62;
	public final int KEY_INSERT = 63;
	public final int KEY_END = 64;
	public final int KEY_BACKSPACE = 65;


	/**
	 * Sends a named key as its keysym and does nothing while offline. Most keys go through
	 * do_raw_key2, which also releases sticky modifiers; backspace and the arrows use do_raw_key
	 * directly, so held modifiers stay held, e.g. shift stays down across several arrow presses.
	 */
	public void do_function_key(int key)
	{
		if (online == false) return;
		
		switch(key)
		{
		case KEY_ENTER: // enter
			do_raw_key2(0xff0d);
			return;
		case KEY_F1: // F1
			do_raw_key2(0xffbe);
			return;
		case KEY_F2: // F2
			do_raw_key2(0xffbf);
			return;
		case KEY_F3: // F3
			do_raw_key2(0xffc0);

			return;		
		case KEY_F4: // F4
			do_raw_key2(0xffc1);
			return;
		case KEY_F5: // F5
			do_raw_key2(0xffc2);
			return;
		case KEY_F6: // F6
			do_raw_key2(0xffc3);
			return;		
		case KEY_F7: // F7
			do_raw_key2(0xffc4);
			return;
		case KEY_F8: // F8
			do_raw_key2(0xffc5);
			return;
		case KEY_F9: // F9
			do_raw_key2(0xffc6);
			return;		
		case KEY_F10: // F10
			do_raw_key2(0xffc7);
			return;
		case KEY_F11: // F11
			do_raw_key2(0xffc8);

			return;		
		case KEY_F12: // F12
			do_raw_key2(0xffc9);
			return;
		case KEY_PGUP: // PGUP
			do_raw_key2(0xff55);
			return;
		case KEY_PGDN: // PGDN
			do_raw_key2(0xff56);
			return;

		case KEY_BACKSPACE: // Backspace
			do_raw_key(0xff08,true);
			do_raw_key(0xff08,false);
			return;
		case KEY_UP: // UP
			do_raw_key(0xff52,true);
			do_raw_key(0xff52,false);
			return;
		case KEY_DOWN: // DOWN
			do_raw_key(0xff54,true);
			do_raw_key(0xff54,false);
			return;
		case KEY_LEFT: // LEFT
			do_raw_key(0xff51,true);
			do_raw_key(0xff51,false);
			return;
		case KEY_RIGHT: // RIGHT
			do_raw_key(0xff53,true);
			do_raw_key(0xff53,false);
			return;
		case KEY_DEL: // DELKEY
			do_raw_key2(0xffff);
			return;
		case KEY_TAB: // TABKEY
			do_raw_key2(0xff09);
			return;
		case KEY_INSERT: // INSERTKEY
			do_raw_key2(0xff63);
			return;
		case KEY_END: // ENDKEY
			do_raw_key2(0xff57);
			return;
		case KEY_HOME: // HOMEKEY
			do_raw_key2(0xff50);
			return;
		case KEY_ESC: // ESCKEY
			do_raw_key2(0xff1b);
			return;
		case KEY_WINDOWS:
			do_raw_key2(0xffeb);
			return;
		// Presses alt and ctrl unless already held and marks both sticky, so the do_raw_key2 call
		// that sends Delete (0xffff, as for KEY_DEL) releases both afterwards.
		case KEY_CTRLALTDEL:
			if (alt_mode == false)
			{
				do_raw_key(0xffe9,true);
			}
			if (ctrl_mode == false)
			{
				do_raw_key(0xffe3,true);
			}
			alt_mode = true;
			ctrl_mode = true;
			do_raw_key2(0xffff);
			return;
		// Same pattern with alt alone: 0xffc1 is the F4 keysym from KEY_F4 above, and 0xff09 below
		// is the Tab keysym from KEY_TAB.
		case KEY_ALT_F4:
			if (alt_mode == false)
			{
				do_raw_key(0xffe9,true);
			}
			alt_mode = true;
			do_raw_key2(0xffc1);
			return;
		case KEY_ALT_TAB:
			if (alt_mode == false)
			{
				do_raw_key(0xffe9,true);
			}
			alt_mode = true;
			do_raw_key2(0xff09);
			return;

		}
	}


	/**
	 * Sends a press and release, then releases each sticky modifier whose flag is set and clears
	 * it; apple_mode and alt_mode release the same keysym 0xffe9.
	 */
	void do_raw_key2(int keyvalue)
	{
		do_raw_key(keyvalue,true);
		do_raw_key(keyvalue,false);

		if (alt_mode)
		{
			alt_mode = false;
			do_raw_key(0xffe9,false);
		}
		if (apple_mode)
		{
			apple_mode = false;
			do_raw_key(0xffe9,false);
		}
		if (option_mode)
		{
			option_mode = false;
			do_raw_key(0xffe7,false);
		}
		if (ctrl_mode)
		{
			ctrl_mode = false;
			do_raw_key(0xffe3,false);
		}
		if (shift_mode)
		{
			shift_mode = false;
			do_raw_key(0xffe1,false);
		}		
	}



	/**
	 * Builds an 18-byte key message for macOS hosts: byte 0 is 16, byte 3 is 1 on the first call
	 * (up true) and 0 on the second, the 16-bit character goes at offset 6, the scan code at 17
	 * and random filler at 9 to 11. Bytes 2 to 17 then pass through xvt.do_ard_encrypt before the
	 * message is queued.
	 */
	void do_raw_key_mac(int keyvalue,int scan,boolean up)
	{
		byte a[] = new byte[18];

		for (int i = 0 ; i < a.length ; i++) a[i] = 0;

		a[0] = 16;
		a[1] = 1;
		a[2] = -1;

		if (up)
			a[3] = 1;
		else
			a[3] = 0;
		a[15] = (byte)0xcd;
		a[17] = (byte)scan;
		xvt.put16(a, 6, keyvalue);

		a[9] = xvt.random_byte();
		a[10] = xvt.random_byte();
		a[11] = xvt.random_byte();

		xvt.do_ard_encrypt(a,2,16);		
		savedata("after crypt",a,0,a.length);
		send_raw_data(a,a.length);
	}

	/**
	 * Queues an RFB KeyEvent: type 4, down-flag 1 when up is true (callers pass true for the
	 * press), two padding bytes and a 4-byte keysym, 8 bytes in all; the array has room for 10 but
	 * only 8 are sent. Dropped while lock_keyboard is set.
	 */
	void do_raw_key(int keyvalue,boolean up)
	{
		byte a[] = new byte[10];

		if (lock_keyboard) return;
		
		a[0] = 4;
		if (up)
			a[1] = 1;
		else
			a[1] = 0;
		a[2] = 0;
		a[3] = 0;
		xvt.put32(a, 4, keyvalue);
		send_raw_data(a,8);
	}
	
	/**
	 * Queues an RFB ClientCutText message: type 6, three padding bytes, a 4-byte length and then
	 * len bytes of text; data must hold at least len bytes.
	 */
	void clientcuttext(byte [] data, int len)
	{
		byte a[] = new byte[8+len];
		a[0] = 6;
		a[1] = 0;
        a[2] = 0;
        a[3] = 0;
        xvt.put32(a,4, len);
        for (int i = 0 ; i < len ; i++)
        	a[8+i] = data[i];
		send_raw_data(a,8+len);
	}

	/**
	 * True until the server-init step succeeds; do_raw_key and a_mouse_event drop events while it
	 * is set.
	 */
	public boolean lock_keyboard = false;

	/**
	 * Routes a touch event to one pointer message: move or drag first, then double click, then
	 * left button; anything else is a right-button event, pressed when B_DOWN is set.
	 */
	public void a_mouse_event(int x,int y,int what)
	{
		boolean down = false;
		if (lock_keyboard) return;
		if ((what&B_DOWN)>0) down = true;
		
		if ((what&B_MOVE)>0 || (what&B_DRAG)>0)
		{
			do_mouse_move(x,y);
		}
		else
		if ((what&B_2CLICK)>0)
		{			
			do_mouse_left_button2click(x,y);
		}
		else
		if ((what&B_LEFT)>0)
		{
			do_mouse_left_button(x,y,down);
		}
		else
		{
			do_mouse_right_button(x,y,down);
		}
	}
	
	/**
	 * RFB PointerEvent: type 5, button mask (1 while the left button is down), then x and y as
	 * 16-bit values.
	 */
	void do_mouse_left_button(int x,int y,boolean down)
	{
		byte a[] = new byte[6];

		a[0] = 5;
		if (down)
			a[1] = 1;
		else
			a[1] = 0;

		xvt.put16(a, 2, x);
		xvt.put16(a, 4, y);
		send_raw_data(a,a.length);
	}

	/**
	 * Sends one wheel press at the current pointer position: mask 0x08 (button 4) when down is
	 * true, 0x10 (button 5) otherwise, the buttons RFB servers read as wheel up and down. No
	 * release follows; onClick repeats it 8 times per tap.
	 */
	void pda_do_mouse_wheel(int what,boolean down)
	{
		byte a[] = new byte[6];
		int button;

		if (down)
			button = 0x08;
		else
			button = 0x10;

		a[0] = 5;
		a[1] = (byte)button;

		xvt.put16(a, 2, terminal.mouse_x);
		xvt.put16(a, 4, terminal.mouse_y);
		send_raw_data(a,a.length);
	}

	/**
	 * On hosts with a non-zero keyboardtype a right click is sent as control plus the left button:
	 * ctrl (0xffe3) goes down before the button press and up after the button release. Other hosts
	 * get button mask 4.
	 */
	void do_mouse_right_button(int x,int y,boolean down)
	{
		byte a[] ;
		if (myconfig.hostary[myconfig.param_my_session].keyboardtype != 0) // apple
		{
			if (down)
			{
				a =  new byte[10];
				a[0] = 4;
				a[1] = 1;
				a[2] = 0;
				a[3] = 0;
				xvt.put32(a,4,0xffe3);
				send_raw_data(a,8);
			}
			byte b[] = new byte[6];

			b[0] = 5;
			if (down)
				b[1] = 1;
			else
				b[1] = 0;

			xvt.put16(b, 2, x);
			xvt.put16(b, 4, y);
			send_raw_data(b,b.length);
			if (down == false)
			{
				a =  new byte[10];
				a[0] = 4;
				a[1] = 0;
				a[2] = 0;
				a[3] = 0;
				xvt.put32(a,4,0xffe3);
				send_raw_data(a,8);
			}
			return;
		}
		
		
		a = new byte[6];

		a[0] = 5;
		if (down)
			a[1] = 4;
		else
			a[1] = 0;

		xvt.put16(a, 2, x);
		xvt.put16(a, 4, y);
		send_raw_data(a,a.length);
	}
	
	/**
	 * A double click is two complete press-release pairs at the same point, queued back to back.
	 */
	void do_mouse_left_button2click(int x,int y)
	{
		do_mouse_left_button(x,y,true);
		do_mouse_left_button(x,y,false);

		do_mouse_left_button(x,y,true);
		do_mouse_left_button(x,y,false);
	}

	/**
	 * Pointer move; button 1 stays pressed while the drag button has set terminal.left_hold_down,
	 * so moves become drags. It goes out through xvt.new_send_to_net rather than send_raw_data.
	 */
	void do_mouse_move(int x,int y)
	{
		byte a[] = new byte[6];

		a[0] = 5;
		a[1] = 0;
		if (terminal.left_hold_down) a[1] = 1;
		xvt.put16(a, 2, x);
		xvt.put16(a, 4, y);
		xvt.new_send_to_net(a,a.length);
	}


	/**
	 * Confirmation dialog: Ok stops the timers and ends the activity, No only closes the dialog.
	 */
	private void show_message_abort(String txt)
	{
		new AlertDialog.Builder(this)
			.setTitle("Warning")
			.setMessage(txt)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					stop_scroll_timer();
					if (timer_lite != null) timer_lite.cancel();
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}

	/**
	 * For fatal messages: the only button stops the timers and ends the activity.
	 */
	public void show_message(String txt)
	{
		new AlertDialog.Builder(this)
			.setTitle("Information")
			.setMessage(txt)
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					stop_scroll_timer();
					if (timer_lite != null) timer_lite.cancel();
					finish();
				}
			}).show();
	}

	/**
	 * Ignores its arguments and always shows the lite-key notice.
	 */
	public void do_a_toast2(String txt, int a, int b)
	{
		new AlertDialog.Builder(this)
			.setTitle("Information")
			.setMessage("The LITE version includes only a limited set of VNC keys. This key is only possible in the paid version")
			.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
	}
	
	public void do_a_long_toast(String txt)
	{
		Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();	
	}
	public void do_a_toast(String txt)
	{
		Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();	
	}	

	// queues a message for the socket thread, which writes it out; before that thread has started
	// there is no connection, and nothing is queued
	public void send_raw_data(byte[] data, int len)
	{
		if (data_outg == null) return;
		synchronized (this)
		{
			// Grows the queue to exactly the size needed, so a burst past 65535 bytes still fits;
			// e.g. 65530 queued plus an 8-byte key event gives a 65538-byte array.
			if (data_outg_size + len > data_outg.length)
				data_outg = java.util.Arrays.copyOf(data_outg, data_outg_size + len);
			System.arraycopy(data, 0, data_outg, data_outg_size, len);
			data_outg_size += len;
		}
	}

	/**
	 * Logs len bytes from offset as hex, 16 bytes per line between BEGIN and END markers.
	 */
	public void savedata2(String txt, byte[] data, int offset, int len)
	{
		Log.e("BEGIN", txt + " size " + len);
		int i = 0;
		while (i < len)
		{
			String line = "";
			for (int j = 0 ; i < len && j < 16 ; j++, i++)
			{
				line = line + tohex(data[i + offset]) + " ";
			}
			Log.e("DATA", line);
		}
		Log.e("END", "");
	}

	/**
	 * Two lowercase hex digits of the low byte; e.g. (byte)0xcd, which is -51, gives high 12 and
	 * low 13, so cd.
	 */
	public String tohex(int value)
	{
		char[] cs = new char[2];
		int high = (value & 0xff) >> 4;
		if (high <= 9)
			cs[0] = (char) (high + '0');
		else
			cs[0] = (char) (high + 'a' - 10);
		int low = value & 0xf;
		if (low <= 9)
			cs[1] = (char) (low + '0');
		else
			cs[1] = (char) (low + 'a' - 10);
		return new String(cs);
	}

	/**
	 * Absolute difference of the two values.
	 */
	private final float my_diff(float a, float b)
	{
		if (a > b) return a - b;
		return b - a;
	}

	public void savedata(String txt, byte[] data, int offset, int len)
	{
	}

    /**
     * Receives the socket thread's messages on the UI thread: what 1 is an error that ends or
     * restarts the session, 2 a notice shown as a toast, 3 received bytes for Onterminal_data.
     */
    class MyHandler extends Handler {

    	MySessionActivity hndact;
        MyHandler(MySessionActivity act) {
        	hndact = act;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle b = msg.getData();
            switch(msg.what)
            {
               case 1:
                   String str =  b.getString("message");
                   close_all_buttons();
                   AlertDialog.Builder builder = new AlertDialog.Builder(hndact)
                      .setTitle("Information")
                      .setMessage(str)
                      .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {
        					stop_scroll_timer();
                			if (timer_lite != null) timer_lite.cancel();

                    		finish();
                          	return;
                        }
            			});
                   // Errors starting with Cannot (lookup, connect, data-layer or TLS failures) get
                   // only Ok; others, such as the server closing the session, also offer
                   // Reconnect.
                   boolean showit = true;
                   if (str.startsWith("Cannot")) showit = false;
                   if (showit)
                   builder.setPositiveButton("Reconnect",
                          new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	stop_scroll_timer();
                            	restart_connection();
                              	return;
                              }
                      });
            	Log.e("vnc","isFinishing "+isFinishing());
                  	// No dialog is shown once the activity is finishing.
                  	if (!isFinishing())
                  		{
                  		builder.show();
                  		}
                   break;
               case 2:
                   
               		String str2 =  b.getString("message");
               		do_a_toast(str2);
                   break;
               case 3:
                   byte a[] = b.getByteArray("message");
           			// Received bytes are parsed on the UI thread, the same thread that runs the
           			// key and click handlers.
           			Onterminal_data(a,0,a.length);

                   break;
            }
        }
    };

      protected void onResize(float w,float h) {

      }

      protected void   onSizeChanged   (int w,int h,int oldw,int oldh)
      {
    	  
      }
      /**
       * Creates one banner button, hidden until load_f1_f12 shows it, adds it at the front of the
       * root layout and routes its clicks to onClick; arrow glyphs get a serif face.
       */
      private Button add_button(CharSequence s)
      {
      	final Button b =  new Button(this);
      	
      	if ( s.equals("\u2191") || s.equals("\u2190") || s.equals("\u2193") || s.equals("\u2192"))
      	{
      		b.setTypeface(Typeface.SERIF);
      	}
    	b.setText(s);

        b.setBackgroundColor(Color.GRAY);
        b.setTextColor(myconfig.param_color_button);
        
		layoutwrap lay = (layoutwrap) this.findViewById(R.id.roottop);
		lay.addView(b, 0);      
    	b.bringToFront();
        b.setOnClickListener(this);
        b.setVisibility(View.INVISIBLE);

        // Returns false so the normal click still fires. On release the button flashes blue unless
        // the touch was a swipe, and a one-shot timer turns it grey after 200 ms on the UI thread.
        b.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	int action = event.getAction();
		    	switch (action) {
		    	case MotionEvent.ACTION_DOWN:
		    		ignore_knap_klik = false;
		    		last_x_motion = event.getX();
		    		break;
		    	case MotionEvent.ACTION_UP:
		    		
		    		if (ignore_knap_klik == false)
		    			b.setBackgroundColor(Color.BLUE);

		    			TimerTask task = new TimerTask() {
		    				@Override
		    		      public void run() {
		    		        runOnUiThread(new Runnable() {
		    		          @Override
		    		          public void run() {
		    		        	  b.setBackgroundColor(Color.GRAY);
		    		          }
		    		        });
		    		      }
		    		    };
		    		    
		    		    Timer timer = new Timer();
		    		    timer.schedule(task, 200);
		    			break;
		    	case MotionEvent.ACTION_MOVE:
	    			if (my_diff(last_x_motion,event.getX()) > 6)
	    			{
	    				ignore_knap_klik = true;
	    			}
		    		break;
		    	}
		    	return false;
		    }
		});

        return b;
      }
  	/**
  	 * Adds one action-bar item per enabled (x-prefixed) entry of the menu list, titled with the
  	 * rest of the string, which onOptionsItemSelected matches. A lock entry instead adds Lock (id
  	 * 27) and Unlock (id 28), of which onPrepareOptionsMenu shows one.
  	 */
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		String menu_a[] =  myconfig.get_menu_a_list();

  		for (int i = 0 ; i < menu_a.length ; i++)
  		{
  			if (menu_a[i].startsWith("x"))
  			{
   				if (menu_a[i].startsWith("xLock"))
   				{
   					menu.add(0, 27, 0, "Lock").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   					menu.add(0, 28, 0, "Unlock").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);   					
   				}
   				else
   				{
   		  			menu.add(0, 0, 0, menu_a[i].substring(1)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
   				}
   								
   	  		}
  		}
  		
  		return true;
  	}
  	 /**
  	  * Shows Unlock while terminal.lock_mode is set and Lock otherwise; invalidateOptionsMenu
  	  * after a change makes the system call this again.
  	  */
  	 @Override
    	public boolean onPrepareOptionsMenu(Menu menu) {
    	    if (terminal != null && menu.findItem(27) != null) 
    	    {
    	    	MenuItem s1 = menu.findItem(27);
    	    	MenuItem s2 = menu.findItem(28);
    	    	if (terminal.lock_mode)
    	    	{
    	    		s1.setVisible(false);
    	    		s2.setVisible(true);
    	    	}
    	    	else
    	    	{
    	    		s1.setVisible(true);
    	    		s2.setVisible(false);
    	    	}
    	    }

    		return true;
    	
    		}
    		
  // Create an intent that can start the Speech Recognizer activity
   public void do_speak()
   {
       // Check to see if a recognition activity is present
       PackageManager pm = getPackageManager();
       List<ResolveInfo> activities = pm.queryIntentActivities(
               new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
       if (activities.size() == 0) {
           Toast.makeText(this, "Voice recognizer not possible on this device",
                   Toast.LENGTH_SHORT).show(); 
           return;
       }

       // launch the speech recognition.
       Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
       // Specify the calling package to identify your application
       intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
               getClass().getPackage().getName());

       intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak now");
       intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
               RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH); 
       // The result arrives in onActivityResult and is typed by handle_speak.
       startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
   }
   
    private static final int RESULT_BARCODEANDROIDSCAN = 15;
    private static final int RESULT_NUMERIC_FROM_SCANNER = 16;
    /**
     * Types scanned or spoken text into the session. Each path sends every non-zero character with
     * my_keypressed(k, true), so sticky modifiers are released after the first character. From the
     * built-in scanner, result code 27 opens the Numeric activity, whose text returns under
     * RESULT_NUMERIC_FROM_SCANNER, and CommonStatusCodes.SUCCESS carries a Barcode extra.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) handle_speak(resultCode,data);

        else if (requestCode == RESULT_BARCODEANDROIDSCAN)
        {
			Log.d("vncdev", "RESULT_BARCODEANDROIDSCAN");
            if (resultCode == 27)
            {
                Intent mydata = new Intent(this, Numeric.class);
                startActivityForResult(mydata, RESULT_NUMERIC_FROM_SCANNER);
            }
            else if (resultCode == CommonStatusCodes.SUCCESS)
            {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
					String scanner = barcode.displayValue; 
					if (scanner != null) 
					{
						Log.d("vncdev", "RESULT_BARCODEANDROIDSCAN " +scanner);
						Log.e("VNCDEV", "scan "+scanner);
						for (int i = 0 ; i < scanner.length() ; i++)
						{
							int k = scanner.charAt(i);
							if (k > 0) my_keypressed(k,true);
						}		
					}
                }
            }
        }

        else if (requestCode == RESULT_NUMERIC_FROM_SCANNER)
        {
        	if (resultCode == 27 && data != null)
        	{
				String scanner = data.getStringExtra("data");
				if (scanner != null) 
				{
					for (int i = 0 ; i < scanner.length() ; i++)
					{
						int k = scanner.charAt(i);
						if (k > 0) my_keypressed(k,true);
					}		
				}
        	}
        }

        else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanResult != null) {
                    //handle the scan result
					String scanner = scanResult.getContents(); 
					if (scanner != null) 
					{
						for (int i = 0 ; i < scanner.length() ; i++)
						{
							int k = scanner.charAt(i);
							if (k > 0) my_keypressed(k,true);
						}		
					}
                }
            }
        }
    }
    
    /**
     * Opens the built-in barcode camera; its result returns under RESULT_BARCODEANDROIDSCAN.
     */
    public void do_android_barcode_scan()
    {
		Log.e("vncdev","do_android_barcode_scan");
		startActivityForResult(new Intent(getApplicationContext(), BarcodeCaptureActivity.class), RESULT_BARCODEANDROIDSCAN);
    }
    
	/**
	 * Types only the first recognition result; newlines become Enter, then the modifier buttons
	 * are recoloured.
	 */
	void handle_speak(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && data != null) {
			ArrayList<String> text = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (text != null && text.size() > 0) {
				
				String dat2 = text.get(0);
				int len = dat2.length();
				for (int i = 0; i < len; i++) {
					if (dat2.charAt(i) == '\n') do_function_key(KEY_ENTER); // linebreak
					else
						if (dat2.charAt(i) > 0)	my_keypressed(dat2.charAt(i),true);
				}
				this.update_ctrl_shift_alt();
			}
		}
	}



    	
	/**
	 * Resets scroll, zoom (8.0) and the banner offset and redraws after a configuration change;
	 * with fxx_offset the banner is also closed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation)
			this.is_landscape = true;
		else
			this.is_landscape = false;
		
		if (terminal !=null)
		{
		terminal.extra_y = 0;
		terminal.clear_window = true;
		terminal.x_offset = 0;
		terminal.y_offset = 0;
		terminal.zoom_factor = 8.0f;
		terminal.rewrite_screen();
		}
		if (myconfig.fxx_offset) close_all_buttons();
	}

	private Button button_shift=null;
	private Button button_ctrl=null;
	private Button button_alt=null;
	private Button button_windows=null;
	private Button button_apple=null;
	private Button button_option=null;
	private Button button_hover=null;
	private Button[] allbuttons;
	

	/**
	 * Shifts the view down by the banner height while the banner is open, but only when
	 * myconfig.fxx_offset is set; closing always resets the shift to 0. Both cases redraw.
	 */
	private void do_extra_y_dynamic(boolean on,int height)
	{
		if (terminal == null) return;
		if (on) 
		{
			if (myconfig.fxx_offset)
				terminal.extra_y = height;
			else
				terminal.extra_y = 0;
				
			terminal.rewrite_screen();
			return;
		}
		else
		{
			terminal.extra_y = 0;
			terminal.rewrite_screen();
			return;
		}	
	}

	/**
	 * Shows every created banner button; null slots are those onCreate skipped.
	 */
	private void load_f1_f12()
	{
		Log.e("load_f1_f12","load_f1_f12 "+allbuttons.length);
		for(int i=0 ; i < allbuttons.length ; i++)
		{
			if (allbuttons[i] != null) allbuttons[i].setVisibility(View.VISIBLE);
		}
	}


	private void unload_f1_f12()
	{
		for(int i=0 ; i < allbuttons.length ; i++)
		{
			if (allbuttons[i] != null) allbuttons[i].setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Sends the first clip item's text as server clipboard content. Each char is cast to a byte,
	 * keeping only its low 8 bits, and carriage returns are dropped, so a, CR, LF, b becomes 3
	 * bytes; dat is sized for the worst case and j counts the bytes kept.
	 */
	private void do_send_clipboard()
	{
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip() == false)
		{
			do_a_toast("Local clipboard is empty");
			return;
		}
		else
		{
			 ClipData clip = clipboard.getPrimaryClip();

			 ClipData.Item item = clip.getItemAt(0);

			 String txt = item.coerceToText(this).toString();

			if (txt.length() > 0)
			{
				int j = 0;
				byte dat[] = new byte[txt.length()];

				for (int i = 0 ; i < txt.length() ; i++)
				{
					int ch = txt.charAt(i);
					if (ch != '\r')
					{
						dat[j++] = (byte)txt.charAt(i);
					}
				}
				clientcuttext(dat,j);
				do_a_toast("Local clipboard ( "+j+" characters ) has been send to Server");
			}
		}
	}
	/**
	 * Handles banner buttons by their lower-cased, trimmed label, and a swipe flagged by the touch
	 * listener cancels the click. Modifier labels toggle a sticky flag and send its press or
	 * release, key labels go through do_function_key, and hover, drag and right click toggle
	 * pointer modes in terminal; each path ends by recolouring the modifier buttons.
	 */
	@Override
	public void onClick(View v) {
		String txt = ""+((Button)v).getText();
		txt = txt.toLowerCase();
		txt=txt.trim();
		if (ignore_knap_klik) return;

		if (txt.equals("ctrl")) //
		{
			if (ctrl_mode)
			{
				
				do_raw_key(0xffe3,false);
				ctrl_mode = false;
			}
			else
			{
				
				do_raw_key(0xffe3,true);
				ctrl_mode = true;
			}
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("option")) //
		{
			if (option_mode)
			{
				do_raw_key(0xffe7,false);
				option_mode = false;
			}
			else
			{
				do_raw_key(0xffe7,true);
				option_mode = true;
			}
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("apple")) //
		{
			if (apple_mode)
			{
				do_raw_key(0xffe9,false);
				apple_mode = false;
			}
			else
			{
				do_raw_key(0xffe9,true);
				apple_mode = true;
			}
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("alt")) //
		{
			if (alt_mode)
			{
				do_raw_key(0xffe9,false);
				alt_mode = false;
			}
			else
			{
				do_raw_key(0xffe9,true);
				alt_mode = true;
			}
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("shift")) //
		{
			if (shift_mode)
			{
				do_raw_key(0xffe1,false);
				shift_mode = false;
			}
			else
			{
				do_raw_key(0xffe1,true);
				shift_mode = true;
			}
			update_ctrl_shift_alt();
			return;
		}
		
		if (txt.equals("\u2190")) // ARROW LEFT
		{
			do_function_key(KEY_LEFT);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("\u2191")) // ARROW UP
		{
			do_function_key(KEY_UP);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("\u2193")) // ARROW DOWN
		{
			do_function_key(KEY_DOWN);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("\u2192")) // ARROW RIGHT
		{
			do_function_key(KEY_RIGHT);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("w-up"))
		{
			// Eight wheel steps are sent per tap.
			for (int i = 0 ; i < 8 ; i++)
			{
				pda_do_mouse_wheel(70,true);
			}
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("w-down")) 
		{
			for (int i = 0 ; i < 8 ; i++)
			{
				pda_do_mouse_wheel(70,false);
			}
			update_ctrl_shift_alt();
			return;
		}

		if (txt.equals("f1")) //
		{
			do_function_key(KEY_F1);
		
			update_ctrl_shift_alt();
			return;

		}
		if (txt.equals("f2")) //
		{
			do_function_key(KEY_F2);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f3")) //
		{
			do_function_key(KEY_F3);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f4")) //
		{
			do_function_key(KEY_F4);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f5")) //
		{
			do_function_key(KEY_F5);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f6")) //
		{
			do_function_key(KEY_F6);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f7")) //
		{
			do_function_key(KEY_F7);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f8")) //
		{
			do_function_key(KEY_F8);
			update_ctrl_shift_alt();
			return;
		}

		if (txt.equals("f9")) //
		{
			do_function_key(KEY_F9);

			update_ctrl_shift_alt();
			return;

		}
		if (txt.equals("f10")) //
		{
			do_function_key(KEY_F10);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f11")) //
		{
			do_function_key(KEY_F11);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("f12")) //
		{
			do_function_key(KEY_F12);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("pgup")) //
		{
			do_function_key(KEY_PGUP);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("pgdn")) //
		{
			do_function_key(KEY_PGDN);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("left")) //
		{
			do_function_key(KEY_LEFT);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("right")) //
		{
			do_function_key(KEY_RIGHT);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("up")) //
		{
			do_function_key(KEY_UP);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("down")) //
		{
			do_function_key(KEY_DOWN);
			update_ctrl_shift_alt();
			return;
		}

		if (txt.equals("enter")) //
		{
			do_function_key(KEY_ENTER);
			update_ctrl_shift_alt();
			return;
		}

        if (txt.equals("hover")) // 
        {
        	if (terminal.hover_mode)
        	{
        		do_a_toast("Cancel hover mode");
        		terminal.hover_mode = false;
        	}
        	else
        	{
        		do_a_toast("Mouse hover mode");
        		terminal.hover_mode = true;
        	}
        	update_ctrl_shift_alt();
        	return;
		}

        // Drag toggles terminal.left_hold_down, which do_mouse_move turns into button 1 held
        // during moves.
        if (txt.equals("drag")) //
        {
        	if (terminal.left_hold_down)
        	{
        		terminal.left_hold_down = false;
        	}
        	else
        	{
        		terminal.left_hold_down = true;
        	}
        	update_ctrl_shift_alt();
        	return;
		}
        
        if (txt.equals("right click")) //
        {
        	if (terminal.next_right_click)
        	{
        		do_a_toast("Cancel right click");
        		terminal.next_right_click = false;
        	}
        	else
        	{
        		do_a_toast("Next tap is a mouse right click");
        		terminal.next_right_click = true;
        	}
        	update_ctrl_shift_alt();
        	return;
		}

		if (txt.equals("esc")) //
		{
			do_function_key(KEY_ESC);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("tab")) //
		{
			do_function_key(KEY_TAB);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("win")) //
		{
			do_function_key(KEY_WINDOWS);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("ctrlaltdel")) //
		{
			do_function_key(KEY_CTRLALTDEL);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("alt+f4")) //
		{
			do_function_key(KEY_ALT_F4);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("alt+tab")) //
		{
			do_function_key(KEY_ALT_TAB);
			update_ctrl_shift_alt();
			return;
		}
		
		if (txt.equals("home")) //
		{
			do_function_key(KEY_HOME);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("end")) //
		{
			do_function_key(KEY_END);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("ins")) //
		{
			do_function_key(KEY_INSERT);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("del")) //
		{
			do_function_key(KEY_DEL);
			update_ctrl_shift_alt();
			return;
		}
		if (txt.equals("refresh")) //
		{
			xvt.do_refresh();
			update_ctrl_shift_alt();
			return;
		}

	}
	/**
	 * Reacquires the wake lock that onStop released, if the setting still asks for it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (powerlock != null && myconfig.param_screenon) if (!powerlock.isHeld()) powerlock.acquire();
	}
	
	
	/**
	 * The wake lock is always released when the activity stops being visible. Unless
	 * param_backgroundrun is set, the connection, key timer and Wi-Fi lock end too; onStart
	 * reacquires only the wake lock.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (powerlock != null)
		{
			if (powerlock.isHeld()) powerlock.release();
		}
		if (!myconfig.param_backgroundrun)
		{
			if (st != null) st.StopSocket();
			if (key_timer != null) key_timer.cancel();
			if (wififorever != null && wififorever.isHeld())  wififorever.release();			
		}
	}
	/**
	 * Final teardown: stops the socket and key timer, releases the Wi-Fi lock and drops the bitmap
	 * reference held by xvt.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (st != null) st.StopSocket();
		if (key_timer != null) key_timer.cancel();
		if (wififorever != null && wififorever.isHeld())  wififorever.release();		
		xvt.realbmp=null;
	}

	/**
	 * Bytes currently buffered at the front of data_ing that no protocol step has consumed yet.
	 */
	int data_ing_len=0;
	
	/**
	 * Handshake and session state that drives Onterminal_data; starts at WAIT_VERSION and reaches
	 * WAIT_SERVER_DATA once the server-init message is handled.
	 */
	public int my_state = 1; // WAIT_VERSION
	public final int WAIT_NONE = 0;
	public final int WAIT_VERSION = 1;
	public final int WAIT_AUTH = 2;
	public final int WAIT_AUTH_RANDOM = 3;
	public final int WAIT_AUTH_RESULT = 4;
	public final int WAIT_SERVER_INIT = 5;
	public final int WAIT_SERVER_DATA = 6;
	public final int WAIT_SERVER_CHALLENGE = 7;
	public final int WAIT_SECURITY_RESULT = 8;
	public final int WAIT_AUTH_ARD = 9;
	public final int WAIT_AUTH_VENCRYPT = 11;
	public final int WAIT_AUTH_VENCRYPT2 = 12;
	public final int WAIT_AUTH_VENCRYPT3 = 13;
	
	byte data_ing[] = new byte[256-1];

	/**
	 * Appends b bytes from _buf at offset a to data_ing and runs protocol steps until one consumes
	 * nothing. Each step returns the bytes it used, 0 when more data is needed and -1 on failure;
	 * most states advance only on a positive count, while the challenge, security-result, ARD and
	 * VeNCrypt states advance on any non-zero result.
	 */
	public void Onterminal_data(byte _buf[],int a,int b)
	{
		// Grows when b does not fit in the free space, and also when it would fill it exactly:
		// e.g. 100 buffered, 65435 free and b = 65500 give a new array of 100 + 65500 + 65535 =
		// 131135 bytes. If that allocation fails, the buffered bytes and this delivery are
		// discarded.
		if (b >= data_ing.length-data_ing_len)
		{
			byte data2[];
			try {
				data2 = new byte[data_ing_len+b+65535];
			}
			catch (OutOfMemoryError e)
			{
				data_ing_len = 0;
				return;
			}
			
			System.arraycopy(data_ing, 0,data2,0,data_ing_len);
			data_ing = data2;
		}
		
		System.arraycopy(_buf, a,data_ing,data_ing_len,b);
		data_ing_len+=b;
		
		// one protocol step per pass; keep going while a step consumed bytes
		int next = 0;
		do
		{
			if (data_ing_len <= 0) return;

			switch (my_state)
			{
			case WAIT_VERSION:
				if (data_ing_len >= 12) // a version string is 12 bytes
				{
					next =  xvt.do_version(data_ing,data_ing_len);
					if (next == 0) break;
					if (next == -1) break;
					my_state = WAIT_AUTH;
				}
				break;
			case WAIT_AUTH:
				// Server versions up to 36 use do_auth_3_3, where a result of 4 goes straight to
				// server init and any other count waits for an auth result.
				if (xvt.server_version <= 36)
					next =  xvt.do_auth_3_3(data_ing,data_ing_len);
				else
					next =  xvt.do_auth(data_ing,data_ing_len);

				if (next == 0) break;
				if (next == -1) break;

				if (xvt.server_version <= 36)
				{
					if (next == 4)
						my_state = WAIT_SERVER_INIT;
					else
						my_state = WAIT_AUTH_RESULT;
				}
				else
				{
					if (xvt.vnc_auth_value == 30)  // Type 30
						my_state = WAIT_AUTH_ARD;
					else
					{
						if (xvt.vnc_auth_value == 19)  // Type 19  VeNCrypt
							my_state = WAIT_AUTH_VENCRYPT;
						else
						{
						    // Otherwise vnc_auth_mode chooses between answering a challenge and
						    // going straight to the security result.
						    if (xvt.vnc_auth_mode)
								my_state = WAIT_SERVER_CHALLENGE;
							else
								my_state = WAIT_SECURITY_RESULT;
						}
					}
				}
				break;
			case WAIT_AUTH_RESULT:
				next =  xvt.do_auth_result(data_ing,data_ing_len);
				if (next == 0) break;
				if (next == -1) break;
				my_state = WAIT_SERVER_INIT;				
				break;
			// Hides the soft keyboard and parses server init; on success it unlocks key and
			// pointer input and requests the whole framebuffer, from 0,0 to its reported width and
			// height.
			case WAIT_SERVER_INIT:
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboard_input.getWindowToken(), 0);
				next =  xvt.do_server_init(data_ing,data_ing_len);
				if (next == 0) break;
				if (next == -1) break;
				my_state = WAIT_SERVER_DATA;
				lock_keyboard = false;
				xvt.send_update_request(0,0,xvt.server_framebuffer_width,xvt.server_framebuffer_height,0);    
				break;
			case WAIT_SERVER_DATA:
				// A failed server message discards everything buffered, so decoding resumes with
				// the next bytes to arrive.
				next =  xvt.do_server_data(data_ing,data_ing_len);
				if (next == -1) 
				{
					data_ing_len = 0;
					return;
				}
				break;
			case WAIT_SERVER_CHALLENGE:
				next =  xvt.do_challenge(data_ing,data_ing_len);
				if (next == 0) break;
				my_state = WAIT_SECURITY_RESULT;	
				break;
			case WAIT_SECURITY_RESULT:
				next =  xvt.do_auth_result(data_ing,data_ing_len);
				if (next == 0) break;
				// After the security result, an auth value of 30 is reset to 0.
				if (xvt.vnc_auth_value == 30)  // Type 30
					xvt.vnc_auth_value = 0;
				my_state = WAIT_SERVER_INIT;
				break;
			case WAIT_AUTH_ARD:
				next =  xvt.do_mac_ard(data_ing,data_ing_len);
				if (next == 0) break;
				my_state = WAIT_SECURITY_RESULT;	
				break;
			case WAIT_AUTH_VENCRYPT:
				next =  xvt.do_vencryptA(data_ing,data_ing_len);
				if (next == 0) break;
				my_state = WAIT_AUTH_VENCRYPT2;
				break;
			case WAIT_AUTH_VENCRYPT2:
				next =  xvt.do_vencryptB(data_ing,data_ing_len);
				if (next == 0) break;
				my_state = WAIT_AUTH_VENCRYPT3;
				break;
			case WAIT_AUTH_VENCRYPT3:
				next =  xvt.do_vencryptC(data_ing,data_ing_len);
				if (next == 0) break;
				my_state = WAIT_SECURITY_RESULT;
				break;
			default:
				break;
			}

			// Consumed bytes are removed by shifting the rest to the front: e.g. 20 buffered and
			// next 12 moves 8 bytes to index 0. The loop then repeats, so several messages in one
			// delivery are all handled.
			if (next > 0)
			{
				if (next >= data_ing_len)
				{
					data_ing_len = 0;
				}
				else
				{
					int ys = data_ing_len - next;
					if (ys != 0)
						System.arraycopy(data_ing, next, data_ing, 0, ys);
					data_ing_len-=next;
				}
			}
		} while (next > 0);
	}

	/**
	 * Owns the TCP connection, later possibly TLS, on its own thread: it resolves the host,
	 * connects, then loops flushing data_outg and reading replies with an 80 ms timeout, handing
	 * collected bytes to MyHandler. StopSocket and running let the UI thread end the loop.
	 */
	class MySocketClass implements Runnable
	{
		public Socket sk = null;
		public SSLSocket sktls = null;
		public InputStream ing_Stream = null;
		public OutputStream outg_Stream = null;
		public byte X = 1;
		public byte Y = 1;
		public String Server = "";
		public int Port = 5900;
		/**
		 * Set by go_to_tls from any thread and acted on by the socket thread at the top of its
		 * next pass.
		 */
		public boolean do_tls_flag = false;
		/**
		 * Volatile because StopSocket writes it from the UI thread while the loop reads it.
		 */
		public volatile boolean running = true;
		private MyHandler hnd;
		private MySessionActivity tn;
		public Thread mythread;

		public MySocketClass(MyHandler hnd, MySessionActivity tn)
		{
			this.hnd = hnd;
			this.tn = tn;
			mythread = new Thread(this);
		}

		// the switch to TLS is done by the socket thread
		public boolean go_to_tls()
		{
			// The flag is checked before the outgoing flush, so bytes queued after this call are
			// written over TLS once the handshake succeeds. It always reports true because the
			// outcome is known only later, when a failure ends the session.
			do_tls_flag = true;
			return true;
		}

		/**
		 * Upgrades the open socket in place. The read timeout is raised to 8 s for the handshake,
		 * and an SSLContext with the platform's default key and trust managers layers TLS over sk
		 * with autoClose false. After the handshake the certificate must match the configured
		 * Server name under the default HTTPS hostname verifier; on success sk and both streams
		 * are replaced and the 80 ms timeout restored, and any failure returns false.
		 */
		public boolean go_to_tls2()
		{
			do_tls_flag = false;
			try {
				sk.setSoTimeout(8000);
			} catch (Exception e) {
			}
			SSLSocketFactory factory;
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// the certificates that the system trusts
				context.init(null, null, new SecureRandom());
				factory = context.getSocketFactory();
			} catch (Exception e) {
				Log.e("vnc", "go_to_tls error " + e.toString());
				return false;
			}
			try {
				sktls = (SSLSocket) factory.createSocket(sk, null, sk.getPort(), false);
				sktls.setWantClientAuth(false);
				sktls.setUseClientMode(true);
				sktls.startHandshake();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(Server, sktls.getSession()))
					throw new SSLPeerUnverifiedException("the certificate is not for " + Server);
				sk = sktls;
				ing_Stream = sktls.getInputStream();
				outg_Stream = sktls.getOutputStream();
			} catch (Exception e) {
				return false;
			}
			try {
				sk.setSoTimeout(80);
			} catch (Exception e) {
				Log.e("vnc", "timeout rejected(2) " + e.toString());
			}
			return true;
		}

		/**
		 * Starts the worker thread; a second call on the same object throws
		 * IllegalThreadStateException, which is why restart_connection builds a new MySocketClass.
		 */
		public void RunSocket()
		{
			mythread.start();
		}

		/**
		 * Asks the loop to end and marks the session offline at once, so key methods stop sending.
		 * The loop notices running within one read timeout, since an interrupt alone does not
		 * unblock a socket read.
		 */
		public void StopSocket()
		{
			running = false;
			tn.online = false;
			try {
				mythread.interrupt();
			} catch (SecurityException e) {
			}
		}

		/**
		 * These three wrap text or bytes in a Bundle under the key message, with what 1, 2 or 3,
		 * the codes MyHandler switches on.
		 */
		private Message ErrorToMessage(String message)
		{
			Message msg = new Message();
			msg.what = 1;
			Bundle b = new Bundle();
			b.putString("message", message);
			msg.setData(b);
			return msg;
		}
		private Message InfoToMessage(String message)
		{
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putString("message", message);
			msg.setData(b);
			return msg;
		}
		private Message DataToMessage(byte [] message)
		{
			Message msg = new Message();
			msg.what = 3;
			Bundle b = new Bundle();
			b.putByteArray("message", message);
			msg.setData(b);
			return msg;
		}

		/**
		 * Resolves a name against the netbios_ table first and the bonjour_ table second, by exact
		 * case-sensitive match; returns the first address found, or null when there is none or
		 * name is null.
		 */
		private String netbios_lookup(String name)
		{
			if (name == null) return null;
			for (int i = 0 ; i < myconfig.netbios_antal ; i++)
			{
				if (myconfig.netbios_name[i] != null && name.compareTo(myconfig.netbios_name[i]) == 0)
					return myconfig.netbios_ip[i];
			}
			for (int i = 0 ; i < myconfig.bonjour_antal ; i++)
			{
				if (myconfig.bonjour_name[i] != null && name.compareTo(myconfig.bonjour_name[i]) == 0)
					return myconfig.bonjour_ip[i];
			}
			return null;
		}

		/**
		 * Allocates the outgoing queue first, which enables send_raw_data. A Server value starting
		 * with # is a name looked up in myconfig's tables instead of DNS. Setup failures are
		 * posted as what-1 messages starting with Cannot or naming the unknown host.
		 */
		@Override
		public void run()
		{
			data_outg = new byte[65535];
			if (Server.startsWith("#"))
			{
				String name = Server.substring(1);
				Server = netbios_lookup(name);
				if (Server == null)
				{
					hnd.sendMessage(ErrorToMessage("Cannot lookup name: " + name));
					return;
				}
			}
			InetAddress address;
			try {
				address = InetAddress.getByName(Server);
			} catch (UnknownHostException e) {
				hnd.sendMessage(ErrorToMessage("DNS says unknown host " + Server));
				return;
			}
			hnd.sendMessage(InfoToMessage("Connecting to " + Server + ":" + Port));
			try {
				sk = new Socket(address, Port);
			} catch (IOException e) {
				hnd.sendMessage(ErrorToMessage("Cannot connect to Server: " + Server + ":" + Port));
				return;
			}
			try {
				ing_Stream = sk.getInputStream();
				outg_Stream = sk.getOutputStream();
			} catch (IOException e) {
				hnd.sendMessage(ErrorToMessage("Cannot open socket data layer " + Server + ":" + Port + " " + e));
				return;
			}
			try {
				sk.setKeepAlive(true);
			} catch (IOException e) {
			}
			// From here key methods send; the 80 ms read timeout keeps each loop pass short, so
			// queued output is flushed promptly even when the server is silent.
			tn.online = true;
			// 327679 bytes; a chunk is handed on once more than 319487 are collected, which leaves
			// at least 327679 - 319487 = 8192 bytes free for each read.
			byte[] buf = new byte[327679];
			try {
				sk.setSoTimeout(80);
			} catch (Exception e) {
			}

			int pos = 0;
			while (running)
			{
				if (do_tls_flag && !go_to_tls2())
				{
					hnd.sendMessage(ErrorToMessage("Cannot start TLS with the VNC Server " + Server));
					running = false;
					continue;
				}

				// Written under the activity's monitor, the same lock send_raw_data takes, so a
				// message is never written half-copied. A write failure is only printed, and the
				// queued bytes are dropped either way.
				synchronized (tn)
				{
					if (data_outg_size > 0)
					{
						try {
							savedata("CLIENT", data_outg, 0, data_outg_size);
							outg_Stream.write(data_outg, 0, data_outg_size);
						} catch (Exception e) {
							System.out.println("send_raw_data failed");
						}
						data_outg_size = 0;
					}
				}

				try {
					try {
						// A closed or half-shut socket ends the loop at the while check without
						// another read.
						if (sk.isClosed() || !sk.isConnected()) running = false;
						if (sk.isInputShutdown() || sk.isOutputShutdown()) running = false;
						if (!running) continue;

						int read = ing_Stream.read(buf, pos, buf.length - pos);
						if (read > 0) savedata("SERVER", buf, pos, read);
						// End of stream: bytes already collected are delivered before the close
						// message, so a final server reply still gets parsed.
						if (read < 0)
						{
							// what came before the end, such as a failed login's result, is handed on first
							if (pos > 0) hnd.sendMessage(DataToMessage(java.util.Arrays.copyOf(buf, pos)));
							hnd.sendMessage(ErrorToMessage("VNC Server has closed the session"));
							break;
						}
						pos += read;
						// keep collecting until the buffer is nearly full
						if (pos <= 319487) continue;

						byte[] chunk;
						try {
							chunk = new byte[pos];
						} catch (OutOfMemoryError e) {
							System.out.println("OutOfMemoryError");
							hnd.sendMessage(ErrorToMessage("VNC is low on memory, and must close the session"));
							return;
						}
						System.arraycopy(buf, 0, chunk, 0, pos);
						hnd.sendMessage(DataToMessage(chunk));
						pos = 0;
						continue;
					} catch (SocketTimeoutException e) {
						// nothing more arrived within the read timeout: pass on what has been collected
					}

					if (pos <= 0) continue;

					byte[] chunk;
					try {
						chunk = new byte[pos];
					} catch (OutOfMemoryError e) {
						System.out.println("OutOfMemoryError ex2");
						hnd.sendMessage(ErrorToMessage("VNC is low on memory, and must close the session"));
						return;
					}
					System.arraycopy(buf, 0, chunk, 0, pos);
					hnd.sendMessage(DataToMessage(chunk));
					pos = 0;
				} catch (Exception e) {
					pos = 0;
					running = false;
					hnd.sendMessage(ErrorToMessage("VNC Server has closed the session"));
					try {
						sk.close();
					} catch (IOException e2) {
						Log.e("stop", "sk.close fails. harmless");
					}
				}
			}
			try {
				sk.close();
			} catch (IOException e) {
			}
		}

		void savedata(String txt, byte[] data, int offset, int len)
		{
		}
	}

	/**
	 * Runs on the Timer thread every 40 ms. Once the hidden field holds 78 or more characters and
	 * nothing was typed for over 100 ms, it posts a reset of the field and keyboard_input_lastsize
	 * to the UI thread; last_keyclick_time_flag stays set until that reset runs, so only one is
	 * queued.
	 */
	public class keytask extends TimerTask
    {
          @Override
          public void run()
          {
          	  if (last_keyclick_time_flag == false && keyboard_input.getText().length() >= 78)
        	  {
        		  long now = System.currentTimeMillis();
        		  if (now - last_keyclick_time > 100)
        		  {
        			  last_keyclick_time_flag =  true;
	                  runOnUiThread(new Runnable() {
	                      public void run() {
	                    	  keyboard_input.setText("");
	                    	  keyboard_input_lastsize = 0;
	                    	  last_keyclick_time_flag = false;
	                      }
	                  });
	        		
        		  }
        	  }
          }
    }	
  	    	 
    /**
     * Set while a field reset from keytask is waiting to run on the UI thread.
     */
    private boolean last_keyclick_time_flag = false;
    /**
     * Time in milliseconds of the last character typed through the TextWatcher, for keytask's idle
     * check.
     */
    private long last_keyclick_time = 0;
}
