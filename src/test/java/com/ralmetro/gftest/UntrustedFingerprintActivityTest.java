/*
 * Robolectric tests of UntrustedFingerprintActivity that drive the shared SensorDevice by hand:
 * touch puts a finger on the sensor, and the main looper is then idled so the activity's answers
 * reach its views. They cover enrolment progress on the ring, authentication after enrolment,
 * deletion from a long-click dialog, a shorter enrolment chosen from the options menu, and
 * cancelling an enrolment when the activity pauses.
 */
package com.ralmetro.gftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralmetro.device.SensorDevice;
import com.ralmetro.fingerprint.service.RalmetroFingerprintManager;
import com.ralmetro.gftest.widget.HoloCircularProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UntrustedFingerprintActivityTest {
    /**
     * SensorDevice.get gives one device per application, so this is the device the activity talks
     * to, and each test starts with a new one.
     */
    private final SensorDevice mDevice = SensorDevice.get(RuntimeEnvironment.getApplication());

    @Test
    public void enrolsAuthenticatesAndDeletes() {
        UntrustedFingerprintActivity a =
                Robolectric.buildActivity(UntrustedFingerprintActivity.class).setup().get();
        HoloCircularProgressBar ring = a.findViewById(R.id.fingerprint_progress_bar);
        TextView fingerprint = a.findViewById(R.id.untrusted_fingerprint);
        TextView error = a.findViewById(R.id.error_text);

        a.findViewById(R.id.fingerprint_add).performClick();
        touch(7);
        // The device asks for eight samples by default and the ring runs to 10000, so one sample
        // fills 10000 / 8 = 1250.
        assertEquals(10000F / 8, ring.getProgress(), 0.01F);
        for (int i = 1; i < 8; i++) {
            touch(7);
        }
        assertEquals(10000F, ring.getProgress(), 0.01F);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(a.getString(R.string.fingerprint_name), fingerprint.getText().toString());

        mDevice.touch(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fingerprint.getBackground());
        // A match ends the device's session, so this not-matched event reaches the activity only
        // if it started authenticating again.
        mDevice.touch(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.authentication_failed), error.getText().toString());

        fingerprint.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.fingerprint_add).getVisibility());
        assertFalse(new RalmetroFingerprintManager(a).hasEnrolledUntrustedFingerprint());
    }

    @Test
    public void fewerStepsChosenInTheOptionsMenuEndEnrolmentEarly() {
        UntrustedFingerprintActivity a =
                Robolectric.buildActivity(UntrustedFingerprintActivity.class).setup().get();
        // Item 3 of the dialog opened by menu item 2 is expected to lower the samples needed,
        // since four touches below fill the ring.
        shadowOf(a).clickMenuItem(2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);

        a.findViewById(R.id.fingerprint_add).performClick();
        for (int i = 0; i < 4; i++) {
            touch(5);
        }
        HoloCircularProgressBar ring = a.findViewById(R.id.fingerprint_progress_bar);
        assertEquals(10000F, ring.getProgress(), 0.01F);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // the enrolment replaced after four samples kept its fingerprint
        TextView fingerprint = a.findViewById(R.id.untrusted_fingerprint);
        mDevice.touch(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fingerprint.getBackground());
    }

    @Test
    public void leavingDuringEnrolmentCancelsIt() {
        ActivityController<UntrustedFingerprintActivity> c =
                Robolectric.buildActivity(UntrustedFingerprintActivity.class).setup();
        c.get().findViewById(R.id.fingerprint_add).performClick();
        touch(5);
        touch(5);
        // On the device only cancel drops an enrolment without keeping it; a new enroll or
        // authenticate would keep finger 5 after two samples, so the last assertion expects pause
        // to cancel. Cancel also clears the session, so the third touch is ignored and the ring
        // stays at 2 × 1250 = 2500.
        c.pause();
        touch(5);

        HoloCircularProgressBar ring = c.get().findViewById(R.id.fingerprint_progress_bar);
        assertEquals(2 * 10000F / 8, ring.getProgress(), 0.01F);
        assertFalse(new RalmetroFingerprintManager(c.get()).hasEnrolledUntrustedFingerprint());
    }

    private void touch(int fingerId) {
        mDevice.touch(fingerId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
