/*
 * Shows how many memory-pool nodes are allocated and free, and a column diagram of those counts
 * split into five node-size ranges. onCreate binds the views and gets the shared MemoryManager,
 * onResume installs a MemoryCallback and calls load(), and onPause clears it. When the callback
 * gets pool info it logs the pool and each node. Then updateView sets the count labels and
 * updateDiagram rebuilds the chart. mConfig, stored by onMemoryConfigFetched, has to be set before
 * pool info is handled, because its debug flag is read without a null check.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;
import com.ralmetro.gftest.memmanager.MemoryPoolInfo;
import com.ralmetro.gftest.widget.ColumnDiagramView;

import java.text.DecimalFormat;
import java.util.List;

public class MemoryNodeDistributionActivity extends Activity {

    private final static String TAG = "MemoryNodeDistribution";
    /**
     * Config from the latest onMemoryConfigFetched; only its debug flag is used here.
     */
    private MemoryManagerConfig mConfig;

    /**
     * Manager listener set in onResume and removed in onPause; its handlers run the steps that
     * fill this screen.
     */
    private class MemoryCallback extends MemoryManager.MemoryManagerDataCallBack
    {
        @Override
        public void onMemoryManagerEnabled(boolean enabled, boolean needReboot)
        {
            Log.d(TAG, "memoryManager enable:" + enabled);
            Log.d(TAG, "memoryManager enableReboot: " + needReboot);
            // Pool info is fetched only once the manager reports itself enabled; a disabled report
            // is just logged.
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
            // Fragment and peak usage figures exist only in the debug info, so they are logged
            // only with debug on.
            if(mConfig.isDebug())
            {
                Log.d(TAG, "onMemoryInfoFetched InternalFragmentSize: " + memoryPoolInfo.getInternalFragmentSize());
                Log.d(TAG, "onMemoryInfoFetched InternalFragmentCount: " + memoryPoolInfo.getInternalFragmentCount());
                Log.d(TAG, "onMemoryInfoFetched usedMemorySize: " + memoryPoolInfo.getMemoryPoolDebugInfo().getUsedMemorySize());
                Log.d(TAG, "onMemoryInfoFetched usedMemoryCount: " + memoryPoolInfo.getMemoryPoolDebugInfo().getUsedNodeCount());
                Log.d(TAG, "onMemoryInfoFetched maxMemorySize: " + memoryPoolInfo.getMemoryPoolDebugInfo().getMaxUsedMemorySize());
                Log.d(TAG, "onMemoryInfoFetched maxNodeCount: " + memoryPoolInfo.getMemoryPoolDebugInfo().getMaxUsedNodeCount());
            }
            // Used and freed nodes are both logged in address order, and no call stack is printed
            // for either.
            for(MemoryPoolInfo.MemoryNode memoryNode: memoryPoolInfo.getUsedNodeListByAddr())
            {
                Log.d(TAG, "onMemoryInfoFetched Node Addr: " + memoryNode.getAddr());
                Log.d(TAG, "onMemoryInfoFetched Node Size: " + memoryNode.getSize());
                Log.d(TAG, "onMemoryInfoFetched Node UsedSize: " + memoryNode.getUsedSize());
                Log.d(TAG, "onMemoryInfoFetched Node Flag: " + memoryNode.getFlag());
                Log.d(TAG, "onMemoryInfoFetched Node Time: " + memoryNode.getTimestamp());
            }
            for(MemoryPoolInfo.MemoryNode memoryNode: memoryPoolInfo.getFreedNodeListByAddr())
            {
                Log.d(TAG, "onMemoryInfoFetched Node Addr: " + memoryNode.getAddr());
                Log.d(TAG, "onMemoryInfoFetched Node Size: " + memoryNode.getSize());
                Log.d(TAG, "onMemoryInfoFetched Node UsedSize: " + memoryNode.getUsedSize());
                Log.d(TAG, "onMemoryInfoFetched Node Flag: " + memoryNode.getFlag());
                Log.d(TAG, "onMemoryInfoFetched Node Time: " + memoryNode.getTimestamp());
            }
            // Labels and diagram are refreshed from the same info object after logging.
            updateView(memoryPoolInfo);
        }
    }

    private TextView mTotalView = null;
    private TextView mUsedView = null;
    private TextView mUnusedView = null;
    private ColumnDiagramView mDiagramView = null;
    /**
     * Starts empty and is replaced by a fresh instance on every diagram update, so groups from
     * earlier fetches never pile up.
     */
    private ColumnDiagramView.ColumnData mColumnData = new ColumnDiagramView.ColumnData();

    private MemoryManager mMemoryManager = null;

    /**
     * Builds five groups, each holding a free-node column and an allocated-node column. The ranges
     * are contiguous inclusive byte bounds: 0-1023, 1024-10239, 10240-102399, 102400-1048575, and
     * 1048576 up to the pool size. For example, a 2048-byte free node adds one to the free column
     * of 1K~10K, and a 500-byte used node adds one to the used column of < 1K.
     */
    private void updateDiagram(MemoryPoolInfo memoryPoolInfo)
    {
        Log.d(TAG,"updateDiagram");
        // Colours are read once here, so the columns of every group use the same two shades.
        int used_color = getResources().getColor(R.color.memory_manager_used);
        int unused_color = getResources().getColor(R.color.memory_manager_unused);
        // A null info leaves the previous diagram on screen.
        if(memoryPoolInfo != null)
        {
            int maxValue = 0;
            mColumnData = new ColumnDiagramView.ColumnData();
            ColumnDiagramView.ColumnGroup group = new ColumnDiagramView.ColumnGroup("< 1K",1024);
            //小于1K属性
            List<MemoryPoolInfo.MemoryNode> unusedNodes = memoryPoolInfo.getFreedMemoryNodes(0, 1024 - 1);
            // A null list skips this column, so a group may hold fewer than two columns.
            if(unusedNodes != null)
            {
                // The value is the number of free nodes whose size falls in this range.
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("空闲节点", unusedNodes.size(), unused_color);
                group.addColumnData(columnData);
                maxValue = (unusedNodes.size() > maxValue) ? unusedNodes.size() : maxValue;
            }

            // The upper bound 1024 - 1 keeps a 1024-byte node out of this group; it is counted in
            // the next one, whose range starts at 1024.
            List<MemoryPoolInfo.MemoryNode> usedNodes = memoryPoolInfo.getUsedMemoryNodes(0, 1024 - 1);
            if (usedNodes != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("已分配节点", usedNodes.size(), used_color);
                group.addColumnData(columnData);
                maxValue = (usedNodes.size() > maxValue) ? usedNodes.size() : maxValue;
            }
            // Groups are added smallest range first, which fixes their order in mColumnData.
            mColumnData.addColumnGroup(group);
            //1K~10K
            group = new ColumnDiagramView.ColumnGroup("1K~10K",1024);
            List<MemoryPoolInfo.MemoryNode> unusedNodes1 = memoryPoolInfo.getFreedMemoryNodes(1024, 1024 * 10  -1);
            if(unusedNodes1 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("空闲节点", unusedNodes1.size(), unused_color);
                group.addColumnData(columnData);
                maxValue = (unusedNodes1.size() > maxValue) ? unusedNodes1.size() : maxValue;
            }

            List<MemoryPoolInfo.MemoryNode> usedNodes1 = memoryPoolInfo.getUsedMemoryNodes(1024, 1024 * 10 - 1);
            if (usedNodes1 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("已分配节点", usedNodes1.size(), used_color);
                group.addColumnData(columnData);
                maxValue = (usedNodes1.size() > maxValue) ? usedNodes1.size() : maxValue;
            }
            mColumnData.addColumnGroup(group);
            //10K~100K
            group = new ColumnDiagramView.ColumnGroup("10K~100K",1024);
            // Bounds are 10240 to 102399 bytes.
            List<MemoryPoolInfo.MemoryNode> unusedNodes2 = memoryPoolInfo.getFreedMemoryNodes(1024 * 10, 1024 * 100  -1);
            if(unusedNodes2 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("空闲节点", unusedNodes2.size(), unused_color);
                group.addColumnData(columnData);
                maxValue = (unusedNodes2.size() > maxValue) ? unusedNodes2.size() : maxValue;
            }

            List<MemoryPoolInfo.MemoryNode> usedNodes2 = memoryPoolInfo.getUsedMemoryNodes(1024 * 10, 1024 * 100 - 1);
            if (usedNodes2 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("已分配节点", usedNodes2.size(), used_color);
                group.addColumnData(columnData);
                maxValue = (usedNodes2.size() > maxValue) ? usedNodes2.size() : maxValue;
            }
            mColumnData.addColumnGroup(group);
            //100k~1M
            group = new ColumnDiagramView.ColumnGroup("100K~1M",1024);
            // Bounds are 102400 to 1048575, so a node of exactly 1048576 bytes falls in the last
            // group.
            List<MemoryPoolInfo.MemoryNode> unusedNodes3 = memoryPoolInfo.getFreedMemoryNodes(1024 * 100, 1024 * 1024  -1);
            if(unusedNodes3 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("空闲节点", unusedNodes3.size(), unused_color);
                group.addColumnData(columnData);
                maxValue = (unusedNodes3.size() > maxValue) ? unusedNodes3.size() : maxValue;
            }

            List<MemoryPoolInfo.MemoryNode> usedNodes3 = memoryPoolInfo.getUsedMemoryNodes(1024 * 100, 1024 * 1024 - 1);
            if (usedNodes3 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("已分配节点", usedNodes3.size(), used_color);
                group.addColumnData(columnData);
                maxValue = (usedNodes3.size() > maxValue) ? usedNodes3.size() : maxValue;
            }
            mColumnData.addColumnGroup(group);
            //>1M
            group = new ColumnDiagramView.ColumnGroup("> 1M",1024);
            // The upper bound is the pool size rather than a fixed value, so this group covers
            // nodes from 1048576 bytes up to that size.
            List<MemoryPoolInfo.MemoryNode> unusedNodes4 = memoryPoolInfo.getFreedMemoryNodes(1024 * 1024, memoryPoolInfo.getSize());
            if(unusedNodes4 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("空闲节点", unusedNodes4.size(), unused_color);
                group.addColumnData(columnData);
                maxValue = (unusedNodes4.size() > maxValue) ? unusedNodes4.size() : maxValue;
            }

            List<MemoryPoolInfo.MemoryNode> usedNodes4 = memoryPoolInfo.getUsedMemoryNodes(1024 * 1024, memoryPoolInfo.getSize());
            if (usedNodes4 != null)
            {
                ColumnDiagramView.ColumnUnitData columnData = new ColumnDiagramView.ColumnUnitData("已分配节点", usedNodes4.size(), used_color);
                group.addColumnData(columnData);
                maxValue = (usedNodes4.size() > maxValue) ? usedNodes4.size() : maxValue;
            }
            mColumnData.addColumnGroup(group);
            // The scale is the value mColumnData.getMaxValue() returns, rounded by formatMaxValue.
            // For example, a largest count of 37 gives an axis top of 40.
            Log.d(TAG,"max value: " +formatMaxValue(mColumnData.getMaxValue()));
            mDiagramView.setMaxValue(formatMaxValue(mColumnData.getMaxValue()));
            mDiagramView.setColumnData(mColumnData);
        }
    }

    /**
     * Rounds a count up to a multiple of ten, with a floor of ten: 3 gives 10, 40 stays 40, and 41
     * gives 50. For 41, integer 41 / 10 is 4, plus one is 5, times 10 is 50.
     */
    public int formatMaxValue(int value)
    {
        int maxShowValue = 0;
        if(value < 10)
            maxShowValue = 10;
        else{
            if (value % 10 == 0)
                maxShowValue = value;
            else
                maxShowValue = (value/10 + 1) * 10;
        }
        return maxShowValue;
    }

    /**
     * Total is the sum of used and freed node counts, e.g. 300 used and 200 freed show 500 total.
     * The counts go through formatMemoryString, which scales large counts by 1024.
     */
    private void updateView(MemoryPoolInfo memoryPoolInfo)
    {
        mTotalView.setText(formatMemoryString(memoryPoolInfo.getUsedNodeCount() + memoryPoolInfo.getFreedNodeCount()));
        mUsedView.setText(formatMemoryString(memoryPoolInfo.getUsedNodeCount()));
        mUnusedView.setText(formatMemoryString(memoryPoolInfo.getFreedNodeCount()));
        updateDiagram(memoryPoolInfo);
    }

    /**
     * Manager errors for uninitialised or disabled states are logged and swallowed, so the screen
     * keeps its last values.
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

        setContentView(R.layout.fragment_free_info);

        mMemoryManager = MemoryManager.getInstance(this);

        initView();
    }

    private void initView()
    {
        mTotalView = (TextView)findViewById(R.id.memory_total);
        mUsedView = (TextView)findViewById(R.id.memory_used);
        mUnusedView = (TextView)findViewById(R.id.memory_unused);
        // The diagram is not hidden here before data arrives.
        mDiagramView = (ColumnDiagramView)findViewById(R.id.column_diagram);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // load() on every resume refreshes the counts whenever the screen returns.
        mMemoryManager.setMemoryManagerDataCallBack(new MemoryCallback());
        mMemoryManager.load();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // With the callback cleared, the paused activity receives no further manager reports.
        mMemoryManager.setMemoryManagerDataCallBack(null);
    }

    /**
     * Formats a node count followed by the localised count word. Below 1024 it prints the plain
     * number, e.g. 500 gives "500 " plus the word. From 1024 it divides by 1024 with three
     * decimals, e.g. 1500 gives 1.465, and from 1048576 it divides by 1048576.
     */
    private String formatMemoryString(int nodeCount)
    {
        StringBuilder sBuilder =  new StringBuilder();

        if (nodeCount < 1024)
        {
            sBuilder.append(nodeCount);
            sBuilder.append(" ");
            sBuilder.append(getString(R.string.name_count));
        }
        else if(nodeCount < 1024 * 1024)
        {
            // The ".000" pattern always prints three decimals. Inputs here are at least 1024, so
            // the quotient is at least 1 and keeps its integer digit.
            DecimalFormat df = new DecimalFormat(".000");
            sBuilder.append(df.format(nodeCount/1024.0));
            sBuilder.append(" ");
            sBuilder.append(getString(R.string.name_count));
        }
        else
        {
            DecimalFormat df = new DecimalFormat(".000");
            sBuilder.append(df.format(nodeCount/(1024.0 * 1024.0)));
            sBuilder.append(" ");
            sBuilder.append(getString(R.string.name_count));
        }
        return sBuilder.toString();
    }
}
