/*
 * Runs a Leanback settings flow with a root PrefsFragment loaded from pref_general. When the first
 * screen starts, the host binds ResourcesService, fetches the peer id on a worker thread, posts it
 * back through the Tools handler into the root fragment's summary, and then unbinds. PrefsFragment
 * shows stored speed, space and danmu limits as summaries and checks each edit by parsing it. Each
 * accepted edit, and every wifi-only toggle, sends a SETTING_CHANGE broadcast whose CHANGED_KEY
 * extra names the changed preference key. The connection field is shared by the posted callback
 * and onDestroy: whichever unbinds first clears it, and the other then skips unbinding.
 */
package cn.jalvivo.l2etv;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import androidx.preference.PreferenceDialogFragment;
import androidx.preference.PreferenceFragment;
import androidx.leanback.preference.LeanbackPreferenceFragment;
import androidx.leanback.preference.LeanbackSettingsFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import cn.jalvivo.l2etv.utils.Tools;

/**
 * Leanback settings screen; shows the peer id and broadcasts changed settings.
 */
public class SettingsFragment extends LeanbackSettingsFragment {
    /**
     * Root preference fragment created in onPreferenceStartInitialScreen; the peer id is written
     * only into this instance, not into nested screens.
     */
    PrefsFragment fragment;
    /**
     * Supplies the handler that carries the peer id from the worker thread back to the UI code.
     */
    Tools tools;

    /**
     * Action of the broadcast sent by PrefsFragment; receivers read the CHANGED_KEY extra to learn
     * which of the keys below changed.
     */
    public static final String SETTING_CHANGE = "cn.jalvivo.l2ea.SETTING_CHANGE";
    public static final String SPEED_KEY = "speed_limit";
    public static final String WIFI_ONLY_KEY = "wifi_only_send";
    public static final String SPACE_KEY = "space_limit";
    public static final String MAX_DANMU_KEY = "max_danmu_limit";
    public static final String CHANGED_KEY = "key";

    /**
     * Non-null only while this fragment holds a binding; clearing it after unbinding is what stops
     * a second unbindService call.
     */
    ServiceConnection connection;

    /**
     * Binds by class name inside this app's package, and BIND_AUTO_CREATE starts the service if it
     * is not running; the binder arrives in onConnected.
     */
    private void bindRemoteService() {
        Intent intent = new Intent();
        intent.setClassName(getActivity(), ResourcesService.class.getName());
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                onConnected(IResourcesService.Stub.asInterface(service));
            }

