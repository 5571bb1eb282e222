/*
 * Shows the settings screen for the sequence on top of SequenceActivity's stack: its name and a
 * list of step rows. Each row is a Preference mapped to its SequenceStep in preferenceMap. Tapping
 * a row hands the step to SequenceStepActivity, adding a row appends a new step to the working
 * list, and deleting a row removes it from the list, the map and the screen. Existing steps are
 * drawn only after the prerequisites load, because step summaries look up recording names.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import java.util.HashMap;

public class SequenceEditorFragment extends EditorFragment
    implements PrerequisitesListener, MultipleBase.DeleteListener
{
  private EditTextPreference textSeqName = null;
  private PreferenceCategory groupSeqSteps = null;
  private Preference prefSeqAdd = null;
  /**
   * Links each visible step row to the step object it edits. Its size is the step count that
   * confirmValidity checks.
   */
  protected HashMap<Preference, SequenceStep> preferenceMap = new HashMap<Preference, SequenceStep>();

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    if (RestarterActivity.restart) return;

    Sequence sequence = SequenceActivity.stack.peek();

    tester.addNullDuplicateField(SystemTypes.getInstance().sequences, SequenceActivity.stack.peek(), "Name", sequence.addExt("textSeqName"), "name");

    // Load the preferences from an XML resource
    addPreferencesFromResource(R.xml.sequence_preferences);

    addExtensions(sequence);

    textSeqName = (EditTextPreference) findPreference(sequence.addExt("textSeqName"));
    groupSeqSteps = (PreferenceCategory) findPreference(sequence.addExt("groupSeqSteps"));
    prefSeqAdd = findPreference(sequence.addExt("prefSeqAdd"));

    createFinder(26, sequence);

    textSeqName.setOnPreferenceChangeListener(this);
    prefSeqAdd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        // The new step joins the working list right away, so a cancel depends on resetValues to
        // drop it.
        SequenceStep step = new SequenceStep(true);
        SequenceActivity.stack.peek().steps.add(step);

        Preference newPref;

        newPref = new Preference(getActivity());
        addClickWatcher(newPref);

        newPref.setTitle("Step");
        newPref.setSummary("");
        preferenceMap.put(newPref, step);
        addNewSubElement(newPref, groupSeqSteps, true);

        return true;
      }
    });

    prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        launchFinder(textSeqName.getText(), "Sequence", "seq", SequenceActivity.stack.peek().id);
        return true;
      }
    });

    textSeqName.setText(sequence.name);
    textSeqName.setSummary(withNone(sequence.name));

    disableWriteIfNeeded(26);

    SequenceActivity.executePrerequisites(this, false);
    busy.showSpinner(true);
  }

  private void addClickWatcher(Preference newPref)
  {
    newPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      public boolean onPreferenceClick(Preference preference) {
        try {
          SequenceStep step = preferenceMap.get(preference);

          if (!step.newPiece) smoothScrollPosition = -1;

          if (step != null) {
            // setValues passes the step, its row and this fragment as listener to the step screen,
            // which reads them in its onCreate to build its fragment.
            MultipleActivityBase.setValues(groupSeqSteps, preference, SequenceEditorFragment.this, SequenceEditorFragment.this, step.newPiece, step);

            Intent intent = new Intent(OS.appContext, SequenceStepActivity.class);
            getActivity().startActivity(intent);
            OS.enterAnimation(getActivity());
          }
        } catch (Exception ex) {
        }

        // Returning false leaves the click unconsumed. Any exception is caught and ignored, so a
        // failed launch leaves the editor unchanged.
        return false;
      }
    });
  }

  /**
   * Runs once the prerequisites finish. success is not checked, so rows are built from whatever
   * steps the sequence holds, and the placeholder summary is replaced at once by the step's own
   * text.
   */
  public void prerequisitesMet(boolean success)
  {
    Sequence sequence = SequenceActivity.stack.peek();

    for (int i = 0; i < sequence.steps.size(); i++) {
      Preference newPref = new Preference(getActivity());
      addClickWatcher(newPref);

      SequenceStep step = sequence.steps.get(i);
      newPref.setSummary("Test Summary");
      newPref.setTitle("Step: " + step.name);
      newPref.setSummary(step.toString());
      preferenceMap.put(newPref, step);

      addExistingSubElement(newPref, groupSeqSteps);
    }

    busy.showSpinner(false);
  }
  // ---------------------------------------------------------

  public void deleteObject(Preference preference, boolean redraw)
  {
    // The step is removed from the working list, the map and the screen. Only a step whose
    // notSynchronized is false marks the sequence as changed.
    SequenceStep step = preferenceMap.get(preference);
    SequenceActivity.stack.peek().steps.remove(step);
    preferenceMap.remove(preference);
    groupSeqSteps.removePreference(preference);

    if ((step != null) && !step.notSynchronized) {
      membersChanged = true;
      showCheckmark();
    }
  }

  // ---------------------------------------------------------

  public boolean confirmValidity()
  {
    boolean result = true;

    // At least one step row is required before base validation runs; removing the last step makes
    // the save stop with this message.
    if (preferenceMap.size() == 0)
    {
      showError("You must include at least one Step");
      result = false;
    }

    if (result) result = super.confirmValidity();

    return result;
  }
}
