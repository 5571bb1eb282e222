/*
 * Holds one conference member profile, with defaults for every setting. It can be built empty,
 * copied from another profile, or parsed from a server JSON object. It writes the same keys back
 * into a RequestTask under "setConferenceMember". Sorting follows the participants collection's
 * sortOrder, by name or by numeric PIN. When a recording routing is renumbered, the announcement
 * is updated to match.
 */
package com.belsatec.voipconsole;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant extends ObjectBase
{
	public String description = "";
	public String pin = "";
	public boolean announceJoinLeave = false;
	public boolean admin = false;
	public boolean startMuted = false;
	public boolean announceUserCount = false;
	public boolean announceOnlyUser = true;
	public String mohWhenEmpty = "guitar_alchemy";
	public boolean quiet = false;
	/**
	 * Matched against the integer of a "recording" routing in the routing methods below.
	 */
	public int announcement = 0;
	public boolean dropSilence = false;
	public int talkingThreshold = 160;
	public int silenceThreshold = 2500;
	public boolean talkDetection = true;
	public boolean jitterBuffer = true;
	
	/**
	 * Every constructor calls this right after super(), so the element name, short form and write
	 * command are set before any copying or parsing.
	 */
	private void init()
	{
		elementName = "Member Profile";
		shortForm = "part";
		writeString = "setConferenceMember";
	}
	
	public Participant()
	{
		super();
		init();
	}
	
	public Participant(Participant part)
	{
		super();
		init();
		copy(part);
	}
	
	/**
	 * The cast throws ClassCastException unless obj is a Participant. The base fields are copied
	 * first, then every profile field.
	 */
	protected void copy(ObjectBase obj) 
	{
		super.copy(obj);
		
		Participant part = (Participant)obj;
		
		description = part.description;
		pin = part.pin;
		announceJoinLeave = part.announceJoinLeave;
		admin = part.admin;
		startMuted = part.startMuted;
		announceUserCount = part.announceUserCount;
		announceOnlyUser = part.announceOnlyUser;
		mohWhenEmpty = part.mohWhenEmpty;
		quiet = part.quiet;
		announcement = part.announcement;
		dropSilence = part.dropSilence;
		talkingThreshold = part.talkingThreshold;
		silenceThreshold = part.silenceThreshold;
		talkDetection = part.talkDetection;
		jitterBuffer = part.jitterBuffer;
	}

 	/**
 	 * Fields are read in order. At the first missing or mistyped key, a JSONException stops the
 	 * reads: fields already read keep their parsed values, the rest keep their defaults, and the
 	 * exception is only printed.
 	 */
 	public Participant(JSONObject object)
	{
		super();
		init();
		
		try 
		{
			id = object.getInt("member");
			name = object.getString("name");
			// Turns the two characters backslash and quote back into a single quote.
			description = object.getString("description").replace("\\'", "'");
			pin = object.getString("pin");
			// Booleans arrive as strings and go through Converters.parseBoolean. Integers are read
			// with getInt.
			announceJoinLeave = Converters.parseBoolean(object.getString("announce_join_leave"));
			admin = Converters.parseBoolean(object.getString("admin"));
			startMuted = Converters.parseBoolean(object.getString("start_muted"));
			announceUserCount = Converters.parseBoolean(object.getString("announce_user_count"));
			announceOnlyUser = Converters.parseBoolean(object.getString("announce_only_user"));
			mohWhenEmpty = object.getString("moh_when_empty");
			quiet = Converters.parseBoolean(object.getString("quiet"));
			announcement = object.getInt("announcement");
			dropSilence = Converters.parseBoolean(object.getString("drop_silence"));
			talkingThreshold = object.getInt("talking_threshold");
			silenceThreshold = object.getInt("silence_threshold");
			talkDetection = Converters.parseBoolean(object.getString("talk_detection"));
			jitterBuffer = Converters.parseBoolean(object.getString("jitter_buffer"));
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A task passed in lets this save join a batch. With a null task, a new save task is made from
	 * va.requests. The queued save tasks run only when all is true.
	 */
	public void saveToServer(ViewActivity va, boolean confirmed, RequestTask task, boolean all)
	{
		if (task == null)
			task = va.requests.getSaveTask("setConferenceMember", confirmed, null);

		doTheSave(task);
		
		if (all)
			va.requests.executeSaveTasks();
	}
	
	/**
	 * Unlike the other overload, this one always runs the queued save tasks at once.
	 */
	public void saveToServer(MultipleRequests mr, boolean confirmed)
	{
		doTheSave(mr.getSaveTask("setConferenceMember", confirmed, null));
		mr.executeSaveTasks();
	}
	
	/**
	 * Parameter names match the keys the JSON constructor reads, with id sent as "member".
	 * Booleans are converted with Converters.getyesno.
	 */
	private void doTheSave(RequestTask task)
	{
		task.addParam("member", id);
		task.addParam("name", name);
		task.addParam("description", description);
		task.addParam("pin", pin);
		task.addParam("announce_join_leave", Converters.getyesno(announceJoinLeave));
		task.addParam("admin", Converters.getyesno(admin));
		task.addParam("start_muted", Converters.getyesno(startMuted));
		task.addParam("announce_user_count", Converters.getyesno(announceUserCount));
		task.addParam("announce_only_user", Converters.getyesno(announceOnlyUser));
		task.addParam("moh_when_empty", mohWhenEmpty);
		task.addParam("quiet", Converters.getyesno(quiet));
		task.addParam("announcement", announcement);
		task.addParam("drop_silence", Converters.getyesno(dropSilence));
		task.addParam("talking_threshold", talkingThreshold);
		task.addParam("silence_threshold", silenceThreshold);
		task.addParam("talk_detection", Converters.getyesno(talkDetection));
		task.addParam("jitter_buffer", Converters.getyesno(jitterBuffer));
	}

	public int compareTo(ObjectBase a) 
	{
		Participant b = (Participant)a;
		int sortOrder = SystemTypes.getInstance().participants.sortOrder;
		
		// -1: unsorted, 0: by name, 1: by pin
		if (sortOrder == -1 || sortOrder == 0)
			return (name.compareTo(b.name));
		
		// With sortOrder 1, PINs are compared as integers, so "9" sorts before "10", which plain
		// string order would reverse.
		if (sortOrder == 1)
		{
			try
			{
				Integer ai = Integer.valueOf(Integer.parseInt(pin));
				Integer bi = Integer.valueOf(Integer.parseInt(b.pin));
			
				return ai.compareTo(bi);
			}
			catch (Exception e)
			{
			}
		}
		
		return 0;
	}
	
	/**
	 * Returns true only when both routings are of type "recording" and the old value equals this
	 * profile's announcement. This is the same test that updateRouting uses before it changes
	 * anything.
	 */
	public boolean anyValidRoutingChanges(String oldRouting, String newRouting)
	{
		RoutingParts old = new RoutingParts(oldRouting);
		RoutingParts nw = new RoutingParts(newRouting);
		
		if (old.typeLower.equals("recording") && nw.typeLower.equals("recording") && announcement == old.intValue)
			return true;
		
		return false;
	}

	public void updateRouting(String oldRouting, String newRouting)
	{
		RoutingParts old = new RoutingParts(oldRouting);
		RoutingParts nw = new RoutingParts(newRouting);
		
		// Example: with announcement 5, an old recording routing valued 5 and a new recording
		// routing valued 7, announcement becomes 7. With announcement 4, nothing changes.
		if (old.typeLower.equals("recording") && nw.typeLower.equals("recording") && announcement == old.intValue)
			announcement = nw.intValue;
	}
}
