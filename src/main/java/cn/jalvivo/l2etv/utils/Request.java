package cn.jalvivo.l2etv.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP GET, downloaded on its own thread into a file in the cache folder named after the url.
 * The listener hears of the end on the main thread; a listener set to null hears
 * nothing more.
 */
public class Request {

    public interface OnStatusListener {
        void onProgress(Request request, float progress);

        void onComplete(Request request);

        void onFailed(Exception e);

        void onCancel(Request request);
    }

    String url;
    File file;
    boolean readCache = false;
    HashMap<String, String> headers = new HashMap<>();
    volatile OnStatusListener listener;
    Handler handler = new Handler(Looper.getMainLooper());

    public static Request get(Context context, String url) {
        Request request = new Request();
        request.url = url;
        request.file = new File(new File(context.getCacheDir(), "requests"), Tools.md5(url));
        return request;
    }

    /**
     * With the cache read, a url downloaded before completes from its file without a request.
     */
    public void setReadCache(boolean readCache) {
        this.readCache = readCache;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public void setListener(OnStatusListener listener) {
        this.listener = listener;
    }

    /**
     * The downloaded file, once onComplete has been called.
     */
    public String getPath() {
        return file.getPath();
    }

    public void start() {
        if (readCache && file.exists()) {
            handler.post(this::complete);
            return;
        }
        new Thread(this::download).start();
    }

    void download() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            file.getParentFile().mkdirs();
            // Written beside the final file and renamed, so a reader never sees half a download.
            File tmp = File.createTempFile(file.getName(), ".part", file.getParentFile());
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot write " + file);
            }
            handler.post(this::complete);
        } catch (final Exception e) {
            handler.post(() -> {
                OnStatusListener l = listener;
                if (l != null) l.onFailed(e);
            });
        }
    }

    void complete() {
        OnStatusListener l = listener;
        if (l != null) l.onComplete(this);
    }
}
