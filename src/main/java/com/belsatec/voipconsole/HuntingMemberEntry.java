/*
 * Editor page for one HuntingMember, opened from a member row. initialize builds a target list
 * from call accounts, SIP URIs, forwards and ring groups, along with a ring time list and a
 * press-1 box. Each change writes straight into the member. The constructor snapshots the member
 * so resetValues can restore it, and a delete goes through askDelete to the DeleteListener the
 * caller gave.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

public class HuntingMemberEntry extends MultipleBase {

    private ListPreference listHuntingMember;
    private ListPreference listHuntingRingTime;
    private CheckBoxPreference checkHuntingPress1;
    private HuntingMember member = null;
    private HuntingMember originalMember = null;
    private Preference prefStaticDelete = null;

    public HuntingMemberEntry(PreferenceCategory category, Preference pref, EditorFragment editorFragment, DeleteListener listener, HuntingMember member, boolean newPiece) {
        super(category, pref, editorFragment, listener, newPiece);
        this.member = member;
        originalMember = new HuntingMember(member);
    }

    public HuntingMemberEntry() {
    }

    protected void initialize() {

        super.initialize();

        listHuntingMember = getNewList("Member", "listHuntingMember");
        listHuntingRingTime = getNewList("Ring Time", "listHuntingRingTime");
        checkHuntingPress1 = getNewCheckBox("Press 1", "checkHuntingPress1");
        checkHuntingPress1.setChecked(member.press1);

        getNewCategory("Options");
        prefStaticDelete = getNewPreference("Remove this Member", "prefStaticDelete");

        String[] accounts = SystemTypes.getInstance().callAccounts.getNames();
        String[] sips = SystemTypes.getInstance().uris.getNames();
        String[] forwards = SystemTypes.getInstance().forwards.getNames();
        String[] ringGroups = SystemTypes.getInstance().ringGroups.getNames();
        // The first account name is skipped, hence one slot less
        String[] values = new String[accounts.length + sips.length + forwards.length + ringGroups.length - 1];
        String[] links = new String[accounts.length + sips.length + forwards.length + ringGroups.length - 1];

        String value = "";
        int base = 0;

        // Each loop fills values and links at the same slot, so links[k] is the stored form of
        // values[k], and base keeps counting across all four loops.
        for (int i = 1; i < accounts.length; i++) {
            values[base] = "[Account] " + accounts[i];
            links[base] = "account:" + SystemTypes.getInstance().callAccounts.reverseKey(accounts[i]);
            // value stays "" when the link matches no entry, as for a new member whose link is
            // "none:". In that case nothing is selected and updateOurselves does nothing until a
            // target is picked.
            if (member.link.equals(links[base])) value = values[base];
            base++;
        }

        for (int i = 0; i < sips.length; i++) {
            values[base] = "[Sip] " + sips[i];
            links[base] = "sip:" + SystemTypes.getInstance().uris.reverse(sips[i]);
            if (member.link.equals(links[base])) value = values[base];
            base++;
        }

        for (int i = 0; i < forwards.length; i++) {
            values[base] = "[Forward] " + forwards[i];
            links[base] = "fwd:" + SystemTypes.getInstance().forwards.reverse(forwards[i]);
            if (member.link.equals(links[base])) value = values[base];
            base++;
        }

        for (int i = 0; i < ringGroups.length; i++) {
            values[base] = "[Group] " + ringGroups[i];
            links[base] = "grp:" + SystemTypes.getInstance().ringGroups.reverse(ringGroups[i]);
            if (member.link.equals(links[base])) value = values[base];
            base++;
        }

        listHuntingMember.setEntries(values);
        // The entries double as the values, so a pick arrives as display text and member.assign
        // turns it back into a link.
        listHuntingMember.setEntryValues(values);
        listHuntingMember.setValue(value);
        listHuntingMember.setSummary(value);

        String[] ringTimes = getResources().getStringArray(R.array.array_ring_time_human);
        listHuntingRingTime.setEntries(ringTimes);
        listHuntingRingTime.setEntryValues(ringTimes);
        // Ring time counts from 1: a ringTime of 20 selects ringTimes[19], so it must lie between
        // 1 and the array length.
        value = ringTimes[member.ringTime - 1];
        listHuntingRingTime.setValue(value);
        listHuntingRingTime.setSummary(value);

        listHuntingMember.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                pref.setSummary(EditorFragment.withNone(newValue.toString()));
                member.assign(newValue.toString());
                updateOurselves();
                return true;
            }
        });

        listHuntingRingTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                pref.setSummary(EditorFragment.withNone(newValue.toString()));
                // Reads the number before the first "s", so an entry such as "20s" gives 20; each
                // entry must begin with digits followed by that letter.
                int index = newValue.toString().indexOf("s");
                member.ringTime = Integer.parseInt(newValue.toString().substring(0, index));
                updateOurselves();
                return true;
            }
        });

        checkHuntingPress1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object newValue) {
                updateOurselves();
                member.press1 = (boolean) newValue;
                return true;
            }
        });

        prefStaticDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                askDelete("Member");
                return true;
            }
        });

        beginDialog();

    }

    protected String getTitle() {
        return member.getFriendlyName();
    }

    protected String getSummary() {
        return Msg.format("Rings: %0  /  Press 1: %1", member.ringTime, member.press1);
    }

    /**
     * Only flags the member as changed, since the listeners have already written the values.
     */
    protected void updateOurselves(SharedPreferences.Editor editor) {
        member.changed = true;
    }
    /**
     * Once committed, the member is no longer new.
     */
    protected void updateParentCommit(SharedPreferences sharedPrefs) {
        member.newPiece = false;
    }
    protected void updateOurselves() {
        // Skips the base update while no member target is shown, which is when the summary is
        // empty.
        if (listHuntingMember.getSummary().toString().length() > 0) super.updateOurselves();
    }

    protected void resetValues() {
        // Restores the member from the snapshot before the base reset runs.
        member.copy(originalMember);
        super.resetValues();
    }

}
