/*
 * Checks that a test command's reply reaches a registered callback only once the main looper runs,
 * never during testCmd itself, and that a callback removed before the looper runs gets no reply
 * for a command sent while it was still registered.
 */
package com.ralmetro.fingerprint.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RalmetroFingerprintManagerTest {

    @Test
    public void replyComesAfterTheCallAndOnlyToRegisteredCallbacks() {
        RalmetroFingerprintManager manager =
                new RalmetroFingerprintManager(RuntimeEnvironment.getApplication());
        final List<Integer> replies = new ArrayList<Integer>();
        RalmetroFingerprintManager.TestCmdCallback callback = (cmdId, result) -> replies.add(cmdId);
        manager.registerTestCmdCallback(callback);

        manager.testCmd(31);
        assertEquals(0, replies.size());
        // Runs the tasks queued on the main looper, which is where the reply is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(31), replies);

        manager.testCmd(31);
        // Unregistered while the second reply is still queued, so after idling the list must still
        // hold only the first reply.
        manager.unregisterTestCmdCallback(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(31), replies);
    }
}
