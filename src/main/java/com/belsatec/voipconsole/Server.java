package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object to hold and process a server or NOC
 */
public class Server extends ObjectBase {

    public String shortName = "";
    public String hostName  = "";
    public String ip        = "";
    public String country   = "";

    /**
     * Create this object from a JSON object.
     * @param json the JSON data from the server
     */
    public Server(JSONObject json){
        // A missing key stops parsing there. Fields read before it keep their values and later
        // ones stay "".
        try {
            // A missing server_pop gives id 0.
            id = getInt(json, "server_pop", 0);
            name = json.getString("server_name");
            shortName = json.getString("server_shortname");
            hostName= json.getString("server_hostname");
            ip = json.getString("server_ip");
            country = json.getString("server_country");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
