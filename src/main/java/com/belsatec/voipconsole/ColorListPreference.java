/*
 * Extends ListPreference so its summary text can be tinted red, green or yellow from Values.
 * setSummaryColor picks and records the color and tints a view from getView, and onBindView
 * applies the recorded color each time the row is bound.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ColorListPreference extends ListPreference
{
    private boolean colorSet = false;
    private int color = 0;

    public ColorListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ColorListPreference(Context context)
    {
        super(context);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        TextView tv = view.findViewById(android.R.id.summary);

        // Before setSummaryColor has run, the summary keeps its default color.
        if (tv != null && colorSet)
            tv.setTextColor(color);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        return super.onCreateView(parent);
    }

    public void setSummaryColor(int m_col)
    {
        // 0 gives red, 3 gives green, and any other value, including 1 and 2, gives yellow.
        switch (m_col)
        {
            case 0:
                color = Values.textColorRed;
                break;
            case 3:
                color = Values.textColorGreen;
                break;
            default:
                color = Values.textColorYellow;
                break;
        }

        colorSet = true;

        View view = getView(null, null);

        if (view != null)
        {
            TextView tv = view.findViewById(android.R.id.summary);

            tv.setTextColor(color);
        }
    }
}
