/*
 * Callback that receives a request's JSON response along with its task and a string value.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public interface PostRequest {
    void executePostRequest(JSONObject response, RequestTask task, String value);
}
