/*
 * Enrolls one temporary untrusted fingerprint through RalmetroFingerprintManager, then keeps
 * authenticating against it until it is removed. A click on the add view starts enrollment.
 * Enrollment callbacks drive a progress ring and a flash on the fingerprint icon. Once enough
 * samples are counted, a delayed task switches to authentication and cancels the enrollment
 * signal. Each successful match highlights the item and starts a new authentication, while a
 * context menu delete or onPause removes the fingerprint and the removal callback puts the screen
 * back in its start state. The options menu dialog changes mEnrollmentSteps, the sample count at
 * which enrollment is treated as done.
 */
package com.ralmetro.gftest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetro.fingerprint.GFConfig;
import com.ralmetro.fingerprint.service.RalmetroFingerprintManager;
import com.ralmetro.gftest.widget.HoloCircularProgressBar;

public class UntrustedFingerprintActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "UntrustedFingerprintActivity";

    static long time = 0L;

    /**
     * Period in milliseconds between restarts of the fingerprint icon animation during enrollment.
     */
    private static final int ICON_ANIMATION_DELAY_MS = 2000;
    /**
     * Scale of the circular progress bar; enrollment progress is mapped onto 0 to 10000 so that
     * the float animation has fine steps.
     */
    private static final int PROGRESS_BAR_MAX = 10000;
    /**
     * Used for two delays: clearing the highlight after a match, and switching from a finished
     * enrollment to authentication.
     */
    private static final int RESET_HIGHLIGHT_DELAY_MS = 500;

    private static final int CONTEXT_MENU_ITEM_DELETE = 1;
    private static final int OPTION_MENU_ITEM_ENROLLING_MIN_TEMPLATES = 2;

    /**
     * Samples needed before enrollment is treated as finished. It starts at 8, onCreate replaces
     * it with the config's minimum templates, and the dialog may set it to any value from 1 up to
     * that count.
     */
    private int mEnrollmentSteps = 8;

    private RalmetroFingerprintManager mRalmetroFingerprintManager = null;
    private GFConfig mConfig = null;

    /**
     * Replaced on each startEnrollment and set to null once the finished-enrollment task has
     * cancelled it; onPause cancels it if still active.
     */
    private CancellationSignal mEnrollmentCancel;
    /**
     * Replaced on every authenticate call, so only the latest session can be cancelled by
     * stopAuthentication or onPause.
     */
    private CancellationSignal mAuthenticationCancel;

    /**
     * Created when the activity object is constructed, so the tasks posted on it run on the UI
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();

    private TextView mStartMessage = null;
    private TextView mErrorMessage = null;
    private View mFingerprintAdd = null;
    private TextView mUntrustedFingerprint = null;

    private View mFingerprintMessageLayout = null;
    private View mFingerprintEnrollingLayout = null;

    private HoloCircularProgressBar mProgressBar;
    private ObjectAnimator mProgressAnim;
    private Interpolator mFastOutSlowInInterpolator;
    private Interpolator mLinearOutSlowInInterpolator;
    /**
     * ARGB colors that animateFlash blends between for the icon's background tint.
     */
    private int mIndicatorBackgroundRestingColor;
    private int mIndicatorBackgroundActivatedColor;

    private ImageView mFingerprintAnimator;
    private AnimatedVectorDrawable mIconAnimationDrawable;
    /**
     * Restarts the animated icon and schedules itself again. Removing pending copies first keeps
     * at most one copy queued on the view, even when startEnrollment posts another.
     */
    private Runnable mIconAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            mIconAnimationDrawable.start();
            mFingerprintAnimator.removeCallbacks(mIconAnimationRunnable);
            mFingerprintAnimator.postDelayed(mIconAnimationRunnable, ICON_ANIMATION_DELAY_MS);
        }
    };

    private RalmetroFingerprintManager.UntrustedEnrollmentCallback mEnrollmentCallback = new RalmetroFingerprintManager.UntrustedEnrollmentCallback() {
        @Override
        public void onEnrollmentProgress(int fingerId, int remaining) {
            // After the first counted sample the prompt changes from the start text to the repeat
            // text, and any earlier help or error text is hidden.
            mStartMessage.setText(R.string.security_settings_fingerprint_enroll_repeat_message);
            mErrorMessage.setVisibility(View.GONE);
            Log.d(TAG, "onEnrollmentProgress fingerId = " + fingerId + ", remaining = " + remaining);
            // The remaining count from the manager sets the ring target and may end enrollment;
            // see animateProgress.
            animateProgress(remaining);
            animateFlash();
        }

        @Override
        public void onEnrollmentHelp(int helpMsgId, CharSequence helpString) {
            // Help and error messages go into the same error view that progress hides again.
            Log.d(TAG, "onEnrollmentHelp helpMsgId = " + helpMsgId);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(helpString);
        }

        @Override
        public void onEnrollmentError(int errMsgId, CharSequence errString) {
            Log.d(TAG, "onEnrollmentError errMsgId = " + errMsgId);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(errString);
        }

        @Override
        public void onEnrollmentAcquired(int acquireInfo) {
            Log.d(TAG, "onEnrollmentAcquired acquireInfo = " + acquireInfo);
        }
    };

    private RalmetroFingerprintManager.UntrustedAuthenticationCallback mAuthCallback = new RalmetroFingerprintManager.UntrustedAuthenticationCallback() {
        @Override
        public void onAuthenticationSucceeded(int fingerId) {
            Log.d(TAG, "onAuthenticationSucceeded");
            // A match gives visible feedback, then a fresh authenticate call with a new signal
            // lets later touches be checked as well.
            highlightFingerprintItem();
            retryFingerprint();
        }

        @Override
        public void onAuthenticationFailed() {
            Log.d(TAG, "onAuthenticationFailed errString");
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(R.string.authentication_failed);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            Log.d(TAG, "onAuthenticationError errString = " + errString);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(errString);
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Log.d(TAG, "onAuthenticationHelp helpMsgId = " + helpCode);
            mErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessage.setText(helpString);
        }

        @Override
        public void onAuthenticationAcquired(int acquireInfo) {
        }
    };

    private RalmetroFingerprintManager.UntrustedRemovalCallback mRemoveCallback = new RalmetroFingerprintManager.UntrustedRemovalCallback() {
        @Override
        public void onRemovalSucceeded(int fingerId) {
            // Any active authentication is stopped before the views return to the same layout
            // initView sets up, with only the add view shown.
            stopAuthentication();
            mFingerprintAdd.setVisibility(View.VISIBLE);
            mUntrustedFingerprint.setVisibility(View.GONE);
            mFingerprintMessageLayout.setVisibility(View.GONE);
            mFingerprintEnrollingLayout.setVisibility(View.GONE);
        }

        @Override
        public void onRemovalError(int errMsgId, CharSequence errString) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_untrusted_fingerprint);
        mRalmetroFingerprintManager = new RalmetroFingerprintManager(this);
        mConfig = mRalmetroFingerprintManager.getConfig();
        if (mConfig != null) {
            // Without a config, mEnrollmentSteps keeps its default of 8.
            mEnrollmentSteps = mConfig.mEnrollingMinTemplates;
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When we resume, try to start authenticate automatically
        if (mRalmetroFingerprintManager.hasEnrolledUntrustedFingerprint()) {
            // An untrusted fingerprint that is still enrolled skips enrollment and goes straight
            // to authentication.
            startAuthentication();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each live session is cancelled before removal; the isCanceled check avoids cancelling a
        // signal a second time.
        if (mEnrollmentCancel != null && !mEnrollmentCancel.isCanceled()) {
            mEnrollmentCancel.cancel();
        }

        if (mAuthenticationCancel != null && !mAuthenticationCancel.isCanceled()) {
            mAuthenticationCancel.cancel();
        }

        // When we pause, remove existing untrusted fingerprint
        if (mRalmetroFingerprintManager.hasEnrolledUntrustedFingerprint()) {
            mRalmetroFingerprintManager.untrustedRemove(mRemoveCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only mUntrustedFingerprint is registered for a context menu, in startAuthentication, so
        // delete is offered only after an enrollment has finished.
        menu.add(0, CONTEXT_MENU_ITEM_DELETE, 0, R.string.item_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items other than delete are left to the framework.
        if (item.getItemId() != CONTEXT_MENU_ITEM_DELETE) {
            return super.onContextItemSelected(item);
        }

        startRemove();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, OPTION_MENU_ITEM_ENROLLING_MIN_TEMPLATES, 0,
             R.string.untrusted_enrolling_min_templates);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True is returned for every id, including ones handled by neither case.
        switch(item.getItemId()) {
        case OPTION_MENU_ITEM_ENROLLING_MIN_TEMPLATES:
            showUntrustedEnrollingMinTemplatesSettingsDialog();
            break;
        case android.R.id.home:
            onBackPressed();
            break;
        }
        return true;
    }

    public void initView() {
        // The home button is shown as an up arrow, and selecting it runs onBackPressed in
        // onOptionsItemSelected.
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mStartMessage = (TextView)findViewById(R.id.start_message);
        mErrorMessage = (TextView)findViewById(R.id.error_text);
        mFingerprintAdd = findViewById(R.id.fingerprint_add);
        mUntrustedFingerprint = (TextView)findViewById(R.id.untrusted_fingerprint);

        mProgressBar = (HoloCircularProgressBar)findViewById(R.id.fingerprint_progress_bar);
        mProgressBar.setMax(PROGRESS_BAR_MAX);

        mFingerprintAnimator = (ImageView)findViewById(R.id.fingerprint_animator);

        mFingerprintMessageLayout = findViewById(R.id.fingerprint_message_layout);
        mFingerprintEnrollingLayout = findViewById(R.id.fingerprint_enrolling_layout);

        // The layout's image must hold an AnimatedVectorDrawable, or this cast throws.
        mIconAnimationDrawable = (AnimatedVectorDrawable) mFingerprintAnimator.getDrawable();

        mFastOutSlowInInterpolator = AnimationUtils.loadInterpolator(this,
            android.R.interpolator.fast_out_slow_in);
        mLinearOutSlowInInterpolator = AnimationUtils.loadInterpolator(this,
            android.R.interpolator.linear_out_slow_in);

        mIndicatorBackgroundRestingColor = getResources().getColor(
            R.color.fingerprint_indicator_background_resting);
        mIndicatorBackgroundActivatedColor = getResources().getColor(
            R.color.fingerprint_indicator_background_activated);

        // Start state: only the add view is visible, and the other views appear when enrollment
        // starts.
        mFingerprintAdd.setVisibility(View.VISIBLE);
        mUntrustedFingerprint.setVisibility(View.GONE);
        mFingerprintMessageLayout.setVisibility(View.GONE);
        mFingerprintEnrollingLayout.setVisibility(View.GONE);

        mFingerprintAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fingerprint_add) {
            startEnrollment();
        }
    }

    private void startEnrollment() {
        // The ring starts from zero, so animateProgress always animates up from an empty ring in a
        // new enrollment.
        mProgressBar.setProgress(0F);
        mEnrollmentCancel = new CancellationSignal();
        mRalmetroFingerprintManager.untrustedEnroll(mEnrollmentCancel, mEnrollmentCallback);

        mFingerprintAdd.setVisibility(View.GONE);
        mUntrustedFingerprint.setVisibility(View.VISIBLE);
        mFingerprintMessageLayout.setVisibility(View.VISIBLE);
        mFingerprintEnrollingLayout.setVisibility(View.VISIBLE);

        mStartMessage.setText(R.string.security_settings_fingerprint_enroll_start_message);
        mErrorMessage.setVisibility(View.GONE);

        mUntrustedFingerprint.setText(R.string.fingerprint_enrolling);
        // The icon animation runs once now and then repeats every ICON_ANIMATION_DELAY_MS through
        // mIconAnimationRunnable.
        mIconAnimationDrawable.start();
        mFingerprintAnimator.postDelayed(mIconAnimationRunnable, ICON_ANIMATION_DELAY_MS);
    }

    private void highlightFingerprintItem() {
        final Drawable highlight = getDrawable(R.drawable.preference_highlight);
        // The ripple hotspot is placed at the centre of the item, measured from its current size.
        final int centerX = mUntrustedFingerprint.getWidth() / 2;
        final int centerY = mUntrustedFingerprint.getHeight() / 2;
        highlight.setHotspot(centerX, centerY);
        mUntrustedFingerprint.setBackground(highlight);
        // Pressing and at once releasing the view plays the drawable's pressed feedback without
        // leaving it pressed; the background is cleared 500 ms later.
        mUntrustedFingerprint.setPressed(true);
        mUntrustedFingerprint.setPressed(false);
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                mUntrustedFingerprint.setBackground(null);
            }
        }, RESET_HIGHLIGHT_DELAY_MS);
    }

    private void retryFingerprint() {
        // Same authenticate call as startAuthentication, but the layout is left as it is, since it
        // is already in the authenticating state.
        mAuthenticationCancel = new CancellationSignal();
        mRalmetroFingerprintManager.untrustedAuthenticate(mAuthenticationCancel, mAuthCallback);
    }

    private void startAuthentication() {
        Log.d(TAG, "startAuthentication");
        // Called from onResume when a fingerprint is already enrolled, and from the task that ends
        // a finished enrollment.
        mAuthenticationCancel = new CancellationSignal();
        mRalmetroFingerprintManager.untrustedAuthenticate(mAuthenticationCancel, mAuthCallback);

        // The item now shows the fingerprint name instead of the enrolling text, and the
        // enrollment views are hidden.
        mUntrustedFingerprint.setText(R.string.fingerprint_name);
        registerForContextMenu(mUntrustedFingerprint);

        mFingerprintMessageLayout.setVisibility(View.GONE);
        mFingerprintEnrollingLayout.setVisibility(View.GONE);
    }

    private void stopAuthentication() {
        // The removal callback calls this so that no authentication runs against a fingerprint
        // that no longer exists.
        if (mAuthenticationCancel != null && !mAuthenticationCancel.isCanceled()) {
            mAuthenticationCancel.cancel();
        }
    }

    private void startRemove() {
        // The result arrives in mRemoveCallback, which resets the screen.
        mRalmetroFingerprintManager.untrustedRemove(mRemoveCallback);
    }

    private void animateProgress(int remaining) {
        // Cancelling a running animation leaves the bar at its current value, and the next
        // animation starts from that value.
        if (mProgressAnim != null) {
            mProgressAnim.cancel();
        }
        Log.d(TAG, "animateProgress remaining = " + remaining);

        // The target is the share of steps done out of PROGRESS_BAR_MAX, in integer math. With 8
        // minimum templates, 8 steps and 6 remaining: (8 - 6) * 10000 / 8 = 2500. If the dialog
        // set 4 steps: 2 * 10000 / 4 = 5000. Without a config the templates are 8, as in the
        // dialog. mEnrollmentSteps must be at least 1.
        final int enrollingMinTemplates = mConfig != null ? mConfig.mEnrollingMinTemplates : 8;
        // Integer division truncates the target: with 3 steps and 1 done, 1 * 10000 / 3 gives
        // 3333. A count beyond mEnrollmentSteps gives a target above PROGRESS_BAR_MAX.
        final ObjectAnimator anim = ObjectAnimator.ofFloat(mProgressBar, "progress",
                mProgressBar.getProgress(),
                (enrollingMinTemplates - remaining) * PROGRESS_BAR_MAX
                    / mEnrollmentSteps);
        anim.setInterpolator(mFastOutSlowInInterpolator);
        anim.setDuration(250);
        anim.start();
        mProgressAnim = anim;

        // See if the last enrolling step finished, start authenticate if no enrolling is left
        if (enrollingMinTemplates - remaining >= mEnrollmentSteps) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing starts once onPause has cancelled the enrollment, or an earlier
                    // copy of this task has ended it. Else authentication takes over, and the
                    // enrollment is cancelled so that it sends no more progress.
                    if (mEnrollmentCancel == null || mEnrollmentCancel.isCanceled()) {
                        return;
                    }
                    startAuthentication();
                    mEnrollmentCancel.cancel();
                    mEnrollmentCancel = null;
                }
            }, RESET_HIGHLIGHT_DELAY_MS);
        }
    }

    private void animateFlash() {
        // The flash is two 300 ms tint animations. This one goes from resting to activated, and
        // when it ends a second one returns to resting, both using the same update listener.
        ValueAnimator anim = ValueAnimator.ofArgb(mIndicatorBackgroundRestingColor,
                mIndicatorBackgroundActivatedColor);
        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFingerprintAnimator.setBackgroundTintList(ColorStateList.valueOf(
                            (int) animation.getAnimatedValue()));
            }
        };
        anim.addUpdateListener(listener);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // This animator is created only at the end of the first one, so the return fade
                // always starts from the activated color.
                ValueAnimator anim = ValueAnimator.ofArgb(mIndicatorBackgroundActivatedColor,
                        mIndicatorBackgroundRestingColor);
                anim.addUpdateListener(listener);
                anim.setDuration(300);
                anim.setInterpolator(mLinearOutSlowInInterpolator);
                anim.start();
            }
        });
        anim.setInterpolator(mFastOutSlowInInterpolator);
        anim.setDuration(300);
        anim.start();
    }

    private void showUntrustedEnrollingMinTemplatesSettingsDialog() {
        // The dialog offers 1 up to the config's minimum templates, or up to 8 without a config.
        final int MAX_ENROLLING_MIN_TEMPLATES = 8;
        int enrollingMinTemplates = MAX_ENROLLING_MIN_TEMPLATES;
        if (mConfig != null) {
            enrollingMinTemplates = mConfig.mEnrollingMinTemplates;
        }

        // Entry i shows i + 1, so with 8 templates the choices are 1 to 8 and the checked index is
        // mEnrollmentSteps - 1.
        CharSequence array[] = new CharSequence[enrollingMinTemplates];
        for (int i = 0; i < enrollingMinTemplates; i++) {
            array[i] = String.valueOf(i+ 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.untrusted_enrolling_min_templates);
        builder.setSingleChoiceItems(array, mEnrollmentSteps - 1,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Choosing "3" gives which = 2 and sets 3 steps. Nothing is restarted; the new
                    // value applies from the next progress event of the enrollment.
                    mEnrollmentSteps = which + 1;
                    dialog.dismiss();
                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
