/*
 * Lays out its children like a RelativeLayout, reports orientation changes and guesses whether the
 * soft keyboard is showing from how far the view moves on screen. Call init to record the starting
 * orientation and register a layout listener; after that, each layout pass runs checkKeyboard.
 * checkKeyboard shrinks textBox to reducedSize lines while the keyboard seems open and restores
 * maxLines when it closes. Both changes are reported through the OrientationChanged listener, and
 * clear drops the saved baseline.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewEx extends RelativeLayout {

    public TextView textBox = null;
    public EditText editBox = null;
    public int maxLines = 8;
    private int initMiddle = 0;
    /**
     * Holds 0 until init reads the real orientation, so a configuration change before init always
     * counts as a change.
     */
    private int currentOrientation = 0;

    public int reducedSize = 0;

    private OrientationChanged onOrientationChanged = null;

    public ViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewEx(Context context) {
        super(context);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The listener runs only when the orientation really differs, not on every configuration
        // change.
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            if (onOrientationChanged != null){
                onOrientationChanged.orientationChanged(currentOrientation);
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    public void init() {
        // This baseline keeps the first configuration change after init from being reported when
        // the orientation stayed the same.
        currentOrientation = getResources().getConfiguration().orientation;

        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        checkKeyboard();
                    }
                });
    }

    // Detects the soft keyboard by watching the view's vertical middle move on screen
    synchronized private void checkKeyboard() {
        // loc[0] receives the x and loc[1] the y of the view's top-left corner on screen.
        int[] loc = new int[2];
        this.getLocationOnScreen(loc);
        // Turns the top edge into the vertical middle: a top of 100 and a height of 400 give 300.
        loc[1] = loc[1] + this.getHeight() / 2;

        // 0 means no baseline yet; the first layout pass after init or clear records one and does
        // not change textBox.
        if (this.initMiddle == 0) {
            this.initMiddle = loc[1];
            return;
        }

        if (textBox != null){
            // A shift of more than 5 pixels counts as the keyboard being open: with a baseline of
            // 300 and a middle now at 150, the difference is 150.
            if (Math.abs(loc[1] - initMiddle) > 5) {
                // Checking the current line count makes the listener fire only on a change of
                // state, not on every layout pass.
                if (textBox.getMaxLines() > reducedSize){
                    textBox.setMaxLines(reducedSize);
                    if (onOrientationChanged != null){
                        onOrientationChanged.keyboardChanged(true);
                    }
                }

            } else {
                if (textBox.getMaxLines() < maxLines){
                    textBox.setMaxLines(maxLines);
                    if (onOrientationChanged != null){
                        onOrientationChanged.keyboardChanged(false);
                    }
                }
            }
        }
    }

    /**
     * Makes the next layout pass record a new middle, for example after the layout has moved for
     * other reasons.
     */
    public void clear() {
        this.initMiddle = 0;
    }

    public void setOnOrientationChanged(OrientationChanged onOrientationChanged){
        this.onOrientationChanged = onOrientationChanged;
    }
}
