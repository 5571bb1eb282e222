package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor for ordering DIDs. The fragment stores every choice in the default shared preferences,
 * and on exit one request is sent based on the order type and country.
 */
public class DIDOrderActivity extends EditorActivity {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A restarting activity skips setup, so no title, type or fragment is created.
    if (restart) return;


    // set the title of the activity
    setTitle("Order a DID");


    // set the type of this editor
    typeName = "DID Order";


    // create the editor fragment
    createFragment(new DIDOrderFragment());
  }






  /**
   *  This method submits the order that matches the selected
   *  order type and country
   */
  @Override
  protected boolean onCustomExit() {
    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // The "Error" default matches none of the prefixes below, so a missing order type falls
    // through to standard ordering.
    String orderType = prefs.getString("listOrderType", "Error");
    String listOrderCountry = prefs.getString("listOrderCountry", "");
    boolean ordered = prefs.getBoolean("DIDOrdered", false);


    // Order types are matched by prefix and checked before the country. A type that matches none
    // of them is treated as standard ordering.
    if (orderType.startsWith("Vanity")) {
      // order a vanity did
      orderDIDVanity();
    } else if (orderType.startsWith("Virtual")) {
      // order a virtual did
      orderDIDVirtual();
    } else if (orderType.startsWith("National")) {
      // order an international did on a national level
      orderDIDInternationalNational();
    } else if (orderType.startsWith("Toll Free")) {
      // Only countries starting with "USA" or "CANADA" use the domestic toll free request. Any
      // other value, including an empty one, goes to the international request.
      if (listOrderCountry.startsWith("USA") || listOrderCountry.startsWith("CANADA")) {
        // order a toll free did
        orderTollFree();
      } else {
        // order an international toll free did
        orderDIDInternationalTollFree();
      }
    } else {
      // standard ordering
      if (listOrderCountry.startsWith("USA") || listOrderCountry.startsWith("CANADA")) {
        // When DIDOrdered is set, a quantity is ordered by rate center instead of a specific
        // number. The USA and Canada requests differ only in the state or province parameter.
        if (ordered) {
          if (listOrderCountry.startsWith("USA"))
            backOrderDIDUSA();
          else backOrderDIDCAN();
        } else {
          // order a did
          orderDID();
        }
      } else {
        // order an international geographic did
        orderDIDInternationalGeographic();
      }
    }


    // Returns true as soon as the request starts. The outcome is reported later in taskSucceeded.
    return true;
  }






  /**
   *  This method submits a request to order a single DID
   *  in the USA or Canada
   */
  private void orderDID() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    // The spinner is shown on both the fragment and the main activity. taskSucceeded hides both.
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected did
    PhoneNumber pn = new PhoneNumber(prefs.getString("listOrderNumber", ""));


    // prepare a request task
    RequestTask task = new RequestTask(this, "orderDID");


    // The number is sent in its raw form from PhoneNumber, not as displayed.
    task.addParam("did", pn.getRaw());
    // The displayed plan name is reverse-mapped through ratePlans to get the billing type value.
    task.addParam("billing_type", SystemTypes.getInstance().ratePlans.reverse(prefs.getString("listOrderPlan", "")));


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }







  /**
   *  This method submits a request to purchase a group of DIDs
   *  in the USA
   */
  private void backOrderDIDUSA() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // create a request task
    RequestTask task = new RequestTask(this, "backOrderDIDUSA");


    task.addParam("billing_type", SystemTypes.getInstance().ratePlans.reverse(prefs.getString("listOrderPlan", "")));


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the quantity parameter
    task.addParam("quantity", parseQuantity(prefs.getString("textOrderQuantity", "0")));


    // add the state parameter
    task.addParam("state", prefs.getString("provStateID", ""));


    // add the ratecenter parameter
    String city = prefs.getString("listOrderCity", "");
    // Removes a parenthesised suffix and the character before it. For example, "Springfield (XYZ)"
    // has "(" at index 12, and substring(0, 11) gives "Springfield". A "(" at index 0 or no "("
    // (-1) leaves the name unchanged.
    int parenIndex = city.indexOf("(");
    if (parenIndex > 0)
      city = city.substring(0, parenIndex - 1).trim();
    // The rate center is the stripped city name, not an ID.
    task.addParam("ratecenter", city);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   *  This method submits a request to purchase a group of DIDs
   *  in Canada
   */
  private void backOrderDIDCAN() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // create a request task
    RequestTask task = new RequestTask(this, "backOrderDIDCAN");


    task.addParam("billing_type", SystemTypes.getInstance().ratePlans.reverse(prefs.getString("listOrderPlan", "")));


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the quantity parameter
    task.addParam("quantity", parseQuantity(prefs.getString("textOrderQuantity", "0")));


    // add the province parameter
    task.addParam("province", prefs.getString("provStateID", ""));


    // add the ratecenter parameter
    String city = prefs.getString("listOrderCity", "");
    // Same stripping rule as the USA back order. For example, "Springfield (XYZ)" becomes
    // "Springfield".
    int parenIndex = city.indexOf("(");
    if (parenIndex > 0)
      city = city.substring(0, parenIndex - 1).trim();
    task.addParam("ratecenter", city);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   *  This method submits a request to order an international
   *  geographic did
   */
  private void orderDIDInternationalGeographic() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected quantity
    int quantity = parseQuantity(prefs.getString("textOrderQuantity", "0"));


    // get the selected city
    String city = prefs.getString("listOrderCity", "");


    // look up the selected city in the intlCities table
    InternationalCity selectedCity = SystemTypes.getInstance().intlCities.getByName(city);


    // create a request task
    RequestTask task = new RequestTask(this, "orderDIDInternationalGeographic");


    // add the location id to the task
    if (selectedCity != null)
      task.addParam("location_id", selectedCity.id);


    // add the quantity to the task
    task.addParam("quantity", quantity);


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }







  /**
   *  This method submits a request to order a toll free number
   *  for the USA or Canada
   */
  private void orderTollFree() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected toll free
    PhoneNumber pn = new PhoneNumber(prefs.getString("listOrderNumber", ""));


    // prepare a request task
    RequestTask task = new RequestTask(this, "orderTollFree");


    // add the did to the task
    task.addParam("did", pn.getRaw());


    // add the basics
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }







  /**
   *  This method submits a request to order an international
   *  toll free did
   */
  private void orderDIDInternationalTollFree() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected quantity
    int quantity = parseQuantity(prefs.getString("textOrderQuantity", "0"));


    // get the selected city
    String city = prefs.getString("listOrderCity", "");


    // strip the name down to just the area code
    String area_code;
    // The area code is the first space-separated token, so "020 London" gives "020". A name with
    // no space is used whole.
    String[] array = city.split(" ");
    if (array.length > 1)
      area_code = array[0].trim();
    else
      area_code = city;


    // look up the selected city in the intlCities table
    InternationalCity selectedCity = SystemTypes.getInstance().intlCities.getByAreaCode(area_code);


    // create a request task
    RequestTask task = new RequestTask(this, "orderDIDInternationalTollFree");


    // add the location id to the task
    if (selectedCity != null)
      task.addParam("location_id", selectedCity.id);


    // add the quantity to the task
    task.addParam("quantity", quantity);


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   *  This method submits a request to order an international
   *  national did (area code only, no geography listed)
   */
  private void orderDIDInternationalNational() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected quantity
    int quantity = parseQuantity(prefs.getString("textOrderQuantity", "0"));


    // get the selected city
    String city = prefs.getString("listOrderCity", "");


    // strip the name down to just the area code
    String area_code;
    // Same area code rule as the international toll free order. For example, "020 London" gives
    // "020".
    String[] array = city.split(" ");
    if (array.length > 1)
      area_code = array[0].trim();
    else
      area_code = city;


    // look up the selected city in the intlCities table
    InternationalCity selectedCity = SystemTypes.getInstance().intlCities.getByAreaCode(area_code);


    // create a request task
    RequestTask task = new RequestTask(this, "orderDIDInternationalNational");


    // add the location id to the task
    if (selectedCity != null)
      task.addParam("location_id", selectedCity.id);


    // add the quantity to the task
    task.addParam("quantity", quantity);


    // add the basic parameters
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   *  This method submits a request to order a vanity
   *  number.
   */
  private void orderDIDVanity() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the selected vanity
    PhoneNumber pn = new PhoneNumber(prefs.getString("listOrderNumber", ""));


    // prepare a request task
    RequestTask task = new RequestTask(this, "orderVanity");


    // add the did to the task
    task.addParam("did", pn.getRaw());


    // add the carrier
    task.addParam("carrier", SystemTypes.getInstance().carriers.reverseKey(prefs.getString("listOrderCarrier", "")));


    // add the basics
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   *  This method submits a request to order a virtual
   *  did.
   */
  private void orderDIDVirtual() {
    // show a waiting spinner
    fragment.busy.showSpinner(true);
    MainActivity.getInstance().busy.showSpinner(true);


    // declare a raw objectbase
    ObjectBase dbo = new ObjectBase();


    // fetch cached preference values
    SharedPreferences prefs =
      PreferenceManager.getDefaultSharedPreferences(this);


    // get the virtual code
    String code = prefs.getString("textOrderVirtualCode", "");


    // prepare a request task
    RequestTask task = new RequestTask(this, "orderDIDVirtual");


    // add the digits to the task
    task.addParam("digits", code);


    // add the basics
    addBasicParameters(dbo, prefs, task);


    // add the optional parameters
    addOptionalParameters(dbo, prefs, task);


    // execute the request
    task.execute();
  }






  /**
   * Parameters shared by every order type. dialtime is always 30, and cnam is sent as 1 or 0 from
   * the lookup preference, which defaults to "no".
   */
  private void addBasicParameters(ObjectBase dbo, SharedPreferences prefs, RequestTask task) {
    task.addParam("routing", Converters.getRouting(prefs, "listOrderRouting"));


    task.addParam("pop", SystemTypes.getInstance().servers.reverse(prefs.getString("listOrderPop", "")));


    task.addParam("dialtime", 30);


    boolean lookup = Converters.parseBoolean(prefs.getString("listOrderLookup", "no"));
    if (lookup)
      task.addParam("cnam", 1);
    else
      task.addParam("cnam", 0);
  }






  /**
   * Each failover parameter is sent only when its routing string differs from "none:". Otherwise
   * the key is left out of the request entirely.
   */
  private void addOptionalParameters(ObjectBase dbo, SharedPreferences prefs, RequestTask task) {
    // busy routing
    String routing = Converters.getRouting(prefs, "listOrderBusy");
    if (!routing.equals("none:"))
      task.addParam("failover_busy", routing);


    // no answer routing
    routing = Converters.getRouting(prefs, "listOrderNoAnswer");
    if (!routing.equals("none:"))
      task.addParam("failover_noanswer", routing);


    // unreachable routing
    routing = Converters.getRouting(prefs, "listOrderUnreachable");
    if (!routing.equals("none:"))
      task.addParam("failover_unreachable", routing);
  }






  /**
   * Handles the reply for every order type. The spinners are hidden first, so they clear even if
   * the reply is null or unparseable.
   */
  @Override
  public void taskSucceeded(JSONObject data, RequestTask task, String returnedType, ObjectBase dbo) {
    // hide the waiting spinner
    fragment.busy.showSpinner(false);
    MainActivity.getInstance().busy.showSpinner(false);


    // check for error
    if (data == null) {
      // A null reply shows the raw returned text instead of a status.
      displayErrorMessage(task.getReturnedString(), "Create DID", true);
      return;
    }


    String status = "";
    try {
      // If there is no "status" key, the JSONException is only printed and the user sees no
      // message.
      status = data.getString("status");


      if (status.equals("success")) {
        // display a message
        SharedPreferences prefs =
          PreferenceManager.getDefaultSharedPreferences(this);


        // DIDOrdered decides the success message here, just as it chose the back order path when
        // the request was sent.
        if (prefs.getBoolean("DIDOrdered", false)) {


          int quantity = parseQuantity(prefs.getString("textOrderQuantity", "0"));
          // Only a quantity of exactly 1 gets the singular message. Other values, including the
          // parsed default 0, use the plural format.
          if (quantity == 1) {
            displaySuccessMessage("ORDERED a new DID");
          } else {
            String message = Msg.format("ORDERED %0 DIDs", quantity);
            displaySuccessMessage(message);
          }
        } else
          displaySuccessMessage("created a new DID");
      } else {
        // Server status codes are shown with underscores turned into spaces. For example,
        // "invalid_did" becomes "invalid did".
        status = status.replace("_", " ");
        displayErrorMessage(status, "Create DID", false);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }






  /**
   * Parses the stored quantity text, giving 0 when it is empty or not a number.
   */
  private static int parseQuantity(String text) {
    try {
      return Integer.parseInt(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }






  /**
   * Prefixes the given phrase, for example "ORDERED a new DID", to form the full success sentence.
   */
  private void displaySuccessMessage(String phrase) {
    String message = "You have successfully " + phrase;
    Alerts.ok(message, "Success", MainActivity.getInstance());
  }
}
