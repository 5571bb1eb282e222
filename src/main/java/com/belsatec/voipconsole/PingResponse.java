package com.belsatec.voipconsole;

/**
 * Interface to get servers ping response times
 */

public interface PingResponse {
     /**
      * A call with -1 times and an empty server name marks the end of a run.
      */
     public void pingComplete(int minimum, int maximum, int average, boolean done, String server);
}
