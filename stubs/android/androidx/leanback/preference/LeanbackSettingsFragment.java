/*
 * Stand-in for leanback-preference, which no registry here serves: a settings fragment that shows
 * one preference fragment at a time in its own view, handing on to androidx.preference.
 */
package androidx.leanback.preference;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackSettingsFragment extends Fragment
        implements PreferenceFragment.OnPreferenceStartFragmentCallback,
        PreferenceFragment.OnPreferenceStartScreenCallback {
    static final int CONTAINER = android.R.id.tabcontent;

    /**
     * Called once the view exists: the subclass shows its first screen.
     */
    public abstract void onPreferenceStartInitialScreen();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(getActivity());
        frame.setId(CONTAINER);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /**
     * Shows fragment in place of the one shown; Back returns to that one.
     */
    public void startPreferenceFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        android.app.FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentById(CONTAINER) != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(CONTAINER, fragment).commit();
    }

    public void startImmersiveFragment(Fragment fragment) {
        startPreferenceFragment(fragment);
    }
}
