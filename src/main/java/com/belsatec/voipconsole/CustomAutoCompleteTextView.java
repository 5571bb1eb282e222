/*
 * Auto-complete field that expects each suggestion to be a HashMap of strings and fills the box
 * with that map's "Name" entry when one is chosen.
 */
package com.belsatec.voipconsole;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.HashMap;

public class CustomAutoCompleteTextView extends AutoCompleteTextView
{
    public CustomAutoCompleteTextView(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem)
    {
        HashMap<String, String> hm = (HashMap<String, String>) selectedItem;
        return hm.get("Name");
    }
}
