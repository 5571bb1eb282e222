/*
 * Splits a text into SMS-sized pieces. Each cut falls at the size limit, less room for a page
 * marker, and moves back to the last space when word boundaries are requested. Every piece passes
 * through addMsg, which appends the chosen marker. Callers then read the pieces by index.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;

public class SMSPageBreaker
{
	private int paging;
	private final ArrayList<String> msgs = new ArrayList<String>();
	public final int NONE = 0;
	public final int ELLIPSIS = 1;
	public final int WORDS_END = 2;
	public final int WORDS_BEGIN = 3;
	
	public SMSPageBreaker(String message, int paging, boolean wordBoundary)
	{
		this.paging = paging;
		int pgnum = 1;
		// Each pass cuts one piece from the front of the message, and the loop ends once the
		// trimmed remainder fits.
		for (int i=1; i<9999; i++)
		{
			if (message.trim().length() > Values.smsSize)
			{
				int pos = Values.smsSize;
				switch(paging)
				{
				case ELLIPSIS: pos -= 3; break;
				case WORDS_END:
				// Six reserved characters fit a marker like " [2/5]", so with a size of 160 a
				// piece holds at most 154 characters.
				case WORDS_BEGIN: pos -= 6; break;
				}
				String trimmed = message = message.trim();
				// One extra character is taken so that a space just past the cut counts as a word
				// boundary.
				String part = trimmed.substring(0, pos+1);
				if (wordBoundary && (!part.endsWith(" ")))
				{
					int spc = part.substring(0, pos+1).lastIndexOf(' ');
					if (spc > 0)
						pos = spc;
				}
				addMsg(part.substring(0, pos), pgnum++);
				message = message.substring(pos).trim();
			}
			else
			{
				// A single piece, or the last piece under ELLIPSIS, gets no marker.
				if ((pgnum == 1) || (paging == ELLIPSIS))
					addMsg(message, 0);
				else
					addMsg(message, pgnum);
				break;
			}
		}
		// Replace the "`" placeholder with the total page count
		if ((paging == WORDS_END) || (paging == WORDS_BEGIN))
		{
			for (int i=0; i<msgs.size(); i++)
				msgs.set(i, msgs.get(i).replace("`", Integer.toString(pgnum)));
		}
	}
	
	private void addMsg(String message, int pgnum)
	{
		// A page number of 0 stands for an unmarked piece.
		if (pgnum < 1)
			msgs.add(message);
		else
		{
			switch (paging)
			{
			case ELLIPSIS: msgs.add(message + "..."); break;
			case WORDS_END: msgs.add(Msg.format("%0 [%1/`]", message.trim(), pgnum)); break;
			case WORDS_BEGIN: msgs.add(Msg.format("[%1/`] %0", message.trim(), pgnum)); break;
			default: msgs.add(message); break;
			}
		}
	}

	public int size()
	{
		return msgs.size();
	}
	
	public String getMsg(int i)
	{
		return msgs.get(i);
	}
}
