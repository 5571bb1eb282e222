/*
 * Drives the call log screen against the server's "cdr" records and checks what it shows.
 * serverCalls collects the server's calls dated in the last seven days, and calls keeps only the
 * log's call rows, so the two counts can be compared directly. The first test lists the calls,
 * plays a marked recording and narrows the log by call type through the options editor. The second
 * seeds the voicemail sync preferences and an extra answered call, so that a call row links to a
 * message in a box the log does not look up itself; lastLinked finds that row by its voicemail
 * column.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.ListPreference;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CallLogTest extends AppTest {

    /** Unique ids of the stand-in's calls of the last seven days, with the given type prefix. */
    private List<String> serverCalls(String typePrefix) throws Exception {
        // The "yyyy-MM-dd" text sorts in date order, so the compareTo test keeps calls from six
        // days ago through today: a call six days ago is kept, one seven days ago is not. An empty
        // prefix matches every destination type.
        String from = LocalDate.now().minusDays(6).toString();
        List<String> ids = new ArrayList<String>();
        for (JSONObject c : server.records("cdr"))
            if (c.getString("date").compareTo(from) >= 0 && c.getString("destination_type").startsWith(typePrefix)) ids.add(c.getString("uniqueid"));
        return ids;
    }

    /** The call rows of the log (date headers have two columns). */
    private static List<ArrayList<String>> calls(CallListActivity log) {
        List<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
        // Only rows with more than eight columns are calls; the two-column date headers drop out.
        for (ArrayList<String> row : log.list) if (row.size() > 8) rows.add(row);
        return rows;
    }

    @Test
    public void callLogListsFiltersByTypeAndPlaysARecording() throws Exception {
        MainActivity main = home();
        main.executeMenu(R.id.action_call_list, 0, false, null);
        CallListActivity log = follow(main, CallListActivity.class);
        waitFor("call rows", () -> calls(log).size() > 0);
        // The empty prefix counts every call of the range, so the log must show each one.
        assertEquals(serverCalls("").size(), calls(log).size());

        // The call recorded yesterday is marked, and "Play Rec" plays its recording.
        int row = -1;
        // The loop runs backwards and overwrites row, so it ends on the lowest-index row whose
        // column 14 is "1". Rows of 14 or fewer columns are skipped before get(14) is read.
        for (int i = log.list.size() - 1; i >= 0; i--) if (log.list.get(i).size() > 14 && log.list.get(i).get(14).equals("1")) row = i;
        assertTrue("a call marked as recorded", row >= 0);
        assertEquals("Jane Roe (416.555.0123)", log.list.get(row).get(0));
        // Tapping the row opens a dialog whose neutral button is the play action.
        tap(log, row);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Play Rec", ask.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        press(AlertDialog.BUTTON_NEUTRAL);
        waitFor("playback", this::playing);
        File mp3 = new File(log.getFilesDir(), "Call Recordings/rec-1.mp3");
        // The file kept under the app's files directory must match, byte for byte, the audio the
        // server holds for this recording and account.
        assertArrayEquals(recordingAudio("rec-1", "100000_bob"), Files.readAllBytes(mp3.toPath()));

        // Options: the call types come from the stand-in; choosing one narrows the log.
        log.executeMenu(R.id.action_settings, -1, false, null);
        CallListPrefsActivity editor = follow(log, CallListPrefsActivity.class);
        ListPreference type = pref(editor, "listCallsType");
        assertTrue(Arrays.asList(type.getEntries()).contains("Outgoing Canada"));
        // The options editor offers the server's call types; accepting returns to the log, which
        // reloads with the chosen filter.
        change(type, "Outgoing Canada");
        accept(editor, log);
        List<String> outgoingCanada = serverCalls("OUT:CAN");
        // The wait ends when the count equals the server's OUT:CAN calls of the range; after that,
        // column 6 of every row must be "o".
        waitFor("outgoing Canada only", () -> calls(log).size() == outgoingCanada.size());
        for (ArrayList<String> call : calls(log)) assertEquals("o", call.get(6));
    }

    @Test
    public void anAnsweredCallPlaysItsVoicemailFromABoxSyncedOnlyForTheMessageList() throws Exception {
        // Box 102 is left out of the log's own lookup but synced for the message list.
        prefs.edit().putStringSet("VoicemailSyncs", new HashSet<String>(Arrays.asList("102~0")))
            .putStringSet("VoicemailSyncsComb", new HashSet<String>(Arrays.asList("101~1", "102~1"))).commit();
        // The new call copies the message's date and caller id, so the log can pair this answered
        // call with the message in box 102.
        JSONObject message = record("voicemail_message", "mailbox", "102");
        server.records("cdr").add(new JSONObject().put("date", message.getString("date")).put("callerid", message.getString("callerid"))
            .put("destination", "5145550101").put("destination_type", "IN:CAN").put("description", "Inbound Canada").put("account", "100000")
            .put("disposition", "ANSWERED").put("duration", "00:00:30").put("seconds", 30).put("rate", "0.0000").put("total", "0.0000").put("uniqueid", "990200"));
        MainActivity main = home();
        // Both voicemail boxes must be loaded before the message list is opened.
        waitFor("voicemail boxes", () -> SystemTypes.getInstance().voicemails.size() == 2);
        main.executeMenu(R.id.voicemail_list, 0, false, null);
        VoicemailMessagesActivity messages = follow(main, VoicemailMessagesActivity.class);
        // Opening the message list runs its sync; the wait ends when vmLinksComb holds four
        // members.
        waitFor("message list synced", () -> SystemTypes.getInstance().vmLinksComb.members.size() == 4);
        back(main, messages);
        main.executeMenu(R.id.action_call_list, 0, false, null);
        CallListActivity log = follow(main, CallListActivity.class);
        int count = serverCalls("").size();
        // Every call of the range, the added one included, must be listed before the linked row is
        // looked up.
        waitFor("call rows", () -> calls(log).size() == count);
        tap(log, lastLinked(log));
        assertEquals("Pat Lee (514.555.0177)", log.list.get(lastLinked(log)).get(0));
        // The neutral button fetches the linked message; the wait ends when box 102's folder holds
        // exactly one file.
        press(AlertDialog.BUTTON_NEUTRAL);
        File folder = new File(log.getFilesDir(), "Voicemail Messages/102");
        waitFor("message fetched", () -> folder.list() != null && folder.list().length == 1);
        // A refresh links it again.
        ArrayList<String> shown = log.list.get(lastLinked(log));
        log.executeMenu(R.id.action_refresh, -1, false, null);
        waitFor("refreshed", () -> log.list.stream().noneMatch(r -> r == shown) && calls(log).size() == count);
        assertEquals("Pat Lee (514.555.0177)", log.list.get(lastLinked(log)).get(0));
    }

    /** The last row with a linked voicemail. */
    private static int lastLinked(CallListActivity log) {
        int row = -1;
        // Column 10 is "-1" when no voicemail is linked. The loop keeps overwriting row, so the
        // highest matching index wins, and -1 is returned when no row is linked.
        for (int i = 0; i < log.list.size(); i++) if (log.list.get(i).size() > 10 && !log.list.get(i).get(10).equals("-1")) row = i;
        return row;
    }
}
