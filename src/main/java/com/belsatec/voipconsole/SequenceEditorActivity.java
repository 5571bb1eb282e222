/*
 * Hosts the editor for the sequence on top of SequenceActivity's stack. It keeps the name in
 * shared preferences under a key extended by the sequence and discards working step edits on
 * cancel.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;

public class SequenceEditorActivity extends EditorActivity {
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (restart) return;

    setTitle("Edit Sequence");
    typeName = "Sequence";
    typeID = SequenceActivity.stack.peek().id;

    createFragment(new SequenceEditorFragment());
  }

  protected void writePreferences(SharedPreferences.Editor editor) {
    Sequence sequence = SequenceActivity.stack.peek();

    editor.putString(sequence.addExt("textSeqName"), sequence.name);
  }

  protected void readPreferences(SharedPreferences prefs) {
    Sequence sequence = SequenceActivity.stack.peek();

    sequence.name = prefs.getString(sequence.addExt("textSeqName"), "");
  }

  public void cancelTapped()
  {
    // Cancel restores the working steps from the last loaded or saved state before the base cancel
    // runs.
    SequenceActivity.stack.peek().resetValues();
    super.cancelTapped();
  }
}
