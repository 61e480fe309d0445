/*
 * Runs a repeatable SPI performance test through the fingerprint manager and lists the recent
 * timing results. On resume, and on each click of the retry button, it sends test command 6 and
 * arms a 30-second timeout. When command 6 reports back, the registered callback cancels that
 * timeout, builds a result item from the returned map, and shows a pass or fail message. The
 * timeout runnable and the result runnable share mIsCanceled, so a reply that arrives after a
 * timeout is ignored. Successful items are appended to mData, which TestAdapter renders in the
 * list.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmetro.fingerprint.Constants;
import com.ralmetro.fingerprint.service.RalmetroFingerprintManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SpiPerformanceTestActivity extends Activity {
    private static final String TAG = "SpiPerformanceTestActivity";

    /**
     * Holds one run's durations as read from the callback map, plus the "ms" strings the adapter
     * displays; any value whose key was absent stays 0 or null.
     */
    private class SpiPerformanceTestItem {
        int getTimestampTime;
        int getModeTime;
        int getFWVersionTime;
        int getImageTime;
        int rawDataLen;

        String getModeTimeString;
        String getFWVersionTimeString;
        String getImageTimeString;
        String fwVersion;
    };

    /**
     * Shared by the callback's posted runnable and TestAdapter, and only changed on the handler's
     * thread; it is capped at four entries.
     */
    private ArrayList<SpiPerformanceTestItem> mData = new ArrayList<SpiPerformanceTestItem>();
    private ListView mListView = null;
    private TextView mResultView = null;
    private TestAdapter mAdapter = null;
    private Button mTestAgainBtn = null;
    private ProgressBar mProgressBar = null;

    private RalmetroFingerprintManager mRalmetroFingerprintManager = null;

    /**
     * Created while the activity is constructed, so runnables posted here run on that thread and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * The timeout sets this and each new run clears it; the result runnable checks it so a late
     * reply cannot overwrite the timeout message.
     */
    private boolean mIsCanceled = false;

    /**
     * Fires 30000 ms after command 6 is sent unless a reply cancelled it. It marks the run
     * cancelled, sends command 25 to the manager, and shows the timeout message with the button
     * re-enabled.
     */
    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mIsCanceled = true;
            mRalmetroFingerprintManager.testCmd(25);
            showTimeOutUI();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_spi_performance_test);

        mRalmetroFingerprintManager = new RalmetroFingerprintManager(this);

        initView();
    }

    /**
     * Wires up the views and the retry button. The button starts disabled because onResume already
     * starts a run; only a result or a timeout enables it again.
     */
    public void initView() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mResultView = (TextView) findViewById(R.id.test_result);

        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new TestAdapter();
        mListView.setAdapter(mAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.testing);

        mTestAgainBtn = (Button) findViewById(R.id.test_again);
        mTestAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mProgressBar.setVisibility(View.VISIBLE);
                mResultView.setVisibility(View.INVISIBLE);
                mIsCanceled = false;

                // Removing the old timeout first keeps at most one pending, so a stale timeout
                // from an earlier run cannot fire early during this one.
                mHandler.removeCallbacks(mTimeoutRunnable);
                mHandler.postDelayed(mTimeoutRunnable, 30 * 1000);

                mRalmetroFingerprintManager.testCmd(6);

                // Stays disabled until this run ends, so a second command 6 cannot overlap the
                // first.
                mTestAgainBtn.setEnabled(false);
            }
        });
        mTestAgainBtn.setEnabled(false);

        mResultView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered before command 6 is sent, so the reply has a receiver.
        mRalmetroFingerprintManager.registerTestCmdCallback(mTestCmdCallback);
        mRalmetroFingerprintManager.testCmd(6);

        // Cleared here as well as on retry, because a previous timeout may have left it set.
        mIsCanceled = false;
        mHandler.postDelayed(mTimeoutRunnable, 30 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancels the pending timeout, sends command 25 and unregisters the callback before
        // finishing. Leaving the screen therefore ends the test instead of letting it continue
        // unseen.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mRalmetroFingerprintManager.testCmd(25);
        mRalmetroFingerprintManager.unregisterTestCmdCallback(mTestCmdCallback);
        finish();
    }

    private void showTimeOutUI() {
        mResultView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mResultView.setText(R.string.timeout);
        mResultView.setTextColor(this.getResources().getColor(R.color.test_failed_color));
        mTestAgainBtn.setEnabled(true);
    }

    private RalmetroFingerprintManager.TestCmdCallback mTestCmdCallback =
            new RalmetroFingerprintManager.TestCmdCallback() {
                @Override
                public void onTestCmd(int command, HashMap<Integer, Object> value) {
                    Log.d(TAG, "onTestCmd " + Constants.testCmdIdToString(command));
                    if (null == value) {
                        return;
                    }
                    switch (command) {
                        case 6:
                            // The timeout is cancelled before posting, so it cannot fire while the
                            // result runnable waits in the queue.
                            mHandler.removeCallbacks(mTimeoutRunnable);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mIsCanceled == true) {
                                        return;
                                    }
                                    mTestAgainBtn.setEnabled(true);
                                    mResultView.setVisibility(View.VISIBLE);
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    // Defaults to 1000 when key 100 is missing, so such a reply
                                    // counts as a failure; only 0 passes.
                                    int errorNumber = 1000;
                                    if (value.containsKey(100)) {
                                        errorNumber =
                                                (Integer)value.get(100);
                                    }
                                    SpiPerformanceTestItem item = new SpiPerformanceTestItem();
                                    // Each key is optional. For example, key 401 = 12 sets
                                    // getModeTime to 12 and getModeTimeString to "12ms".
                                    if (value.containsKey(400)) {
                                        item.getTimestampTime = (int)value.get(400);
                                    }
                                    if (value.containsKey(401)) {
                                        item.getModeTime = (int)value.get(401);
                                        item.getModeTimeString =
                                                getTimeInMillisecond(item.getModeTime);
                                    }
                                    if (value.containsKey(405)) {
                                        item.getFWVersionTime = (int)value.get(405);
                                        item.getFWVersionTimeString =
                                                getTimeInMillisecond(item.getFWVersionTime);
                                    }
                                    if (value.containsKey(406)) {
                                        item.getImageTime = (int)value.get(406);
                                        item.getImageTimeString =
                                                getTimeInMillisecond(item.getImageTime);
                                    }
                                    if (value.containsKey(407)) {
                                        item.rawDataLen = (int)value.get(407);
                                    }
                                    if (value.containsKey(202)) {
                                        item.fwVersion = (String)value.get(202);
                                    }
                                    // A run fails if errorNumber is non-zero or no firmware
                                    // version string came back. Failed runs show the message but
                                    // are not added to the list.
                                    if (errorNumber != 0 || item.fwVersion == null) {
                                        mResultView.setText(R.string.test_failed);
                                        mResultView.setTextColor(getResources().getColor(
                                                R.color.test_failed_color));
                                        return;
                                    }

                                    mResultView.setText(R.string.test_succeed);
                                    mResultView.setTextColor(getResources().getColor(
                                            R.color.test_succeed_color));
                                    mData.add(item);
                                    // keep only the latest four results
                                    if (mData.size() > 4) {
                                        // Example: adding a fifth item gives size 5, so index 0,
                                        // the oldest, is removed and four remain.
                                        mData.remove(0);
                                    }
                                    mAdapter.notifyDataSetChanged();
                                    // The 100 ms delay lets the list lay out after
                                    // notifyDataSetChanged before it selects and scrolls to the
                                    // newest row at size - 1.
                                    mListView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListView.setSelection(mData.size() - 1);
                                            mListView.smoothScrollToPosition(mData.size() - 1);
                                        }
                                    }, 100);
                                }
                            });

                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Maps the action-bar up arrow, which initView enables, to normal back navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows mData in order, oldest first. Row views are recycled, with a Holder tag caching their
     * child views so findViewById runs only when a row is first inflated.
     */
    private class TestAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return (mData != null) ? mData.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mData != null) ? mData.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView  = LayoutInflater.from(SpiPerformanceTestActivity.this)
                        .inflate(R.layout.item_spi_performance_test, null);

                holder = new Holder();
                holder.getModeTimeView =
                        (TextView) convertView.findViewById(R.id.get_mode_time);
                holder.getFWVersionTimeView =
                        (TextView) convertView.findViewById(R.id.get_fw_version_time);
                holder.getImageTimeTitleView =
                        (TextView) convertView.findViewById(R.id.get_image_time_title);
                holder.getImageTimeView =
                        (TextView) convertView.findViewById(R.id.get_image_time);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            SpiPerformanceTestItem item = mData.get(position);
            holder.getModeTimeView.setText(item.getModeTimeString);
            holder.getFWVersionTimeView.setText(item.getFWVersionTimeString);
            // The title embeds rawDataLen through the format string; it shows 0 when key 407 was
            // absent.
            holder.getImageTimeTitleView.setText(getResources().getString(
                    R.string.test_spi_performance_get_rawdata, item.rawDataLen));
            holder.getImageTimeView.setText(item.getImageTimeString);

            return convertView;
        }

        private class Holder {
            TextView getTimestampTimeView;
            TextView getModeTimeView;
            TextView getFWVersionTimeView;
            TextView getImageTimeTitleView;
            TextView getImageTimeView;
        }
    };

    /**
     * Appends "ms" to the decimal value without any unit conversion, so 250 becomes "250ms".
     */
    private String getTimeInMillisecond(int time) {
        return String.valueOf(time) + "ms";
    }
}
