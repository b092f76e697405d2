/*
 * Implements the client side of the RFB (VNC) protocol. It parses handshake replies and server
 * messages out of byte buffers, answers through mother.send_raw_data, and paints framebuffer
 * updates into the Android bitmap realbmp. Each do_* parser reads from offset 0 of the buffer it
 * is given, with the count of valid bytes. It returns the bytes it consumed, 0 when more data is
 * needed, or -1 on a fatal handshake error, so the leftover bytes can be offered again. The
 * handshake runs in RFB order: version, security type, a type-specific exchange, the security
 * result, ServerInit, then server messages in do_server_data. Decoding progress is kept across
 * calls in frame_state and the raw_* rectangle fields. The zlib and ZRLE paths share externbuf,
 * one persistent inflater stream (zin2) and the tmpbuf read-ahead.
 */
package dk.jalvilio.vnc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.util.Log;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/** Class responsible for VNC RFB protocol */
class vncxvt {
    private final boolean DEBUG = false;
    private final boolean DEBUG2 = false;
    private final boolean DEBUG4 = false;
    private final boolean DEBUG5 = false;
    private final boolean DEBUG8 = false;

    /**
     * One colour-map entry. red, green and blue hold the high byte of each 16-bit component from
     * SetColorMapEntries. value packs them as 0xRRGGBB with a zero alpha byte and is used directly
     * as the pixel in 8-bit sessions.
     */
    static class my_rgb {
        public int value;
        public byte blue;
        public byte red;
        public byte green;
    }

    /**
     * Counts decoded rectangles per encoding, and init_vnc resets all five. do_raw_it adds one for
     * each call that draws rows, so a raw rectangle split across buffers counts more than once.
     */
    public int encoding_raw = 0;
    public int encoding_copyrect = 0;
    public int encoding_hextile = 0;
    public int encoding_zrle = 0;
    public int encoding_zip = 0;
    /**
     * zipin feeds the collected compressed bytes to zin2. zin2 is created on the first zlib or
     * ZRLE rectangle and reused for every later one, so inflate state carries across rectangles
     * until init_vnc sets it back to null.
     */
    public vncInputStream zipin = null;
    public InflaterInputStream zin2 = null;
    Inflater zin = null;

    /**
     * Set to 19 or 30 by do_auth when it picks one of those security types; otherwise it keeps
     * whatever value it had, because neither init_vnc nor do_version resets it.
     */
    public int vnc_auth_value = 0;
    /**
     * Set by the do_vencrypt* steps when the server sends a wrong version, a nonzero status, no
     * usable subtype, or when the TLS switch fails; nothing here clears it.
     */
    public boolean vnc_wrong_auth = false;
    /**
     * Major*10+minor from the server's version string, e.g. 38 for RFB 003.008. The default 30
     * applies until do_version parses one.
     */
    public int server_version = 30;
    /**
     * Decoding state of do_server_data. 0 waits for a message-type byte, 1 waits for a 12-byte
     * rectangle header, and 2 is inside a rectangle's payload. It persists between calls, so a
     * rectangle split across buffers resumes where it stopped.
     */
    int frame_state = 0;
    /**
     * True after do_auth picks type 19, 30 or 2. do_auth_3_3 clears it for the none type, and
     * do_version clears it at the start of every handshake.
     */
    public boolean vnc_auth_mode = false;
    public boolean mslogon_mode = false;
    /**
     * The 256-entry colour map. It is filled by SetColorMapEntries and read wherever pixels are
     * palette indexes. The entries are null until init_vnc creates them, so init_vnc must run
     * before any lookup.
     */
    public my_rgb[] new_rgb = new my_rgb[256];
    /**
     * Collects one rectangle's compressed zlib or ZRLE bytes; externbuf_pp counts how many have
     * arrived so far. It is used without a null check, so it must be set before the first such
     * rectangle. Its capacity is the largest payload accepted.
     */
    public ByteBuffer externbuf;
    public int externbuf_pp = 0;
    /**
     * Three-digit major and minor version text cut from the server's version string.
     */
    public String rfb_v_big = "";
    public String rfb_v_small = "";
    /**
     * Remote screen size from ServerInit or a resize message. do_server_data compares each
     * rectangle header against it before decoding.
     */
    public int server_framebuffer_width = 0;
    public int server_framebuffer_height = 0;
    byte server_bits_per_pixel = 0;
    byte server_depth = 0;
    byte server_big_endian = 0;
    byte server_true_color = 0;
    int server_red_max = 0;
    int server_blue_max = 0;
    int server_green_max = 0;
    byte server_red_shift = 0;
    byte server_blue_shift = 0;
    byte server_green_shift = 0;
    /**
     * Counts FramebufferUpdateRequest messages sent by send_update_request.
     */
    int evacc = 0;
    /**
     * Cursor image built from the -239 cursor pseudo-encoding. cursor_bmp holds its ARGB pixels
     * row by row. local_mouse_offset_x/y take the rectangle's x and y, which that pseudo-encoding
     * uses for the hotspot.
     */
    public Bitmap realcursor_bmp = null;
    public int[] cursor_bmp = null;
    public int cursor_bmp_height = 0;
    public int cursor_bmp_width = 0;
    public int local_mouse_offset_x = 0;
    public int local_mouse_offset_y = 0;
    /**
     * bmpline is a scratch row as wide as the screen, used by the row-by-row drawing paths.
     * raw_ary holds whole rectangles under raw_ary_size pixels: 64x64 = 4096 goes through raw_ary,
     * while 200x200 = 40000 is drawn row by row.
     */
    public int[] bmpline = null;
    public int raw_ary_size = 32000;
    public int[] raw_ary = null;
    /**
     * Local copy of the remote screen, created by create_work_windows and null when that
     * allocation failed.
     */
    public Bitmap realbmp = null;
    public int bmp_height = 0;
    public int bmp_width = 0;
    /**
     * The current rectangle from the last header: its origin and size, the rows of raw data
     * already drawn (raw_y), and the rectangles of the update still to read (raw_rects).
     */
    int raw_start_x;
    int raw_start_y;
    int raw_width;
    int raw_height;
    int raw_y;
    int raw_rects;
    /**
     * Encoding number of the current rectangle; do_server_data dispatches on it while frame_state
     * is 2.
     */
    int now_encoding = 0;
    /**
     * Copies of hextile subrectangle lists. Each entry takes 6 bytes in 32-bit mode (4 colour, 2
     * position and size) and 3 bytes in 8-bit mode (1 colour, 2 position and size), for up to 256
     * entries.
     */
    byte[] hexbuf32 = new byte[256 * 6];
    byte[] hexbuf = new byte[256 * 3];
    /**
     * Compressed length of the zlib or ZRLE rectangle being collected. 0 means the next bytes
     * start with its 4-byte length prefix.
     */
    int zlib_data_size = 0;
    /**
     * Output for one ZRLE tile: 64*64 pixels at 3 bytes each is exactly 12288 bytes.
     */
    byte[] buf_out = new byte[4096 * 3];
    /**
     * Holds the 3 bytes of one ZRLE pixel read by get24_color_zin2.
     */
    byte[] byt3 = new byte[3];
    /**
     * Read-ahead of inflated ZRLE data; the bytes from tmpbuf_begin up to tmpbuf_end are still
     * unread. un_zrle_it_externbuf empties it at the start of each rectangle and refills it with
     * zin2.read.
     */
    byte[] tmpbuf = new byte[32768];
    int tmpbuf_begin = 0;
    int tmpbuf_end = 0;
    /**
     * AES key for the type 30 exchange. do_ard_auth sets it, and do_ard_userpasswordpacket and
     * do_ard_encrypt use it.
     */
    byte[] shared = new byte[16];
    /**
     * Our public key from do_ard_auth, pakke1_len bytes long, which do_mac_ard sends after the
     * credentials block. 1024 bytes covers the largest key length do_ard_auth accepts.
     */
    byte[] pakke1 = new byte[1024];
    int pakke1_len = 0;
    /**
     * Reassigned for every encryption in the do_ard_* helpers.
     */
    Cipher aesCipher;
    /**
     * Subtype chosen by do_vencryptB: 262 when the server offers it, else 0.
     */
    int vencrypt_type = 0;
    public MySessionActivity mother;
    /**
     * SecureRandom source for the private value in do_ard_auth.
     */
    Random my_random;

    /**
     * @param mother
     */
    public vncxvt(MySessionActivity mother) {
        // The constructor only stores the activity and creates the random source. init_vnc must
        // still run before decoding, because the colour-map entries are created there.
        super();
        this.mother = mother;
        my_random = new SecureRandom();
    }

    /** Resets the palette, the counters and the zlib state. */
    public void init_vnc() {
        int i;
        // New entry objects on every call, so a reconnect starts with an all-black palette.
        for (i = 0; i < 256; i++) {
            new_rgb[i] = new my_rgb();
            new_rgb[i].blue = 0;
            new_rgb[i].red = 0;
            new_rgb[i].green = 0;
            new_rgb[i].value = 0;
        }
        frame_state = 0;
        encoding_raw = 0;
        encoding_copyrect = 0;
        encoding_hextile = 0;
        encoding_zrle = 0;
        encoding_zip = 0;
        // Dropping the inflater objects makes the next zlib or ZRLE rectangle start a new stream.
        zin = null;
        zipin = null;
        zin2 = null;
    }

    /**
     * Writes the low 16 bits of v big-endian at p, as RFB fields are laid out; e.g. v = 1024 gives
     * bytes 4, 0. Higher bits are dropped.
     */
    public final void put16(byte[] x, int p, int v) {
        x[p + 0] = (byte) ((v & 65280) >> 8);
        x[p + 1] = (byte) (v & 255);
    }

    /**
     * Writes v as four big-endian bytes at p; e.g. v = 262 gives 0, 0, 1, 6.
     */
    public final void put32(byte[] x, int p, int v) {
        x[p + 0] = (byte) ((v & ((255 << 24) + 255) + (255 << 8)) >> 24);
        x[p + 1] = (byte) ((v & 16711680) >> 16);
        x[p + 2] = (byte) ((v & 65280) >> 8);
        x[p + 3] = (byte) (v & 255);
    }

    /**
     * Writes the low 24 bits of v big-endian at p.
     */
    public final void put24(byte[] x, int p, int v) {
        x[p + 0] = (byte) ((v & 16711680) >> 16);
        x[p + 1] = (byte) ((v & 65280) >> 8);
        x[p + 2] = (byte) (v & 255);
    }

    /**
     * Reads four bytes big-endian as unsigned bytes. The result turns negative when the top byte
     * is 128 or more; e.g. FF FF FF 11 gives -239, the cursor pseudo-encoding number.
     */
    public final int get32(byte[] x, int p) {
        int b1 = (x[p + 0]);
        if (b1 < 0) { b1 = b1 + 256; }
        int b2 = x[p + 1];
        if (b2 < 0) { b2 = b2 + 256; }
        int b3 = (x[p + 2]);
        if (b3 < 0) { b3 = b3 + 256; }
        int b4 = (x[p + 3]);
        if (b4 < 0) { b4 = b4 + 256; }
        return (b1 << 24) | (b2 << 16) | (b3 << 8) | (b4);
    }

    /**
     * Combines three bytes with the first one lowest: 0x10, 0x20, 0x30 gives 0x302010. In this
     * client's pixel format those bytes are blue, green, red, so the result is 0xRRGGBB without
     * alpha.
     */
    public final int get24_color(byte[] x, int p) {
        int b3 = (x[p + 2]) & 0xff;
        int b2 = (x[p + 1]) & 0xff;
        int b1 = (x[p]) & 0xff;
        return (b3 << 16) | (b2 << 8) | b1;
    }

    /**
     * Unsigned big-endian 16-bit read, 0..65535.
     */
    public final int get16(byte[] x, int p) {
        int b1 = (x[p]);
        if (b1 < 0) { b1 = b1 + 256; }
        int b2 = (x[p + 1]);
        if (b2 < 0) { b2 = b2 + 256; }
        return (b1 << 8) | (b2);
    }

    /**
     * Unsigned byte read, 0..255.
     */
    public final int get8(byte[] x, int p) {
        int res = (x[p + 0]);
        if (res < 0) {
            return res + 256;
        } else {
            return res;
        }
    }

    /**
     * Sends the first len bytes of data.
     */
    public void new_send_to_net(byte[] data, int len) {
        mother.send_raw_data(data, len);
    }

    /**
     * Copies data[pos..pos+len) into a new array starting at index 0 and passes that array with
     * len to send_raw_data.
     */
    public void new_send_to_net(byte[] data, int pos, int len) {
        byte[] now_snd = new byte[len];
        int i;
        for (i = 0; i < len; i++) {
            now_snd[i] = data[pos + i];
        }
        mother.send_raw_data(now_snd, len);
    }

    /** This returns 0 if it is not a number or if the string is empty. (No exceptions) */
    public int my_convert_string(String inp) {
        // Any exception, including a null input or text such as "00x", yields 0.
        try {
            return Integer.parseInt(inp);
        } catch (Exception e) {
        }
        return 0;
    }

    /** Converts String to byte[] ASCII. */
    public byte[] StrToByteArray(String str) {
        int i;
        byte[] retval = new byte[str.length()];
        for (i = 0; i < str.length(); i++) {
            // Each char keeps only its low 8 bits, so U+00E9 becomes 0xE9 while U+20AC becomes
            // 0xAC.
            retval[i] = (byte) str.charAt(i);
        }
        return retval;
    }

