/*
 * Shows termination rates matching a search string for a chosen route. onCreate wires the Go
 * button and the keyboard Go action to performSearch, and runs a PrerequisitesTask that loads the
 * routes collection. prerequisitesMet then fills the route spinner and restores the position saved
 * under "RateRouting". performSearch asks the shared rates collection for matching rows; on
 * success requestFill rebuilds the list through fillASyncList, and postFill scrolls to the top.
 * Menu actions change the rates sort order and refill the list.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TerminationRatesActivity extends ViewActivity
  implements PrerequisitesListener {
  private RelativeLayout layoutPanel = null;
  private Spinner spinnerRatesType = null;
  private Button buttonRatesGo = null;
  private EditText editRatesSearch = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // When RestarterActivity.restart is set, the method stops after the base setup, so no views
    // are looked up and no listeners are attached.
    if (RestarterActivity.restart) {
      return;
    }

    setContentView(R.layout.activity_termination_rates);

    menuID = R.menu.termination_rates;
    setTitle("Termination Rates");

    createListView(R.id.listRatesResults);

    layoutPanel = (RelativeLayout) findViewById(R.id.layoutPanel);
    spinnerRatesType = (Spinner) findViewById(R.id.spinnerRatesType);
    buttonRatesGo = (Button) findViewById(R.id.buttonRatesGo);
    editRatesSearch = (EditText) findViewById(R.id.editRatesSearch);

    layoutPanel.setBackgroundColor(Values.backgroundColor);

    buttonRatesGo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        performSearch();
      }
    });

    editRatesSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
        if (actionID == EditorInfo.IME_ACTION_GO) {
          performSearch();
          return true;
        }
        return false;
      }

    });

    spinnerRatesType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ((TextView) parent.getChildAt(0)).setTextColor(Values.textColor);
        // The stored value is the spinner position, not a route id, so restoring it depends on
        // getNames returning routes in the same order next time.
        settings.edit().putInt("RateRouting", position).commit();
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The routes collection's clear(false) result is queued as the only prerequisite;
    // prerequisitesMet runs when the task finishes and hides the spinner shown below.
    PrerequisitesTask task = new PrerequisitesTask(this);
    task.add(SystemTypes.getInstance().routes.clear(false));
    task.execute();

    busy.showSpinner(true);
  }

  @Override
  public void prerequisitesMet(boolean success) {
    // Route names become the spinner items, and their index is what gets saved as "RateRouting".
    String[] arrayItems = SystemTypes.getInstance().routes.getNames();
    CustomArrayAdapter<String> adapter = new CustomArrayAdapter<String>(this,
      android.R.layout.simple_spinner_item, arrayItems);
    adapter.setDropDownViewResource(android.R.layout.simple_list_item_2);
    spinnerRatesType.setAdapter(adapter);
    // A default of 0 selects the first route when nothing has been saved yet.
    int selectedIndex = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("RateRouting", 0);
    spinnerRatesType.setSelection(selectedIndex);
    busy.showSpinner(false);
  }

  @Override
  public BaseAdapter createAdapter(int rowLayout) {
    // Each row the adapter draws is the four-string list built in fillASyncList.
    return new TerminationRateAdapter(this, list);
  }

  @Override
  public void executeMenu(int action, int index, boolean fromDialog, MenuItem menuItem) {
    // Help opens a web page and returns early, so no refill happens. Sort by name sets order 0,
    // prefix sets 1 and rate sets 2, and each then reaches requestFill, which re-sorts and
    // redraws. Any other action also reaches requestFill.
    switch (action) {
      case R.id.action_help:
        HashMap<String, String> params = new HashMap<>(1);
        params.put("page", "TerminationRates.htm");
        launchActivity(WebViewActivity.class, params);
        return;

      case R.id.action_sort_by_name:
        SystemTypes.getInstance().rates.setSortOrder(0);
        break;

      case R.id.action_sort_by_prefix:
        SystemTypes.getInstance().rates.setSortOrder(1);
        break;

      case R.id.action_sort_by_rate:
        SystemTypes.getInstance().rates.setSortOrder(2);
        break;
    }

    requestFill(true, true);
  }

  private void performSearch() {
    final String searchString = editRatesSearch.getText().toString().trim();
    // The length is checked after trimming, so "a " becomes "a" (length 1) and shows an alert
    // instead of searching.
    if (searchString.length() < 2) {
      Alerts.ok("Your search string must be at least 2 characters in length", "Search is too Short", this);
      return;
    }

    // Hide soft keyboard
    OS.hideKeyboard(editRatesSearch);

    // set timer so that search can be executed after key board is hidden
    CountDownTimer timer = new CountDownTimer(250, 250) {
      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        // The selected spinner text is mapped back to a route number by routes.reverse, and
        // requestFull starts the search with this activity as callback, so requestSucceeded or
        // requestFailed follows. Any exception, for example when getSelectedItem() returns null
        // because nothing is selected, only hides the spinner and shows no alert.
        try {
          int route = SystemTypes.getInstance().routes.reverse(spinnerRatesType.getSelectedItem().toString());
          SystemTypes.getInstance().rates.requestFull(searchString, route, TerminationRatesActivity.this);
          busy.showSpinner(true);
        } catch (Exception ce) {
          busy.showSpinner(false);
        }
      }
    };
    // This is a single 250 ms countdown in which only onFinish does work.
    timer.start();
  }

  @Override
  public void requestSucceeded(CollectionBase collection) {
    requestFill(true, true);
  }

  @Override
  public void fillASyncList() {
    // Sorting applies the order chosen from the menu before the rows are copied. newList is
    // cleared so that a repeated fill does not append duplicate rows.
    SystemTypes.getInstance().rates.sort();
    newList.clear();
    TerminationRateCollection rates = SystemTypes.getInstance().rates;
    for (int i = 0; i < rates.size(); i++) {
      TerminationRate rate = rates.getRate(i);
      ArrayList<String> listItem = new ArrayList<String>();
      listItem.add(rate.name);
      // The row order is name, rate formatted to 4 places, "Prefix: …" and "Increment: … seconds".
      listItem.add(Msg.formatPlaces("%0", 4, rate.rate));
      listItem.add(Msg.format("Prefix: %0", rate.prefix));
      listItem.add(Msg.format("Increment: %0 seconds", rate.increment));
      newList.add(listItem);
    }
  }

  @Override
  public void postFill() {
    // normal processing
    super.postFill();
    // After the base fill, the list jumps back to the first row so each new result starts at the
    // top.
    listView.setSelection(0);
  }

  @Override
  public void requestFailed(CollectionBase collection, String errorMessage, String requestString) {
    busy.showSpinner(false);
    // Underscores in the server message become spaces, so "route_not_found" is shown as "route not
    // found".
    Alerts.ok(Msg.format("Error: %0", errorMessage.replace("_", " ")), "Error Detected", this);
    // normal processing
    super.requestFailed(collection, errorMessage, requestString);
  }

}
