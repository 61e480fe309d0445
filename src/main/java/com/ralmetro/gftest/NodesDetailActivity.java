/*
 * Shows one filtered, sorted list of memory pool nodes. onResume sets a MemoryCallBack on the
 * shared MemoryManager and calls load(). The callback reacts to the enabled report by calling
 * fetchMemoryInfo(), and the fetched MemoryPoolInfo goes to updateNodes. updateNodes picks nodes
 * by the filter, sorts them, swaps them into mNodes, toggles the list against the "none" text and
 * refreshes NodesAdapter.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;
import com.ralmetro.gftest.memmanager.MemoryPoolInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the pool nodes that match the filter MemoryNodesActivity hands over: {min size, max size,
 * status, sort, call stack}, each of the last three a position in its memmgr_nodes_* array.
 */
public class NodesDetailActivity extends Activity {
    private static final String TAG = "NodesDetailActivity";
    // Indices into the filter, as MemoryNodesActivity fills it
    private static final int MIN_SIZE = 0, MAX_SIZE = 1, NODE_TYPE = 2, SORT_TYPE = 3, CALL_STACK_TYPE = 4;
    // Positions in memmgr_nodes_status, memmgr_nodes_sort and memmgr_nodes_call_stack
    private static final int STATUS_USED = 0;
    private static final int SORT_BY_ADDR = 0, SORT_BY_SIZE = 1;
    private static final int CALL_STACK_SHOW = 1;

