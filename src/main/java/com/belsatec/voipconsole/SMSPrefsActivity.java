/*
 * Hosts the SMS settings screen: unless a restart is pending it shows SMSPrefsFragment as the
 * whole content, offers a help item that opens the SMS options page in WebViewActivity, and closes
 * with an exit animation on Back.
 */
package com.belsatec.voipconsole;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;

public class SMSPrefsActivity extends BackActivity
{
    private SMSPrefsFragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // While a restart is pending the fragment is not created, so the screen stays empty.
        if(RestarterActivity.restart)
            return;

        FragmentTransaction ft = getFragmentManager().beginTransaction();

        fragment = new SMSPrefsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.help_only, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_help:
                HashMap<String, String> args = new HashMap<>(1);
                args.put("page", "SMSOptions.htm");
                MainActivity.getInstance().launchActivity(WebViewActivity.class, args, this);
                break;
        }

        // The base class still handles every item, including help.
        return super.onMenuItemSelected(featureId, item);
    }
    @Override
    public void onBackPressed()
    {
        finish();
        OS.exitAnimation(this);
    }
}
