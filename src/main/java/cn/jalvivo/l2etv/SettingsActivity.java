/*
 * Shows SettingsFragment as the whole content of an activity that releases registered resources on
 * destroy.
 */
package cn.jalvivo.l2etv;

import android.os.Bundle;

public class SettingsActivity extends L2eActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
}
