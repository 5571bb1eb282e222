/*
 * Plays, marks as heard and deletes one inbox message of mailbox 101, checking the server's
 * voicemail_message records. The file the app is expected to download is registered with
 * Robolectric's media player before the tap, so that playback can start from it.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoicemailMessagesJobTest extends AppTest {
    @Test
    public void playMarkHeardAndDeleteAMessage() throws Exception {
        VoicemailActivity boxes = fromDrawer(Drawer.VOICEMAILS, VoicemailActivity.class);
        waitFor("boxes", () -> boxes.list.size() == 2);
        tap(boxes, 0);
        // The messages screen is followed from main, not from the boxes screen.
        VoicemailMessagesActivity messages = follow(main, VoicemailMessagesActivity.class);
        waitFor("messages", () -> messages.list.size() > 2);
        int row = -1;
        for (int i = 0; i < messages.list.size(); i++) {
            // The row picked is the last INBOX row whose eighth column is "1", the message that
            // message(1) finds; with no match row stays -1.
            if (messages.list.get(i).size() > 7 && messages.list.get(i).get(3).equals("INBOX") && messages.list.get(i).get(7).equals("1")) row = i;
        }
        ArrayList<String> tapped = messages.list.get(row);
        // The expected file is named from the row's first and tenth columns under "Voicemail
        // Messages/101".
        File file = new File(messages.getFilesDir(), "Voicemail Messages/101/" + tapped.get(0) + " - " + tapped.get(9) + ".mp3");
        DataSource source = DataSource.toDataSource(messages, Uri.fromFile(file));
        // Robolectric's media player needs a MediaInfo registered for a data source before it can
        // use it; here it is 25000 ms long.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(25000, 0));

        tap(messages, row);
        waitFor("heard", () -> message(1) != null && message(1).optString("listened").equals("yes"));
        assertTrue(file.length() > 0);
        // The newest player must have been given exactly the downloaded file.
        assertEquals(source, players.get(players.size() - 1).getDataSource());
        assertTrue(playing());

        messages.longClickPosition = row;
        messages.executeMenu(R.id.action_delete, row, true, null);
        yes();
        waitFor("deleted", () -> message(1) == null);
        // Three voicemail_message records are left after the delete.
        assertEquals(3, server.records("voicemail_message").size());
    }

    /**
     * One message of mailbox 101's INBOX, found by message number; null once deleted.
     */
    private JSONObject message(int number) {
        return record("voicemail_message", "mailbox", "101", "folder", "INBOX", "message_num", number);
    }
}
