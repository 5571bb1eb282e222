/*
 * Holds the emergency-address record for one DID and moves it between the server, the device
 * preferences and an editor screen. A load runs requestFull, newTask, then request. The response
 * comes back through executePostRequest, which fills the fields, and then taskSucceeded or
 * taskFailed, which notify the registered listeners once and drop them. Saving builds its own
 * request from the current fields, and while the saving flag is set the reply goes to the editor
 * fragment instead of the listeners. Local storage keeps each field under a key prefixed by the
 * DID. The full-name key marks that a stored record exists, and when present that record takes
 * priority over server data.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class E911 extends ObjectBase {

    /**
     * The DID's long id as text; it is sent as the did parameter and prefixes every local storage
     * key, so each DID keeps its own stored values.
     */
    public String did = "";
    /**
     * Last status string from the server; it stays empty until a response is parsed, and isActive
     * treats empty as active.
     */
    public String status = "";
    public String fullName = "";
    public String streetNumber = "";
    public String streetName = "";
    public String addressType = "";
    public String addressNumber = "";
    public String city = "";
    public String state = "";
    public String zipCode = "";
    public String country = "us";   // Automatically set US
    public String language = "EN";  // Automatically set
    public String otherInfo = "";
    public String email = "";


// Private Members _____________________________________________________

    private RequestTask task = null;
    /**
     * True from the moment a load task is started until its success or failure callback, so
     * requestFull does not start a second load meanwhile.
     */
    private boolean waiting = false;
    /**
     * Listeners for the pending load; each callback snapshots and clears this list, so a listener
     * is called at most once per response.
     */
    private final ArrayList<CollectionListener> listeners = new ArrayList<CollectionListener>();
    /**
     * Core size equals the processor count; with an unbounded queue, further tasks wait in the
     * queue rather than adding threads toward the maximum of 15.
     */
    private final ThreadPoolExecutor exec =
            new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors(), 15, 1, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
    {
        // Lets idle core threads end after the one-second keep-alive, so the pool holds no threads
        // between requests.
        exec.allowCoreThreadTimeOut(true);
    }
    /**
     * Set by saveToServer and cleared by either callback; while it is set, responses go to the
     * editor fragment and not to the listeners.
     */
    public boolean saving = false;
    /**
     * When true, retrieveLocalStorage reports nothing stored, so a load takes the server values
     * even if a local record exists.
     */
    public boolean skipLocal = false;
    private String saveMethod = "";
    /**
     * Passed back to the fragment together with a successful save response.
     */
    private String saveMethodFriendly = "";
    /**
     * Left null by the DID-only constructor, yet the save path and its callbacks call into it.
     */
    private E911EditorFragment fragment = null;


// Constructors : : : : : : : : : : : : : : : : : : : : : : : : : : : : : : :

    public E911(DID item) {
        // Built without an editor, this instance uses the e911Cancel service for its load request.
        did = String.valueOf(item.longID);
        fragment = null;
        requestString = "e911Cancel";
    }


    /**
     * Constructor used by view element
     */
    public E911(DID item, E911EditorFragment fragment) {
        // This editor instance loads with e911Info and reports save results to the given fragment.
        did = String.valueOf(item.longID);
        this.fragment = fragment;
        requestString = "e911Info";
    }


// Process ______________________________________________________________

    /**
     * Parse the server response into the E911 fields, unless local storage already supplied them
     */
    private void processJson(JSONObject json) {
        JSONArray item;
        try {
            // Status is stored before the local check, so isActive reflects the server even when
            // local data wins.
            status = json.getString("status");
            // The call both tests and loads: a stored record fills the fields as a side effect and
            // the server values are skipped. A disabled status also leaves the fields alone.
            if (!retrieveLocalStorage() &&
                    !status.equals("e911_disable")) {// Local storage has data, no action required
                // Full data provided by the server was received
                item = json.getJSONArray("info");
                // Only the first entry of the info array is used.
                json = item.getJSONObject(0);

                did = json.getString("did");
                fullName = json.getString("full_name");
                streetNumber = json.getString("street_number");
                streetName = json.getString("street_name");
                addressType = json.getString("address_type");
                addressNumber = json.getString("address_number");
                city = json.getString("city");
                state = json.getString("state");
                zipCode = json.getString("zip_code");
                country = json.getString("country");
                language = json.getString("language");
                otherInfo = json.getString("other_info");
                email = json.getString("email");
            }
        } catch (JSONException e) {
            // A missing key stops parsing at that field, leaving earlier fields updated and later
            // ones unchanged.
            e.printStackTrace();
        }
    }


