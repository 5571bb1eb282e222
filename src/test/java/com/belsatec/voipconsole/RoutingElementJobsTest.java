/*
 * Each test opens one call-routing element seeded on the server from the main screen, then opens
 * its editor. It adds one member, step or range through an entry screen, accepts the entry and
 * then the editor, and checks the record the server keeps. The element being edited is read from
 * the list activity's static stack, and its addExt gives the editor's preference keys;
 * entry-screen keys are used as they stand. Server checks are polled with waitFor, because the
 * stored record changes only some time after accept returns. The queue tests also cover queues
 * created in the same visit.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The call-routing elements with their members, steps and ranges. */
public class RoutingElementJobsTest extends AppTest {
    /**
     * The seeded Office group shows 3 in its second column. Checking the sip:1 box and marking
     * that member active on the entry screen must raise the count to 4.
     */
    @Test
    public void ringGroupGetsAMember() {
        RingGroupActivity groups = fromMain("Ring Groups", RingGroupActivity.class);
        rowsShown(groups, 1);
        assertEquals("Office", groups.list.get(0).get(0));
        assertEquals("3", groups.list.get(0).get(1));
        tap(groups, 0);
        RingGroupEditorActivity editor = follow(groups, RingGroupEditorActivity.class);
        // The checkbox key has to come from addExt on the group held on the stack. Changing the
        // box is what opens the entry screen followed next.
        CheckBoxPreference uri = pref(editor, RingGroupActivity.stack.peek().addExt("checkRingGroup_sip:1"));
        change(uri, true);
        RingGroupEntryActivity entry = follow(editor, RingGroupEntryActivity.class);
        change(pref(entry, "checkRingGroupActive"), true);
        accept(entry);
        accept(editor, groups);
        // sip:1 must appear with a comma after it in the stored members string.
        waitFor("saved", () -> server.records("ringgroup").get(0).optString("members").contains("sip:1,"));
        // The count in the list row is re-read after the save: 3 before, 4 after.
        assertEquals("4", groups.list.get(0).get(1));
    }

    @Test
    public void callHuntingGetsAMember() {
        HuntingActivity huntings = fromMain("Call Hunting", HuntingActivity.class);
        rowsShown(huntings, 1);
        assertEquals("Support line", huntings.list.get(0).get(0));
        tap(huntings, 0);
        HuntingEditorActivity editor = follow(huntings, HuntingEditorActivity.class);
        // The add preference opens a blank member entry screen instead of changing a member that
        // is already there.
        click(pref(editor, HuntingActivity.stack.peek().addExt("prefHuntingAdd")));
        HuntingMemberEntryActivity entry = follow(editor, HuntingMemberEntryActivity.class);
        change(pref(entry, "listHuntingMember"), "[Group] Office");
        change(pref(entry, "listHuntingRingTime"), "30s");
        accept(entry);
        accept(editor, huntings);
        // The ring group chosen as "[Group] Office" is stored as grp:1, added after a semicolon at
        // the end of the members string.
        waitFor("saved", () -> record("hunting", "callhunting", 1).optString("members").endsWith(";grp:1"));
        // The three existing ring times 20, 25 and 30 stay in their places. The new member's "30s"
        // choice is stored as a fourth value, 30, in the same semicolon-separated order as the
        // members.
        assertEquals("20;25;30;30", record("hunting", "callhunting", 1).optString("ring_time"));
    }

    @Test
    public void queueGetsAStaticAgent() {
        QueueActivity queues = fromMain("Queues", QueueActivity.class);
        rowsShown(queues, 1);
        assertEquals("Support", queues.list.get(0).get(0));
        tap(queues, 0);
        QueueEditorActivity editor = follow(queues, QueueEditorActivity.class);
        click(pref(editor, QueueActivity.stack.peek().addExt("prefQueueAddMember")));
        StaticMemberEntryActivity entry = follow(editor, StaticMemberEntryActivity.class);
        change(pref(entry, "textStaticName"), "Desk agent");
        change(pref(entry, "listStaticSubAccount"), "100000_frontdesk");
        change(pref(entry, "textStaticPriority"), "3");
        accept(entry);
        accept(editor, queues);
        // The new agent's record is found by its name, because its id is assigned only when the
        // server saves it.
        waitFor("saved", () -> record("staticmember", "name", "Desk agent") != null);
        JSONObject agent = record("staticmember", "name", "Desk agent");
        // The agent is stored under the id of the queue that was open in the editor, which is 1
        // for the seeded Support queue.
        assertEquals("1", agent.optString("queue"));
        assertEquals("100000_frontdesk", agent.optString("account"));
        assertEquals("3", agent.optString("priority"));
        // A new queue saved in the same visit is added, not taken for the queue saved before it.
        editor = add(queues, QueueEditorActivity.class);
        change(pref(editor, QueueActivity.stack.peek().addExt("textQueueName")), "Overflow queue");
        change(pref(editor, QueueActivity.stack.peek().addExt("listQueueNumber")), "12");
        accept(editor, queues);
        waitFor("listed", () -> queues.list.size() == 2);
        assertEquals("Queue Successfully Added", ShadowToast.getTextOfLatestToast());
        assertEquals("12", record("queue", "queue_name", "Overflow queue").optString("queue_number"));
    }

