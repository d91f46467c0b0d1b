package cn.jalvivo.l2etv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.source.BlockDataSource;
import cn.jalvivo.l2etv.utils.Tools;
import cn.jalvivo.l2etv.views.DanmuLayer;

import com.google.android.exoplayer2.StandInPlayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the Video given in the extras from the block cache of ResourcesService, with its danmu
 * over the picture. Centre, Enter or play/pause toggles pause; left and right seek 10 s.
 */
public class PlayerActivity extends L2eActivity implements BlockDataSource.SourceService {
    /**
     * Milliseconds, the unit of getCurrentPosition and seekTo.
     */
    static final long SEEK_STEP = 10000;
    Video video;
    Tools tools;
    IResourcesService service;
    StandInPlayer player;
    DanmuLayer danmuLayer;
    /**
     * Requests whose block has not been reported yet; a cancelled one is dropped from here.
     */
    final Set<BlockDataSource.OnComplete> pending = Collections.synchronizedSet(new HashSet<>());

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Playback starts only here, so until the service binds, player stays null and key
            // handling and teardown skip it.
            service = IResourcesService.Stub.asInterface(binder);
            play();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        video = new Video(getIntent().getExtras());
        tools = new Tools(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        danmuLayer = new DanmuLayer(this);
        root.addView(danmuLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        bindService(new Intent(this, ResourcesService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void play() {
        try {
            // Marks the hash as in use before any block is asked for, and onDestroy balances it
            // with leave; a RemoteException is only logged and playback goes on.
            service.enter(video.hash);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The activity serves as both the context and the SourceService of the data source, so its
        // block requests and cancels come back to request and cancel below.
        player = new StandInPlayer(new BlockDataSource.Factory(this, this));
        player.prepare(Uri.parse("hash://" + video.hash));
        player.setPlayWhenReady(true);
        // The layer times its comments from the player's current position.
        danmuLayer.setDataSource(() -> player.getCurrentPosition());
        // The layer posts to its window's handler, so the comments are fetched once it is attached.
        danmuLayer.post(() -> danmuLayer.start(video.hash, tools));
        danmuLayer.resume();
    }

    @Override
    public void request(String hash, int idx, final BlockDataSource.OnComplete onComplete) {
        pending.add(onComplete);
        try {
            // The callback runs on a binder thread, and removing from the synchronized set first
            // means a block is passed on at most once and never after cancel.
            service.waitFor(hash, idx, new IResourcesCallback.Stub() {
                @Override
                public void onComplete(String hash, int idx) {
                    if (pending.remove(onComplete)) {
                        onComplete.onComplete(hash, idx);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel(BlockDataSource.OnComplete onComplete) {
        // Only drops the entry; the service keeps the callback, which on arrival finds nothing in
        // pending and does nothing.
        pending.remove(onComplete);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (player != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Toggles from the player's own state, and the layer follows it so comments
                    // stop while the picture is paused.
                    boolean play = !player.getPlayWhenReady();
                    player.setPlayWhenReady(play);
                    if (play) {
                        danmuLayer.resume();
                    } else {
                        danmuLayer.pause();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    long step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -SEEK_STEP : SEEK_STEP;
                    // Clamped at 0: at 4000 ms, left gives max(0, 4000 - 10000) = 0.
                    long position = Math.max(0, player.getCurrentPosition() + step);
                    player.seekTo(position);
                    danmuLayer.seekTo(position);
                    return true;
            }
        }
        // Other keys, and every key before the player exists, get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // player is set only in play, so a non-null player also means service is bound and enter
        // was called.
        if (player != null) {
            danmuLayer.stop();
            player.release();
            try {
                service.leave(video.hash);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Unbinds in every case, because onCreate always binds.
        unbindService(connection);
        super.onDestroy();
    }
}
