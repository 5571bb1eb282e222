package com.belsatec.voipconsole;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's spinner calls the selection listener inside setSelection, before the spinner has
 * a child view; Android calls it after layout. This keeps Android's order for the screens that
 * colour the selected child in their listener.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner real;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Selection.class, real).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Selection {
        @Direct
        void setSelection(int position);
    }
}
