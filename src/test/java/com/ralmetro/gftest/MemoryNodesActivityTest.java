/*
 * Two tests of the memory nodes screen. The first uses the pool's default config, where the screen
 * shows formatted sizes, a hex start address and fragment figures; it also checks that the size
 * filter fields limit what is typed and that the detail button passes the filter on. The second
 * stores a non-debug config with a 2 MB pool and restarts the pool, then expects plain decimal
 * numbers and the debug-only rows hidden.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmetro.device.FirmwarePool;
import com.ralmetro.device.SensorDevice;
import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryNodesActivityTest {
    @Test
    public void showsDebugFiguresClampsSizesAndOpensNodeList() {
        FirmwarePool pool = SensorDevice.get(RuntimeEnvironment.getApplication()).memoryPool();
        long a = pool.alloc(1000, "a");
        pool.alloc(3001, "b");                 // a 3008-byte block: 7 bytes of internal fragment
        pool.free(a);
        Activity activity = Robolectric.buildActivity(MemoryNodesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Worked figures: the peak use is 1000 + 3008 = 4008 bytes (3.914KB) in 2 nodes; b alone
        // is 3008 bytes (2.938KB); the freed nodes are a's block and the rest of the pool, 4194304
        // - 3008 bytes, printed as 3.997MB.
        assertEquals("0x20000000", text(activity, R.id.start_addr));
        assertEquals("4.000MB", text(activity, R.id.total_pool_size));
        assertEquals("3.914KB", text(activity, R.id.max_used_size));       // 1000 + 3008
        assertEquals("2", text(activity, R.id.max_used_count));
        assertEquals("1", text(activity, R.id.used_nodes_count));
        assertEquals("2", text(activity, R.id.freed_nodes_count));
        assertEquals("2.938KB", text(activity, R.id.used_memory_size));
        assertEquals("3.997MB", text(activity, R.id.freed_memory_size));
        assertEquals("7", text(activity, R.id.fragment_size));
        assertEquals("1", text(activity, R.id.fragment_count));

        EditText min = (EditText) activity.findViewById(R.id.nodes_min_size);
        EditText max = (EditText) activity.findViewById(R.id.nodes_max_size);
        // Typed one character at a time, as a user would, so each edit goes through the field's
        // input handling.
        for (char digit : "50".toCharArray()) {
            min.append(String.valueOf(digit));
        }
        for (char digit : "6000000".toCharArray()) {
            max.append(String.valueOf(digit));
        }
        assertEquals("50", min.getText().toString());
        // The typed 6000000 ends as 5242880 (5 x 1048576), while a min of 50 stays as typed.
        assertEquals("5242880", max.getText().toString());

        activity.findViewById(R.id.memmgr_nodes_detail).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NodesDetailActivity.class.getName(), next.getComponent().getClassName());
        // The filter array carries the min size at index 0 and the max size at index 1.
        assertEquals(50, next.getIntArrayExtra(MemoryNodesActivity.NODES_FILTER)[0]);
        assertEquals(5242880, next.getIntArrayExtra(MemoryNodesActivity.NODES_FILTER)[1]);
    }

    @Test
    public void plainLayoutWithoutDebugHidesDebugRows() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MemoryManager manager = MemoryManager.getInstance(app);
        manager.load();
        // The pool is restarted after this config is set; the expected total of 2097152 below is
        // this config's pool size.
        manager.setMemoryConfig(new MemoryManagerConfig.Builder().setDebug(false).setPoolSize(2097152).build());
        FirmwarePool pool = SensorDevice.get(app).memoryPool();
        pool.restart();
        pool.alloc(4096, "a");
        Activity activity = Robolectric.buildActivity(MemoryNodesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Without debug the start address is printed in decimal and sizes as raw byte counts.
        assertEquals(String.valueOf(0x20000000), text(activity, R.id.start_addr));
        assertEquals("2097152", text(activity, R.id.total_pool_size));
        assertEquals("1", text(activity, R.id.used_nodes_count));
        assertEquals("4096", text(activity, R.id.used_memory_size));
        assertEquals(String.valueOf(2097152 - 4096), text(activity, R.id.freed_memory_size));
        // The titles of the four debug-only rows must all be hidden.
        int[] titles = {R.id.memmgr_max_used_pool_size, R.id.memmgr_max_used_nodes_count,
                R.id.memmgr_fragment_size, R.id.memmgr_fragment_count};
        for (int id : titles) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
