/*
 * Checks the keyboard layout tables and the macOS login under Robolectric. strokes turns text into
 * the codes each layout table gives its characters. login plays the server half of a
 * Diffie-Hellman exchange against a live session, then uses the derived AES key to decrypt and
 * check the credentials the session sent. The typing test decodes the session's encrypted key
 * events with the key login returns, so login must finish before anything is typed.
 */
package dk.jalvilio.vnc;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest
{
    /**
     * Each character indexes the table by its code, but the euro sign maps to entry 0x80 because
     * its own code is past the table. An entry holds a first code, or -1 when the layout cannot
     * type it, and a second code joined with "+" when that is not -1. For example, US "é" gives
     * "10e+e".
     */
    private static String strokes(int[][] map, String text)
    {
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray())
        {
            int[] k = map[c == '\u20ac' ? 0x80 : c];
            s.append(s.length() > 0 ? " " : "").append(k[0] == -1 ? "-1" : Integer.toHexString(k[0]));
            if (k[1] != -1) s.append("+").append(Integer.toHexString(k[1]));
        }
        return s.toString();
    }

    /** A plain letter, a shifted character, an Option character and a dead key's letter. */
    @Test
    public void eachLayoutTypesItsOwnKeys()
    {
        assertEquals("c 213 108 10e+e", strokes(keyboardmap.my_scan_us, "q@çé"));
        assertEquals("29 221 113 18+e", strokes(keyboardmap.my_scan_dk, "æÅ@é"));
        assertEquals("c 212 117 21+e", strokes(keyboardmap.my_scan_french, "a1{ê"));
        // German '@' is 125 in this table. The session test shows it reaching the peer as Option
        // followed by 25, and "ô" as a then 1f.
        assertEquals("10 213 125 a+1f", strokes(keyboardmap.my_scan_german, "z\"@ô"));
        assertEquals("29 218 113 21+0", strokes(keyboardmap.my_scan_spanish_iso, "ñ¿@à"));
        assertEquals("2c 213 11a 21+e", strokes(keyboardmap.my_scan_canada_french, "é@{ê"));
        // A dead key before a space gives the accent itself; what a layout cannot type is -1.
        assertEquals("a+31 -1", strokes(keyboardmap.my_scan_german, "^\u00ad"));
    }

    /**
     * The macOS login (ARD, type 30) of a session to the peer, whose client takes its private
     * value from the seed; returns the AES key of the session.
     */
    private static byte[] login(Peer peer, MySessionActivity session, int seed)
    {
        // Seeding the client's Random fixes its private value, and Random(5) fixes the server's
        // prime and secret, so every run sees the same keys.
        session.xvt.my_random = new Random(seed);
        Random server = new Random(5);
        BigInteger prime = BigInteger.probablePrime(1024, server);
        BigInteger secret = new BigInteger(1000, server);
        return peer.run(() -> {
            peer.hello(2, 30);
            assertEquals(30, peer.read(1)[0]);
            // The server sends a two-byte generator of 2 and a two-byte key length of 128. Then
            // come the 128-byte prime and its public key, 2^secret mod prime.
            peer.out.write(new byte[] {0, 2, 0, (byte) 128});
            peer.out.write(unsigned(prime));
            peer.out.write(unsigned(BigInteger.valueOf(2).modPow(secret, prime)));
            // The client answers with 128 bytes of encrypted credentials and then its own 128-byte
            // public key.
            byte[] login = peer.read(128);
            BigInteger client = new BigInteger(1, peer.read(128));
            // The AES key is the MD5 of the shared secret written as exactly 128 bytes. That is
            // why unsigned keeps leading zeros: dropping one would change the hash and the key.
            byte[] aes = MessageDigest.getInstance("MD5").digest(unsigned(client.modPow(secret, prime)));
            byte[] plain = aes(aes, Cipher.DECRYPT_MODE, login);
            // The user name fills a 64-byte field and the password a second one at offset 64. Each
            // is zero-terminated, which byte 4 and byte 66 confirm.
            assertEquals("user", new String(plain, 0, 4));
            assertEquals("pw", new String(plain, 64, 2));
            assertEquals(0, plain[4] | plain[66]);
            peer.init(64, 48);
            return aes;
        });
    }

    private static void macHost()
    {
        Peer.fresh();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("MACOSX0", true).putString("MACXUSER0", "user").putString("MACXPASSWORD0", "pw")
                .putInt("KEYBOARD0", 4).commit();
    }

    /** With these seeds the client's public key (1020), then the shared secret (165), begins with a zero byte. */
    @Test
    public void macLoginKeepsTheLeadingZeroOfAKey() throws Exception
    {
        macHost();
        for (int seed : new int[] {1020, 165})
            try (Peer peer = new Peer().host(""))
            {
                login(peer, Peer.session(), seed);
            }
    }

    /** The macOS login and the typed text as encrypted key events. */
    @Test
    public void macSessionTypesThroughTheLayout() throws Exception
    {
        macHost();
        try (Peer peer = new Peer().host(""))
        {
            MySessionActivity session = Peer.session();
            // This login uses seed 3, giving the AES key that decrypts every event read below.
            byte[] key = login(peer, session, 3);
            session.keyboard_input.setText("zZ@ô");
            assertEquals("10 shift 10 option 25 a 1f", peer.run(() -> {
                // The loop reads whole messages until the last expected key, 1f, arrives.
                StringBuilder typed = new StringBuilder();
                while (typed.length() == 0 || !typed.toString().endsWith(" 1f"))
                {
                    int type = peer.in.readUnsignedByte();
                    if (type == 3)
                    {
                        // Type 3 is a framebuffer update request, whose remaining 9 bytes are
                        // skipped.
                        peer.read(9);
                    }
                    else if (type == 4)
                    {
                        byte[] b = peer.read(7);
                        // Plain type-4 key events here are modifier presses only. A last byte of
                        // 0xe1 is the low byte of the Shift keysym, and any other is counted as
                        // option.
                        if (b[0] == 1) typed.append(b[6] == (byte) 0xe1 ? " shift" : " option");
                    }
                    else
                    {
                        // Any other message is taken as an encrypted event: one byte, then a
                        // 16-byte AES block. In the decrypted block, byte 1 set to 1 marks a press
                        // and byte 15 holds the key.
                        byte[] b = peer.read(17);
                        byte[] event = aes(key, Cipher.DECRYPT_MODE, Arrays.copyOfRange(b, 1, 17));
                        if (event[1] == 1) typed.append(" ").append(Integer.toHexString(event[15]));
                    }
                }
                return typed.toString().trim();
            }));
        }
    }

    /**
     * Writes the value as exactly 128 big-endian bytes. When the top bit is set, toByteArray gives
     * 129 bytes, and its sign byte is skipped by starting the copy at offset 1. When the value
     * starts with a zero byte, toByteArray gives 127 bytes, and these are copied to out[1..127],
     * leaving out[0] zero.
     */
    private static byte[] unsigned(BigInteger value)
    {
        byte[] b = value.toByteArray();
        byte[] out = new byte[128];
        System.arraycopy(b, Math.max(0, b.length - 128), out, Math.max(0, 128 - b.length), Math.min(128, b.length));
        return out;
    }

    private static byte[] aes(byte[] key, int mode, byte[] data) throws Exception
    {
        // ECB without padding needs data in multiples of 16 bytes. The 128-byte credentials and
        // the 16-byte events both fit.
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
