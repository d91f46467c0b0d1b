/*
 * Plays a stub-server video in PlayerActivity through the block service and checks pausing,
 * seeking and which danmu are drawn at each position. It then tests BlockDataSource on its own:
 * reads across a block boundary, the end of input, and a completion report that arrives before the
 * reader waits. start launches everything and waits for the player and the danmu layer. key feeds
 * presses straight to onKeyDown, and frame draws one frame and reads the private list of displayed
 * items by reflection. Time moves only by idling the main looper, which is why the positions below
 * can be asserted exactly.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import cn.jalvivo.l2etv.datas.Danmu;
import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.source.BlockDataSource;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubhost.Host;
import stubserver.StubServer;

/** Playback through the block service, with danmu over it. */
public class PlayerTest extends WithStubServer {
    Video video;
    ActivityController<PlayerActivity> controller;
    PlayerActivity activity;

    @Before
    public void start() throws Exception {
        Host.startResourcesService();
        // The stub server supplies the video JSON, and its bundle becomes the intent extras, the
        // same form MainActivity sends when a card is clicked in SearchTest.
        video = new Video(server.video("星际旅行 第1集"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtras(video.getBundle());
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
        // setup returns before the player and the danmu layer are ready, so the test waits up to
        // 10 s for both.
        assertTrue(Host.runUntil(() -> activity.player != null && activity.danmuLayer.isReady(), 10000));
    }

    void key(int code) {
        // Calls the handler directly instead of dispatching through the window, so focus plays no
        // part.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    /** Draws one frame of the danmu layer and returns the texts on screen. */
    List<String> frame() {
        activity.danmuLayer.draw(new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)));
        List<String> texts = new ArrayList<>();
        // Each display item's private data field holds the Danmu it shows.
        for (Object item : (List<?>) ReflectionHelpers.getField(activity.danmuLayer, "displayItems")) {
            texts.add(((Danmu) ReflectionHelpers.getField(item, "data")).text);
        }
        return texts;
    }

    @Test
    public void playsTheBlocksAndShowsDanmuAtTheirTimes() throws Exception {
        // allDanmus is private and read by reflection; it must come sorted by time.
        List<Danmu> all = ReflectionHelpers.getField(activity.danmuLayer, "allDanmus");
        double[] times = all.stream().mapToDouble(d -> d.time).toArray();
        assertArrayEquals(new double[]{1.0, 2.5, 3.0, 4.0, 6.0}, times, 0);
        // Waits up to 20 s until both blocks of the g2 video, 2 × BLOCK_SIZE bytes, are loaded.
        assertTrue(Host.runUntil(() -> activity.player.getBytesLoaded() == 2 * StubServer.BLOCK_SIZE, 20000));

        // Center toggles playback; here it pauses.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(activity.player.getPlayWhenReady());
        // Left seeks back, and from near the start it lands at 0.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, activity.player.getCurrentPosition());
        // A first frame at 0 while paused. Two idle seconds later the position has not moved, and
        // the comment at 1.0 s is still not shown.
        frame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, activity.player.getCurrentPosition());
        assertEquals(Arrays.asList(), frame());

        // Enter resumes. 1.5 s of idling moves the player to exactly 1500 ms, past the comment at
        // 1.0 s but before the one at 2.5 s, so only that one shows.
        key(KeyEvent.KEYCODE_ENTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, activity.player.getCurrentPosition());
        assertEquals(Arrays.asList("开始了"), frame());

        // Past the last comment nothing old pours out.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right jumps 1500 + 10000 = 11500 ms, beyond the last comment at 6.0 s.
        assertEquals(11500, activity.player.getCurrentPosition());
        assertEquals(Arrays.asList(), frame());
        // Left steps back, and the 1.0 s comment shows again.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Arrays.asList("开始了"), frame());

        // Tearing the activity down must set the layer's private stoped flag.
        controller.pause().stop().destroy();
        assertTrue((boolean) ReflectionHelpers.getField(activity.danmuLayer, "stoped"));
    }

