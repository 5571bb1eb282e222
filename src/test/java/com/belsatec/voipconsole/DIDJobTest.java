/*
 * Edits DIDs through the DID list and its editor, then checks the server's "did" and "e911"
 * records. edit opens the list, waits for at least three rows, clicks the row showing the dotted
 * number and returns the opened editor, keeping the list in dids for accept to return to.
 * Preference keys come from addExt on the DID on top of DIDActivity.stack, and E911 keys from that
 * DID's e911 object. The E911 test validates first and provisions second, each through accept and
 * a yes answer.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DIDJobTest extends AppTest {
    /**
     * Set by edit; the tests pass it to accept as the screen to return to.
     */
    private DIDActivity dids;

    /** Opens the DID list and taps the number's row. */
    private DIDEditorActivity edit(String number) {
        dids = fromDrawer(Drawer.DIDS, DIDActivity.class);
        waitFor("dids", () -> dids.list.size() >= 3);
        // Rows show numbers with dots, while the server's records store digits only.
        dids.listView.performItemClick(null, rowWith(dids, number), 0);
        return follow(dids, DIDEditorActivity.class);
    }

    @Test
    public void editRoutingAndSave() throws Exception {
        DIDEditorActivity editor = edit("305.555.0102");
        DID did = DIDActivity.stack.peek();
        // Choosing Voicemail and then the Sales box must save routing "vm:102" in place of the
        // earlier "grp:1".
        change(pref(editor, did.addExt("listDIDRoutingType")), "Voicemail");
        change(pref(editor, did.addExt("listDIDRouting")), "Sales");
        change(pref(editor, did.addExt("textDIDName")), "Sales desk");
        accept(editor, dids);
        // The wait only needs the routing to leave its old value "grp:1"; the asserts then check
        // the exact new values.
        waitFor("saved", () -> !record("did", "did", "3055550102").optString("routing").equals("grp:1"));
        assertEquals("vm:102", record("did", "did", "3055550102").getString("routing"));
        assertEquals("Sales desk", record("did", "did", "3055550102").getString("note"));
    }

    @Test
    public void savingADIDKeepsItsResellerAccount() throws Exception {
        DIDEditorActivity editor = edit("800.555.0199");
        change(pref(editor, DIDActivity.stack.peek().addExt("textDIDName")), "Toll free line");
        accept(editor, dids);
        waitFor("saved", () -> record("did", "did", "8005550199").optString("note").equals("Toll free line"));
        // Only the note is changed, so the saved record must keep its reseller account as it was.
        assertEquals("100000_frontdesk", record("did", "did", "8005550199").getString("reseller_account"));
    }

    @Test
    public void validateAndProvisionE911FromTheDIDEditor() throws Exception {
        DIDEditorActivity editor = edit("305.555.0102");
        DID did = DIDActivity.stack.peek();
        click(pref(editor, did.addExt("listDIDE911Info")));
        E911EditorActivity e911 = follow(editor, E911EditorActivity.class);
        // Waits until the editor has loaded the E911 state; "e911_disable" is the status before
        // any E911 is set.
        waitFor("e911 info", () -> did.e911.status.equals("e911_disable"));
        change(pref(e911, did.e911.addExt("listE911Country")), "United States");
        change(pref(e911, did.e911.addExt("listE911State")), "Florida");
        change(pref(e911, did.e911.addExt("textE911FullName")), "Sam Seller");
        change(pref(e911, did.e911.addExt("textE911StreetNumber")), "12");
        change(pref(e911, did.e911.addExt("textE911StreetName")), "Ocean Drive");
        change(pref(e911, did.e911.addExt("textE911City")), "Miami");
        change(pref(e911, did.e911.addExt("textE911Zip")), "33139");

        // This first accept, without the provision box, only validates: the record's e911 field
        // stays "0", or is absent and read as "0".
        accept(e911);
        yes();
        waitFor("validated", () -> "E911 Info passed Validation".equals(dialogTitle()));
        assertEquals("0", record("did", "did", "3055550102").optString("e911", "0"));

        accept(e911);
        // Checking the provision box in the dialog turns this second accept into a provision
        // request.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.CheckE911Provision).performClick();
        yes();
        waitFor("provisioned", () -> "E911 Provision Requested".equals(dialogTitle()));
        assertEquals("1", record("did", "did", "3055550102").getString("e911"));
        // Answering the last dialog finishes the editor, and the DID's e911Status is then 1.
        yes();
        waitFor("editor left", () -> e911.isFinishing());
        assertEquals(1, did.e911Status);
        JSONObject address = record("e911", "did", "3055550102");
        assertEquals("Ocean Drive", address.getString("street_name"));
        // The state chosen as "Florida" is stored as its code "FL".
        assertEquals("FL", address.getString("state"));
    }
}