            // A disconnect leaves connection set, so onDestroy still unbinds.
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * getPeerID is a remote call, so it runs on a new thread instead of the main thread that
     * delivers onServiceConnected.
     */
    void onConnected(IResourcesService service){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String peerId = service.getPeerID();
                    // The result is posted through the Tools handler so the preference update and
                    // the unbinding happen there and not on the worker thread.
                    tools.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Once the screen is gone, onDestroy has already unbound.
                            if (connection == null) return;
                            fragment.setPeerID(peerId);
                            getActivity().unbindService(connection);
                            connection = null;
                        }
                    });
                } catch (RemoteException e) {
                    // On failure the summary stays unchanged and the binding is kept until
                    // onDestroy releases it.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        if (connection != null) {
            getActivity().unbindService(connection);
            connection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPreferenceStartInitialScreen() {
        // tools and fragment must exist before binding, because the posted peer-id callback uses
        // both.
        tools = new Tools(getActivity());
        fragment = new PrefsFragment();
        startPreferenceFragment(fragment);

        bindRemoteService();
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Creates the class named by the preference's fragment attribute and passes the
        // preference's extras as its arguments.
        Fragment f = Fragment.instantiate(getActivity(), pref.getFragment(), pref.getExtras());

        // The target fragment lets the child report results back to the preference screen that
        // opened it.
        f.setTargetFragment(caller, 0);
        // Preference and dialog fragments open in the settings pane; any other fragment is shown
        // full screen.
        if (f instanceof PreferenceFragment || f instanceof PreferenceDialogFragment) {
            startPreferenceFragment(f);
        } else {
            startImmersiveFragment(f);
        }
        return true;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragment caller, PreferenceScreen pref) {
        // A nested screen gets a new PrefsFragment whose ARG_PREFERENCE_ROOT is the screen's key,
        // so onCreatePreferences receives it as rootKey and inflates only that subtree.
        Fragment f = new PrefsFragment();

        Bundle args = new Bundle(1);
        args.putString(PreferenceFragment.ARG_PREFERENCE_ROOT, pref.getKey());
        f.setArguments(args);

        startPreferenceFragment(f);
        return true;
    }

    public static class PrefsFragment extends LeanbackPreferenceFragment {
        /**
         * Kept so setPeerID can set its summary after the service answers.
         */
        Preference peerIdPreference;
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.pref_general, rootKey);

            // The same store the preferences persist to, read here only to fill the initial
            // summaries.
            final SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

            peerIdPreference = findPreference("peer_id");

            Preference speedLimit = findPreference(SPEED_KEY);
            // The summary shows the stored value, or "300" when nothing is stored; this default
            // affects only what is displayed.
            speedLimit.setSummary(sharedPreferences.getString(SPEED_KEY, "300"));
            speedLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    String nStr = (String)newValue;
                    try {
                        // The parsed value is discarded; parsing only checks the input. "1.5" is
                        // accepted, while "abc" or an empty string throws, so false is returned
                        // and the value is not saved, the summary is unchanged and nothing is
                        // broadcast.
                        Float.parseFloat(nStr);
                        preference.setSummary(nStr);
                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, SPEED_KEY);
                        // The broadcast goes out before this method returns true, and the
                        // preference stores the new value only after that return.
                        getActivity().sendBroadcast(intent);
                        result = true;
                    }catch (Exception ignored){

                    }
                    return result;
                }
            });

            Preference wifiLimit = findPreference(WIFI_ONLY_KEY);
            // The wifi-only setting is never rejected, so every toggle broadcasts.
            wifiLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Intent intent = new Intent();
                    intent.setAction(SETTING_CHANGE);
                    intent.putExtra(CHANGED_KEY, WIFI_ONLY_KEY);
                    getActivity().sendBroadcast(intent);
                    return true;
                }
            });

            Preference spaceLimit = findPreference(SPACE_KEY);
            // "500" is shown when no space limit is stored.
            spaceLimit.setSummary(sharedPreferences.getString(SPACE_KEY, "500"));
            spaceLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    String nStr = (String)newValue;
                    try {
                        // Only whole numbers in int range pass: "500" is accepted, while "1.5" or
                        // "99999999999" is rejected, unlike the speed limit, which accepts
                        // decimals.
                        Integer.parseInt(nStr);
                        preference.setSummary(nStr);
                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, SPACE_KEY);
                        getActivity().sendBroadcast(intent);
                        result = true;
                    }catch (Exception ignored){

                    }
                    return result;
                }
            });

            Preference danmuLimit = findPreference(MAX_DANMU_KEY);
            // "10000" is shown when no danmu limit is stored.
            danmuLimit.setSummary(sharedPreferences.getString(MAX_DANMU_KEY, "10000"));
            danmuLimit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = false;
                    String nStr = (String)newValue;
                    try {
                        // Same integer-only rule as the space limit.
                        Integer.parseInt(nStr);
                        preference.setSummary(nStr);
                        Intent intent = new Intent();
                        intent.setAction(SETTING_CHANGE);
                        intent.putExtra(CHANGED_KEY, MAX_DANMU_KEY);
                        getActivity().sendBroadcast(intent);
                        result = true;
                    }catch (Exception ignored){

                    }
                    return result;
                }
            });
        }

        /**
         * Called from the posted peer-id callback; peerIdPreference is assigned in
         * onCreatePreferences.
         */
        public void setPeerID(String peerID){
            peerIdPreference.setSummary(peerID);
        }
    }
}
