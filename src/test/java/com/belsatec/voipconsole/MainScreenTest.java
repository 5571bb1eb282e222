/*
 * Signs in, starts the main screen and checks its rows against the server's records. It compares
 * each sub account's connection state and the ring group and sub account counts, and checks that
 * the list view shows every row.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.json.JSONObject;

import org.junit.Test;

public class MainScreenTest extends AppTest {
    @Test
    public void mainScreenShowsTheAccountsStateFromTheApi() {
        signIn();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listMain);
        // The wait holds until row 1's third column starts with "$" and no row still reads
        // "[Checking]".
        waitFor("main rows", () -> rowNamed(main, "Conferences") >= 0
                && main.list.get(1).get(2).startsWith("$") && !main.list.toString().contains("[Checking]"));
        // connections: each sub account by its description (or account), registered when the stand-in holds a registration for it
        for (JSONObject sub : server.records("subaccount")) {
            String name = sub.optString("description").isEmpty() ? sub.optString("account") : sub.optString("description");
            boolean registered = server.records("registration").stream().anyMatch(r -> r.optString("account").equals(sub.optString("account")));
            assertEquals(name, registered ? "Reg" : "n/c", main.list.get(rowNamed(main, name)).get(2));
        }
        // element counts
        assertEquals(String.valueOf(server.records("ringgroup").size()), main.list.get(rowNamed(main, "Ring Groups")).get(2));
        assertEquals(String.valueOf(server.records("subaccount").size()), main.list.get(rowNamed(main, "Sub Accounts")).get(2));
        // The ListView must show exactly as many rows as the list holds.
        assertEquals(main.list.size(), rows(list));
    }
}
