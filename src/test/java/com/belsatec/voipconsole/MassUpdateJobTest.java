package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 37: the usages of an element are re-routed to another in one change, and undone. */
public class MassUpdateJobTest extends ElementTest {

    @Test
    public void usagesAreReRoutedAndTheChangeUndone() throws JSONException {
        server.records("did").get(1).put("routing", "cb:1");
        CallbackActivity screen = openElement(20, CallbackActivity.class);
        screen.longClickPosition = 0;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_find));
        RoutingMatchesActivity matches = follow(screen, RoutingMatchesActivity.class);
        waitFor("usages", () -> matches.list.size() == 2);

        matches.onOptionsItemSelected(new RoboMenuItem(R.id.action_mass_change));
        MassUpdateActivity mass = follow(matches, MassUpdateActivity.class);
        enter(mass, "listMassRoutingType", "Call Forwarding");
        enter(mass, "listMassRouting", "Alice mobile");
        accept(mass, matches);
        waitFor("re-routed", () -> server.records("did").get(1).optString("routing").equals("fwd:1"));
        assertEquals("ivr:1", server.records("did").get(0).optString("routing"));

        // Undo from the main screen's drawer.
        MainActivity main = MainActivity.getInstance();
        ListView drawer = main.findViewById(R.id.main_drawer);
        int undo = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (main.drawer.getIDFromIndex(i) == 44) {
                undo = i;
            }
        }
        main.drawerDelayedItemSelect(undo, undo);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("undone", () -> server.records("did").get(1).optString("routing").equals("cb:1"));
    }
}
