/*
 * Base node of a parsed search. On its own it never matches and only carries an error message when
 * parsing fails. AND and OR are the operator codes used by SearchElementComplex.
 */
package com.belsatec.voipconsole;

public class SearchElement
{
	public static int AND = 0, OR = 1;

	protected String error = "";
	protected boolean not = false;

	public SearchElement()
	{
	}

	public SearchElement (String errorText)
	{
		error = errorText;
	}

	public String getError()
	{
		return error;
	}

	public boolean isMatch (String text)
	{
		return false;
	}

	public void setNot (boolean b)
	{
		not = b;
	}

}
