/*
 * Parses a caller string such as "Name" <number> into a display name and a normalized number, then
 * optionally applies filter actions and resolves the name from Android contacts or the app's
 * phonebook. A static cache keyed by normalized number, shared by all instances, keeps each lookup
 * result so later instances reuse it instead of querying again. Getters expose formatted numbers
 * plus the colour, visibility and contact data gathered in initialize.
 */
package com.belsatec.voipconsole;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.Formatter;
import java.util.HashMap;

public class PhoneNumber
{
	private  String  number="",name="";
	private  boolean foundInContacts=false;
	private  String  photoUri="";
	private  long    resolver=0;
	private  String  lookupUri="";
	private  int     displayColor=-1;
	private  boolean hideOut=false;
	private  boolean hideIn=false;
	private  boolean outgoing=false;
	
	/**
	 * Maps a normalized number to name`photoUri`resolver`lookupUri; an empty value marks a number
	 * already looked up without a match.
	 */
	private static final HashMap<String,String> lookups=new HashMap<String,String>();
	
	
	public PhoneNumber(String data)
	{
		initialize(data,false,false,false,false);
	}
	
	public PhoneNumber(String data,boolean process)
	{
		initialize(data,process,true,false,false);
	}	
	
	public PhoneNumber(String data,boolean process,boolean includeFilters)
	{
		initialize(data,process,includeFilters,false,false);
	}
	
	public PhoneNumber(String data,boolean process,boolean includeFilters,boolean isOutgoing,boolean direct)
	{
		initialize(data,process,includeFilters,isOutgoing,direct);
	}
	
	public PhoneNumber(String name,String number)
	{
		this.name=name.trim();
		this.number=number;
	}	

	public void setName(String n)
	{
		this.name=n.trim();
	}
	
	public static void clearLookups()
	{
		lookups.clear();
	}
	
