/*
 * Covers two filter jobs reached from the drawer. The first registers DeviceContacts as the
 * contacts provider, imports a contact from it into a filter group and checks the filter records
 * the server receives. The second builds a filter action that colours calls matched by an existing
 * filter, reads the action back from a fresh collection, then tries a second action whose name
 * clashes with the first.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.ListPreference;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FilterJobTest extends AppTest {
    @Test
    public void filterGroupFromDeviceContacts() throws Exception {
        // Registering the class under the contacts authority makes the picker's contact queries
        // return its three fixed rows.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        FilterActivity filters = fromDrawer(Drawer.FILTERS, FilterActivity.class);
        waitFor("filters", () -> filters.list.size() >= 2);
        filters.executeMenu(R.id.action_from_phonebook, 0, false, null);
        AndroidContactActivity contacts = follow(filters, AndroidContactActivity.class);
        waitFor("contacts", () -> contacts.list.size() == 2);
        // Bob Carter's two rows merge into one entry, which is listed ahead of Zoe Field. Numbers
        // are reformatted, so "613-555-0199" becomes "613.555.0199", and the custom-type row shows
        // its label "Cabin".
        assertEquals("[[Bob Carter, Work: 613.555.0199, Cabin: 613.555.0198], [Zoe Field, Mobile: 416.555.0150]]", contacts.list.toString());
        // Position 0 is Bob Carter, the first entry in the list checked above.
        contacts.listView.performItemClick(null, 0, 0);
        back(filters, contacts);
        FilterEditorActivity editor = follow(filters, FilterEditorActivity.class);
        Filter filter = FilterActivity.stack.peek();
        change(pref(editor, filter.addExt("listFilterRoutingType")), "System");
        change(pref(editor, filter.addExt("listFilterRouting")), "Busy");
        accept(editor, filters);
        // Each of Bob Carter's two numbers is saved as its own record, and the wait expects four
        // filter records in all.
        waitFor("saved", () -> server.records("filter").size() == 4);
        List<String> saved = new ArrayList<>();
        for (JSONObject o : server.records("filter")) saved.add(o.optString("callerid") + " " + o.optString("note") + " " + o.optString("routing"));
        // Each number is stored as digits only, with a note of the form "~name~type", where the
        // custom row uses its label. The "System" and "Busy" choices appear in the records as
        // "sys:busy".
        assertTrue(saved.toString(), saved.containsAll(Arrays.asList("6135550199 ~Bob Carter~Work sys:busy", "6135550198 ~Bob Carter~Cabin sys:busy")));
        waitFor("group listed", () -> filters.list.toString().contains("Bob Carter"));
    }

    @Test
    public void colourAFilterWithAnAction() throws Exception {
        FilterActionActivity actions = fromDrawer(Drawer.ACTIONS, FilterActionActivity.class);
        FilterActionEditorActivity editor = add(actions, FilterActionEditorActivity.class);
        FilterAction action = FilterActionActivity.stack.peek();
        change(pref(editor, action.addExt("listActionType")), "1");
        ListPreference filter = pref(editor, action.addExt("listActionFilter"));
        String telemarketer = null;
        // The filter's entry value is found by its leading text rather than written out. If
        // several values match, the last one wins.
        for (CharSequence value : filter.getEntryValues()) if (value.toString().startsWith("Telemarketer")) telemarketer = value.toString();
        change(filter, telemarketer);
        change(pref(editor, action.addExt("listActionColor")), "Red");
        change(pref(editor, action.addExt("textActionName")), "Pest");
        change(pref(editor, action.addExt("checkActionApplyIncoming")), true);
        accept(editor, actions);
        // The row shows the name, the colour as its int value, two zeros and an empty last column.
        assertEquals("[[Pest, " + Color.RED + ", 0, 0, ]]", actions.list.toString());
        // A new FilterActionCollection reads back index 0, so the save is checked beyond the list
        // row.
        FilterAction saved = new FilterActionCollection().getFilterAction(0);
        assertEquals("Pest", saved.name);
        assertEquals(1, saved.linkType);
        assertEquals("filter:1", saved.routing);
        // A second action of that name for incoming calls too is refused, naming the value.
        FilterActionEditorActivity second = add(actions, FilterActionEditorActivity.class);
        FilterAction again = FilterActionActivity.stack.peek();
        // Lower-case "pest" is still refused against "Pest", so the name check ignores case. The
        // message quotes the value as it was typed.
        change(pref(second, again.addExt("textActionName")), "pest");
        change(pref(second, again.addExt("checkActionApplyIncoming")), true);
        shadowOf(second).clickMenuItem(R.id.action_accept);
        String refusal = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(refusal, refusal.startsWith("You have already used the value:\n\n - pest\n\nfor Name in a another FilterAction"));
    }
}
