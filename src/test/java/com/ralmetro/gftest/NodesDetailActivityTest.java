/*
 * Before each test, five blocks are allocated, each labelled with a call stack name, and c, then
 * a, are freed. Each test opens the detail screen with a five-int filter extra: min size, max
 * size, 0 for used or 1 for freed nodes, a sort order (1 by size, 2 by time), and 1 to show call
 * stacks or 0 to hide them. rows() then reads each list row's size and, when visible, its stack.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.device.FirmwarePool;
import com.ralmetro.device.SensorDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NodesDetailActivityTest {
    @Before
    public void allocateBlocks() {
        FirmwarePool pool = SensorDevice.get(RuntimeEnvironment.getApplication()).memoryPool();
        long a = pool.alloc(3000, "stackA");
        pool.alloc(1000, "stackB");
        long c = pool.alloc(2000, "stackC");
        pool.alloc(500, "stackD");             // a 504-byte block
        pool.alloc(1200, "stackE");
        pool.free(c);                          // freed after a
        pool.free(a);
    }

    @Test
    public void listsMatchingUsedNodesBySizeWithCallStacks() {
        Activity activity = start(new int[] {500, 1000, 0, 1, 1});   // used, by size, show stacks
        // Used blocks within 500..1000 are D (504) and B (1000), so the max bound is inclusive; E
        // at 1200 is past it, and A and C are freed.
        assertEquals("504 stackD|1000 stackB|", rows(activity));
    }

    @Test
    public void listsFreedNodesByTimeWithoutCallStacks() {
        Activity activity = start(new int[] {1000, 3000, 1, 2, 0});  // freed, by time, hide stacks
        // C was freed before A, so ordering by time gives 2000 before 3000; the free rest of the
        // pool is far above the max.
        assertEquals("2000|3000|", rows(activity));
    }

    @Test
    public void saysSoWhenNoNodeMatches() {
        // No block falls in 4000..4500, so the empty message replaces the list.
        Activity activity = start(new int[] {4000, 4500, 0, 0, 0});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.none_detail_info).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.node_list).getVisibility());
    }

    private static Activity start(int[] filter) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NodesDetailActivity.class);
        intent.putExtra(MemoryNodesActivity.NODES_FILTER, filter);
        Activity activity = Robolectric.buildActivity(NodesDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Each row's size, then its call stack when shown. */
    private static String rows(Activity activity) {
        // Fails if the screen showed the empty message, so rows() suits only filters that match
        // something.
        assertEquals(View.GONE, activity.findViewById(R.id.none_detail_info).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.node_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(R.id.nodes_size)).getText());
            TextView stack = (TextView) row.findViewById(R.id.nodes_callstack);
            // A hidden stack adds nothing, so rows without stacks read as just their sizes.
            if (stack.getVisibility() == View.VISIBLE) {
                rows.append(' ').append(stack.getText());
            }
            rows.append('|');
        }
        return rows.toString();
    }
}