    /**
     * Null when the intent carries no filter extra; updateNodes then only shows the "none" text.
     */
    private int[] mFilter = null;
    /**
     * Replaced, never edited, by updateNodes; it starts empty, so the adapter shows no rows before
     * the first fetch.
     */
    private ArrayList<MemoryPoolInfo.MemoryNode> mNodes = new ArrayList<MemoryPoolInfo.MemoryNode>();
    private ListView mListView = null;
    private TextView mNoneView = null;
    private NodesAdapter mAdapter = null;
    /**
     * Obtained with the application context, which getInstance keys on, so it outlives this
     * activity.
     */
    private MemoryManager mMemoryManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_nodes);
        mFilter = getIntent().getIntArrayExtra(MemoryNodesActivity.NODES_FILTER);
        mMemoryManager = MemoryManager.getInstance(getApplicationContext());
        initView();
    }

    public void initView() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.node_list);
        mAdapter = new NodesAdapter();
        mListView.setAdapter(mAdapter);
        mNoneView = (TextView) findViewById(R.id.none_detail_info);
        // Shown only once the pool info has arrived and nothing matched.
        mNoneView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register the callback before load() so results it triggers reach this activity; onPause
        // clears it, so nothing updates while paused.
        mMemoryManager.setMemoryManagerDataCallBack(new MemoryCallBack());
        mMemoryManager.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here, so reports still queued on the main looper after pausing find no callback
        // and are skipped.
        mMemoryManager.setMemoryManagerDataCallBack(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back to MemoryNodesActivity, which is still below this screen.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class MemoryCallBack extends MemoryManager.MemoryManagerDataCallBack {
        @Override
        public void onMemoryManagerEnabled(boolean enabled, boolean needReboot) {
            Log.d(TAG, "memoryManager enable:" + enabled);
            // Info is fetched only when the manager reports itself enabled; fetch failures are
            // logged and leave the list unchanged.
            if (enabled) {
                try {
                    // Its result arrives later through onMemoryInfoFetched, posted to the main
                    // looper.
                    mMemoryManager.fetchMemoryInfo();
                } catch (MemoryManager.MemoryManagerUnInitializationException e) {
                    Log.d(TAG, e.toString());
                } catch (MemoryManager.MemoryManagerDisableException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }

        @Override
        public void onMemoryConfigFetched(MemoryManagerConfig config) {
            Log.d(TAG, "onMemoryConfigFetched debug: " + config.isDebug());
        }

        @Override
        public void onMemoryInfoFetched(MemoryPoolInfo info) {
            updateNodes(info);
        }
    }

    /**
     * Keeps the nodes of the chosen status whose size lies in [min, max] and sorts them ascending
     * by address, size or time; equal sizes or times keep address order.
     */
    private void updateNodes(MemoryPoolInfo info) {
        // Started without a filter, no node is asked for.
        if (mFilter == null) {
            mNoneView.setVisibility(View.VISIBLE);
            return;
        }
        // Only status 0 picks used nodes; any other status value picks freed ones.
        List<MemoryPoolInfo.MemoryNode> nodes = (mFilter[NODE_TYPE] == STATUS_USED)
                ? info.getUsedMemoryNodes(mFilter[MIN_SIZE], mFilter[MAX_SIZE])
                : info.getFreedMemoryNodes(mFilter[MIN_SIZE], mFilter[MAX_SIZE]);
        // A list of its own, so sorting never reorders a list that MemoryPoolInfo handed out.
        mNodes = new ArrayList<MemoryPoolInfo.MemoryNode>(nodes);
        // Copied to a final local so the anonymous comparator can capture it.
        final int sort = mFilter[SORT_TYPE];
        Collections.sort(mNodes, new Comparator<MemoryPoolInfo.MemoryNode>() {
            @Override
            public int compare(MemoryPoolInfo.MemoryNode a, MemoryPoolInfo.MemoryNode b) {
                int result = 0;
                // Sort value 1 compares sizes. Value 0 leaves result at 0, so the address decides
                // alone. Any other value compares timestamps. Example: nodes of size 32 at 0x200
                // and 0x100 tie under the size sort, so 0x100 comes first.
                if (sort == SORT_BY_SIZE) {
                    result = Integer.compare(a.getSize(), b.getSize());
                } else if (sort != SORT_BY_ADDR) {
                    result = Long.compare(a.getTimestamp(), b.getTimestamp());
                }
                return (result != 0) ? result : Long.compare(a.getAddr(), b.getAddr());
            }
        });
        Log.d(TAG, "nodes matched: " + mNodes.size());
        mNoneView.setVisibility(mNodes.isEmpty() ? View.VISIBLE : View.GONE);
        mListView.setVisibility(mNodes.isEmpty() ? View.GONE : View.VISIBLE);
        // The adapter reads mNodes directly, so this notification makes the ListView pick up the
        // new list object.
        mAdapter.notifyDataSetChanged();
    }

    private class NodesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts the current mNodes, which updateNodes swaps on the main thread before
            // notifying.
            return mNodes.size();
        }

        @Override
        public Object getItem(int position) {
            return mNodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the list is refetched or
            // re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // The five views are inflated and looked up only for a new row; reused rows carry them
            // in their Holder tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(NodesDetailActivity.this)
                        .inflate(R.layout.item_nodes_detail_info, parent, false);
                holder = new Holder();
                holder.addrView = (TextView) convertView.findViewById(R.id.nodes_addr);
                holder.sizeView = (TextView) convertView.findViewById(R.id.nodes_size);
                holder.usedSizeView = (TextView) convertView.findViewById(R.id.nodes_used_size);
                holder.timestampView = (TextView) convertView.findViewById(R.id.nodes_timestamp);
                holder.callStackView = (TextView) convertView.findViewById(R.id.nodes_callstack);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            MemoryPoolInfo.MemoryNode node = mNodes.get(position);
            // The address is shown in hex; for example, 4096 shows as 0x1000.
            holder.addrView.setText("0x" + Long.toHexString(node.getAddr()));
            holder.sizeView.setText(String.valueOf(node.getSize()));
            holder.usedSizeView.setText(String.valueOf(node.getUsedSize()));
            holder.timestampView.setText(String.valueOf(node.getTimestamp()));
            // mFilter is non-null here: rows exist only after updateNodes has passed its null
            // check and filled mNodes.
            if (mFilter[CALL_STACK_TYPE] == CALL_STACK_SHOW) {
                holder.callStackView.setText(node.getCallStack());
                holder.callStackView.setVisibility(View.VISIBLE);
            } else {
                // Visibility is set on every bind, so a recycled row never keeps the visibility
                // from its previous binding.
                holder.callStackView.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches a row's text views in the row's tag, so findViewById is not repeated on each
         * bind.
         */
        private class Holder {
            TextView addrView;
            TextView sizeView;
            TextView usedSizeView;
            TextView timestampView;
            TextView callStackView;
        }
    }
}
