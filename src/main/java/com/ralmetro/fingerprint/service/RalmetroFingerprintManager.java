/*
 * Wraps the SensorDevice obtained from the context with callback-style calls for test commands,
 * enrollment, authentication, removal and config reads. Device results and events are handed to
 * the main looper through one shared Handler, so these callbacks run on the main thread after the
 * call that caused them has returned. Test command results fan out to a list of registered
 * callbacks. Enroll and authenticate each wrap one caller callback in a SensorDevice.Listener, and
 * their CancellationSignal both stops the device and drops pending events.
 */
package com.ralmetro.fingerprint.service;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralmetro.device.SensorDevice;
import com.ralmetro.fingerprint.Constants;
import com.ralmetro.fingerprint.GFConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class RalmetroFingerprintManager {
    private static final String TAG = "RalmetroFingerprintManager";

    /**
     * Error code handed to onRemovalError when the device returns no removed finger id.
     */
    private static final int ERROR_UNABLE_TO_REMOVE = 6;

    private final SensorDevice mDevice;
    /**
     * Bound to the main looper, so every posted callback runs on the main thread whichever thread
     * made the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<TestCmdCallback> mTestCmdCallbacks = new ArrayList<TestCmdCallback>();

    public interface TestCmdCallback {
        void onTestCmd(int cmdId, HashMap<Integer, Object> result);
    }

    public interface UntrustedEnrollmentCallback {
        void onEnrollmentProgress(int fingerId, int remaining);

        void onEnrollmentHelp(int helpMsgId, CharSequence helpString);

        void onEnrollmentError(int errMsgId, CharSequence errString);

        void onEnrollmentAcquired(int acquireInfo);
    }

    public interface UntrustedAuthenticationCallback {
        void onAuthenticationSucceeded(int fingerId);

        void onAuthenticationFailed();

        void onAuthenticationError(int errorCode, CharSequence errString);

        void onAuthenticationHelp(int helpCode, CharSequence helpString);

        void onAuthenticationAcquired(int acquireInfo);
    }

    public interface UntrustedRemovalCallback {
        void onRemovalSucceeded(int fingerId);

        void onRemovalError(int errMsgId, CharSequence errString);
    }

    public RalmetroFingerprintManager(Context context) {
        mDevice = SensorDevice.get(context);
    }

    /**
     * Builds a fresh GFConfig from three device reads on each call, so changing one returned
     * object never touches another.
     */
    public GFConfig getConfig() {
        GFConfig config = new GFConfig();
        config.mChipType = mDevice.getChipType();
        config.mChipSeries = mDevice.getChipSeries();
        config.mEnrollingMinTemplates = mDevice.getEnrollingMinTemplates();
        return config;
    }

    public void testCmd(int cmdId) {
        testCmd(cmdId, null);
    }

    /**
     * Sends a command. Its result reaches the callbacks registered at that time on the main
     * thread, always after this call has returned; null when the device gave no answer.
     */
    public void testCmd(final int cmdId, byte[] params) {
        Log.d(TAG, "testCmd " + Constants.testCmdIdToString(cmdId));
        // The device is queried on the caller's thread; only the delivery is deferred to the main
        // looper.
        final HashMap<Integer, Object> result = mDevice.testCmd(cmdId, params);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating a copy lets a callback unregister itself or register another during
                // delivery without a ConcurrentModificationException.
                for (TestCmdCallback callback : new ArrayList<TestCmdCallback>(mTestCmdCallbacks)) {
                    callback.onTestCmd(cmdId, result);
                }
            }
        });
    }

    public void registerTestCmdCallback(TestCmdCallback callback) {
        // The contains check, by equals, keeps duplicates out, so registering twice still yields
        // one call per result and a single unregister removes the callback.
        if (!mTestCmdCallbacks.contains(callback)) {
            mTestCmdCallbacks.add(callback);
        }
    }

    public void unregisterTestCmdCallback(TestCmdCallback callback) {
        mTestCmdCallbacks.remove(callback);
    }

    public boolean hasEnrolledUntrustedFingerprint() {
        return mDevice.hasFingerprint();
    }

    /**
     * cancel must not be null: it is dereferenced when the cancel listener is hooked and again on
     * every delivered event.
     */
    public void untrustedEnroll(final CancellationSignal cancel,
            final UntrustedEnrollmentCallback callback) {
        final SensorDevice.Listener listener = new SensorDevice.Listener() {
            @Override
            public void onEnrollProgress(final int fingerId, final int remaining) {
                post(cancel, new Runnable() {
                    @Override
                    public void run() {
                        callback.onEnrollmentProgress(fingerId, remaining);
                    }
                });
            }

            // Match events are ignored while enrolling; only progress is forwarded to the
            // callback.
            @Override
            public void onMatched(int fingerId) {
            }

            @Override
            public void onNotMatched() {
            }
        };
        // The device is started before cancel is hooked: if cancel was already signalled,
        // setOnCancelListener runs the listener at once, which then cancels this just-started
        // operation.
        mDevice.enroll(listener);
        stopOnCancel(cancel, listener);
    }

    public void untrustedAuthenticate(final CancellationSignal cancel,
            final UntrustedAuthenticationCallback callback) {
        final SensorDevice.Listener listener = new SensorDevice.Listener() {
            @Override
            public void onEnrollProgress(int fingerId, int remaining) {
            }

            @Override
            public void onMatched(final int fingerId) {
                post(cancel, new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationSucceeded(fingerId);
                    }
                });
            }

            @Override
            public void onNotMatched() {
                post(cancel, new Runnable() {
                    @Override
                    public void run() {
                        callback.onAuthenticationFailed();
                    }
                });
            }
        };
        mDevice.authenticate(listener);
        stopOnCancel(cancel, listener);
    }

    public void untrustedRemove(final UntrustedRemovalCallback callback) {
        // Runs on the caller's thread; a null result is reported below as ERROR_UNABLE_TO_REMOVE.
        final Integer fingerId = mDevice.removeFingerprint();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // There is no CancellationSignal here, so this result is always delivered.
                if (fingerId != null) {
                    callback.onRemovalSucceeded(fingerId);
                } else {
                    callback.onRemovalError(ERROR_UNABLE_TO_REMOVE, "No fingerprint to remove");
                }
            }
        });
    }

    /**
     * Ties a cancel to the given listener, so the device stops the very operation that listener
     * was started with.
     */
    private void stopOnCancel(CancellationSignal cancel, final SensorDevice.Listener listener) {
        cancel.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                // Runs on whichever thread calls cancel(); post() separately drops events that are
                // still queued.
                mDevice.cancel(listener);
            }
        });
    }

    /** An event posted before a cancel but not yet delivered is dropped. */
    private void post(final CancellationSignal cancel, final Runnable event) {
        // Events posted after the cancel are dropped the same way, because isCanceled is checked
        // on the main thread at delivery, not when the event is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancel.isCanceled()) {
                    event.run();
                }
            }
        });
    }
}
