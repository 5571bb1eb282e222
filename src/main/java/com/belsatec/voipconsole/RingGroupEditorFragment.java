/*
 * Builds the ring group editor screen from the fixed fields in R.xml.ring_group_preferences plus
 * one checkbox each for the main account, sub-accounts, SIP URIs and forwards. The static
 * preferenceMap ties each checkbox to a RingGroupElement, and readPreferences and confirmValidity
 * scan those elements. A choice that is already a member reuses the record's element; any other
 * choice gets a new inactive element. The list fields are filled in prerequisitesMet after
 * executePrerequisites reloads the collections. In full edit mode a checkbox click opens
 * RingGroupEntryActivity for its element; otherwise the click just flips the element's active
 * flag.
 */
package com.belsatec.voipconsole;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ring Group Editor Fragment class
 *
 */
public class RingGroupEditorFragment extends EditorFragment implements PrerequisitesListener {

  // Member Variables

  /**
   * Maps checkboxes to Ring Group Elements
   */
  public static HashMap<CheckBoxPreference, RingGroupElement> preferenceMap = new HashMap<CheckBoxPreference, RingGroupElement>();

  /**
   * Ring Group name text field
   */
  private EditTextPreference textRingGroupName = null;

  /**
   * List of Voicemail boxes
   */
  private ListPreference listRingGroupVoicemail = null;

  /**
   * List of announcements
   */
  private ListPreference listRingGroupAnnouncement = null;

  /**
   * List of Music-on-Hold classes
   */
  private ListPreference listRingGroupMusicOnHold = null;

  /**
   * List of languages
   */
  private ListPreference listRingGroupLanguage = null;

  /**
   * Ring Group member list
   */
  private PreferenceCategory groupRingGroupMembers = null;

  /**
   * The preference screen
   */
  private final PreferenceScreen screen = null;

  /**
   * The SharedPreferences Editor
   */
  private SharedPreferences.Editor edit = null;

  /**
   * True if full edit is enabled
   */
  private boolean fullEdit = true;

  // Lifecycle Methods

