package cn.jalvivo.l2etv;

import android.os.Bundle;

import cn.jalvivo.l2etv.datas.Video;

/**
 * Shows the details of the Video given in the extras.
 */
public class VideoActivity extends L2eActivity {
    VideoFragment videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoFragment = new VideoFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, videoFragment).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's views exist once the activity has been created.
        videoFragment.setVideo(new Video(getIntent().getExtras()));
    }
}
