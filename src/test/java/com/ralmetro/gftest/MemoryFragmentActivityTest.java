/*
 * Fills the device's memory pool with three blocks and frees the middle one, then checks the
 * fragment screen's total, used and free sizes and its map of the pool at one cell per KB. LEGACY
 * graphics mode lets ShadowCanvas record every drawn rectangle with its paint, so the test reads
 * the cells' colours in the order they were drawn; cell i is the i-th KB of the pool.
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
public class MemoryFragmentActivityTest {
    @Test
    public void showsSizesAndMapOfUsedBlocks() {
        FirmwarePool pool = SensorDevice.get(RuntimeEnvironment.getApplication()).memoryPool();
        pool.alloc(2048, "a");                 // KB cells 0-1
        long b = pool.alloc(1024, "b");        // cell 2, freed below
        pool.alloc(5000, "c");                 // bytes 3072-8071: cells 3-7
        pool.free(b);
        Activity activity = Robolectric.buildActivity(MemoryFragmentActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The pool's default size is 4194304 bytes, printed as 4.000MB.
        assertEquals("4.000MB", text(activity, R.id.memory_total));
        assertEquals("6.883KB", text(activity, R.id.memory_used));       // 7048 bytes
        assertEquals("3.993MB", text(activity, R.id.memory_unused));     // 4194304 - 7048

        View map = activity.findViewById(R.id.memory_map);
        assertEquals(View.VISIBLE, map.getVisibility());
        // Width is fixed at 640 and height left unspecified, so the map picks its own height: 4096
        // cells in 64 rows of 64 give 640.
        map.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        map.layout(0, 0, map.getMeasuredWidth(), map.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, map.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // One rectangle per KB of the 4 MB pool (4194304 / 1024), used or not.
        assertEquals(4096, shadow.getRectPaintHistoryCount());
        int used = activity.getResources().getColor(R.color.memory_manager_used);
        StringBuilder usedCells = new StringBuilder();
        // The first 16 cells: cell 2 belongs to the freed block, and cell 7 counts as used
        // although block c fills only part of it.
        for (int i = 0; i < 16; i++) {
            usedCells.append(shadow.getDrawnRect(i).paint.getColor() == used ? 'U' : '.');
        }
        assertEquals("UU.UUUUU........", usedCells.toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
