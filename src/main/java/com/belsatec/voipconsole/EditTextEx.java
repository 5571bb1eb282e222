/*
 * An EditText that tells an optional LengthChangeListener the new text length on every text
 * change, before the base class handles it.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextEx extends EditText {

    /**
     * Only one listener is kept; setting another replaces it, and setting null stops reporting.
     */
    private LengthChangeListener listener = null;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthChange) {

        // The null check also covers calls made while the base constructor is still running.
        if (listener != null) listener.onLengthChanged(this, text.length());
        super.onTextChanged(text, start, lengthBefore, lengthChange);
    }

    public void setOnLengthChangeListener(LengthChangeListener listener) {
        this.listener = listener;
    }
}
