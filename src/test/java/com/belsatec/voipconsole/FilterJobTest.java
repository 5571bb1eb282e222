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

public class FilterJobTest extends JobTest {
    @Test
    public void filterGroupFromDeviceContacts() throws Exception {
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        signIn();
        MainActivity main = startMain();
        drawer(main, Drawer.FILTERS);
        FilterActivity filters = next(main, FilterActivity.class);
        waitFor("filters", () -> filters.list.size() >= 2);
        filters.executeMenu(R.id.action_from_phonebook, 0, false, null);
        AndroidContactActivity contacts = next(filters, AndroidContactActivity.class);
        waitFor("contacts", () -> contacts.list.size() == 2);
        assertEquals("[[Bob Carter, Work: 613.555.0199, Cabin: 613.555.0198], [Zoe Field, Mobile: 416.555.0150]]", contacts.list.toString());
        contacts.listView.performItemClick(null, 0, 0);
        back(filters, contacts);
        FilterEditorActivity editor = next(filters, FilterEditorActivity.class);
        Filter filter = FilterActivity.stack.peek();
        ListPreference type = (ListPreference) editor.fragment.findPreference(filter.addExt("listFilterRoutingType"));
        ListPreference routing = (ListPreference) editor.fragment.findPreference(filter.addExt("listFilterRouting"));
        choose(type, "System");
        choose(routing, "Busy");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        back(filters, editor);
        waitFor("saved", () -> server.records("filter").size() == 4);
        List<String> saved = new ArrayList<>();
        for (JSONObject o : server.records("filter")) saved.add(o.optString("callerid") + " " + o.optString("note") + " " + o.optString("routing"));
        assertTrue(saved.toString(), saved.containsAll(Arrays.asList("6135550199 ~Bob Carter~Work sys:busy", "6135550198 ~Bob Carter~Cabin sys:busy")));
        waitFor("group listed", () -> filters.list.toString().contains("Bob Carter"));
    }

    @Test
    public void colourAFilterWithAnAction() throws Exception {
        signIn();
        MainActivity main = startMain();
        drawer(main, Drawer.ACTIONS);
        FilterActionActivity actions = next(main, FilterActionActivity.class);
        actions.executeMenu(R.id.action_add, 0, false, null);
        FilterActionEditorActivity editor = next(actions, FilterActionEditorActivity.class);
        FilterAction action = FilterActionActivity.stack.peek();
        ListPreference kind = (ListPreference) editor.fragment.findPreference(action.addExt("listActionType"));
        choose(kind, "1");
        ListPreference filter = (ListPreference) editor.fragment.findPreference(action.addExt("listActionFilter"));
        String telemarketer = null;
        for (CharSequence value : filter.getEntryValues()) if (value.toString().startsWith("Telemarketer")) telemarketer = value.toString();
        choose(filter, telemarketer);
        ListPreference colour = (ListPreference) editor.fragment.findPreference(action.addExt("listActionColor"));
        choose(colour, "Red");
        type((android.preference.EditTextPreference) editor.fragment.findPreference(action.addExt("textActionName")), "Pest");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        back(actions, editor);
        assertEquals("[[Pest, " + Color.RED + ", 0, 0, ]]", actions.list.toString());
        FilterAction saved = new FilterActionCollection().getFilterAction(0);
        assertEquals("Pest", saved.name);
        assertEquals(1, saved.linkType);
        assertEquals("filter:1", saved.routing);
    }
}
