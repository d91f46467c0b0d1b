package cn.jalvivo.l2etv.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Shared helpers: dp conversion, the main-thread handler, the server's JSON api, and the JSON
 * field and date formats of the server's data.
 */
public class Tools {
    /**
     * The server the app calls, unless the "server" setting names another one.
     */
    public static final String SERVER = "http://203.0.113.10:3002";
    public static final String SERVER_KEY = "server";

    Context context;
    Handler handler;

    /**
     * Exactly one of obj and error is null. Runs on the main thread.
     */
    public interface OnApiRequestComplete {
        void run(JSONObject obj, Exception error);
    }

    public Tools(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Rounds dp to px. At density 2.75, 20 dp gives (int)(55 + 0.5) = 55.
     */
    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The server's address, without a trailing slash.
     */
    public String getServer() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(SERVER_KEY, SERVER);
    }

    /**
     * GETs url and parses the reply as a JSON object. A failed request or an unreadable reply
     * reaches complete as the error.
     */
    public void requestApi(String url, final OnApiRequestComplete complete) {
        Request request = Request.get(context, url);
        request.setListener(new Request.OnStatusListener() {
            @Override
            public void onProgress(Request request, float progress) {
            }

            @Override
            public void onComplete(Request request) {
                JSONObject obj;
                try (FileInputStream in = new FileInputStream(request.getPath())) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    obj = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    complete.run(null, e);
                    return;
                }
                complete.run(obj, null);
            }

            @Override
            public void onFailed(Exception e) {
                complete.run(null, e);
            }

            @Override
            public void onCancel(Request request) {
            }
        });
        request.start();
    }

    /**
     * The value of key as a string, or null when it is missing or null.
     */
    public static String readFrom(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads the server's ISO 8601 UTC dates, such as "2019-03-01T12:00:00.000Z"; null when the
     * string is not one.
     */
    public static Date parseDate(String str) {
        try {
            return dateFormat().parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of str.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
