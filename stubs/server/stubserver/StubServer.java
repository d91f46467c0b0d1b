/*
 * Stand-in for the app's server, for the tests and the start command. It computes its answers
 * from the data files in stubs/server/data: /keys, /videos, cover images, blocks, the danmu
 * websocket and the relay of block requests to connected peers. Handed on to NanoHTTPD.
 */
package stubserver;

import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class StubServer extends NanoWSD {
    public static final int BLOCK_SIZE = 1024 * 1024;
    /** How long a relayed request waits for the peer's answer. */
    public static final long RELAY_TIMEOUT_MS = 10000;

    final List<JSONObject> series = new ArrayList<>();
    final List<JSONObject> videos = new ArrayList<>();
    final JSONObject danmus;
    /** Hashes whose blocks are served with a wrong MD5, for tests of the check. */
    public final Set<String> corrupt = Collections.synchronizedSet(new HashSet<>());
    final Map<String, WebSocket> peers = new ConcurrentHashMap<>();
    final Map<Integer, Relay> relays = new ConcurrentHashMap<>();
    final AtomicInteger relayIds = new AtomicInteger();

    static class Relay {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final CountDownLatch done = new CountDownLatch(1);
    }

    /**
     * Starts a server on 127.0.0.1 at port, 0 for a free one.
     */
    public static StubServer open(int port) throws Exception {
        StubServer server = new StubServer(port);
        server.start(0, true);
        return server;
    }

    StubServer(int port) throws Exception {
        super("127.0.0.1", port);
        JSONArray list = new JSONArray(data("videos.json"));
        for (int s = 0; s < list.length(); s++) {
            JSONObject one = list.getJSONObject(s);
            series.add(one);
            String group = one.getString("group");
            for (int n = 1; n <= one.getInt("count"); n++) {
                String name = one.getString("series") + " 第" + n + "集";
                JSONObject video = new JSONObject();
                video.put("_id", md5(name).substring(0, 24));
                video.put("name", name);
                video.put("des", one.getString("des"));
                video.put("date", one.getString("date"));
                video.put("hash", md5(name) + "g" + one.getInt("blocks"));
                video.put("tags", one.getString("tags") + (group.isEmpty() ? "" : ",@" + group));
                video.put("series", one.getString("series"));
                video.put("pinyin", one.getString("pinyin"));
                videos.add(video);
            }
        }
        danmus = new JSONObject(data("danmus.json"));
    }

    static String data(String name) {
        InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name);
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The videos whose name holds k, or whose series' pinyin starts with it. */
    List<JSONObject> search(String k) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : videos) {
            if (video.getString("name").contains(k) || video.getString("pinyin").startsWith(k.toLowerCase(Locale.ROOT))) found.add(video);
        }
        return found;
    }

    /** The videos whose tags hold "@" + group. */
    List<JSONObject> group(String group) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject video : videos) {
            if (("," + video.getString("tags") + ",").contains(",@" + group + ",")) found.add(video);
        }
        return found;
    }

    /**
     * Block idx of hash as served: for version 'g', the MD5 of the content and then the content,
     * one block of bytes drawn from a generator seeded by hash and idx.
     */
    public byte[] block(String hash, int idx) {
        byte[] content = new byte[BLOCK_SIZE];
        new Random((hash + "/" + idx).hashCode()).nextBytes(content);
        if (hash.length() <= 32 || hash.charAt(32) != 'g') return content;
        byte[] md5 = digest(content);
        if (corrupt.contains(hash)) md5[0] ^= 1;
        return ByteBuffer.allocate(16 + content.length).put(md5).put(content).array();
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Map<String, String> q = session.getParms();
        String path = session.getUri();
        try {
            if (path.equals("/keys")) return ok(keys(q.get("k")));
            if (path.equals("/videos")) return ok(page(q, "http://" + session.getHeaders().get("host")));
            if (path.startsWith("/cover/")) return cover(path);
            if (path.equals("/block")) {
                byte[] bytes = block(q.get("h"), Integer.parseInt(q.get("i")));
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
            }
            if (path.equals("/peer")) return relay(q.get("id"), q.get("h"), Integer.parseInt(q.get("i")));
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    JSONArray keys(String k) throws Exception {
        JSONArray result = new JSONArray();
        if (k == null || k.isEmpty()) return result;
        for (JSONObject one : series) {
            if (one.getString("series").contains(k) || one.getString("pinyin").startsWith(k.toLowerCase(Locale.ROOT))) {
                JSONObject key = new JSONObject();
                key.put("_id", md5(one.getString("series")).substring(0, 24));
                key.put("value", one.getString("series"));
                key.put("pinyin", one.getString("pinyin"));
                result.put(key);
            }
        }
        return result;
    }

    JSONArray page(Map<String, String> q, String base) throws Exception {
        String k = q.get("k") == null ? "" : q.get("k");
        List<JSONObject> found = "n".equals(q.get("t")) ? group(k) : search(k);
        int count = Integer.parseInt(q.get("c"));
        int from = Integer.parseInt(q.get("p")) * count;
        JSONArray result = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + count); i++) {
            JSONObject video = new JSONObject(found.get(i).toString());
            video.put("cover", base + "/cover/" + video.getString("_id") + ".png");
            result.put(video);
        }
        return result;
    }

    Response ok(JSONArray result) throws Exception {
        JSONObject reply = new JSONObject();
        reply.put("code", 0);
        reply.put("result", result);
        return newFixedLengthResponse(Response.Status.OK, "application/json", reply.toString());
    }

    /** A small image in a colour of the video's own. */
    Response cover(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(path.hashCode() | 0x404040);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 36; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(out.toByteArray()), out.size());
    }

    /**
     * Asks the peer for block idx of hash and returns what it sends: 404 when it sends nothing or
     * is not connected, 503 when it does not finish in time.
     */
    Response relay(String peerId, String hash, int idx) throws Exception {
        WebSocket peer = peers.get(peerId);
        if (peer == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no such peer");
        int id = relayIds.incrementAndGet();
        Relay relay = new Relay();
        relays.put(id, relay);
        JSONObject request = new JSONObject();
        request.put("r", id);
        request.put("h", hash);
        request.put("i", idx);
        peer.send(request.toString());
        boolean done = relay.done.await(RELAY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        relays.remove(id);
        if (!done) return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, "text/plain", "peer timed out");
        byte[] bytes = relay.bytes.toByteArray();
        if (bytes.length == 0) return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "peer has no such block");
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
    }

    /** A video as /videos serves it: the first whose name holds name. */
    public JSONObject video(String name) throws Exception {
        JSONObject video = new JSONObject(search(name).get(0).toString());
        video.put("cover", url() + "/cover/" + video.getString("_id") + ".png");
        return video;
    }

    /** A comment posted now on the video of hash, as a viewer would post it. */
    public void addDanmu(String hash, double time, String text) throws Exception {
        for (JSONObject video : videos) {
            if (!video.getString("hash").equals(hash)) continue;
            JSONObject danmu = new JSONObject();
            danmu.put("time", time);
            danmu.put("type", 0);
            danmu.put("text", text);
            danmu.put("color", -1);
            danmu.put("during", 3);
            danmu.put("date", dateFormat().format(new Date()));
            danmus.getJSONArray(video.getString("series")).put(danmu);
        }
    }

    public boolean hasPeer(String id) {
        return peers.containsKey(id);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return handshake.getUri().equals("/peer_ws") ? new PeerSocket(handshake) : new DanmuSocket(handshake);
    }

    /** A peer's connection: relays its answers back to the waiting requests. */
    class PeerSocket extends WebSocket {
        final String id;

        PeerSocket(IHTTPSession handshake) {
            super(handshake);
            id = handshake.getParms().get("id");
        }

        @Override
        protected void onOpen() {
            peers.put(id, this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            peers.remove(id, this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            byte[] data = frame.getBinaryPayload();
            Relay relay = relays.get(ByteBuffer.wrap(data).getInt());
            if (relay == null) return;
            if (data.length == 4) relay.done.countDown();
            else relay.bytes.write(data, 4, data.length - 4);
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    /**
     * Sends one binary frame: byte 0, the server's time, then at most m comments of the video
     * (only those dated after lt when it is given) in the field format of Danmu.read.
     */
    class DanmuSocket extends WebSocket {
        DanmuSocket(IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            try {
                Map<String, String> q = getHandshakeRequest().getParms();
                send(danmuFrame(q.get("h"), Integer.parseInt(q.get("m")), q.get("lt") == null ? 0 : Long.parseLong(q.get("lt"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }

    byte[] danmuFrame(String hash, int max, long after) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject video : videos) {
            if (video.getString("hash").equals(hash)) list = danmus.optJSONArray(video.getString("series"));
        }
        if (list == null) list = new JSONArray();
        SimpleDateFormat format = dateFormat();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeLong(System.currentTimeMillis());
        int sent = 0;
        for (int i = 0; i < list.length() && sent < max; i++) {
            JSONObject dm = list.getJSONObject(i);
            long date = format.parse(dm.getString("date")).getTime();
            if (date <= after) continue;
            sent++;
            string(out, 0, md5(hash + i).substring(0, 24));
            out.writeByte(8); out.writeByte(1); out.writeFloat((float) dm.getDouble("time"));
            out.writeByte(8); out.writeByte(2); out.writeByte(dm.getInt("type"));
            string(out, 3, dm.getString("text"));
            out.writeByte(8); out.writeByte(4); out.writeLong(date);
            out.writeByte(8); out.writeByte(6); out.writeFloat((float) dm.getDouble("during"));
            out.writeByte(8); out.writeByte(7); out.writeInt(dm.getInt("color"));
            out.writeByte(0);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static void string(DataOutputStream out, int field, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeByte(8);
        out.writeByte(field);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String str) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest(str.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