	private void initialize(String data,boolean process,boolean includeFilters,boolean isOutgoing,boolean direct)
	{
		int pos;
		
		try
		{
			outgoing=isOutgoing;
			
			// A quoted part wins as the name: for "Bob" <5551234567> the name becomes Bob.
			pos=data.indexOf("\"");
			
			if(pos>=0)
			{
				int end=data.indexOf("\"",pos+1);
				
				if(end>pos)
					name=data.substring(pos+1,end).trim();
			}

			pos=data.indexOf("<");

			if(pos>=0)
			{
				// Without a quoted name, the text before '<' minus the one character just before
				// it becomes the name, so Bob <5551234567> gives Bob.
				if(name.length()==0 && pos>0)
					name=data.substring(0,pos-1).trim();
								
				int end=data.indexOf(">",pos+1);
				
				if(end>pos)
					number=processNumber(data.substring(pos+1,end));
			
				if(name==number)
					name="";
			}
			
			// The literal Unavailable is moved into the number so it is shown in place of an empty
			// name.
			if(name.equals("Unavailable"))
			{
				number=name;
				name="";
			}
			else
			{	
				if(name.length()==0 && number.length()==0)
					number=processNumber(data);
			
				// Drops a name that is only the number itself, also when the number carries a 011
				// prefix that the name lacks.
				if(name.length()>0 && processNumber(name).equals(number))
					name="";
			
				if(number.startsWith("011") && name.length()>0 && processNumber(name).equals(number.substring(3)))
					name="";
			
				if(number.length()==0)
					number=data;
			}

			if(process)
			{
				try
				{
					if(number.equals("5550000000"))
						Msg.print("");
					
					Filter ft=SystemTypes.getInstance().filters.matchNumber(number);
					FilterAction act=null;			
					
					// Incoming, non-direct numbers that match no filter take the colour and hide
					// flags of the filter:0 routing.
					if(ft==null && !isOutgoing && !direct)
						act=SystemTypes.getInstance().actions.findRouting("filter:0");
					else
						act=null;
					
					if(act!=null)
					{
						this.displayColor=act.color;
						this.hideOut=act.hideOut;
						this.hideIn=act.hideIn;
					}
					
					// For a matched filter, routing is searched as filter:<id>, then the filter's
					// own routing, then filtergroup:<name>; the first hit supplies colour and hide
					// flags.
					if(act==null && ft!=null && includeFilters)
					{
						act=SystemTypes.getInstance().actions.findRouting(Msg.format("filter:%0",ft.id),isOutgoing);
						if(act==null)
						{
							act=SystemTypes.getInstance().actions.findRouting(ft.routing,isOutgoing);
							if(act==null)
								act=SystemTypes.getInstance().actions.findRouting("filtergroup:"+ft.name,isOutgoing);
						}
					
						if(act!=null)
						{
							this.displayColor=act.color;
							this.hideOut=act.hideOut;
							this.hideIn=act.hideIn;
						}
					}

					// applyName picks the name: 1 the filter name, 2 the action name, 3 the filter
					// member name when set; any of these skips the contact lookup and the cache.
					if(act!=null && ft!=null && act.applyName==1)
						name=ft.name;
					else
					if(act!=null && act.applyName==2)
						name=act.name;
					else
					if(act!=null && ft!=null && act.applyName==3)
					{
						if(ft.memberName.length()>0)
							name=ft.memberName;
					}
					else
					if(!lookups.containsKey(number))
					{
						// Marked before querying so a number that finds no match is not queried
						// again.
						lookups.put(number,"");
						
						// Priority 2 uses Android contacts only, 3 the app phonebook only, 0
						// Android with phonebook fallback; any other value asks the phonebook
						// first, and Android then only adds photo data to a name it found.
						if(Values.phonebookPriority==2)
							lookupInAndroid();
						else
						if(Values.phonebookPriority==3)
							lookupInVoIPms();
						else
						if(Values.phonebookPriority==0)
						{
							if(!lookupInAndroid())
								lookupInVoIPms();
						}
						else
						{
							lookupInVoIPms();
							lookupInAndroid();
						}
					}
					else
					{
						String cached=lookups.get(number);
						if(cached.length()>0)
						{
							String [] a=cached.split("`");
								
							this.name=a[0].trim();
							this.photoUri=a[1].trim();
							this.resolver=Long.parseLong(a[2]);
							this.lookupUri=a[3].trim();
							
							foundInContacts=true;
						}
					}
				}
				catch(Exception err)
				{
				}
			}
		}
		catch(NumberFormatException err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * Keeps digits, maps X and # to # and keeps *, skipping everything before the first '(' when
	 * one exists; a leading 1 on an 11-digit result is dropped. Both +1 (555) 123-4567 and
	 * 1-555-123-4567 give 5551234567.
	 */
	private String processNumber(String raw)
	{
		String trimmed=raw.trim();
		StringBuilder sb=new StringBuilder();
		boolean found=!trimmed.contains("(");
		
		for(int i=0;i<trimmed.length();i++)
		{
			char c=trimmed.charAt(i);
			
			if(found)
			{
				if(c>='0' && c<='9')
					sb.append(c);
				else
				if(c=='X' || c=='#')
					sb.append("#");
				else
				if(c=='*')
					sb.append("*");
			}
			else
			if(c=='(')
				found=true;
		}
		
		String digits=sb.toString();
		
		if(digits.startsWith("+"))
			digits=digits.substring(1);
			
		if(digits.length()==11 && digits.startsWith("1"))
			digits=digits.substring(1);
		
		return(digits);
	}
	
	private boolean lookupInAndroid()
	{
		String nameNew=getNameFromContacts();
		// Reads the field getNameFromContacts has just set, so these two calls must stay in this
		// order.
		photoUri=getPhotoUri();

		if(nameNew.length()>0)
		{
			// A name already cached by the phonebook lookup is kept; only the photo, resolver and
			// lookup key are added to it.
			if(lookups.containsKey(number) && lookups.get(number).length()>0)
			{
				String [] a=lookups.get(number).split("`");
				
				lookups.put(number,a[0]+"`"+photoUri+"`"+resolver+"`"+lookupUri);				
			}
			else
			{
				this.name=nameNew.trim();
				lookups.put(number,name+"`"+photoUri+"`"+resolver+"`"+lookupUri);
				
				foundInContacts=true;
			}
			
			return(true);
		}
		
		return(false);		
	}
	
	private boolean lookupInVoIPms()
	{
		try
		{
			Phonebook ph=SystemTypes.getInstance().phonebook.findByNumber(number);

			if(ph!=null)
			{
				this.name=ph.name;
				// The trailing space keeps a fourth field after split, which drops trailing empty
				// strings; the empty fields trim to empty.
				lookups.put(number,name+"``"+resolver+"` ");
						
				foundInContacts=true;
						
				return(true);
			}
		}
		catch(Exception err)
		{
		}
		
		return(false);
	}
	
	public static void clear()
	{
		lookups.clear();
	}
	
	
	public PhoneNumber(Bundle map,String ext)
	{
		this.name=map.getString(ext+"name").trim();
		this.number=map.getString(ext+"number");
	}

	/**
	 * Ten-digit numbers are dotted, so 5551234567 becomes 555.123.4567; other lengths come back
	 * unchanged.
	 */
	public String getNumber()
	{
		if(number.length()==10)
			return(number.substring(0,3)+"."+number.substring(3,6)+"."+number.substring(6));
		return(number);
	}
	
	/**
	 * Without a name, the number fills both the quoted display part and the address.
	 */
	public String getVoIPFormat()
	{
		if(name.length()==0)
			return(Msg.format("\"%0\" <%0>",number));
		
		return(Msg.format("\"%0\" <%1>",name,number));
	}

	public void save(Bundle map,String ext)
	{
		map.putString(ext+"name",name);
		map.putString(ext+"number",number);
	}
	
	/**
	 * Returns the first matching contact's display name, or empty; from the same row it also sets
	 * photoUri, resolver and lookupUri.
	 */
	private String getNameFromContacts()
	{
		Cursor cursor=null;
		Uri pUri;
		String res="";
		
		pUri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
		
		try
		{
			cursor=OS.appContext.getContentResolver().query(
					pUri, 
					new String[] { ContactsContract.Data._ID,ContactsContract.PhoneLookup.DISPLAY_NAME,ContactsContract.PhoneLookup.PHOTO_URI,ContactsContract.PhoneLookup.LOOKUP_KEY }, 
					null, 
					null, 
					null);

			if(cursor!=null && cursor.moveToNext())
			{
				res=cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).trim();

				photoUri="";
				int photoColumn=cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI);
				
				if(photoColumn>=0)
				{
					try
					{
						photoUri=cursor.getString(photoColumn);
						int idColumn=cursor.getColumnIndex(ContactsContract.PhoneLookup._ID);
						int lookupKeyColumn=cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY);

						resolver=cursor.getLong(idColumn);
						lookupUri=cursor.getString(lookupKeyColumn);
					} 
					catch(Exception ex)
					{
					}
				}
			}			
		}
        catch(Exception ex)
        {
        } 
		finally 
		{
            try
            {
                if(cursor!=null)
                    cursor.close();
            } 
			catch(Exception ex)
			{
            }
        }
		
