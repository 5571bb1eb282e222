/*
 * Keeps the list of voicemail links stored under one preference key. load reads a string set into
 * a newest-first list plus a map keyed by getKey, and save writes them back. The list and map must
 * stay in step, so adds and removals touch both. nextIndex is a cursor that dateMatch keeps
 * between calls, so searches must run in newest-first order and reset() rewinds it.
 */
package com.belsatec.voipconsole;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class VoicemailLinkCollection
{
  String storageKey = "";
  ArrayList<VoicemailLink> members = new ArrayList<VoicemailLink>();
  HashMap<String, VoicemailLink> byVM = new HashMap<String, VoicemailLink>();
  int nextIndex = 0;

  public VoicemailLinkCollection(String id) 
  {
    storageKey = id;
    load();
  }

  public void load()
  {
    clear();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
    // A missing key yields null, which leaves the collection empty.
    Set<String> prefVal = prefs.getStringSet(storageKey, null);
    if(prefVal != null)
    {
      for(String forEach : prefVal)
      {
        VoicemailLink link = new VoicemailLink(forEach);
        members.add(link);
        byVM.put(link.getKey(), link);
      }
    }
    // A string set has no order, so sorting after loading restores newest first.
    sort();
  }

  public void sort()
  {
    Collections.sort(members);
  }

  public void clear()
  {
    members.clear();
    byVM.clear();
  }

  public void save()
  {
    sort();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OS.appContext);
    Set<String> prefVal = new HashSet<String>();
    for(int forEach = 0; forEach < members.size(); forEach++)
    {
      VoicemailLink link = members.get(forEach);
      prefVal.add(link.toString());
    }
    // apply writes in the background, and identical link strings collapse into one set entry.
    prefs.edit().putStringSet(storageKey, prefVal).apply();
  }

  public void addVM(VoicemailMessage message) 
  {
    VoicemailLink link = findVM(message);
    if(link == null)
    {
      link = new VoicemailLink();
      // A new link is appended unsorted, and order is restored by the next sort, save or load.
      members.add(link);
    }
    link.addVoicemail(message);
    // The put comes after addVoicemail so the key reflects the copied mailbox, folder and number.
    byVM.put(link.getKey(), link);
  }

  public VoicemailLink findVM(VoicemailMessage message)
  {
    return findVM(message.mailbox, message.folder, message.number);
  }

  public VoicemailLink findVM(String mailbox, String folder, int number) 
  {
    return byVM.get(mailbox + "," + folder + "," + number);
  }

  public int findByDate(Date date, String caller, int duration)
  {
    GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime(date);
    // Shifts the given time by duration minus 2 seconds before matching; a 32-second duration
    // moves it 30 seconds later.
    calendar.add(Calendar.SECOND, duration - 2);
    if(calendar.get(Calendar.MONTH) == Calendar.JANUARY)
    {
      if(calendar.get(Calendar.DAY_OF_MONTH) == 19)
      {
        Msg.print("");
      } 
    }
    return dateMatch(calendar.getTime(), caller);
  }

  // Walks the newest-first list from nextIndex, matching a link within two minutes from the same caller
  public int dateMatch(Date date, String caller)
  {
    while(nextIndex < members.size())
    {
      // The difference is in seconds, truncated toward zero, and positive when the link is older.
      // A same-caller link 30 s older gives 30, matches, and moves the cursor past it; a link 200
      // s newer gives -200 and is passed over.
      long diff = (date.getTime() - members.get(nextIndex).date.getTime()) / 1000;
      if(diff  < 120 && diff > -120)
      {
        if(members.get(nextIndex).caller.equals(caller))
        {
          return nextIndex++;
        }
      }
      // The list is newest first, so every later link is older too. Older links still inside the
      // window are searched ahead; either way the search returns without advancing, so the next
      // call starts again at this link. Callers must search in newest-first order and call
      // reset() to rewind.
      if(diff > 0)
      {
        for(int ahead = nextIndex + 1; ahead < members.size(); ahead++)
        {
          if((date.getTime() - members.get(ahead).date.getTime()) / 1000 >= 120) break;
          if(members.get(ahead).caller.equals(caller)) return ahead;
        }
        return -1;
      }
      nextIndex++;
    }
    return -1;
  }

  public void removeMailbox(String mailbox) 
  {
    // Walking backwards keeps the unvisited indices valid as items are removed.
    for(int forEach = members.size() - 1; forEach >= 0; forEach--)
    {
      VoicemailLink link = getLink(forEach);
      if(link.mailbox.equals(mailbox))
      {
        members.remove(forEach);
        byVM.remove(link.getKey());
      }
    }
  }

  public void markAsListened(String mailbox, String folder, int num) 
  {
    VoicemailLink link = findVM(mailbox, folder, num);
    if(link != null)
    {
      // This changes only memory; it persists with the next save.
      link.listened = true;
    }
  }

  public VoicemailLink getLink(int i) 
  {
    if(i < 0 || i >= members.size())
    {
      return null;
    }
    return members.get(i);
  }

  public void reset()
  {
    nextIndex = 0;
  }


}
