/*
 * A dialog that edits the license name and key kept in static myconfig fields. onCreateView
 * inflates the layout, fills both fields from the config and wires the buttons. Done copies the
 * text back, persists it through save_registry, and dismisses the dialog. Cancel only dismisses,
 * leaving the config unchanged. The title comes from a static string that must be set before the
 * view is created.
 */
package dk.jalvilio.vnc;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class licenseDialogFragment extends DialogFragment
{
	public EditText EditText_company;
    public EditText EditText_key;
	Button btn,bcancel;

	private static final boolean DEBUG=false;

	public licenseDialogFragment()
	{

	}

	/**
	 * Static, so it is shared by every instance and read when onCreateView runs.
	 */
	static String dialogTitle;
	public void setDialogTitle(String title) {
		dialogTitle = title;
	}

	/**
	 * Keeps the soft keyboard hidden when the dialog first opens.
	 */
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    
	    super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.license_dialog, container);
		load_data(inflater,container,view);
        btn = (Button)view.findViewById(R.id.btnDone);
        bcancel = (Button)view.findViewById(R.id.btnCancel);
        
        // Saves before dismissing, so the fields are read while the view still exists.
        btn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				save_data();
				dismiss();
			}
		});
        
        bcancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dismiss();
			}
		});

        getDialog().setTitle(dialogTitle);
        return view;

	}

	private void load_data(LayoutInflater inflater, ViewGroup container, View view)
	{
		EditText_company=(EditText)view.findViewById(R.id.company);
		EditText_company.setText(myconfig.param_licensename);
		
		EditText_key=(EditText)view.findViewById(R.id.key);
		EditText_key.setText(myconfig.param_licensekey);
		
		// Turns off suggestions for the company field.
		EditText_company.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

    private void save_data() 
    {
    	
		myconfig.param_licensename = EditText_company.getText().toString();
		myconfig.param_licensekey = EditText_key.getText().toString();
		// Persists the new values using the host activity as context.
		myconfig.save_registry(this.getActivity());
	}

	public interface InputNameDialogListener 
	{
        void onFinishInputDialog(String inputText);
    }


	/**
	 * Cancelling by back or an outside touch saves nothing.
	 */
	@Override
    public void onCancel(DialogInterface dialog) 
    {
    }


}
