/*
 * Drives VideoActivity under Robolectric against the stub server that WithStubServer starts before
 * each test. The open method builds the activity from a video the server returns, and then each
 * test reads the fragment's views and fields. The first test covers the details, paging through
 * the video's group as the grid's selection nears its end, switching episodes and the intent that
 * starts the player. The second covers a video with no group and a reply whose code is not 0.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.Tools;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import stubhost.Host;
import stubserver.StubServer;

/** The details screen. */
public class VideoTest extends WithStubServer {

    /**
     * Turns the server's JSON for the first video whose name holds name into the extras
     * VideoActivity reads, and returns the activity once setup has taken it through create, start
     * and resume.
     */
    VideoActivity open(String name) throws Exception {
        JSONObject json = server.video(name);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtras(new Video(json).getBundle());
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheVideoAndPagesItsGroupAndSwitchesAndPlays() throws Exception {
        VideoActivity activity = open("星际旅行 第1集");
        VideoFragment fragment = activity.videoFragment;
        assertEquals("星际旅行 第1集", fragment.titleView.getText().toString());
        assertEquals("一艘飞船穿越星海的故事。", fragment.desView.getText().toString());
        // Runs the main looper for up to five seconds until the first 20 videos of the group are
        // listed; the assertion fails if they never come.
        assertTrue(Host.runUntil(() -> fragment.gVideos.size() == 20, 5000));

        // Two selections near the end before the reply ask for page 1 once.
        fragment.gridView.setSelectedPosition(18);
        // With a condition that never holds, runUntil only lets 20 ms of main-thread and real time
        // pass, then returns false.
        Host.runUntil(() -> false, 20);
        fragment.gridView.setSelectedPosition(19);
        Host.runUntil(() -> false, 1500);
        // 26 is the 20 already listed plus what page 1 holds for this group.
        assertEquals(26, fragment.gVideos.size());
        assertEquals(1, fragment.page);

        // A click before the next layout, when the card's position is unknown, changes nothing.
        fragment.gridView.getAdapter().notifyDataSetChanged();
        fragment.gridView.getChildAt(0).performClick();
        assertEquals("星际旅行 第1集", fragment.titleView.getText().toString());

        // The argument is an index into gVideos, so 4 is episode 5; switching leaves the 26 listed
        // videos in place.
        fragment.onCheckedVideo(4);
        assertEquals("星际旅行 第5集", fragment.titleView.getText().toString());
        assertEquals(26, fragment.gVideos.size());
        fragment.playButton.performClick();
        // The started intent is only recorded by the shadow, and its extras must rebuild into
        // episode 5, not the video the activity opened with.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("星际旅行 第5集", new Video(intent.getExtras()).name);
    }

    @Test
    public void noGroupAsksNothingAndAnErrorCodeChangesNothing() throws Exception {
        VideoFragment single = open("山居笔记 第1集").videoFragment;
        // One second of main-thread time passes, giving any group request time to show up in gName
        // or gVideos.
        Host.runUntil(() -> false, 1000);
        assertEquals(null, single.gName);
        assertEquals(0, single.gVideos.size());

        VideoFragment fragment = open("深海探秘 第2集").videoFragment;
        assertTrue(Host.runUntil(() -> fragment.gVideos.size() == 13, 5000));
        // A one-off server on a system-chosen port, read back through getAddress, that answers
        // every path with HTTP 200 but code 1.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] reply = "{\"code\":1,\"result\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        failing.start();
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                .putString(Tools.SERVER_KEY, "http://127.0.0.1:" + failing.getAddress().getPort()).commit();
        // The server setting now points at the failing server, so asking for page 0 again must
        // leave 13 videos and page 0 as they were, with hasMore false.
        fragment.requestSetVideos(0, true);
        Host.runUntil(() -> false, 1000);
        // stop(0) closes the failing server at once, before the checks, so it does not outlive the
        // test.
        failing.stop(0);
        assertEquals(13, fragment.gVideos.size());
        assertEquals(0, fragment.page);
        assertEquals(false, fragment.hasMore);
    }
}
