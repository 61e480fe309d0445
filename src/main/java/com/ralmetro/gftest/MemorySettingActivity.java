/*
 * Preference screen for the memory manager's settings, which are kept in the default
 * SharedPreferences and passed to MemoryManager. On creation it reads the stored values into a
 * MemoryManagerConfig with loadMemoryConfig, pushes them into the switch and list preferences with
 * updateView, and starts listening for changes. The listener is dropped in onPause and registered
 * again in onResume, where the manager is also reloaded. Each change rebuilds the config,
 * refreshes the views and sends the config with setMemoryConfig, showing a restart notice unless
 * the changed key is MEM_ENABLE_CONFIG.
 */
package com.ralmetro.gftest;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.ralmetro.gftest.memmanager.MemoryManager;
import com.ralmetro.gftest.memmanager.MemoryManagerConfig;

public class MemorySettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final String TAG = "MemorySettingActivity";
    /**
     * Default pool size in bytes, used when no size is stored; 4194304 >>> 20 is 4 MB, the top
     * entry of the size list.
     */
    public static final String MIN_SIZE_BYTES  = "4194304";

    public static final String MEM_TIME_CONSUMING = "mem_time_consuming";
    public static final String ERASE_MEM_POOL_WHEN_FREE = "erase_mem_pool_when_free";
    public static final String MATCH_BEST_MEM_POOL_ENABLE = "match_best_mem_pool_enable";
    public static final String MEM_DEBUG_ENABLE = "mem_debug_enable";
    public static final String SHARED_PREFERENCE_NAME = "com.ralmetro.gftest_preferences";

    public static final String MEM_ENABLE_CONFIG = "mem_enable_config";
    public static final String MEM_MANAGER_POOL_SIZE  = "mem_manager_pool_size";
    private SharedPreferences mSharedPreferences = null;

    private MemoryManager  mMemoryManager = null;
    private MemoryManagerConfig  mMemoryManagerConfig = null;
    /**
     * The preference XML must be added before updateView runs, since updateView finds the
     * preferences by key. The listener is registered after that first updateView, so writes made
     * by the update are not reported to it.
     */
    @SuppressWarnings("deprecation")

    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mMemoryManager = MemoryManager.getInstance(getApplicationContext());
        addPreferencesFromResource(R.xml.memory_setting);
        getPreferenceManager();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mMemoryManagerConfig = loadMemoryConfig();
        updateView(mMemoryManagerConfig);
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG,"onOptionsItemSelected : enter");
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MemoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mMemoryManager.load();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    /**
     * Unregistering here pairs with the registration in onResume, so changes are handled only
     * while the screen is in front.
     */
    @Override
    protected void onPause() {
        Log.d(TAG,"onPause test onsharedpreferences");
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    /**
     * Any key change rebuilds the config from all stored values, and each loadMemoryConfig call
     * also replaces mMemoryManagerConfig. A send that fails because the manager is uninitialised
     * or disabled is only logged, leaving the preference stored but not applied.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Log.d(TAG,"onSharedPreferenceChanged " +key);
        if(! key.equals(MEM_ENABLE_CONFIG)) {
            Toast.makeText(this, getString(R.string.need_restart), Toast.LENGTH_SHORT).show();
        }
        updateView(loadMemoryConfig());
        try{
            mMemoryManager.setMemoryConfig(loadMemoryConfig());
        } catch(MemoryManager.MemoryManagerUnInitializationException e){
            Log.d(TAG,e.toString());
        } catch(MemoryManager.MemoryManagerDisableException e){
            Log.d(TAG,e.toString());
        }
    }
    /**
     * Mirrors a config onto the screen; the four switches are matched by key, and
     * updateSwitchPreference skips any key with no SwitchPreference.
     */
    private void updateView(MemoryManagerConfig config){
        Log.d(TAG,"updateView : enter"+
                "MEM_DEBUG_ENABLE = " + config.isDebug()+
                "MATCH_BEST_MEM_POOL_ENABL = "+config.isBestMatch() +
                "ERASE_MEM_POOL_WHEN_FREE = "+config.isEraseWhenFree() +
                "MEM_TIME_CONSUMING = "+config.isRecordTime() +
                "MEM_MANAGER_POOL_SIZE = " +config.getPoolSize());
        updateSwitchPreference(MEM_DEBUG_ENABLE,config.isDebug());
        updateSwitchPreference(MATCH_BEST_MEM_POOL_ENABLE,config.isBestMatch());
        updateSwitchPreference(ERASE_MEM_POOL_WHEN_FREE,config.isEraseWhenFree());
        updateSwitchPreference(MEM_TIME_CONSUMING,config.isRecordTime());
        updateMemorySize(config.getPoolSize());
    }
    private void updateSwitchPreference(String preferenceKey,boolean value){
        Log.d(TAG,preferenceKey+value);
        SwitchPreference switchPreference = (SwitchPreference)findPreference(preferenceKey);
        if(switchPreference == null){
            return;
        }
        switchPreference.setChecked(value);
    }

    /**
     * Rebuilds the pool-size list on every call: min = 2097152 >>> 20 = 2 and max = 4194304 >>> 20
     * = 4, giving entries 2, 3 and 4 with byte values 2097152, 3145728 and 4194304. The summary
     * shows the current size in whole MB (4194304 gives 4(MB)), and setValue selects the entry
     * whose value equals that byte string.
     */
    private void updateMemorySize(int memorysize){
        int min = convertPoolSizeToMb(2097152);
        int max = convertPoolSizeToMb(4194304);
        int memorysizeshow = convertPoolSizeToMb(memorysize);
        CharSequence[] entries = new CharSequence[max - min + 1];
        CharSequence[] value = new CharSequence[max - min + 1];
        for(int  i = min; i <= max; i++){
            entries[i- min] = String.valueOf(i);
            value[ i- min] = String.valueOf(i*1024*1024);
        }
        Log.d(TAG,"memorysize  = " + memorysizeshow);
        ListPreference listPreference = (ListPreference)findPreference(MEM_MANAGER_POOL_SIZE);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(value);
        listPreference.setSummary(String.valueOf(memorysizeshow)+"(MB)");
        listPreference.setValue(String.valueOf(memorysize));
    }

    /**
     * Every switch defaults to true when not yet stored, and the pool size defaults to
     * MIN_SIZE_BYTES. The size is stored as a string, like the list's entry values, and parsed
     * here. The built config is also kept in mMemoryManagerConfig before it is returned.
     */
    private MemoryManagerConfig loadMemoryConfig(){
        boolean memDebugEnable = mSharedPreferences.getBoolean(MEM_DEBUG_ENABLE, true);
        boolean matchBestMemPoolEnable = mSharedPreferences.getBoolean(MATCH_BEST_MEM_POOL_ENABLE, true);
        boolean eraseMemPoolWhenFree = mSharedPreferences.getBoolean(ERASE_MEM_POOL_WHEN_FREE, true);
        boolean memTimeConsuming = mSharedPreferences.getBoolean(MEM_TIME_CONSUMING, true);
        int memManagerPoolSize = Integer.valueOf(mSharedPreferences.getString(MEM_MANAGER_POOL_SIZE, MIN_SIZE_BYTES));
        mMemoryManagerConfig = new MemoryManagerConfig.Builder()
            .setDebug(memDebugEnable).setBestMatch(matchBestMemPoolEnable)
            .setEraseWhenFree(eraseMemPoolWhenFree).setRecordTime(memTimeConsuming)
            .setPoolSize(memManagerPoolSize).build();
        return mMemoryManagerConfig;
    }
    // Converts a pool size in bytes to whole megabytes
    private int convertPoolSizeToMb(int poolsize){
        // The unsigned shift drops the low 20 bits, so partial megabytes are truncated: 3670016
        // (3.5 MB) gives 3.
        return (poolsize >>> 20);
    }

}
