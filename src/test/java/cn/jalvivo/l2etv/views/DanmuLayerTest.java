/*
 * Tests DanmuLayer on a plain activity whose only content is the layer, with the play clock in
 * milliseconds read from the clock field that each test sets before drawing. Comments for one
 * video's hash come from the stub server's danmu websocket. The tests check how a second batch is
 * merged after the connection drops, how a banned comment is skipped, and how the limit setting
 * caps a batch and where a bottom comment is placed.
 */
package cn.jalvivo.l2etv.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.jalvivo.l2etv.WithStubServer;
import cn.jalvivo.l2etv.datas.Danmu;
import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import stubhost.Host;
import stubserver.StubServer;

/** The danmu layer's batches, limit and placement. */
public class DanmuLayerTest extends WithStubServer {
    Activity activity;
    DanmuLayer layer;
    String hash;
    long clock = 0;

    @Before
    public void start() throws Exception {
        hash = new Video(server.video("星际旅行 第2集")).hash;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        layer = new DanmuLayer(activity);
        activity.setContentView(layer);
        // The layer reads its time through this lambda, so assigning clock moves playback without
        // a player.
        layer.setDataSource(() -> clock);
        // Placement needs a laid-out layer, so the main looper is run until layout gives it a
        // height.
        assertTrue(Host.runUntil(() -> layer.getHeight() > 0, 2000));
    }

    /**
     * JUnit runs this before WithStubServer's stopServer, so the layer stops while the server is
     * still up.
     */
    @After
    public void stop() {
        layer.stop();
    }

    void startLayer() throws Exception {
        layer.start(hash, new Tools(activity));
        assertTrue(Host.runUntil(layer::isReady, 5000));
    }

    /**
     * Play times in seconds of the loaded comments, in list order, compared with a tolerance of 0.
     */
    double[] times() {
        return layer.allDanmus.stream().mapToDouble(d -> d.time).toArray();
    }

    @Test
    public void aSecondBatchAfterAReconnectMergesByTimeAndKeepsTheOffset() throws Exception {
        startLayer();
        clock = 3500;
        layer.draw(new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)));
        // At 3500 ms, the first batch's 1.0, 2.5 and 3.0 are due and 4.0 and 6.0 are not, so the
        // draw moves the offset to 3.
        assertEquals(3, layer.danmuOffset);

        int port = server.getListeningPort();
        server.stop();
        assertTrue(Host.runUntil(() -> layer.client == null, 5000));
        // Once the layer has dropped its client, a fresh server on the same port reloads the data
        // files, so only the four comments added below are new.
        server = StubServer.open(port);
        server.addDanmu(hash, 2.0, "新的");
        // Not yet due, and it lands at the offset: it is still to be shown.
        server.addDanmu(hash, 3.75, "马上的");
        server.addDanmu(hash, 5.0, "后来的");
        server.addDanmu(hash, 7.0, "最后的");
        // The test expects no second batch after 19 s of looper time and a short real wait, and
        // expects it within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        Thread.sleep(300);
        assertEquals(5, layer.allDanmus.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.runUntil(() -> layer.allDanmus.size() == 9, 5000));
        // Merged by time, 2.0 lands before the old offset and moves it from 3 to 4. The 3.75
        // comment sits at index 4 and is left to be drawn.
        assertArrayEquals(new double[]{1.0, 2.0, 2.5, 3.0, 3.75, 4.0, 5.0, 6.0, 7.0}, times(), 0);
        assertEquals(4, layer.danmuOffset);
    }

    @Test
    public void aBannedCommentIsPassedOverAndTheNextIsShown() {
        Danmu banned = new Danmu();
        banned.time = 1;
        banned.text = "禁";
        banned.cloud_ban = true;
        Danmu next = new Danmu();
        next.time = 2;
        next.text = "下一条";
        // Added straight to the list, with no server batch: one banned comment at 1 s and one
        // ordinary comment at 2 s.
        layer.allDanmus.add(banned);
        layer.allDanmus.add(next);
        clock = 2500;
        layer.draw(new Canvas(Bitmap.createBitmap(800, 450, Bitmap.Config.ARGB_8888)));
        // At 2500 ms both are passed, so the offset is 2, but only the second became a display
        // item.
        assertEquals(2, layer.danmuOffset);
        assertEquals(1, layer.displayItems.size());
    }

    @Test
    public void theLimitCapsTheBatchAndABottomCommentStaysInView() throws Exception {
        // The limit is stored as a string; with it set to 2 before start, only the first two
        // comments, 1.0 and 2.5, are loaded.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("max_danmu_limit", "2").commit();
        startLayer();
        assertArrayEquals(new double[]{1.0, 2.5}, times(), 0);

        Danmu bottom = new Danmu();
        bottom.type = 3;
        bottom.text = "底部";
        // The type 3 comment goes in outside any batch; its line must be 0, and y plus LINE_HEIGHT
        // must fit within the layer's height.
        layer.addTemporary(bottom);
        Object item = layer.displayItems.get(0);
        float y = ReflectionHelpers.getField(item, "y");
        assertEquals(0, (int) ReflectionHelpers.getField(item, "line"));
        assertTrue(y + " in " + layer.getHeight(), y >= 0 && y + layer.LINE_HEIGHT <= layer.getHeight());
    }
}
