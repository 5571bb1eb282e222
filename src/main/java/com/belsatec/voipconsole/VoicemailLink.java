/*
 * Records one voicemail message in a compact form that round-trips through a backtick-separated
 * string for storage in preferences. Links sort newest first and are identified by a mailbox,
 * folder and number key.
 */
package com.belsatec.voipconsole;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class VoicemailLink implements Comparable<VoicemailLink> {
  public String mailbox = "";
  public String folder = "";
  public int number = 0;
  public String caller = "";
  public Date date = null;
  public boolean listened = true;

  public VoicemailLink() 
  {
  }

  // Stored form: mailbox`folder`number`time`caller`listened
  public VoicemailLink(String forParsing)
  {
    // A short or malformed string is swallowed by the catch, so fields parsed before the failure
    // keep their values and the rest stay at their defaults. Example: "7`INBOX`3`5000`200`0" gives
    // number 3, date 5000 ms after the epoch, caller "200" and listened false.
    String[] values = forParsing.split("`");
    try
    {
      mailbox = values[0];
      folder = values[1];
      number = Integer.parseInt(values[2]);
      date = new Date(Long.parseLong(values[3]));
      caller = values[4];
      listened = values[5].equals("1");
    }
    catch(Exception ex)
    {

    }
  }

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    str.append(mailbox);
    str.append("`");
    str.append(folder);
    str.append("`");
    str.append(number);
    str.append("`");
    // The date is written as epoch milliseconds, matching Long.parseLong in the parsing
    // constructor.
    str.append(date.getTime());
    str.append("`");
    str.append(caller);
    str.append("`");
    if(listened)
    {
      str.append("1");
    }
    else
    {
      str.append("0");
    }
    return str.toString();
  }

  public void addVoicemail(VoicemailMessage message) {
    date = message.date;
    mailbox = message.mailbox;
    folder = message.folder;
    number = message.number;
    caller = message.callerID.getNumber();
    listened = message.listened;
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(message.date);
    if(cal.get(Calendar.MONTH) == 1)
    {
      if(cal.get(Calendar.DAY_OF_MONTH) == 2)
      {
        Msg.print("");
      }
    }
  }

  @Override
  public int compareTo(VoicemailLink another) 
  {
    // The arguments are swapped so that later dates sort first.
    return another.date.compareTo(date);
  }

  public String getKey() 
  {
    // Uses the same comma-joined form that findVM builds, so keys made here match lookups there.
    return mailbox + "," + folder + "," + number;
  }   
}
