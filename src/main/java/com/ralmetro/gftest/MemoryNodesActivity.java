/*
 * Shows statistics of a memory pool and lets the user build a filter for a node list. On creation
 * it registers a MemoryCallBack with the shared MemoryManager and calls load(). When the manager
 * reports it is enabled, the callback calls fetchMemoryInfo(), and the fetched MemoryPoolInfo is
 * written to the text views on the main thread through mHandler. Two spinners and two size fields
 * write into the static filterArray, and the detail button sends that array to
 * NodesDetailActivity. mMemDebugEnable, set when a config is fetched, decides whether pool values
 * are shown formatted with the debug rows or as raw numbers.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;
import com.ralmetro.gftest.memmanager.MemoryPoolInfo;

import java.text.DecimalFormat;

public class MemoryNodesActivity extends Activity {
    private static final String TAG = "MemorynodesActivity";
    // Indices into filterArray
    private static final int NODE_TYPE = 2, SORT_TYPE = 3, CALL_STACK_TYPE = 4;
    private static final int MIN_SIZE = 0 , MAX_SIZE = 1;
    private static final String MEM_DEBUG_ENABLE = "mem_debug_enable";
    /**
     * Filter values in the order min size, max size, node type, sort type, call stack type, with
     * the max size starting at 0x400000. Because the array is static, its values outlive this
     * activity instance and are shared by every instance, so a reopened screen sends the last
     * filter even while the size fields show only their hints.
     */
    private static int [] filterArray={0x0,0x400000,0x0,0x0,0x0};
    /**
     * Bounds that nodeswatcher clamps typed sizes to; MAX_MASK also replaces text that fails to
     * parse.
     */
    private static int MIN_MASK = 0;
    private static int MAX_MASK = 0x500000;
    public static String NODES_FILTER="nodes_filter";
    private TextView mStartAddr    = null;
    private TextView mTotalPoolSize  = null;
    private TextView mMaxUsedPoolSize  = null;
    private TextView mMaxUsednodesCount = null;
    private TextView mUsednodesCount  = null;
    private TextView mFreednodesCount  = null;
    private TextView mUsedMemorySize = null;
    private TextView mFreedMemorySize = null;
    private TextView mFragmentSize = null;
    private TextView mFragmentCount = null;
    private View mTitleFragmentSize = null;
    private View mTitleFragmentCount = null;
    private View mTitleMaxUsedPoolSize = null;
    private View mTitleMaxUsednodesCount = null;

    private MemoryCallBack mMemoryCallBack = null;
    private MemoryManager mMemoryManager = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it from callbacks run
     * on the UI thread.
     */
    private Handler mHandler = new Handler();

    private Button mNodesButton = null;
    private Spinner mNodesStatus = null;
    private Spinner mNodesCallStack = null;
    private Spinner mNodesSort = null;
    private EditText mNodesMinSize = null;
    private EditText mNodesMaxSize = null;
    private ScrollView mNodesDetail = null;

    /**
     * Chooses the detailed or the raw statistics layout; it stays true until onMemoryConfigFetched
     * reports a config.
     */
    private Boolean mMemDebugEnable=true;

    /**
     * The callback is set before load() and the views are looked up after it. This order still
     * works because onMemoryInfoFetched touches views only inside a runnable posted to mHandler,
     * which cannot run until onCreate has returned on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_nodes);
        mMemoryCallBack  = new MemoryCallBack();
        mMemoryManager = MemoryManager.getInstance(getApplicationContext());
        mMemoryManager.setMemoryManagerDataCallBack(mMemoryCallBack);
        mMemoryManager.load();
        initView();
    }
    /**
     * Binds every view and listener; each size field gets its own nodeswatcher holding that field,
     * which tells the watcher which filter slot to write.
     */
    public void initView(){
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mStartAddr   = (TextView)findViewById(R.id.start_addr);
        mTotalPoolSize = (TextView)findViewById(R.id.total_pool_size);
        mMaxUsedPoolSize  = (TextView)findViewById(R.id.max_used_size);
        mMaxUsednodesCount  = (TextView)findViewById(R.id.max_used_count);
        mUsednodesCount  = (TextView)findViewById(R.id.used_nodes_count);
        mFreednodesCount  = (TextView)findViewById(R.id.freed_nodes_count);
        mUsedMemorySize = (TextView)findViewById(R.id.used_memory_size);
        mFreedMemorySize = (TextView)findViewById(R.id.freed_memory_size);
        mFragmentSize = (TextView)findViewById(R.id.fragment_size);
        mFragmentCount = (TextView)findViewById(R.id.fragment_count);
        mTitleFragmentSize = findViewById(R.id.memmgr_fragment_size);
        mTitleFragmentCount = findViewById(R.id.memmgr_fragment_count);
        mTitleMaxUsedPoolSize = findViewById(R.id.memmgr_max_used_pool_size);
        mTitleMaxUsednodesCount = findViewById(R.id.memmgr_max_used_nodes_count);
        mNodesButton = (Button)findViewById(R.id.memmgr_nodes_detail);
        mNodesButton.setOnClickListener(listener);
        mNodesStatus = (Spinner)findViewById(R.id.nodes_status_spinner);
        mNodesStatus.setOnItemSelectedListener(mSpinnerListener);
        mNodesCallStack = (Spinner)findViewById(R.id.nodes_call_stack_spinner);
        mNodesCallStack.setOnItemSelectedListener(mSpinnerListener);
        mNodesSort = (Spinner)findViewById(R.id.nodes_sort_spinner);
        mNodesSort.setOnItemSelectedListener(mSpinnerListener);
        mNodesMinSize = (EditText)findViewById(R.id.nodes_min_size);
        mNodesMinSize.addTextChangedListener(new nodeswatcher(mNodesMinSize));
        mNodesMaxSize = (EditText)findViewById(R.id.nodes_max_size);
        mNodesMaxSize.addTextChangedListener(new nodeswatcher(mNodesMaxSize));
        mNodesDetail = (ScrollView)findViewById(R.id.nodes_scrollview);
        mNodesMinSize.setHint(getString(R.string.size_min));
        mNodesMaxSize.setHint(getString(R.string.size_max));
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * The action bar's up arrow goes through onBackPressed, so both paths return to MemoryActivity
     * the same way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private class MemoryCallBack extends MemoryManager.MemoryManagerDataCallBack{
        @Override
        public void onMemoryManagerEnabled(boolean enable, boolean enableReboot){
            // Only an enabled manager is asked for data; a fetch that fails because the manager is
            // uninitialised or disabled is logged and leaves the views unchanged.
            if(true == enable) {
                try {
                    mMemoryManager.fetchMemoryInfo();
                } catch (MemoryManager.MemoryManagerUnInitializationException e) {
                    Log.d(TAG, e.toString());
                } catch (MemoryManager.MemoryManagerDisableException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        @Override
        public void onMemoryInfoFetched(final MemoryPoolInfo info){
            // The debug info is read before posting so the runnable can reuse it; a null info is
            // handled inside the runnable by logging only.
            final MemoryPoolInfo.MemoryPoolDebugInfo debugInfo =
                    (info == null) ? null : info.getMemoryPoolDebugInfo();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(info == null) {
                        Log.d(TAG, "fail to get info");
                    }
                   else if(mMemDebugEnable){
                        Log.d(TAG,"DEBUG : mem_debug_enable");
                        mStartAddr.setText("0x"+Long.toHexString(info.getStartAddr()));
                        mTotalPoolSize.setText(formatMemoryString(info.getSize()));
                        mMaxUsedPoolSize.setText(formatMemoryString(debugInfo.getMaxUsedMemorySize()));
                        mMaxUsednodesCount.setText(String.valueOf(debugInfo.getMaxUsedNodeCount()));
                        mUsednodesCount.setText(String.valueOf(debugInfo.getUsedNodeCount()));
                        mFreednodesCount.setText(String.valueOf(info.getFreedNodeCount()));
                        mUsedMemorySize.setText(formatMemoryString(debugInfo.getUsedMemorySize()));
                        mFreedMemorySize.setText(formatMemoryString(info.getFreeNodeSize()));
                        mFragmentSize.setText(String.valueOf(info.getInternalFragmentSize()));
                        mFragmentCount.setText(String.valueOf(info.getInternalFragmentCount()));
                   }else {
                        mStartAddr.setText(String.valueOf(info.getStartAddr()));
                        mTotalPoolSize.setText(String.valueOf(info.getSize()));
                        mUsednodesCount.setText(String.valueOf(info.getUsedNodeCount()));
                        mFreednodesCount.setText(String.valueOf(info.getFreedNodeCount()));
                        mUsedMemorySize.setText(String.valueOf(info.getUsedNodeSize()));
                        mFreedMemorySize.setText(String.valueOf(info.getFreeNodeSize()));
                        mTitleMaxUsedPoolSize.setVisibility(View.GONE);
                        mTitleMaxUsednodesCount.setVisibility(View.GONE);
                        mTitleFragmentSize.setVisibility(View.GONE);
                        mTitleFragmentCount.setVisibility(View.GONE);
                   }
               }
            });
        }
        @Override
        public void onMemoryConfigFetched(MemoryManagerConfig config){
            // Only stores the flag; values already on screen are not redrawn, and the next
            // onMemoryInfoFetched uses it.
            mMemDebugEnable = config.isDebug();
        }
    }

    /**
     * Picks the unit by magnitude: below 1024 the plain number with B, below 1048576 the value in
     * KB, otherwise in MB, each with three decimals. For 1536, 1536/1024 = 1.5 gives 1.500KB;
     * 5242880 gives 5.000MB; 512 gives 512B. The pattern has no integer digit, but the thresholds
     * keep every divided value at 1 or more.
     */
    private String formatMemoryString(int memory){
        StringBuilder builder = new StringBuilder();
        if(memory < (1<<10)){
            builder.append(memory);
            builder.append("B");
        }else if(memory < (1<<20)){
            DecimalFormat df= new DecimalFormat(".000");
            builder.append(df.format(memory / (double)(1<<10)));
            builder.append("KB");
        }else{
            DecimalFormat df= new DecimalFormat(".000");
            builder.append(df.format(memory / (double)(1<<20)));
            builder.append("MB");
        }
        return builder.toString();
    }

    /**
     * Turns the text typed in one size field into filterArray[MIN_SIZE] or filterArray[MAX_SIZE];
     * only onTextChanged does any work.
     */
    private class nodeswatcher implements TextWatcher {
        private EditText editText = null;

        public nodeswatcher(EditText editText) {
            this.editText = editText;
        }
        public void  afterTextChanged(Editable s){

        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after){

        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            int num;
            // An emptied field keeps the size stored before. The setText calls below re-enter the
            // parse with a value in range, which stores the same value.
            if(s.length() > 0) {
                try {
                    // Text that does not parse as an int, such as a lone "-" or a number past
                    // Integer.MAX_VALUE, goes to the catch, where the field is reset to MAX_MASK.
                    num= Integer.parseInt(s.toString());
                    Log.d(TAG, "TEXT = " + num);
                    // Out-of-range input is replaced in the field and the filter by the nearest bound.
                    if (num > MAX_MASK) {
                        num = MAX_MASK;
                        editText.setText(String.valueOf(MAX_MASK));
                    } else if (num < MIN_MASK) {
                        num = MIN_MASK;
                        editText.setText(String.valueOf(MIN_MASK));
                    }
                    // The field reference decides the slot: the min-size field writes index 0 and
                    // any other watched field writes index 1. For example, 6000000 typed in the
                    // max field becomes 5242880 in both the field and filterArray[1], and -7 typed
                    // in the min field becomes 0.
                    if(editText == mNodesMinSize) {
                        filterArray[MIN_SIZE] =num;
                    }else {
                        filterArray[MAX_SIZE] =num;
                    }
                }catch (Exception e) {
                    editText.setText(String.valueOf(MAX_MASK));
                }
            }
        }
    }
    /**
     * Starts MemoryActivity with FLAG_ACTIVITY_CLEAR_TOP, so if it is already in the task the
     * activities above it are removed, and then finishes this one.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(),MemoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * The spinner position is stored unchanged as the filter code, so the order of each spinner's
     * items defines the codes NodesDetailActivity receives; the spinner's view id picks the slot.
     */
    AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            switch (adapterView.getId()){
                case  R.id.nodes_status_spinner:
                    filterArray[NODE_TYPE] = position;
                    Log.d(TAG," NODE_TYPE"+position);
                    break;
                case  R.id.nodes_call_stack_spinner:
                    filterArray[CALL_STACK_TYPE] = position;
                    Log.d(TAG," CALL_STACK_TYPE"+position);
                    break;
                case  R.id.nodes_sort_spinner:
                    filterArray[SORT_TYPE] = position;
                    Log.d(TAG," SORT_TYPE"+position);
                    break;
                default:
                    break;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Sends the current filterArray under NODES_FILTER; CLEAR_TOP clears any activities above an
     * existing NodesDetailActivity in the task.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(MemoryNodesActivity.this,NodesDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putIntArray(NODES_FILTER, filterArray);
            intent.putExtras(bundle);
            MemoryNodesActivity.this.startActivity(intent);
        }
    };

}
