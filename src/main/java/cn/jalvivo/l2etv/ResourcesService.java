/*
 * Runs a foreground service that exposes a BlocksManager to bound clients and keeps it in step
 * with the user's settings and the network. Binder calls for items are posted to the manager's
 * handler, so item work runs on that handler's thread rather than on the binder thread. The speed,
 * Wi-Fi-only and space settings are read from the default shared preferences in onCreate and
 * re-read when a setting-change broadcast arrives. Network changes enable or disable the manager.
 * Bandwidth limiter events rewrite the text of the single ongoing notification, which is reposted
 * under id 153.
 */
package cn.jalvivo.l2etv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.widget.RemoteViews;

import cn.jalvivo.l2etv.source.BlocksManager;
import cn.jalvivo.peer.BandwidthLimiter;

public class ResourcesService extends Service implements BandwidthLimiter.OnBandwidthEvent {

    /**
     * Created in onCreate and shared by the binder, every receiver and the notification updates.
     */
    BlocksManager blocksManager;
    /**
     * When true, the manager is disabled whenever there is no Wi-Fi and the notification shows the
     * paused text.
     */
    boolean sendingOnlyWifi = true;
    RemoteViews remoteViews;
    /**
     * Kept so that each update only swaps the content text and reposts the same notification.
     */
    NotificationCompat.Builder notificationBuilder;
    BroadcastReceiver exitReceiver, settingReceiver, netWorkReceiver;

