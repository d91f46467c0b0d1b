package cn.jalvivo.l2etv.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads the big-endian binary data of the server's websocket frames.
 */
public class BufferReader {
    ByteBuffer buffer;

    public BufferReader(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    /**
     * Past the end of the data this returns -1, which ends a flag-driven list such as Danmu.read.
     */
    public byte readByte() {
        return buffer.hasRemaining() ? buffer.get() : -1;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public float readFloat() {
        return buffer.getFloat();
    }

    /**
     * len bytes of UTF-8.
     */
    public String readString(int len) {
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
