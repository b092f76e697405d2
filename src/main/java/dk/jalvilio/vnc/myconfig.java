/*
 * Holds the app's whole configuration as static fields: saved VNC host slots, toolbar key and menu
 * selections, feature flags, licence and trial state, and a passcode lock on the configuration.
 * load_registry fills these fields from the default SharedPreferences and save_registry writes a
 * subset back, so other code reads and changes the statics between those two calls. The host and
 * list helpers index into hostary, knap_a and menu_a, so those must already hold entries, for
 * example from load_registry, before they run. Key and menu entries carry a leading "x" that the
 * change_ methods add or strip to record an on or off state. A Handler loop started by
 * start_netbios repeatedly launches background scans on an AsyncTask.
 */
package dk.jalvilio.vnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class myconfig {
private static final boolean DEBUG = false;
private static final boolean DEBUG9 = false;

static class host_list {
public String name;
public String ip;
public String port;
public String password;
public String macxuser;
public String macxpassword;
public boolean bit_8_color;
public boolean wayvnc;
public boolean macosx;
public int keyboardtype;
}
public static boolean param_crypto;
public static boolean param_confirmexit;
public static boolean param_zxing;
public static boolean param_backgroundrun;

public static Fragment fragment;
public static android.app.Fragment nativeFragment;
public static host_list tmphostary;

/**
 * The no-argument Handler binds to the Looper of the thread that first initialises this class, so
 * the polling Runnable runs on that thread.
 */
private static Handler mHandler = new Handler();
// Polls every second; starts a new netbios scan whenever the counter has run out
private static Runnable netbiosdisplayTask = new Runnable() {
	@Override
	public void run() {
		// Until a running scan finishes and sets netbios_counter back to 4, each tick that finds
		// the counter at or below zero launches another scan.
		if (netbios_counter<=0)
		{
		  LongOperation scan = new LongOperation();
		  scan.execute("");
		}
		// The countdown only moves while netbios_antal is 0; once it is non-zero, the counter
		// stays above zero and no new scans start.
		if (netbios_antal==0)
		{
		  netbios_counter--;
		}
		mHandler.postDelayed(this, 1000);
	}
};

/**
 * Runs the scan off the Handler thread and rearms the countdown to 4 ticks only after RunSocket
 * returns.
 */
private static class LongOperation extends AsyncTask<String, Void, String> {
    @Override
	protected String doInBackground(String... params) {
		netbios scan = new netbios();
		scan.RunSocket(null);
		netbios_counter = 4;
		return "Executed";
	}
}
	
/**
 * Removing pending callbacks first keeps a single polling loop alive, and zeroing the counter
 * makes the first tick, 100 ms later, start a scan at once.
 */
public static final void start_netbios()
{
mHandler.removeCallbacks(netbiosdisplayTask);
netbios_counter = 0;
mHandler.postDelayed(netbiosdisplayTask, 100);
}

public static String param_banner_speed = "Normal";
public static String param_scroll_speed;
public static String param_sound_up;
public static String param_sound_down;


/**
 * Allocates the shared 8,000,000-byte direct buffer only when none exists; on OutOfMemoryError
 * externbuf stays null, so callers must check it.
 */
public static void load_external_memory()
{
	if (externbuf==null)
	{
		try
		{
   	        externbuf = ByteBuffer.allocateDirect( 8000000 );
		}
		catch (OutOfMemoryError e) 
		{
			externbuf=null;
		}
	}
}

/**
 * Same as load_external_memory but with 16,000,000 bytes; because both skip an existing buffer,
 * whichever runs first fixes the size.
 */
public static void load_external_memory_big()
{
	if (externbuf==null)
	{
		try
		{
			externbuf = ByteBuffer.allocateDirect( 16000000 );
		}
		catch (OutOfMemoryError e)
		{
			externbuf=null;
		}
	}
}

public static String[] netbios_name = new String[255];
public static String[] netbios_ip = new String[255];
public static String[] bonjour_name = new String[255];
public static String[] bonjour_ip = new String[255];

public static int[] netbios_flag = new int[255];
public static int antal_netbios_lookup;
public static int bonjour_antal;
public static int netbios_antal;
public static boolean configure_flag = true;

public static Lock netbioslock = new ReentrantLock();

public static int husk_height = 222;

	/**
	 * Counts slots with a non-empty address, then returns the addresses of that many leading
	 * slots, which relies on filled hosts sitting at the front as save_registry stores them.
	 */
	public static String[] load_iplist()
	{
		int i,j;
		j=0;
		for (i=0;i<MAX_HOSTS;i++)
		{
			if (hostary[i].ip!=null)
				if (hostary[i].ip.length()>0) j++;
		}
		
		String[] retary = new String[j];
		for (i=0;i<retary.length;i++)
		{
			retary[i]=hostary[i].ip;
		}
		return retary;
	}
	
	/**
	 * Blanks only name and address in each slot; save_registry then skips every slot, since it
	 * keeps only hosts with an address.
	 */
	public static void delete_all()
	{
		int i;
		for (i=0;i<myconfig.MAX_HOSTS;i++)
		{
			myconfig.hostary[i].name="";
			myconfig.hostary[i].ip="";
		}
	}

	public static boolean is_locked = false;
	public static String locked_string="";
	
	/**
	 * Unlike load_iplist, this tolerates null slots and never returns an empty array.
	 */
	public static String[] load_iplist_advanced()
	{
		int i;
		
		int retary_len = 0;
		
		
		if (hostary==null)
		{
			hostary = new host_list[MAX_HOSTS];
			for (i=0; i<MAX_HOSTS; i++)
	          hostary[i]=new host_list();
		}
		
		
		for (i=0;i<MAX_HOSTS;i++)
		{
			if (hostary[i]!=null) if (hostary[i].ip!=null)
			 if (hostary[i].ip.length()>0) retary_len++;
		}
		
		// With no stored host, slot 0 becomes a placeholder "New..." on port 5900, so the result
		// is the single entry {"New..."}.
		if (retary_len==0)
		{
	          hostary[0]=new host_list();
	          hostary[0].ip="New...";
	          hostary[0].port="5900";
	          retary_len=1;
		}
		
		String[] retary = new String[retary_len];
		
		// Example: addresses in slots 0 and 1 give a two-entry result; a counted slot that is null
		// or empty among the leading ones is shown as "New...".
		for (i=0;i<retary.length;i++)
		{
		  if (hostary[i]!=null && hostary[i].ip!=null && hostary[i].ip.length()>0)
				  retary[i]=hostary[i].ip;
				  else retary[i]="New...";
		}
		
		return retary;
	}

	public static String globalpassword="";
	
	/**
	 * 38 names plus a null terminator; the reset and load loops stop at the null, leaving the
	 * final slot of knap_a null.
	 */
	public static String[] default_knaps = {
		     "xshift","xctrl","xalt", "xwin", "xoption", "xapple", "xenter", 
		     "x\u2190", "x\u2191", "x\u2193", "x\u2192",
		     "xpgup", "xpgdn",
		     "xesc", "xtab", "xins", "xdel",
		     "xF1", "xF2", "xF3", "xF4", "xF5",
		     "xF6", "xF7", "xF8", "xF9", "xF10",
		     "xF11", "xF12", "xhome", "xend", "xhover", 
		     "xw-up","xw-down",
		     "xalt+tab", "xctrlaltdel", "xalt+f4","xrefresh",
		     null
		   };
	
	
	public static String[] menu_a;
	
	/**
	 * Ten names plus a null terminator that ends the copy loops in reset_menus and load_registry.
	 */
	public static String[] default_menu = {
		     "xABC", "xLock", "xKeys", "xZoom", "xDisconnect", "xBarcode scanner", "xVoice input", "xSend clipboard", 
		     "xQuick guide", "xFull screen",
		     null
		   };
	
	public static String param_helvig="";
	public static boolean param_use_bonjour=false;
	public static String param_netbios_address="255.255.255.255";
	public static boolean param_zoomstart=false;
	public static boolean param_mouse_offset=false;
	public static boolean local_mouse = true;
	public static boolean param_shared_desktop = true;
	
	public static int MAX_HOSTS=50;
	public static host_list[] hostary = new host_list[MAX_HOSTS];
	public static int param_my_session=0;
	public static String param_licensename="";
	public static String param_licensekey="";
	/**
	 * Trial marker: a value starting with "ESC" means the trial has not begun; otherwise
	 * get_eval_days parses it as a start time in seconds.
	 */
	public static String param_unregister="ESC";
	
	public static boolean param_fullscreen=true;
	public static boolean param_title_show=false;
	
	public static boolean param_wifilock=false;
	public static boolean param_screenon=true;
	
	public static boolean param_zoomheight=true;
	public static boolean fxx_offset=true;
	
	public static int param_color_button=0xFFF8F8F8;
	
	public static final String PREFS_NAME = "MVNC";
	
	
	public static boolean is_tablet=false;
	
	public static boolean lockscreen=false;
	
	public static ByteBuffer externbuf=null;
	
	public static boolean param_hover_auto_off=false;
	static int days_used=0;
	static int lictype=-1;
	
	public static boolean is_lite2=false;
	public static boolean is_google_store=false;
	public static boolean is_amazon_store=false;
	public static volatile boolean keepaliveintent_flag=true;
	
	// Trial period: param_unregister holds the first-use time in seconds once the trial has started
	public String get_eval_days()
	{
	 // Only the Google store build has a trial, and a valid licence (lictype 0 or above)
	 // suppresses the message.
	 if (is_google_store==false) return "";
	 if (lictype>=0)
	 {
	  return "";
	 }
	 
	 long current_days = new Date().getTime()/1000;
	 int i;
	 
	 // First call stamps the current time in seconds into param_unregister; save_registry must run
	 // afterwards for the start to persist under "ESC".
	 if (param_unregister.startsWith("ESC"))
	 {
		 days_used=0;
		 param_unregister=""+current_days;
	 }
	 else
	 {
		 try
		 {
		 long old_date = Long.parseLong(param_unregister);
		 // Whole days elapsed: a start stamped 172,800 seconds ago gives 172800 / 86400 = 2, shown
		 // as "Day 2 of 30 day trial".
		 i = (int)(( current_days - old_date)/(24*3600));
		 days_used=i;
		 }
		 catch (Exception e)
		 {
			 // An unparseable stamp counts as past the trial and is clamped to 30 below.
			 days_used=31;
		 }
	 }
	 
	 // Negative values, such as a clock set back, and anything above 29 become 30, which ends the
	 // trial by setting lictype to -2.
	 if ( (days_used<0) || (days_used>29) ) 
	 {
		 days_used=30;
	 }
	 if ( (days_used==0)) days_used++;
	 String msg = "Day "+days_used+" of 30 day trial";
	 if (days_used>=30)
	 {
		lictype=-2; 
	 }
	 return msg;
	}

	// The key must start with its own first character followed by a checksum of the lower-cased name
	public static boolean check_license() {
		int f;
		
		byte data_arr[] = new byte[255];
		byte key_arr[] = new byte[255];

		// Name and key need at least two characters each; a name longer than 255 characters would
		// overflow data_arr.
		if (param_licensename.length() < 2)
			return false;
		if (param_licensekey.length() < 2)
			return false;

		// Each char is truncated to its low byte, so characters above 127 turn into negative
		// values that the range test below skips.
		for (f = 0; f < param_licensekey.length(); f++)
			key_arr[f] = (byte) param_licensekey.charAt(f);

		for (f = 0; f < param_licensename.length(); f++) {
			data_arr[f] = (byte) param_licensename.charAt(f);

			// Only ASCII A to Z are lower-cased by adding 0x20, so case in the name does not
			// affect the checksum.
			if ((param_licensename.charAt(f) >= 'A')
					&& (param_licensename.charAt(f) <= 'Z')

			) {
				data_arr[f] = (byte) (data_arr[f] + 0x20);
			}

		}

		int i = 0;
		long j = 0;
		for (i = 0; i < param_licensename.length(); i++) {
			long k = data_arr[i];

			// Bytes outside 65 to 122 add nothing; each remaining byte adds itself plus 146, so
			// 'a' (97) contributes 243.
			if ((k < 65) || (k > 122)) {
				continue;
			}
			k = k + 146;
			j += k;
		}

		// The sum is scaled by the key's first byte, then multiplied by its own low byte and
		// masked to 16 bits, giving 0 to 65535; results below 100 are replaced by a fixed value.
		j = j * key_arr[0];
		j = (j * (j & 0xFF)) & 0xFFFF;

		if (j < 100)
			j = 2728;
		
		String hkey = ""+param_licensekey.charAt(0) + j;

		if (param_licensekey.startsWith(hkey)) {
			// The licence type comes from the key's leading character, so a leading digit '0' to
			// '9' yields 0 to 9.
			lictype= key_arr[0] - '0';
			is_lite2=false;
			return true;
		}
		lictype=-1;

		return false;
	}

	static int netbios_counter = 0;
	
	/**
	 * Toggles by current state: a locked configuration asks for the key, an unlocked one asks for
	 * a new key.
	 */
	public static void run_lock_unlock(final FragmentActivity activity)
	{
	  if (is_locked)
	  {
		  run_unlock(activity);
	  }
	  else
	  {
		  run_lock(activity);
	  }
	}
	
	public static void run_lock(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);   
		  builder.setTitle("Lock with key");
		  builder.setMessage("Lock the configuration, useful for a system administrator");

		  final EditText input = new EditText(activity);
		  
		  int type = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		  
		  input.setInputType(type);
		  builder.setView(input);
		  
		  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichbutton) {
			  // Whatever is typed, including an empty string, becomes the key and is persisted at
			  // once under "LOCKED" and "LOCKKEY".
			  locked_string=input.getText().toString();
			  is_locked=true;
			  myconfig.save_registry(activity);
		    }
		  });

		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichbutton) {
			 
		  }
		});
		 
		AlertDialog alert = builder.create();
		            
		  alert.show();
	}
	
	public static void run_unlock(final FragmentActivity activity)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);   
		  builder.setTitle("Unlock with key");
		  builder.setMessage("The configuration is locked.");

		  final EditText input = new EditText(activity);
		  
		  int type = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		  
		  input.setInputType(type);
		  builder.setView(input);
		  
		  builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichbutton) {
			  // The typed text must equal the stored key exactly; on a match the lock is cleared
			  // and saved, otherwise a separate error dialog appears and the lock stays.
			  if (locked_string!=null && locked_string.contentEquals(input.getText().toString()))
			  {
			  is_locked=false;
			  locked_string="";
			  myconfig.save_registry(activity);
			  }
			  else
			  {
				  AlertDialog.Builder builder = new AlertDialog.Builder(activity);   
				  builder.setTitle("Error");
				  builder.setMessage("Wrong key");
				  builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int whichbutton) 
					  {
							  
					  }
					});
				  builder.show();
				  
			  }
		    }
		  });

		  builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichbutton) {
			 
		  }
		});
		 
		AlertDialog alert = builder.create();
		
		  alert.show();
	    
    }
	
	
	/**
	 * Setting on adds the "x" prefix and clearing it strips the prefix, and repeating either call
	 * changes nothing; n must index a non-null entry.
	 */
	public static void change_knap_a(int n,boolean on)
	{
	  String str = knap_a[n];
	  if (on==false)
	  {
	  if (str.startsWith("x")) str=str.substring(1);	  
		  knap_a[n] = str;
	  }
	  else
	  {
		  if (!str.startsWith("x")) str = "x"+str;
		  knap_a[n] = str;
	  }
	}
	
	public static String[] knap_a;
	
	/**
	 * Rebuilds knap_a from default_knaps with the same length, so it holds 38 names and a trailing
	 * null.
	 */
	public static void reset_knaps_a()
	{
		knap_a = new String[default_knaps.length];
		int i;
		for (i=0;i<default_knaps.length;i++)
		{
			knap_a[i] = null;
		}
		i=0;
		while (true)
		{
			if (default_knaps[i]==null) break;
			knap_a[i] = default_knaps[i];
			i++;
		}
	}
	
	  /**
	   * Copies the leading non-null entries; with the defaults that is 38 names of 39 slots.
	   */
	  public static String[] get_knap_a_list()
	  {
		  int i,j;
		  j=0;
		  for (i=0;i<default_knaps.length;i++)
		  {
			  if (knap_a[i]!=null) j++;
		  }
		  String[] knap_a_list = new String[j];
		  for (i=0;i<j;i++)
			  knap_a_list[i] = knap_a[i];
		return knap_a_list;
	  }
	  
	  /**
	   * Same "x" prefix toggle as change_knap_a, applied to menu_a.
	   */
	  public static void change_menu(int n,boolean on)
		{
		  String str = menu_a[n];
		  if (on==false)
		  {
		  if (str.startsWith("x")) str=str.substring(1);	  
		  menu_a[n] = str;
		  }
		  else
		  {
			  if (!str.startsWith("x")) str = "x"+str;
			  menu_a[n] = str;
		  }
		}
		
		
		/**
		 * Rebuilds menu_a from default_menu, leaving its last slot null.
		 */
		public static void reset_menus()
		{
			menu_a = new String[default_menu.length];
			int i;
			for (i=0;i<default_menu.length;i++)
			{
				menu_a[i] = null;
			}
			i=0;
			while (true)
			{
				if (default_menu[i]==null) break;
				menu_a[i] = default_menu[i];
				i++;
			}
		}
		
		  /**
		   * Returns the leading non-null menu entries, ten with the defaults.
		   */
		  public static String[] get_menu_a_list()
		  {
			  int i,j;
			  j=0;
			  for (i=0;i<default_menu.length;i++)
			  {
				  if (menu_a[i]!=null) j++;
			  }
			  String[] menu_a_list = new String[j];
			  for (i=0;i<j;i++)
				  menu_a_list[i] = menu_a[i];
			return menu_a_list;
		  }
		  
	  
	public static void load_registry(Context context,boolean is_vnc_server_instance)
	{
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  
		  param_helvig = prefs.getString("HELVIG", "");
		  
		  knap_a = new String[default_knaps.length];
		  int i;
		  for (i=0;i<default_knaps.length;i++)
		  {
			  knap_a[i] = null;
		  }
		  i=0;
		  while (true)
		  {
			  if (default_knaps[i]==null) break;
			  // Each slot falls back to its default when no "knap_a_" value is stored, and the
			  // sentinel ends the loop, so a stored value beyond the defaults is never read.
			  String str = prefs.getString("knap_a_"+i, default_knaps[i]);
			  knap_a[i] = new String(str);
			  i++;
		  }
		  
		  menu_a = new String[default_menu.length];
		  for (i=0;i<default_menu.length;i++)
		  {
			  menu_a[i] = null;
		  }
		  i=0;
		  while (true)
		  {
			  if (default_menu[i]==null) break;
			  String str = prefs.getString("menu_a_"+i, default_menu[i]);
			  menu_a[i] = str;
			  i++;
		  }
		
	param_crypto  = prefs.getBoolean("CRYPTO", false);  
	
	int j;
	// Every slot gets a fresh object, which is what lets load_iplist, delete_all and save_registry
	// dereference slots without null checks.
	for (j=0;j<MAX_HOSTS;j++)
	{
		  hostary[j] = new host_list();
		hostary[j].name = prefs.getString("NAME"+j, "");
		hostary[j].ip = prefs.getString("IP"+j, "");
		hostary[j].port = prefs.getString("PORT"+j, "5900");
		// A stored empty port is replaced by 5900 as well as a missing one.
		if (hostary[j].port.length()==0) hostary[j].port="5900";
		hostary[j].password = prefs.getString("PASSWORD"+j, "");
		hostary[j].macxuser = prefs.getString("MACXUSER"+j, "");
		hostary[j].macxpassword = prefs.getString("MACXPASSWORD"+j, "");
		// Whenever the stored HELVIG value is non-empty, each loaded host password is blanked.
		if (param_helvig.length()>0)
		  if (hostary[j].password!=null)
			if (hostary[j].password.length()>0)
			try
			{
			  
			  hostary[j].password="";
			}
			catch (Exception e)
			{
			}
	  
		hostary[j].bit_8_color = prefs.getBoolean("8COLOR"+j, false);
		hostary[j].wayvnc = prefs.getBoolean("WAYVNC"+j, false);
		hostary[j].macosx = prefs.getBoolean("MACOSX"+j, false);
		hostary[j].keyboardtype = prefs.getInt("KEYBOARD"+j, 0);
		
		// 8-bit colour and the macosx option are not kept together; macosx wins.
		if ((hostary[j].bit_8_color==true) && (hostary[j].macosx==true))
		{
			hostary[j].bit_8_color=false;
		}
		
	}
	
	// Clearing param_helvig after the host loop means the next save_registry writes an empty
	// HELVIG, so the password blanking happens on one load only.
	param_helvig="";
	
	lockscreen = prefs.getBoolean("LOCKSCREEN", false);
	param_mouse_offset = prefs.getBoolean("MOUSEOFFSET", false);
	param_zoomstart = prefs.getBoolean("ZOOMSTART", true);
	param_use_bonjour = prefs.getBoolean("BONJOUR", false);
	param_hover_auto_off = prefs.getBoolean("AUTOHOVER", false);
	param_confirmexit = prefs.getBoolean("CONFIRMEXIT", true);
	param_zxing = prefs.getBoolean("paramZXING", false);	
	param_banner_speed = prefs.getString("KEYBANNERSPEED", "Normal");
	param_scroll_speed = prefs.getString("SCROLLSPEED", "Normal");
	param_sound_up = prefs.getString("SOUNDUPFUNCTION", "Page Up");
	param_sound_down = prefs.getString("SOUNDDOWNFUNCTION", "Page Down");
	param_my_session = prefs.getInt("SESSION", 0);
	param_licensename = prefs.getString("COMPANY", "");	
	param_licensekey = prefs.getString("COMPANYKEY", "");
	param_unregister = prefs.getString("ESC", "ESC2");
	param_wifilock = prefs.getBoolean("WIFIACTIVE", true);
	param_screenon = prefs.getBoolean("SCREENON", true);
	param_zoomheight = prefs.getBoolean("ZOOMHEIGHT", true);
	local_mouse = prefs.getBoolean("LOCALMOUSE", true);
	param_backgroundrun = prefs.getBoolean("BACKGROUNDRUN", true);
	
	param_fullscreen = prefs.getBoolean("FULL", false);
	param_title_show = prefs.getBoolean("TITLE", false);
	is_locked = prefs.getBoolean("LOCKED", false);
	locked_string = prefs.getString("LOCKKEY", "");
	param_netbios_address = prefs.getString("NETBIOSADDRESS", "255.255.255.255");
	
	// A server instance never starts full screen or with a title bar, whatever is stored.
	if (is_vnc_server_instance)
	{
		param_fullscreen=false;
		param_title_show=false;
	}
	
	}
	
	
	public static void save_registry(Context context)
	{
		  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  SharedPreferences.Editor editor = prefs.edit();

		  int i,j;
		  // Blanking every numbered slot first ensures that hosts removed since the last save do
		  // not linger at higher indices; later puts on the same key replace these values.
		  for (i=0;i<MAX_HOSTS;i++)
		  {
		  editor.putString("NAME"+i, "");
		  editor.putString("IP"+i, "");
		  editor.putString("PORT"+i, "5900");
		  editor.putString("WIDTH"+i, "");
		  editor.putString("HEIGHT"+i, "");
		  editor.putString("DEVICE"+i, "");
		  editor.putString("USER"+i, "");
		  editor.putString("PASSWORD"+i, "");
		  editor.putString("MACXPASSWORD"+i, "");
		  editor.putString("MACXUSER"+i, "");
		  editor.putBoolean("AUTO"+i, false);
		  editor.putBoolean("8COLOR"+i, false);
		  editor.putBoolean("PON"+i, false);
		  editor.putBoolean("MACOSX"+i, false);
		  editor.putBoolean("WAYVNC"+i, false);
		  editor.putInt("KEYBOARD"+i, 0);
		  }
		  
		  for (i=0;i<knap_a.length;i++)
		  {
            String knapsnavn = "knap_a_"+i;
		    String knap = knap_a[i];
		  editor.putString(knapsnavn, knap);
		  }
		  
		  // A null entry passed to putString removes that key, so load_registry falls back to the
		  // default for it.
		  for (i=0;i<menu_a.length;i++)
		  {
	      String menunavn = "menu_a_"+i;
	      String menu = menu_a[i];
		  editor.putString(menunavn, menu);
		  }
		  
		  // Hosts are stored compacted: only entries with an address, renumbered from 0
		  j=0;
		  // Example: hosts in slots 0 and 3 are saved as NAME0 and NAME1; every slot must hold a
		  // non-null address here.
		  for (i=0;i<MAX_HOSTS;i++)
		  {
			if(hostary[i].ip.length()>0) 
			{
		    editor.putString("NAME"+j, hostary[i].name);
			editor.putString("IP"+j, hostary[i].ip);
			editor.putString("PORT"+j, hostary[i].port);
			editor.putString("PASSWORD"+j, hostary[i].password);
			editor.putString("MACXPASSWORD"+j, hostary[i].macxpassword);
			editor.putString("MACXUSER"+j, hostary[i].macxuser);
			editor.putBoolean("8COLOR"+j, hostary[i].bit_8_color);
			editor.putBoolean("MACOSX"+j, hostary[i].macosx);
			editor.putBoolean("WAYVNC"+j, hostary[i].wayvnc);
			editor.putInt("KEYBOARD"+j, hostary[i].keyboardtype);
			j++;
			}
		  }
		  
		  
		  editor.putString("KEYBANNERSPEED", param_banner_speed);
		  
 		  editor.putBoolean("paramZXING", param_zxing);

 		  editor.putString("COMPANY", param_licensename);
		  editor.putString("COMPANYKEY", param_licensekey);
		  editor.putString("HELVIG", param_helvig);
		  editor.putInt("SESSION", param_my_session);
		  editor.putString("ESC", param_unregister);
		  editor.putBoolean("FULL", param_fullscreen);
		  editor.putBoolean("TITLE", param_title_show);
		  editor.putBoolean("LOCKED", is_locked);
		  editor.putString("LOCKKEY", locked_string);
		  
		  // commit writes synchronously and its success result is ignored.
		  editor.commit();
	}

}
