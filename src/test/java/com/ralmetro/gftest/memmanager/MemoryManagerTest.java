/*
 * Robolectric tests of MemoryManager against the memory pool of a fresh SensorDevice. Each test
 * shapes the pool or its enabled flag, then calls load and the fetch or set methods. It idles the
 * main looper so callbacks arrive, then checks the reports the callback writes as strings or the
 * MemoryPoolInfo it captures. load must come first; before it, and on a disabled pool, the calls
 * are expected to throw.
 */
package com.ralmetro.gftest.memmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralmetro.device.FirmwarePool;
import com.ralmetro.device.SensorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoryManagerTest {
    private MemoryManager mManager;
    private FirmwarePool mPool;
    private final List<String> mReports = new ArrayList<>();
    private MemoryPoolInfo mInfo;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mManager = MemoryManager.getInstance(context);
        mPool = SensorDevice.get(context).memoryPool();
        mManager.setMemoryManagerDataCallBack(new MemoryManager.MemoryManagerDataCallBack() {
            @Override
            public void onMemoryManagerEnabled(boolean enabled, boolean needReboot) {
                mReports.add("enabled " + enabled + " reboot " + needReboot);
            }

            @Override
            public void onMemoryConfigFetched(MemoryManagerConfig config) {
                mReports.add("config best " + config.isBestMatch() + " size " + config.getPoolSize());
            }

            @Override
            public void onMemoryInfoFetched(MemoryPoolInfo info) {
                mInfo = info;
            }
        });
    }

    /**
     * Returns whatever info the callback last captured, so it is null if idling delivers no
     * onMemoryInfoFetched.
     */
    private MemoryPoolInfo fetch() throws Exception {
        mManager.load();
        mManager.fetchMemoryInfo();
        shadowOf(Looper.getMainLooper()).idle();
        return mInfo;
    }

    @Test
    public void callsBeforeLoadAreRefused() throws Exception {
        try {
            mManager.fetchMemoryInfo();
            fail();
        } catch (MemoryManager.MemoryManagerUnInitializationException expected) {
        }
        try {
            mManager.setMemoryConfig(new MemoryManagerConfig.Builder().build());
            fail();
        } catch (MemoryManager.MemoryManagerUnInitializationException expected) {
        }
    }

    @Test
    public void disabledManagerReportsOffAndRefusesCalls() throws Exception {
        mPool.setEnabled(false);
        mManager.load();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 holds the config report, which the next test shows comes before the enabled
        // report of the same load.
        assertEquals("enabled false reboot false", mReports.get(1));
        try {
            mManager.fetchMemoryInfo();
            fail();
        } catch (MemoryManager.MemoryManagerDisableException expected) {
        }
    }

    @Test
    public void configForNextStartNeedsRebootUntilRestart() throws Exception {
        mManager.load();
        mManager.setMemoryConfig(new MemoryManagerConfig.Builder().setBestMatch(false).setPoolSize(2097152).build());
        // The looper is idled only after this second load, so the reports of both loads arrive
        // together. The second load still reports the pool's defaults but asks for a reboot, since
        // the 2 MiB non-best-match config waits for the next start.
        mManager.load();
        shadowOf(Looper.getMainLooper()).idle();
        // restart puts the next config in force and lays the pool anew, so the third load reports
        // it with no reboot needed.
        mPool.restart();
        mManager.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(
                "config best true size 4194304", "enabled true reboot false",
                "config best true size 4194304", "enabled true reboot true",
                "config best false size 2097152", "enabled true reboot false"), mReports);
    }

    @Test
    public void infoComputesFragmentsRangesAndUsageMap() throws Exception {
        mPool.alloc(100, "a");               // [0, 104): rounded up, 4 bytes of fragment
        long b = mPool.alloc(2000, "b");     // [104, 2104)
        mPool.alloc(3000, "c");              // [2104, 5104)
        mPool.free(b);
        MemoryPoolInfo info = fetch();

        assertEquals(2, info.getUsedNodeCount());
        assertEquals(3104, info.getUsedNodeSize());
        assertEquals(4194304 - 3104, info.getFreeNodeSize());
        assertEquals(1, info.getInternalFragmentCount());
        assertEquals(4, info.getInternalFragmentSize());
        // The two arguments are expected to act as an inclusive size range: a's 104-byte block and
        // c's 3000 bytes fall in [104, 3000], nothing falls in [105, 2999].
        assertEquals(2, info.getUsedMemoryNodes(104, 3000).size());
        assertEquals(0, info.getUsedMemoryNodes(105, 2999).size());
        assertEquals(b, info.getFreedMemoryNodes(0, 2000).get(0).getAddr());
        assertEquals(0, info.getFreedMemoryNodes(0, 1999).size());
        // Each entry covers 1024 bytes of the 4194304-byte pool, giving 4096 entries. Entry 1,
        // [1024, 2048), lies wholly in freed b. Entry 2 holds b's tail and c's start, entries 3
        // and 4 hold c up to 5104, and entry 5 is free.
        boolean[] map = info.getMemoryUsageMap(1024);
        assertEquals(4096, map.length);
        assertArrayEquals(new boolean[] {true, false, true, true, true, false}, Arrays.copyOf(map, 6));
    }
}