  @Override
  public void onCreate(Bundle savedInstanceState) {
    captureLongPress = true;
    super.onCreate(savedInstanceState);
    if (RestarterActivity.restart) return;
    RingGroup g = RingGroupActivity.stack.peek();
    tester.addNullDuplicateField(SystemTypes.getInstance().ringGroups, RingGroupActivity.stack.peek(),
        "Name", g.addExt("textRingGroupName"), "name");
    addPreferencesFromResource(R.xml.ring_group_preferences);

    addExtensions(g);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
    // The edit mode persists under "RingGroupFullEdit" with a default of true, and toggleEditMode
    // writes it back.
    fullEdit = prefs.getBoolean("RingGroupFullEdit", true);

    SubAccountCollection subAccounts = SystemTypes.getInstance().subAccounts;
    SipURICollection uris = SystemTypes.getInstance().uris;
    ForwardCollection forwards = SystemTypes.getInstance().forwards;

    // This editor is shared with createElement, which records each checkbox's state. All the
    // states are committed once, after every checkbox exists.
    edit = prefs.edit();

    // Only initialize the pick list...checked items come from the Ring Group members
    Value mainAcct = SystemTypes.getInstance().callAccounts.getMainAccount();
    CheckBoxPreference checkOption = addCheck("Account: " + mainAcct.name,
        mainAcct.key, "account", mainAcct.key);
    // preferenceMap is static, so it is cleared before the first createElement call; otherwise
    // elements from an earlier editor would remain and be counted by confirmValidity and
    // readPreferences.
    preferenceMap.clear();
    createElement("account:" + mainAcct.key, checkOption);
    ArrayList<SubAccount> subAccountsList = subAccounts.getSortedArray();
    for (int idx = 0; idx < subAccountsList.size(); idx += 1) {
      SubAccount a = subAccountsList.get(idx);
      // The label prefers the description and falls back to the name when it is empty. The key
      // always uses the name.
      String name = a.description;
      if (name.length() == 0) {
        name = a.name;
      }
      checkOption = addCheck("Account: " + name, a.name, "account", a.name);
      createElement("account:" + a.name, checkOption);
    }
    ArrayList<SipURI> uriList = uris.getSortedArray();
    for (int idx = 0; idx < uriList.size(); idx += 1) {
      SipURI u = uriList.get(idx);
      checkOption = addCheck("URI: " + u.name, u.address, "sip", Integer.toString(u.id));
      // The key has the member-name form "sip:" followed by the id, which createElement compares
      // against the record's members.
      createElement(Msg.format("sip:%0", u.id), checkOption);
    }
    ArrayList<Forward> forwardList = forwards.getSortedArray();
    for (int idx = 0; idx < forwardList.size(); idx += 1) {
      Forward f = forwardList.get(idx);
      checkOption = addCheck("Fwd: " + f.name, "Fwd: " + f.number.getNumber(), "fwd", Integer.toString(f.id));
      createElement(Msg.format("fwd:%0", f.id), checkOption);
    }
    edit.commit();

    textRingGroupName = (EditTextPreference) findPreference(g.addExt("textRingGroupName"));
    listRingGroupVoicemail = (ListPreference) findPreference(g.addExt("listRingGroupVoicemail"));
    listRingGroupAnnouncement = (ListPreference) findPreference(g.addExt("listRingGroupAnnouncement"));
    listRingGroupMusicOnHold = (ListPreference) findPreference(g.addExt("listRingGroupMusicOnHold"));
    listRingGroupLanguage = (ListPreference) findPreference(g.addExt("listRingGroupLanguage"));
    groupRingGroupMembers = (PreferenceCategory) findPreference(g.addExt("groupRingGroupMembers"));

    createFinder(18, g);
    textRingGroupName.setOnPreferenceChangeListener(this);
    listRingGroupVoicemail.setOnPreferenceChangeListener(this);
    recordingType(listRingGroupAnnouncement);
    listRingGroupMusicOnHold.setOnPreferenceChangeListener(this);
    listRingGroupLanguage.setOnPreferenceChangeListener(this);
    prefFindUsage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      public boolean onPreferenceClick(Preference preference) {
        // The usage search uses the name field's current text and the record's id.
        launchFinder(textRingGroupName.getText(), "Ring Group", "grp",
                RingGroupActivity.stack.peek().id);
        return true;
      }
    });

    updateHeader();
    disableWriteIfNeeded(18);
    // The collections reload without a forced clear. prerequisitesMet fills the list fields and
    // hides this spinner.
    RingGroupActivity.executePrerequisites(this, false);
    busy.showSpinner(true);
  }

  /**
   * Updates the preference header, based upon the "fullEdit" mode
   */
  public void updateHeader() {
    // Only rights level 3 for 18 shows the edit mode in the header. Every other level shows just
    // "Members".
    if (SystemTypes.getInstance().rights.getRights(18) != 3) {
      groupRingGroupMembers.setTitle("Members");
    } else if (fullEdit) {
      groupRingGroupMembers.setTitle("Members (Full Edit Mode)");
    } else {
      groupRingGroupMembers.setTitle("Members (Change Inclusion Only)");
    }
  }

  /**
   * Create Ring Group element
   *
   * @param key Map key
   * @param checkOption CheckBoxPreference object
   */
  private void createElement(String key, CheckBoxPreference checkOption) {
    // A choice is matched to a member by key. On a match the existing element object is reused,
    // keeping its ring time and press-one setting, and its title is refreshed from the current
    // collections. Without a match, a new inactive element takes the checkbox title.
    ArrayList<RingGroupElement> members = RingGroupActivity.stack.peek().members;
    RingGroupElement e;
    for (int gdx = 0; gdx < members.size(); gdx += 1) {
      if (members.get(gdx).name.equals(key)) {
        preferenceMap.put(checkOption, members.get(gdx));
        members.get(gdx).updateTitle();
        checkOption.setSummary(members.get(gdx).getSummary());
        edit.putBoolean(checkOption.getKey(), members.get(gdx).active);
        checkOption.setChecked(members.get(gdx).active);
        return;
      }
    }
    e = new RingGroupElement(checkOption.getTitle().toString(), key);
    preferenceMap.put(checkOption, e);
    checkOption.setSummary(e.getSummary());
    edit.putBoolean(checkOption.getKey(), e.active);
    checkOption.setChecked(e.active);
  }

  /**
   * Add checkbox to a Preference Screen
   *
   * @param caption    Checkbox caption
   * @param longName   Longer name
   * @param prefix     Preference screen key prefix
   * @param identifier Unique identifier
   * @return new CheckBoxPreference control
   */
  private CheckBoxPreference addCheck(String caption, String longName,
      String prefix, String identifier) {
    RingGroup g = RingGroupActivity.stack.peek();
    CheckBoxPreference result = new CheckBoxPreference(getActivity());
    // With prefix "fwd" and identifier "3", the key is addExt("checkRingGroup_fwd:3"), the same
    // key writePreferences writes.
    result.setKey(g.addExt("checkRingGroup_" + prefix + ":" + identifier));
    result.setTitle(caption);
    getPreferenceScreen().addPreference(result);
    addClickWatcher(result);
    return result;
  }

  // Inherited Methods

  @Override
  public void prerequisitesMet(boolean success) {
    RingGroup g = RingGroupActivity.stack.peek();
    // Fills the fields from the record's current values once the collections are loaded.
    textRingGroupName.setSummary(withNone(g.name));
    SystemTypes.getInstance().voicemails.fillPreference(
        listRingGroupVoicemail, g.voicemail,
        new String[] { "-<None>", "0~DID Default" });
    fillRecordings(listRingGroupAnnouncement, g.announcement, new String[] { "+<None>" });

    SystemTypes.getInstance().musicOnHold.fillPreference(listRingGroupMusicOnHold, g.musicOnHold, new String[] { });
    SystemTypes.getInstance().languages.fillPreference(listRingGroupLanguage, g.language, new String[] { });

    busy.showSpinner(false);
  }

  // Listeners

  /**
   * Handle ring group checkbox click
   *
   * @param cb Checkbox preference object
   */
  private void addClickWatcher(CheckBoxPreference cb) {
    cb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only checkboxes registered in preferenceMap react; a change to any other checkbox is
        // rejected.
        RingGroupElement e = preferenceMap.get(preference);
        if (e != null) {
          // In full edit mode the element and member category are handed to MultipleActivityBase
          // and the entry screen is opened. Returning false keeps the checkbox unchanged, so
          // inclusion changes only through that screen.
          if (fullEdit) {
            try {
              MultipleActivityBase
                  .setValues(groupRingGroupMembers, preference,
                      RingGroupEditorFragment.this, null, false, e);
              Intent i = new Intent(OS.appContext,
                  RingGroupEntryActivity.class);
              getActivity().startActivity(i);
              OS.enterAnimation(getActivity());
            } catch (Exception ex) {
            }
            return false;
          } else {
            // In inclusion-only mode the element follows the new checkbox value, the editor is
            // marked changed, and returning true lets the checkbox update.
            e.active = Converters.parseBoolean(newValue.toString());
            setChangedState(true);
            return true;
          }
        } else {
          return false;
        }
      }
    });
  }

  /**
   * Toggles "Full Edit Mode"
   */
  public void toggleEditMode() {
    // The flipped mode is saved immediately, so the next editor opens in the same mode, and the
    // header is updated to match.
    fullEdit = !fullEdit;
    RingGroup g = RingGroupActivity.stack.peek();
    PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit()
        .putBoolean("RingGroupFullEdit", fullEdit).commit();
    updateHeader();
  }

  @Override
  public boolean confirmValidity() {
    // Counts active elements over all checkboxes. With none active, an error is shown and
    // validation stops before the base checks run.
    int count = 0;
    for (RingGroupElement e : preferenceMap.values()) {
      if (e.active) {
        count += 1;
      }
    }
    if (count == 0) {
      showError("You must select at least one Member");
      return false;
    }
    return super.confirmValidity();
  }

}
