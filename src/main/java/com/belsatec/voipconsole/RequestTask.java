/*
 * Builds one API request, runs it on a worker thread as an AsyncTask, and reports the parsed JSON
 * reply to a ResponseReceiver. Each parameter is recorded three ways at once: in a multipart body
 * for POST, in a JSONObject, and in a query string for GET; the constructors seed all three with
 * user name, password and method. doInBackground sends the request, parses the reply and picks the
 * key holding the wanted array or object as returnedType, optionally handing the result to a
 * PostRequest while still on the worker thread. onPostExecute then calls taskSucceeded or
 * taskFailed on the UI thread, unless cancel() was called while the task was running.
 */
package com.belsatec.voipconsole;

import android.os.AsyncTask;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClientBuilder;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.belsatec.voipconsole.HttpStuff.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTask extends AsyncTask <Void, String, String> {

    private ResponseReceiver receiver = null;
    private final String returnedString = "";
    private PostRequest postRequest = null;
    private JSONObject returnedObject = null;
    /**
     * Set by cancel() and checked after the HTTP call and before each callback, so a cancelled
     * task reports nothing to the receiver.
     */
    private boolean cancelled = false;
    private boolean running = false;
    private boolean failure = false;
    private boolean timeout = false;
    private ObjectBase base = null;
    /**
     * Key of the reply chosen in doInBackground and passed to both PostRequest and taskSucceeded.
     */
    private String returnedType = "";
    /**
     * An empty value means the first key holding an array or object is accepted; otherwise only
     * the key equal to this value is.
     */
    private String targetArray = "";

    /**
     * Defaults to true; setting it false sends the query-string form as a GET.
     */
    public boolean usePost = true;
    public Object entity = null;
    public MultipleRequests multiTask = null;
    public String function = "";
    /**
     * When false, doInBackground hands the raw reply text to the PostRequest right after parsing
     * and skips the key search; when true, the search runs first and returnedType is passed
     * instead.
     */
    public boolean processFirst = true;

    private final StringBuilder requestString = new StringBuilder ();
    private final MultipartEntityBuilder params = MultipartEntityBuilder.create();
    private final JSONObject jsonParams = new JSONObject();

    public RequestTask (ResponseReceiver receiver, String function) {
        initialize (receiver, function);
    }

    public RequestTask (ResponseReceiver receiver, String function, ObjectBase base) {
        initialize (receiver, function);
        this.base = base;
    }

    /**
     * Same seeding as initialize, but the credentials come from the given Account rather than
     * Credentials; base stays null.
     */
    public RequestTask (ResponseReceiver receiver, String function, Account account) {
        this.receiver = receiver;
        this.function = function;
        params.addTextBody ("api_username", account.email);
        params.addTextBody ("api_password", account.password);
        params.addTextBody ("method", function);

        try {
            jsonParams.put ("api_username", account.email);
            jsonParams.put ("api_password", account.password);
            jsonParams.put("method", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestString.append ("api_username=" + account.email);
        requestString.append ("&api_password=" + account.password);
        requestString.append ("&method=" + function);
    }

    /**
     * Every parameter goes into params, jsonParams and requestString in the same call, so
     * whichever transport is used carries the same fields.
     */
    private void initialize (ResponseReceiver receiver, String function) {
        this.receiver = receiver;
        this.function = function;
        params.addTextBody ("api_username", Credentials.username);
        params.addTextBody ("api_password", Credentials.password);
        params.addTextBody ("method", function);

        try {
            jsonParams.put ("api_username", Credentials.username);
            jsonParams.put ("api_password", Credentials.password);
            jsonParams.put("method", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestString.append ("api_username=" + Credentials.username);
        requestString.append ("&api_password=" + Credentials.password);
        requestString.append ("&method=" + function);
    }

    public void addParam (String name, String value) {
        params.addTextBody(name, value);

        try {
            jsonParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only this overload URL-encodes the query-string value, so "a b&c" becomes "a+b%26c"; the
        // multipart and JSON copies keep the raw text.
        requestString.append ("&" + name + "=" + URLEncoder.encode(value));
    }

    public void addParamNoEncode (String name, String value) {
        params.addTextBody (name, value);

        try {
            jsonParams.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The value enters the query string unchanged, so the caller must pass text that is
        // already valid there.
        requestString.append ("&" + name + "=" + value);
    }

    public void addParam (String name, int value) {
        params.addTextBody(name, Integer.toString(value));

        try {
            // Numbers are stored as strings in the JSON copy, as in every other overload.
            jsonParams.put(name, Integer.toString(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestString.append (Msg.format("&%0=%1", name, value));
    }

    public void addParam (String name, long value) {
        params.addTextBody(name, Long.toString(value));

        try {
            jsonParams.put(name, Long.toString(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestString.append (Msg.format("&%0=%1", name, value));
    }

    public void addParam (String name, double value) {
        params.addTextBody(name, Double.toString(value));

        try {
            jsonParams.put(name, Double.toString(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestString.append (Msg.format("&%0=%1", name, value));
    }

    public void addParam (String name, byte [] value, Recording recording) {
        // Binary data goes only into the multipart body, which only a POST sends, so POST is
        // forced.
        params.addBinaryBody(name, value);
        usePost = true;
    }

    @Override
    protected String doInBackground (Void... voids) {
        HttpResponse response;
        String result = "";
        // Set before the network call so that cancel() can take effect while the request is in
        // flight.
        running = true;
        HttpEntity entity;

        // A new client is built for each task and closed in the finally block.
        CloseableHttpClient client = HttpClientBuilder.create ().build ();
        try {
            if (!usePost) {
                // The endpoint can be overridden with the api.url system property; GET appends the
                // accumulated query string to it.
                HttpGet get = new HttpGet (System.getProperty ("api.url", "https://voip.ms/api/v1/rest.php") + "?" + requestString);
                get.setHeader ("User-Agent", "Jordan-Code");
                response = client.execute (get);
            }
            else {
                HttpPost post = new HttpPost (System.getProperty ("api.url", "https://voip.ms/api/v1/rest.php"));
                List<NameValuePair> attributes = new ArrayList<NameValuePair> ();
                Iterator iterator = jsonParams.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next().toString();
                    attributes.add(new BasicNameValuePair(key, jsonParams.get(key).toString()));
                }

                // The POST body is the multipart entity built from params, including any binary
                // parts.
                post.setEntity (params.build ());
                post.setHeader ("User-Agent", "Jordan-Code");
                response = client.execute (post);
            }

            // If cancelled during the request, the body is not read and result stays empty; the
            // JSON parse below then fails and returnedObject stays null.
            if (!cancelled) {
                if (response.getStatusLine ().getStatusCode () == 200) {
                    ByteArrayOutputStream ostream = new ByteArrayOutputStream ();
                    entity = response.getEntity ();
                    entity.writeTo (ostream);
                    ostream.close ();
                    result = ostream.toString ();
                }
                else {
                    // For a non-200 status the body is closed unread, and the status line becomes
                    // the text later passed to taskFailed.
                    entity = response.getEntity ();
                    entity.getContent ().close ();
                    result = response.getStatusLine ().toString ();
                    failure = true;
                }
            }
            else {
                result = "";
            }

            try {
                // Every NUL character followed by a comma is removed before parsing. A parse
                // failure is swallowed: returnedObject stays null and, unless failure was set,
                // taskSucceeded receives null.
                JSONObject json = new JSONObject (result.replaceAll("\0,","") );
                returnedObject = json;
                // This path returns early, so the PostRequest call after the try block is skipped
                // and PostRequest runs once.
                if (!processFirst) {
                    if (!cancelled) {
                        if (postRequest != null) postRequest.executePostRequest (json, this, result);
                    }
                    return result;
                }

                // returnedType ends as the first accepted key, or as the last key visited if none
                // qualifies. With a reply holding "status" (a string) and "ring_group" (an array)
                // and no target set, "status" is skipped and the loop stops at "ring_group".
                Iterator iterator = json.keys();
                while (iterator.hasNext())
                {
                    returnedType = iterator.next().toString();
                    try {
                        // compareTo equal to 0 means an exact match with targetArray.
                        if (targetArray.length() == 0 ||
                            targetArray.compareTo(returnedType) == 0) {
                            if (returnedObject.optJSONArray(returnedType) != null) {
                                break;
                            }
                            if (returnedObject.optJSONObject(returnedType) != null) {
                                break;
                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }   //loop through types, arrays, etc.
            } catch (JSONException e) {
            }
        } catch (IOException e) {
            Msg.print("Error in RequestTask = %0", e.getMessage());
            // An IOException whose message contains "resolve" in any case is reported as a timeout
            // through taskFailed's timeout flag.
            if (e.getMessage () != null && e.getMessage ().toLowerCase ().contains ("resolve")) {
                timeout = true;
            }
            failure = true;
        } catch (Exception e) {
            Msg.print("Error in RequestTask (5) = %0", e.getMessage());
            failure = true;
        } finally {
            try {
                client.close ();
            } catch (IOException e) {
            }
        }

        // Runs on the worker thread before onPostExecute, and may receive a null returnedObject
        // after a failure.
        if (!cancelled) {
            if (postRequest != null) postRequest.executePostRequest (returnedObject, this, returnedType);
        }
        return result;
    }

    @Override
    protected void onPostExecute (String text) {
        super.onPostExecute (text);

        // Cleared on the UI thread; from here on cancel() returns false.
        running = false;

        if (!cancelled) {
            if (failure) {
                // text is the status line for a non-200 reply, or the empty string when an
                // exception ended the request.
                receiver.taskFailed(this, text, timeout);
            }
            else {
                receiver.taskSucceeded (returnedObject, this, returnedType, base);
            }
        }
    }

    public String getRequestString () {
        return requestString.toString();
    }

    /**
     * Separate from AsyncTask.cancel(boolean): the worker thread is not stopped, only the
     * callbacks are suppressed. It returns false before doInBackground starts or after
     * onPostExecute.
     */
    public boolean cancel () {
        if (running) {
            cancelled = true;
            return true;
        }
        return false;
    }

    public ObjectBase getRefObject () {
        return base;
    }

    public String getReturnedString () {
        return "";
    }

    public void setPostRequest (PostRequest postRequest) {
        this.postRequest = postRequest;
    }

    public void setTargetArray (String target) {
        targetArray = target;
    }

}
