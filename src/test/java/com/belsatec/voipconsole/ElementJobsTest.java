package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 14, 22, 28, 31 and 35: an element added through its list screen's editor reaches the stand-in; a used one stays. */
public class ElementJobsTest extends ElementTest {

    @Test
    public void parkingLotIsAdded() {
        ParkingActivity screen = openElement(14, ParkingActivity.class);
        waitFor("parking rows", () -> screen.list.size() == 1);
        assertEquals("Lobby lot", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, ParkingEditorActivity.class);
        enter(editor, ParkingActivity.stack.peek().addExt("textParkingName"), "Garage lot");
        accept(editor, screen);
        waitFor("parking stored", () -> stored(server.records("parking"), "name", "Garage lot"));
        waitFor("parking listed", () -> screen.list.size() == 2);
    }

    @Test
    public void disaIsAdded() {
        DISAActivity screen = openElement(21, DISAActivity.class);
        assertEquals("Travel line", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, DISAEditorActivity.class);
        enter(editor, DISAActivity.currentDISA.addExt("textDISAName"), "Night line");
        enter(editor, DISAActivity.currentDISA.addExt("textDISAPin"), "1357");
        accept(editor, screen);
        waitFor("disa stored", () -> stored(server.records("disa"), "pin", "1357"));
        assertTrue(stored(server.records("disa"), "name", "Night line"));
        waitFor("disa listed", () -> screen.list.size() == 2);
    }

    @Test
    public void sipUriIsAdded() {
        SipURIActivity screen = openElement(27, SipURIActivity.class);
        assertEquals("Partner PBX", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, SipURIEditorActivity.class);
        enter(editor, SipURIActivity.stack.peek().addExt("textSIPURIName"), "Branch PBX");
        enter(editor, SipURIActivity.stack.peek().addExt("textSIPURIAddress"), "branch@127.0.0.6");
        accept(editor, screen);
        waitFor("uri stored", () -> stored(server.records("sipuri"), "uri", "branch@127.0.0.6"));
        assertTrue(stored(server.records("sipuri"), "description", "Branch PBX"));
        waitFor("uri listed", () -> screen.list.size() == 2);
    }

    @Test
    public void phonebookGroupIsAdded() {
        PhoneGroupActivity screen = openElement(30, PhoneGroupActivity.class);
        assertEquals("Suppliers", screen.list.get(0).get(0));
        EditorActivity editor = add(screen, PhoneGroupEditorActivity.class);
        enter(editor, PhoneGroupActivity.currentPhoneGroup.addExt("textGroupName"), "Family");
        accept(editor, screen);
        waitFor("group stored", () -> stored(server.records("phonegroup"), "name", "Family"));
        waitFor("group listed", () -> screen.list.size() == 2);
    }

    @Test
    public void participantIsAdded() {
        ParticipantActivity screen = openElement(33, ParticipantActivity.class);
        waitFor("participant rows", () -> screen.list.size() == 2);
        EditorActivity editor = add(screen, ParticipantEditorActivity.class);
        enter(editor, ParticipantActivity.stack.peek().addExt("textPartName"), "Speaker");
        enter(editor, ParticipantActivity.stack.peek().addExt("textPartPin"), "3333");
        accept(editor, screen);
        waitFor("participant stored", () -> stored(server.records("participant"), "name", "Speaker"));
        assertTrue(stored(server.records("participant"), "pin", "3333"));
        waitFor("participant listed", () -> screen.list.size() == 3);
    }

    @Test
    public void aParticipantInAConferenceIsNotDeleted() {
        ParticipantActivity screen = openElement(33, ParticipantActivity.class);
        waitFor("participant rows", () -> screen.list.size() == 2);
        screen.longClickPosition = 0;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        assertEquals("Can't Delete Member Profile", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(2, server.records("participant").size());
    }
}
