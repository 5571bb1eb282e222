/*
 * Drives five list screens, each opened from the main screen by its row name, through the same
 * cycle. It checks the first row already listed, opens the add editor, fills its preferences and
 * accepts. It then waits until the server holds a record with the entered values and the list has
 * grown by one row. Preference keys are built with addExt on the element the editor is working on,
 * taken either from the top of the screen's stack or from its current-element field.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** An element added through its list screen's editor reaches the stand-in. */
public class ElementJobsTest extends AppTest {

    @Test
    public void parkingLotIsAdded() {
        ParkingActivity screen = fromMain("Parking", ParkingActivity.class);
        // The one existing parking row is awaited before row 0 is read, so the first row's name
        // can be checked.
        waitFor("parking rows", () -> screen.list.size() == 1);
        assertEquals("Lobby lot", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, ParkingEditorActivity.class);
        // The key is built from the element on top of ParkingActivity's stack, which is the lot
        // the editor is filling.
        change(pref(editor, ParkingActivity.stack.peek().addExt("textParkingName")), "Garage lot");
        accept(editor, screen);
        waitFor("parking stored", () -> record("parking", "name", "Garage lot") != null);
        waitFor("parking listed", () -> screen.list.size() == 2);
    }

    @Test
    public void disaIsAdded() {
        DISAActivity screen = fromMain("DISAs", DISAActivity.class);
        assertEquals("Travel line", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, DISAEditorActivity.class);
        change(pref(editor, DISAActivity.currentDISA.addExt("textDISAName")), "Night line");
        change(pref(editor, DISAActivity.currentDISA.addExt("textDISAPin")), "1357");
        accept(editor, screen);
        // The wait covers the save finishing later. Once a record with the PIN exists, the name is
        // checked directly.
        waitFor("disa stored", () -> record("disa", "pin", "1357") != null);
        assertNotNull(record("disa", "name", "Night line"));
        waitFor("disa listed", () -> screen.list.size() == 2);
    }

    @Test
    public void sipUriIsAdded() {
        SipURIActivity screen = fromMain("SIP URIs", SipURIActivity.class);
        assertEquals("Partner PBX", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, SipURIEditorActivity.class);
        change(pref(editor, SipURIActivity.stack.peek().addExt("textSIPURIName")), "Branch PBX");
        change(pref(editor, SipURIActivity.stack.peek().addExt("textSIPURIAddress")), "branch@127.0.0.6");
        accept(editor, screen);
        waitFor("uri stored", () -> record("sipuri", "uri", "branch@127.0.0.6") != null);
        assertNotNull(record("sipuri", "description", "Branch PBX"));
        waitFor("uri listed", () -> screen.list.size() == 2);
    }

    @Test
    public void phonebookGroupIsAdded() {
        PhoneGroupActivity screen = fromMain("Phonebook Groups", PhoneGroupActivity.class);
        assertEquals("Suppliers", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, PhoneGroupEditorActivity.class);
        change(pref(editor, PhoneGroupActivity.currentPhoneGroup.addExt("textGroupName")), "Family");
        accept(editor, screen);
        waitFor("group stored", () -> record("phonegroup", "name", "Family") != null);
        waitFor("group listed", () -> screen.list.size() == 2);
    }

    @Test
    public void participantIsAdded() {
        ParticipantActivity screen = fromMain("Participants", ParticipantActivity.class);
        // Two participants exist before the test, so the added one makes three.
        waitFor("participant rows", () -> screen.list.size() == 2);
        EditorActivity editor = add(screen, ParticipantEditorActivity.class);
        change(pref(editor, ParticipantActivity.stack.peek().addExt("textPartName")), "Speaker");
        change(pref(editor, ParticipantActivity.stack.peek().addExt("textPartPin")), "3333");
        // The tick box is set with a boolean, and the check below expects the server to store it
        // as the text "yes" under drop_silence.
        change(pref(editor, ParticipantActivity.stack.peek().addExt("checkPartDropSilence")), true);
        accept(editor, screen);
        waitFor("participant stored", () -> record("participant", "name", "Speaker") != null);
        assertNotNull(record("participant", "pin", "3333"));
        assertEquals("yes", record("participant", "name", "Speaker").optString("drop_silence"));
        waitFor("participant listed", () -> screen.list.size() == 3);
    }
}
