/*
 * A single term that matches text containing it as a substring, ignoring case. A leading "!"
 * negates it.
 */
package com.belsatec.voipconsole;

public class SearchElementSimple extends SearchElement
{
	private String term = "";	// searches are done only in lower case

	public SearchElementSimple (String t)
	{
		term = t.toLowerCase().trim();
		// The "!" is checked on the original text, then dropped from the already lower-cased,
		// trimmed term.
		if (t.startsWith ("!"))
		{
			term = term.substring (1).trim();
			not = true;
		}
	}

	public boolean isMatch (String text)
	{
		boolean ret = text.toLowerCase().contains (term);
		if (not)
			return !ret;
		else
			return ret;
	}

	public String toString()
	{
		if (not)
			return "!" + term;
		else
			return term;
	}
}
