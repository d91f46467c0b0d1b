/*
 * Drives ResourcesService through its binder against the stub server. Blocks asked for with
 * waitFor are downloaded, written under BlocksManager.blocksFolder and reported through a
 * callback. A full cache evicts by recency, and a corrupted download is reported but not kept.
 * Each callback appends hash/idx to told, which the tests poll to know a report came in, and block
 * gives the disk path of a block.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import cn.jalvivo.l2etv.source.BlocksManager;
import cn.jalvivo.l2etv.source.MC;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubhost.Host;
import stubserver.StubServer;

/** The block cache service. */
public class ResourcesServiceTest extends WithStubServer {
    /**
     * Going by the number after g, A names a two-block video, and B and C name one-block videos.
     */
    static final String A = "0123456789abcdef0123456789abcdefg2";
    static final String B = "1123456789abcdef0123456789abcdefg1";
    static final String C = "2123456789abcdef0123456789abcdefg1";
    /**
     * Synchronized because reports may arrive on a thread other than the one polling.
     */
    final List<String> told = Collections.synchronizedList(new ArrayList<>());

    IResourcesService bind(ResourcesService service) {
        // In the same process, asInterface hands back the service's own stub, so calls run
        // directly.
        return IResourcesService.Stub.asInterface(service.onBind(new Intent()));
    }

    IResourcesCallback callback() {
        return new IResourcesCallback.Stub() {
            @Override
            public void onComplete(String hash, int idx) {
                told.add(hash + "/" + idx);
            }
        };
    }

    static File block(String hash, int idx) {
        return new File(BlocksManager.blocksFolder, hash + "/" + MC.encrypt(hash, idx));
    }

    @Test
    public void waitForDownloadsBlocksAndTellsOnceTheyAreOnDisk() throws Exception {
        ResourcesService service = Host.startResourcesService();
        IResourcesService binder = bind(service);
        binder.enter(A);
        // Two requests are made before either completes. The test waits up to 10 s for both
        // reports, then checks that the disk copies equal the server's bytes exactly.
        binder.waitFor(A, 0, callback());
        binder.waitFor(A, 1, callback());
        assertTrue(Host.runUntil(() -> told.size() == 2, 10000));
        assertArrayEquals(server.block(A, 0), Files.readAllBytes(block(A, 0).toPath()));
        assertArrayEquals(server.block(A, 1), Files.readAllBytes(block(A, 1).toPath()));

        // A block on disk is told at once, without the server.
        server.stop();
        // With the server stopped, only the disk copy can satisfy this. A short run of the host
        // lets the report through, and it lands third in told.
        binder.waitFor(A, 1, callback());
        Host.runUntil(() -> false, 10);
        assertEquals(A + "/1", told.get(2));
        binder.leave(A);

        // The exit broadcast makes the service stop itself.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jalvivo.l2ea.EXIT"));
        Host.runUntil(() -> false, 10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theSpaceLimitEvictsTheLeastRecentlyUsedItemThatIsNotLoading() throws Exception {
        // The limit is in MiB (3 becomes 3 × 1024 × 1024 in SettingsTest), so this is 2 MiB, and a
        // third item forces an eviction.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("space_limit", "2").commit();
        IResourcesService binder = bind(Host.startResourcesService());
        for (String hash : new String[]{A, B}) {
            binder.enter(hash);
            binder.waitFor(hash, 0, callback());
            assertTrue(Host.runUntil(() -> block(hash, 0).exists(), 10000));
            binder.leave(hash);
            // A short sleep gives A and B distinct use times, with A the older.
            Thread.sleep(20);
        }
        // Entering C evicts A, the older of the two left items, removing its whole folder, while B
        // stays and C gets a folder.
        binder.enter(C);
        Host.runUntil(() -> false, 10);
        assertFalse(new File(BlocksManager.blocksFolder, A).exists());
        assertTrue(block(B, 0).exists());
        assertTrue(new File(BlocksManager.blocksFolder, C).exists());
    }

    @Test
    public void aBlockThatFailsItsMd5IsNotKeptButStillTold() throws Exception {
        // The stub server serves B with damaged bytes.
        server.corrupt.add(B);
        IResourcesService binder = bind(Host.startResourcesService());
        binder.enter(B);
        binder.waitFor(B, 0, callback());
        // There is still exactly one report, but the block file is not kept.
        assertTrue(Host.runUntil(() -> told.size() == 1, 10000));
        assertFalse(block(B, 0).exists());
    }
}
