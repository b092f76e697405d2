/*
 * Tests the host list under Robolectric. It is seeded with two hosts stored in the default shared
 * preferences under indexed NAMEn and IPn keys. Opened from the menu's Connect row, the list shows
 * hosts by address and remembers the index that was tapped. Opened from the Configure row, it adds
 * a New... row, and each row opens MyDialogActivity. There OK saves, Cancel keeps what was stored,
 * and an empty address removes the host. After an edit the list activity is paused and resumed
 * before its rows are read again. myconfig.load_registry rereads the stored values so the test can
 * check them.
 */
package dk.jalvilio.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HostListTest
{
    @Before
    public void fresh()
    {
        Peer.fresh();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("NAME0", "first").putString("IP0", "10.0.0.1")
                .putString("NAME1", "second").putString("IP1", "10.0.0.2").commit();
    }

    /** Connect (row 0) or Configure (row 1) on a phone. */
    private static ActivityController<phoneActivity> hosts(int row)
    {
        // The menu row picks the mode: the intent MainActivity starts is handed unchanged to
        // phoneActivity, so the list opens as Connect or Configure just as the menu asked.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Peer.tap(main, row);
        return Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static String[] rows(Activity activity)
    {
        // The list's items are the row strings themselves, so each one is read back by position.
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) rows[i] = (String) list.getItemAtPosition(i);
        return rows;
    }

    private static Activity edit(Activity list, int row)
    {
        Peer.tap(list, row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Every tap in the list must open the host editor. It is built from that same intent, so
        // it gets the tapped row's host.
        assertEquals(MyDialogActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyDialogActivity.class, intent).setup().get();
    }

    private static void type(Activity editor, int id, String text)
    {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    @Test
    public void connectTapOpensTheSessionForThatHost()
    {
        Activity list = hosts(0).get();
        // In Connect mode the rows show addresses rather than names, in stored order.
        assertEquals("[10.0.0.1, 10.0.0.2]", java.util.Arrays.toString(rows(list)));
        Peer.tap(list, 1);
        assertEquals(MySessionActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Preferences are reloaded to see what the tap stored: tapping row 1 leaves
        // param_my_session at 1, the second host's index.
        myconfig.load_registry(list, false);
        assertEquals(1, myconfig.param_my_session);
    }

    @Test
    public void configureAddsEditsAndRemovesHosts()
    {
        ActivityController<phoneActivity> controller = hosts(1);
        Activity list = controller.get();
        // Configure mode ends the list with New..., which is row 2 after the two seeded hosts.
        assertEquals("[10.0.0.1, 10.0.0.2, New...]", java.util.Arrays.toString(rows(list)));
        Activity editor = edit(list, 2);
        // New... opens an editor with an empty address field.
        assertEquals("", ((EditText) editor.findViewById(R.id.ip_string)).getText().toString());
        type(editor, R.id.name_string, "third");
        type(editor, R.id.ip_string, "127.0.0.1");
        type(editor, R.id.port_string, "5901");
        type(editor, R.id.password_string, "pw");
        type(editor, R.id.macxuser_string, "user");
        type(editor, R.id.macxpassword_string, "macpw");
        ((CheckBox) editor.findViewById(R.id.color_chkbox)).setChecked(true);
        ((Spinner) editor.findViewById(R.id.spinnercodepage)).setSelection(4);
        // Spinner position 4 is saved as keyboardtype 4, as the combined check below shows.
        editor.findViewById(R.id.btnOk).performClick();
        assertTrue(editor.isFinishing());
        // The list shows the new host only after pause and resume, placed before New....
        controller.pause().resume();
        assertEquals("[10.0.0.1, 10.0.0.2, 127.0.0.1, New...]", java.util.Arrays.toString(rows(list)));
        myconfig.load_registry(list, false);
        // The new host takes the first free index, 2, after the two seeded ones.
        myconfig.host_list host = myconfig.hostary[2];
        assertEquals("third 127.0.0.1 5901 pw user macpw true 4",
                host.name + " " + host.ip + " " + host.port + " " + host.password + " " + host.macxuser + " "
                        + host.macxpassword + " " + host.bit_8_color + " " + host.keyboardtype);

        // Cancel keeps what was stored; the macOS flag turns 8-bit colour off.
        editor = edit(list, 2);
        type(editor, R.id.name_string, "changed");
        editor.findViewById(R.id.btnCancel).performClick();
        editor = edit(list, 2);
        // The name typed before Cancel was discarded, and the stored "third" is shown again.
        assertEquals("third", ((EditText) editor.findViewById(R.id.name_string)).getText().toString());
        ((CheckBox) editor.findViewById(R.id.macosx_chkbox)).setChecked(true);
        editor.findViewById(R.id.btnOk).performClick();
        myconfig.load_registry(list, false);
        // Setting the macOS flag on a host saved with 8-bit colour on makes the same save turn
        // 8-bit colour off.
        assertTrue(myconfig.hostary[2].macosx);
        assertFalse(myconfig.hostary[2].bit_8_color);

        // A host whose address is cleared is gone, and the others close up.
        editor = edit(list, 0);
        type(editor, R.id.ip_string, "");
        editor.findViewById(R.id.btnOk).performClick();
        controller.pause().resume();
        assertEquals("[10.0.0.2, 127.0.0.1, New...]", java.util.Arrays.toString(rows(list)));
    }
}