		return(res);
	}
	
	/**
	 * Returns the contact's photo directory URI only when a photo data row exists for that contact
	 * id, otherwise null.
	 */
	public Uri getContactPhotoUri(String contactId)
	{
		try
		{
			Cursor cur = OS.appContext.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID + "=? AND " 
							+ ContactsContract.Data.MIMETYPE + "=?", 
							new String[] { contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null);
			
			if(cur!=null)
			{
				boolean hasPhoto=cur.moveToFirst();
				cur.close();
				if (!hasPhoto)
			        return null; // no photo
			}
			else 
				return null; // error in cursor process
	    }
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
	    }
		
		Uri person=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
		return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}
	
	/**
	 * Each s in the mask becomes a %s slot for the 3-3-4 parts, so mask (s) s-s on 5551234567
	 * gives (555) 123-4567; other numbers come back raw.
	 */
	public String getFormat(String mask)
	{
		if(getRaw().length()==10 && !getRaw().startsWith("*") && !getRaw().startsWith("#"))
		{
			Formatter fmt=new Formatter();
			String res=fmt.format(mask.replace("s","%s"),number.substring(0,3),number.substring(3,6),number.substring(6)).toString();
			fmt.close();
			
			return(res);
		}
		else
			return(getRaw());
	}
	
	/**
	 * True only when the first character parses as a digit; an empty number throws inside and
	 * yields false.
	 */
	public boolean isValid()
	{
		try
		{
			Integer.parseInt(number.substring(0,1));
			return(true);
		}
		catch(Exception err)
		{
		}
		
		return(false);
	}
	
	public static boolean hasNumbers(String s)
	{
		char [] a=s.toCharArray();
		
		for(int i=0;i<a.length;i++)
		{
			if(a[i]>='0' && a[i]<='9')
				return(true);
		}
		
		return(false);
	}
	
	public int getColor()
	{
		return(displayColor);
	}
	
	public String getName()
	{
		return(name);
	}			

	public String getPhotoUri()
	{
		return(photoUri);
	}
	
	public String getRaw()
	{
		return(number);
	}		
	
	public long getResolver()
	{
		return(resolver);
	}	
	
	public String getlookupUri()
	{
		return(lookupUri);
	}	
	
	boolean isInContacts()
	{
		return(foundInContacts);
	}
	
	public boolean isInbound()
	{
		return(!outgoing);
	}	

	public boolean isVisibleIn()
	{
		return(!hideIn);
	}    
	
	public boolean isVisibleOut()
	{
		return(!hideOut);
	}

	public void setNumber(String number) 
	{
		this.number = number;
	}

}
