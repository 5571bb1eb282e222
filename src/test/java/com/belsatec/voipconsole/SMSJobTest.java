/*
 * Replies to one SMS conversation and then deletes a message from it, checking the server's stored
 * SMS records after each step. The reply is typed into the editor and sent with the accept menu
 * item. Going back reloads the message list, where the message with id 3 is found and deleted
 * after the yes confirmation.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The spinner shadow makes the selection listener run after layout, as on Android, rather than
 * inside setSelection.
 */
@Config(shadows = SpinnerSelectionShadow.class)
public class SMSJobTest extends AppTest {
    @Test
    public void replyToAConversationAndDeleteAMessage() throws Exception {
        SMSConversationsActivity conversations = fromDrawer(Drawer.SMS, SMSConversationsActivity.class);
        waitFor("conversations", () -> conversations.list.size() >= 3);
        tap(conversations, rowWith(conversations, "the quote."));
        SMSListActivity messages = follow(conversations, SMSListActivity.class);
        waitFor("messages", () -> messages.list.size() > 1);
        // The reply is started from the list's second row, index 1.
        int message = 1;
        messages.executeMenu(R.id.action_reply, message, true, null);
        SMSEditorActivity editor = follow(messages, SMSEditorActivity.class);
        ((EditText) editor.findViewById(R.id.editSMSReply)).setText("Calling you at noon.");
        shadowOf(editor).clickMenuItem(R.id.action_accept);
        waitFor("sent", () -> editor.isFinishing());
        // The newest server record, the last in the list, is the one the reply created.
        JSONObject sent = server.records("sms").get(server.records("sms").size() - 1);
        assertEquals("Calling you at noon.", sent.getString("message"));
        assertEquals("2125550111", sent.getString("contact"));
        assertEquals("3055550102", sent.getString("did"));
        // The id of the sent message must be saved as lastSMSID.
        assertEquals(sent.getInt("id"), prefs.getInt("lastSMSID", 0));
        back(messages, editor);
        waitFor("reloaded", () -> messages.list.toString().contains("Calling you at noon."));

        // The message to delete is the row whose sixth column is "3"; id 3 is then checked gone
        // from the server. Rows with five or fewer columns are skipped, and with no match the
        // index stays -1.
        int original = -1;
        for (int i = 0; i < messages.list.size(); i++) {
            if (messages.list.get(i).size() > 5 && messages.list.get(i).get(5).equals("3")) original = i;
        }
        messages.executeMenu(R.id.action_delete, original, true, null);
        yes();
        // Four records remain: one was added by the reply and one removed by the delete.
        waitFor("deleted", () -> server.records("sms").size() == 4);
        assertNull(record("sms", "id", 3));
    }
}
