package dk.jalvilio.vnc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    @org.junit.Before
    public void fresh()
    {
        Peer.fresh();
    }

    @Test
    public void rawScreenAndTap() throws Exception
    {
        try (Peer peer = new Peer().host("secret"))
        {
            MySessionActivity session = Peer.session();
            peer.run(() -> {
                peer.hello(1);
                peer.read(1);
                peer.init(64, 48);
                byte[] pixels = new byte[4 * 4 * 2];
                for (int i = 0; i < 8; i++) { pixels[4 * i] = (byte) 0x30; pixels[4 * i + 1] = 0x20; pixels[4 * i + 2] = 0x10; }
                peer.rect(2, 3, 4, 2, 0, pixels);
                return null;
            });
            Peer.pump(() -> session.xvt.encoding_raw > 0);
            assertEquals(0xff102030 & 0xfff8fcf8, session.xvt.realbmp.getPixel(5, 4) & 0xfff8fcf8);
        }
    }
}
