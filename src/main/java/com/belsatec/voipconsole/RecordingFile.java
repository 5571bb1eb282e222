/*
 * Downloads one recording's audio. A "getRecordingFile" request carries the recording id, and the
 * reply's Base64 "data" field is decoded into bytes. Each instance runs its request on its own
 * thread pool.
 */
package com.belsatec.voipconsole;

import android.util.Base64;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingFile extends ObjectBase {

    byte[] bytes = null;
    private final ThreadPoolExecutor exec =
            new ThreadPoolExecutor(
                    Runtime.getRuntime().availableProcessors(),
                    15,
                    1,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());

    RecordingFile(int id){
        this.id = id;
        requestString = "getRecordingFile";
        // Lets even the core threads exit after one idle second, so the pool of an unused instance
        // does not keep threads alive.
        exec.allowCoreThreadTimeOut(true);
    }

    @Override
    protected void readJson(JSONObject json){
        try {
            if(json.has("data")){
                // A reply without "data" leaves bytes null, so Recording.hasRecording stays false.
                bytes = Base64.decode(json.getString("data"), Base64.DEFAULT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void addExtraParameters(){
        task.addParam("recording",id);
    }

    protected void request(){
        // Recording.loadRecording calls newTask before this method so the task exists when it
        // runs.
        task.executeOnExecutor(exec, new Void[0]);
    }
}
