/*
 * Sets the second DID's routing, finds the usages listed for the first callback, and re-routes
 * them all to a forward through the mass change screen. It checks the stored routings, then undoes
 * the change from the main screen's drawer.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The usages of an element are re-routed to another in one change, and undone. */
public class MassUpdateJobTest extends AppTest {

    @Test
    public void usagesAreReRoutedAndTheChangeUndone() throws JSONException {
        // With this routing, the usage search on the first callback finds two matches.
        server.records("did").get(1).put("routing", "cb:1");
        CallbackActivity screen = fromMain("Callbacks", CallbackActivity.class);
        screen.longClickPosition = 0;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_find));
        RoutingMatchesActivity matches = follow(screen, RoutingMatchesActivity.class);
        waitFor("usages", () -> matches.list.size() == 2);

        matches.onOptionsItemSelected(new RoboMenuItem(R.id.action_mass_change));
        MassUpdateActivity mass = follow(matches, MassUpdateActivity.class);
        change(pref(mass, "listMassRoutingType"), "Call Forwarding");
        change(pref(mass, "listMassRouting"), "Alice mobile");
        accept(mass, matches);
        waitFor("re-routed", () -> server.records("did").get(1).optString("routing").equals("fwd:1"));
        // The other DID keeps its routing "ivr:1".
        assertEquals("ivr:1", server.records("did").get(0).optString("routing"));

        // Undo from the main screen's drawer.
        drawer(main, Drawer.UNDO);
        yes();
        // Undo restores the routing "cb:1" that the test set at the start.
        waitFor("undone", () -> server.records("did").get(1).optString("routing").equals("cb:1"));
    }
}
