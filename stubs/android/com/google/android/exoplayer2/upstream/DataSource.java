/*
 * Stand-in for the ExoPlayer library, which no registry here serves: the DataSource interface with
 * the members that BlockDataSource implements.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the data at dataSpec and returns its length.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * Reads at most len bytes into buffer at offset; returns the count, 0 when none are ready yet,
     * or -1 at the end.
     */
    int read(byte[] buffer, int offset, int len) throws IOException;

    Uri getUri();

    void close() throws IOException;
}
