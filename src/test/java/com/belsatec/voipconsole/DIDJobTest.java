package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.ListPreference;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DIDJobTest extends JobTest {
    private DIDActivity openDIDs(MainActivity main) {
        drawer(main, Drawer.DIDS);
        DIDActivity dids = next(main, DIDActivity.class);
        waitFor("dids", () -> dids.list.size() >= 3);
        return dids;
    }

    private int row(DIDActivity dids, String number) {
        for (int i = 0; i < dids.list.size(); i++) {
            if (dids.list.get(i).toString().contains(number)) return i;
        }
        throw new AssertionError(number + " not in " + dids.list);
    }

    @Test
    public void editRoutingAndSave() throws Exception {
        signIn();
        MainActivity main = startMain();
        DIDActivity dids = openDIDs(main);
        dids.listView.performItemClick(null, row(dids, "305.555.0102"), 0);
        DIDEditorActivity editor = next(dids, DIDEditorActivity.class);
        DID did = DIDActivity.stack.peek();
        ListPreference type = (ListPreference) editor.fragment.findPreference(did.addExt("listDIDRoutingType"));
        ListPreference routing = (ListPreference) editor.fragment.findPreference(did.addExt("listDIDRouting"));
        choose(type, "Voicemail");
        choose(routing, "Sales");
        type((EditTextPreference) editor.fragment.findPreference(did.addExt("textDIDName")), "Sales desk");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        back(dids, editor);
        waitFor("saved", () -> !record("3055550102").optString("routing").equals("grp:1"));
        assertEquals("vm:102", record("3055550102").getString("routing"));
        assertEquals("Sales desk", record("3055550102").getString("note"));
    }

    @Test
    public void validateAndProvisionE911FromTheDIDEditor() throws Exception {
        signIn();
        MainActivity main = startMain();
        DIDActivity dids = openDIDs(main);
        dids.listView.performItemClick(null, row(dids, "305.555.0102"), 0);
        DIDEditorActivity editor = next(dids, DIDEditorActivity.class);
        DID did = DIDActivity.stack.peek();
        Preference info = editor.fragment.findPreference(did.addExt("listDIDE911Info"));
        info.getOnPreferenceClickListener().onPreferenceClick(info);
        E911EditorActivity e911 = next(editor, E911EditorActivity.class);
        waitFor("e911 info", () -> did.e911.status.equals("e911_disable"));
        ListPreference country = (ListPreference) e911.fragment.findPreference(did.e911.addExt("listE911Country"));
        ListPreference state = (ListPreference) e911.fragment.findPreference(did.e911.addExt("listE911State"));
        choose(country, "United States");
        choose(state, "Florida");
        type(e911, "textE911FullName", "Sam Seller");
        type(e911, "textE911StreetNumber", "12");
        type(e911, "textE911StreetName", "Ocean Drive");
        type(e911, "textE911City", "Miami");
        type(e911, "textE911Zip", "33139");

        shadowOf(e911).clickMenuItem(R.id.action_accept);
        settle();
        yes();
        waitFor("validated", () -> "E911 Info passed Validation".equals(dialogTitle()));
        assertEquals("0", record("3055550102").optString("e911", "0"));

        shadowOf(e911).clickMenuItem(R.id.action_accept);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.CheckE911Provision).performClick();
        yes();
        waitFor("provisioned", () -> "E911 Provision Requested".equals(dialogTitle()));
        assertEquals("1", record("3055550102").getString("e911"));
        yes();
        waitFor("editor left", () -> e911.isFinishing());
        assertEquals(1, did.e911Status);
        JSONObject address = null;
        for (JSONObject o : server.records("e911")) if (o.optString("did").equals("3055550102")) address = o;
        assertEquals("Ocean Drive", address.getString("street_name"));
        assertEquals("FL", address.getString("state"));
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void type(EditorActivity editor, String key, String value) {
        DID did = DIDActivity.stack.peek();
        type((EditTextPreference) editor.fragment.findPreference(did.e911.addExt(key)), value);
    }

    private JSONObject record(String number) {
        for (JSONObject o : server.records("did")) if (o.optString("did").equals(number)) return o;
        return null;
    }
}