    IResourcesService.Stub binder = new IResourcesService.Stub() {
        @Override
        public void enter(final String hash) throws RemoteException {
            // The item is touched before checkOutOfMemory runs.
            blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BlocksManager.BlocksItem item = blocksManager.item(hash);
                    item.startLoading();
                    item.setLastModified();
                    blocksManager.checkOutOfMemory();
                }
            });

        }

        @Override
        public void waitFor(final String hash, final int idx, final IResourcesCallback callback) throws RemoteException {
            blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The callback is registered before startBlock, so it is already in place when
                    // the block is requested.
                    BlocksManager.BlocksItem item = blocksManager.item(hash);
                    item.startLoading();
                    item.addCallback(idx, callback);
                    item.startBlock(idx);
                }
            });
        }

        @Override
        public void leave(final String hash) throws RemoteException {
            blocksManager.getTools().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Disabled covers the Wi-Fi-only case with no Wi-Fi; leaving an item then also
                    // tears the whole manager down.
                    BlocksManager.BlocksItem item = blocksManager.item(hash);
                    item.pauseLoading();
                    if (blocksManager.isDisabled()) {
                        blocksManager.destroy();
                    }
                }
            });

        }

        @Override
        public String getPeerID() throws RemoteException {
            // Unlike the other calls, this one runs straight on the binder thread without being
            // posted.
            return blocksManager.getPeerId();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        blocksManager.destroy();
        unregisterReceiver(exitReceiver);
        unregisterReceiver(settingReceiver);
        unregisterReceiver(netWorkReceiver);
        super.onDestroy();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        blocksManager = new BlocksManager(this);
        blocksManager.startService();
        blocksManager.getPeerController().getBandwidthLimiter().setOnBandwidthEvent(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The value 100 is used only when parsing fails; a missing key yields the "300" default
        // instead.
        float limit = 100f;
        try {
            limit = Float.parseFloat(preferences.getString(SettingsFragment.SPEED_KEY, "300"));
        } catch (Exception e) {
        }
        // Stored in KB, so 300 becomes 300 * 1024 = 307200 in the limiter.
        this.setLimit(limit);
        try {
            sendingOnlyWifi = preferences.getBoolean(SettingsFragment.WIFI_ONLY_KEY, true);
        } catch (Exception e) {
        }
        // Only the off-Wi-Fi case is handled here; otherwise the manager stays as constructed
        // until the first network callback.
        if (sendingOnlyWifi) {
            // disable blocks manager
            if (!NetWorkChangeBroadcastReceiver.isWifi(this)) {
                blocksManager.setDisabled(true);
            }
        }
        int spaceLimit = 500;
        try {
            spaceLimit = Integer.parseInt(preferences.getString(SettingsFragment.SPACE_KEY, "500"));
        } catch (Exception e) {
        }
        // The setting is in MB; 500 becomes 500 * 1024 * 1024 = 524288000. The long literals keep
        // the product from overflowing int.
        blocksManager.setMemoryLimit(spaceLimit * 1024L * 1024L);
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder has no effect.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("cn.jalvivo.l2ea",
                    "L2E Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("L2E Client");
            mNotificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this, "cn.jalvivo.l2ea")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("运行中")
                .setOngoing(true)
                .setContentText(String.format("运行中: ↑ %.2f KB", 0.0))
                .setContentIntent(contentIntent);
        // The same id 153 is passed to every later notify call, so each update replaces this
        // notification.
        startForeground(153,notificationBuilder.build());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.jalvivo.l2ea.EXIT");
        // An "cn.jalvivo.l2ea.EXIT" broadcast stops the service, which leads to onDestroy.
        registerReceiver(exitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopSelf();
            }
        }, intentFilter);
        // The extra names the one preference that changed, and applySetting acts on that key
        // alone.
        registerReceiver(settingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                applySetting(intent.getStringExtra(SettingsFragment.CHANGED_KEY));
            }
        }, new IntentFilter(SettingsFragment.SETTING_CHANGE));
        // listen returns the registered receiver so that onDestroy can unregister it.
        netWorkReceiver = NetWorkChangeBroadcastReceiver.listen(this, new NetWorkChangeBroadcastReceiver.OnNetWorkChange() {
            @Override
            public void onStateChange(boolean wifi) {
                checkNetWork(wifi);
            }
        });
    }

    /**
     * With Wi-Fi-only off, the manager is enabled on any network. The trailing onCurrentSpeed(0)
     * refreshes the notification at once to show either the paused text or a zero speed.
     */
    void checkNetWork(boolean hasWifi) {
        if(sendingOnlyWifi) {
            blocksManager.setDisabled(!hasWifi);
        } else {
            blocksManager.setDisabled(false);
        }
        onCurrentSpeed(0L);
    }

    @Override
    public void onCurrentSpeed(long speed) {
        // The Wi-Fi state is read live here, not taken from the last network callback.
        if (!NetWorkChangeBroadcastReceiver.isWifi(this) && sendingOnlyWifi) {
            notificationBuilder.setContentText("暂停中");
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(153, notificationBuilder.build());
        } else {
            // Speed is shown in KB with two decimals, so 2048 is shown as 2.00.
            double sp = speed/1024.0;
            notificationBuilder.setContentText(String.format("运行中: ↑ %.2f KB", sp));
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(153, notificationBuilder.build());
        }
    }

    /**
     * SETTING_CHANGE goes out before the new value is stored; it is delivered later on this
     * thread, by which time the value has been stored and can be read.
     */
    void applySetting(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (SettingsFragment.SPEED_KEY.equals(key)) {
            // Keys other than the three handled here are ignored.
            setLimit(Float.parseFloat(preferences.getString(key, "300")));
        } else if (SettingsFragment.WIFI_ONLY_KEY.equals(key)) {
            sendingOnlyWifi = preferences.getBoolean(key, true);
            checkNetWork(NetWorkChangeBroadcastReceiver.isWifi(this));
        } else if (SettingsFragment.SPACE_KEY.equals(key)) {
            blocksManager.setMemoryLimit(Integer.parseInt(preferences.getString(key, "500")) * 1024L * 1024L);
            // The limit is checked again straight away, so shrinking the space applies without
            // waiting for the next enter.
            blocksManager.checkOutOfMemory();
        }
    }

    private void setLimit(float limit) {
        // The limit is converted from KB with fractions kept; for example, 1.5 gives 1536.
        blocksManager.getPeerController().getBandwidthLimiter().setLimitSpeed((long) (limit * 1024));
    }
}
