/*
 * Combines two search elements with AND or OR and can negate the result. toString prints the tree
 * fully parenthesised.
 */
package com.belsatec.voipconsole;

public class SearchElementComplex extends SearchElement
{
	private SearchElement term1 = null, term2 = null;
	private int type;

	public SearchElementComplex (SearchElement element1, SearchElement element2, int operator)
	{
		term1 = element1;
		term2 = element2;
		type = operator;
	}

	public boolean isMatch (String text)
	{
		boolean ret;

		// Any type other than AND is treated as OR.
		if (type == AND)
			ret = term1.isMatch (text)  &&  term2.isMatch (text);
		else
			ret = term1.isMatch (text)  ||  term2.isMatch (text);
		if (not)
			return !ret;
		else
			return ret;
	}

	public String toString()
	{
		String notText = not ?  "!" : "";
		String operatorText = type == OR ?  " | " : " & ";
		// Example: a negated OR of "a" and "b" prints as !(a | b).
		return notText + "(" + term1.toString() + operatorText + term2.toString() + ")";
	}
}
