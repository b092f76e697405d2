package dk.jalvilio.vnc;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Editor of the session's key banner: a tap switches a key on or off, Reset goes back to the
 * defaults, and every change is saved. A leading "x" marks an entry as on.
 */
public class keybannerfragment extends ListFragment
{
    /**
     * entries, change and reset are the hooks menubannerfragment overrides; display and saving
     * stay here.
     */
    String[] entries()
    {
        return myconfig.get_knap_a_list();
    }

    void change(int n, boolean on)
    {
        myconfig.change_knap_a(n, on);
    }

    void reset()
    {
        myconfig.reset_knaps_a();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The editor takes over the detail container, so the next menu item removes it.
        myconfig.nativeFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.banner_editor, container, false);
        view.findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset, save, then rebuild so the checks show the defaults.
                reset();
                myconfig.save_registry(getActivity());
                show();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // In multiple-choice mode a tap toggles the row's check before onListItemClick runs, so
        // isItemChecked gives the new state.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        show();
    }

    private void show()
    {
        String[] entries = entries();
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++)
            names[i] = entries[i].startsWith("x") ? entries[i].substring(1) : entries[i];
        // A new adapter clears the list's checks, so they are set again after it.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < entries.length; i++)
            getListView().setItemChecked(i, entries[i].startsWith("x"));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // position indexes the same list entries() returned, so it is the entry number to change.
        change(position, l.isItemChecked(position));
        myconfig.save_registry(getActivity());
    }
}
