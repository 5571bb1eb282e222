/*
 * Edits one static member of a queue in a preference dialog built on MultipleBase. The constructor
 * snapshots the member into originalMember. initialize() takes the queue from the top of
 * QueueActivity.stack, builds the name, sub account and priority controls plus a remove option,
 * and wires listeners that write straight into the member and then call updateOurselves().
 * assignValuesToControls() loads the controls from the member, and updateOurselves(Editor) stores
 * their values and flags the member as changed. confirmValidity() rejects a queue in which two
 * members share an account, and resetValues() restores the snapshot.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;

import java.util.HashMap;

public class StaticMemberEntry extends MultipleBase {
    /**
     * Every listener below edits this object in place; confirmValidity() compares it with the
     * queue.members entries through isMatch().
     */
    private StaticMember member;
    private Queue queue;
    /**
     * Copy made in the constructor, before any listener can change member, and copied back by
     * resetValues() to drop unsaved edits.
     */
    private StaticMember originalMember;

    // controls
    private EditTextPreference textStaticName;
    private ListPreference listStaticSubAccount;
    private EditTextPreference textStaticPriority;
    private Preference prefStaticDelete;

    /**
     * Leaves every field null, so initialize() must not run on this instance, because it reads
     * the member.
     */
    public StaticMemberEntry() {
        super();

        this.member = null;
        this.queue = null;
        this.originalMember = null;

        this.textStaticName = null;
        this.listStaticSubAccount = null;
        this.textStaticPriority = null;
        this.prefStaticDelete = null;
    }

    public StaticMemberEntry(PreferenceCategory category, Preference parent, EditorFragment parentFragment, DeleteListener listener, StaticMember member, boolean newPiece) {
        super(category, parent, parentFragment, listener, newPiece);

        this.textStaticName = null;
        this.listStaticSubAccount = null;
        this.textStaticPriority = null;
        this.prefStaticDelete = null;
        this.queue = null;
        this.originalMember = null;

        this.member = member;

        this.originalMember = new StaticMember(member);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The member belongs to the queue being edited, which a new queue has no id for yet. The
        // duplicate registration and confirmValidity() both read queue.members.
        this.queue = QueueActivity.stack.peek();

        // Must stay after the peek above, because it passes queue.members to the tester.
        this.tester.addNullDuplicateField(this.queue.members, this.member, "Name", "textStaticName", "name");

        this.textStaticName = getNewText("Name", "textStaticName", InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        this.listStaticSubAccount = getNewList("Sub Account", "listStaticSubAccount");
        this.textStaticPriority = getNewText("Priority", "textStaticPriority", InputType.TYPE_CLASS_NUMBER);

        getNewCategory("Options");
        this.prefStaticDelete = getNewPreference("Remove this Member", "prefStaticDelete");

        this.textStaticName.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // The summary goes through withNone() while member.name receives the raw
                        // entered value.
                        preference.setSummary(EditorFragment.withNone(o.toString()));
                        member.name = o.toString();
                        updateOurselves();
                        return true;
                    }
                });

        this.listStaticSubAccount.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // Choosing the account that is already shown returns true early, so
                        // member.account is not resolved again and updateOurselves() is not
                        // called.
                        if (preference.getSummary() != null) {
                            if (preference.getSummary().toString().equals(o.toString())) {
                                return true;
                            }
                        }
                        preference.setSummary(o.toString());
                        // The list shows account names; reverseKey() turns the chosen name back
                        // into the value kept in member.account, which confirmValidity() later
                        // splits at '/'.
                        member.account = SystemTypes.getInstance().callAccounts.reverseKey(o.toString());
                        updateOurselves();
                        return true;
                    }
                });

        this.textStaticPriority.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        String value = o.toString();

                        // An empty entry is stored as priority 0 and shown as "0", because
                        // Integer.parseInt("") would throw.
                        if (value.length() == 0) {
                            preference.setSummary("0");
                            member.priority = 0;
                        } else {
                            preference.setSummary(value);
                            member.priority = Integer.parseInt(value);
                        }

                        updateOurselves();

                        return true;
                    }
                });


        this.prefStaticDelete.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        askDelete("Member");
                        return true;
                    }
                });

        // Runs last, once every control and listener is in place.
        beginDialog();
    }

    @Override
    protected String getTitle() {
        // The title is the name control's summary, so it changes whenever the name listener sets a
        // new one.
        return this.textStaticName.getSummary().toString();
    }

    @Override
    protected String getSummary() {
        // Msg.format fills %0 and %1; for example, account summary "Main" and priority "5" give
        // "Acc: Main / Priority: 5".
        return Msg.format("Acc: %0 / Priority: %1", this.listStaticSubAccount.getSummary(), this.textStaticPriority.getSummary());
    }

    @Override
    protected void assignValuesToControls(SharedPreferences.Editor e) {
        this.textStaticName.setText(this.member.name);
        this.textStaticName.setSummary(EditorFragment.withNone(this.member.name));

        this.textStaticPriority.setSummary(Integer.toString(this.member.priority));
        this.textStaticPriority.setText(Integer.toString(this.member.priority));

        // fillPreference() loads the account choices into the list and selects the member's
        // account name, with "-All Accounts" passed as an extra choice.
        SystemTypes.getInstance().callAccounts.fillPreference(this.listStaticSubAccount, this.member.getAccountName(), new String[]{"-All Accounts"});
    }

    @Override
    protected void updateOurselves(SharedPreferences.Editor e) {
        e.putString("textStaticName", this.textStaticName.getText());
        // Priority is saved from its summary, which the listener sets to "0" for empty input,
        // rather than from the raw text.
        e.putString("textStaticPriority", this.textStaticPriority.getSummary().toString());
        e.putString("listStaticSubAccount", this.listStaticSubAccount.getSummary().toString());
        // Flags the member as edited after each control change.
        this.member.changed = true;
    }

    @Override
    protected void updateParentCommit(SharedPreferences e) {
        // Once the parent has committed, the member is no longer treated as new.
        this.member.newPiece = false;
    }

    @Override
    public boolean confirmValidity() {
        // Used as a set of account names already taken, keyed by the part after the first '/'.
        HashMap<String, Boolean> accountsInQueue = new HashMap<String, Boolean>();

        String accountName = this.member.account;
        // Keeps the text after the first '/', so "a/b" gives "b"; with no '/', indexOf returns -1
        // and substring(0) keeps the whole string.
        int offset = accountName.indexOf("/");
        accountsInQueue.put(accountName.substring(offset + 1), true);

        for (int i = 0; i < this.queue.members.size(); i++) {
            StaticMember m = this.queue.members.getStaticMember(i);

            // Skips the edited member itself, whose account was seeded above, so it is not
            // reported as its own duplicate.
            if (!m.isMatch(this.member)) {
                offset = m.account.indexOf("/");
                accountName = m.account.substring(offset + 1);

                if (accountsInQueue.containsKey(accountName)) {
                    // Stops at the first repeated account, so only one error is shown.
                    this.tester.showError("You have used the account\n\n - %0\n\nin multiple Static Members", m.getAccountName());
                    return false;
                }

                accountsInQueue.put(accountName, true);
            }
        }

        // Base validation runs only when no account repeats.
        return super.confirmValidity();
    }

    @Override
    protected void resetValues() {
        // The member's fields are restored from the snapshot before the base class resets.
        this.member.copy(this.originalMember);
        super.resetValues();
    }
}
