package dk.jalvilio.vnc;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES of 8-byte blocks as VNC authentication uses it: VNC takes each key byte with its bits
 * mirrored, so the password bytes are mirrored here before the JDK's DES gets them.
 */
class des3
{
    private final Cipher cipher;

    des3(byte[] key8)
    {
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++)
            key[i] = (byte) (Integer.reverse(key8[i] & 0xff) >>> 24);
        try
        {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    void encrypt_8_bytes(byte[] in, int inOff, byte[] out, int outOff)
    {
        try
        {
            // Exactly one 8-byte block from inOff; ECB with no padding gives 8 bytes at outOff,
            // and the cipher stays ready for the next block.
            cipher.doFinal(in, inOff, 8, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
