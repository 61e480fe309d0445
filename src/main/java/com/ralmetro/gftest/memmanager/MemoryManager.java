package com.ralmetro.gftest.memmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralmetro.device.FirmwarePool;
import com.ralmetro.device.SensorDevice;

import java.util.Arrays;

/**
 * App side of the firmware's memory manager: reads its config, sends the config for the next
 * start and turns its pool dump into a MemoryPoolInfo. Reports are posted to the main looper and
 * go to the callback set when they are delivered.
 */
public class MemoryManager {
    private static final String TAG = "MemoryManager";

    private static Context sContext;
    private static MemoryManager sInstance;

    private final FirmwarePool mPool;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MemoryManagerDataCallBack mCallBack = null;
    private boolean mLoaded = false;

    /** One manager per application: a new application gets a new manager. */
    public static synchronized MemoryManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sContext != app) {
            sContext = app;
            sInstance = new MemoryManager(app);
        }
        return sInstance;
    }

    private MemoryManager(Context context) {
        mPool = SensorDevice.get(context).memoryPool();
    }

    public void setMemoryManagerDataCallBack(MemoryManagerDataCallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * Asks the device for its state; reports the config in force, then whether the manager is
     * enabled and whether the config sent for the next start differs from it.
     */
    public void load() {
        int[] config = mPool.getConfig();
        final boolean needReboot = !Arrays.equals(config, mPool.getNextConfig());
        final boolean enabled = mPool.isEnabled();
        final MemoryManagerConfig inForce = toConfig(config);
        mLoaded = true;
        Log.d(TAG, "load: enabled " + enabled + " needReboot " + needReboot);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MemoryManagerDataCallBack callBack = mCallBack;
                if (callBack != null) {
                    callBack.onMemoryConfigFetched(inForce);
                }
            }
        });
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MemoryManagerDataCallBack callBack = mCallBack;
                if (callBack != null) {
                    callBack.onMemoryManagerEnabled(enabled, needReboot);
                }
            }
        });
    }

    /** Sends the config that takes force at the device's next start. */
    public void setMemoryConfig(MemoryManagerConfig config)
            throws MemoryManagerUnInitializationException, MemoryManagerDisableException {
        checkReady();
        int bits = (config.isDebug() ? FirmwarePool.CONFIG_DEBUG : 0)
                | (config.isBestMatch() ? FirmwarePool.CONFIG_BEST_MATCH : 0)
                | (config.isEraseWhenFree() ? FirmwarePool.CONFIG_ERASE_WHEN_FREE : 0)
                | (config.isRecordTime() ? FirmwarePool.CONFIG_RECORD_TIME : 0);
        Log.d(TAG, "setMemoryConfig: " + bits + " size " + config.getPoolSize());
        mPool.setNextConfig(bits, config.getPoolSize());
    }

    /** Reads the device's pool dump and reports it as a MemoryPoolInfo. */
    public void fetchMemoryInfo()
            throws MemoryManagerUnInitializationException, MemoryManagerDisableException {
        checkReady();
        final MemoryPoolInfo info = new MemoryPoolInfo(mPool.dump());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MemoryManagerDataCallBack callBack = mCallBack;
                if (callBack != null) {
                    callBack.onMemoryInfoFetched(info);
                }
            }
        });
    }

    private void checkReady() throws MemoryManagerUnInitializationException, MemoryManagerDisableException {
        if (!mLoaded) {
            throw new MemoryManagerUnInitializationException();
        }
        if (!mPool.isEnabled()) {
            throw new MemoryManagerDisableException();
        }
    }

    private static MemoryManagerConfig toConfig(int[] config) {
        return new MemoryManagerConfig.Builder()
                .setDebug((config[0] & FirmwarePool.CONFIG_DEBUG) != 0)
                .setBestMatch((config[0] & FirmwarePool.CONFIG_BEST_MATCH) != 0)
                .setEraseWhenFree((config[0] & FirmwarePool.CONFIG_ERASE_WHEN_FREE) != 0)
                .setRecordTime((config[0] & FirmwarePool.CONFIG_RECORD_TIME) != 0)
                .setPoolSize(config[1]).build();
    }

    public static abstract class MemoryManagerDataCallBack {
        public void onMemoryManagerEnabled(boolean enabled, boolean needReboot) {
        }

        public void onMemoryConfigFetched(MemoryManagerConfig config) {
        }

        public void onMemoryInfoFetched(MemoryPoolInfo memoryPoolInfo) {
        }
    }

    public static class MemoryManagerUnInitializationException extends Exception {
        public MemoryManagerUnInitializationException() {
            super("memory manager not loaded");
        }
    }

    public static class MemoryManagerDisableException extends Exception {
        public MemoryManagerDisableException() {
            super("memory manager disabled");
        }
    }
}
