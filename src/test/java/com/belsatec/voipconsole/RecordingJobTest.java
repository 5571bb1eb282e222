/*
 * Exercises the recordings screen opened from the drawer in three ways: recording a new WAV
 * through the popup and uploading it, a save that the server refuses, and renaming a file in the
 * WAV folder. The microphone is fed through ShadowAudioRecord's source so that the recorded bytes
 * are known. The written file is then checked against a standard 44-byte WAV header followed by
 * those samples.
 */
package com.belsatec.voipconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** Audio recordings, recorded, uploaded and renamed in the WAV folder. */
public class RecordingJobTest extends AppTest {

    @After
    public void clearMicrophone() {
        // The source is set through a static call, so it is cleared after each test.
        ShadowAudioRecord.clearSource();
    }

    private RecordingActivity openRecordings() {
        RecordingActivity recordings = fromDrawer(Drawer.RECORDINGS, RecordingActivity.class);
        // Two recordings exist on the server before any test, so a new one becomes the third.
        waitFor("recordings", () -> rows(recordings.listView) == 2);
        assertEquals("Main greeting", recordings.list.get(0).get(0));
        assertEquals("After hours", recordings.list.get(1).get(0));
        return recordings;
    }

    @Test
    public void recordedWavIsUploadedAsANewRecording() throws Exception {
        // The microphone gives one second of 8 kHz 16-bit samples, then nothing more.
        byte[] samples = new byte[16000];
        // With the i*7 pattern, neighbouring bytes differ, so a shifted or reordered copy fails
        // the comparison.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        AtomicInteger given = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Hands out at most the requested size from what is left, and returns 0 once all
                // 16000 bytes have been given.
                int n = Math.min(size, samples.length - given.get());
                System.arraycopy(samples, given.get(), data, offset, n);
                given.addAndGet(n);
                return n;
            }
        });

        RecordingActivity recordings = openRecordings();
        RecordingEditorActivity editor = add(recordings, RecordingEditorActivity.class);
        Recording recording = RecordingActivity.stack.peek();
        change(pref(editor, recording.addExt("textRecordingName")), "Welcome");
        ListPreference wav = pref(editor, recording.addExt("listRecordingWAV"));
        // Choosing this entry opens the recording popup, which is given the recording's name as
        // its file name.
        change(wav, "<Make New Recording>");

        RecordingPopup popup = follow(editor, RecordingPopup.class);
        assertEquals("Welcome", popup.getIntent().getStringExtra("filename"));
        Button button = popup.findViewById(R.id.buttonRecord);
        button.performClick();
        // The first click starts recording. Waiting until every sample is read and then settling
        // lets the recording catch up before the second click stops it and closes the popup.
        waitFor("samples read", () -> given.get() == samples.length);
        settle();
        button.performClick();
        assertTrue(popup.isFinishing());

        File file = new File(Recording.getWAVPath(), "Welcome.wav");
        byte[] wavBytes = Files.readAllBytes(file.toPath());
        ByteBuffer header = ByteBuffer.wrap(wavBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Header plus data: 44 + 16000 = 16044 bytes.
        assertEquals(44 + samples.length, wavBytes.length);
        assertEquals("RIFF", new String(wavBytes, 0, 4, "US-ASCII"));
        // The RIFF chunk size is the file length minus 8: 36 + 16000 = 16036. Offset 24 holds the
        // sample rate, 8000, and offset 40 holds the data size, 16000.
        assertEquals(36 + samples.length, header.getInt(4));
        assertEquals(8000, header.getInt(24));
        assertEquals(samples.length, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wavBytes, 44, wavBytes.length));

        back(editor, popup);
        // Back in the editor, the WAV list now points at the new file.
        assertEquals("Welcome.wav", wav.getValue());
        accept(editor, recordings);
        assertEquals(3333, shadowOf(editor).getResultCode());

        waitFor("uploaded", () -> server.records("recording").size() == 3);
        JSONObject stored = server.records("recording").get(2);
        assertEquals("Welcome", stored.getString("description"));
        // The upload carries the whole file Base64-encoded, and the MIME decoder accepts line
        // breaks in it.
        assertArrayEquals(wavBytes, Base64.getMimeDecoder().decode(stored.getString("data")));
        waitFor("listed", () -> rows(recordings.listView) == 3);
        // The new row's second column reads "068" followed by the stored value.
        assertEquals("068" + stored.getInt("value"), recordings.list.get(2).get(1));
    }

    @Test
    public void aFileTheServerRefusesLeadsBackToTheEditor() throws Exception {
        // A text file with a .wav name is what the server refuses as "invalid file".
        Files.write(new File(Recording.getWAVPath(), "Broken.wav").toPath(), "not audio".getBytes("US-ASCII"));
        RecordingActivity recordings = openRecordings();
        RecordingEditorActivity editor = add(recordings, RecordingEditorActivity.class);
        Recording recording = RecordingActivity.stack.peek();
        change(pref(editor, recording.addExt("textRecordingName")), "Promo");
        change(pref(editor, recording.addExt("listRecordingWAV")), "Broken.wav");
        accept(editor, recordings);

        waitFor("refusal", () -> "Failed to Save Recording".equals(dialogTitle()));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Reason: invalid file"));
        // Still two records, so nothing was stored.
        assertEquals(2, server.records("recording").size());
        yes();
        // Yes reopens the editor from the list with the name "Promo" kept, and the list keeps its
        // two rows.
        assertEquals(RecordingEditorActivity.class.getName(), started(recordings).getComponent().getClassName());
        assertEquals("Promo", RecordingActivity.stack.peek().name);
        assertEquals(2, rows(recordings.listView));
    }

    @Test
    public void wavFolderRenamesAFile() throws Exception {
        File old = new File(Recording.getWAVPath(), "Intro.wav");
        // Only the "RIFF" tag and a zero size. The folder is expected to list this one file.
        Files.write(old.toPath(), new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0});
        RecordingActivity recordings = openRecordings();
        recordings.executeMenu(R.id.action_wav, 0, false, null);
        PickFolderActivity folder = follow(recordings, PickFolderActivity.class);
        assertEquals(1, rows(folder.listView));
        assertEquals("Intro.wav", folder.list.get(0).get(0));

        folder.executeMenu(R.id.action_rename, 0, true, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.editSingle);
        // The rename box starts with the name minus ".wav", and the renamed file gets the
        // extension back.
        assertEquals("Intro", name.getText().toString());
        name.setText("Opening");
        yes();

        assertFalse(old.exists());
        assertTrue(new File(Recording.getWAVPath(), "Opening.wav").exists());
        assertEquals("Opening.wav", folder.list.get(0).get(0));
    }
}
