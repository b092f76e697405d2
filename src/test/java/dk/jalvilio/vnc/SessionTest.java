/*
 * Robolectric tests that drive the VNC session screen against a scripted server on loopback and
 * check what the app draws and what it sends. Each test stores host 0 with Peer.host, opens the
 * session through the app's own menus with Peer.session, and then hands the server side to
 * Peer.run, which runs the script on Peer's thread while the main looper is pumped. Once the
 * script returns, the assertions read the session's bitmap or the client messages. The private
 * helpers decode client messages, mask pixels to a comparable precision, and build encoded
 * payloads (zlib streams, byte lists, repeated pixels).
 */
package dk.jalvilio.vnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.zip.Deflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main looper runs queued work when the tests idle it, so every step that needs the app to
 * react goes through Peer.pump, Peer.run, Peer.menu or an explicit idle.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    /**
     * Runs before each test and resets the myconfig statics that tests change, such as
     * bonjour_antal in hostByNameInEightBitColour, so each test starts from the values Peer.fresh
     * sets.
     */
    @Before
    public void fresh()
    {
        Peer.fresh();
    }

    /**
     * Down and event times are 0 and meta state is 0. Going through dispatchTouchEvent lets the
     * view's own touch handling take the event, in view pixels, as it would from the screen.
     */
    private static void touch(View view, int action, float x, float y)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A down and an up at one point with no move between. The server then sees a press and a
     * release at the same remote point, which is the shape of every "mask x,y mask x,y" string the
     * tests expect.
     */
    private static void tap(View view, float x, float y)
    {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Sends only a down event. The action it triggers is whatever myconfig.param_sound_up holds,
     * so tests set that first.
     */
    private static void volumeUp(MySessionActivity session)
    {
        session.keyboard_input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    }

    /** The pointer event the server gets next: button mask, x, y. */
    private static String pointer(Peer peer) throws Exception
    {
        // The PointerEvent body after its type byte is the mask and then 16-bit big-endian x and
        // y. For example, body {1, 0, 52, 0, 37} gives "1 52,37".
        byte[] b = peer.next(5);
        return b[0] + " " + ((b[1] & 0xff) << 8 | b[2] & 0xff) + "," + ((b[3] & 0xff) << 8 | b[4] & 0xff);
    }

    /** The key event the server gets next: down or up, and the keysym in hex. */
    private static String key(Peer peer) throws Exception
    {
        // The KeyEvent body is the down flag, two padding bytes skipped here, and a 32-bit keysym
        // in b[3] to b[6]. toHexString drops leading zeros, so 'H' reads "down 48" and Enter reads
        // "down ff0d".
        byte[] b = peer.next(4);
        return (b[0] == 1 ? "down " : "up ") + Integer.toHexString((b[3] & 0xff) << 24 | (b[4] & 0xff) << 16 | (b[5] & 0xff) << 8 | b[6] & 0xff);
    }

    private static int pixel(MySessionActivity session, int x, int y)
    {
        // The mask drops alpha and keeps the top five, six and five bits of red, green and blue.
        // Colours are therefore compared at 16-bit precision: opaque pure red 0xffff0000 becomes
        // 0xf80000 and white becomes 0xf8fcf8.
        return session.xvt.realbmp.getPixel(x, y) & 0xf8fcf8;
    }

    private static void none(Peer peer, int width, int height) throws Exception
    {
        // Offers only security type None. The client must answer 1, and init then sends
        // SecurityResult OK with no password exchange.
        peer.hello(1);
        assertEquals(1, peer.read(1)[0]);
        peer.init(width, height);
    }

    @Test
    public void screenFollowsTheServerAndTouchMovesThePointer() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            // Host 0 was stored with password "#". No password prompt is answered in this test
            // before the server script runs.
            MySessionActivity session = Peer.session();
            View screen = session.terminal;
            peer.run(() -> {
                none(peer, 800, 600);
                // A 4x2 raw rectangle at 32 bits per pixel needs 32 bytes. In the little-endian
                // layout that ServerInit announces (red shift 16), byte 2 of each pixel is red, so
                // all eight pixels are red.
                byte[] pixels = new byte[4 * 4 * 2];
                for (int i = 0; i < 8; i++) pixels[4 * i + 2] = (byte) 0xff;
                peer.rect(2, 3, 4, 2, 0, pixels);
                // The finished update is answered with the next, incremental, request.
                assertEquals(1, peer.next(3)[0]);
                return null;
            });
            // The rectangle covers x 2 to 5 and y 3 to 4. (5,4) is its last pixel and (5,5), just
            // below it, keeps the bitmap's starting value of 0.
            assertEquals(0xf80000, pixel(session, 5, 4));
            assertEquals(0, pixel(session, 5, 5));

            // Zoomed in at the start: one remote pixel to one view pixel.
            tap(screen, 52, 37);
            // Each tap reads two pointer events, press mask 1 and then release 0, at the tapped
            // point itself.
            assertEquals("1 52,37 0 52,37", peer.run(() -> pointer(peer) + " " + pointer(peer)));
            // Quick Zoom (the volume key) shows all of the screen: 800 pixels in 320.
            myconfig.param_sound_up = "Quick Zoom";
            volumeUp(session);
            // The zoom factor becomes 1.0 here. The tap that follows traces 40 * 800 / 320 = 100
            // on both axes, so one scale serves x and y.
            assertEquals(1.0f, session.terminal.zoom_factor, 0);
            tap(screen, 40, 40);
            assertEquals("1 100,100 0 100,100", peer.run(() -> pointer(peer) + " " + pointer(peer)));
            // Zoom, then a drag pans the view; Lock holds it still.
            Peer.menu(session, "Zoom");
            touch(screen, MotionEvent.ACTION_DOWN, 200, 200);
            touch(screen, MotionEvent.ACTION_MOVE, 100, 150);
            touch(screen, MotionEvent.ACTION_UP, 100, 150);
            tap(screen, 10, 10);
            assertEquals("1 110,60 0 110,60", peer.run(() -> pointer(peer) + " " + pointer(peer)));
            Peer.menu(session, "Lock");
            touch(screen, MotionEvent.ACTION_DOWN, 200, 200);
            touch(screen, MotionEvent.ACTION_MOVE, 100, 100);
            // Checked during the move, before the up: with Lock on, the 100-pixel drag leaves the
            // earlier pan of 100 unchanged.
            assertEquals(100, session.terminal.x_offset);
            touch(screen, MotionEvent.ACTION_UP, 100, 100);
            // Right Click makes the next tap a right click; hover moves without a button.
            myconfig.param_sound_up = "Right Click";
            volumeUp(session);
            tap(screen, 10, 10);
            // Mask 4 marks the right button. The point is still 110,60 because the locked drag
            // moved nothing.
            assertEquals("4 110,60 0 110,60", peer.run(() -> pointer(peer) + " " + pointer(peer)));
            session.terminal.hover_mode = true;
            touch(screen, MotionEvent.ACTION_DOWN, 20, 10);
            // In hover mode a down sends one event with no button: 20+100, 10+50 from the pan.
            // Only that one event is read.
            assertEquals("0 120,60", peer.run(() -> pointer(peer)));
        }
    }

    @Test
    public void typedTextSpecialKeysAndBannerModifiersReachTheServer() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            peer.run(() -> {
                none(peer, 64, 48);
                return null;
            });
            // Setting the text sends 'H' (48) and 'i' (69) as down/up pairs. Enter, Backspace,
            // Left and F5 follow as ff0d, ff08, ff51 and ffc2, which makes twelve events in all.
            session.keyboard_input.setText("Hi");
            session.do_function_key(session.KEY_ENTER);
            session.keyboard_input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            session.keyboard_input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
            session.keyboard_input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5));
            assertEquals("down 48 up 48 down 69 up 69 down ff0d up ff0d down ff08 up ff08 down ff51 up ff51 down ffc2 up ffc2",
                    peer.run(() -> {
                        StringBuilder keys = new StringBuilder();
                        // Reads exactly twelve key events. next skips other client messages, such
                        // as update requests, that arrive between them.
                        for (int i = 0; i < 12; i++) keys.append(i > 0 ? " " : "").append(key(peer));
                        return keys.toString();
                    }));
            // The key banner (Keys): Ctrl stays down for the next key only.
            Peer.menu(session, "Keys");
            Button ctrl = null;
            // Looks for the button labelled "ctrl" among the banner's children. The cast treats
            // every child of R.id.roottop as a Button.
            layoutwrap banner = (layoutwrap) session.findViewById(R.id.roottop);
            for (int i = 0; i < banner.getChildCount(); i++)
                if (((Button) banner.getChildAt(i)).getText().toString().equals("ctrl")) ctrl = (Button) banner.getChildAt(i);
            assertEquals(View.VISIBLE, ctrl.getVisibility());
            ctrl.performClick();
            session.keyboard_input.append("c");
            // The order is Control_L (ffe3) down, c down and up, then Control_L up. This shows the
            // modifier wraps the one key typed after the click.
            assertEquals("down ffe3 down 63 up 63 up ffe3", peer.run(() -> key(peer) + " " + key(peer) + " " + key(peer) + " " + key(peer)));
        }
    }

    @Test
    public void storedVncPasswordAnswersTheChallengeAndTheLiteTimerRuns() throws Exception
    {
        try (Peer peer = new Peer().host("secret"))
        {
            MySessionActivity session = Peer.session();
            byte[] answer = peer.run(() -> {
                // Offers None and VNC authentication. The client picks 2 because host 0 has a
                // stored password, and then answers the fixed 16-byte challenge written next.
                peer.hello(1, 2);
                assertEquals(2, peer.read(1)[0]);
                peer.out.write(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15});
                return peer.read(16);
            });
            // VNC's DES of this challenge with the key "secret".
            assertArrayEquals(new byte[] {(byte) 0xee, 0x22, 0x53, (byte) 0x9f, 0x33, (byte) 0xa5, (byte) 0x98, 0x3e,
                    (byte) 0xc1, 0x2f, (byte) 0x9c, 0x2e, (byte) 0xdb, (byte) 0xc9, (byte) 0x95, (byte) 0xdd}, answer);
            long end = System.currentTimeMillis() + 1500;
            // Pumps about 1.5 s of wall time, idling the looper in 20 ms steps, so the session's
            // Lite countdown ticks. The title then reads a remaining time under five minutes,
            // starting with 4:5.
            Peer.pump(() -> System.currentTimeMillis() > end);
            assertTrue(session.getActionBar().getTitle().toString().startsWith("VNC Lite:  4:5"));
        }
    }

    @Test
    public void passwordTypedAtThePromptAndTheLiteSessionEnds() throws Exception
    {
        try (Peer peer = new Peer().host(""))
        {
            MySessionActivity session = Peer.session();
            // With an empty stored password the session opens with a prompt before it connects.
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("VNC Password", shadowOf(prompt).getTitle());
            // The clipboard sent while the prompt is open has no connection to go to.
            ((ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("text", "early"));
            // Selecting Send clipboard here, with the prompt still open, must not fail, as the
            // comment above it notes. Nothing later checks the text "early".
            Peer.menu(session, "Send clipboard");
            Peer.find(prompt.getWindow().getDecorView(), EditText.class).setText("secret");
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            byte[] answer = peer.run(() -> {
                // Offers only VNC authentication and never sends a SecurityResult. The script ends
                // after reading the 16-byte answer, and the test checks only that answer's length.
                peer.hello(2);
                peer.read(1);
                peer.out.write(new byte[16]);
                return peer.read(16);
            });
            assertEquals(16, answer.length);
            Field left = MySessionActivity.class.getDeclaredField("lite_secondleft");
            left.setAccessible(true);
            // Setting the private lite_secondleft field to 1 through reflection makes the Lite
            // countdown's end come at once instead of after five minutes.
            left.setInt(session, 1);
            // Waits until a new dialog has replaced the password prompt, and then checks it is the
            // Lite closing message.
            Peer.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith("The Lite version must close a session to the Server after 5 minutes."));
        }
    }

    @Test
    public void menuWithoutLockIsPreparedWithTheOtherItems() throws Exception
    {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 2 of the main screen starts phoneActivity, built here from the intent MainActivity
        // started. Its Settings fragment then opens the Menu banner editor.
        Peer.tap(main, 2);
        Activity phone = Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Clicks row 1 of the Menu editor's list before any session exists. The session opened
        // afterwards reads the result, and the expected titles have no Lock item.
        Peer.editor(phone, "Menu").getListView().performItemClick(null, 1, 1);
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            peer.run(() -> {
                none(peer, 16, 16);
                return null;
            });
            Menu menu = new RoboMenu(session);
            session.onCreateOptionsMenu(menu);
            // onPrepareOptionsMenu must return true for the menu to be shown.
            assertTrue(session.onPrepareOptionsMenu(menu));
            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) titles.append(menu.getItem(i).getTitle()).append(',');
            assertEquals("ABC,Keys,Zoom,Disconnect,Barcode scanner,Voice input,Send clipboard,Quick guide,Full screen,", titles.toString());
        }
    }

    @Test
    public void wrongPasswordIsSaidAndRfb33Logs() throws Exception
    {
        try (Peer peer = new Peer().host("secret"))
        {
            Peer.session();
            peer.run(() -> {
                peer.accept();
                // RFB 3.3 has no list of security types. The server states the type as a 32-bit
                // value, 2 here, and then sends the challenge at once.
                peer.out.writeBytes("RFB 003.003\n");
                assertEquals("RFB 003.003\n", new String(peer.read(12)));
                peer.out.writeInt(2);
                peer.out.write(new byte[16]);
                peer.read(16);
                // As TigerVNC does: the failed result, then the end of the connection.
                peer.out.writeInt(1);
                peer.socket.close();
                return null;
            });
            // Waits until two dialogs have been shown, and checks that the first of them reports
            // the failed login.
            Peer.pump(() -> ShadowDialog.getShownDialogs().size() == 2);
            assertEquals("Password login failed", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        }
    }

    @Test
    public void clipboardGoesBothWays() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            ClipboardManager clipboard = (ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE);
            peer.run(() -> {
                none(peer, 64, 48);
                // ServerCutText: type 3, three padding bytes, and a 32-bit length of 6 for
                // "remote".
                peer.out.write(new byte[] {3, 0, 0, 0, 0, 0, 0, 6});
                peer.out.writeBytes("remote");
                return null;
            });
            Peer.pump(() -> clipboard.hasPrimaryClip());
            assertEquals("remote", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            clipboard.setPrimaryClip(ClipData.newPlainText("text", "local\r\n"));
            Peer.menu(session, "Send clipboard");
            // The ClientCutText that arrives holds "local\n": the CR of the CRLF pair is not sent.
            assertEquals("local\n", peer.run(() -> new String(peer.next(6))));
            // More than the 65535 bytes that the send queue starts with, and a link without text.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", "x".repeat(70000)));
            Peer.menu(session, "Send clipboard");
            // 70000 bytes is more than the queue's first 65535, so the message is checked by its
            // full length.
            assertEquals(70000, peer.run(() -> peer.next(6)).length);
            // A URI clip has no text, and what reaches the server is the URI's own string.
            clipboard.setPrimaryClip(ClipData.newRawUri("link", android.net.Uri.parse("http://127.0.0.1/notes.txt")));
            Peer.menu(session, "Send clipboard");
            assertEquals("http://127.0.0.1/notes.txt", peer.run(() -> new String(peer.next(6))));
        }
    }

    @Test
    public void closedServerOffersReconnect() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            peer.run(() -> {
                none(peer, 64, 48);
                // Closing only the accepted socket leaves Peer's server socket listening, so the
                // reconnect that follows can be accepted on the same port.
                peer.socket.close();
                return null;
            });
            Peer.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && "VNC Server has closed the session".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // A touch while the dialog is up goes to no connection.
            session.a_mouse_event(1, 1, session.B_MOVE);
            // The positive button reconnects. The new ServerInit uses 32x24, so a bitmap width of
            // 32 shows the session took up the new connection.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            peer.run(() -> {
                none(peer, 32, 24);
                return null;
            });
            Peer.pump(() -> session.xvt.realbmp.getWidth() == 32);
            assertFalse(session.isFinishing());
        }
    }

    /** zlib data of each part, in one stream, each part flushed. */
    private static byte[][] zlib(byte[]... parts)
    {
        // A single Deflater serves every part, so later parts use the dictionary built by earlier
        // ones. VNC's zlib and ZRLE streams last across rectangles in the same way, and a fresh
        // deflater for each part would not match them.
        Deflater deflater = new Deflater();
        byte[][] out = new byte[parts.length][];
        for (int i = 0; i < parts.length; i++)
        {
            deflater.setInput(parts[i]);
            byte[] buf = new byte[4096];
            // SYNC_FLUSH emits all input so far and ends on a byte boundary. The client can then
            // inflate part i fully before part i+1 is sent.
            int n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // ByteArrayOutputStream.write keeps only the low 8 bits, so these four writes give n
            // big-endian. For example, n = 12 gives 0, 0, 0, 12, the length prefix that zlib and
            // ZRLE rectangles carry.
            b.write(n >> 24);
            b.write(n >> 16);
            b.write(n >> 8);
            b.write(n);
            b.write(buf, 0, n);
            out[i] = b.toByteArray();
        }
        return out;
    }

    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        // Narrowing keeps the low byte, so 0xff becomes -1 and 128 becomes 0x80.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] fill(int count, int... pixel)
    {
        byte[] b = new byte[count * pixel.length];
        // Repeats the pixel's bytes count times. For example, fill(4, 0, 0xff, 0xff, 0) is 16
        // bytes: four yellow pixels with blue first.
        for (int i = 0; i < b.length; i++) b[i] = (byte) pixel[i % pixel.length];
        return b;
    }

    @Test
    public void eachEncodingDrawsTheRightPixels() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            vncxvt xvt = session.xvt;
            peer.run(() -> {
                none(peer, 64, 64);
                // raw, split across two reads: yellow 2x2 at 0,0
                byte[] yellow = fill(4, 0, 0xff, 0xff, 0);
                // A raw update header written by hand: one rectangle at 0,0 of 2x2, encoding 0.
                // Its 16 pixel bytes are split 6 and 10 with a pause, so the client must resume a
                // partly read rectangle.
                peer.out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0});
                peer.out.write(yellow, 0, 6);
                peer.out.flush();
                Thread.sleep(300);
                peer.out.write(yellow, 6, 10);
                // copyrect: the yellow square again at 10,0, its update's first bytes with the raw's end
                peer.out.write(bytes(0, 0));
                peer.out.flush();
                Thread.sleep(300);
                peer.out.write(bytes(0, 1, 0, 10, 0, 0, 0, 2, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0));
                // hextile: blue background, one red subrect at 1,1 of 2x2
                peer.rect(0, 16, 16, 16, 5, bytes(2 | 8 | 16, 0xff, 0, 0, 0, 1, 0, 0, 0xff, 0, 0x11, 0x11));
                // zlib: two rectangles of one stream
                byte[][] z = zlib(fill(4, 0xff, 0xff, 0xff, 0), fill(4, 0, 0, 0xff, 0));
                peer.rect(20, 0, 2, 2, 6, z[0]);
                peer.rect(24, 0, 2, 2, 6, z[1]);
                return null;
            });
            // Waits until the client's encoding_zip has reached 2, after the second zlib
            // rectangle. The earlier updates came first on the same connection.
            Peer.pump(() -> xvt.encoding_zip == 2);
            assertEquals(0xf8fc00, pixel(session, 1, 1));
            assertEquals(0xf8fc00, pixel(session, 11, 1));
            assertEquals(0x0000f8, pixel(session, 0, 16));
            assertEquals(0xf80000, pixel(session, 2, 18));
            assertEquals(0x0000f8, pixel(session, 3, 19));
            // The first zlib rectangle is white and the second, decoded with the first one's
            // dictionary, is red.
            assertEquals(0xf8fcf8, pixel(session, 21, 1));
            assertEquals(0xf80000, pixel(session, 25, 1));
        }
    }

    @Test
    public void zrleCursorShapeAndDesktopSize() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            vncxvt xvt = session.xvt;
            peer.run(() -> {
                none(peer, 64, 64);
                // One zlib stream; a rectangle for each kind of tile: solid, raw, packed palette,
                // RLE and palette RLE.
                byte[][] z = zlib(
                        bytes(1, 0, 0xff, 0),
                        concat(bytes(0), fill(4, 0xff, 0, 0)),
                        bytes(2, 0, 0, 0xff, 0xff, 0xff, 0xff, 0x40, 0x80),
                        bytes(128, 0xff, 0, 0, 3),
                        bytes(130, 0, 0, 0xff, 0, 0xff, 0, 0x81, 1, 0, 0));
                // Each 2x2 rectangle is one ZRLE tile of 3-byte pixels (blue, green, red), at x
                // 32, 36, 40, 44 and 48. In order they are: solid green; raw blue; a two-colour
                // palette packed one bit per pixel with rows byte-padded (0x40 gives red then
                // white, 0x80 gives white then red); plain RLE blue with run byte 3, meaning 4
                // pixels; and palette RLE, where 0x81 is index 1 with run byte 1 (two greens)
                // followed by two single reds.
                for (int i = 0; i < 5; i++) peer.rect(32 + 4 * i, 32, 2, 2, 16, z[i]);
                return null;
            });
            Peer.pump(() -> xvt.encoding_zrle == 5);
            assertEquals(0x00fc00, pixel(session, 33, 33));
            assertEquals(0x0000f8, pixel(session, 37, 33));
            assertEquals("f80000 f8fcf8 f8fcf8 f80000", Integer.toHexString(pixel(session, 40, 32)) + " "
                    + Integer.toHexString(pixel(session, 41, 32)) + " " + Integer.toHexString(pixel(session, 40, 33))
                    + " " + Integer.toHexString(pixel(session, 41, 33)));
            assertEquals(0x0000f8, pixel(session, 45, 33));
            assertEquals("fc00 fc00 f80000 f80000", Integer.toHexString(pixel(session, 48, 32)) + " "
                    + Integer.toHexString(pixel(session, 49, 32)) + " " + Integer.toHexString(pixel(session, 48, 33))
                    + " " + Integer.toHexString(pixel(session, 49, 33)));
            peer.run(() -> {
                // A 2x1 cursor with its hot spot at 1,0: an orange pixel and a transparent one.
                peer.rect(1, 0, 2, 1, -239, bytes(0, 0x80, 0xff, 0, 0, 0, 0, 0, 0x80));
                // A six-byte message of type 4 with a padding byte and 16-bit sizes 0x0064 and
                // 0x0050, which is 100 by 80.
                peer.out.write(bytes(4, 0, 0, 100, 0, 80));
                return null;
            });
            Peer.pump(() -> xvt.realbmp.getWidth() == 100);
            assertEquals(80, xvt.realbmp.getHeight());
            // The hot spot's x of 1 from the cursor rectangle, and the second cursor pixel fully
            // transparent.
            assertEquals(1, xvt.local_mouse_offset_x);
            assertEquals(0xff8000, xvt.realcursor_bmp.getPixel(0, 0) & 0xffffff);
            assertEquals(0, xvt.realcursor_bmp.getPixel(1, 0));
        }
    }

    /** A TLS server's side on loopback with a new key pair whose certificate names localhost. */
    private static javax.net.ssl.SSLContext tls(java.io.File store) throws Exception
    {
        // Deletes the empty temp file so that keytool creates a new store at that path. waitFor
        // blocks until the store has been written, before it is loaded.
        store.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "peer",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "password", "-keypass", "password").start().waitFor();
        java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.FileInputStream in = new java.io.FileInputStream(store))
        {
            keys.load(in, "password".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "password".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        // No trust managers are given, since this side is the server and its context needs only
        // its own key.
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
    }

    /** VeNCrypt X509Plain up to the TLS handshake, then the credentials, or null if the client hung up. */
    private static String vencrypt(Peer peer, javax.net.ssl.SSLContext tls) throws Exception
    {
        // Offers None, VNC auth and VeNCrypt (19), and requires the client to pick 19. After
        // version 0.2 both ways, the server sends status 0 and two subtypes, 0x103 and 0x106, and
        // expects 262 (0x106, X509Plain) back before accepting with 1.
        peer.hello(1, 2, 19);
        assertEquals(19, peer.read(1)[0]);
        peer.out.write(bytes(0, 2));
        assertArrayEquals(bytes(0, 2), peer.read(2));
        peer.out.write(bytes(0, 2, 0, 0, 1, 3, 0, 0, 1, 6));
        assertEquals(262, peer.in.readInt());
        peer.out.write(1);
        javax.net.ssl.SSLSocket socket = (javax.net.ssl.SSLSocket) tls.getSocketFactory()
                .createSocket(peer.socket, "localhost", peer.socket.getPort(), true);
        socket.setUseClientMode(false);
        String credentials;
        try
        {
            socket.startHandshake();
            peer.in = new java.io.DataInputStream(socket.getInputStream());
            peer.out = new java.io.DataOutputStream(socket.getOutputStream());
            // Plain credentials are two 32-bit lengths and then the bytes. Reading 8+6 fits "user"
            // and "pw" only, and substring drops the lengths.
            credentials = new String(peer.read(8 + 6), "ISO-8859-1").substring(8);
        }
        catch (java.io.IOException e)
        {
            return null;
        }
        peer.init(64, 48);
        return credentials;
    }

    @Test
    public void vencryptX509PlainLogsInOverTlsToATrustedServerOfThatName() throws Exception
    {
        // The system trusts the peer's certificate, as a device would once it is installed.
        java.io.File store = java.io.File.createTempFile("peer", ".p12");
        // Points the JVM's default trust store at the file that tls fills next, so the client
        // trusts that certificate only. The finally block clears both properties for later tests.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "password");
        javax.net.ssl.SSLContext trusted = tls(store);
        javax.net.ssl.SSLContext stranger = tls(java.io.File.createTempFile("stranger", ".p12"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MACXUSER0", "user").putString("MACXPASSWORD0", "pw").commit();
        try (Peer peer = new Peer().host("#"))
        {
            // An untrusted certificate, then a trusted one for another name than the host's address.
            for (javax.net.ssl.SSLContext server : new javax.net.ssl.SSLContext[] {stranger, trusted})
            {
                Peer.session();
                assertEquals(null, peer.run(() -> vencrypt(peer, server)));
                Peer.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                assertEquals("Cannot start TLS with the VNC Server 127.0.0.1",
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                // Clears the dialog record, so the next wait only stops at a new dialog.
                ShadowAlertDialog.reset();
            }
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("IP0", "localhost").commit();
            MySessionActivity session = Peer.session();
            // With the host now named localhost the handshake succeeds, and the credentials come
            // from MACXUSER0 and MACXPASSWORD0.
            assertEquals("userpw", peer.run(() -> vencrypt(peer, trusted)));
            Peer.pump(() -> session.xvt.realbmp != null);
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void hostByNameInEightBitColour() throws Exception
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("8COLOR0", true).commit();
        // Puts one entry in the bonjour tables mapping the name peer to loopback. Host 0's address
        // is then changed to "#peer", after Peer.host wrote 127.0.0.1.
        myconfig.bonjour_name[0] = "peer";
        myconfig.bonjour_ip[0] = "127.0.0.1";
        myconfig.bonjour_antal = 1;
        try (Peer peer = new Peer().host("#"))
        {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("IP0", "#peer").commit();
            MySessionActivity session = Peer.session();
            peer.run(() -> {
                none(peer, 16, 16);
                // format holds the whole SetPixelFormat, type and padding included, so index 4 is
                // bits per pixel.
                assertEquals(8, peer.format[4]);
                // SetColourMapEntries from colour 0 with two 16-bit RGB entries: 0 is red (0xff00,
                // 0, 0) and 1 is blue (0, 0, 0xff00). The raw rectangle that follows uses those
                // indices, 0 then 1.
                peer.out.write(bytes(1, 0, 0, 0, 0, 2, 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0));
                peer.rect(0, 0, 2, 1, 0, bytes(0, 1));
                return null;
            });
            Peer.pump(() -> session.xvt.encoding_raw > 0);
            assertEquals(0xf80000, pixel(session, 0, 0));
            assertEquals(0x0000f8, pixel(session, 1, 0));
        }
    }

    @Test
    public void fullScreenBackAndConfirmedExit() throws Exception
    {
        try (Peer peer = new Peer().host("#"))
        {
            MySessionActivity session = Peer.session();
            Peer.menu(session, "Full screen");
            assertFalse(session.getActionBar().isShowing());
            KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            // The first Back only leaves full screen. No server is ever accepted in this test.
            session.keyboard_input.dispatchKeyEvent(back);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(session.getActionBar().isShowing());
            session.keyboard_input.dispatchKeyEvent(back);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to close the session with the VNC Server?", shadowOf(ask).getMessage());
            assertFalse(session.isFinishing());
            // The neutral button of the confirm dialog closes the session, so the activity is
            // finishing after the idle.
            ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(session.isFinishing());
        }
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        // Returns a new array holding a's bytes and then b's, as used to join the raw ZRLE tile's
        // subencoding to its pixels.
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