    @Test
    public void blockDataSourceReadsAcrossABlockBoundary() throws Exception {
        DataSource source = new BlockDataSource.Factory(activity, activity).createDataSource();
        byte[] read = new byte[100];
        int[] counts = new int[3];
        long[] lengths = new long[1];
        // open and read can block until a block arrives, so they run on their own thread while the
        // test thread keeps the host running.
        Thread reader = new Thread(() -> {
            try {
                // Starting 60 bytes before the end of block 0, open returns what is left of the
                // two-block video: 2 × BLOCK_SIZE − (BLOCK_SIZE − 60) = BLOCK_SIZE + 60.
                lengths[0] = source.open(new DataSpec(Uri.parse("hash://" + video.hash), StubServer.BLOCK_SIZE - 60));
                // A read stops at the block boundary. It returns 60 although 100 were asked for,
                // and the next read fills the other 40 from block 1.
                counts[0] = source.read(read, 0, 100);
                counts[1] = source.read(read, counts[0], 100 - counts[0]);
                // Past the last block the input ends.
                source.open(new DataSpec(Uri.parse("hash://" + video.hash), 2 * StubServer.BLOCK_SIZE));
                counts[2] = source.read(read, 0, 100);
                source.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.start();
        // Allows up to 10 s for the reader to finish; a hang leaves it alive and fails here.
        assertTrue(Host.runUntil(() -> !reader.isAlive(), 10000));
        assertEquals(StubServer.BLOCK_SIZE + 60, lengths[0]);
        assertEquals(60, counts[0]);
        assertEquals(40, counts[1]);
        assertEquals(-1, counts[2]);
        // 2048 blocks make 2 GiB.
        assertEquals(2048L * StubServer.BLOCK_SIZE, source.open(new DataSpec(Uri.parse("hash://" + video.hash.substring(0, 33) + "2048"), 0)));
        byte[] expected = new byte[100];
        // Each server block starts with 16 bytes that are not part of the stream. So block 0
        // contributes from offset 16 + BLOCK_SIZE − 60, and block 1 from offset 16.
        System.arraycopy(server.block(video.hash, 0), 16 + StubServer.BLOCK_SIZE - 60, expected, 0, 60);
        System.arraycopy(server.block(video.hash, 1), 16, expected, 60, 40);
        assertArrayEquals(expected, read);
    }

    @Test
    public void aBlockReportedBeforeTheReaderWaitsIsStillRead() throws Exception {
        // Counted down once the completion has been passed on to the source.
        CountDownLatch told = new CountDownLatch(1);
        // The service holds the block and reports it at once.
        BlockDataSource source = new BlockDataSource(new BlockDataSource.SourceService() {
            @Override
            public void request(String hash, int idx, BlockDataSource.OnComplete onComplete) {
                // Delegates to the activity's own request and wraps its report.
                activity.request(hash, idx, (h, i) -> {
                    onComplete.onComplete(h, i);
                    told.countDown();
                });
            }

            @Override
            public void cancel(BlockDataSource.OnComplete onComplete) {
            }
        });
        // The handler runs the posted request at once and returns only after the report, so the
        // reader reaches its wait late.
        ReflectionHelpers.setField(source, "handler", new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                // The posted Runnable runs here on the reader thread. Returning true tells the
                // source the post succeeded, and an interrupted wait reports failure instead.
                message.getCallback().run();
                try {
                    told.await();
                } catch (InterruptedException e) {
                    return false;
                }
                return true;
            }
        });
        int[] count = new int[1];
        Thread reader = new Thread(() -> {
            try {
                source.open(new DataSpec(Uri.parse("hash://" + video.hash), 0));
                count[0] = source.read(new byte[100], 0, 100);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread, so a reader stuck waiting for a report it missed cannot keep the JVM
        // alive.
        reader.setDaemon(true);
        reader.start();
        assertTrue(Host.runUntil(() -> !reader.isAlive(), 10000));
        // All 100 bytes arrive only if the early report was not lost.
        assertEquals(100, count[0]);
    }
}
