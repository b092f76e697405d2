/*
 * Tests barcode entry under Robolectric with three paths. The capture screen falls back to typing
 * when it has no detector. The Numeric screen returns a typed code. A session sends each scanned,
 * numeric, zxing or spoken code to a fake peer as key events. The session test has the peer finish
 * its handshake before the menu is used, and the key events read back at the end are those sent
 * for the four results fed in order.
 */
package dk.jalvilio.vnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.jalvilio.vnc.barcode.BarcodeCaptureActivity;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTest
{
    @Test
    public void captureScreenWithoutDetectorOffersTyping()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The camera permission is granted before the screen is set up, so the "not available"
        // status checked next comes from the missing detector and not from a refused permission.
        Activity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertTrue(((TextView) capture.findViewById(R.id.status)).getText().toString().contains("not available"));
        capture.findViewById(R.id.btnType).performClick();
        // Result code 27 is the same code the session test later feeds back from the capture
        // screen to make the session open the Numeric screen.
        assertEquals(27, shadowOf(capture).getResultCode());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void numericReturnsTheTypedCode()
    {
        Activity numeric = Robolectric.buildActivity(Numeric.class).setup().get();
        ((EditText) numeric.findViewById(R.id.numeric)).setText("4711");
        numeric.findViewById(R.id.btnOk).performClick();
        assertEquals(27, shadowOf(numeric).getResultCode());
        // The typed text comes back in the "data" extra, which is the extra the session test hands
        // back from Numeric.
        assertEquals("4711", shadowOf(numeric).getResultIntent().getStringExtra("data"));
        numeric = Robolectric.buildActivity(Numeric.class).setup().get();
        numeric.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(numeric).getResultCode());
        // Cancel sets no result intent at all, so a caller of Numeric can get null data with
        // RESULT_CANCELED.
        assertEquals(null, shadowOf(numeric).getResultIntent());
    }

    @Test
    public void scannedSpokenAndTypedCodesReachTheSession() throws Exception
    {
        Peer.fresh();
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            // The peer's side of the handshake runs before any menu use: it reads the client's
            // one-byte reply and then announces a 16 by 16 screen.
            peer.run(() -> {
                peer.hello(1);
                peer.read(1);
                peer.init(16, 16);
                return null;
            });
            Peer.menu(session, "Barcode scanner");
            Intent scan = shadowOf(session).getNextStartedActivity();
            // The menu entry must start the capture screen, and its intent is the one each result
            // below is delivered against.
            assertEquals(BarcodeCaptureActivity.class.getName(), scan.getComponent().getClassName());
            Barcode barcode = new Barcode();
            barcode.displayValue = "1";
            // A SUCCESS result carrying a Barcode extra gives the code "1", taken from its
            // displayValue.
            shadowOf(session).receiveResult(scan, CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", barcode));
            // Result 27 with no intent, which is what btnType returns in the first test, makes the
            // session start the Numeric screen next.
            shadowOf(session).receiveResult(scan, 27, null);
            Intent numeric = shadowOf(session).getNextStartedActivity();
            assertEquals(Numeric.class.getName(), numeric.getComponent().getClassName());
            // Numeric's 27 result with "data" set to "2" gives the third code.
            shadowOf(session).receiveResult(numeric, 27, new Intent().putExtra("data", "2"));
            // zxing's scanner app and the speech recognizer hand their results back the same way.
            session.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "3"));
            session.onActivityResult(1227, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("4"))));
            // Each code reaches the peer as the hex of its character, so '1' to '4' arrive as 31
            // to 34, in the order the results were fed.
            assertEquals("31 32 33 34", peer.run(() -> {
                StringBuilder keys = new StringBuilder();
                // "31 32 33 34" is 11 characters long, so the loop stops right after the fourth
                // key press is appended.
                while (keys.length() < 11)
                {
                    byte[] key = peer.next(4);
                    // Only presses, with first byte 1, are kept, so a key's release does not add a
                    // second entry. In the RFB key event, key[6] is the last byte of the key
                    // value.
                    if (key[0] == 1) keys.append(keys.length() > 0 ? " " : "").append(Integer.toHexString(key[6]));
                }
                return keys.toString();
            }));
        }
    }
}
