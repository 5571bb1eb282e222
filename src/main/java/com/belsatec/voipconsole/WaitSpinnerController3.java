/*
 * Shows a wait overlay inside the activity's own content view, with an optional "n of m" counter,
 * instead of starting a separate activity. The overlay is inflated and added lazily on the first
 * show call, then only toggled between visible and invisible. spinnerMax records whether a counted
 * run is active: showSpinner(int) starts one, incrementSpinnerCount advances it, and
 * showSpinner(false) ends it.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WaitSpinnerController3 {
    // fields
    private View waitView = null;
    private TextView waitCount = null;
    private Activity activity;
    private int spinnerCount = 0;
    /**
     * 0 means no counted run; above 1 means the counter is showing.
     */
    private int spinnerMax = 0;

    // ==================================================================================================================
//-- public WaitSpinnerController3(Activity activity) ------------------------------------------------------------------
    public WaitSpinnerController3(Activity activity) {
        this.activity = activity;
    }
    //== public void showSpinner(boolean showWait) ===========================================================================

    public void showSpinner(boolean showWait) {
        if (createWaitView()) {
            // A show request during a counted run keeps the counter; a hide request, or a show
            // outside a run, resets the count and hides the counter text.
            if (!showWait || spinnerMax == 0) {
                spinnerCount = 0;
                spinnerMax = 0;
                waitCount.setText("");
                waitCount.setVisibility(View.INVISIBLE);
                if (showWait) {
                    waitView.setVisibility(View.VISIBLE);
                } else {
                    waitView.setVisibility(View.INVISIBLE);
                }
            }
            // Brought to the front on every call, so views added after the overlay do not cover
            // it.
            waitView.bringToFront();
        }
    }
    //<== public void showSpinner(boolean showWait) ============================================================================

    //== public void showSpinner(int max) ===============================================================================
    public void showSpinner(int max) {
        if (createWaitView()) {
            // Example: max 0 hides, max 1 shows the spinner without a counter, and max 4 shows " 1
            // of 4 ".
            if (max <= 0) {
                showSpinner(false);
            } else if (max < 2) {
                showSpinner(true);
            } else {
                waitCount.setVisibility(View.VISIBLE);
                // The counter background is dark at alpha 192 on the black theme and white at
                // alpha 216 otherwise, so the text stays readable over the content.
                if (Values.blackTheme) {
                    waitCount.setBackgroundColor(Color.argb(192, 0, 0, 0));
                } else {
                    waitCount.setBackgroundColor(Color.argb(216, 255, 255, 255));
                }
                waitCount.setTextColor(Values.textColor);
                waitCount.setText(Msg.format(" 1 of %0 ", max));
                spinnerCount = 1;
                spinnerMax = max;
                waitView.setVisibility(View.VISIBLE);
            }
        }
    }
    //<== public void showSpinner(int max) ===================================================================================

    //== public void incrementSpinnerCount() ===========================================================================
    public void incrementSpinnerCount() {
        if (spinnerMax > 1) {
            ++spinnerCount;
            // Each call adds one; for example, after showSpinner(4), two calls give " 3 of 4 ".
            waitCount.setText(Msg.format(" %0 of %1 ", spinnerCount, spinnerMax));
        }
    }
    //<== public void incrementSpinnerCount() ==================================================================================

    //== private boolean createWaitView() ===============================================================================================
    private boolean createWaitView() {
        // create the wait view overlay
        if (waitView == null) {
            // Inflated once per controller and laid over the whole content area with MATCH_PARENT
            // params; it starts hidden.
            waitView = RelativeLayout.inflate(activity, R.layout.overlay_wait, null);
            waitCount = (TextView) waitView.findViewById(R.id.textProgressCount);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(waitView, params);
            waitView.setVisibility(View.INVISIBLE);
        }
        return (waitView != null);
    }
    //<== private boolean createWaitView() ======================================================================================================

    //== public boolean isVisible() ==================================================================================================
    public boolean isVisible() {
        // False before the first show call, since the overlay does not exist yet.
        return (waitView != null) && (waitView.getVisibility() == View.VISIBLE);
    }
}
