package cn.jalvivo.l2etv.source;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;

import cn.jalvivo.l2etv.IResourcesCallback;
import cn.jalvivo.l2etv.utils.Request;
import cn.jalvivo.l2etv.utils.Tools;
import cn.jalvivo.peer.PeerController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * The block cache: block idx of a video's hash lives in blocksFolder/hash/MC.encrypt(hash, idx).
 * Items and their callbacks are used on the handler thread of getTools().
 */
public class BlocksManager {
    public static File blocksFolder;
    Context context;
    Tools tools;
    HashMap<String, BlocksItem> items = new HashMap<>();
    long memoryLimit = Long.MAX_VALUE;
    volatile boolean disabled = false;
    PeerController peerController;

    public BlocksManager(Context context) {
        this.context = context;
        tools = new Tools(context);
        blocksFolder = new File(context.getCacheDir(), "blocks");
        blocksFolder.mkdirs();
        peerController = new PeerController(this);
    }

    public Tools getTools() {
        return tools;
    }

    public PeerController getPeerController() {
        return peerController;
    }

    /**
     * The one item of hash.
     */
    public BlocksItem item(String hash) {
        BlocksItem item = items.get(hash);
        if (item == null) {
            item = new BlocksItem(hash);
            items.put(hash, item);
        }
        return item;
    }

    /**
     * In bytes.
     */
    public void setMemoryLimit(long memoryLimit) {
        this.memoryLimit = memoryLimit;
    }

    /**
     * While the cache holds more than the limit, deletes the least recently used items that are not
     * loading.
     */
    public void checkOutOfMemory() {
        File[] folders = blocksFolder.listFiles(File::isDirectory);
        if (folders == null) return;
        long total = 0;
        for (File folder : folders) total += size(folder);
        Arrays.sort(folders, Comparator.comparingLong(File::lastModified));
        for (File folder : folders) {
            if (total <= memoryLimit) break;
            BlocksItem item = items.get(folder.getName());
            if (item != null && item.loading) continue;
            total -= size(folder);
            for (File file : folder.listFiles()) file.delete();
            folder.delete();
            items.remove(folder.getName());
        }
    }

    static long size(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) for (File file : files) size += file.length();
        return size;
    }

    /**
     * A disabled manager shares nothing with peers.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (!disabled) peerController.start();
    }

    public boolean isDisabled() {
        return disabled;
    }

    /**
     * Starts sharing with peers.
     */
    public void startService() {
        peerController.start();
    }

    /**
     * Stops sharing. The cache stays usable, and enabling the manager shares again.
     */
    public void destroy() {
        peerController.stop();
    }

    /**
     * This device's id among the peers; it stays the same across restarts.
     */
    public synchronized String getPeerId() {
        SharedPreferences preferences = context.getSharedPreferences("peer", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }

    /**
     * The blocks of one video. The hash is 32 hex digits, an optional version letter, then the
     * block count; version 'g' blocks start with the MD5 of the content that follows.
     */
    public class BlocksItem {
        final String hash;
        final File folder;
        boolean loading = false;
        HashMap<Integer, ArrayList<IResourcesCallback>> callbacks = new HashMap<>();
        HashSet<Integer> downloading = new HashSet<>();

        BlocksItem(String hash) {
            this.hash = hash;
            folder = new File(blocksFolder, hash);
        }

        /**
         * A loading item is in use and is never evicted.
         */
        public void startLoading() {
            loading = true;
            folder.mkdirs();
        }

        public void pauseLoading() {
            loading = false;
        }

        /**
         * Marks the item as just used.
         */
        public void setLastModified() {
            folder.mkdirs();
            folder.setLastModified(System.currentTimeMillis());
        }

        public void addCallback(int idx, IResourcesCallback callback) {
            ArrayList<IResourcesCallback> list = callbacks.get(idx);
            if (list == null) {
                list = new ArrayList<>();
                callbacks.put(idx, list);
            }
            list.add(callback);
        }

        File blockFile(int idx) {
            return new File(folder, MC.encrypt(hash, idx));
        }

        /**
         * Downloads block idx unless it is on disk, then tells the callbacks of idx. A block that
         * fails or does not match its MD5 is not kept; the callbacks are told all the same, and
         * find no file.
         */
        public void startBlock(final int idx) {
            final File file = blockFile(idx);
            if (file.exists()) {
                complete(idx);
                return;
            }
            if (!downloading.add(idx)) return;
            Request request = Request.get(context, tools.getServer() + "/block?h=" + hash + "&i=" + idx);
            request.setListener(new Request.OnStatusListener() {
                @Override
                public void onProgress(Request request, float progress) {
                }

                @Override
                public void onComplete(Request request) {
                    File got = new File(request.getPath());
                    folder.mkdirs();
                    if (!isValid(got) || !got.renameTo(file)) got.delete();
                    downloading.remove(idx);
                    complete(idx);
                }

                @Override
                public void onFailed(Exception e) {
                    downloading.remove(idx);
                    complete(idx);
                }

                @Override
                public void onCancel(Request request) {
                }
            });
            request.start();
        }

        boolean isValid(File file) {
            if (hash.length() <= 32 || hash.charAt(32) != 'g') return true;
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] expected = new byte[16];
                if (in.read(expected) != 16) return false;
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) md5.update(buffer, 0, n);
                return Arrays.equals(expected, md5.digest());
            } catch (IOException | NoSuchAlgorithmException e) {
                return false;
            }
        }

        void complete(int idx) {
            ArrayList<IResourcesCallback> list = callbacks.remove(idx);
            if (list == null) return;
            for (IResourcesCallback callback : list) {
                try {
                    callback.onComplete(hash, idx);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
