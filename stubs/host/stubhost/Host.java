/*
 * Stand-in for the Android TV device that hosts the app, run by the README's start command. Under
 * Robolectric it does only the host's part: it starts the stub server and points the app's
 * "server" setting at it, creates ResourcesService and hands its binder to whoever binds it,
 * creates MainActivity, and prints what the screen shows. With -Dsearch=TEXT it types TEXT into
 * the search box, prints the suggestions, presses Enter and prints the results.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jalvivo.l2etv.MainActivity;
import cn.jalvivo.l2etv.ResourcesService;
import cn.jalvivo.l2etv.utils.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Host {

    /** Points the app at server. */
    public static void useServer(StubServer server) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Tools.SERVER_KEY, server.url()).commit();
    }

    /** Creates ResourcesService and hands its binder to every bindService for it. */
    public static ResourcesService startResourcesService() {
        Application app = RuntimeEnvironment.getApplication();
        ResourcesService service = Robolectric.buildService(ResourcesService.class).create().get();
        Intent intent = new Intent(app, ResourcesService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ResourcesService.class), service.onBind(intent));
        return service;
    }

    /** Runs the main thread, as the device would, until done holds or timeoutMs has passed. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            // The main thread's clock moves with the real one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return true;
    }

    /** The visible texts of view and its children, one a line. */
    public static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.length() > 0) sb.append(text.getText()).append('\n');
            else if (view instanceof EditText && text.getHint() != null) sb.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
        }
    }

    /** The first view of type in view's tree. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.open(0);
        useServer(server);
        startResourcesService();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> false, 500);
        View root = activity.getWindow().getDecorView();
        System.out.println("== MainActivity, served by " + server.url() + "\n" + screen(root));
        String search = System.getProperty("search");
        if (search != null && !search.isEmpty()) {
            EditText box = find(root, EditText.class); // the search box, focused at start
            box.setText(search);
            runUntil(() -> false, 1500);
            System.out.println("== typed " + search + "\n" + screen(root));
            box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            runUntil(() -> false, 2500);
            System.out.println("== Enter\n" + screen(root));
        }
        server.stop();
    }
}
