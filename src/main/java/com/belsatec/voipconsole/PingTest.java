package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Multiple ping response times 
 * - Catches response times, min, max and average from the ping command output.
 *   The ping process is killed if it gives no reply within three seconds.
*/

public class PingTest extends AsyncTask<String, Void, Void> {
    
    /**
     * Set on the worker thread and read by the timer's onFinish to kill a silent ping.
     */
    private Process ping = null;
    private final PingResponse listener;
    private CountDownTimer timer = null;
    private double sum = 0.0;
    private int size = 0;
    private boolean success = false;
    /**
     * Sentinels: with no parsed reply, minimum stays 99999, maximum stays 0 and success stays
     * false.
     */
    private int minimum = 99999;
    private int maximum = 0;
    /**
     * Stays 99999 only if the command cannot be started. Otherwise it is recomputed, and it
     * becomes 0 when there are no replies.
     */
    private int average = 99999;
    private String name = "";
    private String address = "";
    
    public PingTest(PingResponse listener) {
        this.listener = listener;
        // One-shot three second timeout. It is cancelled on the first reply line, so it only
        // fires if ping prints no reply.
        timer = new CountDownTimer(3000, 3000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (ping != null) {
                    ping.destroy();
                }
            }
        }.start();
    }

    /**
     * Runs the ping command and catches its response times.
     * Reports the result to the listener and stores it in the preferences when any reply was received.
     * @param params function call parameters, (address, name)
     * @return nothing
     */
    @Override
    protected Void doInBackground(String... params) {

        address = params[0];
        name = params[1];

        DataInputStream stream = null;
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        String line = "";
        double time = 0;
        int count = 0;
        
        try {
            // Without a count option ping keeps running, so the process is destroyed after the
            // loop.
            ping = Runtime.getRuntime().exec("ping " + address);

            try {
                stream = new DataInputStream(ping.getInputStream());
                inputReader = new InputStreamReader(stream);
                bufReader = new BufferedReader(inputReader);

                // Read up to four reply lines
                while ((line = bufReader.readLine()) != null) {
                    int start = line.indexOf("time=");
                    // Example: "... icmp_seq=1 ttl=57 time=12.4 ms" gives "12.4", which rounds to
                    // 12.
                    if (start > 0) {
                        timer.cancel();
                        start += "time=".length();
                        int end = line.indexOf(" ", start);
                        try {
                            time = Double.parseDouble(line.substring(start, end));
                            sum += time;
                            size++;
                            int result = (int) (time + 0.5);
                            if (result < minimum) {
                                minimum = result;
                            }
                            if (result > maximum) {
                                maximum = result;
                            }
                            success = true;
                        } catch (Exception ex) {
                        }
                        // Counts reply lines even when the number fails to parse, so at most four
                        // are read.
                        count++;
                        if (count > 3) {
                            break;
                        }
                    }
                }
                ping.destroy();
                // Example: 12.4, 13.1, 11.9 and 14.0 sum to 51.4, and 51.4 / 4 = 12.85 rounds to
                // 13. With a single reply, sum is that one time.
                if (size > 1) {
                    average = (int) ((sum / (double) size) + 0.5);
                } else {
                    average = (int) (sum + 0.5);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (bufReader != null) {
                        bufReader.close();
                    }
                    if (inputReader != null) {
                        inputReader.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ex) {
                }
            }
        } catch (IOException e) {
        } finally {
            // Covers paths that never read a line, so the timer cannot fire after the task ends.
            timer.cancel();
            // Always reports, even on failure, because the engine moves to the next server only
            // from this callback.
            if (listener != null) {
                listener.pingComplete(minimum, maximum, average, success, name);
            }
            if (success) {
                // Stored under the server name in the order minimum, average, maximum. Failed
                // pings leave the previous value in place.
                PreferenceManager.getDefaultSharedPreferences(OS.appContext).edit()
                        .putString(name, Msg.format("%0,%1,%2", minimum, average, maximum)).commit();
            }
        }
        return null;
    }
}
