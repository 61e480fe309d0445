/*
 * Shows a memory pool's total, used and unused size plus a per-kilobyte usage map, filled from a
 * shared MemoryManager. onCreate gets the manager and binds the views; onResume installs a fresh
 * MemoryCallback and calls load(), and onPause clears the callback. The callback stores the config
 * in mConfig and answers an enabled report with getMemoryInfo(). When pool info arrives it logs
 * the pool and its nodes, then passes the info to updateView. The config must reach
 * onMemoryConfigFetched before any pool info arrives, because both the info handler and updateView
 * read mConfig without a null check.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;
import com.ralmetro.gftest.memmanager.MemoryPoolInfo;
import com.ralmetro.gftest.widget.PixelMapView;

import java.text.DecimalFormat;

public class MemoryFragmentActivity extends Activity {

    private final static String TAG = "MemoryFragmentActivity";
    /**
     * Last config delivered to the callback; its debug flag picks which used-size figures are
     * logged and displayed.
     */
    private MemoryManagerConfig mConfig;

    /**
     * Receives manager reports; a new instance is set on each resume and cleared again on pause.
     */
    private class MemoryCallback extends MemoryManager.MemoryManagerDataCallBack
    {
        /**
         * Info is requested only when the manager reports itself enabled; a disabled report is
         * just logged.
         */
        @Override
        public void onMemoryManagerEnabled(boolean enabled, boolean needReboot)
        {
            Log.d(TAG, "memoryManager enable:" + enabled);
            Log.d(TAG, "memoryManager enableReboot: " + needReboot);
            if(enabled)
            {
                getMemoryInfo();
            }
        }

        @Override
        public void onMemoryConfigFetched(MemoryManagerConfig config)
        {
            mConfig = config;
            Log.d(TAG, "onMemoryConfigFetched debug: " + config.isDebug());
            Log.d(TAG, "onMemoryConfigFetched bestMatch: " + config.isBestMatch());
            Log.d(TAG, "onMemoryConfigFetched eraseWhenFree: " + config.isEraseWhenFree());
            Log.d(TAG, "onMemoryConfigFetched recordTime: " + config.isRecordTime());
            Log.d(TAG, "onMemoryConfigFetched poolSize: " + config.getPoolSize());
        }

        @Override
        public void onMemoryInfoFetched(MemoryPoolInfo memoryPoolInfo)
        {
            Log.d(TAG, "onMemoryInfoFetched base addr: " + memoryPoolInfo.getStartAddr());
            Log.d(TAG, "onMemoryInfoFetched end addr: " + memoryPoolInfo.getEndAddr());
            Log.d(TAG, "onMemoryInfoFetched size: " + memoryPoolInfo.getSize());
            Log.d(TAG, "onMemoryInfoFetched freeNodeSize: " + memoryPoolInfo.getFreeNodeSize());
            Log.d(TAG, "onMemoryInfoFetched freeNodeCount: " + memoryPoolInfo.getFreedNodeCount());
            Log.d(TAG, "onMemoryInfoFetched usedMemoryCount: " + memoryPoolInfo.getUsedNodeCount());
            Log.d(TAG, "onMemoryInfoFetched usedMemorySize: " + memoryPoolInfo.getUsedNodeSize());
            // Fragment and peak figures come from the debug info object, so they are read only
            // when the config has debug on.
            if(mConfig.isDebug())
            {
                Log.d(TAG, "onMemoryInfoFetched InternalFragmentSize: " + memoryPoolInfo.getInternalFragmentSize());
                Log.d(TAG, "onMemoryInfoFetched InternalFragmentCount: " + memoryPoolInfo.getInternalFragmentCount());
                Log.d(TAG, "onMemoryInfoFetched usedMemorySize: " + memoryPoolInfo.getMemoryPoolDebugInfo().getUsedMemorySize());
                Log.d(TAG, "onMemoryInfoFetched usedMemoryCount: " + memoryPoolInfo.getMemoryPoolDebugInfo().getUsedNodeCount());
                Log.d(TAG, "onMemoryInfoFetched maxMemorySize: " + memoryPoolInfo.getMemoryPoolDebugInfo().getMaxUsedMemorySize());
                Log.d(TAG, "onMemoryInfoFetched maxNodeCount: " + memoryPoolInfo.getMemoryPoolDebugInfo().getMaxUsedNodeCount());
            }
            // Used nodes are logged with their call stack; the freed nodes below, listed by
            // address, leave it out.
            for(MemoryPoolInfo.MemoryNode memoryNode : memoryPoolInfo.getUsedMemoryList())
            {
                Log.d(TAG, "onMemoryInfoFetched Node Addr: " + memoryNode.getAddr());
                Log.d(TAG, "onMemoryInfoFetched Node Size: " + memoryNode.getSize());
                Log.d(TAG, "onMemoryInfoFetched Node UsedSize: " + memoryNode.getUsedSize());
                Log.d(TAG, "onMemoryInfoFetched Node Flag: " + memoryNode.getFlag());
                Log.d(TAG, "onMemoryInfoFetched Node Time: " + memoryNode.getTimestamp());
                Log.d(TAG, "onMemoryInfoFetched Node CallStack" + memoryNode.getCallStack());
            }
            for(MemoryPoolInfo.MemoryNode memoryNode : memoryPoolInfo.getFreedNodeListByAddr())
            {
                Log.d(TAG, "onMemoryInfoFetched Node Addr: " + memoryNode.getAddr());
                Log.d(TAG, "onMemoryInfoFetched Node Size: " + memoryNode.getSize());
                Log.d(TAG, "onMemoryInfoFetched Node UsedSize: " + memoryNode.getUsedSize());
                Log.d(TAG, "onMemoryInfoFetched Node Flag: " + memoryNode.getFlag());
                Log.d(TAG, "onMemoryInfoFetched Node Time: " + memoryNode.getTimestamp());
            }
            updateView(memoryPoolInfo);
        }
    }

    private TextView mTotalView = null;
    private TextView mUsedView = null;
    private TextView mUnusedView = null;
    private PixelMapView mMemoryMapView = null;

    private MemoryManager mMemoryManager = null;

    /**
     * Fills the three size labels and the usage map, then shows the map, which initView hid until
     * data exists.
     */
    private void updateView(MemoryPoolInfo memoryPoolInfo)
    {
        mTotalView.setText(formatMemoryString(memoryPoolInfo.getSize()));
        // With debug on, used size comes from the debug info and unused is the rest of the pool.
        // For example, a 1048576-byte pool with 262144 used shows 768.000KB unused. Otherwise the
        // used and free node totals are shown as given.
        if(mConfig.isDebug())
        {
            mUsedView.setText(formatMemoryString(memoryPoolInfo.getMemoryPoolDebugInfo().getUsedMemorySize()));
            mUnusedView.setText(formatMemoryString(memoryPoolInfo.getSize() - memoryPoolInfo.getMemoryPoolDebugInfo().getUsedMemorySize()));
        }
        else
        {
            mUsedView.setText(formatMemoryString(memoryPoolInfo.getUsedNodeSize()));
            mUnusedView.setText(formatMemoryString(memoryPoolInfo.getFreeNodeSize()));
        }
        // One pixel stands for 1024 bytes, so a 4194304-byte pool gives 4096 pixels, and integer
        // division drops any partial last kilobyte. The status map is requested with the same 1024
        // step.
        mMemoryMapView.setMaxPixel(memoryPoolInfo.getSize() / 1024);
        mMemoryMapView.setPixelStatus(memoryPoolInfo.getMemoryUsageMap(1024));
        mMemoryMapView.setVisibility(View.VISIBLE);
    }

    /**
     * Failures from an uninitialised or disabled manager are only logged, so the screen keeps
     * whatever it last showed.
     */
    private void getMemoryInfo()
    {
        if(mMemoryManager != null)
        {
            try {
                mMemoryManager.fetchMemoryInfo();
            } catch (MemoryManager.MemoryManagerUnInitializationException exception) {
                Log.e(TAG,exception.toString());
            } catch (MemoryManager.MemoryManagerDisableException exception) {
                Log.e(TAG,exception.toString());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_memory_fragment);

        mMemoryManager = MemoryManager.getInstance(this);

        initView();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // load() runs on every resume so the figures are refreshed each time the screen returns.
        mMemoryManager.setMemoryManagerDataCallBack(new MemoryCallback());
        mMemoryManager.load();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Clearing the callback stops manager reports from reaching a paused activity.
        mMemoryManager.setMemoryManagerDataCallBack(null);
    }

    /**
     * Picks the unit by size. Below 1024 it prints the raw byte count with B, e.g. 512B. Below
     * 1048576 it divides by 1024 with three decimals, e.g. 1536 gives 1.500KB. Otherwise it
     * divides by 1048576, e.g. 3145728 gives 3.000MB.
     */
    private String formatMemoryString(int memorySize)
    {
        StringBuilder sBuilder =  new StringBuilder();

        if (memorySize < 1024)
        {
            sBuilder.append(memorySize);
            sBuilder.append("B");
        }
        else if(memorySize < 1024 * 1024)
        {
            DecimalFormat df = new DecimalFormat(".000");
            sBuilder.append(df.format(memorySize/1024.0));
            sBuilder.append("KB");
        }
        else
        {
            DecimalFormat df = new DecimalFormat(".000");
            sBuilder.append(df.format(memorySize/(1024.0* 1024.0)));
            sBuilder.append("MB");
        }
        return sBuilder.toString();
    }

    private void initView()
    {
        mTotalView = (TextView)findViewById(R.id.memory_total);
        mUsedView = (TextView)findViewById(R.id.memory_used);
        mUnusedView = (TextView)findViewById(R.id.memory_unused);
        mMemoryMapView = (PixelMapView)findViewById(R.id.memory_map);
        // Hidden until updateView has real pool data to draw.
        mMemoryMapView.setVisibility(View.GONE);
    }
}
