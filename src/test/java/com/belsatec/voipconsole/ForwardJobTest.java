/*
 * Walks the forward list through a full cycle: tapping a row to edit it, adding a forward through
 * the editor, deleting one after a confirmation, and finding the elements that route to a forward.
 * A second test empties the server's forward records so that saving is refused, then takes each
 * button of the refusal dialog. Saves and reloads finish later, so each step waits for the
 * server's records or the list to change before checking.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Call forwardings, through the list-screen template of ViewActivity. */
public class ForwardJobTest extends AppTest {

    /**
     * Joins column 0 of every row, each followed by ';'. Two rows give "Alice mobile;Bob mobile;"
     * and an empty list gives "".
     */
    private static String names(ViewActivity screen) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < screen.list.size(); i++) {
            s.append(screen.list.get(i).get(0)).append(';');
        }
        return s.toString();
    }

    @Test
    public void forwardsAreListedEditedAddedDeletedAndTheirUsagesFound() {
        ForwardActivity screen = fromMain("Forwards", ForwardActivity.class);
        assertEquals("Alice mobile;", names(screen));
        assertEquals("416.555.0199", screen.list.get(0).get(1));

        // A row tap opens its editor on that forward.
        tap(screen, 0);
        EditorActivity editor = follow(screen, ForwardEditorActivity.class);
        Forward shown = ForwardActivity.stack.peek();
        // The editor shows the tapped forward's name as the name preference's summary.
        assertEquals("Alice mobile", editor.fragment.findPreference(shown.addExt("textForwardName")).getSummary());
        change(pref(editor, shown.addExt("textForwardNumber")), "4165550100");
        accept(editor, screen);
        waitFor("edit stored", () -> record("forward", "phone_number", "4165550100") != null);
        // There is still one record, so the edit replaced the existing forward instead of adding
        // another.
        assertEquals(1, server.records("forward").size());

        // Add through the editor.
        editor = add(screen, ForwardEditorActivity.class);
        Forward added = ForwardActivity.stack.peek();
        change(pref(editor, added.addExt("textForwardName")), "Bob mobile");
        change(pref(editor, added.addExt("textForwardNumber")), "4165550111");
        accept(editor, screen);
        waitFor("forward added", () -> screen.list.size() == 2);
        assertNotNull(record("forward", "description", "Bob mobile"));
        assertEquals("Alice mobile;Bob mobile;", names(screen));

        // Delete the new one after its question.
        screen.longClickPosition = 1;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        yes();
        waitFor("forward deleted", () -> screen.list.size() == 1);
        // The server record is gone as well as the row.
        assertEquals(1, server.records("forward").size());
        assertEquals("Alice mobile;", names(screen));

        // Find usages: the ring group and the hunting that ring this forward.
        screen.longClickPosition = 0;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_find));
        RoutingMatchesActivity matches = follow(screen, RoutingMatchesActivity.class);
        waitFor("usages", () -> matches.list.size() > 0);
        String found = "";
        for (int i = 0; i < matches.list.size(); i++) {
            found += matches.list.get(i).get(1).trim() + ";";
        }
        // Column 1 of every match row is trimmed and joined with ';'.
        assertEquals("Ring Group;Office;Call Hunting;Support line;", found);
    }

    @Test
    public void aRefusedSaveOffersTheEditorAgainOrReloadsTheList() {
        ForwardActivity screen = fromMain("Forwards", ForwardActivity.class);
        // With no forward records left on the server, the next save is refused with "invalid
        // forwarding".
        server.records("forward").clear();

        tap(screen, 0);
        EditorActivity editor = follow(screen, ForwardEditorActivity.class);
        change(pref(editor, ForwardActivity.stack.peek().addExt("textForwardName")), "Alice cell");
        accept(editor, screen);
        waitFor("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to Save Forward", dialogTitle());
        assertTrue(shadowOf(refusal).getMessage().toString().startsWith("Reason: invalid forwarding"));

        // Yes reopens the editor on the same forward.
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor = follow(screen, ForwardEditorActivity.class);
        assertEquals("Alice cell", ForwardActivity.stack.peek().name);

        // No drops the edit and shows the server's list again.
        accept(editor, screen);
        // The wait compares dialog objects, so it passes only after a new refusal has been shown.
        waitFor("second refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != refusal);
        press(DialogInterface.BUTTON_NEGATIVE);
        // The reloaded list is empty because the records were cleared at the start.
        waitFor("list reloaded", () -> screen.list.isEmpty());
    }
}
