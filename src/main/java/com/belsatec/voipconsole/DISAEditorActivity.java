package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class DISAEditorActivity extends EditorActivity {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (restart) return;


    // set the title
    setTitle("Edit DISA");


    // set the type of this editor
    typeName = "DISA";


    // create the editor fragment
    createFragment(new DISAEditorFragment());
  }






  /**
   * Empty because the fragment reads and writes fields directly on DISAActivity.currentDISA
   * instead of through preferences.
   */
  @Override
  protected void readPreferences(SharedPreferences prefs) {

  }






  @Override
  protected void writePreferences(SharedPreferences.Editor prefs) {

  }
}
