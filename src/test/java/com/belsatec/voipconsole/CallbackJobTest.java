/*
 * Exercises the callback list: editing the first callback, adding a second, deleting it, and
 * refusing to delete a callback that a DID routes to. Editor fields are found through addExt on
 * the callback on top of CallbackActivity.stack, so each editor has to be open before its fields
 * are changed. Each change is checked both in the screen's rows and in the server's "callback"
 * records.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** Callbacks are managed from CallbackActivity and can be routing targets. */
public class CallbackJobTest extends AppTest {

    @Test
    public void callbacksAreListedEditedAddedAndDeleted() {
        CallbackActivity screen = fromMain("Callbacks", CallbackActivity.class);
        assertEquals("Call me back", screen.list.get(0).get(0));

        tap(screen, 0);
        EditorActivity editor = follow(screen, CallbackEditorActivity.class);
        // addExt on the callback being edited gives the preference key used by this editor
        // instance.
        change(pref(editor, CallbackActivity.stack.peek().addExt("textCallbackName")), "Call me later");
        accept(editor, screen);
        waitFor("edit stored", () -> record("callback", "description", "Call me later") != null);
        assertEquals("Call me later", screen.list.get(0).get(0));

        // add opens a blank editor, and its new callback is what the stack's top now holds.
        editor = add(screen, CallbackEditorActivity.class);
        change(pref(editor, CallbackActivity.stack.peek().addExt("textCallbackName")), "Night callback");
        change(pref(editor, CallbackActivity.stack.peek().addExt("textCallbackNumber")), "4165550111");
        accept(editor, screen);
        waitFor("callback added", () -> screen.list.size() == 2);
        assertNotNull(record("callback", "number", "4165550111"));
        assertEquals("Night callback", screen.list.get(1).get(0));

        // The delete action takes its row from longClickPosition.
        screen.longClickPosition = 1;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        yes();
        waitFor("callback deleted", () -> screen.list.size() == 1);
        assertEquals(1, server.records("callback").size());
    }

    @Test
    public void aCallbackThatARouteUsesIsFoundAndNotDeleted() throws JSONException {
        // Routing "cb:1" on the second DID puts the first callback in use, so delete shows a
        // refusal instead of a question.
        server.records("did").get(1).put("routing", "cb:1");
        CallbackActivity screen = fromMain("Callbacks", CallbackActivity.class);

        screen.longClickPosition = 0;
        screen.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        assertEquals("Can't Delete Callback", dialogTitle());
        assertEquals(1, server.records("callback").size());

        screen.onContextItemSelected(new RoboMenuItem(R.id.action_find));
        RoutingMatchesActivity matches = follow(screen, RoutingMatchesActivity.class);
        // Two rows are expected; row 1 is the DID, with the type in column 4 and its digits-only
        // number in column 5.
        waitFor("usages", () -> matches.list.size() == 2);
        assertEquals("did", matches.list.get(1).get(4));
        assertEquals("3055550102", matches.list.get(1).get(5));
    }
}
