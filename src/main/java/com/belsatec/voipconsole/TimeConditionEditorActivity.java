/*
 * Edits the time condition on top of TimeConditionActivity.stack in TimeConditionEditorFragment.
 * Name and routings go through preferences keyed with addExt, and cancel restores the ranges with
 * resetValues.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class TimeConditionEditorActivity extends EditorActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On restart, a MultipleBase fragment is shown and the stack is not read.
    if (restart) {
      createFragment(new MultipleBase());
      return;
    }

    setTitle("Edit Time Condition");
    typeName = "Time Condition";
    typeID = TimeConditionActivity.stack.peek().id;

    createFragment(new TimeConditionEditorFragment());
  }

  @Override
  protected void writePreferences(SharedPreferences.Editor settings) {
    TimeCondition condition = TimeConditionActivity.stack.peek();

    settings.putString(condition.addExt("textConditionName"), condition.name);
  }

  @Override
  protected void readPreferences(SharedPreferences settings) {
    TimeCondition condition = TimeConditionActivity.stack.peek();

    // Routings are read back through Converters.getRouting, while only the name is written in
    // writePreferences.
    condition.name = settings.getString(condition.addExt("textConditionName"), "");
    condition.routingMatch = Converters.getRouting(settings, condition.addExt("listConditionMatch"));
    condition.routingNoMatch = Converters.getRouting(settings, condition.addExt("listConditionNoMatch"));
  }

  @Override
  public void cancelTapped() {
    TimeConditionActivity.stack.peek().resetValues();

    super.cancelTapped();
  }

}
