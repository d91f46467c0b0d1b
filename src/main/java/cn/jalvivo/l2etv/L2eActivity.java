package cn.jalvivo.l2etv;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Base activity: views that hold large resources register here and release them when the activity
 * is destroyed.
 */
public class L2eActivity extends Activity {

    public interface OnReleaseListener {
        void onRelease();
    }

    ArrayList<OnReleaseListener> releases = new ArrayList<>();

    public void addRelease(OnReleaseListener listener) {
        releases.add(listener);
    }

    @Override
    protected void onDestroy() {
        for (OnReleaseListener listener : releases) {
            listener.onRelease();
        }
        releases.clear();
        super.onDestroy();
    }
}
