package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DIDOrderJobTest extends JobTest {
    @Test
    public void listNumbersOfARateCentreAndOrderOne() throws Exception {
        signIn();
        MainActivity main = startMain();
        drawer(main, Drawer.ORDER);
        DIDOrderActivity order = next(main, DIDOrderActivity.class);
        pick(order, "listOrderType", "Local Numbers");
        pick(order, "listOrderCountry", "USA");
        pick(order, "listOrderProvState", "New York");
        pick(order, "listOrderCity", "NEW YORK");
        ListPreference numbers = list(order, "listOrderNumber");
        assertEquals("[212.555.0301, 212.555.0302, 212.555.0303]", Arrays.toString(numbers.getEntryValues()));
        pick(order, "listOrderNumber", "212.555.0302");
        pick(order, "listOrderPlan", list(order, "listOrderPlan").getEntryValues()[1].toString());
        pick(order, "listOrderPop", list(order, "listOrderPop").getEntryValues()[0].toString());
        pick(order, "listOrderRoutingType", "Voicemail");
        pick(order, "listOrderRouting", "Alice");
        shadowOf(order).clickMenuItem(R.id.action_accept);
        waitFor("ordered", () -> record("2125550302") != null);
        JSONObject did = record("2125550302");
        assertEquals("vm:101", did.getString("routing"));
        settle();
        assertEquals("You have successfully created a new DID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        for (JSONObject o : server.records("available_usa")) assertTrue(!o.getString("did").equals("2125550302"));
    }

    private ListPreference list(DIDOrderActivity order, String key) {
        ListPreference list = (ListPreference) order.fragment.findPreference(key);
        return list;
    }

    private void pick(DIDOrderActivity order, String key, String value) {
        choose(list(order, key), value);
        waitFor("after " + key, () -> !order.fragment.busy.isVisible());
    }

    private JSONObject record(String number) {
        for (JSONObject o : server.records("did")) if (o.optString("did").equals(number)) return o;
        return null;
    }
}
