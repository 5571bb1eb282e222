package com.belsatec.voipconsole;

public class Response extends ElementBase implements Comparable <Response> {

    public String type = "d";
    public String digits = "";
    public String routing = "sys:hangup";

    public Response () { }

    public Response (boolean newElement) {
        super (newElement);
    }

    public Response (String line) {
        // "1=sys:hangup" gives digits "1" and routing "sys:hangup"; a line without "=" makes
        // parts[1] throw, and text after a second "=" is dropped.
        String parts [] = line.split ("=");
        digits = parts [0];
        routing = parts [1];
        type = "d";
        if (digits.equalsIgnoreCase ("T")) {
            type = "t";
            }
        else if (digits.equalsIgnoreCase ("I")) {
            type = "i";
        }
    }

    public Response (Response copyFrom) {
        copy (copyFrom);
    }

    public void copy (Response copyFrom) {
        super.copy (copyFrom);
        type = copyFrom.type;
        digits = copyFrom.digits;
        routing = copyFrom.routing;
    }

    @Override
    public int compareTo (Response secondResponse) {
        // The comparison is lexicographic, so "10" sorts before "2".
        return this.digits.compareTo(secondResponse.digits);
    }

    public String getServerCode () {
        String digits = this.digits;

        // type takes priority over digits: a "t" entry is written as "t=routing" whatever digits
        // holds.
        if (type.equalsIgnoreCase("t")) {
            digits = "t";
        }
        else if (type.equalsIgnoreCase("i")) {
            digits = "i";
        }

        return digits + "=" + routing;
    }

}
