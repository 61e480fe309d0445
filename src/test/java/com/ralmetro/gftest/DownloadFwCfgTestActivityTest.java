/*
 * Robolectric tests of the firmware and config download screen, with external storage pointed at a
 * per-test temporary folder that write() fills with files. They check which files each spinner
 * offers, that a download of a good file reports success in the result text once the main looper
 * runs, that a short or wrongly tagged firmware file raises an alert dialog, and the chip series 2
 * path, where a config download also sends the firmware and is refused when a file is missing.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.device.SensorDevice;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFwCfgTestActivityTest {
    /**
     * Gives each test an empty storage root that is removed afterwards, so files from one test
     * never show up in another.
     */
    @Rule
    public TemporaryFolder mStorage = new TemporaryFolder();

    @Before
    public void setUp() {
        // Must run before the activity is built, since the screen lists the files it finds under
        // external storage when it starts.
        ShadowEnvironment.setExternalStorageDirectory(mStorage.getRoot().toPath());
    }

    @Test
    public void listsDownloadsChecksAndResets() throws IOException {
        // Good firmware: 43022 bytes tagged x16; the next two differ from it by length only and by
        // tag only, and the GFx18M file by name prefix.
        write("fw", "GFx16M_good.bin", 43022, "x16");
        write("fw", "GFx16M_short.bin", 100, "x16");
        write("fw", "GFx16M_x18.bin", 43022, "x18");
        write("fw", "GFx18M_other.bin", 43022, "x18");
        write("cfg", "good.cfg", 0xF9, "cfg");
        DownloadFwCfgTestActivity a =
                Robolectric.buildActivity(DownloadFwCfgTestActivity.class).setup().get();
        Spinner fw = a.findViewById(R.id.fw_spinner);
        // The GFx18M file is not offered, and the two faulty x16-named files still are; they are
        // rejected only on download.
        assertEquals(Arrays.asList("GFx16M_good.bin", "GFx16M_short.bin", "GFx16M_x18.bin"), items(fw));
        assertEquals(Arrays.asList("good.cfg"), items((Spinner) a.findViewById(R.id.cfg_spinner)));
        TextView fwResult = a.findViewById(R.id.fw_test_result);
        TextView cfgResult = a.findViewById(R.id.cfg_test_result);

        select(fw, "GFx16M_good.bin");
        a.findViewById(R.id.btn_download_fw_start).performClick();
        // The result text is set asynchronously, so it is read only after the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.test_succeed), fwResult.getText().toString());

        // Both faults are caught before any download starts, so the dialog is checked without
        // idling the looper.
        for (String bad : new String[] {"GFx16M_short.bin", "GFx16M_x18.bin"}) {
            select(fw, bad);
            a.findViewById(R.id.btn_download_fw_start).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.invalid_fw_file), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }

        // Resetting reports success in both the firmware and the config result fields.
        a.findViewById(R.id.btn_fw_cfg_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.test_succeed), fwResult.getText().toString());
        assertEquals(a.getString(R.string.test_succeed), cfgResult.getText().toString());
    }

    @Test
    public void chipSeries2SendsFirmwareAndConfigTogether() throws IOException {
        SensorDevice device = SensorDevice.get(RuntimeEnvironment.getApplication());
        device.setChipType(7); // neither an x16 nor an x18 chip
        device.setChipSeries(2);
        // 5120 bytes tagged 52x; with chip series 2 the config download below also sends this
        // file.
        write("fw", "GF52x6_a.bin", 1024 * 5, "52x");
        write("cfg", "a.cfg", 0x100, "cfg");
        DownloadFwCfgTestActivity a =
                Robolectric.buildActivity(DownloadFwCfgTestActivity.class).setup().get();

        a.findViewById(R.id.btn_download_cfg_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView fwResult = a.findViewById(R.id.fw_test_result);
        // The firmware result, not only the config one, shows success after a config download, as
        // the firmware went along with it.
        assertEquals(a.getString(R.string.test_succeed), fwResult.getText().toString());
    }

    @Test
    public void chipSeries2WithoutFirmwareOrWithAFileGoneRefusesTheDownload() throws IOException {
        SensorDevice device = SensorDevice.get(RuntimeEnvironment.getApplication());
        device.setChipType(7);
        device.setChipSeries(2);
        write("cfg", "a.cfg", 0x100, "cfg");
        DownloadFwCfgTestActivity a =
                Robolectric.buildActivity(DownloadFwCfgTestActivity.class).setup().get();
        // With no firmware file present the config download button starts disabled.
        assertFalse(a.findViewById(R.id.btn_download_cfg_start).isEnabled());

        write("fw", "GF52x6_a.bin", 1024 * 5, "52x");
        // A new activity is built so that its listing includes the firmware file just written.
        a = Robolectric.buildActivity(DownloadFwCfgTestActivity.class).setup().get();
        // The config file is removed after the screen listed it, so the click finds it gone and
        // shows invalid_cfg_file.
        new File(Environment.getExternalStorageDirectory(), "cfg/a.cfg").delete();
        a.findViewById(R.id.btn_download_cfg_start).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.invalid_cfg_file), shadowOf(dialog).getMessage().toString());
    }

    /**
     * Fills len bytes with 0, 1, 2 and so on (the byte cast wraps them every 256) and writes the
     * chip tag's first three bytes at offsets 4 to 6; len must be at least 7 and the tag at least
     * 3 bytes, or arraycopy throws.
     */
    private void write(String dir, String name, int len, String chip) throws IOException {
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        folder.mkdirs();
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) i;
        }
        System.arraycopy(chip.getBytes(), 0, data, 4, 3);
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data);
        }
    }

    /**
     * Sorted so the comparison does not depend on the order the adapter lists files in.
     */
    private static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            names.add((String) spinner.getAdapter().getItem(i));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Selects the matching position; a name not in the adapter leaves the selection as it was.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
            }
        }
    }
}
