/*
 * Shows a two-column list of balance figures: current balance, running totals, today, this month
 * and last month. The rows are first filled either from the cached system balance or with
 * "[Calculating]" placeholders when a positive clientID selects a client balance. onCreate then
 * starts a prerequisites task that reloads the balance, the month collection and the client
 * balance, and prerequisitesMet later overwrites the value cells. Those cells are found by fixed
 * list positions, so the order of add calls in onCreate, calculatingToday and calculatingMonth
 * must stay as it is.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class AccountBalanceActivity extends ViewActivity implements PrerequisitesListener {
    /**
     * Static and rebuilt for the current clientID in onCreate; prerequisitesMet reads it only when
     * clientID is positive.
     */
    private static AccountBalance clientBalance = null;
    /**
     * Zero-based Calendar.MONTH values; they stay -1 until calculatingMonth runs.
     */
    private int monthNumber = -1;
    private int prevMonthNumber = -1;
    public static AccountBalance currentAccountBalance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup while the restart flag is set, so the list is never built in that case.
        if (RestarterActivity.restart) return;
        setContentView(R.layout.activity_call_log);
        setTitle("Balance Details");

        if (clientID > 0) clientBalance = new AccountBalance(clientID);
        menuID = R.menu.balance;
        createListView(R.id.listCallLog);

        AccountBalance balance = SystemTypes.getInstance().balance;
        if (clientID > 0) {
            calculatingToday();
        } else {
            add("Current Balance", Msg.formatPlaces("$%0", Values.decimalsBalance, balance.dollars));
            // Empty rows are spacers and take up positions 1 and 5, which prerequisitesMet skips.
            add("", "");
            add("Spent Total", Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentTotal));
            add("Calls Total", Integer.toString(balance.callsTotal));
            add("Time Total", balance.timeTotal);
            add("", "");
            add("Spent Today", Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentToday));
            add("Calls Today", Integer.toString(balance.callsToday));
            add("Time Today", balance.timeToday);
        }
        // Appended after the nine rows above, so the month rows take positions 9 to 16.
        calculatingMonth();
        busy.showSpinnerWithDim(true, 0.0f);
        // Non-forced, so each collection's clear call receives false, while the client balance is
        // still cleared with true.
        executePrerequisites(this, false);
        findViewById(R.id.textFooterLine).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textFooter)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textUpdating)).setVisibility(View.GONE);
        ((ProgressBar) findViewById(R.id.progressUpdate)).setVisibility(View.GONE);
    }

    /**
     * Adds eight rows: spacer 9, this month 10-12, spacer 13, last month 14-16.
     * GregorianCalendar.add wraps the year, so in January monthNumber is 0 and prevMonthNumber is
     * 11.
     */
    private void calculatingMonth() {
        GregorianCalendar calendar = new GregorianCalendar();
        String thisMonth = Converters.convertDateToString("MMMM", calendar.getTime());
        monthNumber = calendar.get(GregorianCalendar.MONTH);

        calendar.add(GregorianCalendar.MONTH, -1);
        String lastMonth = Converters.convertDateToString("MMMM", calendar.getTime());
        prevMonthNumber = calendar.get(GregorianCalendar.MONTH);

        add("", "");
        add("Spent in " + thisMonth, "[Calculating]");
        add("Calls in " + thisMonth, "[Calculating]");
        add("Time in " + thisMonth, "[Calculating]");
        add("", "");
        add("Spent in " + lastMonth, "[Calculating]");
        add("Calls in " + lastMonth, "[Calculating]");
        add("Time in " + lastMonth, "[Calculating]");
    }

    /**
     * Adds nine placeholder rows matching the cached layout: balance 0, spacer 1, totals 2-4,
     * spacer 5, today 6-8.
     */
    private void calculatingToday() {
        add("Current Balance", "[Calculating]");
        add("", "");
        add("Spent Total", "[Calculating]");
        add("Calls Total", "[Calculating]");
        add("Time Total", "[Calculating]");
        add("", "");
        add("Spent Today", "[Calculating]");
        add("Calls Today", "[Calculating]");
        add("Time Today", "[Calculating]");
    }

    public void executePrerequisites(PrerequisitesListener listener, boolean force) {
        PrerequisitesTask task = new PrerequisitesTask(listener);
        // The month collection receives the clientID before its clear result is queued, so the
        // reload covers the same client as the rows.
        SystemTypes.getInstance().lastMonth.setClientID(clientID);
        task.add(SystemTypes.getInstance().balance.clear(force));
        task.add(SystemTypes.getInstance().lastMonth.clear(force));
        // The client balance is always cleared with true, regardless of force.
        if (clientID > 0) task.add(clientBalance.clear(true));
        task.execute();
    }

    /**
     * Each row is a two-element list, name then value; prerequisitesMet replaces element 1 in
     * place.
     */
    private void add(String name, String value) {
        ArrayList<String> row = new ArrayList<String>();
        row.add(name);
        row.add(value);
        list.add(row);
    }

    public BaseAdapter createAdapter(int rowLayout) {
        return new ItemListAdapter(this, list);
    }

    /**
     * Writes values whatever the success flag says, reading positions 0, 2-4 and 6-8 from either
     * the client balance or the system balance.
     */
    public void prerequisitesMet(boolean success) {
        busy.showSpinner(false);
        LastMonthCollection lastMonth = SystemTypes.getInstance().lastMonth;
        AccountBalance balance;
        if (clientID > 0) {
            balance = clientBalance;
            list.get(0).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.dollars));
            list.get(2).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentTotal));
            list.get(3).set(1, Integer.toString(balance.callsTotal));
            list.get(4).set(1, balance.timeTotal);
            list.get(6).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentToday));
            list.get(7).set(1, Integer.toString(balance.callsToday));
            list.get(8).set(1, balance.timeToday);
        } else {
            balance = SystemTypes.getInstance().balance;
            list.get(0).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.dollars));
            list.get(2).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentTotal));
            list.get(3).set(1, Integer.toString(balance.callsTotal));
            list.get(4).set(1, balance.timeTotal);
            list.get(6).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, balance.spentToday));
            list.get(7).set(1, Integer.toString(balance.callsToday));
            list.get(8).set(1, balance.timeToday);
            // Only the user's own balance is pushed to the main screen's balance display; a client
            // balance is not.
            MainActivity.getInstance().fillBalance();
        }
        // Month totals are looked up by month number, for example 2 and 1 when the screen opens in
        // March.
        list.get(10).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, lastMonth.getTotalSpent(monthNumber)));
        list.get(11).set(1, Integer.toString(lastMonth.getTotalCalls(monthNumber)));
        list.get(12).set(1, lastMonth.getTotalTime(monthNumber));
        list.get(14).set(1, Msg.formatPlaces("$%0", Values.decimalsBalance, lastMonth.getTotalSpent(prevMonthNumber)));
        list.get(15).set(1, Integer.toString(lastMonth.getTotalCalls(prevMonthNumber)));
        list.get(16).set(1, lastMonth.getTotalTime(prevMonthNumber));
        listAdapter.notifyDataSetChanged();
    }

    public void executeMenu(int id, int position, boolean isContext, MenuItem item) {
        if (id == R.id.action_refresh) {
            busy.showSpinnerWithDim(true, 0.0f);
            // Rebuilds the rows in the same order so the fixed positions still line up. Even
            // without a client, refresh shows placeholders rather than cached values.
            list.clear();
            calculatingToday();
            calculatingMonth();
            listAdapter.notifyDataSetChanged();
            executePrerequisites(this, true);
        }
        // Runs for every menu id, including after a refresh.
        super.executeMenu(id, position, isContext, item);
    }
}
