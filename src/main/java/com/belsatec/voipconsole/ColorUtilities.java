package com.belsatec.voipconsole;

/**
 * The color utilities class.
 */
public class ColorUtilities {

    /**
     * Convert a color to the 'dim' equivalent.
     *
     * @param color The input color.
     * @return The dimmed equivalent.
     */
    public static int dim(int color){
        // Assumes eight hex digits (alpha of 0x10 or more), so substring(2) drops exactly the
        // alpha byte and 0x80 replaces it; e.g. 0xFF336699 becomes "80336699".
        String hexColor = "80" + Integer.toHexString(color).substring(2);
        // Parsed as long because values from 0x80000000 up overflow Integer.parseInt; the int cast
        // gives the negative ARGB int.
        return (int) Long.parseLong(hexColor, 16);
    }

    /**
     * Convert a color to the 'dim' equivalent.
     *
     * @param color The input color.
     * @return The dimmed equivalent.
     */
    public static String dim(String color){
        String hexColor = "80" + Integer.toHexString(Integer.parseInt(color)).substring(2);
        return String.valueOf((int) Long.parseLong(hexColor, 16));
    }

    /**
     * Get the 'dim gray' color.
     *
     * @return The dim gray color.
     */
    public static int dimGrayInt(){
        // Parsed as long because A0FFFFFF exceeds the int range; the cast wraps it to a negative
        // ARGB int with alpha A0.
        return (int) Long.parseLong("A0FFFFFF", 16);
    }

    /**
     * Get the 'dim gray' color.
     *
     * @return The dim gray color.
     */
    public static String dimGray(){
        return String.valueOf(dimGrayInt());
    }

}
