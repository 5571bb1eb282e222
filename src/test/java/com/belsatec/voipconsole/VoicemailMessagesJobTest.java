package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VoicemailMessagesJobTest extends JobTest {
    @Test
    public void playMarkHeardAndDeleteAMessage() throws Exception {
        signIn();
        MainActivity main = startMain();
        drawer(main, Drawer.VOICEMAILS);
        VoicemailActivity boxes = next(main, VoicemailActivity.class);
        waitFor("boxes", () -> boxes.list.size() == 2);
        boxes.listView.performItemClick(null, 0, 0);
        VoicemailMessagesActivity messages = next(main, VoicemailMessagesActivity.class);
        waitFor("messages", () -> messages.list.size() > 2);
        int row = -1;
        for (int i = 0; i < messages.list.size(); i++) {
            if (messages.list.get(i).size() > 7 && messages.list.get(i).get(3).equals("INBOX") && messages.list.get(i).get(7).equals("1")) row = i;
        }
        ArrayList<String> tapped = messages.list.get(row);
        File file = new File(messages.getFilesDir(), "Voicemail Messages/101/" + tapped.get(0) + " - " + tapped.get(9) + ".mp3");
        DataSource source = DataSource.toDataSource(messages, Uri.fromFile(file));
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(25000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        messages.listView.performItemClick(null, row, row);
        waitFor("heard", () -> message("INBOX", 1) != null && message("INBOX", 1).optString("listened").equals("yes"));
        assertTrue(file.length() > 0);
        assertEquals(source, players.get(players.size() - 1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());

        messages.longClickPosition = row;
        messages.executeMenu(R.id.action_delete, row, true, null);
        yes();
        waitFor("deleted", () -> message("INBOX", 1) == null);
        assertEquals(3, server.records("voicemail_message").size());
    }

    private JSONObject message(String folder, int number) {
        for (JSONObject o : server.records("voicemail_message")) {
            if (o.optString("mailbox").equals("101") && o.optString("folder").equals(folder) && o.optInt("message_num") == number) return o;
        }
        return null;
    }
}
