package dk.jalvilio.vnc;

/**
 * Editor of the session menu, as keybannerfragment is of the key banner.
 */
public class menubannerfragment extends keybannerfragment
{
    /**
     * Only the list and its change and reset calls differ; display and saving come from
     * keybannerfragment.
     */
    @Override
    String[] entries()
    {
        return myconfig.get_menu_a_list();
    }

    @Override
    void change(int n, boolean on)
    {
        myconfig.change_menu(n, on);
    }

    @Override
    void reset()
    {
        myconfig.reset_menus();
    }
}
