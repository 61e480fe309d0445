package com.ralmetro.gftest.memmanager;

import android.util.Log;

import com.ralmetro.device.FirmwarePool;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pool as the firmware dumped it: start address, size, its blocks (used and freed) and, when
 * debug is on, the firmware's usage counters. Counts, sizes, fragments and the usage map are
 * computed here from the blocks.
 */
public class MemoryPoolInfo {
    private static final String TAG = "MemoryPoolInfo";

    private final long mStartAddr;
    private final int mSize;
    private final MemoryPoolDebugInfo mDebugInfo;
    private final List<MemoryNode> mUsedNodes = new ArrayList<>();
    private final List<MemoryNode> mFreedNodes = new ArrayList<>();

    /** Reads a dump laid out as FirmwarePool.dump() describes. */
    MemoryPoolInfo(byte[] dump) {
        ByteBuffer buf = ByteBuffer.wrap(dump).order(ByteOrder.LITTLE_ENDIAN);
        int config = buf.getInt();
        mStartAddr = buf.getLong();
        mSize = buf.getInt();
        if ((config & FirmwarePool.CONFIG_DEBUG) != 0) {
            mDebugInfo = new MemoryPoolDebugInfo(buf.getInt(), buf.getInt(), buf.getInt(), buf.getInt());
        } else {
            mDebugInfo = null;
        }
        int count = buf.getInt();
        for (int i = 0; i < count; i++) {
            long addr = buf.getLong();
            int size = buf.getInt();
            int usedSize = buf.getInt();
            int flag = buf.getInt();
            long timestamp = buf.getLong();
            byte[] stack = new byte[buf.getInt()];
            buf.get(stack);
            MemoryNode node = new MemoryNode(addr, size, usedSize, flag, timestamp,
                    new String(stack, StandardCharsets.UTF_8));
            if ((flag & FirmwarePool.NODE_USED) != 0) {
                mUsedNodes.add(node);
            } else {
                mFreedNodes.add(node);
            }
        }
        Log.d(TAG, "dump read: " + mUsedNodes.size() + " used, " + mFreedNodes.size() + " freed");
    }

    public long getStartAddr() {
        return mStartAddr;
    }

    /** One past the pool's last byte. */
    public long getEndAddr() {
        return mStartAddr + mSize;
    }

    public int getSize() {
        return mSize;
    }

    public int getFreeNodeSize() {
        return sizeOf(mFreedNodes);
    }

    public int getFreedNodeCount() {
        return mFreedNodes.size();
    }

    public int getUsedNodeCount() {
        return mUsedNodes.size();
    }

    public int getUsedNodeSize() {
        return sizeOf(mUsedNodes);
    }

    /** Bytes of used blocks beyond what was asked for. */
    public int getInternalFragmentSize() {
        int size = 0;
        for (MemoryNode node : mUsedNodes) {
            size += node.getSize() - node.getUsedSize();
        }
        return size;
    }

    /** Used blocks larger than what was asked for. */
    public int getInternalFragmentCount() {
        int count = 0;
        for (MemoryNode node : mUsedNodes) {
            if (node.getSize() > node.getUsedSize()) {
                count++;
            }
        }
        return count;
    }

    /** Null when the firmware's debug is off. */
    public MemoryPoolDebugInfo getMemoryPoolDebugInfo() {
        return mDebugInfo;
    }

    public List<MemoryNode> getUsedMemoryList() {
        return new ArrayList<>(mUsedNodes);
    }

    public List<MemoryNode> getUsedNodeListByAddr() {
        return byAddr(mUsedNodes);
    }

    public List<MemoryNode> getFreedNodeListByAddr() {
        return byAddr(mFreedNodes);
    }

    /** Used nodes whose size lies in [minSize, maxSize], by address. */
    public List<MemoryNode> getUsedMemoryNodes(int minSize, int maxSize) {
        return inRange(mUsedNodes, minSize, maxSize);
    }

    /** Freed nodes whose size lies in [minSize, maxSize], by address. */
    public List<MemoryNode> getFreedMemoryNodes(int minSize, int maxSize) {
        return inRange(mFreedNodes, minSize, maxSize);
    }

    /**
     * One entry per granularity bytes from the start address (a partial last unit is dropped); an
     * entry is set when a used block covers any of its bytes.
     */
    public boolean[] getMemoryUsageMap(int granularity) {
        boolean[] map = new boolean[mSize / granularity];
        for (MemoryNode node : mUsedNodes) {
            long first = (node.getAddr() - mStartAddr) / granularity;
            long last = (node.getAddr() - mStartAddr + node.getSize() - 1) / granularity;
            for (long i = first; i <= last && i < map.length; i++) {
                map[(int) i] = true;
            }
        }
        return map;
    }

    private static int sizeOf(List<MemoryNode> nodes) {
        int size = 0;
        for (MemoryNode node : nodes) {
            size += node.getSize();
        }
        return size;
    }

    private static List<MemoryNode> byAddr(List<MemoryNode> nodes) {
        List<MemoryNode> sorted = new ArrayList<>(nodes);
        Collections.sort(sorted, new Comparator<MemoryNode>() {
            @Override
            public int compare(MemoryNode a, MemoryNode b) {
                return Long.compare(a.getAddr(), b.getAddr());
            }
        });
        return sorted;
    }

    private static List<MemoryNode> inRange(List<MemoryNode> nodes, int minSize, int maxSize) {
        List<MemoryNode> found = new ArrayList<>();
        for (MemoryNode node : byAddr(nodes)) {
            if (node.getSize() >= minSize && node.getSize() <= maxSize) {
                found.add(node);
            }
        }
        return found;
    }

    /** A block of the pool; a freed block has used size 0. The call stack is empty when not recorded. */
    public static class MemoryNode {
        private final long mAddr;
        private final int mSize;
        private final int mUsedSize;
        private final int mFlag;
        private final long mTimestamp;
        private final String mCallStack;

        MemoryNode(long addr, int size, int usedSize, int flag, long timestamp, String callStack) {
            mAddr = addr;
            mSize = size;
            mUsedSize = usedSize;
            mFlag = flag;
            mTimestamp = timestamp;
            mCallStack = callStack;
        }

        public long getAddr() {
            return mAddr;
        }

        public int getSize() {
            return mSize;
        }

        public int getUsedSize() {
            return mUsedSize;
        }

        public int getFlag() {
            return mFlag;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public String getCallStack() {
            return mCallStack;
        }
    }

    /** The firmware's counters: bytes and blocks in use now and at most so far. */
    public static class MemoryPoolDebugInfo {
        private final int mUsedMemorySize;
        private final int mUsedNodeCount;
        private final int mMaxUsedMemorySize;
        private final int mMaxUsedNodeCount;

        MemoryPoolDebugInfo(int usedMemorySize, int usedNodeCount, int maxUsedMemorySize, int maxUsedNodeCount) {
            mUsedMemorySize = usedMemorySize;
            mUsedNodeCount = usedNodeCount;
            mMaxUsedMemorySize = maxUsedMemorySize;
            mMaxUsedNodeCount = maxUsedNodeCount;
        }

        public int getUsedMemorySize() {
            return mUsedMemorySize;
        }

        public int getUsedNodeCount() {
            return mUsedNodeCount;
        }

        public int getMaxUsedMemorySize() {
            return mMaxUsedMemorySize;
        }

        public int getMaxUsedNodeCount() {
            return mMaxUsedNodeCount;
        }
    }
}
