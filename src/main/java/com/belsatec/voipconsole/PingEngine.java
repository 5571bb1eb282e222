package com.belsatec.voipconsole;

import android.os.Handler;

/**
 * Background ping engine
 * - Pings each configured server in turn, or a single server on request
*/

public class PingEngine implements PingResponse {

    /**
     * Single shared engine, created on first use by getInstance.
     */
    private static PingEngine instance = null;
    private PingTest pingTest = null;
    private boolean running = false;
    private boolean single = false;
    private PingResponse listener = null;
    private int currentIndex = 0;

    private PingEngine() {
        // Private constructor, singleton class
    }

    /**
     * The handler below binds to the looper of the thread that makes this first call.
     */
    public static PingEngine getInstance (){
        if(instance == null){
               instance = new PingEngine();
        }
        return instance;
    }    
    
    public static void close() {
        if(instance != null){
            instance.stop();
        }
    }
    
    public static boolean isRunning() {
        // True during a full run and while a single ping is outstanding.
        return instance != null && (instance.running || instance.single);
    }
    
    public void start() {
        if (!running) {
            running = true;
            // Each run needs a fresh task, since an AsyncTask can only be executed once.
            pingTest = newPingTest();
            currentIndex = 0;
            pingTest.execute(SystemTypes.getInstance().servers.getServer(currentIndex).hostName,
                    SystemTypes.getInstance().servers.getServer(currentIndex).name);
        }
    }

    public void stop() {
        if (running) {
            running = false;
            // The cancelled task still reports, but running is already false, so no next server is
            // posted.
            pingTest.cancel(true);
        }
    }
    
    /**
     * Self listener
     * Forwards the result to the registered listener and, while running, moves on to the next server.
     * A single ping is followed by an end marker (-1, -1, -1, true, "").
     * @param minimum the minimum round trip time for the ping test
     * @param maximum the maximum round trip time for the ping test
     * @param average the average round trip time for the ping test
     * @param done whether the ping test got any reply
     * @param server the name of the pinged server
     */
    @Override
    public void pingComplete(int minimum, int maximum, int average, boolean done, String server) {
        // Task reports reach this callback through the handler's thread. The index advances on every
        // completed ping, including single pings.
        currentIndex++;
        if (listener != null) {
            listener.pingComplete(minimum, maximum, average, done, server);
            // A single ping reports its own result and then the end marker straight away, since no
            // run follows it.
            if (single) {
                single = false;
                listener.pingComplete(-1, -1, -1, true, "");
            }
        }
        // Start the next server through the handler rather than from inside this callback
        if (running) {
            handler.post(nextServer);
        }
        // Cleared even with no listener, so isRunning turns false once a single ping finishes.
        single = false;
    }
    /**
     * Runnable that pings the next server, or reports the end of the run
     */
    private final Handler handler = new Handler();

    private PingTest newPingTest() {
        final PingTest[] task = new PingTest[1];
        task[0] = new PingTest(new PingResponse() {
            @Override
            public void pingComplete(final int minimum, final int maximum, final int average,
                    final boolean done, final String server) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (task[0] == pingTest) {
                            PingEngine.this.pingComplete(minimum, maximum, average, done, server);
                        }
                    }
                });
            }
        });
        return task[0];
    }

    private final Runnable nextServer = new Runnable() {
        @Override
        public void run() {
            if (currentIndex < SystemTypes.getInstance().servers.size()) {
                // Each task reports to the engine through its own listener.
                pingTest = newPingTest();
                pingTest.execute(SystemTypes.getInstance().servers.getServer(currentIndex).hostName,
                        SystemTypes.getInstance().servers.getServer(currentIndex).name);
            } else {
                // Past the last server the run ends and the listener gets the end marker.
                running = false;
                if (listener != null) {
                    listener.pingComplete(-1, -1, -1, true, "");
                }
            }
        }
    };

    public String getCurrent(){
        // Empty when idle or once the index has moved past the last server.
        if (running && currentIndex >= 0 && currentIndex < SystemTypes.getInstance().servers.size()) {
            return (SystemTypes.getInstance().servers.getServer(currentIndex).name);
        } else {
            return "";
        }
    }
    
    public void singlePing(String server, PingResponse listener){
        Server match = null;
        // Matches the exact server name, and the first match wins. An unknown name starts nothing
        // and leaves the listener unchanged.
        for(int i=0; i<SystemTypes.getInstance().servers.size(); i++){
            if(SystemTypes.getInstance().servers.getServer(i).name.equals(server)){
                match = SystemTypes.getInstance().servers.getServer(i);
                break;
            }
        }
        if(match != null){
            single = true;
            // Replaces any listener set before.
            this.listener = listener;
            pingTest = newPingTest();
            pingTest.execute(match.hostName,
                    match.name);
        }
    }
        
    public void clearListener(){
        listener = null;
    }
    
    public void setListener(PingResponse listener){
        this.listener = listener;
    }
}
