/*
 * Edits sub accounts and voicemail boxes through their list and editor screens and checks the
 * server's records and the list rows. The account or box being edited is taken from the activity's
 * static stack, and its addExt builds the editor's keys. Two tests clear SystemTypes' instances
 * and start the main screen again, to show that a hidden row or a sync choice comes back after a
 * new start.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.Test;

/** Sub accounts with their IP restrictions and home-screen choice, voicemail boxes with their sync choice. */
public class SubAccountVoicemailJobsTest extends AppTest {
    @Test
    public void subAccountGetsAnIPRestriction() {
        SubAccountActivity subs = fromMain("Sub Accounts", SubAccountActivity.class);
        // The seeded data gives three sub-account rows.
        rowsShown(subs, 3);
        tap(subs, rowWith(subs, "Alice desk phone"));
        SubAccountEditorActivity editor = follow(subs, SubAccountEditorActivity.class);
        SubAccount alice = SubAccountActivity.stack.peek();
        change(pref(editor, alice.addExt("checkSubEnableIPRestriction")), true);
        click(pref(editor, alice.addExt("prefIPAdd")));
        IPRestrictionActivity entry = follow(editor, IPRestrictionActivity.class);
        // A /32 mask limits the restriction to the one address 192.0.2.5.
        change(pref(entry, "textIPAddress"), "192.0.2.5");
        change(pref(entry, "textMask"), "32");
        accept(entry);
        accept(editor, subs);
        waitFor("saved", () -> record("subaccount", "id", 1).optString("ip_restriction").contains("192.0.2.5"));
        JSONObject saved = record("subaccount", "id", 1);
        assertEquals("1", saved.optString("enable_ip_restriction"));
        // The description is sent back unchanged with the other fields.
        assertEquals("Alice desk phone", saved.optString("description"));
    }

    @Test
    public void newSubAccountRowOpensThatAccount() {
        SubAccountActivity subs = fromMain("Sub Accounts", SubAccountActivity.class);
        rowsShown(subs, 3);
        // Two accounts are added one after the other in the same visit. The tap that follows must
        // open the second, not the first or the last one saved.
        for (String[] account : new String[][] {{"Warehouse cordless", "warehouse"}, {"Lobby kiosk", "lobby"}}) {
            SubAccountEditorActivity editor = add(subs, SubAccountEditorActivity.class);
            SubAccount sub = SubAccountActivity.stack.peek();
            change(pref(editor, sub.addExt("textSubName")), account[0]);
            change(pref(editor, sub.addExt("textSubUsername")), account[1]);
            change(pref(editor, sub.addExt("textSubPassword")), "Secret-pass9");
            accept(editor, subs);
            // Each new row must appear before the next account is added.
            waitFor("listed", () -> subs.list.toString().contains(account[0]));
        }
        tap(subs, rowWith(subs, "Lobby kiosk"));
        follow(subs, SubAccountEditorActivity.class);
        assertEquals("Lobby kiosk", SubAccountActivity.stack.peek().description);
    }

    @Test
    public void subAccountHiddenFromTheMainScreenStaysHidden() {
        SubAccountActivity subs = fromMain("Sub Accounts", SubAccountActivity.class);
        // rowNamed on the main screen gives -1 when no row has that name, so >= 0 means the row is
        // shown.
        assertTrue(rowNamed(main, "Bob softphone") >= 0);
        rowsShown(subs, 3);
        tap(subs, rowWith(subs, "Bob softphone"));
        SubAccountEditorActivity editor = follow(subs, SubAccountEditorActivity.class);
        // Unchecking the home-screen box must remove the row from the main screen as soon as the
        // editor is accepted, while other accounts stay.
        change(pref(editor, SubAccountActivity.stack.peek().addExt("checkSubHomeScreen")), false);
        accept(editor, subs);
        assertFalse(rowNamed(main, "Bob softphone") >= 0);
        assertTrue(rowNamed(main, "Alice desk phone") >= 0);
        // A new start of the app reads the choice back.
        SystemTypes.clearInstances();
        startMain();
        waitFor("main rows", () -> rowNamed(main, "Alice desk phone") >= 0);
        assertFalse(rowNamed(main, "Bob softphone") >= 0);
    }

    @Test
    public void voicemailBoxIsAdded() {
        VoicemailActivity boxes = fromMain("Voicemails", VoicemailActivity.class);
        rowsShown(boxes, 2);
        // A new box has no stack entry until add opens the editor; it is then taken from
        // VoicemailActivity.stack.
        VoicemailEditorActivity editor = add(boxes, VoicemailEditorActivity.class);
        Voicemail box = VoicemailActivity.stack.peek();
        change(pref(editor, box.addExt("textVoicemailID")), "103");
        change(pref(editor, box.addExt("textVoicemailName")), "Support");
        change(pref(editor, box.addExt("textVoicemailPassword")), "2468");
        accept(editor, boxes);
        // The box is looked up by the mailbox number typed as textVoicemailID.
        waitFor("saved", () -> record("voicemail", "mailbox", "103") != null);
        assertEquals("Support", record("voicemail", "mailbox", "103").optString("name"));
        assertEquals("2468", record("voicemail", "mailbox", "103").optString("password"));
        waitFor("listed", () -> boxes.list.size() == 3);
    }

    @Test
    public void voicemailSyncChoiceIsKept() {
        VoicemailActivity boxes = fromMain("Voicemails", VoicemailActivity.class);
        rowsShown(boxes, 2);
        // After the sync action the second column of each row shows the row's choice, "Sync" or
        // "--".
        shadowOf(boxes).clickMenuItem(R.id.action_sync);
        // Tapping Sales switches its choice, and accept keeps it.
        tap(boxes, rowWith(boxes, "Sales"));
        accept(boxes);
        // A new start of the app shows the same choice.
        SystemTypes.clearInstances();
        startMain();
        boxes = fromMain("Voicemails", VoicemailActivity.class);
        rowsShown(boxes, 2);
        shadowOf(boxes).clickMenuItem(R.id.action_sync);
        assertEquals("Sync", boxes.list.get(rowWith(boxes, "Sales")).get(1));
        // The Alice box, which was not tapped, still shows "--".
        assertEquals("--", boxes.list.get(rowWith(boxes, "Alice")).get(1));
    }
}
