/*
 * Stand-in for the fingerprint sensor device: its firmware (which owns the memory pool) and the
 * vendor service behind it. Not the real device; it computes its answers from what it is given.
 */
package com.ralmetro.device;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.zip.CRC32;

public class SensorDevice {
    private static Context sContext;
    private static SensorDevice sInstance;

    private static final int RESULT_OK = 0;
    private static final int RESULT_BAD_PARAM = 1;
    private static final int RESULT_UNKNOWN_CMD = 2;

    private static final int TOKEN_FW = 5000;
    private static final int TOKEN_CFG = 5001;

    // the lengths the app accepts for a firmware and a config file
    private static final int FW_LENGTH = 43022;
    private static final int MILAN_A_FW_LENGTH = 1024 * 5;
    private static final int CFG_LENGTH = 0x00F9;
    private static final int MILAN_A_CFG_LENGTH = 0x0100;

    private static final int RAW_ROWS = 96;
    private static final int RAW_COLS = 96;

    private static final int MODE_IDLE = 0;
    private static final int MODE_IMAGE = 1;

    private final FirmwarePool mMemoryPool = new FirmwarePool();

    private int mChipType = 0;
    private int mChipSeries = 0;
    private int mEnrollingMinTemplates = 8;
    private boolean mAttached = true;

    private int mMode = MODE_IDLE;
    private byte[] mFirmware = null;
    private byte[] mConfig = null;

    private Listener mSession = null;
    private boolean mEnrolling = false;
    private int mSamples = 0;
    private int mSampleFinger = 0;
    private Integer mEnrolledFinger = null;

    /** Events of a running enrolment or authentication. */
    public interface Listener {
        void onEnrollProgress(int fingerId, int remaining);

        void onMatched(int fingerId);

        void onNotMatched();
    }

