/*
 * Drives the first-run account setup through the base class's helper, then checks that the main
 * screen loads with the entered account or that a rejected password raises the credentials
 * question.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class AccountSetupTest extends AppTest {
    @Test
    public void firstRunSetupLogsInAndFillsTheMainScreen() {
        MainActivity main = firstRunSetup("demo@example.com", "demo-pass");
        ListView list = main.findViewById(R.id.listMain);
        // Waits for more than ten rows and a dollar-prefixed balance in row 1, so later checks see
        // loaded data.
        waitFor("balance", () -> rows(list) > 10 && main.list.get(1).get(2).startsWith("$"));
        assertEquals("demo@example.com", prefs.getString("textOptionsUsername", ""));
        // The base setup blanks this static before each test, so a match shows the app loaded it.
        assertEquals("demo@example.com", Credentials.username);
        assertEquals("Balance", main.list.get(1).get(1));
        waitFor("DIDs row", () -> rowNamed(main, "DIDs") >= 0);
        assertEquals(String.valueOf(server.records("did").size()), main.list.get(rowNamed(main, "DIDs")).get(2));
    }

    @Test
    public void wrongPasswordAsksToEditTheCredentials() {
        firstRunSetup("demo@example.com", "wrong");
        waitFor("bad credentials question", () -> "Bad Email or Password".equals(dialogTitle()));
    }
}
