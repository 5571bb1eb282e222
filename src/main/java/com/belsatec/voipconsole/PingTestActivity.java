/*
 * Shows a per-server ping results table and drives PingEngine from it. onCreate builds the views
 * and starts a PrerequisitesTask. Once the server collection is ready, prerequisitesMet fills list
 * with one row per server, using results stored in the default SharedPreferences under each
 * server's name. Start and the row popup register this activity with PingEngine, and pingComplete
 * moves the " (Checking...)" tag from the finished row to the engine's current server, then posts
 * postResults to refresh the adapter and buttons. Sorting and clearing rebuild every row from the
 * stored preferences, not from the on-screen list.
 */
package com.belsatec.voipconsole;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class PingTestActivity extends ViewActivity implements PrerequisitesListener, PingResponse {
    /**
     * Sort column used by redisplayWithSort and set by executeMenu: 0 name, 1 minimum, 2 maximum,
     * 3 average. Being static, it outlives a single activity instance.
     */
    @SuppressWarnings("WeakerAccess")
    public static int sortOrder = 0;
    private RelativeLayout layoutPanel = null;
    private Button buttonStart = null;
    private Button buttonStop = null;
    private TextView textLastRun = null;
    private TextView textLocation = null;
    private TextView textMinimum = null;
    private TextView textMaximum = null;
    private TextView textAverage = null;
    private TextView textHeader = null;
    /**
     * Created during activity construction, so it posts to the main thread's looper; pingComplete
     * uses it to run postResults there.
     */
    private final Handler handler = new Handler();
    /**
     * Epoch milliseconds of the last Start press, persisted under "lastPingTest"; 0 means no run
     * was ever recorded and displayDate shows "[Never Run]".
     */
    private long lastPingTime = 0L;
    /**
     * Refreshes the table and re-evaluates button and menu enablement, because
     * PingEngine.isRunning() may have changed since the last call.
     */
    private final Runnable postResults = new Runnable() {
        public void run() {
            listAdapter.notifyDataSetChanged();
            showButtons();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a restart is pending, the rest of setup is skipped, leaving all view fields null.
        if(RestarterActivity.restart)
            return;
        setContentView(R.layout.activity_ping_test);
        // Each row in list is [name, minimum, maximum, average] as strings; empty strings mean no
        // result.
        menuID = R.menu.ping;
        setTitle("Ping Test");

        createListView(R.id.listServers);

        layoutPanel = (RelativeLayout) findViewById(R.id.layoutPanel);
        buttonStart = (Button) findViewById(R.id.buttonPingStart);
        buttonStop = (Button) findViewById(R.id.buttonPingStop);
        textLastRun = (TextView) findViewById(R.id.textPingLast);
        textLocation = (TextView) findViewById(R.id.textPingLocation);
        textMinimum = (TextView) findViewById(R.id.textPingMinimum);
        textMaximum = (TextView) findViewById(R.id.textPingMaximum);
        textAverage = (TextView) findViewById(R.id.textPingAverage);
        textHeader = (TextView) findViewById(R.id.textPingHeader);

        textHeader.setBackgroundColor(Values.dividerColor);

        textLocation.setTextColor(Values.textColor);
        textMinimum.setTextColor(Values.textColor);
        textMaximum.setTextColor(Values.textColor);
        textAverage.setTextColor(Values.textColor);

        layoutPanel.setBackgroundColor(Values.backgroundColor);

        textLastRun.setTextColor(Values.textColor);

        // Buttons are set from PingEngine's state at once, so a test still running from an earlier
        // visit shows Stop enabled.
        showButtons();
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    clearCache();               // Reset reference server info for startup.
                    // The start time is saved with commit() before the engine starts, so the "Last
                    // Run" label survives leaving the screen.
                    lastPingTime = System.currentTimeMillis();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    sharedPref.edit().putLong("lastPingTest", lastPingTime).commit();
                    displayDate();
                    // The first row gets the checking tag by hand before start(); later rows are
                    // tagged by pingComplete as the engine moves on.
                    list.get(0).set(0, list.get(0).get(0) + " (Checking...)");
                    listAdapter.notifyDataSetChanged();
                    // The listener must be set before start() so that no result reaches an earlier
                    // listener.
                    PingEngine.getInstance().setListener(PingTestActivity.this);
                    PingEngine.getInstance().start();
                    showButtons();
                }
                catch(Exception exc) {
                }
            }
        });
        buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PingEngine.close();
                showButtons();
                // Only one row is tagged at a time, so the loop stops at the first match. Dropping
                // the last 14 characters removes " (Checking...)", so "Dallas (Checking...)"
                // becomes "Dallas".
                for(int xx = 0; xx < list.size(); xx++) {
                    String name = list.get(xx).get(0);
                    if(name.endsWith("(Checking...)")) {
                        list.get(xx).set(0, name.substring(0, name.length() - 14));
                        listAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                itemClicked(view, i);
            }
        });
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored run time is read back here so the label shows the last run even before a new
        // test.
        lastPingTime = sharedPref.getLong("lastPingTest", 0L);
        displayDate();
        // The task waits in the background until the server collection is loaded; prerequisitesMet
        // then fills the table and hides the spinner shown below.
        PrerequisitesTask prerequisitesTask = new PrerequisitesTask(this);
        prerequisitesTask.add(SystemTypes.getInstance().servers.clear(false));
        prerequisitesTask.execute();
        busy.showSpinner(true);
    }

    @SuppressWarnings("deprecation")
    private void clearCache() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        ServerCollection servers = SystemTypes.getInstance().servers;
        for(int xx = 0; xx < servers.size(); xx++)
            editor.remove(servers.getServer(xx).name);
        editor.commit();
        //noinspection ConstantConditions
        sortOrder = 0;
        redisplayWithSort();
    }

    @SuppressWarnings("deprecation")
    @Override
    public BaseAdapter createAdapter(int rowLayout) {
        // PingAdapter works over the same list object, so edits to list appear after
        // notifyDataSetChanged.
        return new PingAdapter(this, list);
    }

    @Override
    public void prerequisitesMet(boolean success) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ServerCollection servers = SystemTypes.getInstance().servers;
        for(int xx = 0; xx < servers.size(); xx++) {
            ArrayList<String> items = new ArrayList<>();
            items.add(servers.getServer(xx).name);      // Add the server name.
            if(sharedPref.contains(servers.getServer(xx).name)) {
                // Stored values are "minimum,average" with an optional third "maximum"; for
                // example "23,31,45" gives the row [name, "23", "45", "31"].
                String[] times = sharedPref.getString(servers.getServer(xx).name, ",").split(",");
                items.add(times[0]);                 // Add the minimum ping value
                items.add("");                          // Add empty maximum ping value.
                items.add(times[1]);                 // Add the average ping value.
                if(times.length > 2)
                    items.set(2, times[2]);          // Add the maximum ping value.
            }
            else {
                items.add("");
                items.add("");
                items.add("");
            }
            list.add(items);
        }
        listAdapter.notifyDataSetChanged();
        if(PingEngine.isRunning()) {                    // If a ping test is in progress when the user returns...
            PingEngine.getInstance().setListener(this); // Set the callback to receive responses.
            String current = PingEngine.getInstance().getCurrent();
            // If a test is in progress, the engine's current server gets the checking tag back,
            // since rows are rebuilt from preferences without it.
            if(current.length() > 0) {
                for(int xx = 0; xx < list.size(); xx++) {
                    if(list.get(xx).get(0).equals(current)) {
                        list.get(xx).set(0, current + " (Checking...)");
                        listAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        }
        busy.showSpinner(false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void pingComplete(int minimum, int maximum, int average, boolean success, String name) {
        // All three values at -1 change no row; only the refresh and button update are posted.
        if(minimum == -1 && maximum == -1 && average == -1) {
            handler.post(postResults);
            return;
        }
        String current = PingEngine.getInstance().getCurrent();
        boolean removedCurrent = false;
        boolean removedComplete = false;
        for(int xx = 0; xx < list.size(); xx++) {
            String serverName = list.get(xx).get(0);
            // A tagged row is matched by prefix because its text is "name (Checking...)" rather
            // than name.
            if(serverName.equals(name) || (serverName.startsWith(name) && serverName.endsWith("(Checking...)"))) {
                list.get(xx).set(0, name);               // Set the name, removing the "(Checking...)" designator.
                if(success) {
                    list.get(xx).set(1, Msg.format("%0", minimum));
                    list.get(xx).set(2, Msg.format("%0", maximum));
                    list.get(xx).set(3, Msg.format("%0", average));
                }
                // The two flags let the loop stop once both the finished row and the current row
                // are handled, in either order.
                if(removedCurrent)
                    break;
                removedComplete = true;
            }
            else if(current.length() > 0 && serverName.equals(current)) {
                list.get(xx).set(0, current + " (Checking...)");
                if(removedComplete)
                    break;
                removedCurrent = true;
            }
        }
        // List edits happen here on the UI thread; the adapter refresh and button state follow
        // through the handler.
        handler.post(postResults);
    }

    @Override
    protected void enableContextMenuItems(Menu menu, int itemId) {
        menu.findItem(R.id.action_ping).setEnabled(!PingEngine.isRunning());
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void executeMenu(int itemId, int position, boolean isContext, MenuItem item) {
        // The help item opens the help page and returns; every other id, including one not listed,
        // re-sorts with the resulting sortOrder.
        switch (itemId) {
            case R.id.action_sort_by_name:
                sortOrder = 0;
                break;
            case R.id.action_sort_by_minimum:
                sortOrder = 1;
                break;
            case R.id.action_sort_by_maximum:
                sortOrder = 2;
                break;
            case R.id.action_sort_by_average:
                sortOrder = 3;
                break;
            case R.id.action_help: {
                HashMap<String, String> params = new HashMap<>(1);
                params.put("page", "PingTest.htm");
                launchActivity(WebViewActivity.class, params);
                return;
            }
        }
        //noinspection ConstantConditions
        redisplayWithSort();
    }

    @SuppressWarnings("deprecation")
    private void redisplayWithSort() {
        // Order 0 keeps the server collection's order; other orders rely on PingData's natural
        // ordering.
        ArrayList<PingData> sortList = new ArrayList<>();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ServerCollection servers = SystemTypes.getInstance().servers;
        for(int xx = 0; xx < servers.size(); xx++) {
            PingData pingData =  new PingData();
            pingData.name = servers.getServer(xx).name;
            if(sharedPref.contains(servers.getServer(xx).name)) {
                String[] times = sharedPref.getString(servers.getServer(xx).name, "99999,99999,99999").split(",");
                // A value that fails to parse leaves that PingData field at its initial value.
                try {
                    pingData.minimum = Integer.parseInt(times[0]);
                } catch (NumberFormatException ignored) {
                }
                try {
                    pingData.average = Integer.parseInt(times[1]);
                } catch (NumberFormatException ignored) {
                }
                if(times.length > 2) try {
                    pingData.maximum = Integer.parseInt(times[2]);
                } catch (NumberFormatException ignored) {
                }
            }
            sortList.add(pingData);
        }
        if(sortOrder > 0)
            Collections.sort(sortList);
        list.clear();
        for(int xx = 0; xx < sortList.size(); xx++) {
            PingData pingData = sortList.get(xx);
            ArrayList<String> items = new ArrayList<>();
            items.add(pingData.name);
            // Any value of 99999 or more is treated as no result and shown as an empty cell.
            if(pingData.minimum < 99999)
                items.add(Integer.toString(pingData.minimum));
            else
                items.add("");
            if(pingData.maximum < 99999)
                items.add(Integer.toString(pingData.maximum));
            else
                items.add("");
            if(pingData.average < 99999)
                items.add(Integer.toString(pingData.average));
            else
                items.add("");
            list.add(items);
        }
        listAdapter.notifyDataSetChanged();
    }

    @SuppressLint("SimpleDateFormat")
    private void displayDate() {
        String runTime;
        // For example, a run at 14:05 on 3 March 2021 shows as "03-Mar-2021 at 14:05".
        if(lastPingTime > 0)
            runTime = Converters.convertDateToString("dd-MMM-yyyy' at 'H:mm", new Date(lastPingTime));
        else
            runTime = "[Never Run]";
        textLastRun.setText("Last Run:\n" + runTime);
    }

    private void showButtons() {
        // Start and Stop are always opposite, and the sort items are disabled while a test runs.
        boolean started = PingEngine.isRunning();
        buttonStart.setEnabled(!started);
        buttonStop.setEnabled(started);
        // optionsMenu is null until the options menu is created, so only the buttons are updated
        // before then.
        if(optionsMenu != null) {
            //noinspection ConstantConditions
            optionsMenu.findItem(R.id.action_sort_by_name).setEnabled(!started);
            optionsMenu.findItem(R.id.action_sort_by_minimum).setEnabled(!started);
            optionsMenu.findItem(R.id.action_sort_by_maximum).setEnabled(!started);
            optionsMenu.findItem(R.id.action_sort_by_average).setEnabled(!started);
        }
    }

    private void itemClicked(View view, final int position) {
        // The per-server popup is offered only while no test runs.
        if(!PingEngine.isRunning()) {
            PopupMenu popup = new PopupMenu(this, view);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.ping_context, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    handleSelection(position, item);
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
        }
    }

    @SuppressLint("DefaultLocale")
    private void handleSelection(int position, MenuItem item) {
        int itemId = item.getItemId();
        if(itemId ==  R.id.action_ping) {
            // The row name is read before the tag is appended, so the engine receives the plain
            // server name.
            PingEngine.getInstance().singlePing(list.get(position).get(0), this);
            list.get(position).set(0, list.get(position).get(0) + " (Checking...)");
            listAdapter.notifyDataSetChanged();
            showButtons();
        }
    }
}