// Local Storage _______________________________________________________________

    public boolean retrieveLocalStorage() {
        if (skipLocal)
            return false;

        boolean result = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        // The full-name key marks a stored record; the other keys fall back to their defaults (US,
        // EN or empty) when absent.
        if (pref.contains(did + "_E911_FullName")) {
            try {
                fullName = pref.getString(did + "_E911_FullName", "");
                streetNumber = pref.getString(did + "_E911_StreetNumber", "");
                streetName = pref.getString(did + "_E911_StreetName", "");
                addressType = pref.getString(did + "_E911_AddressType", "");
                addressNumber = pref.getString(did + "_E911_AddressNumber", "");
                country = pref.getString(did + "_E911_Country", "US");
                city = pref.getString(did + "_E911_City", "");
                state = pref.getString(did + "_E911_State", "");
                zipCode = pref.getString(did + "_E911_ZipCode", "");
                language = pref.getString(did + "_E911_Language", "EN");
                otherInfo = pref.getString(did + "_E911_OtherInfo", "");
                email = pref.getString(did + "_E911_Email", "");
            } catch (Exception ignore) {
            }
            // Reports true once the marker key exists, even if a read above threw and left later
            // fields as they were.
            result = true;
        }
        return result;
    }



// Listeners ___________________________________________________________

    public void addListener(CollectionListener listener) {
        if (listener != null) {
            for (int i = 0; i < listeners.size(); i++) {
                // Identity comparison, so the same object is never added twice, while distinct
                // objects that are equal can both be added.
                if (listeners.get(i) == listener)
                    return;
            }
            listeners.add(listener);
        }
    }


// Request / Response _______________________________________________________

    public RequestTask requestFull(CollectionListener listener) {
        return requestFull(listener, false);
    }

    public RequestTask requestFull(CollectionListener listener, boolean noLocalStorage) {
        // The flag stays on the instance and also affects later calls to requestFull() without
        // arguments.
        skipLocal = noLocalStorage;
        // Drops any earlier listeners, so only this caller is told about this load.
        listeners.clear();
        addListener(listener);
        return requestFull();
    }

    public RequestTask requestFull() {
        // While a load is pending nothing new starts and the pending task is returned, so callers
        // share one response.
        if (!waiting) {
            newTask();
            request();
        }
        return task;
    }

    private void request() {
        if (!waiting) {
            waiting = true;
            task.executeOnExecutor(exec);
        } else Msg.print("Waiting!!!!! for response");
    }


    private void newTask() {
        if (task != null) {
            // Cancels an older task and clears waiting so that request can start the new one.
            task.cancel();
            task = null;
            waiting = false;
        }

        // With an empty request string, task stays null.
        if (requestString.length() > 0) {
            task = new RequestTask(this, requestString);
            task.addParam("did", did);
            // Registers this object for executePostRequest, which fills the fields from the
            // response.
            task.setPostRequest(this);
        }
    }

    @Override
    public void executePostRequest(JSONObject json, RequestTask requestTask, String serviceID) {
        processJson(json);
    }


    // Response
    @Override
    public void taskSucceeded(JSONObject json, RequestTask requestTask, String returnedType, ObjectBase base) {
        if (!saving) {
            try {
                String status = "";
                // A null response leaves status empty, which falls into the failure branch below
                // and is reported with an empty message.
                if (json != null) {
                    status = json.getString("status");
                }

                // Only success and e911_disable count as good; for example, a status of "error" is
                // passed to requestFailed as the message.
                if (!status.equals("success") && !status.equals("e911_disable")) {
                    waiting = false;
                    // Listeners are copied and cleared before notifying, so one that registers
                    // again during its callback is kept for the next request instead of being
                    // called now.
                    ArrayList<CollectionListener> list = new ArrayList<CollectionListener>(listeners);
                    listeners.clear();
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).requestFailed(null, status,
                                requestString);
                    }
                    return;
                }
            } catch (JSONException e) {
                // If status cannot be read, execution continues and success is reported to the
                // listeners.
                e.printStackTrace();
            }
            // Notify the listeners to process
            ArrayList<CollectionListener> list = new ArrayList<CollectionListener>(listeners);
            listeners.clear();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).requestSucceeded(null);
            }
        } else {
            // Save replies carry the friendly name so the fragment can tell which operation
            // finished.
            fragment.e911Succeeded(json, saveMethodFriendly);
        }
        waiting = false;
        saving = false;
    }

    @Override
    public void taskFailed(RequestTask requestTask, String errorMsg, boolean timeout) {
        // Cleared first, so a listener reacting to the failure can start a new load at once.
        waiting = false;
        if (!saving) {
            // Notify the listeners to process
            ArrayList<CollectionListener> list = new ArrayList<CollectionListener>(listeners);
            listeners.clear();
            for (int i = 0; i < list.size(); i++) {
                list.get(i).requestFailed(null, errorMsg,
                        requestString);
            }
        } else {
            fragment.e911Failure(errorMsg);
        }
        saving = false;
    }


