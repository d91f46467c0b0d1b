/*
 * Stand-in for the ExoPlayer library, which no registry here serves: a player that pulls the
 * media's bytes through a DataSource on a loader thread and keeps a play clock. It decodes
 * nothing and shows no picture.
 */
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public class StandInPlayer {
    final DataSource.Factory factory;
    Thread loader;
    volatile boolean released = false;
    volatile long bytesLoaded = 0;
    boolean playWhenReady = false;
    long position = 0;
    long clockStart = SystemClock.uptimeMillis();

    public StandInPlayer(DataSource.Factory factory) {
        this.factory = factory;
    }

    /**
     * Starts loading uri from its beginning to its end.
     */
    public void prepare(final Uri uri) {
        loader = new Thread(() -> {
            DataSource source = factory.createDataSource();
            try {
                long length = source.open(new DataSpec(uri, 0));
                byte[] buffer = new byte[64 * 1024];
                while (!released && bytesLoaded < length) {
                    int n = source.read(buffer, 0, buffer.length);
                    if (n < 0) break;
                    if (n > 0) {
                        bytesLoaded += n;
                    } else if (!released) {
                        // Nothing could be read: wait a moment before asking again.
                        Thread.sleep(1000);
                    }
                }
                source.close();
            } catch (IOException | InterruptedException e) {
                Log.i("StandInPlayer", "loading stopped: " + e);
            }
        });
        loader.start();
    }

    public long getBytesLoaded() {
        return bytesLoaded;
    }

    /**
     * The play clock in milliseconds; it runs while playWhenReady is set.
     */
    public long getCurrentPosition() {
        return playWhenReady ? position + SystemClock.uptimeMillis() - clockStart : position;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        position = getCurrentPosition();
        clockStart = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
        clockStart = SystemClock.uptimeMillis();
    }

    public void release() {
        released = true;
        if (loader != null) loader.interrupt();
    }
}
