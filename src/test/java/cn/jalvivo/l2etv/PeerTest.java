/*
 * Runs the block service against the stub server. It checks that a block the service has cached is
 * served, paced by the speed-limit setting, to a peer request relayed through the server, and that
 * nothing is sent off wifi while wifi-only sharing holds. startWithBlock fills the cache and waits
 * until the server knows the service's peer id. relay then drives the request over HTTP, and
 * notification reads the status text the service posts under id 153. The last test drives
 * BandwidthLimiter alone on the main looper.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.jalvivo.l2etv.source.BlocksManager;
import cn.jalvivo.l2etv.source.MC;
import cn.jalvivo.peer.BandwidthLimiter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubhost.Host;
import stubserver.StubServer;

/** Sharing blocks with peers at the speed limit. */
public class PeerTest extends WithStubServer {
    /**
     * Ends in g1. The 2048 check in PlayerTest shows that the number after g sets the block count,
     * so this video has only block 0.
     */
    static final String HASH = "3123456789abcdef0123456789abcdefg1";
    Context app = RuntimeEnvironment.getApplication();

    void wifi(boolean on) {
        // Swaps in a connected shadow network of type wifi or mobile; the tests below show the
        // service's sharing follows this setting.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Asks the stub server to relay a request for block 0 to the peer; the status, then the bytes. */
    Object[] relay(String peerId) throws Exception {
        // Only block index 0 is ever asked for, and the peer id picks which registered peer the
        // stub server forwards to.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/peer?id=" + peerId + "&h=" + HASH + "&i=0").openConnection();
        int code = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A non-200 reply, such as the 404 when sharing is paused, leaves the byte array empty, so
        // callers check the code first.
        if (code == 200) {
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[65536];
                // Copies 64 KiB chunks until the stream reports its end.
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
        }
        return new Object[]{code, bytes.toByteArray()};
    }

    ResourcesService startWithBlock() throws Exception {
        // Starts the service and binds to it in-process.
        ResourcesService service = Host.startResourcesService();
        IResourcesService binder = IResourcesService.Stub.asInterface(service.onBind(new Intent()));
        binder.enter(HASH);
        // waitFor makes the service fetch block 0 from the stub server. The default callback
        // ignores the report, so the test polls for the file on disk instead, for up to 10 s.
        binder.waitFor(HASH, 0, new IResourcesCallback.Default());
        File block = new File(BlocksManager.blocksFolder, HASH + "/" + MC.encrypt(HASH, 0));
        assertTrue(Host.runUntil(block::exists, 10000));
        // The relay can only succeed once the server has registered this peer id, which may come
        // after the download.
        assertTrue(Host.runUntil(() -> server.hasPeer(service.blocksManager.getPeerId()), 5000));
        return service;
    }

    String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification posted under id 153.
        Notification notification = shadowOf(manager).getNotification(153);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aRelayedRequestGetsTheCachedBlockAtTheSpeedLimit() throws Exception {
        wifi(true);
        // The value is text in KB per second, so 512 becomes 512 × 1024 = 524288 bytes per second,
        // the divisor used below. commit writes it before the service starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("speed_limit", "512").commit();
        ResourcesService service = startWithBlock();
        String id = service.blocksManager.getPeerId();
        File block = new File(BlocksManager.blocksFolder, HASH + "/" + MC.encrypt(HASH, 0));
        long start = System.nanoTime();
        Object[] reply = relay(id);
        long millis = (System.nanoTime() - start) / 1000000;
        assertEquals(200, reply[0]);
        assertArrayEquals(Files.readAllBytes(block.toPath()), (byte[]) reply[1]);
        // This is a lower bound only. With BLOCK_SIZE at 1 MiB (2048 blocks make 2 GiB in
        // PlayerTest) and 16 leading bytes per stored block, the file is 1048592 bytes; at 524288
        // bytes per second that takes 2000 ms, less 50 ms of slack.
        assertTrue(millis + " ms", millis >= block.length() * 1000 / (512 * 1024) - 50);
        // Idling a second lets the per-second report update the notification: 1048592 / 1024 =
        // 1024.0156, shown as 1024.02 KB.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("运行中: ↑ 1024.02 KB", notification());
    }

    @Test
    public void offWifiInWifiOnlyModeNothingIsSentAndTheNotificationPauses() throws Exception {
        // No wifi-only setting is written, so its default applies, and SettingsTest shows that
        // default is on.
        wifi(false);
        ResourcesService service = startWithBlock();
        Object[] reply = relay(service.blocksManager.getPeerId());
        // The request is not served, and the relay answers 404 with no block bytes.
        assertEquals(404, reply[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a second the status text switches to the paused wording.
        assertEquals("暂停中", notification());
    }

    @Test
    public void theLimiterPacesToItsRateAndReportsEachSecond() throws Exception {
        List<Long> speeds = new ArrayList<>();
        // Reports go through a main-looper handler, so they arrive only when the looper is idled
        // below.
        BandwidthLimiter limiter = new BandwidthLimiter(new Handler(Looper.getMainLooper()));
        limiter.setOnBandwidthEvent(speeds::add);
        // 400000 bytes per second. The ten 40000-byte acquires below total exactly one second's
        // allowance, hence the 950 to 2000 ms window.
        limiter.setLimitSpeed(400000);
        limiter.start();
        long start = System.nanoTime();
        for (int i = 0; i < 10; i++) limiter.acquire(40000);
        long millis = (System.nanoTime() - start) / 1000000;
        assertTrue(millis + " ms", millis >= 950 && millis < 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of idling yield two reports: 400000 bytes for the busy second, then 0 for
        // the quiet one.
        assertEquals(List.of(400000L, 0L), speeds);
        limiter.stop();
    }
}