// Saving to server _______________________________________________________

    /**
     * Save data to be accessible by the service server
     */
    public void saveToServer(String serviceRequest, String friendlyName) {
        saveToServer(serviceRequest, friendlyName, this);
    }

    public void saveToServer(String serviceRequest, String friendlyName, ResponseReceiver receiver) {
        saveMethod = serviceRequest;
        saveMethodFriendly = friendlyName;
        // Needs the fragment; the busy spinner shows until the reply arrives.
        fragment.busy.showSpinner(true);
        saving = true;
        // A separate local task, not the field, so saving neither cancels nor waits on a pending
        // load. The receiver defaults to this object, whose callbacks then see saving set.
        RequestTask task = new RequestTask(receiver, serviceRequest, this);
        task.addParam("did", did);
        task.addParam("full_name", fullName);
        task.addParam("street_number", streetNumber);
        task.addParam("street_name", streetName);
        task.addParam("address_type", addressType);
        task.addParam("address_number", addressNumber);
        task.addParam("city", city);
        task.addParam("state", state);
        task.addParam("country", country);
        task.addParam("zip_code", zipCode);
        // Compared ignoring case: for "CA" or "ca", language and other_info are sent as stored.
        // For any other country, such as "US", language is forced to EN and other_info is not
        // sent.
        if (country.equalsIgnoreCase("ca")) {
            task.addParam("language", language);
            task.addParam("other_info", otherInfo);
        } else {
            task.addParam("language", "EN");
        }
        task.addParam("email", email);
        task.execute();
    }


    /**
     * Call this method to save current values to LOCAL storage
     */
    public void saveToLocalStorage() {
        // Writes every field under the DID-prefixed keys, including the full-name marker, so
        // hasLocalStorage and retrieveLocalStorage find the record afterward.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);

        SharedPreferences.Editor edit;
        try {
            edit = pref.edit();
            edit.putString(did + "_E911_FullName", fullName);
            edit.putString(did + "_E911_StreetNumber", streetNumber);
            edit.putString(did + "_E911_StreetName", streetName);
            edit.putString(did + "_E911_AddressType", addressType);
            edit.putString(did + "_E911_AddressNumber", addressNumber);
            edit.putString(did + "_E911_Country", country);
            edit.putString(did + "_E911_City", city);
            edit.putString(did + "_E911_State", state);
            edit.putString(did + "_E911_ZipCode", zipCode);
            edit.putString(did + "_E911_Language", language);
            edit.putString(did + "_E911_OtherInfo", otherInfo);
            edit.putString(did + "_E911_Email", email);
            // commit writes synchronously, so the record is readable as soon as this returns; any
            // exception is swallowed and nothing is reported.
            edit.commit();
        } catch (Exception ignore) {
        }
    }


    /**
     * Call this method to remove the E911 from LOCAL storage
     */
    public void removeFromLocalStorage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        // Nothing is removed unless the marker key exists, so leftover keys without it stay.
        if (pref.contains(did + "_E911_FullName")) {
            SharedPreferences.Editor edit;
            try {
                edit = pref.edit();
                edit.remove(did + "_E911_FullName");
                edit.remove(did + "_E911_StreetNumber");
                edit.remove(did + "_E911_StreetName");
                edit.remove(did + "_E911_AddressType");
                edit.remove(did + "_E911_AddressNumber");
                edit.remove(did + "_E911_Country");
                edit.remove(did + "_E911_City");
                edit.remove(did + "_E911_State");
                edit.remove(did + "_E911_ZipCode");
                edit.remove(did + "_E911_Language");
                edit.remove(did + "_E911_OtherInfo");
                edit.remove(did + "_E911_Email");
                edit.commit();
            } catch (Exception ignore) {
            }
        }
    }


// Helper _______________________________________________________________

    public boolean isActive() {
        // Any status other than e911_disable, ignoring case, counts as active, including the empty
        // string before a response.
        return !status.equalsIgnoreCase("e911_disable");
    }

    public boolean hasLocalStorage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
        return (pref.contains(did + "_E911_FullName"));
    }

    /**
     * Resets the address fields to the same defaults that local reads use; did and status are
     * kept.
     */
    public void clear() {
        fullName = "";
        streetNumber = "";
        streetName = "";
        addressType = "";
        addressNumber = "";
        city = "";
        state = "";
        zipCode = "";
        country = "US";
        language = "EN";
        otherInfo = "";
        email = "";
    }
}