    /** Parse VNC version message.
     * Returns number of bytes consumed. */
    public int do_version(byte[] data_in, int pos) {
        // Reset here so a new handshake does not inherit the previous session's flags.
        vnc_auth_mode = false;
        mslogon_mode = false;
        // The version message is exactly 12 bytes: "RFB xxx.yyy" and a newline.
        if ((pos) < 12) {
            return 0;
        }
        String str = new String(data_in, 0, pos);
        if (!str.startsWith("RFB")) {
            return -1; // Failure
        }
        // Characters 4-6 are the three-digit major number and 8-10 the minor.
        rfb_v_big = str.substring(4, 7);
        rfb_v_small = str.substring(8, 11);
        // e.g. RFB 003.008 gives 3*10+8 = 38 and RFB 003.007 gives 37. A non-numeric field counts
        // as 0.
        server_version = my_convert_string(rfb_v_big) * 10 + my_convert_string(rfb_v_small);
        byte to_send[];
        // Servers below 3.7 get the 3.3 reply, so the 3.3 security path with do_auth_3_3 follows.
        // Servers at 3.7 or above get 3.8, which adds the security-type list and the result word
        // read by do_auth_result.
        if (server_version < 37) {
            to_send = StrToByteArray("RFB 003.003\n");
        } else {
            to_send = StrToByteArray("RFB 003.008\n");
        }
        new_send_to_net(to_send, to_send.length);
        return 12; // bytes consumed;
    }

    /**
     * Parses the 3.7/3.8 security-type list, a count byte followed by that many type bytes, then
     * picks one type and sends it as a single byte. Returns 0 until 1 + count bytes are present,
     * and 1 + count after that.
     */
    public int do_auth(byte[] data_in, int pos) {
        // here we get a message with a list of all authentication numbers the server supports.
        byte[] vnc_sup_auth = new byte[256];
        if (pos < 1) {
            return 0; // need more data
        }
        int numb = data_in[0];
        int my_pointer = 1;
        if ((1 + numb) > pos) {
            return 0; // more data
        }
        int i;
        // A 256-entry presence table indexed by type number, so each offered type can be tested
        // directly.
        for (i = 0; i < 256; i++) {
            vnc_sup_auth[i] = 0;
        }
        int a, now_da;
        for (a = 0; a < numb; a++) {
            now_da = data_in[my_pointer++];
            if (now_da < 0)
                now_da = now_da + 256;
            if (now_da > 255) {
                now_da = -1;
            }
            if (now_da < 0) {
                now_da = -1;
            }
            vnc_sup_auth[now_da] = 1;
        }
        // A session password of exactly "#" means no password. Otherwise a non-empty global
        // password sets the length, which only decides whether a password exists for type 2.
        int password_len = myconfig.hostary[myconfig.param_my_session].password.length();
        if (password_len == 1 && myconfig.hostary[myconfig.param_my_session].password.charAt(0) == '#') {
            // the # is a special password
            password_len = 0;
        } else if (myconfig.globalpassword != null && myconfig.globalpassword.length() > 0) {
            password_len = myconfig.globalpassword.length();
        }
        int return_num = 0;
        byte[] send_buf = new byte[1];
        // Choice order: type 19 whenever offered; then 30 when the session has a macxuser and
        // macosx is set; then 2 when a password exists; then 1 (none); otherwise 0 is sent.
        if (vnc_sup_auth[19] != 0) {
            vnc_auth_mode = true;
            vnc_auth_value = 19;
            return_num = 19;
            send_buf[0] = (byte) (return_num);
            new_send_to_net(send_buf, 1);
        } else if (vnc_sup_auth[30] != 0 && myconfig.hostary[myconfig.param_my_session].macxuser != null && myconfig.hostary[myconfig.param_my_session].macxuser.length() > 0 && myconfig.hostary[myconfig.param_my_session].macosx) {
            vnc_auth_mode = true;
            vnc_auth_value = 30;
            return_num = 30;
            send_buf[0] = (byte) (return_num);
            new_send_to_net(send_buf, 1);
        } else if (password_len > 0 && vnc_sup_auth[2] != 0) {
            vnc_auth_mode = true;
            return_num = 2;
            send_buf[0] = (byte) (return_num);
            new_send_to_net(send_buf, 1);
        } else if (vnc_sup_auth[1] != 0) {
            return_num = 1;
            send_buf[0] = (byte) (return_num);
            new_send_to_net(send_buf, 1);
        } else {
            // The toasts only explain the likely cause to the user; type 0 is sent either way.
            if (password_len == 0 && vnc_sup_auth[1] == 0) {
                mother.do_a_long_toast("No password. VNC Server rejects the session request");
            }
            byte[] send_buf2 = new byte[1];
            return_num = 0;
            send_buf2[0] = (byte) (return_num);
            new_send_to_net(send_buf2, 1);
            // This hint appears only when neither type 1 nor type 2 is offered but both 5 and 30
            // are.
            if (vnc_sup_auth[1] == 0 && vnc_sup_auth[2] == 0 && vnc_sup_auth[5] != 0 && vnc_sup_auth[30] != 0) {
                mother.do_a_long_toast("If using a realvnc server, make sure to select Encryption : prefer on or off");
            }
        }
        // The full list is consumed, whichever type was picked.
        return (1 + numb); // bytes consumed;
    }

    /**
     * RFB 3.3: the server chooses the security type itself and sends it as a 4-byte word.
     */
    public int do_auth_3_3(byte[] data_in, int pos) {
        // 4
        if ((pos) < 4) {
            return 0; // need more data
        }
        // The password source matches do_challenge: a non-empty global password replaces the
        // session password.
        int i = get32(data_in, 0);
        byte[] send_buf = new byte[1];
        byte[] tmp_pass = StrToByteArray(myconfig.hostary[myconfig.param_my_session].password);
        if (myconfig.globalpassword != null && myconfig.globalpassword.length() > 0) {
            tmp_pass = StrToByteArray(myconfig.globalpassword);
        }
        switch (i) {
            // The 16-byte challenge follows the type word, so 20 bytes must be present. It is
            // encrypted in place at offset 4 and sent back.
            case 2: // vnc password style.
                if (pos < 20) {
                    return 0; // need more data
                }
                vnc_password_encrypt(data_in, 4, tmp_pass);
                new_send_to_net(data_in, 4, 16);
                return 20; // data_in consumed.
            // 3.3 sends no result after the none type, so ClientInit with shared flag 1 goes out
            // at once.
            case 1: // none, ok send ClientInit
                vnc_auth_mode = false;
                send_buf[0] = 1; // 1=shared screen.
                new_send_to_net(send_buf, 1);
                return 4; // data_in consumed.
            case 0: // auth 0: This is fatal.
                return -1; // fail
            default: // other cases send ClientInit too.
                send_buf[0] = 1; // shared screen.
                new_send_to_net(send_buf, 1);
                return 4;
        }
    }

    /**
     * Runs the type 30 key exchange. Once the whole server message is present, it sends the
     * 128-byte encrypted credentials block followed by our public key from pakke1. Returns what
     * do_ard_auth returns: 0 for more data, -1 for a bad key length, else the bytes consumed.
     */
    public int do_mac_ard(byte[] data_in, int pos) {
        if ((pos) < 4) {
            return 0; // need more data
        }
        byte[] verbuf = new byte[1024];
        int res1 = do_ard_auth(data_in, pos);
        if (res1 > 0) {
            // final part.
            int cip_len = 0;
            // User and password start empty, so a missing setting leaves its half of the block all
            // zero.
            byte[] e_user = new byte[0];
            byte[] e_pw = new byte[0];
            if (myconfig.hostary[myconfig.param_my_session].macxuser != null && myconfig.hostary[myconfig.param_my_session].macxuser.length() > 0) {
                e_user = StrToByteArray(myconfig.hostary[myconfig.param_my_session].macxuser);
                cip_len = e_user.length;
            }
            // The session's macxpassword wins, and the global password is the fallback.
            int pass_len = 0;
            if (myconfig.hostary[myconfig.param_my_session].macxpassword != null && myconfig.hostary[myconfig.param_my_session].macxpassword.length() > 0) {
                e_pw = StrToByteArray(myconfig.hostary[myconfig.param_my_session].macxpassword);
                pass_len = e_pw.length;
            } else if (myconfig.globalpassword != null && myconfig.globalpassword.length() > 0) {
                e_pw = StrToByteArray(myconfig.globalpassword);
                pass_len = e_pw.length;
            }
            mother.do_a_long_toast("Signing in to macOS");
            // 0 means AES failed: the credentials block is skipped, but the public key is still
            // sent.
            int oklen = do_ard_userpasswordpacket(verbuf, 1024, e_user, cip_len, e_pw, pass_len);
            if (oklen > 0) {
                new_send_to_net(verbuf, 0, oklen);
            }
            new_send_to_net(pakke1, 0, pakke1_len);
        }
        return res1;
    }

    /** des encrypt. */
    void vnc_password_encrypt(byte[] p, int pos, byte[] key) {
        // Encrypts the 16 bytes at p[pos] in place with des3, keyed by the first 8 password bytes
        // padded with zeros. "abc" gives a, b, c, 0, 0, 0, 0, 0, and bytes past the eighth are
        // ignored. The two 8-byte halves are encrypted separately.
        byte[] chall = new byte[256];
        int i;
        for (i = 0; i < 16; i++) {
            chall[i] = p[i + pos];
        }
        byte[] key1 = new byte[8];
        for (i = 0; i < key1.length; i++) {
            if (i < key.length) {
                key1[i] = key[i];
            } else {
                key1[i] = 0;
            }
        }
        des3 des = new des3(key1);
        des.encrypt_8_bytes(chall, 0, chall, 0);
        des.encrypt_8_bytes(chall, 8, chall, 8);
        for (i = 0; i < 16; i++) {
            p[i + pos] = chall[i];
        }
    }

    /**
     * For type 2 on 3.7/3.8, the server's 16-byte challenge arrives alone; it is encrypted in
     * place, sent back, and 16 bytes are consumed.
     */
    public int do_challenge(byte[] p, int pos) {
        // As in do_auth_3_3, a non-empty global password overrides the session password.
        byte[] tmp_pass = StrToByteArray(myconfig.hostary[myconfig.param_my_session].password);
        if (myconfig.globalpassword != null && myconfig.globalpassword.length() > 0) {
            tmp_pass = StrToByteArray(myconfig.globalpassword);
        }
        if (pos < 16) {
            return 0;
        }
        // encrypt the vnc challenge here.
        vnc_password_encrypt(p, 0, tmp_pass);
        new_send_to_net(p, 0, 16);
        return 16; // data_in consumed.
    }

    /**
     * Reads the 4-byte security result. 0 means success, and ClientInit follows with the shared
     * flag from param_shared_desktop. Any other value shows a login failure and returns -1.
     */
    public int do_auth_result(byte[] p, int pos) {
        if ((pos) < 4)
            return 0; // need more data
        int i = get32(p, 0);
        byte[] buf = new byte[1];
        if (i == 0) {
            buf[0] = myconfig.param_shared_desktop ? (byte) 1 : (byte) 0;
            new_send_to_net(buf, 1);
        } else {
            mother.show_message("Password login failed");
            return -1;
        }
        return 4; // data_in consumed.
    }

    /**
     * Builds a 10-byte FramebufferUpdateRequest: type 3, the incremental flag, then x, y, width
     * and height as big-endian 16-bit values. e.g. (0, 0, 1024, 768, 1) yields 3, 1, 0, 0, 0, 0,
     * 4, 0, 3, 0.
     */
    public void send_update_request(int x, int y, int width, int height, int type) {
        byte[] buf = new byte[10];
        buf[0] = 3; // FramebufferUpdate Request
        buf[1] = (byte) type; // 0=full, 1=incremental
        put16(buf, 2, x);
        put16(buf, 4, y);
        put16(buf, 6, width);
        put16(buf, 8, height);
        new_send_to_net(buf, 10);
        evacc++;
    }

