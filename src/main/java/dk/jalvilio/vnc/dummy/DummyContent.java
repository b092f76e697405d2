/*
 * Holds the fixed main menu entries as id and label pairs, built once when the class loads.
 */
package dk.jalvilio.vnc.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu entries; the ids are the ones MainActivity and phoneActivity switch on.
 */
public class DummyContent
{
    /**
     * The list order is the display order; the ids skip 4 to 6, so an entry's id is not its
     * position.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    static
    {
        ITEMS.add(new DummyItem("1", "Connect"));
        ITEMS.add(new DummyItem("2", "Configure"));
        ITEMS.add(new DummyItem("3", "Settings"));
        ITEMS.add(new DummyItem("7", "Net status"));
        ITEMS.add(new DummyItem("8", "Help"));
        ITEMS.add(new DummyItem("9", "About"));
        ITEMS.add(new DummyItem("10", "Lock/Unlock"));
    }

    public static class DummyItem
    {
        public final String id;
        public final String content;

        public DummyItem(String id, String content)
        {
            this.id = id;
            this.content = content;
        }

        @Override
        public String toString()
        {
            // ArrayAdapter shows toString in each row, so this label is what the user sees.
            return content;
        }
    }
}
