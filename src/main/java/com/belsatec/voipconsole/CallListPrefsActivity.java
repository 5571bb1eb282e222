/*
 * Shows the call log options screen by building a CallListPrefsFragment inside the shared
 * EditorActivity frame. When the starting intent carries a "type" extra, the fragment is switched
 * to recordings mode before the base class finishes setting up. The help menu item opens the
 * matching help page in a WebViewActivity.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import java.util.HashMap;

public class CallListPrefsActivity extends EditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class marks the activity as restarting, no new fragment is created.
        if (restart) return;

        setTitle("Call Log Options");
        typeName = "Call Log Options";
        menuID = R.menu.call_list_options;

        createFragment(new CallListPrefsFragment());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        CallListPrefsFragment fragment = (CallListPrefsFragment) this.fragment;
        Intent i = this.getIntent();
        // setRecordings runs before super.onPostCreate, so the fragment gets the flag before the
        // base class finishes setup.
        if (i.hasExtra("type"))
            fragment.setRecordings(true);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                HashMap<String, String> map = new HashMap<>(1);
                map.put("page", "CallListOptions.htm");
                MainActivity.getInstance().launchActivity(WebViewActivity.class, map, this);
                break;
        }
        // Every item, help included, is still passed to the base class so that it can handle its
        // own menu actions.
        return super.onMenuItemSelected(featureId, item);
    }
}
