/*
 * Stand-in for the ExoPlayer library, which no registry here serves: where a DataSource is to
 * read from.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public class DataSpec {
    public final Uri uri;
    public final long position;

    public DataSpec(Uri uri, long position) {
        this.uri = uri;
        this.position = position;
    }
}
