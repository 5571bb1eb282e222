package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AccountSetupTest extends AppTest {
    @Test
    public void firstRunSetupLogsInAndFillsTheMainScreen() {
        MainActivity main = firstRunSetup("demo@example.com", "demo-pass");
        ListView list = main.findViewById(R.id.listMain);
        waitFor("balance", () -> rows(list) > 10 && main.list.get(1).get(2).startsWith("$"));
        assertEquals("demo@example.com", prefs.getString("textOptionsUsername", ""));
        assertEquals("demo@example.com", Credentials.username);
        assertEquals("Balance", main.list.get(1).get(1));
        waitFor("DIDs row", () -> rowNamed(main, "DIDs") >= 0);
        assertEquals(String.valueOf(server.records("did").size()), main.list.get(rowNamed(main, "DIDs")).get(2));
    }

    @Test
    public void wrongPasswordAsksToEditTheCredentials() {
        firstRunSetup("demo@example.com", "wrong");
        waitFor("bad credentials question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Bad Email or Password".contentEquals(shadowTitle()));
    }

    private static CharSequence shadowTitle() {
        return org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle();
    }

    static int rowNamed(MainActivity main, String name) {
        for (int i = 0; i < main.list.size(); i++) {
            if (main.list.get(i).size() > 1 && main.list.get(i).get(1).equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
