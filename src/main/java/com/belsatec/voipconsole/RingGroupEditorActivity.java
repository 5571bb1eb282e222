/*
 * Hosts RingGroupEditorFragment for the ring group on top of RingGroupActivity.stack and moves
 * that record's data to and from SharedPreferences. writePreferences stores the name and one
 * checkbox flag per selectable member. It first writes false for the main account and every
 * sub-account, URI and forward, then writes true for the group's current members. readPreferences
 * copies the edited values back into the record, turns displayed list entries into ids or keys,
 * and rebuilds members from the fragment's preferenceMap. The caller pushes the record onto the
 * stack before launching this activity.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.HashMap;

/**
 * Activity wrapper for Ring Group Editor Fragment
 *
 */
public class RingGroupEditorActivity extends EditorActivity {

  // Member Variables

  /**
   * TRUE if we are creating a new Ring Group
   */
  public boolean createRingGroup = false;

  // Lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (restart) return;
    setTitle("Groups");
    typeName = "Ring Group";
    // New groups carry id 0 here.
    typeID = RingGroupActivity.stack.peek().id;
    menuID = R.menu.ring_groups;
    createFragment(new RingGroupEditorFragment());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean result = super.onCreateOptionsMenu(menu);
    MenuItem toggleItem = menu.findItem(R.id.action_toggle);
    // The toggle item is hidden unless the rights level for 18 is 3; updateHeader uses the same
    // test to show the edit mode.
    if ((toggleItem != null) && (SystemTypes.getInstance().rights.getRights(18) != 3)) {
      toggleItem.setVisible(false);
    }
    return result;
  }

  @Override
  protected void writePreferences(SharedPreferences.Editor edit) {
    // Every key goes through g.addExt, as the fragment's checkbox keys do, so both sides address
    // the same preferences.
    RingGroup g = RingGroupActivity.stack.peek();
    edit.putString(g.addExt("textRingGroupName"), g.name);

    SubAccountCollection subAccounts = SystemTypes.getInstance().subAccounts;
    SipURICollection uris = SystemTypes.getInstance().uris;
    ForwardCollection forwards = SystemTypes.getInstance().forwards;
    Value mainAcct = SystemTypes.getInstance().callAccounts.getMainAccount();

    // These are set false at first...the members list is the active list
    edit.putBoolean(g.addExt("checkRingGroup_" + "account:" + mainAcct.key), false);
    for (int idx = 0; idx < subAccounts.size(); idx += 1) {
      SubAccount a = subAccounts.getSubAccount(idx);
      edit.putBoolean(g.addExt("checkRingGroup_" + "account:" + a.name), false);
    }
    for (int idx = 0; idx < uris.size(); idx += 1) {
      SipURI u = uris.getSipURI(idx);
      edit.putBoolean(g.addExt("checkRingGroup_" + "sip:" + u.id), false);
    }
    for (int idx = 0; idx < forwards.size(); idx += 1) {
      Forward f = forwards.getForward(idx);
      edit.putBoolean(g.addExt("checkRingGroup_" + "fwd:" + f.id), false);
    }

    // Now set "true" for the items in the Ring Group list
    for (int idx = 0; idx < g.members.size(); idx += 1) {
      RingGroupElement m = g.members.get(idx);
      // Member names already have the "account:", "sip:" or "fwd:" form, so member "sip:7" sets
      // "checkRingGroup_sip:7", one of the keys cleared above.
      edit.putBoolean(g.addExt("checkRingGroup_" + m.name), true);
    }
  }

  @Override
  protected void readPreferences(SharedPreferences prefs) {
    RingGroup g = RingGroupActivity.stack.peek();
    g.name = prefs.getString(g.addExt("textRingGroupName"), "");
    String voicemail = prefs.getString(g.addExt("listRingGroupVoicemail"), "");
    // "DID Default" maps to "0". Any other entry is reversed to an id and looked up, and an entry
    // with no matching voicemail also maps to "0".
    if (voicemail.equals("DID Default")) {
      g.voicemail = "0";
    } else {
      int id = SystemTypes.getInstance().voicemails.reverse(voicemail);
      Voicemail m = (Voicemail) SystemTypes.getInstance().voicemails.getObjectByID(id);
      if (m == null) {
        g.voicemail = "0";
      } else {
        g.voicemail = m.fullID;
      }
    }
    // When a key is missing, the defaults "0", "" and "English" are passed to the reverse lookups.
    g.announcement = SystemTypes.getInstance().recordings.reverse(prefs.getString(g.addExt("listRingGroupAnnouncement"), "0"));
    g.musicOnHold = SystemTypes.getInstance().musicOnHold.reverseKey(prefs.getString(g.addExt("listRingGroupMusicOnHold"), ""));
    g.language = SystemTypes.getInstance().languages.reverseKey(prefs.getString(g.addExt("listRingGroupLanguage"), "English"));

    // Members are replaced by the active elements of preferenceMap. The map also holds elements
    // for unchecked choices, which the active test drops. The new order follows HashMap iteration,
    // not the pick-list order.
    g.members.clear();
    for (RingGroupElement i : RingGroupEditorFragment.preferenceMap.values()) {
      if (i.active) {
        g.members.add(i);
      }
    }
  }

  // Listeners

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_help:
        HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("page", "RingGroups.htm");
        MainActivity.getInstance().launchActivity(WebViewActivity.class, params, this);
        break;
      case R.id.action_toggle:
        ((RingGroupEditorFragment) fragment).toggleEditMode();
        break;
      default:
    }
    return super.onMenuItemSelected(featureId, item);
  }
}
