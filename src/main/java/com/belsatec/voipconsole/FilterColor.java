/*
 * Holds a named color whose id is an opaque ARGB value parsed from hex.
 */
package com.belsatec.voipconsole;

public class FilterColor extends ObjectBase
    {
    public FilterColor(String name, String color)
        {
        this.name = name;
        this.id = (0xFF000000 | Integer.parseInt(color,16));
        }
    }
