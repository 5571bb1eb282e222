/*
 * Editor screen for changing a property across several elements. It hands the intent's "elements"
 * list and its "current" and "current2" strings to a MassUpdateFragment. The select-all and
 * select-none menu actions tick or clear all of that fragment's checkboxes.
 */
package com.belsatec.voipconsole;

import android.os.Bundle;
import android.view.MenuItem;

import java.util.ArrayList;

public class MassUpdateActivity  extends EditorActivity {

  public MassUpdateFragment massFragment = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // restart is decided by the superclass, and returning here leaves no fragment created.
    if (restart) { //don't continue if need to restart the activity after recreate
      return;
    }

    setTitle("Property Changes");
    typeName = "Mass Change";
    menuID = R.menu.mass_editor;
    ArrayList<String> elements = getIntent().getStringArrayListExtra("elements");
    String current = getIntent().getStringExtra("current");
    String current2 = getIntent().getStringExtra("current2");

    MassUpdateFragment updateFragment = new MassUpdateFragment();
    Bundle args = new Bundle();
    args.putStringArrayList("elements", elements);
    args.putString("current", current);
    args.putString("current2", current2);
    createFragment(updateFragment, args);
    // Read back from fragment after createFragment, so massFragment is the fragment the menu
    // actions act on.
    massFragment = (MassUpdateFragment)fragment;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_select_all:
        massFragment.changeAllCheckboxes(true);
        break;
      case R.id.action_select_none:
        massFragment.changeAllCheckboxes(false);
        break;
    }

    // The superclass handler still runs for every item, including the two handled above.
    return super.onOptionsItemSelected(item);
  }

}
