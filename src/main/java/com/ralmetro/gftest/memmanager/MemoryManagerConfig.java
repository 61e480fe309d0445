/*
 * Immutable memory manager config built through Builder. MemoryManager.toConfig builds one from
 * the firmware's config words, and setMemoryConfig turns one back into flag bits plus a pool size.
 */
package com.ralmetro.gftest.memmanager;

/**
 * The firmware memory manager's config: debug, best match, erase when free, record time and the
 * pool size in bytes.
 */
public class MemoryManagerConfig {
    private final boolean mDebug;
    private final boolean mBestMatch;
    private final boolean mEraseWhenFree;
    private final boolean mRecordTime;
    private final int mPoolSize;

    /**
     * Copies the builder's values, so changing or reusing the builder after build() leaves this
     * object as it was.
     */
    private MemoryManagerConfig(Builder builder) {
        mDebug = builder.mDebug;
        mBestMatch = builder.mBestMatch;
        mEraseWhenFree = builder.mEraseWhenFree;
        mRecordTime = builder.mRecordTime;
        mPoolSize = builder.mPoolSize;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public boolean isBestMatch() {
        return mBestMatch;
    }

    public boolean isEraseWhenFree() {
        return mEraseWhenFree;
    }

    public boolean isRecordTime() {
        return mRecordTime;
    }

    public int getPoolSize() {
        return mPoolSize;
    }

    /**
     * Fields start as false and 0, so any setter that is not called leaves that value off or zero;
     * setters return the builder for chaining.
     */
    public static class Builder {
        private boolean mDebug;
        private boolean mBestMatch;
        private boolean mEraseWhenFree;
        private boolean mRecordTime;
        private int mPoolSize;

        public Builder setDebug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder setBestMatch(boolean bestMatch) {
            mBestMatch = bestMatch;
            return this;
        }

        public Builder setEraseWhenFree(boolean eraseWhenFree) {
            mEraseWhenFree = eraseWhenFree;
            return this;
        }

        public Builder setRecordTime(boolean recordTime) {
            mRecordTime = recordTime;
            return this;
        }

        /**
         * Any int is accepted here, including 0 or a negative size.
         */
        public Builder setPoolSize(int poolSize) {
            mPoolSize = poolSize;
            return this;
        }

        /**
         * Each call returns a new config from the values set so far.
         */
        public MemoryManagerConfig build() {
            return new MemoryManagerConfig(this);
        }
    }
}
