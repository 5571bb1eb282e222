/*
 * Holds one vanity-number search result read from a JSON object: a PhoneNumber plus monthly,
 * per-minute and setup amounts for American and Canadian variants.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchVanity extends ObjectBase {
    public PhoneNumber did = new PhoneNumber("");
    public double monthlyAmerican = 0.0;
    public double monthlyCanadian = 0.0;
    public double minuteAmericanUSA = 0.0;
    public double minuteAmericanCanada = 0.0;
    public double minuteCanadian = 0.0;
    public double setupAmerican = 0.0;
    public double setupCanadian = 0.0;

    public SearchVanity(JSONObject obj) {
        // Keys are read in order. The first missing or mistyped key throws, the trace is printed,
        // and that field and every later one keep their 0.0 or empty defaults.
        try {
            did = new PhoneNumber(obj.getString("did"));
            monthlyAmerican = obj.getDouble("monthly_american");
            monthlyCanadian = obj.getDouble("monthly_canadian");
            minuteAmericanUSA = obj.getDouble("minute_america_usa");
            minuteAmericanCanada = obj.getDouble("minute_america_canada");
            minuteCanadian = obj.getDouble("minute_canadian");
            setupAmerican = obj.getDouble("setup_american");
            setupCanadian = obj.getDouble("setup_canadian");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
