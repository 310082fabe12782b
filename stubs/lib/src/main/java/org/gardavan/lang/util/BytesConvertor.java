// Stand-in for the maker's lang library: big-endian numbers in byte arrays.
package org.gardavan.lang.util;

import java.nio.ByteBuffer;

public abstract class BytesConvertor {
    public static int double2Bytes(double value, byte[] data, int offset) {
        ByteBuffer.wrap(data).putDouble(offset, value);
        return 8;
    }

    public static int long2Bytes(long value, byte[] data, int offset) {
        ByteBuffer.wrap(data).putLong(offset, value);
        return 8;
    }

    public static double bytes2Double(byte[] data, int offset) {
        return ByteBuffer.wrap(data).getDouble(offset);
    }

    public static long bytes2Long(byte[] data, int offset) {
        return ByteBuffer.wrap(data).getLong(offset);
    }
}
