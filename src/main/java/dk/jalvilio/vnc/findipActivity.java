/*
 * Merges the hosts in myconfig's NetBIOS and DNS-SD results into one list, NetBIOS first, and
 * shows each as name and address. Two parallel lists keep each name and its address at the same
 * index, which is also the row position a tap reports.
 */
package dk.jalvilio.vnc;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the hosts found by the NetBIOS scan and by DNS-SD; picking one stores it in
 * hostary[param_my_session] and returns RESULT_OK.
 */
public class findipActivity extends ListActivity
{
    private final List<String> names = new ArrayList<String>();
    private final List<String> ips = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findip);
        // Read under netbioslock, so the count and the arrays are taken as one consistent set.
        myconfig.netbioslock.lock();
        try
        {
            for (int i = 0; i < myconfig.netbios_antal; i++)
                add(myconfig.netbios_name[i], myconfig.netbios_ip[i]);
        }
        finally
        {
            myconfig.netbioslock.unlock();
        }
        for (int i = 0; i < myconfig.bonjour_antal; i++)
            add(myconfig.bonjour_name[i], myconfig.bonjour_ip[i]);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++)
            rows.add(names.get(i) + "  " + ips.get(i));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void add(String name, String ip)
    {
        // An entry missing a name or an address is skipped in both lists together, which keeps
        // them aligned.
        if (name == null || ip == null) return;
        names.add(name.trim());
        ips.add(ip);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Writes into the currently selected session slot, then saves the whole configuration.
        myconfig.hostary[myconfig.param_my_session].name = names.get(position);
        myconfig.hostary[myconfig.param_my_session].ip = ips.get(position);
        myconfig.save_registry(this);
        setResult(RESULT_OK);
        finish();
    }
}
