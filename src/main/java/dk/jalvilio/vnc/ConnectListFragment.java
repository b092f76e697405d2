/*
 * Shows the fixed menu entries of DummyContent.ITEMS as a list and reports each tap to the hosting
 * activity as the entry's id, so the host must implement Callbacks.
 */
package dk.jalvilio.vnc;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.jalvilio.vnc.dummy.DummyContent;

/**
 * The main menu list; a tap hands the item's id to the activity's onItemSelected.
 */
public class ConnectListFragment extends ListFragment
{
    public interface Callbacks
    {
        void onItemSelected(String id);
    }

    private Callbacks mCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<DummyContent.DummyItem>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1, DummyContent.ITEMS));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement Callbacks,
        // so every activity holding this fragment must implement it.
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        // The adapter was built from DummyContent.ITEMS in the same order, so the row position
        // indexes that list directly; the fourth row, for example, gives id "7".
        mCallbacks.onItemSelected(DummyContent.ITEMS.get(position).id);
    }

    /**
     * In two-pane mode the tapped item stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        // Single choice mode keeps the tapped row checked, which the activated row layout shows;
        // none lets it go.
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
