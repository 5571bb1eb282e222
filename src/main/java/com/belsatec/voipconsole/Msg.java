/*
 * Builds log and display strings by replacing numbered placeholders %0, %1 and so on with argument
 * text, and writes them to the Android info log. During replacement, a literal %% and any percent
 * signs inside argument values are swapped for a ``` marker so they are not taken for
 * placeholders. At the end the marker turns back into a single %.
 */
package com.belsatec.voipconsole;

import android.util.Log;

public class Msg {
	public static final String TAG = "SJPVOIP";

	public static void print(String format, Object... args) {
		Log.i(TAG,format(format,args));
	}
	public static String format(String format, Object... args) {
		format=replaceAll(format,"%%","```");
		// A null varargs array, as from passing a single null, replaces only %0.
		if (args==null) {
			format=replaceAll(format,"%0","[null]");
		} else for (int i=0; i<args.length; i++) {
			String name="%"+i;
			if (args[i]==null) {
				format=replaceAll(format,name,"[null]");
			} else {
				String arg=args[i].toString();
				arg=arg.replace("%","```");
				if (args[i]==null) format=replaceAll(format,name,"");
				else format=replaceAll(format,name,arg);
			}
		}
		format=replaceAll(format,"```","%");
		return format;
	}
	public static String formatDollarsWithBlank(String format, Object... args) {
		// Returns an empty string when the first argument is a Double zero; args must hold at
		// least one non-null value.
		if (args[0].getClass()==Double.class && ((Double)args[0]).doubleValue()==0) return "";
		return formatDollars(format, args);
	}
	public static String formatDollars(String format, Object... args) {
		return formatPlaces(format, 2, args);
	}
	/**
	 * Works like format, but Double arguments are rounded and cut to the given number of decimal
	 * places, and null arguments become empty text.
	 */
	public static String formatPlaces(String format, int places, Object... args) {
		boolean round=true;
		if (places<0) {
			places=-places;
			round=false;
		}
		format=replaceAll(format,"%%","```");
		for (int i=0; i<args.length; i++) {
			String name="%"+i;
			if (args[i]==null) format=replaceAll(format,name,"");
			else if (args[i].getClass()==Double.class) {
				// Adds half of the last kept digit away from zero, then truncates. For example, with 2 places,
				// 1.235 + 0.005 = 1.24, giving "1.24". A negative places value only skips the zero
				// padding.
				double magic=5.0/Math.pow(10,places+1);
				Double amount=(Double)args[i]+((Double)args[i]<0?-magic:magic);
				String arg=null;
				// Values below 1 in magnitude are built from the fraction of |amount|+1, which
				// keeps Double.toString out of scientific notation. For example, 0.5 with 2 places
				// becomes 0.505, then 1.505, then "0.505", and is finally cut to "0.50".
				if (Math.abs(amount.doubleValue())<1) {
					arg="0"+Double.toString(Math.abs(amount.doubleValue())+1).substring(1);
				    if (amount<0) arg="-"+arg;
				} else arg=Double.toString(amount.doubleValue());
				int decimalPos=arg.indexOf(".");
				// The padding guarantees enough digits for the cut below.
				if (round) arg=arg+"000000000000000";
					else while (arg.endsWith("0") && arg.length()-decimalPos>places) arg = arg.substring(0,arg.length()-1);
				arg=arg.substring(0,decimalPos+places+1);
				format=replaceAll(format,name,arg);
			} else format=replaceAll(format,name,args[i].toString());
		}
		format=replaceAll(format,"```","%");
		return format;
	}
	/**
	 * Replaces repeatedly until bad no longer occurs, so a replacement that creates a new match is
	 * also replaced. Returns the input unchanged when good contains bad, which would otherwise
	 * loop forever.
	 */
	private static String replaceAll(String format, String bad, String good) {
		if (bad.equals(good) || good.contains(bad)) return format;
		while (format.contains(bad)) format=format.replace(bad, good);
		return format;
	}
}
