/*
 * start connects once and stop tears everything down; while started, a drop of the current socket
 * schedules a new connection after 20 s. Each relayed request is queued on one sender thread, so
 * answers go out one at a time in arrival order. Every piece passes through the shared limiter,
 * whose per-second speed reports run on the tools handler. The block path is rebuilt from
 * blocksFolder, the hash and MC.encrypt, the same layout BlocksManager writes.
 */
package cn.jalvivo.peer;

import android.util.Log;

import cn.jalvivo.l2etv.source.BlocksManager;
import cn.jalvivo.l2etv.source.MC;

import com.codebutler.android_websockets.WebSocketClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares the cache with other peers. Connected to the server's peer relay as this device's peer
 * id, it answers each relayed request {"r": request id, "h": hash, "i": block index} with binary
 * frames of the request id and a piece of the block file, paced by the BandwidthLimiter, and ends
 * with a frame of the request id alone. A disabled manager or a block not in the cache sends only
 * that end.
 */
public class PeerController {
    /**
     * At most this many block bytes go in a frame; a 40960-byte block read in full pieces goes out
     * as 16384, 16384 and 8192, then the end frame.
     */
    static final int PIECE = 16 * 1024;
    final BlocksManager blocksManager;
    final BandwidthLimiter bandwidthLimiter;
    /**
     * A single thread, so a slow, paced answer holds back the ones queued behind it.
     */
    final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * The current socket; a disconnect from any older client is told apart by comparing against
     * it.
     */
    WebSocketClient client;
    boolean started = false;

    Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    public PeerController(BlocksManager blocksManager) {
        this.blocksManager = blocksManager;
        bandwidthLimiter = new BandwidthLimiter(blocksManager.getTools().getHandler());
    }

    public BandwidthLimiter getBandwidthLimiter() {
        return bandwidthLimiter;
    }

    /**
     * A second start while started does nothing, so every caller of start gets at most one
     * connection and one run of speed reports.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        bandwidthLimiter.start();
        connect();
    }

    public synchronized void stop() {
        started = false;
        bandwidthLimiter.stop();
        // Drops a pending retry so a stopped controller does not reconnect; connect also returns
        // early once started is false.
        blocksManager.getTools().getHandler().removeCallbacks(reconnect);
        if (client != null) client.disconnect();
        client = null;
    }

    synchronized void connect() {
        if (!started) return;
        // Only the leading "http" is replaced, so http becomes ws and https becomes wss.
        String url = blocksManager.getTools().getServer().replaceFirst("^http", "ws")
                + "/peer_ws?id=" + blocksManager.getPeerId();
        // The one-slot array lets the listener refer to its own client, which the anonymous class
        // cannot name while it is being built.
        final WebSocketClient[] self = new WebSocketClient[1];
        self[0] = client = new WebSocketClient(URI.create(url), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
            }

            @Override
            public void onMessage(String message) {
                try {
                    JSONObject request = new JSONObject(message);
                    // A missing or mistyped field throws JSONException, and the request is only
                    // logged and never answered.
                    answer(self[0], request.getInt("r"), request.getString("h"), request.getInt("i"));
                } catch (JSONException e) {
                    Log.i("PeerController", "bad request: " + message);
                }
            }

            @Override
            public void onMessage(byte[] data) {
            }

            @Override
            public void onDisconnect(int code, String reason) {
                synchronized (PeerController.this) {
                    // Retries after 20 s while sharing, as the danmu connection does.
                    if (started && client == self[0]) {
                        // reconnect calls connect, which does nothing if stop ran in the meantime.
                        blocksManager.getTools().getHandler().postDelayed(reconnect, 20000);
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                Log.i("PeerController", error.toString());
            }
        }, null);
        client.connect();
    }

    void answer(final WebSocketClient to, final int requestId, final String hash, final int idx) {
        sender.execute(() -> {
            File file = new File(BlocksManager.blocksFolder, hash + "/" + MC.encrypt(hash, idx));
            try {
                // Disabled is read once per answer, so a change takes effect from the next request
                // and not partway through a file.
                if (!blocksManager.isDisabled() && file.exists()) {
                    try (FileInputStream in = new FileInputStream(file)) {
                        byte[] piece = new byte[PIECE];
                        for (int n; (n = in.read(piece)) > 0; ) {
                            // Blocks this sender thread until the limiter lets n bytes pass; with
                            // no limit set it returns at once.
                            bandwidthLimiter.acquire(n);
                            to.send(frame(requestId, piece, n));
                        }
                    }
                }
                // The end frame goes out whether or not data was sent, so the asker learns the
                // request is over unless sending itself fails.
                to.send(frame(requestId, null, 0));
            } catch (IOException | InterruptedException | RuntimeException e) {
                // A read or send failure or an interrupt ends this answer without an end frame,
                // and the next queued answer still runs.
                Log.i("PeerController", "answer stopped: " + e);
            }
        });
    }

    static byte[] frame(int requestId, byte[] piece, int len) {
        // A 4-byte big-endian request id, then len bytes: request 7 with 3 bytes gives 7 bytes, 00
        // 00 00 07 and the data; the end frame is just the 4 id bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + len).putInt(requestId);
        if (len > 0) buffer.put(piece, 0, len);
        return buffer.array();
    }
}
