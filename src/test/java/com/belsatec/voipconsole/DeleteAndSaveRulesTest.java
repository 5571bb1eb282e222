package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the element jobs rest on: deleting what is in use, a save the server refuses. */
public class DeleteAndSaveRulesTest extends ElementScreenTest {
    @Test
    public void elementInUseIsKeptAndAnUnusedOneDeleted() {
        RingGroupActivity groups = fromMain("Ring Groups", RingGroupActivity.class);
        rowsShown(groups, 1);
        // A DID routes to this ring group.
        groups.executeMenu(R.id.action_delete, 0, true, null);
        settle();
        assertEquals("Can't Delete Ring Group", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, server.records("ringgroup").size());

        // The conference lists this profile among its members.
        ParticipantActivity profiles = fromMainAgain("Participants", ParticipantActivity.class);
        rowsShown(profiles, 2);
        profiles.executeMenu(R.id.action_delete, rowWith(profiles, "Host"), true, null);
        assertEquals("Can't Delete Member Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Nothing routes to the sequence, though other elements share its id.
        SequenceActivity sequences = fromMainAgain("Sequences", SequenceActivity.class);
        rowsShown(sequences, 1);
        sequences.executeMenu(R.id.action_delete, 0, true, null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Wake-up call\"?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> server.records("sequence").isEmpty() && sequences.list.isEmpty());
    }

    @Test
    public void refusedSaveOffersTheEditorAgain() {
        VoicemailActivity boxes = fromMain("Voicemails", VoicemailActivity.class);
        rowsShown(boxes, 2);
        shadowOf(boxes).clickMenuItem(R.id.action_add);
        VoicemailEditorActivity editor = open(boxes, VoicemailEditorActivity.class);
        Intent editorIntent = started;
        Voicemail box = VoicemailActivity.stack.peek();
        change(pref(editor, box.addExt("textVoicemailID")), "101");
        change(pref(editor, box.addExt("textVoicemailName")), "Second Alice");
        change(pref(editor, box.addExt("textVoicemailPassword")), "1357");
        accept(editor, boxes, editorIntent);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Failed to Save Voicemail".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refusal).getMessage().toString().contains("used digits"));
        assertNull(record("voicemail", "name", "Second Alice"));
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        VoicemailEditorActivity again = open(boxes, VoicemailEditorActivity.class);
        assertNotNull(again);
        assertEquals("Second Alice", VoicemailActivity.stack.peek().name);
    }
}
