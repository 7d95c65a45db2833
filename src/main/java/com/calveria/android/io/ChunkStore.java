/*
 * Random-access byte storage: it reads and writes ByteBuffer ranges at long offsets, copies ranges
 * into a ByteSink and exposes subranges as slices.
 */
package com.calveria.android.io;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface ChunkStore {

    long size();

    ByteBuffer read(long offset, int size) throws IOException;

    void write(long offset, int size, ByteBuffer byteBuffer) throws IOException;

    void copyTo(long offset, long size, ByteSink sink) throws IOException;

    ChunkStore slice(long offset, long size);
}
