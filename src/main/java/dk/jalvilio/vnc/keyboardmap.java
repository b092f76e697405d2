package dk.jalvilio.vnc;

import java.text.Normalizer;

/**
 * macOS keyboard layouts for ARD key events. Each table is indexed by the character's Latin-1
 * code (the euro sign as 0x80) and holds up to two strokes, -1 for none. A stroke's low byte is
 * the macOS virtual key code; 0x100 means Option held and 0x200 Shift held. A second stroke
 * follows a dead key: the accent first, then the letter.
 */
final class keyboardmap
{
    /**
     * The physical keys, by virtual key code, in the order of the layout rows below: the ISO key
     * left of 1, the ANSI key left of 1 (beside left Shift on ISO), 1 to =, Q to ], the key by
     * Return, A to ', Z to /, and Space. In the rows a bullet marks no character or a dead key.
     */
    private static final int[] KEYS = {
            0x0A, 0x32,
            0x12, 0x13, 0x14, 0x15, 0x17, 0x16, 0x1A, 0x1C, 0x19, 0x1D, 0x1B, 0x18,
            0x0C, 0x0D, 0x0E, 0x0F, 0x11, 0x10, 0x20, 0x22, 0x1F, 0x23, 0x21, 0x1E,
            0x2A,
            0x00, 0x01, 0x02, 0x03, 0x05, 0x04, 0x26, 0x28, 0x25, 0x29, 0x27,
            0x06, 0x07, 0x08, 0x09, 0x0B, 0x2D, 0x2E, 0x2B, 0x2F, 0x2C,
            0x31};
    private static final int OPTION = 0x100;
    private static final int SHIFT = 0x200;
    /** The rows are plain, Shift, Option and Shift+Option. */
    private static final int[] MODIFIERS = {0, SHIFT, OPTION, SHIFT | OPTION};
    /** What each dead key puts on the next letter, and what it gives before a space. */
    private static final String MARKS = "\u0301\u0300\u0302\u0303\u0308";
    private static final String SPACING = "\u00b4`^~\u00a8";
    /**
     * Indexes into MARKS and SPACING; both strings must keep this order.
     */
    private static final int ACUTE = 0;
    private static final int GRAVE = 1;
    private static final int CIRCUMFLEX = 2;
    private static final int TILDE = 3;
    private static final int DIAERESIS = 4;

    /**
     * Every row has one character per entry of KEYS, 49 in all, in the same order. Each dead pair
     * gives an accent and the stroke of its dead key, e.g. 0x132 is Option with key 0x32.
     */
    static final int[][] my_scan_us = build(new String[] {
            "•`" + "1234567890-=" + "qwertyuiop[]" + "\\" + "asdfghjkl;'" + "zxcvbnm,./" + " ",
            "•~" + "!@#$%^&*()_+" + "QWERTYUIOP{}" + "|" + "ASDFGHJKL:\"" + "ZXCVBNM<>?" + " ",
            "••" + "¡™£¢∞§¶•ªº–≠" + "œ∑•®†¥••øπ“‘" + "«" + "åß∂ƒ©˙∆˚¬…æ" + "Ω≈ç√∫•µ≤≥÷" + "\u00a0",
            "••" + "⁄€‹›ﬁﬂ‡°·‚—±" + "Œ„´‰ˇÁ¨ˆØ∏”’" + "»" + "ÅÍÎÏ˝ÓÔ•ÒÚÆ" + "¸˛Ç◊ı˜Â¯˘¿" + " "},
            new int[][] {{GRAVE, 0x132}, {ACUTE, 0x10E}, {DIAERESIS, 0x120}, {CIRCUMFLEX, 0x122}, {TILDE, 0x12D}});

    static final int[][] my_scan_dk = build(new String[] {
            "$<" + "1234567890+•" + "qwertyuiopå•" + "'" + "asdfghjklæø" + "zxcvbnm,.-" + " ",
            "§>" + "!\"#€%&/()=?•" + "QWERTYUIOPÅ•" + "*" + "ASDFGHJKLÆØ" + "ZXCVBNM;:_" + " ",
            "••" + "•@••••|[]•••" + "••••••••••••" + "•" + "•••••••••••" + "••••••••••" + "\u00a0",
            "••" + "••••••\\{}•••" + "••••••••••••" + "•" + "•••••••••••" + "••••••••••" + " "},
            new int[][] {{ACUTE, 0x18}, {GRAVE, 0x218}, {DIAERESIS, 0x1E}, {CIRCUMFLEX, 0x21E}, {TILDE, 0x11E}});

    static final int[][] my_scan_french = build(new String[] {
            "@<" + "&é\"'(§è!çà)-" + "azertyuiop•$" + "•" + "qsdfghjklmù" + "wxcvbn,;:=" + " ",
            "#>" + "1234567890°_" + "AZERTYUIOP•*" + "£" + "QSDFGHJKLM%" + "WXCVBN?./+" + " ",
            "•≤" + "••••{•••••}•" + "æ•••••••œ••€" + "•" + "•••••••••••" + "•≈©•ß••…÷≠" + "\u00a0",
            "•≥" + "••••[•••••]•" + "••••••••••••" + "•" + "••••••••|••" + "••••••••\\•" + " "},
            new int[][] {{CIRCUMFLEX, 0x21}, {DIAERESIS, 0x221}, {GRAVE, 0x2A}, {TILDE, 0x12D}});

