/*
 * Parses a search expression with &, |, ! and parentheses into a tree of SearchElement nodes. Each
 * innermost group is parsed first, stored in pieces, and replaced in the text by its index in
 * backticks. This repeats until no groups remain, and then the flat remainder is parsed. The
 * pieces list is cleared at the start and end of each call.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

public class SearchEngine
{
	ArrayList<SearchElement> pieces = new ArrayList<SearchElement>();

	public SearchElement generateSearch (String search)
	{
		SearchElement ret;
		int x;
		boolean notFlag;

		search = search.trim();

		pieces.clear();

		int depth = 0;
		// Only the counts of "(" and ")" are compared, not their order.
		for (x = -1, x = search.indexOf  ("(", x + 1);  x >= 0;  x = search.indexOf ("(", x + 1))
			depth++;
		for (x = -1, x = search.indexOf  (")", x + 1);  x >= 0;  x = search.indexOf (")", x + 1))
			depth--;
		if (depth != 0)
			return new SearchElement ("Mismatched Number of Parentheses");

		// replace each innermost parenthesized group with a `index` reference into pieces
		while (search.contains ("(")  &&  search.contains (")"))
		{
			notFlag = false;
			int begin = search.indexOf ("(");
			int end = search.indexOf (")", begin + 1);
			int begin2 = search.indexOf ("(", begin + 1);
			// Advances begin to the last "(" that comes before the first ")", so the chosen group
			// holds no nested parentheses.
			while (begin >= 0  &&  end >= 0  &&  begin2 >= 0  &&  begin2 < end)
			{
				begin = search.indexOf ("(", begin + 1);
				end = search.indexOf (")", begin + 1);
				begin2 = search.indexOf ("(", begin + 1);
			}

			if (begin < 0  ||  end < 0)
				break;

			// Spaces between a "!" and its "(" are removed and begin and end shifted to match.
			// Example: "a & !(b | c)" gives piece 0 = !(b | c) and rewrites the text to "a & `0`".
			if (begin > 0)
			{
				int x2 = begin - 1;
				while (x2 >= 0  &&  search.charAt (x2) == ' ')
					x2--;
				if (x2 >= 0  &&  search.charAt (x2) == '!')
				{
					notFlag = true;
				}
				search = search.substring (0, x2 + 1) + search.substring (begin);
				int shift = begin - x2 - 1;
				begin -= shift;
				end -= shift;
			}

			ret = getSearchElement (search.substring (begin + 1, end), pieces);
			if (notFlag)
				ret.setNot (notFlag);
			pieces.add (ret);
			// When negated, one more character is dropped so the "!" goes away along with the
			// group.
			search = Msg.format ("%0`%1`%2", search.substring (0, begin - (notFlag  ?  1 : 0)), pieces.size() - 1, search.substring (end + 1));
		}

		ret = getSearchElement (search, pieces);
		pieces.clear();
		return ret;
	}

	/**
	 * Splits at the first & or | from left to right, with no precedence. "a | b & c" becomes ((a |
	 * b) & c), and each operator joins the next term to everything before it.
	 */
	private SearchElement getSearchElement (String text, ArrayList<SearchElement> pieces)
	{
		SearchElement ret = null;
		SearchElement element;
		int operator = 0;		// 0 = AND, 1 = OR; joins the next term to the result so far

		for (;;)
		{

			String sub1, sub2;
			int x;

			int x1 = text.indexOf ("&");
			int x2 = text.indexOf ("|");
			x = x1;
			int nextOperator = SearchElement.AND;
			if (x < 0  ||  (x2 >= 0  &&  x2 < x1))
			{
				x = x2;
				nextOperator = SearchElement.OR;
			}
			if (x >= 0)
			{
				sub1 = text.substring (0, x).trim();
				sub2 = text.substring (x + 1).trim();
			} else
			{
				sub1 = text.trim();
				sub2 = "";
			}

			// A backtick token points back to a group already parsed into pieces.
			if (sub1.startsWith ("`")  &&  sub1.endsWith ("`"))
			{
				element = pieces.get (Integer.parseInt (sub1.replace ("`", "")));
				if (ret == null)
					ret = element;
				else
					ret = new SearchElementComplex (ret, element, operator);
			} else
			{
				element = new SearchElementSimple (sub1);
				if (ret == null)
				{
					ret = element;
				} else
					ret = new SearchElementComplex (ret, element, operator);
			}
			if (x < 0)
				break;
			operator = nextOperator;
			text = sub2;
		}

		return ret;
	}
}