    @Test
    public void newQueueGetsAMemberBeforeItsFirstSave() {
        QueueActivity queues = fromMain("Queues", QueueActivity.class);
        rowsShown(queues, 1);
        QueueEditorActivity editor = add(queues, QueueEditorActivity.class);
        // The same Queue object is kept in this test, so the members added before the queue has an
        // id can be checked on it directly.
        Queue queue = QueueActivity.stack.peek();
        click(pref(editor, queue.addExt("prefQueueAddMember")));
        StaticMemberEntryActivity entry = follow(editor, StaticMemberEntryActivity.class);
        change(pref(entry, "textStaticName"), "Floor agent");
        accept(entry);
        // Before any save the first member is only held in the queue's members, at index 0.
        assertEquals("Floor agent", queue.members.getStaticMember(0).name);
        change(pref(editor, queue.addExt("textQueueName")), "Intake queue");
        change(pref(editor, queue.addExt("listQueueNumber")), "8");
        // A second member is added after the name and number are filled in, so both members, one
        // added before and one after the queue's fields were set, are saved with the queue.
        click(pref(editor, queue.addExt("prefQueueAddMember")));
        entry = follow(editor, StaticMemberEntryActivity.class);
        change(pref(entry, "textStaticName"), "Frank agent");
        change(pref(entry, "listStaticSubAccount"), "100000_frontdesk");
        accept(entry);
        accept(editor, queues);
        // Both members are stored under the id the server gave the new queue.
        waitFor("members saved", () -> record("staticmember", "name", "Frank agent") != null);
        // The queue's id is read from the server record found by name; both members must carry
        // that same id in their queue field.
        String id = record("queue", "queue_name", "Intake queue").optString("queue");
        assertEquals(id, record("staticmember", "name", "Floor agent").optString("queue"));
        assertEquals(id, record("staticmember", "name", "Frank agent").optString("queue"));
        waitFor("listed", () -> queues.list.size() == 2);
        assertEquals("Queue Successfully Added", ShadowToast.getTextOfLatestToast());
        // Reopening the saved queue must load its two members again. The row is found by name
        // because the order of the rows is not fixed.
        tap(queues, rowWith(queues, "Intake queue"));
        follow(queues, QueueEditorActivity.class);
        waitFor("members shown", () -> QueueActivity.stack.peek().members.size() == 2);
    }

    @Test
    public void ivrGetsAResponse() {
        IVRActivity ivrs = fromMain("IVRs", IVRActivity.class);
        rowsShown(ivrs, 1);
        assertEquals("Main menu", ivrs.list.get(0).get(0));
        tap(ivrs, 0);
        IVREditorActivity editor = follow(ivrs, IVREditorActivity.class);
        click(pref(editor, IVRActivity.stack.peek().addExt("prefIVRAdd")));
        IVRResponseActivity entry = follow(editor, IVRResponseActivity.class);
        // A Digits response of 4 routed to the Office ring group must be stored in choices as
        // "4=grp:1".
        change(pref(entry, "listIVRType"), "Digits");
        change(pref(entry, "textIVRDigits"), "4");
        change(pref(entry, "listIVRRoutingType"), "Ring Group");
        change(pref(entry, "listIVRRouting"), "Office");
        accept(entry);
        accept(editor, ivrs);
        waitFor("saved", () -> record("ivr", "ivr", 1).optString("choices").contains("4=grp:1"));
        // The seeded choice "1=account:100000_alice" must still be there, so adding a response
        // keeps the existing ones.
        assertTrue(record("ivr", "ivr", 1).optString("choices").contains("1=account:100000_alice"));
    }

    @Test
    public void sequenceGetsAStep() {
        SequenceActivity sequences = fromMain("Sequences", SequenceActivity.class);
        rowsShown(sequences, 1);
        assertEquals("Wake-up call", sequences.list.get(0).get(0));
        tap(sequences, 0);
        SequenceEditorActivity editor = follow(sequences, SequenceEditorActivity.class);
        click(pref(editor, SequenceActivity.stack.peek().addExt("prefSeqAdd")));
        SequenceStepActivity entry = follow(editor, SequenceStepActivity.class);
        change(pref(entry, "listType"), "DTMF");
        change(pref(entry, "textCodes"), "456");
        accept(entry);
        accept(editor, sequences);
        waitFor("saved", () -> record("sequence", "id", 1).optString("steps").contains("456"));
        assertTrue(record("sequence", "id", 1).optString("steps").contains("123"));
    }

    @Test
    public void timeConditionGetsARange() {
        TimeConditionActivity conditions = fromMain("Time Conditions", TimeConditionActivity.class);
        rowsShown(conditions, 1);
        assertEquals("Business hours", conditions.list.get(0).get(0));
        tap(conditions, 0);
        TimeConditionEditorActivity editor = follow(conditions, TimeConditionEditorActivity.class);
        click(pref(editor, TimeConditionActivity.stack.peek().addExt("prefConditionAdd")));
        TimeConditionRangeActivity entry = follow(editor, TimeConditionRangeActivity.class);
        change(pref(entry, "dateConditionFrom"), "08:30");
        change(pref(entry, "listConditionDOWFrom"), "Sunday");
        change(pref(entry, "dateConditionTo"), "12:00");
        change(pref(entry, "listConditionDOWTo"), "Sunday");
        accept(entry);
        accept(editor, conditions);
        // Ranges are stored as parallel semicolon lists. The two seeded ranges (9:00 mon to 17:00
        // and 10:00 sat to 14:00) are followed by the new one: 08:30 Sunday to 12:00 Sunday
        // becomes starthour 8, startminute 30, weekdaystart sun and endhour 12, each as the third
        // value.
        waitFor("saved", () -> record("timecondition", "timecondition", 1).optString("starthour").equals("9;10;8"));
        JSONObject saved = record("timecondition", "timecondition", 1);
        assertEquals("0;0;30", saved.optString("startminute"));
        assertEquals("mon;sat;sun", saved.optString("weekdaystart"));
        assertEquals("17;14;12", saved.optString("endhour"));
    }
}