    static final int[][] my_scan_german = build(new String[] {
            "•<" + "1234567890ß•" + "qwertzuiopü+" + "#" + "asdfghjklöä" + "yxcvbnm,.-" + " ",
            "°>" + "!\"§$%&/()=?•" + "QWERTZUIOPÜ*" + "'" + "ASDFGHJKLÖÄ" + "YXCVBNM;:_" + " ",
            "„≤" + "¡“¶¢[]|{}≠¿•" + "«∑€®†Ω•⁄øπ•±" + "‘" + "å‚∂ƒ©ªº∆@œæ" + "¥≈ç√∫•µ∞…–" + "\u00a0",
            "••" + "¬”#£ﬁ•\\˜·¯˙˚" + "»„‰¸˝ˇÁÛØ∏°•" + "’" + "ÅÍ™ÏÌÓıˆﬂŒÆ" + "‡ÙÇ◊‹›˘˛÷—" + " "},
            new int[][] {{CIRCUMFLEX, 0x0A}, {ACUTE, 0x18}, {GRAVE, 0x218}, {TILDE, 0x12D}, {DIAERESIS, 0x120}});

    static final int[][] my_scan_spanish_iso = build(new String[] {
            "º<" + "1234567890'¡" + "qwertyuiop•+" + "ç" + "asdfghjklñ•" + "zxcvbnm,.-" + " ",
            "ª>" + "!\"·$%&/()=?¿" + "QWERTYUIOP•*" + "Ç" + "ASDFGHJKLÑ•" + "ZXCVBNM;:_" + " ",
            "\\≤" + "|@#¢•¬÷•••••" + "••••••••••[]" + "}" + "••••••••••{" + "••••••••••" + "\u00a0",
            "••" + "••••••••••••" + "••••••••••••" + "•" + "•••••••••••" + "••••••••••" + " "},
            new int[][] {{GRAVE, 0x21}, {CIRCUMFLEX, 0x221}, {ACUTE, 0x27}, {DIAERESIS, 0x227}, {TILDE, 0x129}});

    static final int[][] my_scan_canada_french = build(new String[] {
            "/ù" + "1234567890-=" + "qwertyuiop•ç" + "à" + "asdfghjkl;è" + "zxcvbnm,.é" + " ",
            "\\Ù" + "!@#$%?&*()_+" + "QWERTYUIOP•Ç" + "À" + "ASDFGHJKL:È" + "ZXCVBNM'\"É" + " ",
            "|•" + "••••••{}[]••" + "••••••••••••" + "•" + "•••••••••°•" + "«»•••••<>•" + "\u00a0",
            "••" + "••••••••••••" + "••••••••••••" + "•" + "•••••••••••" + "••••••••••" + " "},
            new int[][] {{CIRCUMFLEX, 0x21}, {DIAERESIS, 0x221}, {GRAVE, 0x121}, {TILDE, 0x11E}});

    private static int[][] build(String[] rows, int[][] dead)
    {
        // One entry per Latin-1 code, both strokes -1 until a way to type the character is found.
        int[][] map = new int[256][2];
        for (int[] strokes : map)
        {
            strokes[0] = -1;
            strokes[1] = -1;
        }
        for (int m = 0; m < rows.length; m++)
            for (int k = 0; k < KEYS.length; k++)
                put(map, rows[m].charAt(k), KEYS[k] | MODIFIERS[m], -1);
        for (int[] accent : dead)
        {
            // An accent alone is typed as its dead key followed by Space (0x31). It is set after
            // the rows, so a key that gives the accent directly wins.
            put(map, SPACING.charAt(accent[0]), accent[1], 0x31);
            for (char c = 'A'; c <= 'z'; c++)
            {
                // The range A to z also holds [ \ ] ^ _ and `, which are skipped.
                if (!Character.isLetter(c)) continue;
                // Letter plus combining mark, composed: e with acute gives é, which on the Danish
                // table is dead key 0x18, then the e key 0x0E. Letters with no single composed
                // form, or one above 255, are not added. Uppercase letters carry Shift in their
                // second stroke.
                String composed = Normalizer.normalize(c + MARKS.substring(accent[0], accent[0] + 1), Normalizer.Form.NFC);
                if (composed.length() == 1) put(map, composed.charAt(0), accent[1], map[c][0]);
            }
        }
        return map;
    }

    /** Keeps the first way found to type a character: plain before Shift before Option. */
    private static void put(int[][] map, char c, int first, int second)
    {
        // The euro sign takes slot 0x80; any other character above 255 has no slot.
        int i = c == '\u20ac' ? 0x80 : c;
        if (i < 256 && map[i][0] == -1)
        {
            map[i][0] = first;
            map[i][1] = second;
        }
    }
}