    /** One device per application: a new application (a new test) gets a new device. */
    public static synchronized SensorDevice get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sContext != app) {
            sContext = app;
            sInstance = new SensorDevice();
        }
        return sInstance;
    }

    /** The firmware's memory pool. */
    public FirmwarePool memoryPool() {
        return mMemoryPool;
    }

    public synchronized int getChipType() {
        return mChipType;
    }

    public synchronized void setChipType(int chipType) {
        mChipType = chipType;
    }

    public synchronized int getChipSeries() {
        return mChipSeries;
    }

    public synchronized void setChipSeries(int chipSeries) {
        mChipSeries = chipSeries;
    }

    public synchronized int getEnrollingMinTemplates() {
        return mEnrollingMinTemplates;
    }

    public synchronized void setEnrollingMinTemplates(int minTemplates) {
        mEnrollingMinTemplates = minTemplates;
    }

    /** A sensor that is not attached answers no command. */
    public synchronized void setAttached(boolean attached) {
        mAttached = attached;
    }

    /** Runs a test command; the answer, or null when the sensor gives none. */
    public synchronized HashMap<Integer, Object> testCmd(int cmdId, byte[] params) {
        if (!mAttached) {
            return null;
        }
        HashMap<Integer, Object> result = new HashMap<Integer, Object>();
        switch (cmdId) {
            case 6:
                spiPerformance(result);
                break;
            case 25:
                mSession = null;
                mEnrolling = false;
                result.put(100, RESULT_OK);
                break;
            case 28:
            case 29:
            case 30:
                result.put(100, download(cmdId, params));
                break;
            case 31:
                mFirmware = null;
                mConfig = null;
                result.put(100, RESULT_OK);
                break;
            default:
                result.put(100, RESULT_UNKNOWN_CMD);
                break;
        }
        return result;
    }

    private void spiPerformance(HashMap<Integer, Object> result) {
        long start = System.nanoTime();

        mMode = MODE_IMAGE;
        long modeDone = System.nanoTime();

        CRC32 crc = new CRC32();
        if (mFirmware != null) {
            crc.update(mFirmware);
        }
        String version = String.format("%s_%08x", mFirmware == null ? "rom" : "ram", crc.getValue());
        long versionDone = System.nanoTime();

        byte[] raw = new byte[RAW_ROWS * RAW_COLS * 2];
        for (int i = 0; i < raw.length; i += 2) {
            int pixel = (i / 2) % RAW_COLS + (i / 2) / RAW_COLS;
            raw[i] = (byte) pixel;
            raw[i + 1] = (byte) (pixel >> 8);
        }
        long imageDone = System.nanoTime();
        mMode = MODE_IDLE;

        result.put(100, RESULT_OK);
        result.put(400, toMs(imageDone - start));
        result.put(401, toMs(modeDone - start));
        result.put(405, toMs(versionDone - modeDone));
        result.put(406, toMs(imageDone - versionDone));
        result.put(407, raw.length);
        result.put(202, version);
    }

    private static Integer toMs(long nanos) {
        return (int) (nanos / 1000000L);
    }

    /** Decodes token, length, bytes (little endian ints) and keeps what is accepted. */
    private int download(int cmdId, byte[] params) {
        HashMap<Integer, byte[]> decoded = new HashMap<Integer, byte[]>();
        ByteBuffer in = ByteBuffer.wrap(params == null ? new byte[0] : params)
                .order(ByteOrder.LITTLE_ENDIAN);
        while (in.remaining() > 0) {
            if (in.remaining() < 8) {
                return RESULT_BAD_PARAM;
            }
            int token = in.getInt();
            int len = in.getInt();
            if (len < 0 || len > in.remaining()) {
                return RESULT_BAD_PARAM;
            }
            byte[] data = new byte[len];
            in.get(data);
            decoded.put(token, data);
        }

        byte[] fw = decoded.get(TOKEN_FW);
        byte[] cfg = decoded.get(TOKEN_CFG);
        switch (cmdId) {
            case 28:
                if (fw == null || cfg != null
                        || (fw.length != FW_LENGTH && fw.length != MILAN_A_FW_LENGTH)) {
                    return RESULT_BAD_PARAM;
                }
                mFirmware = fw;
                break;
            case 29:
                if (cfg == null || fw != null
                        || (cfg.length != CFG_LENGTH && cfg.length != MILAN_A_CFG_LENGTH)) {
                    return RESULT_BAD_PARAM;
                }
                mConfig = cfg;
                break;
            default:
                if (fw == null || cfg == null || fw.length != MILAN_A_FW_LENGTH
                        || cfg.length != MILAN_A_CFG_LENGTH) {
                    return RESULT_BAD_PARAM;
                }
                mFirmware = fw;
                mConfig = cfg;
                break;
        }
        return RESULT_OK;
    }

    /** Starts an enrolment; it replaces a running request. */
    public synchronized void enroll(Listener listener) {
        endSession();
        mSession = listener;
        mEnrolling = true;
        mSamples = 0;
    }

    /** Starts an authentication; it replaces a running request. */
    public synchronized void authenticate(Listener listener) {
        endSession();
        mSession = listener;
        mEnrolling = false;
    }

    /** Stops the request of this listener, if it still runs; a stopped enrolment keeps nothing. */
    public synchronized void cancel(Listener listener) {
        if (mSession == listener) {
            mSession = null;
            mEnrolling = false;
        }
    }

    public synchronized boolean hasFingerprint() {
        return mEnrolledFinger != null;
    }

    /** Deletes the fingerprint; its id, or null when there is none. */
    public synchronized Integer removeFingerprint() {
        Integer id = mEnrolledFinger;
        mEnrolledFinger = null;
        return id;
    }

    /** A finger is put on the sensor. */
    public synchronized void touch(int fingerId) {
        if (mSession == null) {
            return;
        }
        Listener listener = mSession;
        if (mEnrolling) {
            mSamples++;
            mSampleFinger = fingerId;
            int remaining = mEnrollingMinTemplates - mSamples;
            if (remaining <= 0) {
                remaining = 0;
                endSession();
            }
            listener.onEnrollProgress(fingerId, remaining);
        } else if (mEnrolledFinger != null && mEnrolledFinger == fingerId) {
            mSession = null;
            listener.onMatched(fingerId);
        } else {
            listener.onNotMatched();
        }
    }

    /** An enrolment that ends with at least one sample keeps its fingerprint. */
    private void endSession() {
        if (mEnrolling && mSamples > 0) {
            mEnrolledFinger = mSampleFinger;
        }
        mSession = null;
        mEnrolling = false;
    }
}
