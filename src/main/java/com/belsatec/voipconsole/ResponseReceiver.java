/*
 * RequestTask calls one of these on the UI thread: taskSucceeded with the parsed reply (possibly
 * null), the chosen key and the reference object, or taskFailed with error text and a timeout
 * flag.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public interface ResponseReceiver {
    void taskSucceeded (JSONObject returnedObject, RequestTask task, String returnedType, ObjectBase refObj);
    void taskFailed (RequestTask task, String returnedText, boolean timeout);
}
