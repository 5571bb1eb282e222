/*
 * Models one recording as a numeric id and a name read from server JSON, and uploads a chosen
 * local WAV file as Base64 when it is saved. Recordings are ordered by name or by id, following
 * the sort order held by the shared recordings collection. Audio fetched from the server lives in
 * a RecordingFile, which is created on each load or assign and dropped on every save. Both save
 * paths read the same app-private Recordings folder and send the request either at once or as part
 * of the caller's batch.
 */
package com.belsatec.voipconsole;

import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Recording extends ObjectBase{
    /**
     * "<None>" marks that no local file is chosen; saveToServer skips the upload while filename
     * still equals it.
     */
    public String    filename         = "<None>";
    public RecordingFile file         = null;

    public Recording(JSONObject json){
        init();
        try {
            // The id comes from "value" and the name from "description"; if "description" is
            // missing, the exception is printed, the id stays set and the name is left unassigned.
            id       = getInt(json,"value",0);
            name     = json.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(ObjectBase y) {
        Recording obj2 = (Recording) y;
        // Sort orders 0 and -1 sort by name, while 1 and any other value sort by id; with order 1,
        // ids 10 and 7 compare as 7 first.
        switch (SystemTypes.getInstance().recordings.sortOrder) {
            case 0:
            case -1:
                return name.compareTo(obj2.name);
            case 1:
            default:
                return Integer.valueOf(id).compareTo(obj2.id);
        }
    }

    public static String getWAVPath(){
        // mkdir creates only the final folder level and its result is not checked; the path is
        // returned either way.
        String strPath =OS.appContext.getFilesDir().getAbsolutePath()+"/Recordings";
        File file = new File(strPath);
        if (!file.exists()) {
            file.mkdir();
        }
        return strPath;
    }

    public Recording(){
        init();
    }
    private void init(){
        elementName = "Recording";
        shortForm   = "recording";
        writeString = "setRecording";
    }
    public boolean hasRecording(){
        // True once assignRecording has run, or once a load's reply has been decoded into bytes.
        return file != null && file.bytes != null;
    }
    public void assignRecording(byte[] bytes){
        file = new RecordingFile(id);
        file.bytes = bytes;
    }
    public void loadRecording(ObjectListener listener){
        // Replaces any earlier file object; the request is asynchronous, so hasRecording stays
        // false until the reply fills the bytes.
        file = new RecordingFile(id);
        file.newTask(listener);
        file.request();

    }

    public void save(ResponseReceiver rr){
        // Drops cached audio so the next play fetches whatever the server now holds.
        file = null;
        RequestTask task =new RequestTask(rr, writeString);
        task.addParam("name",name);
        byte [] bytes = null;
        FileInputStream fis = null;
        try {
            PreferenceManager.getDefaultSharedPreferences(OS.appContext);
            File file = new File(getWAVPath()+"/"+filename);
            fis = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int l;
            while ((l = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, l);
            }
            bytes = baos.toByteArray();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the file could not be read, the request still goes out, carrying only the name.
        if (bytes != null) {
            task.addParam("file",Base64.encode(bytes, 0, bytes.length, Base64.DEFAULT),this);
        }
        task.execute();
    }

    @Override
    public void saveToServer(
            ViewActivity activity,
            boolean addMode,
            RequestTask task,
            boolean execute){
        String strPath =activity.getFilesDir().getAbsolutePath();
        // For an existing recording, the cached mp3 copy under "User Recordings" is deleted so
        // stale audio is not reused.
        if (id > 0) {
            new File(strPath+ File.separator +"User Recordings" + File.separator + id +".mp3").delete();
        }
        file = null;
        // A caller-supplied task lets this save join a batch; with null, a save task is taken from
        // the activity's request queue.
        if (task == null) task = activity.requests.getSaveTask(writeString, addMode,null);
        if (id > 0) {
            // Only existing recordings send their id; a new one (id 0) goes without it and
            // receives its id in the save reply.
            task.addParam("recording", id);
        }
        task.addParam("name",name);
        if (!filename.equals("<None>")) {
            byte[] bytes = null;
            FileInputStream fis = null;
            try {
                PreferenceManager.getDefaultSharedPreferences(OS.appContext);
                File file = new File(getWAVPath() + "/" + filename);
                fis = new FileInputStream(file);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int l;
                while ((l = fis.read(buffer)) > 0) {
                    baos.write(buffer, 0, l);
                }
                bytes = baos.toByteArray();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fis != null) fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bytes != null) {
                task.addParam("file", Base64.encode(bytes, 0, bytes.length, Base64.DEFAULT), this);
            }
        }
        // With execute false, the caller runs the queued save tasks later together with others.
        if (execute) activity.requests.executeSaveTasks();
    }
}
