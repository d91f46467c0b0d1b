/*
 * Stand-in for leanback-preference, which no registry here serves: a preference fragment that
 * hands screen and fragment changes to the LeanbackSettingsFragment holding it.
 */
package androidx.leanback.preference;

import android.app.Fragment;

import androidx.preference.PreferenceFragment;

public abstract class LeanbackPreferenceFragment extends PreferenceFragment {
    @Override
    public Fragment getCallbackFragment() {
        return getParentFragment();
    }
}
