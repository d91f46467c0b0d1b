/*
 * Opens SettingsActivity next to a running ResourcesService. It checks that edits to the speed,
 * space and danmu limits and to the wifi-only switch are validated, stored in the default shared
 * preferences and applied by the service. enter imitates the edit dialog's OK: the change listener
 * decides, and only an accepted value is written. limitSpeed and memoryLimit are private and read
 * by reflection to see the values the service has applied.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import stubhost.Host;
import stubserver.StubServer;

/** The settings screen and the service that applies it. */
public class SettingsTest extends WithStubServer {
    ResourcesService service;
    SettingsFragment settings;
    SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        service = Host.startResourcesService();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The settings fragment fills the activity's content, and its inner fragment holds the
        // preferences, which the test waits up to 3 s to appear.
        settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(Host.runUntil(() -> settings.fragment.getPreferenceScreen() != null, 3000));
    }

    /** What the edit dialog does when its OK is pressed. */
    boolean enter(String key, String value) throws Exception {
        EditTextPreference preference = (EditTextPreference) settings.fragment.findPreference(key);
        // The listener's return value is the accept-or-refuse decision. setText stores the value,
        // and the 50 ms run lets the service react.
        boolean accepted = preference.callChangeListener(value);
        if (accepted) preference.setText(value);
        Host.runUntil(() -> false, 50);
        return accepted;
    }

    long limitSpeed() {
        // Bytes per second, read from the service's limiter.
        return ReflectionHelpers.getField(service.blocksManager.getPeerController().getBandwidthLimiter(), "limitSpeed");
    }

    @Test
    public void showsThePeerIdAndTheServiceAppliesEachChange() throws Exception {
        String peerId = service.blocksManager.getPeerId();
        // The peer id reaches the screen from the service, so the summary is polled.
        assertTrue(Host.runUntil(() -> peerId.equals(settings.fragment.peerIdPreference.getSummary()), 3000));
        assertEquals("300", settings.fragment.findPreference("speed_limit").getSummary());
        assertEquals("500", settings.fragment.findPreference("space_limit").getSummary());
        assertEquals("10000", settings.fragment.findPreference("max_danmu_limit").getSummary());
        // The default 300 KB/s is 300 × 1024 = 307200 bytes per second.
        assertEquals(300 * 1024, limitSpeed());

        // Fractional speeds are accepted: 1.5 × 1024 = 1536.
        assertTrue(enter("speed_limit", "1.5"));
        assertEquals("1.5", preferences.getString("speed_limit", null));
        assertEquals(1536, limitSpeed());

        assertTrue(enter("space_limit", "3"));
        // Space is in MiB, so 3 becomes 3 × 1024 × 1024 = 3145728 bytes.
        assertEquals(3L * 1024 * 1024, (long) ReflectionHelpers.getField(service.blocksManager, "memoryLimit"));

        // Off wifi the service shares only once wifi-only is switched off.
        assertTrue(service.blocksManager.isDisabled());
        // No wifi network is set in this test, so with wifi-only on the manager starts disabled.
        SwitchPreference wifiOnly = (SwitchPreference) settings.fragment.findPreference("wifi_only_send");
        assertTrue(wifiOnly.isChecked());
        // One click turns the switch off, and both the stored value and the service follow.
        wifiOnly.performClick();
        Host.runUntil(() -> false, 50);
        assertFalse(preferences.getBoolean("wifi_only_send", true));
        assertFalse(service.blocksManager.isDisabled());
    }

    @Test
    public void leavingBeforeThePeerIdArrivesDoesNotCrash() throws Exception {
        // The screen is gone before the service has connected; the peer id then comes to nobody.
        Robolectric.buildActivity(SettingsActivity.class).create().start().resume().pause().stop().destroy();
        // Half a second for the late connection to deliver the peer id; the test passes if nothing
        // throws.
        Host.runUntil(() -> false, 500);
    }

    @Test
    public void badNumbersAreRefusedAndNothingIsStored() throws Exception {
        // Space and the danmu limit need whole numbers, so 1.5 is refused there even though it is
        // fine for speed. Each refusal leaves the stored text, the summary and the limiter as they
        // were.
        assertFalse(enter("space_limit", "abc"));
        assertFalse(enter("max_danmu_limit", "1.5"));
        assertFalse(enter("speed_limit", "fast"));
        assertEquals("500", preferences.getString("space_limit", null));
        assertEquals("10000", preferences.getString("max_danmu_limit", null));
        assertEquals("300", preferences.getString("speed_limit", null));
        assertEquals("500", settings.fragment.findPreference("space_limit").getSummary());
        assertEquals(300 * 1024, limitSpeed());
    }
}
