/*
 * Holds one mapped range: its offset, length, flags, native address and the ByteBuffer view over
 * it, all set once in the constructor and read through final getters.
 */
package com.calveria.android.mapping;

import java.nio.ByteBuffer;

public class MappedRegion {
    private final long offset;
    private final long length;
    private final int flags;
    private final ByteBuffer buffer;
    private final long address;

    /**
     * Stores the values as given, with no checks, so the offset, length and address must already
     * match the buffer.
     */
    public MappedRegion(long offset, long length, int flags, long address, ByteBuffer buffer) {
        this.offset = offset;
        this.length = length;
        this.flags = flags;
        this.address = address;
        this.buffer = buffer;
    }

    public final long getOffset() {
        return offset;
    }

    public final long getLength() {
        return length;
    }

    public final int getFlags() {
        return flags;
    }

    public final long getAddress() {
        return address;
    }

    public final ByteBuffer getBuffer() {
        return buffer;
    }
}
