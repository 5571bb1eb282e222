/*
 * Opens the phonebook from the drawer and adds an entry through its editor, then checks the stored
 * record. It also checks that importing contacts is refused in the free version without starting
 * any screen.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

public class PhonebookJobTest extends AppTest {
    private PhonebookActivity openPhonebook() {
        PhonebookActivity phonebook = fromDrawer(Drawer.PHONEBOOK, PhonebookActivity.class);
        // Waits for at least the two entries already on the server before a test works on the
        // list.
        waitFor("entries", () -> phonebook.list.size() >= 2);
        return phonebook;
    }

    @Test
    public void addAnEntry() throws Exception {
        PhonebookActivity phonebook = openPhonebook();
        PhonebookEditorActivity editor = add(phonebook, PhonebookEditorActivity.class);
        change(pref(editor, "textPhonebookName"), "Ray Gun");
        change(pref(editor, "textPhonebookNumber"), "(514) 555-0142");
        accept(editor, phonebook);
        waitFor("saved", () -> server.records("phonebook").size() == 3);
        JSONObject entry = server.records("phonebook").get(2);
        assertEquals("Ray Gun", entry.getString("name"));
        // The typed number is stored as digits only: "(514) 555-0142" becomes "5145550142".
        assertEquals("5145550142", entry.getString("number"));
        waitFor("listed", () -> phonebook.list.toString().contains("Ray Gun"));
    }

    /** Importing from the device's contacts is a PRO feature: the free version is told so. */
    @Test
    public void importNeedsTheProVersion() {
        PhonebookActivity phonebook = openPhonebook();
        phonebook.executeMenu(R.id.action_import, 0, false, null);
        assertEquals("Requires PRO Version", dialogTitle());
        // A null result means the import menu launched no screen.
        assertNull(started(phonebook));
    }
}
