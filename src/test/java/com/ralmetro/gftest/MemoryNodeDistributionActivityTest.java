/*
 * Allocates blocks in four of the five size ranges, frees one, then checks the screen's node
 * counts and its column diagram of free and used nodes per range. LEGACY graphics mode lets
 * ShadowCanvas keep every rectangle and text drawn, so the test checks the number of columns and
 * the sequence of labels and counts.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralmetro.device.FirmwarePool;
import com.ralmetro.device.SensorDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MemoryNodeDistributionActivityTest {
    @Test
    public void showsNodeCountsAndColumnsPerSizeRange() {
        FirmwarePool pool = SensorDevice.get(RuntimeEnvironment.getApplication()).memoryPool();
        // One block per range: 512 under 1K, 2048 in 1K~10K, 20480 in 10K~100K and 200000 in
        // 100K~1M.
        pool.alloc(512, "a");
        long b = pool.alloc(2048, "b");
        pool.alloc(20480, "c");
        pool.alloc(200000, "d");
        pool.free(b);                          // freed: b and the rest of the pool (> 1M)
        Activity activity = Robolectric.buildActivity(MemoryNodeDistributionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        String nodes = " " + activity.getString(R.string.name_count);
        // Five nodes: the four blocks plus the free rest of the pool; b and that rest are the two
        // freed ones.
        assertEquals("5" + nodes, ((TextView) activity.findViewById(R.id.memory_total)).getText().toString());
        assertEquals("3" + nodes, ((TextView) activity.findViewById(R.id.memory_used)).getText().toString());
        assertEquals("2" + nodes, ((TextView) activity.findViewById(R.id.memory_unused)).getText().toString());

        View diagram = activity.findViewById(R.id.column_diagram);
        // An exact size is needed because the diagram is drawn without a parent layout.
        diagram.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        diagram.layout(0, 0, 500, 300);
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888));
        diagram.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Columns whose count is 0 are still drawn, which is why there are 10 rather than one per
        // non-zero count.
        assertEquals(10, shadow.getRectPaintHistoryCount());   // free and used column per range
        StringBuilder drawn = new StringBuilder();
        // Joins every drawn text in draw order, ending each with a bar.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            drawn.append(shadow.getDrawnTextEvent(i).text).append('|');
        }
        // Each range's name, then its free and used counts.
        assertEquals("< 1K|0|1|1K~10K|1|0|10K~100K|0|1|100K~1M|0|1|> 1M|1|0|", drawn.toString());
    }
}
