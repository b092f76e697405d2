package dk.jalvilio.vnc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host list. myconfig.configure_flag picks the mode: false opens a session for the tapped
 * host, true opens MyDialogActivity on it, with "New..." for the first free slot.
 */
public class iplistfragment extends ListFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A list restored after a turn is the one the next menu item removes.
        myconfig.fragment = this;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The editor saved the hosts packed, so the list shows them as stored.
        myconfig.load_registry(getActivity(), false);
        List<String> hosts = new ArrayList<String>(Arrays.asList(myconfig.load_iplist_advanced()));
        // "New..." is offered only when configuring, at most once, and only while a slot is free
        // below MAX_HOSTS. With the hosts stored packed, its position equals the number of hosts,
        // which is the first free slot.
        if (myconfig.configure_flag && !hosts.contains("New...") && hosts.size() < myconfig.MAX_HOSTS)
            hosts.add("New...");
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, hosts));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        // Reloaded first, so the "New..." placeholder of an empty list is not saved as a host.
        myconfig.load_registry(getActivity(), false);
        // The list position is used as the host slot index.
        myconfig.param_my_session = position;
        myconfig.save_registry(getActivity());
        // In session mode the "New..." placeholder opens the editor rather than a session.
        boolean edit = myconfig.configure_flag || "New...".equals(listView.getItemAtPosition(position));
        startActivity(new Intent(getActivity(), edit ? MyDialogActivity.class : MySessionActivity.class));
    }
}
