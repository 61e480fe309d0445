/*
 * Stores debug off and a 2 MB pool in the default shared preferences, then opens the settings
 * screen and checks that the switches and the size list show them, with best match on since it was
 * never stored. Turning best match off must persist at once and show a need_restart toast. After a
 * pool restart, the config that the memory manager fetches must hold the stored values, with
 * erase-when-free left at its default of true.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.ralmetro.device.SensorDevice;
import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemorySettingActivityTest {
    @Test
    @SuppressWarnings("deprecation")
    public void showsStoredConfigAndSendsChangeForNextStart() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before the activity reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(MemorySettingActivity.MEM_DEBUG_ENABLE, false)
                .putString(MemorySettingActivity.MEM_MANAGER_POOL_SIZE, "2097152").commit();
        MemorySettingActivity activity = Robolectric.buildActivity(MemorySettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        SwitchPreference debug = (SwitchPreference) activity.findPreference(MemorySettingActivity.MEM_DEBUG_ENABLE);
        SwitchPreference bestMatch = (SwitchPreference) activity.findPreference(MemorySettingActivity.MATCH_BEST_MEM_POOL_ENABLE);
        ListPreference size = (ListPreference) activity.findPreference(MemorySettingActivity.MEM_MANAGER_POOL_SIZE);
        assertFalse(debug.isChecked());
        assertTrue(bestMatch.isChecked());
        // The stored byte count 2097152 is 2 x 1048576, shown in MB.
        assertEquals("2(MB)", size.getSummary());

        // What a click on the switch does: the new value is persisted.
        bestMatch.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(MemorySettingActivity.MATCH_BEST_MEM_POOL_ENABLE, true));
        // The change applies only on the next start, hence the toast.
        assertEquals(activity.getString(R.string.need_restart), ShadowToast.getTextOfLatestToast());

        SensorDevice.get(app).memoryPool().restart();
        // A one-element array lets the anonymous callback hand back the config, since a local
        // variable it uses must stay final.
        final MemoryManagerConfig[] inForce = new MemoryManagerConfig[1];
        MemoryManager manager = MemoryManager.getInstance(app);
        manager.setMemoryManagerDataCallBack(new MemoryManager.MemoryManagerDataCallBack() {
            @Override
            public void onMemoryConfigFetched(MemoryManagerConfig config) {
                inForce[0] = config;
            }
        });
        manager.load();
        // The fetched config is read only after the main looper is idled; until the callback has
        // run, inForce[0] is null.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(inForce[0].isDebug());
        assertFalse(inForce[0].isBestMatch());
        assertTrue(inForce[0].isEraseWhenFree());
        assertEquals(2097152, inForce[0].getPoolSize());
    }
}
