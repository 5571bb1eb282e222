/*
 * Checks that deleting an element still referenced elsewhere is refused with a "Can't Delete"
 * title and keeps the server's records, while an unreferenced element gets a delete question and
 * is removed after yes. The second test has the server refuse a new voicemail box whose id is
 * already used, then checks that answering the failure dialog reopens the editor holding the
 * entered values. Each screen is opened from the main menu, and rowsShown waits for its row count
 * before any action.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the element jobs rest on: deleting what is in use, a save the server refuses. */
public class DeleteAndSaveRulesTest extends AppTest {
    @Test
    public void elementInUseIsKeptAndAnUnusedOneDeleted() {
        RingGroupActivity groups = fromMain("Ring Groups", RingGroupActivity.class);
        rowsShown(groups, 1);
        // A DID routes to this ring group.
        groups.executeMenu(R.id.action_delete, 0, true, null);
        settle();
        assertEquals("Can't Delete Ring Group", dialogTitle());
        // A refusal removes nothing: the single ring group record stays.
        assertEquals(1, server.records("ringgroup").size());

        // The conference lists this profile among its members.
        ParticipantActivity profiles = fromMain("Participants", ParticipantActivity.class);
        rowsShown(profiles, 2);
        profiles.executeMenu(R.id.action_delete, rowWith(profiles, "Host"), true, null);
        assertEquals("Can't Delete Member Profile", dialogTitle());

        // A phonebook entry dials this URI: no question follows the refusal.
        SipURIActivity uris = fromMain("SIP URIs", SipURIActivity.class);
        rowsShown(uris, 1);
        uris.executeMenu(R.id.action_delete, 0, true, null);
        assertEquals("Can't Delete SIP UIR", dialogTitle());

        // Nothing routes to the sequence, though other elements share its id.
        SequenceActivity sequences = fromMain("Sequences", SequenceActivity.class);
        rowsShown(sequences, 1);
        sequences.executeMenu(R.id.action_delete, 0, true, null);
        // An unused element gets a question titled with its quoted name; yes deletes it.
        assertEquals("Delete \"Wake-up call\"?", dialogTitle());
        yes();
        // The wait needs both the server's records and the screen's list to be empty.
        waitFor("deleted", () -> server.records("sequence").isEmpty() && sequences.list.isEmpty());
    }

    @Test
    public void refusedSaveOffersTheEditorAgain() {
        VoicemailActivity boxes = fromMain("Voicemails", VoicemailActivity.class);
        rowsShown(boxes, 2);
        VoicemailEditorActivity editor = add(boxes, VoicemailEditorActivity.class);
        Voicemail box = VoicemailActivity.stack.peek();
        // The id 101 belongs to an existing box, so the server refuses the save.
        change(pref(editor, box.addExt("textVoicemailID")), "101");
        change(pref(editor, box.addExt("textVoicemailName")), "Second Alice");
        change(pref(editor, box.addExt("textVoicemailPassword")), "1357");
        accept(editor, boxes);
        waitFor("refusal", () -> "Failed to Save Voicemail".equals(dialogTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("used digits"));
        // The refused save creates no record.
        assertNull(record("voicemail", "name", "Second Alice"));
        yes();
        VoicemailEditorActivity again = follow(boxes, VoicemailEditorActivity.class);
        assertNotNull(again);
        // The reopened editor works on the same box from the stack, still carrying the typed name.
        assertEquals("Second Alice", VoicemailActivity.stack.peek().name);
    }
}
