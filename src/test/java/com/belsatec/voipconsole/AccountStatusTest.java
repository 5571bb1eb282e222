/*
 * Opens the balance, connections, termination-rate and ping screens from the main screen's drawer
 * and compares what each shows with the answers and records of the ApiServer the base class
 * starts. The balance and connection tests read shown values by row title through value(), after
 * waitFor has let the app's background requests finish. The rates test turns on real spinner
 * selection through a system property, and plainSpinners clears it after every test so later tests
 * run with the default.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;

/** Balance and usage, VoIP connections, termination rates and the ping test, each from the drawer. */
public class AccountStatusTest extends AppTest {

    @After
    public void plainSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static String value(ViewActivity screen, String name) {
        // Matches on the first column and returns the second from the first matching row; a
        // missing title fails the test instead of returning null.
        for (ArrayList<String> row : screen.list) if (row.get(0).equals(name)) return row.get(1);
        throw new AssertionError("no row " + name);
    }

    @Test
    public void balanceShowsTheAccountsTotalsAndThisMonth() throws Exception {
        AccountBalanceActivity screen = fromDrawer(Drawer.BALANCE, AccountBalanceActivity.class);
        String month = LocalDate.now().getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US);
        // A month count still starting with a bracket is treated as not yet loaded, so the wait
        // ends once the figure has replaced it.
        waitFor("month totals", () -> !value(screen, "Calls in " + month).startsWith("["));
        JSONObject b = api("getBalance", "advanced", "true").getJSONObject("balance");
        // Two decimals with a dot, so a balance of 12.5 must read $12.50.
        assertEquals(String.format(Locale.US, "$%.2f", b.getDouble("current_balance")), value(screen, "Current Balance"));
        assertEquals(String.valueOf(b.getInt("calls_total")), value(screen, "Calls Total"));
        assertEquals(b.getString("time_total"), value(screen, "Time Total"));
        assertEquals(String.valueOf(b.getInt("calls_today")), value(screen, "Calls Today"));
        int thisMonth = 0;
        // The first eight characters of a yyyy-MM-dd date are the year, month and trailing dash,
        // so startsWith counts this month's call records.
        String prefix = LocalDate.now().toString().substring(0, 8);
        for (JSONObject c : server.records("cdr")) if (c.getString("date").startsWith(prefix)) thisMonth++;
        assertEquals(String.valueOf(thisMonth), value(screen, "Calls in " + month));
    }

    @Test
    public void balanceDecimalsSettingAloneTakesEffect() throws Exception {
        GeneralPrefsActivity settings = fromDrawer(Drawer.SETTINGS, GeneralPrefsActivity.class);
        change(pref(settings, "listOptionsDecimalsBalance"), "3");
        settings.onBackPressed();
        // Delivers the settings screen's result to the main screen, as closing it would, before
        // the balance screen is opened from the drawer.
        back(main, settings);
        AccountBalanceActivity screen = fromDrawer(Drawer.BALANCE, AccountBalanceActivity.class);
        waitFor("balance", () -> screen.list.toString().contains("Current Balance"));
        double balance = api("getBalance", "advanced", "true").getJSONObject("balance").getDouble("current_balance");
        // With three decimals a balance of 12.5 must read $12.500.
        assertEquals(String.format(Locale.US, "$%.3f", balance), value(screen, "Current Balance"));
    }

    @Test
    public void connectionsShowEachAccountsRegistrationAndItsDetails() throws Exception {
        AllConnectionsActivity screen = fromDrawer(Drawer.CONNECTIONS, AllConnectionsActivity.class);
        waitFor("checked connections", () -> screen.list.size() == 4 && !value(screen, "Alice desk phone").startsWith("["));
        // The stand-in holds registrations for the main account and 100000_alice only.
        assertEquals("Reg", value(screen, "Main Account"));
        assertEquals("Reg", value(screen, "Alice desk phone"));
        assertEquals("n/c", value(screen, "Bob softphone"));

        // Finds the adapter position of the row to tap; the loop relies on the wait above having
        // shown that row.
        int row = 0;
        while (!screen.list.get(row).get(0).equals("Alice desk phone")) row++;
        // Passes the adapter's own view of the row; the popup this opens is then taken from
        // Robolectric and its details item is run through the popup's listener directly.
        screen.listView.performItemClick(screen.listView.getAdapter().getView(row, null, screen.listView), row, row);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_details));
        RegisteredActivity details = follow(main, RegisteredActivity.class);
        android.widget.ListView rows = details.findViewById(R.id.listServers);
        // Collects the details list as label to value, so the checks below look fields up by
        // label.
        Map<Object, Object> shown = new HashMap<Object, Object>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            List<?> item = (List<?>) rows.getAdapter().getItem(i);
            shown.put(item.get(0), item.get(1));
        }
        // The first registration record must belong to the opened account, tying the shown IP and
        // user agent to that row.
        JSONObject r = server.records("registration").get(0);
        assertEquals("100000_alice", r.getString("account"));
        assertEquals(r.getString("register_ip"), shown.get("IP Address"));
        assertEquals(r.getString("register_useragent"), shown.get("User Agent"));
    }

    @Test
    public void ratesSearchListsTheRoutesMatchesAndRefusesShortQueries() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        TerminationRatesActivity screen = fromDrawer(Drawer.RATES, TerminationRatesActivity.class);
        EditText search = screen.findViewById(R.id.editRatesSearch);
        Button go = screen.findViewById(R.id.buttonRatesGo);

        search.setText("u");
        go.performClick();
        // A one-letter query must raise a dialog rather than run a search.
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());

        search.setText("united");
        go.performClick();
        // The route is the one the spinner shows.
        String shown = ((android.widget.Spinner) screen.findViewById(R.id.spinnerRatesType)).getSelectedItem().toString();
        // Maps the spinner's shown description to its route value through getRoutes; route stays
        // null if none matches, and then no rate record is expected.
        String route = null;
        org.json.JSONArray routes = api("getRoutes").getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) if (routes.getJSONObject(i).getString("description").equals(shown)) route = routes.getJSONObject(i).getString("value");
        List<String> expected = new ArrayList<String>();
        // Expected destinations are those on that route whose name contains the query in any
        // letter case.
        for (JSONObject r : server.records("rate"))
            if (r.getString("route").equals(route) && r.getString("destination").toLowerCase(Locale.ROOT).contains("united")) expected.add(r.getString("destination"));
        waitFor("rate rows", () -> {
            // The paused looper's clock only moves when advanced, so each poll advances it by 300
            // ms to let delayed main-thread work run.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            return screen.list.size() == expected.size();
        });
        // Together with the equal size, every shown destination must be one the records predict.
        for (ArrayList<String> row : screen.list) assertTrue(row.get(0), expected.contains(row.get(0)));
    }

    @Test
    public void pingTestTimesEveryServerWithTheSystemPing() throws Exception {
        PingTestActivity screen = fromDrawer(48, PingTestActivity.class); // Ping Test
        List<JSONObject> servers = server.records("servers");
        waitFor("server rows", () -> screen.list.size() == servers.size());
        ((Button) screen.findViewById(R.id.buttonPingStart)).performClick();
        // An empty fourth column marks a server not yet timed; the engine must also have stopped
        // before rows are checked.
        waitFor("every server timed", () -> {
            for (ArrayList<String> row : screen.list) if (row.get(3).isEmpty()) return false;
            return !PingEngine.isRunning();
        });
        for (int i = 0; i < servers.size(); i++) {
            ArrayList<String> row = screen.list.get(i);
            assertEquals(servers.get(i).getString("server_name"), row.get(0));
            // Columns 1, 2 and 3 hold minimum, maximum and average, so values 10, 22 and 15 pass
            // as 10 ≤ 15 ≤ 22.
            assertTrue(row.toString(), Integer.parseInt(row.get(1)) <= Integer.parseInt(row.get(3)));
            assertTrue(row.toString(), Integer.parseInt(row.get(3)) <= Integer.parseInt(row.get(2)));
            // The result is kept for the next visit as min,avg,max.
            assertEquals(row.get(1) + "," + row.get(3) + "," + row.get(2), prefs.getString(row.get(0), ""));
        }
    }
}
