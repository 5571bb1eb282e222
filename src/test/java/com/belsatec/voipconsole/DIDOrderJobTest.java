/*
 * Orders a New York local number step by step through the DID order screen. Every choice goes
 * through pick, which waits until the screen's busy view is hidden, since each choice loads the
 * next list. The order must end with a new "did" record routed to voicemail box 101, a success
 * dialog, and the number gone from the server's available list.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DIDOrderJobTest extends AppTest {
    @Test
    public void listNumbersOfARateCentreAndOrderOne() throws Exception {
        DIDOrderActivity order = fromDrawer(Drawer.ORDER, DIDOrderActivity.class);
        pick(order, "listOrderType", "Local Numbers");
        pick(order, "listOrderCountry", "USA");
        pick(order, "listOrderProvState", "New York");
        pick(order, "listOrderCity", "NEW YORK");
        ListPreference numbers = pref(order, "listOrderNumber");
        // The city's numbers are offered with dots, in this order.
        assertEquals("[212.555.0301, 212.555.0302, 212.555.0303]", Arrays.toString(numbers.getEntryValues()));
        pick(order, "listOrderNumber", "212.555.0302");
        // The plan and the POP are picked by position (second plan, first POP) rather than by a
        // named value.
        pick(order, "listOrderPlan", ((ListPreference) pref(order, "listOrderPlan")).getEntryValues()[1].toString());
        pick(order, "listOrderPop", ((ListPreference) pref(order, "listOrderPop")).getEntryValues()[0].toString());
        pick(order, "listOrderRoutingType", "Voicemail");
        pick(order, "listOrderRouting", "Alice");
        accept(order);
        waitFor("ordered", () -> record("did", "did", "2125550302") != null);
        JSONObject did = record("did", "did", "2125550302");
        assertEquals("vm:101", did.getString("routing"));
        settle();
        assertEquals("You have successfully created a new DID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The ordered number must no longer be offered among the "available_usa" records.
        for (JSONObject o : server.records("available_usa")) assertTrue(!o.getString("did").equals("2125550302"));
    }

    private void pick(DIDOrderActivity order, String key, String value) {
        change(pref(order, key), value);
        settle();
        // The wait ends when the fragment's busy view is hidden, once the load started by this
        // choice is done.
        waitFor("after " + key, () -> !order.fragment.busy.isVisible());
    }
}
