/*
 * Wraps a JDK MD5 MessageDigest: bytes go in through update, and md5final returns the 16-byte
 * hash.
 */
package dk.jalvilio.vnc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 for the macOS ARD key, from the JDK.
 */
class md5
{
    private final MessageDigest digest;

    md5()
    {
        try
        {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    void update(byte[] data, int off, int len)
    {
        digest.update(data, off, len);
    }

    byte[] md5final()
    {
        // digest() also resets the state, so the same object can start a new hash afterwards.
        return digest.digest();
    }
}