    /// Find gl texture size limit in hardware.
    public static int getMaxTextureSize() {
        // Initialises EGL on the default display and keeps the largest EGL_MAX_PBUFFER_WIDTH over
        // all configs. The first eglGetConfigs call passes no array and only reports how many
        // configs exist, so the second call gets an array of the right size.
        EGL10 egl = (EGL10)EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int [2]);
        int [] num_config = new int [1];
        egl.eglGetConfigs(display, null, 0, num_config);
        int numConfigs = num_config[0];
        EGLConfig [] config = new EGLConfig [numConfigs];
        egl.eglGetConfigs(display, config, numConfigs, num_config);
        int [] value = new int [1];
        int maxSize = 0;
        for (int i = 0; i < num_config[0]; i++) {
            egl.eglGetConfigAttrib(display, config[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            int size = value[0];
            if (maxSize < size)
                maxSize = size;
        }
        egl.eglTerminate(display);
        return Math.max(maxSize, 2048); // never report less than 2048.
    }

    /** Parse VNC server initialization. I.e. geometry & pixel format. */
    public int do_server_init(byte[] data_in, int pos) {
        // Parses ServerInit: 2+2 bytes of size, a 16-byte pixel format, a 4-byte name length and
        // the name, so a 6-byte name makes 30 bytes. It then allocates the screen, sends
        // SetPixelFormat and SetEncodings, and returns 24 + name length.
        byte[] send_buf = new byte[20];
        // A SetEncodings header is type 2, one padding byte and a 16-bit count, followed by one
        // 4-byte number per encoding. That gives 4 + 6*4 = 28 bytes here and 4 + 4*4 = 20 for
        // send_buf3, the lengths passed when sending. The list order tells the server which
        // encodings are preferred.
        byte[] send_buf2 = {2, 0, 0, 6, // SetEncodings, 6 encodings
                0, 0, 0, 1, // copyrect
                0, 0, 0, 16, 0, 0, 0, 6, // zrle, zlib
                0, 0, 0, 5, -1, -1, -1, 17, // hextile, -239 cursor pseudo-encoding
                0, 0, 0, 0}; // raw
        byte[] send_buf3 = {2, 0, 0, 4, // SetEncodings, 4 encodings
                0, 0, 0, 1, // copyrect
                0, 0, 0, 16, // zrle
                0, 0, 0, 6, // zlib
                0, 0, 0, 0}; // raw
        if (pos < 24)
            return 0; // minimum for job to be done. 24.
        server_framebuffer_width = get16(data_in, 0);
        server_framebuffer_height = get16(data_in, 2);
        server_bits_per_pixel = data_in[4];
        server_depth = data_in[5];
        server_big_endian = data_in[6];
        server_true_color = data_in[7];
        server_red_max = get16(data_in, 8);
        server_green_max = get16(data_in, 10);
        server_blue_max = get16(data_in, 12);
        server_red_shift = data_in[14];
        server_green_shift = data_in[15];
        server_blue_shift = data_in[16];
        // A name length with the top bit set reads as negative and is rejected.
        int name_len = get32(data_in, 20);
        if (name_len < 0) {
            return -1; // Failure
        }
        int totu = 24 + name_len; // total used, including the name
        // The name must be fully buffered even though it is not used, so the returned count skips
        // past it.
        if (name_len > pos - 24) {
            return 0; // need more data. (we do not care about the name anyway.)
        } else {
            int maxTextureSize = getMaxTextureSize();
            // An oversized screen only triggers a warning; the allocation is still attempted.
            if (server_framebuffer_width > maxTextureSize || server_framebuffer_height > maxTextureSize) {
                mother.show_message("This Android device can not handle such a large VNC screen. Max " + maxTextureSize + "x"
                        + maxTextureSize + ". VNC screen is " + server_framebuffer_width + "x" + server_framebuffer_height);
            }
            create_work_windows(server_framebuffer_width, server_framebuffer_height);
            int i;
            // Zeroing sets several fields at once. Byte 0 stays 0, the SetPixelFormat type. Byte 6
            // stays 0, so pixels are little-endian. In 8-bit mode byte 7 also stays 0, so the
            // server uses colour-map mode and fills new_rgb through SetColorMapEntries.
            for (i = 0; i < 20; i++) {
                send_buf[i] = 0;
            }
            // SetPixelFormat message; the pixel format starts at byte 4.
            if (myconfig.hostary[myconfig.param_my_session].bit_8_color) {
                send_buf[4] = 8; // 8 bit
                send_buf[5] = 8; // depth;
            } else {
                // 32 bpp, depth 24, maximum 255 per colour, shifts red 16, green 8, blue 0,
                // little-endian. Every pixel therefore arrives as the bytes blue, green, red,
                // unused, the order raw_encoding reads.
                send_buf[4] = 32; // 32 bit
                send_buf[5] = 24; // depth;
                send_buf[7] = 1; // TrueColor
                put16(send_buf, 8, 255); // red_max
                put16(send_buf, 10, 255); // green_max
                put16(send_buf, 12, 255); // blue_max
                send_buf[14] = 16;
                send_buf[15] = 8;
                send_buf[16] = 0;
            }
            new_send_to_net(send_buf, 20);
            // With local_mouse the list also includes hextile and the cursor pseudo-encoding, so
            // the server sends cursor shapes for local drawing.
            if (myconfig.local_mouse) {
                new_send_to_net(send_buf2, 28);
            } else {
                new_send_to_net(send_buf3, 20);
            }
            return totu;
        }
    }

    /**
     * Create work windows for current server framebuffer.
     *
     * @param width
     *            server_framebuffer_width
     * @param height
     *            server_framebuffer_height
     */
    public void create_work_windows(int width, int height) {
        // Replaces the bitmap and both scratch arrays for a new screen size. bmp_width and
        // bmp_height are only updated after the allocation succeeds.
        mother.do_a_toast("Screen size " + width + " x " + height + ". Loading the screen...");
        server_framebuffer_width = width;
        server_framebuffer_height = height;
        try {
            // RGB_565 takes 2 bytes per pixel, so 1920x1080 needs about 4 MB.
            realbmp = Bitmap.createBitmap(server_framebuffer_width, server_framebuffer_height, Bitmap.Config.RGB_565);
            bmpline = new int[server_framebuffer_width];
            raw_ary = new int[raw_ary_size];
        } catch (OutOfMemoryError e) {
            System.out.println("memory problem zoom " + e);
            realbmp = null;
            mother.show_message("Not enough memory on the phone for a VNC Server screen size: " + server_framebuffer_width + " x " + server_framebuffer_height + ". Try to reboot the phone, or use a smaller screen on the VNC Server");
            return;
        }
        bmp_height = server_framebuffer_height;
        bmp_width = server_framebuffer_width;
    }

    /// For 3-byte data-in where r is byte 0, g is byte 1 and b is byte 2.
    private void raw_encoding_24bit(int x, int y, int width, int height, byte[] buf2, int start) {
        // Draws packed 3-byte pixels ordered red, green, blue into realbmp with full alpha. A
        // rectangle that reaches outside the bitmap is dropped without drawing anything.
        if (realbmp == null) {
            return;
        }
        if (y + height > bmp_height) {
            return;
        }
        if (x + width > bmp_width) {
            return;
        }
        int wanted = width * height;
        int i;
        int x1;
        int y1;
        int r = 0;
        int g = 0;
        int b = 0;
        int pos = start;
        boolean faststd = false;
        // Below raw_ary_size pixels, the whole rectangle goes through raw_ary in one setPixels
        // call with stride width. Larger rectangles are drawn one row at a time through bmpline.
        if (wanted < raw_ary_size) {
            faststd = true;
        }
        if (faststd) {
            int z = 0;
            for (i = 0; i < wanted; i++) {
                r = get8(buf2, pos);
                pos += 1;
                g = get8(buf2, pos);
                pos += 1;
                b = get8(buf2, pos);
                pos += 1;
                raw_ary[z] = (r << 16) | (g << 8) | b | 0xff000000;
                z++;
            }
            realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
        } else {
            for (y1 = 0; y1 < height; y1++) {
                for (x1 = 0; x1 < width; x1++) {
                    r = get8(buf2, pos);
                    pos += 1;
                    g = get8(buf2, pos);
                    pos += 1;
                    b = get8(buf2, pos);
                    pos += 1;
                    bmpline[x1] = (r << 16) | (g << 8) | b | 0xff000000;
                }
                // The stride bmp_width has no effect here, because each call writes one row.
                realbmp.setPixels(bmpline, 0, bmp_width, x, y1 + y, width, 1);
            }
        }
    }

    /** Copies a rectangle within realbmp. */
    public void ui_screenblt(int xdest, int ydest, int cx, int cy, int xsrc, int ysrc) {
        // Reads the whole source block into a temporary array before writing, so overlapping
        // source and destination copy correctly, as when a region scrolls by a few rows. Bounds
        // errors from getPixels or setPixels are caught and ignored.
        try {
            int[] old_pix = new int[cx * cy];
            realbmp.getPixels(old_pix, 0, cx, xsrc, ysrc, cx, cy);
            realbmp.setPixels(old_pix, 0, cx, xdest, ydest, cx, cy);
        } catch (Exception ae) {
        }
    }

    /** Fills a rectangle; with no_of_bytes <= 1 the color is a palette index. */
    public void ui_rect_tight(int x, int y, int width, int height, int color, int no_of_bytes) {
        // Uses the same split as the raw decoders: one setPixels call under raw_ary_size pixels,
        // row by row above that. A rectangle crossing the bitmap edge is logged and skipped.
        int size = width * height;
        if (x + width > realbmp.getWidth()) {
            Log.e("ui_rect_tight", "width out of bound");
            return;
        }
        if (y + height > realbmp.getHeight()) {
            Log.e("ui_rect_tight", "height out of bound");
            return;
        }
        int write_color = color;
        if (no_of_bytes <= 1) {
            // In palette mode only the low 8 bits select the entry, so color 0x1FF uses entry 255.
            write_color = new_rgb[color & 255].value;
        }
        if (size < raw_ary_size) {
            int i;
            for (i = 0; i < size; i++) {
                raw_ary[i] = write_color;
            }
            realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
        } else {
            Log.e("ui_rect_tight", "SLOW");
            int xx;
            for (xx = 0; xx < width; xx++) {
                bmpline[xx] = write_color;
            }
            int yy;
            for (yy = 0; yy < height; yy++) {
                realbmp.setPixels(bmpline, 0, bmp_width, x, yy + y, width, 1);
            }
        }
    }

    /** Fills a rectangle with a solid color. */
    public void ui_rect(int x, int y, int width, int height, int color) {
        // Fills with color exactly as given, skipping and logging any rectangle that crosses the
        // bitmap edge; the ZRLE solid-tile path passes either a palette value or 0xRRGGBB.
        if (x + width > realbmp.getWidth()) {
            Log.e("ui_rect", "width out of bound");
            return;
        }
        if (y + height > realbmp.getHeight()) {
            Log.e("ui_rect", "height out of bound");
            return;
        }
        if (realbmp != null) {
            boolean faststd = false;
            int i;
            if (width * height < raw_ary_size) {
                faststd = true;
            }
            if (faststd) {
                for (i = 0; i < width * height; i++) {
                    raw_ary[i] = color;
                }
                realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
            } else {
                int xx;
                for (xx = 0; xx < width; xx++) {
                    bmpline[xx] = color;
                }
                int yy;
                for (yy = 0; yy < height; yy++) {
                    realbmp.setPixels(bmpline, 0, bmp_width, x, yy + y, width, 1);
                }
            }
        }
    }

    /// For 3-byte data-in where b is byte 0, g is byte 1 and r is byte 2.
    public void raw_encoding_24bit_rgb(int x, int y, int width, int height, byte[] buf2, int start) {
        // Same as raw_encoding_24bit except each pixel's input order is blue, green, red, the
        // order in which ZRLE raw tiles arrive in this client's little-endian pixel format.
        if (realbmp == null) {
            return;
        }
        if (y + height > bmp_height) {
            return;
        }
        if (x + width > bmp_width) {
            return;
        }
        int wanted = width * height;
        int i;
        int x1;
        int y1;
        int r = 0;
        int g = 0;
        int b = 0;
        int pos = start;
        boolean faststd = false;
        if (wanted < raw_ary_size) {
            faststd = true;
        }
        if (faststd) {
            int z = 0;
            for (i = 0; i < wanted; i++) {
                b = get8(buf2, pos);
                pos += 1;
                g = get8(buf2, pos);
                pos += 1;
                r = get8(buf2, pos);
                pos += 1;
                raw_ary[z] = (r << 16) | (g << 8) | b | 0xff000000;
                z++;
            }
            realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
        } else {
            for (y1 = 0; y1 < height; y1++) {
                for (x1 = 0; x1 < width; x1++) {
                    b = get8(buf2, pos);
                    pos += 1;
                    g = get8(buf2, pos);
                    pos += 1;
                    r = get8(buf2, pos);
                    pos += 1;
                    bmpline[x1] = (r << 16) | (g << 8) | b | 0xff000000;
                }
                realbmp.setPixels(bmpline, 0, bmp_width, x, y1 + y, width, 1);
            }
        }
    }

    /** 8-bit palette color or 32-bit color, depending on the session setting. */
    public void raw_encoding(int x, int y, int width, int height, byte[] buf2, int start) {
        // Decodes pixels in the format requested by do_server_init: one palette index per pixel in
        // 8-bit sessions, or four bytes (blue, green, red, unused) in 32-bit sessions. Rectangles
        // outside the bitmap are dropped.
        if (realbmp == null) {
            return;
        }
        if (y + height > bmp_height) {
            return;
        }
        if (x + width > bmp_width) {
            return;
        }
        int wanted = width * height;
        int i;
        int ut;
        int x1;
        int y1;
        int r0;
        int r1;
        int pos = start;
        boolean faststd = false;
        int z;
        if (wanted < raw_ary_size) {
            faststd = true;
        }
        if (myconfig.hostary[myconfig.param_my_session].bit_8_color) {
            // 8 bit color here
            if (faststd) {
                z = 0;
                for (i = 0; i < wanted; i++) {
                    // The index is read as unsigned, 0..255, into new_rgb.
                    ut = buf2[pos++];
                    if (ut < 0) {
                        ut = ut + 256;
                    }
                    raw_ary[z] = new_rgb[ut].value;
                    z++;
                }
                realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
            } else {
                for (y1 = 0; y1 < height; y1++) {
                    for (x1 = 0; x1 < width; x1++) {
                        ut = buf2[pos++];
                        if (ut < 0) {
                            ut = ut + 256;
                        }
                        bmpline[x1] = new_rgb[ut].value;
                    }
                    realbmp.setPixels(bmpline, 0, bmp_width, x, y1 + y, width, 1);
                }
            }
        } else {
            // 32bit color here
            if (faststd) {
                z = 0;
                for (i = 0; i < wanted; i++) {
                    r0 = get8(buf2, pos);
                    pos += 1;
                    r1 = get8(buf2, pos);
                    pos += 1;
                    // pos advances by 2 to skip the unused fourth byte. e.g. bytes 0x10, 0x20,
                    // 0x30, 0x00 become 0xFF302010: red 0x30, green 0x20, blue 0x10.
                    int r2 = get8(buf2, pos);
                    pos += 2;
                    raw_ary[z] = (r2 << 16) | (r1 << 8) | (r0) | 0xff000000; // 4278190080=255 shifted 24.
                    z++;
                }
                realbmp.setPixels(raw_ary, 0, width, x, y, width, height);
            } else {
                for (y1 = 0; y1 < height; y1++) {
                    for (x1 = 0; x1 < width; x1++) {
                        int r0i = get8(buf2, pos);
                        pos += 1;
                        int r1i = get8(buf2, pos);
                        pos += 1;
                        int r2i = get8(buf2, pos);
                        pos += 2;
                        bmpline[x1] = (r2i << 16) | (r1i << 8) | (r0i) | 0xff000000; // 4278190080=255 shifted 24.
                    }
                    realbmp.setPixels(bmpline, 0, bmp_width, x, y1 + y, width, 1);
                }
            }
        }
    }

    /** Returns the number of bytes consumed. */
    int do_raw_it(int pos, byte[] data_in, int pos2) {
        // Draws only complete rows. pos is the byte count available: raw_width 100 in 32-bit mode
        // needs 400 bytes per row, so 1000 bytes draw 2 rows and return 800, leaving 200 for the
        // next call. raw_y records the rows already drawn, so one rectangle can span many calls.
        int thisPixelSize = myconfig.hostary[myconfig.param_my_session].bit_8_color ? 1 : 4;
        if (raw_width == 0) {
            return 0;
        }
        // we have at least one pixel to draw
        int how_many_lines_do_we_have = pos / (raw_width) / thisPixelSize;
        if (how_many_lines_do_we_have == 0) {
            return 0;
        }
        // Stops at the rectangle's last row so that bytes of the next message are not taken.
        if (how_many_lines_do_we_have + raw_y > raw_height) {
            how_many_lines_do_we_have = raw_height - raw_y;
        }
        raw_encoding(raw_start_x, raw_start_y + raw_y, raw_width, how_many_lines_do_we_have, data_in, pos2);
        raw_y = (short) (raw_y + how_many_lines_do_we_have);
        encoding_raw++;
        // When the rectangle is done, more rectangles mean another header (state 1). Otherwise the
        // update is complete and the screen is redrawn.
        if (raw_y >= raw_height) {
            if (raw_rects > 0) {
                frame_state = 1;
            } else {
                frame_state = 0;
                do_vnc_update_at_paint();
            }
        }
        return how_many_lines_do_we_have * raw_width * thisPixelSize;
    }

    int do_copyrect_it(int pos, byte[] data_in, int pos2) {
        // The CopyRect payload is only the 4-byte source position; the destination and size come
        // from the header.
        int srcx, srcy;
        if (pos < 4) {
            return 0;
        }
        srcx = get16(data_in, pos2);
        pos2 += 2;
        srcy = get16(data_in, pos2);
        pos2 += 2;
        ui_screenblt(raw_start_x, raw_start_y, raw_width, raw_height, srcx, srcy);
        encoding_copyrect++;
        if (raw_rects > 0) {
            frame_state = 1;
        } else {
            frame_state = 0;
            do_vnc_update_at_paint();
        }
        return 4;
    }

    int do_hextile_it_24(int pos, byte[] data_in, int pos2) {
        // 32bit color version
        long bg = 0;
        long fg = 0;
        int x, y;
        int bit0, bit1;
        int r1, r2, r3;

        int size_x, size_y;
        int old_pos;
        int subrect_x;
        int subrect_y;
        int subsize_x;
        int subsize_y;
        int no_sub_rects;
        int i;
        int consumed = 0;
        int startx = raw_start_x;
        int starty = raw_start_y;
        int xlen = raw_width;
        int ylen = raw_height;
        if (realbmp == null) {
            return pos;
        }
        for (y = starty; y < (starty + ylen); y += 16) {
            for (x = startx; x < (startx + xlen); x += 16) {
                size_x = (startx + xlen) - x;
                if (size_x >= 16)
                    size_x = 16;
                size_y = (starty + ylen) - y;
                if (size_y >= 16)
                    size_y = 16;

                // One subencoding byte per tile.
                consumed++;
                if (consumed > pos)
                    return 0;
                int subenc = data_in[pos2++];
                if (subenc < 0)
                    subenc += 256;
                // Bit 0 marks a raw tile, bit 1 a new background, bit 2 a new foreground, bit 3 a
                // subrect list, and bit 4 a colour in every subrect.
                bit0 = subenc & 1;
                bit1 = subenc & 2;
                if (bit0 == 1) {
                    // A raw tile takes 4 bytes per pixel, so a full 16x16 tile needs 1024 bytes.
                    consumed += 4 * size_x * size_y;
                    if (consumed > pos) {
                        do_vnc_update_at_paint();
                        return 0;
                    }
                    // raw
                    raw_encoding(x, y, size_x, size_y, data_in, pos2);
                    pos2 += 4 * size_x * size_y;
                } else {
                    if (bit1 == 2) {
                        // 32bit here
                        consumed += 4;
                        if (consumed > pos) {
                            do_vnc_update_at_paint();
                            return 0;
                        }
                        r1 = get8(data_in, pos2);
                        pos2 += 1;
                        r2 = get8(data_in, pos2);
                        pos2 += 1;
                        r3 = get8(data_in, pos2);
                        // Colour fields are whole 32-bit pixels; the fourth byte is skipped.
                        pos2 += 2;
                        bg = (r3 << 16) | (r2 << 8) | (r1);
                    }

                    // Every non-raw tile is first filled with the background colour.
                    ui_rect_tight(x, y, size_x, size_y, (int) bg, 4);

                    if ((subenc & 4) == 4) {
                        consumed += 4;
                        if (consumed > pos) {
                            do_vnc_update_at_paint();
                            return 0;
                        }
                        r1 = get8(data_in, pos2);
                        pos2 += 1;
                        r2 = get8(data_in, pos2);
                        pos2 += 1;
                        r3 = get8(data_in, pos2);
                        pos2 += 2;
                        fg = (r3 << 16) | (r2 << 8) | (r1);
                    }

                    if ((subenc & 8) == 8) { // another subrect.
                        consumed += 1;
                        if (consumed > pos) {
                            return 0;
                        }
                        no_sub_rects = data_in[pos2++];
                        if (no_sub_rects < 0)
                            no_sub_rects += 256;
                        if ((subenc & 16) == 16) {
                            int sub_encode_size = no_sub_rects * 6; // 6 per rect
                            // 255 subrects of 6 bytes need 1530 bytes, which fits in hexbuf32's
                            // 1536.
                            if (sub_encode_size > hexbuf32.length) {
                                return pos;
                            }
                            consumed += sub_encode_size;
                            if (consumed > pos) {
                                do_vnc_update_at_paint();
                                return 0;
                            }
                            System.arraycopy(data_in, pos2, hexbuf32, 0, sub_encode_size);
                            pos2 += sub_encode_size;
                            old_pos = 0;
                            for (i = 0; i < no_sub_rects; i++) {
                                // 32bit here
                                r1 = get8(hexbuf32, old_pos);
                                old_pos += 1;
                                r2 = get8(hexbuf32, old_pos);
                                old_pos += 1;
                                r3 = get8(hexbuf32, old_pos);
                                old_pos += 2;
                                fg = (r3 << 16) | (r2 << 8) | (r1);
                                int tmp1 = get8(hexbuf32, old_pos);
                                old_pos += 1;
                                // The position byte has x in the high nibble and y in the low
                                // nibble; the size byte holds width-1 and height-1 the same way.
                                // e.g. 0x35 then 0x21 give a 3x2 block at (3,5) in the tile.
                                subrect_x = (tmp1) >> 4;
                                subrect_y = (tmp1) & 15;
                                int tmp2 = get8(hexbuf32, old_pos);
                                old_pos += 1;
                                subsize_x = (tmp2 >> 4) + 1;
                                subsize_y = (tmp2 & 15) + 1;
                                ui_rect_tight(x + subrect_x, y + subrect_y, subsize_x, subsize_y, (int) fg, 4);
                            }
                        } else {
                            // Without per-subrect colours, each entry is 2 bytes and uses the
                            // current fg.
                            int sub_encode_size = no_sub_rects * 2; // 2 per rect
                            if (sub_encode_size > hexbuf32.length) {
                                return pos;
                            }
                            consumed += sub_encode_size;
                            if (consumed > pos) {
                                do_vnc_update_at_paint();
                                return 0;
                            }
                            System.arraycopy(data_in, pos2, hexbuf32, 0, sub_encode_size);
                            pos2 += sub_encode_size;

                            old_pos = 0;
                            for (i = 0; i < no_sub_rects; i++) {
                                int tmp1 = hexbuf32[old_pos];
                                if (tmp1 < 0)
                                    tmp1 += 256;
                                old_pos += 1;
                                subrect_x = tmp1 >> 4;
                                subrect_y = tmp1 & 15;
                                int tmp2 = hexbuf32[old_pos];
                                if (tmp2 < 0)
                                    tmp2 += 256;
                                old_pos += 1;
                                subsize_x = (tmp2 >> 4) + 1;
                                subsize_y = (tmp2 & 15) + 1;
                                ui_rect_tight(x + subrect_x, y + subrect_y, subsize_x, subsize_y, (int) fg, 4);
                            }
                        }
                    }
                }
            }
        }
        encoding_hextile++;
        if (raw_rects > 0) {
            frame_state = 1;
        } else {
            frame_state = 0;
            do_vnc_update_at_paint();
        }
        return consumed;
    }

    int do_hextile_it_8(int pos, byte[] data_in, int pos2) {
        // 8bit color version
        long bg = 0;
        long fg = 0;
        int x, y;
        int bit0;

        int size_x;
        int size_y;
        int old_pos;
        int subrect_x;
        int subrect_y;
        int subsize_x;
        int subsize_y;
        int no_sub_rects;
        int i;
        int consumed = 0;
        int startx = raw_start_x;
        int starty = raw_start_y;
        int xlen = raw_width;
        int ylen = raw_height;
        if (realbmp == null) {
            return pos;
        }
        for (y = starty; y < (starty + ylen); y += 16) {
            for (x = startx; x < (startx + xlen); x += 16) {
                size_x = (startx + xlen) - x;
                if (size_x >= 16)
                    size_x = 16;
                size_y = (starty + ylen) - y;
                if (size_y >= 16)
                    size_y = 16;

                consumed++;
                if (consumed > pos)
                    return 0;
                int subenc = data_in[pos2++];
                if (subenc < 0)
                    subenc += 256;
                bit0 = subenc & 1;
                if (bit0 == 1) {
                    consumed += size_x * size_y;
                    if (consumed > pos) {
                        do_vnc_update_at_paint();
                        return 0;
                    }
                    // raw
                    raw_encoding(x, y, size_x, size_y, data_in, pos2);
                    pos2 += size_x * size_y;
                } else {
                    if ((subenc & 2) == 2) {
                        // 8bit here
                        consumed += 1;
                        if (consumed > pos) {
                            do_vnc_update_at_paint();
                            return 0;
                        }
                        int nn = data_in[pos2++];
                        if (nn < 0)
                            nn += 256;
                        bg = nn;
                    }

                    // With no_of_bytes 1, ui_rect_tight looks the index up in new_rgb.
                    ui_rect_tight(x, y, size_x, size_y, (int) bg, 1);

                    if ((subenc & 4) == 4) {
                        consumed += 1;
                        if (consumed > pos) {
                            do_vnc_update_at_paint();
                            return 0;
                        }
                        int nn = data_in[pos2++];
                        if (nn < 0)
                            nn += 256;
                        fg = nn;
                    }

                    if ((subenc & 8) == 8) { // another subrect.
                        consumed += 1;
                        if (consumed > pos) {
                            return 0;
                        }
                        no_sub_rects = data_in[pos2++];
                        if (no_sub_rects < 0)
                            no_sub_rects += 256;

                        if ((subenc & 16) == 16) {
                            // 255 coloured subrects need 765 bytes, which fits in hexbuf's 768.
                            int sub_encode_size = no_sub_rects * 3; // 3 per rect
                            if (sub_encode_size > hexbuf.length) {
                                return pos;
                            }
                            consumed += sub_encode_size;
                            if (consumed > pos) {
                                do_vnc_update_at_paint();
                                return 0;
                            }
                            System.arraycopy(data_in, pos2, hexbuf, 0, sub_encode_size);
                            pos2 += sub_encode_size;
                            old_pos = 0;
                            for (i = 0; i < no_sub_rects; i++) {
                                // 8bit here
                                int nn1 = hexbuf[old_pos];
                                old_pos += 1;
                                if (nn1 < 0)
                                    nn1 += 256;
                                fg = nn1;
                                int tmp1 = hexbuf[old_pos];
                                old_pos += 1;
                                if (tmp1 < 0)
                                    tmp1 += 256;
                                subrect_x = (tmp1) >> 4;
                                subrect_y = (tmp1) & 15;
                                int tmp2 = hexbuf[old_pos];
                                old_pos += 1;
                                if (tmp2 < 0)
                                    tmp2 += 256;
                                subsize_x = (tmp2 >> 4) + 1;
                                subsize_y = (tmp2 & 15) + 1;
                                ui_rect_tight(x + subrect_x, y + subrect_y, subsize_x, subsize_y, (int) fg, 1);
                            }
                        } else { // no color, use foreground
                            int sub_encode_size = no_sub_rects * 2; // 2 per rect
                            if (sub_encode_size > hexbuf.length) {
                                return pos;
                            }
                            consumed += sub_encode_size;
                            if (consumed > pos) {
                                do_vnc_update_at_paint();
                                return 0;
                            }
                            System.arraycopy(data_in, pos2, hexbuf, 0, sub_encode_size);
                            pos2 += sub_encode_size;
                            old_pos = 0;

                            for (i = 0; i < no_sub_rects; i++) {
                                int tmp1 = hexbuf[old_pos];
                                if (tmp1 < 0)
                                    tmp1 += 256;
                                old_pos += 1;
                                subrect_x = tmp1 >> 4;
                                subrect_y = tmp1 & 15;
                                int tmp2 = hexbuf[old_pos];
                                if (tmp2 < 0)
                                    tmp2 += 256;
                                old_pos += 1;
                                subsize_x = (tmp2 >> 4) + 1;
                                subsize_y = (tmp2 & 15) + 1;
                                ui_rect_tight(x + subrect_x, y + subrect_y, subsize_x, subsize_y, (int) fg, 1);
                            }
                        }
                    }
                }
            }
        }
        encoding_hextile++;
        if (raw_rects > 0) {
            frame_state = 1;
        } else {
            frame_state = 0;
            do_vnc_update_at_paint();
        }
        return consumed;
    }

    int do_zlib_it(int pos, byte[] data_in, int pos2) {
        // Collects a zlib rectangle: a 4-byte big-endian length, then that many compressed bytes
        // appended to externbuf over as many calls as needed. It inflates and draws only when
        // externbuf_pp reaches the length. e.g. length 5000 with 3000 bytes available copies 3000
        // and returns 3004; the next call copies 2000 and decodes.
        int consumed = 0;
        if (zlib_data_size == 0) {
            if (pos < 4)
                return 0;
            // first time here. Check for data_in length. Do not (and never) look at other data_in
            // than these.
            int size = get32(data_in, pos2);
            // A negative length, or one larger than externbuf can hold, cannot be collected, so
            // the whole remaining buffer is reported as consumed.
            if (size < 0 || size > externbuf.capacity()) {
                return pos; // malformed rectangle, drop the data
            }
            zlib_data_size = size;
            pos2 += 4;
            pos -= 4;
            consumed += 4;
            externbuf_pp = 0;
        }
        // Copies no further than this rectangle's end, leaving any later messages in data_in.
        if (externbuf_pp + pos > zlib_data_size)
            pos = zlib_data_size - externbuf_pp;
        // copy data_in.
        ((Buffer) externbuf).position(externbuf_pp);
        externbuf.put(data_in, pos2, pos);
        externbuf_pp += pos;
        consumed += pos;
        if (externbuf_pp < zlib_data_size)
            return consumed;
        // all data received, decompress.
        un_zip_it(raw_start_x, raw_start_y, raw_width, raw_height);
        encoding_zip++;
        if (raw_rects > 0) {
            frame_state = 1;
        } else {
            frame_state = 0;
            do_vnc_update_at_paint();
        }
        return consumed;
    }

    int do_zrle_it(int pos, byte[] data_in, int pos2) {
        // Uses the same collection scheme as do_zlib_it. Only the decoder differs, and
        // zlib_data_size is reset here once decoding ends.
        int consumed = 0;
        if (zlib_data_size == 0) {
            if (pos < 4)
                return 0;
            // first time here. Check for data_in length. Do not (and never) look at other data_in
            // than these.
            int size = get32(data_in, pos2);
            if (size < 0 || size > externbuf.capacity()) {
                return pos; // malformed rectangle, drop the data
            }
            zlib_data_size = size;
            pos2 += 4;
            pos -= 4;
            consumed += 4;
            externbuf_pp = 0;
        }
        if (externbuf_pp + pos > zlib_data_size)
            pos = zlib_data_size - externbuf_pp;
        // copy data_in.
        ((Buffer) externbuf).position(externbuf_pp);
        externbuf.put(data_in, pos2, pos);
        externbuf_pp += pos;
        consumed += pos;
        if (externbuf_pp < zlib_data_size)
            return consumed;
        // we have all data_in here;
        if (zlib_data_size > 0) {
            un_zrle_it_externbuf(raw_start_x, raw_start_y, raw_width, raw_height);
            zlib_data_size = 0;
        }
        encoding_zrle++;
        if (raw_rects > 0) {
            frame_state = 1;
        } else {
            frame_state = 0;
            do_vnc_update_at_paint();
        }
        return consumed;
    }

    void un_zip_it(int xpos, int ypos, int xlen, int ylen) {
        // Inflates the collected data row by row into zip_line and draws each row with
        // raw_encoding. The decompressed bytes are raw pixels in the session format: 4*xlen bytes
        // per row in 32-bit mode, xlen in 8-bit mode.
        int row;
        boolean vnc_is_1_byte_color = myconfig.hostary[myconfig.param_my_session].bit_8_color;
        int line_len = 4 * xlen;
        if (vnc_is_1_byte_color) {
            line_len = xlen;
        }
        byte[] zip_line = new byte[line_len];
        int nob = 0;
        int nob_l = 0;
        try {
            // Inflater(false) expects a zlib header. The stream is built once; later rectangles
            // only hand zipin their new compressed bytes, so the inflater continues the same
            // stream.
            if (zin2 == null) {
                zipin = new vncInputStream();
                zipin.new_buffer(externbuf, externbuf_pp);
                Inflater zin = new Inflater(false);
                zin2 = new InflaterInputStream(zipin, zin, 32768);
            } else {
                zipin.new_buffer(externbuf, externbuf_pp);
            }
            for (row = 0; row < ylen; row++) {
                nob = 0;
                do {
                    // read can return fewer bytes than asked, so it repeats until the row is full.
                    nob_l = zin2.read(zip_line, nob, line_len - nob);
                    if (nob_l > 0) {
                        nob += nob_l;
                    }
                } while (nob < line_len);
                raw_encoding(xpos, ypos + row, xlen, 1, zip_line, 0);
            }
            zlib_data_size = 0;
            return;
        } catch (Exception ae) {
            // A read error abandons the rest of the rectangle without drawing it.
            return;
        }
    }

    final void zin2_read_array(byte[] x) {
        // Fills all of x from the inflated read-ahead in tmpbuf. It uses what is left there first,
        // then inflates more into the emptied tmpbuf until the rest is covered. e.g. x of 12 with
        // 5 bytes buffered copies those 5, refills until at least 7 new bytes exist, then copies
        // 7. x must not exceed tmpbuf's 32768 bytes, and read errors are ignored.
        int this_len = x.length;
        int bytes_in_buffer = tmpbuf_end - tmpbuf_begin;
        if (this_len > bytes_in_buffer) {
            // add what we got, inflate more into the buffer, then copy when enough.
            if (bytes_in_buffer != 0) {
                System.arraycopy(tmpbuf, tmpbuf_begin, x, 0, bytes_in_buffer);
            }
            tmpbuf_begin = tmpbuf_end = 0;
            try {
                int nob = 0;
                do {
                    nob = zin2.read(tmpbuf, tmpbuf_end, tmpbuf.length - tmpbuf_end);
                    if (nob > 0)
                        tmpbuf_end += nob;
                } while (tmpbuf_end < tmpbuf.length && tmpbuf_end < (this_len - bytes_in_buffer));
            } catch (Exception ae) {
            }
            // now copy from big_buffer.
            System.arraycopy(tmpbuf, tmpbuf_begin, x, bytes_in_buffer, this_len - bytes_in_buffer);
            tmpbuf_begin += this_len - bytes_in_buffer;
        } else {
            // just copy from big_buffer
            System.arraycopy(tmpbuf, tmpbuf_begin, x, 0, this_len);
            tmpbuf_begin += this_len;
        }
    }

    /** always as "3" bytes. */
    public final int get24_color_zin2() {
        // Same refill logic as zin2_read_array for one 3-byte ZRLE pixel. It returns the pixel
        // with byte 0 lowest, i.e. 0xRRGGBB for the blue, green, red byte order in use.
        int bytes_in_buffer = tmpbuf_end - tmpbuf_begin;
        if (3 > bytes_in_buffer) {
            if (bytes_in_buffer != 0) {
                System.arraycopy(tmpbuf, tmpbuf_begin, byt3, 0, bytes_in_buffer);
            }
            tmpbuf_begin = tmpbuf_end = 0;
            try {
                int nob = 0;
                do {
                    nob = zin2.read(tmpbuf, tmpbuf_end, tmpbuf.length - tmpbuf_end);
                    if (nob > 0)
                        tmpbuf_end += nob;
                } while (tmpbuf_end < tmpbuf.length && tmpbuf_end < (3 - bytes_in_buffer));
            } catch (Exception ae) {
            }
            // now copy from big_buffer.
            System.arraycopy(tmpbuf, tmpbuf_begin, byt3, bytes_in_buffer, (3 - bytes_in_buffer));
            tmpbuf_begin += 3 - bytes_in_buffer;

        } else {
            System.arraycopy(tmpbuf, tmpbuf_begin, byt3, 0, 3);
            tmpbuf_begin += 3;
        }
        int b3 = (byt3[2]) & 0xff;
        int b2 = (byt3[1]) & 0xff;
        int b1 = (byt3[0]) & 0xff;
        return (b3 << 16) | (b2 << 8) | b1;
    }

    void un_zrle_it_externbuf(int raw_start_x, int raw_start_y, int raw_width, int raw_height) {
        // unzrle externbuf into the rectangle at raw_start_x,raw_start_y of size raw_width,raw_height.
        boolean vnc_is_1_byte_color = myconfig.hostary[myconfig.param_my_session].bit_8_color;
        // The inflated ZRLE data is a series of 64x64 tiles in row-major order, with smaller tiles
        // at the right and bottom edges. Each tile starts with a subencoding byte: the top bit
        // selects run-length coding and the low 7 bits give the palette size. Pixels are 3 bytes
        // (blue, green, red) in 32-bit mode or one palette index in 8-bit mode, hence numb 3 or 1.
        final int palet_max = 127;
        int numb = 3;
        if (vnc_is_1_byte_color) {
            numb = 1;
        }

        try {
            if (zin2 == null) {
                zipin = new vncInputStream();
                zipin.new_buffer(externbuf, externbuf_pp);
                Inflater zin = new Inflater(false);
                zin2 = new InflaterInputStream(zipin, zin, 32 * 1024);
            } else {
                zipin.new_buffer(externbuf, externbuf_pp);
            }
            int iy;
            boolean bif;
            int p_i;
            int xx, yy;
            int my_tile_xsize, my_tile_ysize;
            int rre_wx;
            int rtype;
            int l;
            int nb;
            byte[] palet_rgb = new byte[palet_max * numb];
            int old_pos;
            // The read-ahead starts empty for each rectangle, so decoding begins with bytes
            // freshly read from zin2.
            tmpbuf_begin = 0;
            tmpbuf_end = 0;
            for (yy = raw_start_y; yy < raw_start_y + raw_height; yy += 64) {
                my_tile_ysize = 64;
                if ((yy + my_tile_ysize) > raw_start_y + raw_height) {
                    my_tile_ysize = raw_start_y + raw_height - yy;
                }
                for (xx = raw_start_x; xx < raw_start_x + raw_width; xx += 64) {
                    my_tile_xsize = 64;
                    if ((xx + my_tile_xsize) > raw_start_x + raw_width) {
                        my_tile_xsize = raw_start_x + raw_width - xx;
                    }
                    // we are now at a tile.
                    if (tmpbuf_begin >= tmpbuf_end) {
                        nb = zin2.read(tmpbuf);
                        if (nb == -1)
                            return;
                        tmpbuf_begin = 0;
                        tmpbuf_end = nb;
                    }
                    l = (tmpbuf[tmpbuf_begin++]);
                    if (l < 0) {
                        l += 256;
                    }
                    // e.g. 0x85 is run-length with a 5-colour palette, 0x03 packed with 3 colours,
                    // 0x80 plain RLE, 0x00 raw and 0x01 a solid tile.
                    bif = (l & 0x80) > 0;
                    rtype = (l & 0x7f);

                    // The palette follows the subencoding byte at once: rtype entries of numb
                    // bytes each.
                    if (rtype > 0) {
                        // read the palet.
                        palet_rgb = new byte[rtype * numb];
                        zin2_read_array(palet_rgb);
                    }
                    // A one-colour palette fills the whole tile whatever the top bit says. In
                    // 8-bit mode the entry is a colour-map index looked up in new_rgb.
                    if (rtype == 1) {
                        // easy one. Fill the tile with one color.
                        int buffloc = (palet_rgb[0]);
                        if (buffloc < 0) { buffloc += 256; }
                        if (numb == 1) {
                            ui_rect(xx, yy, my_tile_xsize, my_tile_ysize, new_rgb[buffloc & 255].value);
                        } else {
                            ui_rect(xx, yy, my_tile_xsize, my_tile_ysize, get24_color(palet_rgb, 0));
                        }
                    } else if (bif == false) {
                        // A raw tile holds width*height pixels in the compressed pixel format, at
                        // most 64*64*3 = 12288 bytes.
                        if (rtype == 0) {
                            // no palet - raw
                            byte[] zip_line = new byte[(my_tile_xsize * my_tile_ysize) * numb];
                            zin2_read_array(zip_line);
                            if (numb == 3) {
                                raw_encoding_24bit_rgb(xx, yy, my_tile_xsize, my_tile_ysize, zip_line, 0);
                            } else {
                                raw_encoding(xx, yy, my_tile_xsize, my_tile_ysize, zip_line, 0);
                            }
                        } else {
                            // packed palet
                            int palet_bit_size = 0;
                            // Bits per index: 1 for 2 colours, 2 for 3-4, 4 for 5-16, and 8 above
                            // that.
                            if (rtype > 16)
                                palet_bit_size = 8;
                            else if (rtype > 4)
                                palet_bit_size = 4;
                            else if (rtype > 2)
                                palet_bit_size = 2;
                            else
                                palet_bit_size = 1;
                            // palet of 2 is 1
                            // palet of 4 is 2
                            // palet of 16 is 4
                            // palet of 128 is 8
                            int next_free_byte = 0;
                            for (iy = 0; iy < my_tile_ysize; iy++) {
                                // each row starts on a new byte.
                                int how_many_bits_left = 0;
                                int ii2 = 0;
                                // old_pos marks where this row's output ends in buf_out.
                                old_pos = next_free_byte + (my_tile_xsize * numb);
                                // Actually we are packing a line at the time.
                                while (next_free_byte < old_pos) {
                                    // need some bits.
                                    if (how_many_bits_left == 0) {
                                        // get new byte
                                        if (tmpbuf_begin >= tmpbuf_end) {
                                            nb = zin2.read(tmpbuf);
                                            if (nb == -1)
                                                return;
                                            tmpbuf_begin = 0;
                                            tmpbuf_end = nb;
                                        }
                                        p_i = (tmpbuf[tmpbuf_begin++]);
                                        if (p_i < 0) {
                                            p_i += 256;
                                        }
                                        ii2 = p_i;
                                        how_many_bits_left = 8;
                                    }
                                    // now we got how_many_bits_left of bits inside ii2.

                                    how_many_bits_left -= palet_bit_size;
                                    // Indexes are taken from the high bits first. With 4-bit
                                    // indexes, byte 0xA3 yields 10 and then 3; the mask 255 >> (8
                                    // - 4) = 15 keeps exactly one index.
                                    int mask = 255 >> (8 - palet_bit_size);
                                    int epal = ii2 >> how_many_bits_left;
                                    epal = epal & mask;
                                    epal = epal & palet_max;

                                    if (numb == 1) {
                                        buf_out[next_free_byte] = palet_rgb[epal];
                                        next_free_byte += 1;
                                    } else {
                                        // Palette entries are stored blue, green, red. They are
                                        // written to buf_out as red, green, blue, the order
                                        // raw_encoding_24bit reads.
                                        epal *= 3;
                                        buf_out[next_free_byte] = palet_rgb[epal + 2];
                                        next_free_byte += 1;
                                        buf_out[next_free_byte] = palet_rgb[epal + 1];
                                        next_free_byte += 1;
                                        buf_out[next_free_byte] = palet_rgb[epal];
                                        next_free_byte += 1;
                                    }
                                }
                            }
                            if (numb == 3) {
                                raw_encoding_24bit(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                            } else {
                                raw_encoding(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                            }
                        }
                    } else if (rtype == 0) {
                        // plain rle
                        int buffloc;
                        // Plain RLE: each run is a pixel value, then a length of 1 plus the sum of
                        // the length bytes, which continue while a byte is 255. e.g. bytes 255, 3
                        // give 1 + 255 + 3 = 259 pixels. Runs are written to buf_out until the
                        // tile's width*height pixels are covered.
                        int rrrunlen;
                        int rcolcolor;
                        int buf_out_p = 0;
                        buffloc = 0;
                        rrrunlen = 0;
                        rre_wx = (my_tile_xsize * my_tile_ysize) * numb;

                        if (numb == 1) {
                            while (buffloc < rre_wx) {
                                if (tmpbuf_begin >= tmpbuf_end) {
                                    nb = zin2.read(tmpbuf);
                                    if (nb == -1)
                                        return;
                                    tmpbuf_begin = 0;
                                    tmpbuf_end = nb;
                                }
                                rcolcolor = (tmpbuf[tmpbuf_begin++]);
                                if (rcolcolor < 0)
                                    rcolcolor += 256;
                                rrrunlen = 1;
                                // now read the length
                                do {
                                    if (tmpbuf_begin >= tmpbuf_end) {
                                        nb = zin2.read(tmpbuf);
                                        if (nb == -1)
                                            return;
                                        tmpbuf_begin = 0;
                                        tmpbuf_end = nb;
                                    }
                                    l = (tmpbuf[tmpbuf_begin++]);
                                    if (l < 0) {
                                        l += 256;
                                    }
                                    rrrunlen += l;
                                } while (l == 255);
                                while (rrrunlen-- > 0) {
                                    buf_out[buffloc] = (byte) rcolcolor;
                                    buffloc++;
                                }
                            }
                            raw_encoding(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                        } else {
                            // 24
                            while (buf_out_p < rre_wx) {
                                rcolcolor = get24_color_zin2();
                                rrrunlen = 1;
                                // now read the length
                                do {
                                    if (tmpbuf_begin >= tmpbuf_end) {
                                        nb = zin2.read(tmpbuf);
                                        if (nb == -1)
                                            return;
                                        tmpbuf_begin = 0;
                                        tmpbuf_end = nb;
                                    }
                                    l = (tmpbuf[tmpbuf_begin++]);
                                    if (l < 0) {
                                        l += 256;
                                    }
                                    rrrunlen += l;
                                } while (l == 255);
                                while (rrrunlen-- > 0) {
                                    // The colour is split back into red, green and blue bytes for
                                    // raw_encoding_24bit.
                                    buf_out[buf_out_p] = (byte) ((rcolcolor & 16711680) >> 16);
                                    buf_out_p += 1;
                                    buf_out[buf_out_p] = (byte) ((rcolcolor & 65280) >> 8);
                                    buf_out_p += 1;
                                    buf_out[buf_out_p] = (byte) (rcolcolor & 255);
                                    buf_out_p += 1;
                                }
                            }
                            raw_encoding_24bit(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                        }
                    } else {
                        // palette rle; the palette was read above.
                        int buffloc, rrrunlen;
                        // Palette RLE: a byte below 128 is one pixel of palette entry l. With the
                        // top bit set, entry l & 127 repeats for a run length coded as in plain
                        // RLE. e.g. 0x83, 0x02 paints entry 3 for 1 + 2 = 3 pixels.
                        int len8;
                        buffloc = 0;
                        rre_wx = (my_tile_xsize * my_tile_ysize) * numb;
                        int buf_out_p = 0;
                        if (numb == 1) {
                            while (buffloc < rre_wx) {
                                if (tmpbuf_begin >= tmpbuf_end) {
                                    nb = zin2.read(tmpbuf);
                                    if (nb == -1)
                                        return;
                                    tmpbuf_begin = 0;
                                    tmpbuf_end = nb;
                                }
                                l = (tmpbuf[tmpbuf_begin++]);
                                if (l < 0) {
                                    l += 256;
                                }
                                rrrunlen = 1;
                                if ((l & 128) > 0) {
                                    // now read the length
                                    do {
                                        if (tmpbuf_begin >= tmpbuf_end) {
                                            nb = zin2.read(tmpbuf);
                                            if (nb == -1)
                                                return;
                                            tmpbuf_begin = 0;
                                            tmpbuf_end = nb;
                                        }
                                        len8 = (tmpbuf[tmpbuf_begin++]);
                                        if (len8 < 0) {
                                            len8 += 256;
                                        }
                                        rrrunlen += len8;
                                    } while (len8 == 255);
                                }

                                // here we have the color; fill rrrunlen pixels in the out buf.
                                int colori = l & 127;
                                // In 8-bit mode palette entries are colour-map indexes, copied as
                                // bytes for raw_encoding to look up.
                                int plocal = palet_rgb[colori];
                                if (plocal < 0)
                                    plocal += 256;
                                int colo = plocal;
                                while (rrrunlen-- > 0) {
                                    buf_out[buffloc] = (byte) colo;
                                    buffloc++;
                                }
                            }
                            raw_encoding(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                        } else {
                            // 24bit here.
                            while (buf_out_p < rre_wx) {
                                if (tmpbuf_begin >= tmpbuf_end) {
                                    nb = zin2.read(tmpbuf);
                                    if (nb == -1)
                                        return;
                                    tmpbuf_begin = 0;
                                    tmpbuf_end = nb;
                                }
                                l = (tmpbuf[tmpbuf_begin++]);
                                if (l < 0) {
                                    l += 256;
                                }
                                rrrunlen = 1;
                                if ((l & 128) > 0) {
                                    // now read the length
                                    do {
                                        if (tmpbuf_begin >= tmpbuf_end) {
                                            nb = zin2.read(tmpbuf);
                                            if (nb == -1)
                                                return;
                                            tmpbuf_begin = 0;
                                            tmpbuf_end = nb;
                                        }
                                        len8 = (tmpbuf[tmpbuf_begin++]);
                                        if (len8 < 0) {
                                            len8 += 256;
                                        }
                                        rrrunlen += len8;
                                    } while (len8 == 255);
                                }
                                // here we have the color; fill rrrunlen pixels of 3 bytes in the out buf.
                                int colori = (l & 127) * 3;
                                // Entry bytes are blue, green, red; combining them gives 0xRRGGBB.
                                int b3 = (palet_rgb[colori + 2]) & 0xff;
                                int b2 = (palet_rgb[colori + 1]) & 0xff;
                                int b1 = (palet_rgb[colori]) & 0xff;
                                int colo = (b3 << 16) | (b2 << 8) | b1;
                                while (rrrunlen-- > 0) {
                                    buf_out[buf_out_p] = (byte) ((colo & 16711680) >> 16);
                                    buf_out_p += 1;
                                    buf_out[buf_out_p] = (byte) ((colo & 65280) >> 8);
                                    buf_out_p += 1;
                                    buf_out[buf_out_p] = (byte) (colo & 255);
                                    buf_out_p += 1;
                                }
                            }
                            raw_encoding_24bit(xx, yy, my_tile_xsize, my_tile_ysize, buf_out, 0);
                        }
                    }
                }
            }
        } catch (Exception ae) {
        }
    }

    /**
     * Parse a VNC server package and forward to do_* function.
     *
     * @param pos_pos
     *            Number of valid bytes in data_in.
     * @param data_in
     *            Bytes
     * @return Bytes consumed.
     */
    public int do_server_data(byte[] data_in, int pos_pos) {
        if (pos_pos < 1) {
            return 0; // need more data
        }
        int x = 0;
        int y = 0;
        // pointer and consumed advance together as offsets into data_in from 0. Each handler gets
        // pointer as its start and pos_pos - consumed as the bytes available to it.
        int pointer = 0;
        int inc_pos;
        int i;
        int pix4 = 0;
        int r1, r2, r3;
        int my_frame_state;
        int my_pos;
        int consumed = 0;
        // Loops until every byte is used or a handler needs more. The consumed count returned then
        // tells how far the buffer was processed.
        while (consumed < pos_pos) {
            if (frame_state > 0) {
                if (frame_state == 1) {
                    // get 12 bytes rectangle and jump into 2.
                    if ((consumed + 12) > pos_pos) {
                        return consumed; // need more data
                    } else {
                        // Header fields are big-endian 16-bit x, y, width and height, then a
                        // 32-bit encoding read as signed, so the cursor pseudo-encoding shows up
                        // as -239.
                        raw_start_x = get16(data_in, pointer);
                        pointer += 2;
                        raw_start_y = get16(data_in, pointer);
                        pointer += 2;
                        raw_width = get16(data_in, pointer);
                        pointer += 2;
                        raw_height = get16(data_in, pointer);
                        pointer += 2;
                        if (((raw_start_x + raw_width) > server_framebuffer_width) || ((raw_start_y + raw_height) > server_framebuffer_height)) {
                            // just protecting against malformed package.
                            return pos_pos;
                        }
                        now_encoding = get32(data_in, pointer);
                        pointer += 4;
                        consumed += 12;
                        // raw_y restarts for the raw decoder. raw_rects is decremented here, so
                        // during payload handling raw_rects > 0 means another header follows.
                        raw_y = 0;
                        raw_rects--;
                        frame_state = 2;
                    }
                }
                // The cursor payload is width*height pixels in the session format, then a
                // 1-bit-per-pixel mask padded to whole bytes per row. e.g. a 10x16 cursor in
                // 32-bit mode needs 640 + 2*16 = 672 bytes.
                if (now_encoding == -239) {
                    // cursor shape
                    int thisPixelSize = myconfig.hostary[myconfig.param_my_session].bit_8_color ? 1 : 4; // bytes_per_pixel
                    int cursor_rect_size = (raw_width * raw_height) * thisPixelSize;
                    int bit_bitmask_size = ((raw_width + 7) / 8) * raw_height;
                    int total_cursor_size = cursor_rect_size + bit_bitmask_size;
                    if ((consumed + total_cursor_size) > pos_pos) {
                        return consumed; // need more data
                    } else {
                        local_mouse_offset_x = raw_start_x;
                        local_mouse_offset_y = raw_start_y;
                        // Holds one 0/1 flag per pixel of the current row, unpacked from the mask
                        // most significant bit first.
                        byte[] bitmask_data = new byte[raw_width];
                        consumed += total_cursor_size;
                        if (total_cursor_size > 0) {
                            cursor_bmp = new int[raw_width * raw_height];
                            cursor_bmp_width = raw_width;
                            cursor_bmp_height = raw_height;

                            int bit_ptr;
                            my_pos = pointer;
                            for (y = 0; y < raw_height; y++) {
                                // bit_ptr points at this row's mask bytes, which come after all
                                // the pixel data.
                                bit_ptr = pointer + cursor_rect_size + (((raw_width + 7) / 8) * y);
                                for (i = 0; i < raw_width; i++) {
                                    bitmask_data[i] = 0;
                                }
                                for (i = 0; i < raw_width; i += 8) {
                                    if (((i) < raw_width) && ((((data_in[bit_ptr]) & 128) > 0) ? true : false)) {
                                        bitmask_data[i] = 1;
                                    }
                                    if (((i + 1) < raw_width) && ((((data_in[bit_ptr]) & 64) > 0) ? true : false))
                                        bitmask_data[i + 1] = 1;
                                    if (((i + 2) < raw_width) && ((((data_in[bit_ptr]) & 32) > 0) ? true : false))
                                        bitmask_data[i + 2] = 1;
                                    if (((i + 3) < raw_width) && ((((data_in[bit_ptr]) & 16) > 0) ? true : false))
                                        bitmask_data[i + 3] = 1;
                                    if (((i + 4) < raw_width) && ((((data_in[bit_ptr]) & 8) > 0) ? true : false))
                                        bitmask_data[i + 4] = 1;
                                    if (((i + 5) < raw_width) && ((((data_in[bit_ptr]) & 4) > 0) ? true : false))
                                        bitmask_data[i + 5] = 1;
                                    if (((i + 6) < raw_width) && ((((data_in[bit_ptr]) & 2) > 0) ? true : false))
                                        bitmask_data[i + 6] = 1;
                                    if (((i + 7) < raw_width) && ((((data_in[bit_ptr]) & 1) > 0) ? true : false))
                                        bitmask_data[i + 7] = 1;
                                    bit_ptr++;
                                }
                                pix4 = cursor_bmp_width * y; // get complete line at a time
                                for (i = 0; i < raw_width; i++) {
                                    // Mask 0 makes the pixel fully transparent. Its pixel bytes
                                    // are still skipped so that my_pos stays aligned.
                                    if (bitmask_data[i] == 0) {
                                        cursor_bmp[pix4] = 0; // 0 bitmask says transparent pixel
                                        my_pos += thisPixelSize;
                                    } else {
                                        // non transparent pixel
                                        if (thisPixelSize == 1) {
                                            cursor_bmp[pix4] = 0xff000000 | new_rgb[(data_in[my_pos++] + 256) % 256].value;
                                        } else {
                                            // The bytes are blue, green, red, unused; the fourth
                                            // is skipped and alpha is forced to 255.
                                            r1 = get8(data_in, my_pos++);
                                            r2 = get8(data_in, my_pos++);
                                            r3 = get8(data_in, my_pos++);
                                            my_pos++;
                                            cursor_bmp[pix4] = (255 << 24) + (r3 << 16) + (r2 << 8) + r1;
                                        }
                                    }
                                    pix4++;
                                }
                            }
                            realcursor_bmp = Bitmap.createBitmap(cursor_bmp, cursor_bmp_width, cursor_bmp_height, Bitmap.Config.ARGB_8888);
                        }
                        pointer += total_cursor_size;
                        if (raw_rects > 0) {
                            frame_state = 1;
                        } else {
                            frame_state = 0;
                            do_vnc_update_at_paint();
                        }
                    }
                    // An empty cursor ends this call even if more bytes are present. Otherwise the
                    // loop goes on with the next header or message.
                    if (total_cursor_size == 0) {
                        return consumed;
                    } else {
                        continue;
                    }
                } else if (now_encoding == 16) {
                    // 0 from do_zrle_it means not even the length prefix has arrived.
                    inc_pos = do_zrle_it(pos_pos - consumed, data_in, pointer);
                    pointer += inc_pos;
                    consumed += inc_pos;
                    if (inc_pos == 0) {
                        return consumed;
                    }
                } else if (now_encoding == 0) {
                    // RAW encoding here
                    inc_pos = do_raw_it(pos_pos - consumed, data_in, pointer);
                    // do_raw_it returns 0 when not even one whole row is available.
                    if (inc_pos == 0)
                        return consumed; // less than one row of data_in.
                    pointer += inc_pos;
                    consumed += inc_pos;
                } else if (now_encoding == 1) {
                    // copyrect encoding here
                    inc_pos = do_copyrect_it(pos_pos - consumed, data_in, pointer);
                    pointer += inc_pos;
                    consumed += inc_pos;
                    if (inc_pos == 0)
                        return consumed;
                } else if (now_encoding == 5) {
                    // The hextile decoder is chosen by the session colour depth, the same setting
                    // that chose the pixel format.
                    if (!myconfig.hostary[myconfig.param_my_session].bit_8_color)
                        inc_pos = do_hextile_it_24(pos_pos - consumed, data_in, pointer);
                    else
                        inc_pos = do_hextile_it_8(pos_pos - consumed, data_in, pointer);
                    pointer += inc_pos;
                    consumed += inc_pos;
                    if (inc_pos == 0) {
                        return consumed;
                    }
                } else if (now_encoding == 6) {
                    inc_pos = do_zlib_it(pos_pos - consumed, data_in, pointer);
                    pointer += inc_pos;
                    consumed += inc_pos;
                    if (inc_pos == 0) {
                        return consumed;
                    }
                } else {
                    // unknown encoding. We need to stop the session now.
                    return pos_pos;
                }
            } else {
                int message_start = consumed; // a message that has not all arrived is left for the next call
                // Message type. Types other than 0-4 and 15 consume only this byte, and the loop
                // moves on to the next byte.
                my_frame_state = get8(data_in, pointer++);
                consumed += 1;
                if (my_frame_state == 0) {
                    // FramebufferUpdate: a padding byte and a 16-bit rectangle count follow. With
                    // a count of 0, frame_state stays 0 and the update is empty.
                    if ((consumed + 3) > pos_pos) {
                        return message_start; // need more data
                    } else {
                        // FramebufferUpdate, get number of rects.
                        i = get8(data_in, pointer++);
                        raw_rects = get16(data_in, pointer);
                        pointer += 2;
                        consumed += 3;
                        if (raw_rects > 0) {
                            frame_state = 1;
                        }
                    }
                } else if (my_frame_state == 1) // SetColorMapEntries
                {
                    // SetColorMapEntries: padding, a 16-bit first index, a 16-bit count, then 6
                    // bytes per colour. The whole list must be buffered before any entry is
                    // stored.
                    if ((consumed + 5) > pos_pos) {
                        return message_start; // need more data
                    } else {
                        i = (get8(data_in, pointer++));
                        x = get16(data_in, pointer);
                        pointer += 2;
                        y = get16(data_in, pointer);
                        pointer += 2;
                        consumed += 5;
                        if ((consumed + (y * 6)) > pos_pos) {
                            return message_start; // need more data
                        } else {
                            for (i = 0; i < y; i++) {
                                // sets (max 256) pallet colors at a time, starting at color x.
                                if ((i + x) < 256) {
                                    // Each 16-bit component keeps its high byte, so 0xFFFF gives
                                    // 255 and 0x8000 gives 128.
                                    int rr = get16(data_in, pointer) >> 8 & 255;
                                    pointer += 2;
                                    new_rgb[i + x].red = (byte) (rr);
                                    int gg = get16(data_in, pointer) >> 8 & 255;
                                    pointer += 2;
                                    new_rgb[i + x].green = (byte) (gg);
                                    int bb = get16(data_in, pointer) >> 8 & 255;
                                    pointer += 2;
                                    new_rgb[i + x].blue = (byte) (bb);
                                    consumed += 6;
                                    new_rgb[i + x].value = (rr << 16) + (gg << 8) + bb;
                                }
                            }
                        }
                    }
                } else if (my_frame_state == 2) // Bell
                {
                    // Bell has no payload, and beep_error has an empty body.
                    beep_error();
                } else if (my_frame_state == 3) // CutText
                {
                    // ServerCutText: 3 padding bytes, a 4-byte length, then the text.
                    Log.e("vnc", "clipboard");
                    pointer += 3; // padding
                    consumed += 3;
                    if ((consumed + 4) > pos_pos) {
                        return message_start; // need more data_in
                    }
                    int str_len = get32(data_in, pointer);
                    pointer += 4;
                    consumed += 4;
                    if (str_len < 0) {
                        return pos_pos; // malformed package.
                    }
                    if (str_len > pos_pos - consumed) {
                        return message_start; // need more data_in
                    }

                    // The text goes to the system clipboard, decoded with the platform default
                    // charset by new String(byte[]).
                    if (str_len > 0) {
                        ClipboardManager clipboard = (ClipboardManager) mother.getSystemService("clipboard");

                        byte[] copy_str = new byte[str_len];
                        for (i = 0; i < str_len; i++) {
                            copy_str[i] = data_in[pointer + i];
                        }
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", new String(copy_str)));
                    }
                    if (consumed > pos_pos) {
                        return 0;
                    }
                    pointer += str_len;
                    consumed += str_len;
                } else if (my_frame_state == 4) {
                    // new framebuffer size
                    if ((consumed + 5) > pos_pos) {
                        return message_start; // need more data_in
                    } else {
                        // Type 4 here: one skipped byte, then 16-bit width and height. The screen
                        // bitmap is replaced by a new one of that size.
                        pointer += 1;
                        x = get16(data_in, pointer);
                        pointer += 2;
                        y = get16(data_in, pointer);
                        pointer += 2;
                        consumed += 5;
                        server_framebuffer_width = x;
                        server_framebuffer_height = y;
                        create_work_windows(server_framebuffer_width, server_framebuffer_height);
                    }
                } else if (my_frame_state == 15) {
                    // new framebuffer size
                    if ((consumed + 11) > pos_pos) {
                        return message_start; // need more data_in
                    } else {
                        // Type 15 here takes 11 bytes after the type byte. Width and height are
                        // the 16-bit values at offsets 5 and 7, and the other bytes are skipped.
                        pointer += 5;
                        consumed += 5;
                        x = get16(data_in, pointer);
                        pointer += 2;
                        consumed += 2;
                        y = get16(data_in, pointer);
                        pointer += 2;
                        consumed += 2;
                        pointer += 2;
                        consumed += 2;
                        // now resize the windows.
                        server_framebuffer_width = x;
                        server_framebuffer_height = y;
                        create_work_windows(server_framebuffer_width, server_framebuffer_height);
                    }
                }
            }
        }
        return consumed;
    } // end do_server_data

    /** Marks the screen for repaint and redraws it. */
    public void do_vnc_update_at_paint() {
        // Called at the end of each update, and by hextile decoding when it runs short of data. It
        // raises paint_update_flag and then calls rewrite_screen.
        mother.terminal.paint_update_flag = true;
        mother.terminal.rewrite_screen();
    }

    /** Request screen update. */
    public void do_vnc_update_now() {
        // An incremental request for the whole screen, so the server reports only the areas that
        // changed.
        send_update_request(0, 0, server_framebuffer_width, server_framebuffer_height, 1);
    }

    public void clear_after_reconnect() {
        // Paints the whole bitmap opaque black one row at a time through bmpline, then redraws,
        // without asking the server for data.
        if (bmpline != null) {
            Arrays.fill(bmpline, 0xff000000);
        }

        if (realbmp != null && bmpline != null) {
            for (int yy = 0; yy < bmp_height; yy++) {
                realbmp.setPixels(bmpline, 0, bmp_width, 0, yy, bmp_width, 1);
            }
        }
        mother.terminal.rewrite_screen();
    }

    public void do_refresh() {
        // The same black wipe, followed by a non-incremental request (type 0), so the server
        // resends the full screen.
        if (bmpline != null) {
            Arrays.fill(bmpline, 0xff000000);
        }

        if (realbmp != null && bmpline != null) {
            for (int yy = 0; yy < bmp_height; yy++) {
                realbmp.setPixels(bmpline, 0, bmp_width, 0, yy, bmp_width, 1);
            }
        }
        mother.terminal.rewrite_screen();
        send_update_request(0, 0, server_framebuffer_width, server_framebuffer_height, 0);
    }

    public byte random_byte() {
        // nextInt(256) gives 0..255; the cast maps 128..255 to -128..-1.
        return (byte) my_random.nextInt(256);
    }

    BigInteger makeBigInteger(byte[] kk, int len) {
        // Reads the first len bytes as a big-endian two's-complement number, so a leading byte of
        // 0x80 or more gives a negative value.
        byte[] k = new byte[len];
        for (int i = 0; i < len; i++) {
            k[i] = kk[i];
        }
        return new BigInteger(k);
    }

    int do_ard_auth(byte[] data_in, int pos) {
        // Type 30 key exchange. The server sends a 2-byte generator, a 2-byte key length n, the
        // n-byte prime and the n-byte server public key: 4 + 2n bytes, e.g. 260 for n = 128. Our
        // public key and the shared secret are computed with a random private value. The AES key
        // goes to shared and the public key to pakke1 for do_mac_ard. Returns 0 for more data, -1
        // for n outside 1..1024, else 4 + 2n.
        byte[] orig_G = new byte[2];
        byte[] orig_N = new byte[2];
        byte[] orig_PH = new byte[1024];
        byte[] orig_GG = new byte[1024];
        byte[] orig_RES = new byte[1024];
        byte[] orig_RES2 = new byte[1024];
        byte[] orig_RES3 = new byte[1024];
        int i;

        for (i = 0; i < 2; i++) {
            orig_G[i] = 0;
        }
        for (i = 0; i < 2; i++) {
            orig_N[i] = 0;
        }
        for (i = 0; i < 1024; i++) {
            orig_PH[i] = 0;
        }
        for (i = 0; i < 1024; i++) {
            orig_GG[i] = 0;
        }
        for (i = 0; i < 1024; i++) {
            orig_RES[i] = 0;
        }
        for (i = 0; i < 1024; i++) {
            orig_RES2[i] = 0;
        }
        for (i = 0; i < 1024; i++) {
            orig_RES3[i] = 0;
        }

        if (pos < 4) {
            return 0; // need more data
        }
        // generator
        for (i = 0; i < 2; i++) {
            orig_G[i] = data_in[i];
        }
        // key length
        for (i = 0; i < 2; i++) {
            orig_N[i] = data_in[i + 2];
        }
        // The length is big-endian unsigned, so bytes 0x00, 0x80 give 128.
        int key_length = orig_N[0] < 0 ? orig_N[0] + 256 : +orig_N[0];
        key_length *= 256;
        key_length += orig_N[1] < 0 ? orig_N[1] + 256 : +orig_N[1];
        // 1024 is the size of orig_PH, orig_GG and pakke1, so no copy below can overrun them.
        if (key_length < 1 || key_length > orig_PH.length) {
            return -1; // fail
        }
        int total = key_length + 4 + key_length; // 4 first bytes + 2 * key_length
        if (pos < total) {
            return 0;
        }
        // first key_length bytes is the prime.
        for (i = 0; i < key_length; i++) {
            orig_PH[i] = data_in[4 + i];
        }
        // and the next key_length bytes is the server's public key
        for (i = 0; i < key_length; i++) {
            orig_GG[i] = data_in[4 + key_length + i];
        }
        // generate random bytes for our private value
        for (i = 0; i < 1024; i++) {
            orig_RES[i] = random_byte();
        }

        // Only the first key_length random bytes become the private value.
        BigInteger g = makeBigInteger(orig_G, 2);
        BigInteger ph;
        // e.g. bytes 0x80 0x01 read as -32767 on their own, but as 32769 with the zero byte in
        // front.
        if ((orig_PH[(0)] & 128) != 0) {
            // prepend a zero byte to keep the value positive
            byte[] new_orig_PH = new byte[key_length + 1];
            System.arraycopy(orig_PH, 0, new_orig_PH, 1, key_length);
            new_orig_PH[0] = 0;
            ph = new BigInteger(new_orig_PH);
        } else {
            ph = makeBigInteger(orig_PH, key_length);
        }
        BigInteger gg;
        if ((orig_GG[(0)] & 128) != 0) {
            // prepend a zero byte to keep the value positive
            byte[] new_orig_GG = new byte[key_length + 1];
            System.arraycopy(orig_GG, 0, new_orig_GG, 1, key_length);
            new_orig_GG[0] = 0;
            gg = new BigInteger(new_orig_GG);
        } else {
            gg = makeBigInteger(orig_GG, key_length);
        }
        BigInteger res;
        if ((orig_RES[(0)] & 128) != 0) {
            // prepend a zero byte to keep the value positive
            byte[] new_orig_RES = new byte[key_length + 1];
            System.arraycopy(orig_RES, 0, new_orig_RES, 1, key_length);
            new_orig_RES[0] = 0;
            res = new BigInteger(new_orig_RES);
        } else {
            res = makeBigInteger(orig_RES, key_length);
        }
        BigInteger res2 = g.modPow(res, ph); // our public key
        BigInteger res3 = gg.modPow(res, ph); // shared secret

        byte[] res2_bytes = res2.toByteArray();
        byte[] res3_bytes = res3.toByteArray();
        // both as key_length bytes: a sign byte is discarded, a shorter value gets leading zeros.
        byte[] public_key = new byte[key_length];
        byte[] shared_secret = new byte[key_length];
        // With n = 128, a 129-byte toByteArray result loses its leading sign byte. A 126-byte
        // result is placed at offset 2, after two zeros.
        int n2 = Math.min(key_length, res2_bytes.length);
        int n3 = Math.min(key_length, res3_bytes.length);
        System.arraycopy(res2_bytes, res2_bytes.length - n2, public_key, key_length - n2, n2);
        System.arraycopy(res3_bytes, res3_bytes.length - n3, shared_secret, key_length - n3, n3);

        {
            // the AES key is the md5 hash of the shared secret.
            md5 key1 = new md5();
            key1.update(shared_secret, 0, key_length);
            shared = key1.md5final();
        }
        // pakke1 now holds exactly n bytes, and pakke1_len tells do_mac_ard how many to send.
        for (i = 0; i < key_length; i++) {
            pakke1[i] = public_key[i];
        }
        pakke1_len = key_length;

        return total;
    }

    int do_ard_userpasswordpacket(byte[] verbuf, int maxlen, byte[] e_user, int cip_len, byte[] e_pw, int pass_len) {
        // Builds a 128-byte block with the user name from byte 0 and the password from byte 64,
        // zeros elsewhere. It is encrypted 16 bytes at a time with AES under shared and an
        // all-zero IV. verbuf must hold at least maxlen bytes, and maxlen must be at least 128.
        // Returns 128, or 0 if any block fails.
        int i;

        // up to 128 byte possible
        for (i = 0; i < maxlen; i++) {
            verbuf[i] = 0;
        }

        // fill the original string into it. No pad here.
        for (i = 0; i < cip_len; i++) {
            verbuf[i] = e_user[i];
        }
        // and the password at the second half.
        for (i = 0; i < pass_len; i++) {
            verbuf[i + 64] = e_pw[i];
        }
        int x;
        for (x = 0; x < 8; x++) {
            // encrypt x block.
            try {
                // blk holds the 16 input bytes followed by zeros. In CBC the first output block
                // depends only on the first input block and the IV, so the 16 bytes kept equal
                // that block encrypted alone. The zero tail and the padding only add output that
                // is discarded.
                byte[] blk = new byte[128];
                for (i = 0; i < 128; i++) {
                    blk[i] = 0;
                }

                for (i = 0; i < 16; i++) {
                    blk[i] = verbuf[16 * x + i];
                }

                aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec aesKey = new SecretKeySpec(shared, "AES");
                byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                IvParameterSpec spc = new IvParameterSpec(iv);
                aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, spc);
                byte[] stuff = aesCipher.doFinal(blk);
                for (i = 0; i < 16; i++) {
                    verbuf[16 * x + i] = stuff[i];
                }
            } // end try
            catch (Exception ae) {
                Log.e("crypto", "failed", ae);
                return 0;
            }
        }
        return 128;
    }

    public void do_ard_encrypt(byte[] msgbuf, int pos, int msgbyte_index) {
        // Encrypts msgbuf[pos..pos+msgbyte_index) in place with AES-CBC under shared and a zero
        // IV, keeping only the first msgbyte_index output bytes. PKCS5 padding always adds at
        // least one byte: 16 input bytes give 32 output bytes, of which 16 are kept. The bytes
        // before and after go to mother.savedata. On a cipher error the buffer is left unchanged
        // and only a log line is written.
        int i;
        byte[] buf9 = new byte[msgbyte_index];
        for (i = 0; i < msgbyte_index; i++) {
            buf9[i] = msgbuf[i + pos];
        }
        mother.savedata("before", buf9, 0, msgbyte_index);

        try {
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec aesKey = new SecretKeySpec(shared, "AES");
            byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            IvParameterSpec spc = new IvParameterSpec(iv);
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, spc);
            byte[] stuff = aesCipher.doFinal(buf9);
            for (i = 0; i < msgbyte_index; i++) {
                msgbuf[i + pos] = stuff[i];
            }
            mother.savedata("after", stuff, 0, msgbyte_index);
            return;
        } // end try
        catch (Exception ae) {
            Log.e("crypto", "failed", ae);
        }
        return;
    }

    int do_vencryptA(byte[] btemp, int pos) {
        // VeNCrypt version: the server sends major and minor bytes. Only minor 2 is accepted, and
        // the same two bytes are echoed back; anything else sets vnc_wrong_auth and fails.
        if (pos < 2) {
            return 0; // need more data
        }
        int minor_version = btemp[1];
        if (minor_version != 2) {
            vnc_wrong_auth = true;
            return -1;
        } else {
            new_send_to_net(btemp, 2);
            return 2;
        }
    }

    int do_vencryptB(byte[] btemp, int pos) {
        // Reads a status byte and a subtype count, then the 4-byte subtypes, so 3 subtypes need 2
        // + 12 = 14 bytes. A nonzero status or a list without 262 fails with vnc_wrong_auth.
        // Otherwise 262 is sent back as 4 big-endian bytes and the whole message is consumed.
        vencrypt_type = 0;
        if (pos < 2 || pos < 2 + 4 * btemp[1]) {
            return 0;
        } // need more data
        int status = btemp[0];
        if (status != 0) {
            vnc_wrong_auth = true;
            return -1;
        }
        int subtypes = btemp[1];
        int i, y;
        for (i = 0; i < subtypes; i++) {
            y = get32(btemp, i * 4 + 2);
            if (y == 262) {
                vencrypt_type = 262;
            }
        }
        if (vencrypt_type == 0) {
            vnc_wrong_auth = true;
            return -1;
        } else {
            byte[] subtype_buf = new byte[4];
            put32(subtype_buf, 0, vencrypt_type);
            new_send_to_net(subtype_buf, 4);
            return 2 + 4 * subtypes;
        }
    }

    int do_vencryptC(byte[] btemp, int pos) {
        // Reads the server's one-byte answer to the chosen subtype, where 1 means go ahead. The
        // connection is switched to TLS through mother.st, and only after that are the credentials
        // written.
        vencrypt_type = 0;
        if (pos < 1) {
            return 0; // need more data
        }
        int status = btemp[0];
        if (status != 1) {
            vnc_wrong_auth = true;
            return -1;
        }
        // switch the connection to TLS.
        MySessionActivity mother = this.mother;
        if (mother != null && mother.st != null) {
            if (mother.st.go_to_tls() == false) {
                // fail. something went wrong
                vnc_wrong_auth = true;
                return -1;
            }
        }
        int y;

        // Credentials come from the same sources as do_mac_ard: the session's macxuser, and
        // macxpassword with the global password as fallback.
        byte[] e_pw = new byte[0];
        int pass_len = 0;
        byte[] e_user = new byte[0];
        int cip_len = 0;
        if (myconfig.hostary[myconfig.param_my_session].macxuser != null && myconfig.hostary[myconfig.param_my_session].macxuser.length() > 0) {
            e_user = StrToByteArray(myconfig.hostary[myconfig.param_my_session].macxuser);
            cip_len = e_user.length;
        }
        if (myconfig.hostary[myconfig.param_my_session].macxpassword != null && myconfig.hostary[myconfig.param_my_session].macxpassword.length() > 0) {
            e_pw = StrToByteArray(myconfig.hostary[myconfig.param_my_session].macxpassword);
            pass_len = e_pw.length;
        } else if (myconfig.globalpassword != null && myconfig.globalpassword.length() > 0) {
            e_pw = StrToByteArray(myconfig.globalpassword);
            pass_len = e_pw.length;
        }
        // a single '#' means no password.
        if (pass_len == 1 && e_pw.length >= 1 && e_pw[0] == '#') {
            pass_len = 0;
        }

        // Credential message: a 4-byte user length, a 4-byte password length, then the user and
        // password bytes. e.g. user bob and password pw give 8 + 3 + 2 = 13 bytes, starting 0, 0,
        // 0, 3, 0, 0, 0, 2.
        int tot_len = 8 + cip_len + pass_len;
        byte[] send_buf = new byte[tot_len];
        put32(send_buf, 0, cip_len);
        put32(send_buf, 4, pass_len);

        for (y = 0; y < cip_len; y++) {
            send_buf[y + 8] = e_user[y];
        }
        for (y = 0; y < pass_len; y++) {
            send_buf[y + 8 + cip_len] = e_pw[y];
        }
        new_send_to_net(send_buf, 0, tot_len);
        // Only the one status byte is consumed.
        return 1;
    }

    /**
     * Called for the server Bell message; its body is empty, so a Bell has no effect.
     */
    public void beep_error() {
    }

}
