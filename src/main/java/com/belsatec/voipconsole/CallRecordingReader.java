package com.belsatec.voipconsole;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Downloads one call recording through getCallRecording and writes its audio to the mp3 cache,
 * "Call Recordings/<name>.mp3" under the app's files folder, where the call log plays it from.
 */
public class CallRecordingReader extends CallRecording {
    /**
     * True only once the mp3 file has been written.
     */
    public boolean valid = false;

    private final String fileName;

    public CallRecordingReader(final String name, final String account) {
        super();
        this.name = name;
        this.account = account;
        this.fileName = name;
    }

    @Override
    public void executePostRequest(final JSONObject json, final RequestTask task, final String requestString) {
        // A failed request has no response to read.
        if (json == null)
            return;
        super.executePostRequest(json, task, requestString);
        if (this.bytes == null)
            return;

        // Runs on the background thread, so the file exists before the listeners hear of success.
        File dir = new File(OS.appContext.getFilesDir().getAbsolutePath() + File.separator + "Call Recordings");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, this.fileName + ".mp3");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(this.bytes);
            outputStream.flush();
            outputStream.close();
            this.valid = true;
        } catch (final Exception e) {
            // A partly written file would be played as it is, so it is removed.
            file.delete();
            e.printStackTrace();
        }
    }
}
