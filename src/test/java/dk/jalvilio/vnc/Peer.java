package dk.jalvilio.vnc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * A VNC server's side on loopback, played by the test, and the app's own route to a session:
 * main menu, Connect, the host list, a tap on the host.
 */
class Peer implements AutoCloseable
{
    final ServerSocket server;
    Socket socket;
    DataInputStream in;
    DataOutputStream out;
    /** The client's SetPixelFormat. */
    byte[] format;
    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    Peer() throws IOException
    {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    /** Stores host 0 on this peer's port, as the host editor would. */
    Peer host(String password)
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("NAME0", "test").putString("IP0", "127.0.0.1")
                .putString("PORT0", "" + server.getLocalPort()).putString("PASSWORD0", password).commit();
        return this;
    }

    /** Runs the server side on its own thread while the main looper runs the app. */
    <T> T run(Callable<T> script)
    {
        Future<T> done = thread.submit(script);
        pump(done::isDone);
        try
        {
            return done.get();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    static void pump(BooleanSupplier until)
    {
        long end = System.currentTimeMillis() + 15000;
        while (!until.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void accept() throws IOException
    {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    byte[] read(int n) throws IOException
    {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** The version exchange and the security types a 3.8 server offers. */
    void hello(int... types) throws IOException
    {
        accept();
        out.writeBytes("RFB 003.008\n");
        if (!new String(read(12)).equals("RFB 003.008\n")) throw new IOException("version");
        out.writeByte(types.length);
        for (int t : types) out.writeByte(t);
    }

    /** SecurityResult OK, ClientInit, ServerInit of a 32-bit screen, then the client's setup. */
    void init(int width, int height) throws IOException
    {
        out.writeInt(0);
        read(1);
        serverInit(width, height);
    }

    void serverInit(int width, int height) throws IOException
    {
        out.writeShort(width);
        out.writeShort(height);
        out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
        out.writeInt(4);
        out.writeBytes("test");
        format = read(20);
        int type = in.readUnsignedByte();
        in.readUnsignedByte();
        int count = in.readUnsignedShort();
        read(4 * count);                // SetEncodings
        if (type != 2) throw new IOException("encodings");
        read(10);                       // the first FramebufferUpdateRequest
    }

    /** Reads client messages until one of the given type, and returns its body. */
    byte[] next(int type) throws IOException
    {
        while (true)
        {
            int t = in.readUnsignedByte();
            byte[] body;
            switch (t)
            {
                case 3: body = read(9); break;
                case 4: body = read(7); break;
                case 5: body = read(5); break;
                case 6:
                    read(3);
                    body = read(in.readInt());
                    break;
                case 16: body = read(17); break;
                default: throw new IOException("message " + t);
            }
            if (t == type) return body;
        }
    }

    /** A FramebufferUpdate of one rectangle. */
    void rect(int x, int y, int w, int h, int encoding, byte[] data) throws IOException
    {
        out.write(new byte[] {0, 0, 0, 1});
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(encoding);
        out.write(data);
        out.flush();
    }

    /** A choice from the session's menu, as the session builds it. */
    static void menu(MySessionActivity session, String title)
    {
        Menu menu = new RoboMenu(session);
        session.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) session.onOptionsItemSelected(menu.getItem(i));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The banner editor that the Settings screen in the activity opens for that preference. */
    static keybannerfragment editor(Activity activity, String preference)
    {
        Settingsfragment settings = (Settingsfragment) activity.getFragmentManager().findFragmentById(R.id.connect_detail_container);
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), settings.findPreference(preference));
        activity.getFragmentManager().executePendingTransactions();
        return (keybannerfragment) activity.getFragmentManager().findFragmentById(R.id.connect_detail_container);
    }

    /** A tap on a row of the screen's list. */
    static void tap(Activity activity, int position)
    {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the given class in a view tree. */
    static <T extends View> T find(View root, Class<T> type)
    {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The statics a new process starts with, as a test's app has just started. */
    static void fresh()
    {
        myconfig.fragment = null;
        myconfig.nativeFragment = null;
        myconfig.is_lite2 = false;
        myconfig.netbios_antal = 0;
        myconfig.bonjour_antal = 0;
        myconfig.globalpassword = "";
    }

    @Override
    public void close() throws IOException
    {
        thread.shutdownNow();
        if (socket != null) socket.close();
        server.close();
    }

    /** Main menu, Connect, and a tap on host 0: the session as the app opens it. */
    static MySessionActivity session()
    {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, 0);
        Activity list = Robolectric.buildActivity(phoneActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tap(list, 0);
        Intent start = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(MySessionActivity.class, start).setup().get();
    }
}
