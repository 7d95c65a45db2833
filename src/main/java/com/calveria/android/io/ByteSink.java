package com.calveria.android.io;

/**
 * Where ChunkStore.copyTo puts the bytes it copies.
 */
public interface ByteSink {
}
