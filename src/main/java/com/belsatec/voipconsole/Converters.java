/*
 * Static helpers that turn units, dates and preference values into display or request values.
 * Dates are formatted and parsed with Locale.US, so month and day names stay English whatever the
 * device locale is.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class Converters
{
    static public int dpToPx(float dp)
    {
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    static public String convertDateToVoIPString(Date date) {
        return convertDateToString("yyyy-MM-dd", date);
    }

    static public String convertDateToString(Date date) {
        return convertDateToString("dd-MMM-yyyy", date);
    }

    static public String convertDateToString(String format, Date date) {
        SimpleDateFormat sdf= new SimpleDateFormat(format, Locale.US);
        return sdf.format(date);
    }

    static public Date getDateFromString(String date)
    {
        return getDateFromString("dd-MMM-yyyy", date);
    }

    /**
     * Returns null when the text does not parse, after printing the stack trace.
     */
    static public Date getDateFromString(String format, String date)
    {
        SimpleDateFormat sdf= new SimpleDateFormat(format, Locale.US);
        Date test = null;
        try {
            test = sdf.parse(date);
        } catch (ParseException pe) {
            pe.printStackTrace();
        }

        return test;
    }

    /**
     * Rebuilds the date at midnight local time on the same day by keeping only the year, month and
     * day.
     */
    static public Date stripTime(Date date)
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        GregorianCalendar nonUtcCal = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        return nonUtcCal.getTime();
    }

    /**
     * Builds a "type:value" routing string from the preferences stored under callType + "Type" and
     * under callType. A "sub" type is written as "account:", and a missing or none collection
     * gives "none:". Sub-accounts pass the stored value unchanged. Voicemail gives "vm:" with the
     * box's fullID, or "vm:0" when no box is found. Other collections map the stored value by key
     * or by reverse lookup.
     */
    static public String getRouting(SharedPreferences prefs, String callType)
    {
        RouteTypeCollection types = SystemTypes.getInstance().types;

        String newType = prefs.getString(callType + "Type", "");
        String newRouting = prefs.getString(callType, "");

        String typeString = types.reverseKey(newType) + ":";
        if(typeString.equalsIgnoreCase("sub:") == true) typeString = "account:";
        CollectionBase collection = types.getCollectionByName(newType);
        if(collection == null || collection.noneCollection == true) return "none:";
        if(collection.getClass() == SubAccountCollection.class) return typeString + newRouting;
        if(collection.getClass() == VoicemailCollection.class) {

            Voicemail voicemail = (Voicemail)SystemTypes.getInstance().voicemails.reverseObject(newRouting);
            if(voicemail == null) {
                return "vm:0";
            }
            else {
                return "vm:" + voicemail.fullID;
            }
        }
        if(collection.useKey == true) return typeString + collection.reverseKey(newRouting);
        return typeString + collection.reverse(newRouting);
    }

    /**
     * Joins the string set stored under name with the separator, mapping each value through
     * collection.reverseKey when a collection is given; the order follows the set's iteration.
     */
    static public String getAllOptions(SharedPreferences prefs, String name, String separator, CollectionBase collection)
    {
        Map<String, ?> all = prefs.getAll();
        HashSet set = (HashSet) all.get(name);

        Iterator<String> iterator = set.iterator();
        StringBuilder output = new StringBuilder();
        boolean first = true;
        while(iterator.hasNext() == true)
        {
            if(first == false) output.append(separator);
            else first = false;
            if(collection == null) {
                output.append(iterator.next());
            } else {
                output.append(collection.reverseKey(iterator.next()));
            }
        }

        return output.toString();
    }

    static public int parseNumberNone(String value) {
        if(value.equalsIgnoreCase("none") || value.equalsIgnoreCase("<none>")) return 0;
        try {
            int number = 0;
            int index = value.lastIndexOf("/");
            if(index < 0) {
                number = Integer.parseInt(value);
            } else {
                number = Integer.parseInt(value.substring(index + 1));
            }
            return number;
        } catch(NumberFormatException e) {
        }
        return 0;
    }

    static public boolean parseBoolean(String value) {
        // True for "1", for "true" in any case, or for anything starting with y or Y.
        return value.equals("1") || value.toLowerCase().startsWith("y") || value.equalsIgnoreCase("true");
    }

    static public int getBoolean(boolean value) {
        return value == true ? 1 : 0;
    }

    static public String getYesNo(boolean value) {
        return value == true ? "Yes" : "No";
    }

    static public String getyesno(boolean value) {
        return value == true ? "yes" : "no";
    }
}
