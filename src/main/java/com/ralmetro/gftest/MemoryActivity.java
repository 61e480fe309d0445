/*
 * Hub screen with four entries, each opening one memory screen through a single shared click
 * listener that picks the target class by view id.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

/**
 * Memory hub: one entry for each memory screen, which all return here with CLEAR_TOP.
 */
public class MemoryActivity extends Activity {
    private static final String TAG = "MemoryActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory);
        initView();
    }

    public void initView() {
        // The home icon is hidden and the up arrow shown; onOptionsItemSelected turns that arrow
        // into a back press.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.memory_setting).setOnClickListener(mEntryListener);
        findViewById(R.id.memory_nodes).setOnClickListener(mEntryListener);
        findViewById(R.id.memory_nodes_distribution).setOnClickListener(mEntryListener);
        findViewById(R.id.memory_pieces).setOnClickListener(mEntryListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A back press rather than an explicit intent, so this screen simply finishes and
                // the one below it shows again.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A field initializer runs when the activity is constructed, before onCreate, so the listener
     * already exists when initView attaches it.
     */
    private View.OnClickListener mEntryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.memory_setting:
                    intent.setClass(MemoryActivity.this, MemorySettingActivity.class);
                    break;
                case R.id.memory_nodes:
                    intent.setClass(MemoryActivity.this, MemoryNodesActivity.class);
                    break;
                case R.id.memory_nodes_distribution:
                    intent.setClass(MemoryActivity.this, MemoryNodeDistributionActivity.class);
                    break;
                case R.id.memory_pieces:
                    intent.setClass(MemoryActivity.this, MemoryFragmentActivity.class);
                    break;
                // Any other view id leaves the intent without a component, so this returns before
                // the log line, where getComponent() would be null.
                default:
                    return;
            }
            Log.d(TAG, "open " + intent.getComponent().getClassName());
            startActivity(intent);
        }
    };
}
