/*
 * Clicks each of the four entries on the memory hub screen in turn and checks that the next
 * started activity is the screen at the same index of the screens array, so the two arrays must
 * stay in the same order.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoryActivityTest {
    @Test
    public void eachEntryOpensItsScreen() {
        Activity hub = Robolectric.buildActivity(MemoryActivity.class).setup().get();
        int[] entries = {R.id.memory_setting, R.id.memory_nodes, R.id.memory_nodes_distribution, R.id.memory_pieces};
        Class<?>[] screens = {MemorySettingActivity.class, MemoryNodesActivity.class,
                MemoryNodeDistributionActivity.class, MemoryFragmentActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // getNextStartedActivity removes the intent it returns, so each round reads only the
            // start caused by its own click.
            hub.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
