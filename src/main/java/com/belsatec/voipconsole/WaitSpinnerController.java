/*
 * Shows and hides a wait spinner that runs as its own SpinnerPopup activity, optionally with an "n
 * of m" progress counter. Static fields are shared by all controllers: created records that a
 * launch was requested, and popup is read here and only cleared by killSpinner. blockBack and
 * initString pass settings toward a popup that is still starting. showSpinner(int) starts a
 * counted run, incrementSpinnerCount advances it, and showSpinner(false) or killSpinner ends it.
 */
package com.belsatec.voipconsole;

import android.app.Activity;
import android.content.Intent;

//#################################################################################################################
public class WaitSpinnerController {
    // fields
    public static boolean blockBack = false;
    /**
     * Set once a popup launch has been requested, so later show calls do not start a second popup
     * until a hide or killSpinner clears it.
     */
    public static boolean created = false;
    public static SpinnerPopup popup = null;
    public static String initString = "";
    public Activity activity = null;
    /**
     * spinnerMax is 0 when no counted run is active; a value above 1 means a counter run is in
     * progress.
     */
    private int spinnerCount = 0;
    private int spinnerMax = 0;

    // ==================================================================================================================
//-- public WaitSpinnerController(Activity activity) ------------------------------------------------------------------
    public WaitSpinnerController(Activity activity) {
        this.activity = activity;
    }

    //======================================================================================================================
    public void showSpinner(boolean showWait) {
        // The -1 dim means no Dim extra is sent to the popup.
        showSpinner(showWait, false, -1.0f);
    }

    public void showSpinner(boolean showWait, boolean blockBack) {
        showSpinner(showWait, blockBack, -1.0f);
    }

    // ==================================================================================================================
//-- public void showSpinner(boolean showWait, boolean blockBack, float dim) ------------------------------------------
    public void showSpinnerWithDim(boolean showWait, float dim) {
        showSpinner(showWait, false, dim);
    }

    public void showSpinner(boolean showWait, boolean override, float setDim) {
        // During a counted run a plain show request is ignored, so the counter is not reset; a
        // hide request always goes through.
        if (showWait && (spinnerMax != 0)) {
            return;
        }
        spinnerCount = 0;
        spinnerMax = 0;
        if (showWait) {
            // The static copy is raised before the launch and dropped right after it, while the
            // intent extra carries the same flag to the popup.
            blockBack = override;

            if (!created) {
                Intent spinnerPopup = new Intent(activity.getApplicationContext(), SpinnerPopup.class);
                int id = 0;
                // The caller's uniqueID is sent when the activity is a RestarterActivity;
                // otherwise 0 is sent.
                if (activity instanceof RestarterActivity) {
                    id = ((RestarterActivity) activity).uniqueID;
                }

                spinnerPopup.putExtra("BlockBack", override);
                spinnerPopup.putExtra("Caller", id);
                // Negative values, such as the -1 default, send no Dim extra.
                if (setDim >= 0.0) {
                    spinnerPopup.putExtra("Dim", setDim);
                }

                activity.startActivity(spinnerPopup);
                blockBack = false;
            }
            created = true;
        } else {
            // Clearing created lets the next show request launch a new popup.
            created = false;
            if (popup != null) {
                popup.close();
            }
        }
    }
    //<== void showSpinner (boolean showWait, boolean override, float setDim) =======================================

    //========================================================================================================================
    public void showSpinner(int max) {
        showSpinner(max, false);
    }

    public void showSpinner(int max, boolean override) {
        // Example: max 0 hides, max 1 shows a plain spinner, and max 5 shows " 1 of 5 " and counts
        // up from 1.
        if (max <= 0) {
            showSpinner(false, override);
        } else if (max < 2) {
            showSpinner(true, override);
        } else {
            spinnerCount = 1;
            spinnerMax = max;
            initString = Msg.format(" 1 of %0 ", max);
            blockBack = override;
            // With no popup yet, the first text goes in the intent extra; with a popup running,
            // its text and back flag are updated in place.
            if (popup == null) {
                if (!created) {
                    Intent spinnerPopup = new Intent(activity.getApplicationContext(), SpinnerPopup.class);
                    int id = 0;
                    if (activity instanceof RestarterActivity) {
                        id = ((RestarterActivity) activity).uniqueID;
                    }
                    spinnerPopup.putExtra("Caller", id);
                    spinnerPopup.putExtra("text", initString);
                    spinnerPopup.putExtra("BlockBack", override);
                    activity.startActivity(spinnerPopup);
                    initString = "";
                    blockBack = false;
                }
                created = true;
            } else {
                popup.blockBack = override;
                popup.initText(Msg.format(" 1 of %0 ", max));
                initString = "";
                blockBack = override;
            }
        }
    }

    //======================================================================================================================
    public void incrementSpinnerCount() {
        // Ignored outside a counted run; if the popup has not appeared yet, the count still
        // advances and a later call shows it.
        if (spinnerMax > 1) {
            ++spinnerCount;
            if (popup != null) {
                popup.setText(Msg.format(" %0 of %1 ", spinnerCount, spinnerMax));
            }
        }
    }
    //======================================================================================================================

    static void killSpinner() {
        // Unlike showSpinner(false), this also drops the popup reference and needs no controller
        // instance.
        if (popup != null) {
            popup.close();
        }
        created = false;
        popup = null;
    }

    //======================================================================================================================
    public boolean isVisible() {
        return popup != null;
    }
}
