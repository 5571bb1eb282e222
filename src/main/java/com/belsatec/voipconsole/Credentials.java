/*
 * Holds a name, password and username as app-wide static strings, empty until assigned.
 */
package com.belsatec.voipconsole;

public class Credentials
{
    static public String name = "";
    static public String password = "";
    static public String username = "";
}
