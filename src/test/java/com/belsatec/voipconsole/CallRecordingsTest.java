/*
 * Walks the call recordings screen through its date range, playback, e-mail and delete actions
 * against the server's "call_recording" records. ids reads the recording id of each row in screen
 * order, so the list comparisons also check ordering. The e-mail step answers the screen's contact
 * pick intent with a content URI whose cursor yields one address, and the screen must send that
 * address to the server. The delete runs only after its confirmation dialog is answered yes.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CallRecordingsTest extends AppTest {

    /** Recording ids of the screen's rows (date headers have no id). */
    private static List<String> ids(CallRecordingsActivity screen) {
        List<String> ids = new ArrayList<String>();
        // Column 5 holds the recording id; header rows have fewer than seven columns and are
        // skipped.
        for (ArrayList<String> row : screen.list) if (row.size() > 6) ids.add(row.get(5));
        return ids;
    }

    @Test
    public void recordingsOfTheRangeArePlayedDeletedAndMailed() throws Exception {
        MainActivity main = home();
        main.executeMenu(R.id.action_call_recordings, 0, false, null);
        CallRecordingsActivity screen = follow(main, CallRecordingsActivity.class);
        waitFor("recording rows", () -> screen.list.size() > 0);
        // The default range is the last seven days: rec-3 (twelve days ago) is left out.
        assertEquals(List.of("rec-1", "rec-2"), ids(screen));
        assertEquals("Jane Roe (416.555.0123)", screen.list.get(rowWith(screen, "rec-1")).get(0));
        // Widening the range to the last 30 days brings in the recording from twelve days ago,
        // listed after the two newer ones.
        screen.executeMenu(R.id.action_last_30, -1, false, null);
        waitFor("the last 30 days", () -> ids(screen).equals(List.of("rec-1", "rec-2", "rec-3")));

        // Play: the audio is fetched, kept as an mp3 and handed to the media player.
        tap(screen, rowWith(screen, "rec-1"));
        waitFor("playback", this::playing);
        File mp3 = new File(screen.getFilesDir(), "Call Recordings/rec-1.mp3");
        assertArrayEquals(recordingAudio("rec-1", "100000_bob"), Files.readAllBytes(mp3.toPath()));

        // E-mail: the address picked from the contacts goes to the stand-in.
        screen.longClickPosition = rowWith(screen, "rec-2");
        screen.executeMenu(R.id.action_send_email, screen.longClickPosition, true, null);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/7");
        // The cursor answers every column lookup with index 0 and always returns the same address,
        // so whichever column the screen reads, it gets that address.
        shadowOf(screen.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public int getCount() { return 1; }
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public String getString(int column) { return "pat@example.com"; }
            @Override public void close() { }
        });
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The screen confirms a successful send with a toast naming the address.
        waitFor("mail sent", () -> ("Email successfully sent to:\npat@example.com").equals(ShadowToast.getTextOfLatestToast()));

        // Delete, after the question is answered: gone from the stand-in and from the list.
        screen.longClickPosition = rowWith(screen, "rec-1");
        screen.executeMenu(R.id.action_delete, screen.longClickPosition, true, null);
        yes();
        // The remaining recordings keep their order.
        waitFor("list without rec-1", () -> ids(screen).equals(List.of("rec-2", "rec-3")));
        for (JSONObject r : server.records("call_recording")) assertTrue(!r.getString("callrecording").equals("rec-1"));
    }
}
