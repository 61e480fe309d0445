/*
 * Provides a test screen that lists firmware and config files from the fw and cfg folders under
 * external storage, checks a chosen file's length (and, on some chips, a name tag inside it),
 * encodes it and sends it to the fingerprint manager as a test command. onResume fills the
 * parallel name and path lists and the spinners, and registers the result callback. A button click
 * disables the controls and shows progress, and the callback later posts the result back through
 * mHandler, restores the buttons and shows success or failure. The chip configuration read in
 * onCreate decides which files are listed, which checks apply, and whether fw and cfg are sent
 * separately or together in one command.
 */
package com.ralmetro.gftest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralmetro.fingerprint.Constants;
import com.ralmetro.fingerprint.GFConfig;
import com.ralmetro.fingerprint.service.RalmetroFingerprintManager;
import com.ralmetro.fingerprint.utils.TestParamEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadFwCfgTestActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "DownloadFwCfgTestActivity";
    private static final String PATH_FW = "fw";
    private static final String PATH_CFG = "cfg";
    /**
     * Accepted file sizes in bytes: 43022 and 5 * 1024 = 5120 for fw, 0x00F9 = 249 and 0x0100 =
     * 256 for cfg. The shared click handler accepts either size of its kind for any chip, while
     * chip series 2's combined handler accepts only 5120 and 256.
     */
    private static final int GF_OSWEGO_M_FW_LENGTH = 43022;
    private static final int GF_MILAN_A_SERIES_FW_LENGTH = 1024 * 5;
    private static final int GF_OSWEGO_M_CFG_LENGTH = 0x00F9;
    private static final int GF_MILAN_A_SERIES_CFG_LENGTH = 0x0100;
    /**
     * Ids passed to showInvalidFileDialog to pick its message; both fw ids lead to the same text.
     */
    private static final int INVALID_FW_FILE_LEN = 0;
    private static final int INVALID_FW_FILE_DATA = 1;
    private static final int INVALID_CFG_FILE_LEN = 2;
    private RalmetroFingerprintManager mRalmetroFingerprintManager = null;
    private Button mStartFwTestBtn = null;
    private Button mStartCfgTestBtn = null;
    private Button mResetFwCfgBtn = null;
    private Spinner mFwSpinner = null;
    private Spinner mCfgSpinner = null;
    /**
     * mFwItems and mFwPaths (likewise the cfg pair) are parallel: index i holds a file name shown
     * in the spinner and that file's full path, so a spinner position indexes straight into the
     * path list. They must always be appended together.
     */
    private List<String> mFwItems = null;
    private List<String> mCfgItems = null;
    private List<String> mFwPaths = null;
    private List<String> mCfgPaths = null;
    /**
     * Created when the activity is constructed, so it is bound to that thread's looper; the
     * callback posts through it so that views are updated there rather than on the thread that
     * delivered the result.
     */
    private Handler mHandler = new Handler();
    private ProgressBar mFwProgressBar = null;
    private ProgressBar mCfgProgressBar = null;
    private TextView mFwResultView = null;
    private TextView mCfgResultView = null;
    /**
     * Chip configuration from the manager; may be null, in which case no fw files are listed and
     * the separate-download layout is used.
     */
    private GFConfig mConfig = null;

    /*
     * Test command ids: 28 downloads fw only, 29 downloads cfg only,
     * 30 downloads fw and cfg together, 31 resets fw and cfg.
     */
    private RalmetroFingerprintManager.TestCmdCallback mTestCmdCallback = new RalmetroFingerprintManager.TestCmdCallback() {
        // Handles only ids 28 to 31. Other ids and a null result are ignored, which leaves the
        // screen busy with its buttons disabled until a later callback arrives. All view changes
        // are posted to mHandler, and cmdId is final so the Runnable can read it.
        @Override
        public void onTestCmd(final int cmdId, HashMap<Integer, Object> result) {
            Log.d(TAG, "onTestCmd " + Constants.testCmdIdToString(cmdId));
            if (result == null) {
                return;
            }
            switch (cmdId) {
                case 28:
                case 29:
                case 30:
                case 31:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Separate downloads and reset share this branch: both progress bars
                            // stop and the buttons go back to the state onResume would give, so a
                            // file list that is still empty keeps its button off.
                            if (cmdId != 30) {
                                mFwResultView.setVisibility(View.VISIBLE);
                                mCfgResultView.setVisibility(View.VISIBLE);
                                mFwProgressBar.setVisibility(View.INVISIBLE);
                                mCfgProgressBar.setVisibility(View.INVISIBLE);
                                if (mFwItems.isEmpty()) {
                                    mStartFwTestBtn.setEnabled(false);
                                } else {
                                    mStartFwTestBtn.setEnabled(true);
                                }
                                // On chip series 2 the cfg button sends fw and cfg together, so it
                                // needs both lists non-empty; on other chips a cfg file alone is
                                // enough.
                                if (mCfgItems.isEmpty() || (mConfig != null && mConfig.mChipSeries == 2 && mFwItems.isEmpty())) {
                                    mStartCfgTestBtn.setEnabled(false);
                                } else {
                                    mStartCfgTestBtn.setEnabled(true);
                                }
                                mResetFwCfgBtn.setEnabled(true);
                                /**
                                 * Get test result, if there exist the result, get it. If not, set
                                 * the result to 1000, it means unknow result.
                                 */
                                int testResult;
                                if (result.containsKey(100)) {
                                    testResult = (Integer) result.get(100);
                                } else {
                                    testResult = 1000;// unknow result
                                }
                                Log.d(TAG, " " + testResult);

                                // Only 0 counts as success; any other value, including the 1000
                                // default, shows failure. Reset (31) marks both views, while 28
                                // and 29 each mark only their own.
                                if (testResult == 0) {
                                    if (cmdId == 28) {
                                        mFwResultView.setText(R.string.test_succeed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_succeed_color));
                                    }
                                    if (cmdId == 29) {
                                        mCfgResultView.setText(R.string.test_succeed);
                                        mCfgResultView.setTextColor(getResources().getColor(R.color.test_succeed_color));
                                    }
                                    if (cmdId == 31) {
                                        mFwResultView.setText(R.string.test_succeed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_succeed_color));
                                        mCfgResultView.setText(R.string.test_succeed);
                                        mCfgResultView.setTextColor(getResources().getColor(R.color.test_succeed_color));
                                    }
                                } else {
                                    if (cmdId == 28) {
                                        mFwResultView.setText(R.string.test_failed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_failed_color));
                                    }
                                    if (cmdId == 29) {
                                        mCfgResultView.setText(R.string.test_failed);
                                        mCfgResultView.setTextColor(getResources().getColor(R.color.test_failed_color));
                                    }
                                    if (cmdId == 31) {
                                        mFwResultView.setText(R.string.test_failed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_failed_color));
                                        mCfgResultView.setText(R.string.test_failed);
                                        mCfgResultView.setTextColor(getResources().getColor(R.color.test_failed_color));
                                    }
                                }
                            } else {
                                // The combined download (30) reports through the fw views only, so
                                // the cfg result stays hidden.
                                mFwResultView.setVisibility(View.VISIBLE);
                                mCfgResultView.setVisibility(View.INVISIBLE);
                                mFwProgressBar.setVisibility(View.INVISIBLE);
                                mCfgProgressBar.setVisibility(View.INVISIBLE);
                                // The fw button stays off here; on chip series 2 initView has also
                                // hidden it.
                                mStartFwTestBtn.setEnabled(false);
                                if (!mCfgItems.isEmpty() && !mFwItems.isEmpty()) {
                                    mStartCfgTestBtn.setEnabled(true);
                                } else {
                                    mStartCfgTestBtn.setEnabled(false);
                                }
                                mResetFwCfgBtn.setEnabled(true);
                                /**
                                 * Get test result, if there exist the result, get it. If not, set
                                 * the result to 1000, it means unknow result.
                                 */
                                int testResult;
                                if (result.containsKey(100)) {
                                    testResult = (Integer) result.get(100);
                                } else {
                                    testResult = 1000;// unknow result
                                }
                                Log.d(TAG, String.valueOf(testResult));
                                if (testResult == 0) {
                                    if (cmdId == 30) {
                                        mFwResultView.setText(R.string.test_succeed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_succeed_color));
                                    }
                                } else {
                                    if (cmdId == 30) {
                                        mFwResultView.setText(R.string.test_failed);
                                        mFwResultView.setTextColor(getResources().getColor(R.color.test_failed_color));
                                    }
                                }
                            }
                        }
                    });
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager and mConfig must be set before initView, which reads mConfig to choose the
        // button layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_fw_cfg);

        mRalmetroFingerprintManager = new RalmetroFingerprintManager(this);
        mConfig = mRalmetroFingerprintManager.getConfig();
        mFwItems = new ArrayList<String>();
        mCfgItems = new ArrayList<String>();
        mFwPaths = new ArrayList<String>();
        mCfgPaths = new ArrayList<String>();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Entries are appended without clearing; onPause finishes the activity, so each instance
        // fills the lists once. The cfg button rule below mirrors the one in the result callback.
        getFileName(PATH_FW);
        getFileName(PATH_CFG);
        if (mFwItems.isEmpty()) {
            mStartFwTestBtn.setEnabled(false);
        }
        if (mCfgItems.isEmpty() || (mConfig != null && mConfig.mChipSeries == 2 && mFwItems.isEmpty())) {
            mStartCfgTestBtn.setEnabled(false);
        }
        // The adapters wrap the lists filled just above. With an empty list the spinner shows
        // nothing and the matching button is already disabled, which keeps onClick from indexing
        // an empty path list.
        ArrayAdapter<String> adapterFw = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, mFwItems);
        mFwSpinner.setAdapter(adapterFw);
        ArrayAdapter<String> adapterCfg = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_dropdown_item, mCfgItems);
        mCfgSpinner.setAdapter(adapterCfg);

        // Registered here and unregistered in onPause, so results reach the screen only while it
        // is in the foreground.
        mRalmetroFingerprintManager.registerTestCmdCallback(mTestCmdCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Command 25 is sent before unregistering, then finish() ends the activity, so leaving the
        // screen never returns to this instance.
        mRalmetroFingerprintManager.testCmd(25);
        mRalmetroFingerprintManager.unregisterTestCmdCallback(mTestCmdCallback);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in initView behaves like back.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_download_fw_start:
                // The button is enabled only when mFwItems is non-empty, so the selected position
                // is a valid index into mFwPaths.
                int fwPos = mFwSpinner.getSelectedItemPosition();
                String path = mFwPaths.get(fwPos);
                byte[] fwDataBuf = readFwCfgFile(path);
                // Either fw length passes here whatever the chip, and the content check below then
                // depends on the chip. For example, a 5120-byte file on an isOswegoX18M chip must
                // still carry x18 at bytes 4 to 6.
                if (fwDataBuf != null
                        && (fwDataBuf.length == GF_OSWEGO_M_FW_LENGTH || fwDataBuf.length == GF_MILAN_A_SERIES_FW_LENGTH)) {
                    // the chip name ("x18" / "x16") is stored at bytes 4..6 of the fw file
                    if (isOswegoX18M()) {
                        if (fwDataBuf[4] != 'x' || fwDataBuf[5] != '1' || fwDataBuf[6] != '8') {
                            Log.e(TAG, "invalid x18 fw file");
                            showInvalidFileDialog(INVALID_FW_FILE_DATA);
                            return;
                        }
                    } else if (isOswegoX16M()) {
                        if (fwDataBuf[4] != 'x' || fwDataBuf[5] != '1' || fwDataBuf[6] != '6') {
                            Log.e(TAG, "invalid x16 fw file");
                            showInvalidFileDialog(INVALID_FW_FILE_DATA);
                            return;
                        }
                    } else if (mConfig != null && mConfig.mChipSeries == 2) {
                        Log.i(TAG, "Down Milan a series fw file");
                    } else {
                        // An unrecognised chip drops the click without showing a dialog.
                        return;
                    }
                    // All three buttons stay disabled until the result callback re-enables them,
                    // so this download cannot be restarted or mixed with a reset before its result
                    // arrives.
                    mStartFwTestBtn.setEnabled(false);
                    mStartCfgTestBtn.setEnabled(false);
                    mResetFwCfgBtn.setEnabled(false);
                    mFwProgressBar.setVisibility(View.VISIBLE);
                    mFwResultView.setVisibility(View.INVISIBLE);

                    // testEncodeSizeOfArray gives the size the encoded form needs, so the target
                    // array is sized first; encodeArray then writes the raw file into it under id
                    // 5000, starting at offset 0.
                    byte[] encodedFwData = new byte[TestParamEncoder.testEncodeSizeOfArray(fwDataBuf.length)];
                    TestParamEncoder.encodeArray(encodedFwData, 0, 5000, fwDataBuf, fwDataBuf.length);
                    mRalmetroFingerprintManager.testCmd(28, encodedFwData);
                } else {
                    Log.e(TAG, "invalid fw file, length err, len " + (fwDataBuf == null ? 0 : fwDataBuf.length));
                    showInvalidFileDialog(INVALID_FW_FILE_LEN);
                    return;
                }
                break;
            case R.id.btn_download_cfg_start:
                int cfgPos = mCfgSpinner.getSelectedItemPosition();
                String cfgPath = mCfgPaths.get(cfgPos);
                byte[] cfgDataBuf = readFwCfgFile(cfgPath);
                // Cfg files pass on length alone, either 249 or 256 bytes, with no chip or content
                // check; they are encoded under id 5001.
                if (cfgDataBuf != null && (cfgDataBuf.length == GF_OSWEGO_M_CFG_LENGTH || cfgDataBuf.length == GF_MILAN_A_SERIES_CFG_LENGTH)) {
                    mStartFwTestBtn.setEnabled(false);
                    mStartCfgTestBtn.setEnabled(false);
                    mResetFwCfgBtn.setEnabled(false);
                    mCfgProgressBar.setVisibility(View.VISIBLE);
                    mCfgResultView.setVisibility(View.INVISIBLE);

                    byte[] encodedCfgData = new byte[TestParamEncoder.testEncodeSizeOfArray(cfgDataBuf.length)];
                    TestParamEncoder.encodeArray(encodedCfgData, 0, 5001, cfgDataBuf, cfgDataBuf.length);
                    mRalmetroFingerprintManager.testCmd(29, encodedCfgData);
                } else {
                    Log.e(TAG, "invalid cfg file, length err, len " + (cfgDataBuf == null ? 0 : cfgDataBuf.length));
                    showInvalidFileDialog(INVALID_CFG_FILE_LEN);
                    return;
                }
                break;
            case R.id.btn_fw_cfg_reset:
                // Reset shows both progress bars because its result (31) fills both result views.
                mFwResultView.setVisibility(View.INVISIBLE);
                mCfgResultView.setVisibility(View.INVISIBLE);
                mFwProgressBar.setVisibility(View.VISIBLE);
                mCfgProgressBar.setVisibility(View.VISIBLE);
                mStartFwTestBtn.setEnabled(false);
                mStartCfgTestBtn.setEnabled(false);
                mResetFwCfgBtn.setEnabled(false);
                mRalmetroFingerprintManager.testCmd(31);
                break;
        }
    }

    /**
     * Must run after mConfig is set. On chip series 2 the fw button is hidden and the cfg button
     * gets its own listener that sends fw and cfg together; otherwise both buttons go to onClick.
     */
    public void initView() {
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (mConfig == null || mConfig.mChipSeries != 2) {
            mStartFwTestBtn = (Button) findViewById(R.id.btn_download_fw_start);
            mStartFwTestBtn.setOnClickListener(this);
            mStartCfgTestBtn = (Button) findViewById(R.id.btn_download_cfg_start);
            mStartCfgTestBtn.setOnClickListener(this);
        } else {
            // Milan A series: fw and cfg are downloaded together from the cfg button
            mStartFwTestBtn = (Button) findViewById(R.id.btn_download_fw_start);
            mStartFwTestBtn.setVisibility(View.GONE);
            mStartCfgTestBtn = (Button) findViewById(R.id.btn_download_cfg_start);
            mStartCfgTestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both files are read before either is checked, and a bad fw file is reported
                    // first when both are bad. Unlike the shared handler, only the 5120-byte fw
                    // and 256-byte cfg sizes pass, and no bytes inside the fw file are checked.
                    int fwPos = mFwSpinner.getSelectedItemPosition();
                    String fwPath = mFwPaths.get(fwPos);
                    int cfgPos = mCfgSpinner.getSelectedItemPosition();
                    String cfgPath = mCfgPaths.get(cfgPos);
                    byte[] fwDataBuf = readFwCfgFile(fwPath);
                    byte[] cfgDataBuf = readFwCfgFile(cfgPath);

                    if (fwDataBuf == null || fwDataBuf.length != GF_MILAN_A_SERIES_FW_LENGTH) {
                        Log.e(TAG, "invalid fw file, length err, len " + (fwDataBuf == null ? 0 : fwDataBuf.length));
                        showInvalidFileDialog(INVALID_FW_FILE_LEN);
                        return;
                    } else if (cfgDataBuf == null || cfgDataBuf.length != GF_MILAN_A_SERIES_CFG_LENGTH) {
                        Log.e(TAG, "invalid cfg file, length err, len " + (cfgDataBuf == null ? 0 : cfgDataBuf.length));
                        showInvalidFileDialog(INVALID_CFG_FILE_LEN);
                        return;
                    } else {
                        mFwProgressBar.setVisibility(View.VISIBLE);
                        mFwResultView.setVisibility(View.INVISIBLE);
                        // One buffer holds both encoded arrays back to back: encodeArray returns
                        // the offset just past the fw part, where the cfg part under id 5001
                        // starts. The size is the sum of both encoded sizes, here for 5120 fw
                        // bytes plus 256 cfg bytes.
                        byte[] encodedData = new byte[TestParamEncoder.testEncodeSizeOfArray(fwDataBuf.length) + TestParamEncoder.testEncodeSizeOfArray(cfgDataBuf.length)];
                        int offset = 0;
                        offset = TestParamEncoder.encodeArray(encodedData, offset, 5000, fwDataBuf, fwDataBuf.length);
                        TestParamEncoder.encodeArray(encodedData, offset, 5001, cfgDataBuf, cfgDataBuf.length);
                        mRalmetroFingerprintManager.testCmd(30, encodedData);
                    }
                }
            });
        }
        mResetFwCfgBtn = (Button) findViewById(R.id.btn_fw_cfg_reset);
        mResetFwCfgBtn.setOnClickListener(this);

        // All progress bars and result views start hidden; the click handlers and the result
        // callback toggle them.
        mFwSpinner = (Spinner) findViewById(R.id.fw_spinner);
        mCfgSpinner = (Spinner) findViewById(R.id.cfg_spinner);
        mFwResultView = (TextView) findViewById(R.id.fw_test_result);
        mCfgResultView = (TextView) findViewById(R.id.cfg_test_result);

        mFwProgressBar = (ProgressBar) findViewById(R.id.fw_testing);
        mCfgProgressBar = (ProgressBar) findViewById(R.id.cfg_testing);
        mFwProgressBar.setVisibility(View.INVISIBLE);
        mCfgProgressBar.setVisibility(View.INVISIBLE);
        mFwResultView.setVisibility(View.INVISIBLE);
        mCfgResultView.setVisibility(View.INVISIBLE);
    }

    /**
     * Lists files in the named folder under the external storage root. listFiles returns null when
     * the folder is missing or is not a directory, which leaves the lists unchanged. Every cfg
     * file is taken; fw files are kept only if their name prefix matches the chip.
     */
    public void getFileName(String path) {
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + path);
        File[] subFile = file.listFiles();
        if (subFile == null) {
            Log.e(TAG, "Get a empty folder with no cfg or fw!");
            return;
        }
        for (File f : subFile) {
            String fileName = f.getName();
            if (path.equals(PATH_FW)) {
                // Name prefixes: GFx18M for isOswegoX18M chips, GFx16M for isOswegoX16M chips,
                // GF52x6 or GF52x8 for chip series 2. A null name is kept.
                if (isOswegoX18M()) {
                    if (fileName != null && !fileName.startsWith("GFx18M")) {
                        continue;
                    }
                } else if (isOswegoX16M()) {
                    if (fileName != null && !fileName.startsWith("GFx16M")) {
                        continue;
                    }
                } else if (mConfig != null && mConfig.mChipSeries == 2) {
                    if (fileName != null && !fileName.startsWith("GF52x6") && !fileName.startsWith("GF52x8")) {
                        continue;
                    }
                } else {
                    // With an unrecognised chip or a null mConfig the scan stops at the first
                    // file, so no fw entries are added.
                    return;
                }
                mFwItems.add(fileName);
                mFwPaths.add(f.getPath());
            } else {
                mCfgItems.add(fileName);
                mCfgPaths.add(f.getPath());
            }
        }
    }

    /**
     * Reads the whole file in one call, sizing the buffer from available(); a 5120-byte file gives
     * a 5120-byte array. Returns null when opening the file or asking its size throws, which
     * callers report as a length error; if the read itself throws, the already allocated buffer is
     * returned.
     */
    public byte[] readFwCfgFile(final String filePath) {
        byte[] buffer = null;
        try (FileInputStream fin = new FileInputStream(filePath)) {
            int length = fin.available();
            buffer = new byte[length];
            fin.read(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Failed to open " + filePath);
        }
        return buffer;
    }

    /**
     * An unknown id keeps the fw message set as the default. The dialog only informs, and OK just
     * dismisses it.
     */
    private void showInvalidFileDialog(int id) {
        int contentId = R.string.invalid_fw_file;
        switch (id) {
            case INVALID_FW_FILE_LEN:
                contentId = R.string.invalid_fw_file;
                break;
            case INVALID_FW_FILE_DATA:
                contentId = R.string.invalid_fw_file;
                break;
            case INVALID_CFG_FILE_LEN:
                contentId = R.string.invalid_cfg_file;
                break;
        }
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sytem_info))
                .setMessage(getString(contentId))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }

    /**
     * Chip types 1, 2, 4 and 5 match here and 0, 3 and 6 match isOswegoX16M; the two sets don't
     * overlap, and any other type matches neither.
     */
    private boolean isOswegoX18M() {
        if (mConfig == null) return false;
        return mConfig.mChipType == 1
                || mConfig.mChipType == 2
                || mConfig.mChipType == 4
                || mConfig.mChipType == 5;

    }

    /**
     * A null mConfig matches neither check, so callers fall through to their chip series test.
     */
    private boolean isOswegoX16M() {
        if (mConfig == null) return false;
        return mConfig.mChipType == 0
                || mConfig.mChipType == 3
                || mConfig.mChipType == 6;
    }
}
