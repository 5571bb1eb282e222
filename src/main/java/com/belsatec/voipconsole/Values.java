/*
 * Keeps app-wide settings as mutable static fields that any code can read or change:
 * phonebook-priority modes, dialog result codes, date and time patterns, decimal counts and the
 * colors used to draw views. setTheme rewrites every color field at once from a single dark or
 * light flag, and getAppTheme picks the matching style resource from that same flag. Call setTheme
 * before building views that read these colors, because views only see the values present when
 * they read them.
 */
package com.belsatec.voipconsole;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Date;

public class Values {
    /**
     * Phonebook priority modes: which phonebook is searched first, or used alone;
     * phonebookPriority holds one of them.
     */
    public static final int ANDROIDFIRST = 0;
    public static final int VOIPFIRST = 1;
    public static final int ANDROIDONLY = 2;
    public static final int VOIPONLY = 3;

    /**
     * Dialog result codes; a handler tells the choices apart by comparing against these values.
     */
    public static final int CANCEL = 8888;
    public static final int OKAY = 6666;
    public static final int GETEMAILADDRESS = 6666;
    public static final int SAVECHANGES = 3333;
    public static final int DONTSAVE = 4444;
    public static final int OKWITHOUTSAVE = 5555;

    public static final String formatDate = "dd-MMM-yyyy";
    /**
     * In date pattern syntax the quoted ' at ' is printed literally, and H is the 0 to 23 hour
     * with no leading zero.
     */
    public static final String formatDateTime = "dd-MMM-yyyy' at 'H:mm:ss";
    public static final String formatDuration = "H:mm:ss";
    public static final String formatVoicemail = "yyyy-MM-dd H:mm:ss";
    public static final String formatVoIPDate = "yyyy-MM-dd";

    /**
     * Characters per SMS part.
     */
    public static int smsSize = 160;
    public static int phonebookPriority = ANDROIDFIRST;
    /**
     * These starting colors equal the dark-theme values that setTheme(true) assigns.
     */
    public static int textColor = Color.WHITE;
    public static int backgroundColor = Color.BLACK;
    public static int defaultTextColor;
    public static String ver = "1.0.1";
    public static String vrr = "1.0.1";

    public static boolean useResellerAPI = false;


    public static int dividerColor = Color.argb(0xFF,0,96,96);
    public static int dividerTextColor = Color.argb(0xFF,255,255,128);
    public static int logLineColor = Color.argb(0xFF,32,96,96);
    public static int textColorGreen = Color.GREEN;
    public static int textColorCyan = Color.CYAN;
    public static int textColorRed = Color.RED;
    public static int textColorGray = Color.LTGRAY;
    public static int textColorYellow = Color.YELLOW;
    public static int textColorConnection = Color.argb(0xFF,192,192,0);

    /**
     * Both stay 0, a fully transparent color, until setTheme first runs, because only setTheme
     * gives them visible values.
     */
    public static int groupColor = 0x0;
    public static int groupCountColor = 0x0;

    /**
     * Decimal places shown for amounts on the main screen, the balance and the log; the log shows
     * one more digit than the other two.
     */
    public static int decimalsMain = 2;
    public static int decimalsBalance = 2;
    public static int decimalsLog = 3;
    public static boolean blackTheme = false;

    public static Date signUpDate = null;

    /**
     * Stores the flag first so that getAppTheme picks the same style as the colors set here; it
     * then sets every color field, including the group colors.
     */
    public static void setTheme(boolean blackTheme) {
        Values.blackTheme = blackTheme;
        if (blackTheme) {
            textColor = Color.WHITE;
            backgroundColor = Color.BLACK;
            textColorCyan = Color.CYAN;
            textColorRed = Color.RED;
            textColorGreen = Color.GREEN;
            textColorGray = Color.LTGRAY;
            textColorYellow = Color.YELLOW;
            textColorConnection = Color.argb(0xFF, 192, 192, 0);

            dividerColor = Color.argb(0xFF, 0, 96, 96);
            dividerTextColor = Color.argb(0xFF, 255, 255, 128);
            logLineColor = Color.argb(0xFF, 32, 96, 96);

            groupColor = Color.argb(0xFF, 0xC0, 0xFF, 0xFF);
            groupCountColor = Color.argb(0xFF, 0xFF, 0x5C, 0x5C);

        } else {
            // "Light" theme
            textColor = Color.BLACK;
            backgroundColor = Color.WHITE;
            textColorCyan = Color.argb(0xFF, 0, 144, 144);
            textColorGreen = Color.argb(0xFF, 0, 192, 0);
            textColorRed = Color.argb(0xFF,208,0,0);
            textColorGray = Color.DKGRAY;
            textColorYellow = Color.argb(0xFF,192,192,0);
            textColorConnection = Color.argb(0xFF,160,160,0);

            dividerColor = Color.argb(0xFF, 184, 208, 240);
            dividerTextColor = Color.argb(0xFF, 0, 0, 128);
            logLineColor = Color.argb(0xFF, 200, 208, 240);

            groupColor = Color.argb(0xFF, 0x40, 0x80, 0x80);
            groupCountColor = Color.argb(0xFF, 0, 64, 0);
        }
    }

    /**
     * Returns a style resource id, so the activity theme and these colors stay matched only if
     * setTheme was called first.
     */
    public static int getAppTheme(){
        if(blackTheme) {
            return R.style.VoipTheme;
        } else {
            return R.style.VoipThemeLight;
        }
    }

    /**
     * A single list shared by all code; it starts empty.
     */
    public static ArrayList<String> contacts = new ArrayList<String>();
}
