package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 19, 23, 24, 26, 27, 29: the call-routing elements with their members, steps and ranges. */
public class RoutingElementJobsTest extends ElementScreenTest {
    @Test
    public void ringGroupGetsAMember() {
        RingGroupActivity groups = fromMain("Ring Groups", RingGroupActivity.class);
        rowsShown(groups, 1);
        assertEquals("Office", groups.list.get(0).get(0));
        assertEquals("3", groups.list.get(0).get(1));
        tap(groups, 0);
        RingGroupEditorActivity editor = open(groups, RingGroupEditorActivity.class);
        Intent editorIntent = started;
        CheckBoxPreference uri = pref(editor, RingGroupActivity.stack.peek().addExt("checkRingGroup_sip:1"));
        change(uri, true);
        RingGroupEntryActivity entry = open(editor, RingGroupEntryActivity.class);
        change(pref(entry, "checkRingGroupActive"), true);
        acceptEntry(entry);
        accept(editor, groups, editorIntent);
        waitFor("saved", () -> server.records("ringgroup").get(0).optString("members").contains("sip:1,"));
        assertEquals("4", groups.list.get(0).get(1));
    }

    @Test
    public void callHuntingGetsAMember() {
        HuntingActivity huntings = fromMain("Call Hunting", HuntingActivity.class);
        rowsShown(huntings, 1);
        assertEquals("Support line", huntings.list.get(0).get(0));
        tap(huntings, 0);
        HuntingEditorActivity editor = open(huntings, HuntingEditorActivity.class);
        Intent editorIntent = started;
        click(pref(editor, HuntingActivity.stack.peek().addExt("prefHuntingAdd")));
        HuntingMemberEntryActivity entry = open(editor, HuntingMemberEntryActivity.class);
        change(pref(entry, "listHuntingMember"), "[Group] Office");
        change(pref(entry, "listHuntingRingTime"), "30s");
        acceptEntry(entry);
        accept(editor, huntings, editorIntent);
        waitFor("saved", () -> record("hunting", "callhunting", 1).optString("members").endsWith(";grp:1"));
        assertEquals("20;25;30;30", record("hunting", "callhunting", 1).optString("ring_time"));
    }

    @Test
    public void queueGetsAStaticAgent() {
        QueueActivity queues = fromMain("Queues", QueueActivity.class);
        rowsShown(queues, 1);
        assertEquals("Support", queues.list.get(0).get(0));
        tap(queues, 0);
        QueueEditorActivity editor = open(queues, QueueEditorActivity.class);
        Intent editorIntent = started;
        click(pref(editor, QueueActivity.stack.peek().addExt("prefQueueAddMember")));
        StaticMemberEntryActivity entry = open(editor, StaticMemberEntryActivity.class);
        change(pref(entry, "textStaticName"), "Desk agent");
        change(pref(entry, "listStaticSubAccount"), "100000_frontdesk");
        change(pref(entry, "textStaticPriority"), "3");
        acceptEntry(entry);
        accept(editor, queues, editorIntent);
        waitFor("saved", () -> record("staticmember", "name", "Desk agent") != null);
        JSONObject agent = record("staticmember", "name", "Desk agent");
        assertEquals("1", agent.optString("queue"));
        assertEquals("100000_frontdesk", agent.optString("account"));
        assertEquals("3", agent.optString("priority"));
    }

    @Test
    public void ivrGetsAResponse() {
        IVRActivity ivrs = fromMain("IVRs", IVRActivity.class);
        rowsShown(ivrs, 1);
        assertEquals("Main menu", ivrs.list.get(0).get(0));
        tap(ivrs, 0);
        IVREditorActivity editor = open(ivrs, IVREditorActivity.class);
        Intent editorIntent = started;
        click(pref(editor, IVRActivity.stack.peek().addExt("prefIVRAdd")));
        IVRResponseActivity entry = open(editor, IVRResponseActivity.class);
        change(pref(entry, "listIVRType"), "Digits");
        change(pref(entry, "textIVRDigits"), "4");
        change(pref(entry, "listIVRRoutingType"), "Ring Group");
        change(pref(entry, "listIVRRouting"), "Office");
        acceptEntry(entry);
        accept(editor, ivrs, editorIntent);
        waitFor("saved", () -> record("ivr", "ivr", 1).optString("choices").contains("4=grp:1"));
        assertTrue(record("ivr", "ivr", 1).optString("choices").contains("1=account:100000_alice"));
    }

    @Test
    public void sequenceGetsAStep() {
        SequenceActivity sequences = fromMain("Sequences", SequenceActivity.class);
        rowsShown(sequences, 1);
        assertEquals("Wake-up call", sequences.list.get(0).get(0));
        tap(sequences, 0);
        SequenceEditorActivity editor = open(sequences, SequenceEditorActivity.class);
        Intent editorIntent = started;
        click(pref(editor, SequenceActivity.stack.peek().addExt("prefSeqAdd")));
        SequenceStepActivity entry = open(editor, SequenceStepActivity.class);
        change(pref(entry, "listType"), "DTMF");
        change(pref(entry, "textCodes"), "456");
        acceptEntry(entry);
        accept(editor, sequences, editorIntent);
        waitFor("saved", () -> record("sequence", "id", 1).optString("steps").contains("456"));
        assertTrue(record("sequence", "id", 1).optString("steps").contains("123"));
    }

    @Test
    public void timeConditionGetsARange() {
        TimeConditionActivity conditions = fromMain("Time Conditions", TimeConditionActivity.class);
        rowsShown(conditions, 1);
        assertEquals("Business hours", conditions.list.get(0).get(0));
        tap(conditions, 0);
        TimeConditionEditorActivity editor = open(conditions, TimeConditionEditorActivity.class);
        Intent editorIntent = started;
        click(pref(editor, TimeConditionActivity.stack.peek().addExt("prefConditionAdd")));
        TimeConditionRangeActivity entry = open(editor, TimeConditionRangeActivity.class);
        change(pref(entry, "dateConditionFrom"), "08:30");
        change(pref(entry, "listConditionDOWFrom"), "Sunday");
        change(pref(entry, "dateConditionTo"), "12:00");
        change(pref(entry, "listConditionDOWTo"), "Sunday");
        acceptEntry(entry);
        accept(editor, conditions, editorIntent);
        waitFor("saved", () -> record("timecondition", "timecondition", 1).optString("starthour").equals("9;10;8"));
        JSONObject saved = record("timecondition", "timecondition", 1);
        assertEquals("0;0;30", saved.optString("startminute"));
        assertEquals("mon;sat;sun", saved.optString("weekdaystart"));
        assertEquals("17;14;12", saved.optString("endhour"));
    }
}
