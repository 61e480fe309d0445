/*
 * Stand-in for the sensor firmware's memory pool (part of the SensorDevice stand-in). Not the real
 * firmware: it keeps a block list in address order and hands the app a raw dump of it.
 *
 * Config word: CONFIG_* bits plus a pool size in bytes. Dump (little endian):
 *   int config bits, long start address, int pool size,
 *   [int used bytes, int used blocks, int most used bytes, int most used blocks]  (only with CONFIG_DEBUG)
 *   int block count, then per block in address order:
 *   long address, int size, int used size, int flag (NODE_*), long timestamp, int n, n bytes UTF-8 call stack.
 */
package com.ralmetro.device;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FirmwarePool {
    private static final String TAG = "FirmwarePool";

    public static final int CONFIG_DEBUG = 1;
    public static final int CONFIG_BEST_MATCH = 1 << 1;
    public static final int CONFIG_ERASE_WHEN_FREE = 1 << 2;
    public static final int CONFIG_RECORD_TIME = 1 << 3;

    /** Block flags in the dump: NODE_USED for a used block; NODE_ERASED for a free block whose bytes are all erased. */
    public static final int NODE_USED = 1;
    private static final int NODE_ERASED = 1 << 1;

    private static final long START_ADDR = 0x20000000L;
    private static final int ALIGNMENT = 8;

    private int mConfig = CONFIG_DEBUG | CONFIG_BEST_MATCH | CONFIG_ERASE_WHEN_FREE | CONFIG_RECORD_TIME;
    private int mPoolSize = 4 * 1024 * 1024;
    private int mNextConfig = mConfig;
    private int mNextPoolSize = mPoolSize;
    private boolean mEnabled = true;

    private final List<Block> mBlocks = new ArrayList<>();
    private int mUsedBytes;
    private int mUsedCount;
    private int mMaxUsedBytes;
    private int mMaxUsedCount;
    private long mBootNanos;
    private long mLastTick;

    private static class Block {
        long mAddr;
        int mSize;
        int mUsedSize;
        boolean mUsed;
        boolean mDirty;
        long mTimestamp;
        String mCallStack;

        Block(long addr, int size) {
            mAddr = addr;
            mSize = size;
        }
    }

    public FirmwarePool() {
        layPool();
    }

    /** Allocates a block of at least size bytes; returns its address, 0 when no free block fits. */
    public long alloc(int size, String caller) {
        if (size <= 0) {
            return 0;
        }
        int need = (size + ALIGNMENT - 1) / ALIGNMENT * ALIGNMENT;
        boolean bestMatch = (mConfig & CONFIG_BEST_MATCH) != 0;
        int found = -1;
        for (int i = 0; i < mBlocks.size(); i++) {
            Block b = mBlocks.get(i);
            if (b.mUsed || b.mSize < need) {
                continue;
            }
            if (found < 0 || b.mSize < mBlocks.get(found).mSize) {
                found = i;
            }
            if (!bestMatch) {
                break;
            }
        }
        if (found < 0) {
            Log.d(TAG, "alloc " + size + " failed");
            return 0;
        }
        Block block = mBlocks.get(found);
        if (block.mSize > need) {
            Block rest = new Block(block.mAddr + need, block.mSize - need);
            rest.mDirty = block.mDirty;
            rest.mTimestamp = block.mTimestamp;
            mBlocks.add(found + 1, rest);
            block.mSize = need;
        }
        block.mUsed = true;
        block.mDirty = true;
        block.mUsedSize = size;
        block.mTimestamp = now();
        block.mCallStack = (mConfig & CONFIG_DEBUG) != 0 ? caller : null;
        if ((mConfig & CONFIG_DEBUG) != 0) {
            mUsedBytes += block.mSize;
            mUsedCount++;
            mMaxUsedBytes = Math.max(mMaxUsedBytes, mUsedBytes);
            mMaxUsedCount = Math.max(mMaxUsedCount, mUsedCount);
        }
        Log.d(TAG, "alloc " + size + " at 0x" + Long.toHexString(block.mAddr));
        return block.mAddr;
    }

    /** Frees the used block at addr; it joins its free neighbours. Other addresses are ignored. */
    public void free(long addr) {
        int i = 0;
        while (i < mBlocks.size() && !(mBlocks.get(i).mUsed && mBlocks.get(i).mAddr == addr)) {
            i++;
        }
        if (i == mBlocks.size()) {
            Log.d(TAG, "free 0x" + Long.toHexString(addr) + ": no used block");
            return;
        }
        Block block = mBlocks.get(i);
        if ((mConfig & CONFIG_DEBUG) != 0) {
            mUsedBytes -= block.mSize;
            mUsedCount--;
        }
        block.mUsed = false;
        block.mUsedSize = 0;
        block.mCallStack = null;
        block.mDirty = (mConfig & CONFIG_ERASE_WHEN_FREE) == 0;
        block.mTimestamp = now();
        if (i + 1 < mBlocks.size() && !mBlocks.get(i + 1).mUsed) {
            Block next = mBlocks.remove(i + 1);
            block.mSize += next.mSize;
            block.mDirty |= next.mDirty;
        }
        if (i > 0 && !mBlocks.get(i - 1).mUsed) {
            Block prev = mBlocks.get(i - 1);
            mBlocks.remove(i);
            prev.mSize += block.mSize;
            prev.mDirty |= block.mDirty;
            prev.mTimestamp = block.mTimestamp;
        }
    }

    /** The config sent for the next start takes force; the pool is laid anew. */
    public void restart() {
        mConfig = mNextConfig;
        mPoolSize = mNextPoolSize;
        layPool();
    }

    /** Turns the firmware's memory manager off or on. */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** {config bits, pool size} in force. */
    public int[] getConfig() {
        return new int[] {mConfig, mPoolSize};
    }

    /** {config bits, pool size} sent for the next start. */
    public int[] getNextConfig() {
        return new int[] {mNextConfig, mNextPoolSize};
    }

    public void setNextConfig(int config, int poolSize) {
        mNextConfig = config;
        mNextPoolSize = poolSize;
    }

    /** The raw dump of the pool, laid out as described at the top of this file. */
    public byte[] dump() {
        List<byte[]> stacks = new ArrayList<>();
        int length = 4 + 8 + 4 + 16 + 4;
        for (Block b : mBlocks) {
            byte[] stack = b.mCallStack == null ? new byte[0] : b.mCallStack.getBytes(StandardCharsets.UTF_8);
            stacks.add(stack);
            length += 8 + 4 + 4 + 4 + 8 + 4 + stack.length;
        }
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(mConfig).putLong(START_ADDR).putInt(mPoolSize);
        if ((mConfig & CONFIG_DEBUG) != 0) {
            buf.putInt(mUsedBytes).putInt(mUsedCount).putInt(mMaxUsedBytes).putInt(mMaxUsedCount);
        }
        buf.putInt(mBlocks.size());
        for (int i = 0; i < mBlocks.size(); i++) {
            Block b = mBlocks.get(i);
            int flag = b.mUsed ? NODE_USED : (b.mDirty ? 0 : NODE_ERASED);
            buf.putLong(b.mAddr).putInt(b.mSize).putInt(b.mUsedSize).putInt(flag).putLong(b.mTimestamp);
            buf.putInt(stacks.get(i).length).put(stacks.get(i));
        }
        byte[] out = new byte[buf.position()];
        System.arraycopy(buf.array(), 0, out, 0, out.length);
        return out;
    }

    private void layPool() {
        mBlocks.clear();
        mBlocks.add(new Block(START_ADDR, mPoolSize));
        mUsedBytes = 0;
        mUsedCount = 0;
        mMaxUsedBytes = 0;
        mMaxUsedCount = 0;
        mBootNanos = System.nanoTime();
        mLastTick = 0;
        Log.d(TAG, "pool laid: config " + mConfig + " size " + mPoolSize);
    }

    /** Microseconds since the pool was laid, rising at every step; 0 when record time is off. */
    private long now() {
        if ((mConfig & CONFIG_RECORD_TIME) == 0) {
            return 0;
        }
        mLastTick = Math.max(mLastTick + 1, (System.nanoTime() - mBootNanos) / 1000);
        return mLastTick;
    }
}
