/*
 * Robolectric tests of SpiPerformanceTestActivity. Each test gets a fresh application and so a
 * fresh SensorDevice, which stays attached unless the test turns it off before building the
 * activity. One test checks the success text and the timing rows left after several runs. The
 * other checks that a silent sensor ends in the timeout text with the retry button enabled.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.device.SensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpiPerformanceTestActivityTest {

    @Test
    public void passesAndListsTheTimesOfTheLastFourPasses() {
        SpiPerformanceTestActivity a =
                Robolectric.buildActivity(SpiPerformanceTestActivity.class).setup().get();
        // the first reply comes after onResume armed the timeout, so it cancels the timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TextView result = a.findViewById(R.id.test_result);
        assertEquals(a.getString(R.string.test_succeed), result.getText().toString());
        // The build already ran one pass, so these four re-runs make five passes in all, yet the
        // list below is expected to hold four rows. idle() runs the pass each click posts before
        // the next click.
        for (int i = 0; i < 4; i++) {
            a.findViewById(R.id.test_again).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(a.getString(R.string.test_succeed), result.getText().toString());
        ListView list = a.findViewById(R.id.listview);
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(3, null, list);
        for (int id : new int[] {R.id.get_mode_time, R.id.get_fw_version_time, R.id.get_image_time}) {
            // The device reports whole milliseconds cut down from nanoseconds, so a fast step
            // shows as 0ms, which still matches this pattern.
            assertTrue(((TextView) row.findViewById(id)).getText().toString().matches("\\d+ms"));
        }
        // The device reports a raw image length of 96 × 96 × 2 = 18432 bytes, so the title is
        // expected not to read as if the length were 0.
        assertNotEquals(a.getString(R.string.test_spi_performance_get_rawdata, 0),
                ((TextView) row.findViewById(R.id.get_image_time_title)).getText().toString());
    }

    @Test
    public void showsTimeoutWhenTheSensorGivesNoAnswer() {
        SensorDevice.get(RuntimeEnvironment.getApplication()).setAttached(false);
        SpiPerformanceTestActivity a =
                Robolectric.buildActivity(SpiPerformanceTestActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        TextView result = a.findViewById(R.id.test_result);
        assertEquals(a.getString(R.string.timeout), result.getText().toString());
        assertTrue(a.findViewById(R.id.test_again).isEnabled());
    }
}
