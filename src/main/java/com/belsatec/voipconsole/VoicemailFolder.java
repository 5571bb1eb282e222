/*
 * Holds one voicemail folder parsed from JSON, with its name taken from the "value" key and its
 * description from "description".
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailFolder extends ObjectBase 
{
  public String name;
  public String description;

  public VoicemailFolder(JSONObject jsonObj) 
  {
    try 
    {
      name = jsonObj.getString("value");
      description = jsonObj.getString("description");
    } 
    catch (JSONException e) 
    {
      e.printStackTrace();
    }
  }
}
