package com.belsatec.voipconsole;

import java.util.Comparator;

/* Ignore Case Sorter
 * 
 * The default sorter uses ASCII so "Zoom" sorts before "apple". This is not usually
 * what the user likes. In most cases, capitalization is irrelevant although in some
 * it might have meaning. When we want to ignore the capitalization for sorting purposes,
 * we need to override the TreeMap sorter such as this one and use compareToIgnoreCase().
 */
public class IgnoreCaseSorter implements Comparator<String> {
	
    /**
     * Strings that differ only in case compare as equal, so a TreeMap using this sorter keeps only
     * one of "Sales" and "sales". A null argument throws.
     */
    @Override
    public int compare(String s1, String s2) {
    	
		// The default sort is ASCII which is NOT like people use every day. 
		// We need to sort in a case-insensitive manner:
		return s1.compareToIgnoreCase(s2);
    }
}
