package com.belsatec.voipconsole;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * This class processes the activity for the spinner wait dialog.
 * By being a popup, it can partially cover its caller.
 */
public class SpinnerPopup extends RestarterActivity {

    private TextView waitCount = null;
    private Activity caller = null;
    public boolean blockBack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If WaitSpinnerController.created is false, the popup closes itself at once.
        if (!WaitSpinnerController.created) {
            super.onBackPressed();
            return;
        }
        if (restart) return;
        // A missing Caller extra looks up key 0. A null caller makes Back do nothing.
        caller = activityMap.get(getIntent().getIntExtra("Caller", 0));
        setContentView(R.layout.overlay_wait);
        waitCount = (TextView) findViewById(R.id.textProgressCount);
        // Lets the controller reach this popup; close clears it again.
        WaitSpinnerController.popup = this;
        if (getIntent().hasExtra("text")) initText(getIntent().getStringExtra("text"));
        // Applied after the "text" extra, so initString wins when both are set.
        if (WaitSpinnerController.initString.length() > 0) {
            initText(WaitSpinnerController.initString);
            //Set to blank, so only done once.
            WaitSpinnerController.initString = "";
        }
        blockBack = getIntent().getBooleanExtra("BlockBack", false);
        // The controller flag forces blocking whatever the extra says. It is cleared so it applies
        // to one popup only.
        if (WaitSpinnerController.blockBack) {
            blockBack = true;
            WaitSpinnerController.blockBack = false;
        }
        if (getIntent().hasExtra("Dim")) {
            // The dim amount changes only when a Dim extra is given. 0.5 is used if the value
            // cannot be read as a float.
            float dimness = getIntent().getFloatExtra("Dim", .5f);
            Window w = this.getWindow();
            if (w != null) {
                w.setDimAmount(dimness);
            }
        }
    }

    /**
     * Close the dialog.
     */
    public void close() {
        WaitSpinnerController.popup = null;
        // Any exception raised while finishing is ignored.
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }

    }

    /**
     * Set the background color.
     *
     * @param alpha the amount of alpha for the background
     * @param r     the amount of red
     * @param g     the amount of green
     * @param b     the amount of blue
     */
    public void setBackgroundColor(int alpha, int r, int g, int b) {
        waitCount.setBackgroundColor(Color.argb(alpha, r, g, b));
    }

    public void setTextColor(int alpha, int r, int g, int b) {
        waitCount.setTextColor(Color.argb(alpha, r, g, b));
    }

    public void setTextColor(int color) {
        waitCount.setTextColor(color);
    }

    /**
     * Initialize the text of the wait spinner overlay.
     *
     * @param text what to initially tell user we are doing
     */
    public void initText(String text) {
        waitCount.setVisibility(View.VISIBLE);
        // 0xc0 is 192 of 255, about 75% opaque black; 0xd8 is 216, about 85% opaque white.
        if (Values.blackTheme) {
            waitCount.setBackgroundColor(Color.argb(0xc0, 0, 0, 0));
        } else {
            waitCount.setBackgroundColor(Color.argb(0xd8, 0xff, 0xff, 0xff));
        }
        waitCount.setTextColor(Values.textColor);
        waitCount.setText(text);
    }

    /**
     * Set the text telling what we are waiting for.
     *
     * @param text the new text to display
     */
    public void setText(String text) {
        waitCount.setText(text);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when there is no caller or blocking is on.
        if (caller == null) return;
        if (blockBack) return;
        // Callers that are not editors get Back as well, so they close along with the popup.
        // Editor callers stay open.
        if (!(caller instanceof EditorActivity)) {
            caller.onBackPressed();
        }
        super.onBackPressed();
    }
}
