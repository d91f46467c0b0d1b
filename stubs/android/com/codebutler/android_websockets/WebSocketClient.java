/*
 * Stand-in for the android-websockets client, which no registry here serves: the members that the
 * app calls, handing on to Java-WebSocket's client.
 */
package com.codebutler.android_websockets;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Forwards each event of the wrapped Java-WebSocket client to the listener, dropping the close's
 * remote flag and copying each binary frame's remaining bytes into a new array.
 */
public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    final org.java_websocket.client.WebSocketClient client;

    /**
     * The listener is told on the connection's own thread.
     */
    public WebSocketClient(URI uri, final Listener listener, Map<String, String> extraHeaders) {
        client = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(org.java_websocket.handshake.ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.close();
    }

    public void send(byte[] data) {
        client.send(data);
    }
}
