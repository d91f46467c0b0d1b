package cn.jalvivo.l2etv;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: shows the search screen and starts the block cache service.
 */
public class MainActivity extends L2eActivity {
    SearchFragment searchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchFragment = new SearchFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, searchFragment).commit();
        startService(new Intent(this, ResourcesService.class));
    }

    @Override
    public void onBackPressed() {
        // An open suggestion list takes Back first.
        if (!searchFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
