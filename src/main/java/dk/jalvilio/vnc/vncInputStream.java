package dk.jalvilio.vnc;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The input of the session's one zlib stream: each rectangle hands over its compressed bytes,
 * the first len bytes of the buffer, with new_buffer.
 */
class vncInputStream extends InputStream
{
    private ByteBuffer buffer;
    private int pos;
    private int len;

    void new_buffer(ByteBuffer buffer, int len)
    {
        this.buffer = buffer;
        this.pos = 0;
        this.len = len;
    }

    @Override
    public int read()
    {
        if (pos >= len) return -1;
        // & 0xff keeps a byte of 0xff as 255, so it is not read as -1, the end of the stream.
        return buffer.get(pos++) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int n)
    {
        // Past the rectangle's len bytes every read gives -1 until new_buffer hands over the next
        // rectangle. The absolute get leaves the buffer's own position alone.
        if (pos >= len) return -1;
        n = Math.min(n, len - pos);
        for (int i = 0; i < n; i++)
            b[off + i] = buffer.get(pos++);
        return n;
    }

    @Override
    public int available()
    {
        return len - pos;
    }
}
