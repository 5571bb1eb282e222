/*
 * Models one IVR as a set of keypress responses plus recording, timeout, language and
 * voicemail-setup settings, built from a server JSON object and written back as a setIVR request.
 * Responses are kept twice: originalResponses is the baseline from the last load or save, and
 * responses holds the working copies that the editor and routing updates change. resetValues
 * copies the baseline into the working list, and building the choices string for a save copies the
 * working list back into the baseline.
 */
package com.belsatec.voipconsole;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class IVR extends ObjectBase
{
	public int recording = 0;
	public int timeout = 2;
	public String language = "en";
	public int voicemailSetup = 2;
	
	/**
	 * Baseline that cancelling restores; it is sorted on load and replaced from the working list
	 * whenever a save builds its choices string.
	 */
	public ArrayList<Response> originalResponses = new ArrayList<Response>();
	public ArrayList<Response> responses = new ArrayList<Response>();
		
	/**
	 * A JSONException stops parsing at the failing key. The fields after it keep their defaults,
	 * and if the exception comes before choices, no responses are built.
	 */
	public IVR(JSONObject properties)
	{
		super();
		init();
		
		try
		{
			id = getInt(properties, "ivr", 0);
			name = properties.getString("name");
			recording = getInt(properties, "recording", 0);
			timeout = getInt(properties, "timeout", 0);
			language = properties.getString("language");
			voicemailSetup = getInt(properties, "voicemailsetup", 0);
			buildResponses(properties.getString("choices"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Used when adding an IVR. It takes the language of the first loaded IVR and the id of the
	 * first recording. If neither collection has members, the defaults of "en" and 0 stay.
	 */
	public IVR()
	{
		super();
		init();
		
		if (SystemTypes.getInstance().ivrs.size()>0)
			language = SystemTypes.getInstance().ivrs.getIVR(0).language;
		
		if (SystemTypes.getInstance().recordings.size()>0)
			recording = SystemTypes.getInstance().recordings.getRecording(0).id;
	}
	
	private void init()
	{
		elementName = "IVR";
		shortForm = "ivr";
		writeString = "setIVR";
	}
	
	/**
	 * Only semicolon-separated items that contain an "=" are parsed, so "1=a;x;t=b" yields two
	 * responses. The sorted baseline is then copied into the working list.
	 */
	private void buildResponses(String choicesString)
	{		
		String[] choicePieces = choicesString.split(";");
		
		for (int i = 0; i < choicePieces.length; i++)
		{
			String[] itemPieces = choicePieces[i].split("=");
			
			if (itemPieces.length>=2)
				originalResponses.add(new Response(choicePieces[i]));
		}
		
		Collections.sort(originalResponses);
		
		resetValues();
	}

	@Override
	public void saveToServer(ViewActivity activity, boolean spinner, RequestTask newTask, boolean finish)
	{
		// A task passed in lets this save join a batch. The ivr id is sent only when it is above
		// 0, so a new IVR (id 0) is created by the server.
		if (newTask == null)
			newTask = activity.requests.getSaveTask("setIVR", spinner, null);
		
		if (id>0)
			newTask.addParam("ivr", id);
		
		newTask.addParam("name", name);
		newTask.addParam("recording", recording);
		newTask.addParam("timeout", timeout);
		newTask.addParam("language", language);
		newTask.addParam("voicemailsetup", voicemailSetup);
		// This also resets the baseline to the current working list, before the server has
		// answered.
		newTask.addParam("choices", buildChoices());
		
		// Only a finishing call runs the queued save tasks.
		if (finish)
			activity.requests.executeSaveTasks();
	}
	
	/**
	 * Joins each working response's server code with ";". Two responses give "a;b", and an empty
	 * list gives an empty string.
	 */
	private String buildChoices()
	{
		StringBuilder result = new StringBuilder();
		
		originalResponses.clear();

		for (int i = 0; i < responses.size(); i++)
		{
			originalResponses.add(new Response(responses.get(i)));
			
			if (result.length()>0)
				result.append(";");
			
			result.append(responses.get(i).getServerCode());
		}
		
		return result.toString();
	}
	
	/**
	 * Rebuilds the working list as new Response objects made from each baseline entry. This
	 * discards unsaved edits, and later edits leave the baseline untouched.
	 */
	void resetValues()
	{
		responses.clear();
		
		for (int i = 0; i < originalResponses.size(); i++)
			responses.add(new Response(originalResponses.get(i)));
	}
	
	/**
	 * Returns false when isAccounts holds for oldChar. Otherwise it returns true if any working
	 * response's routing equals routing, ignoring case.
	 */
	@Override
	public boolean anyValidRoutingChanges(String routing, String oldChar)
	{
		if (isAccounts(oldChar))
			return false;
		
		for (int i = 0; i < responses.size(); i++)
			if (responses.get(i).routing.equalsIgnoreCase(routing))
				return true;
		
		return false;
	}
	
	/**
	 * Only the working list is rewritten; the baseline keeps the old routing until the next save.
	 */
	@Override
	public void updateRouting(String oldRouting, String newRouting)
	{
		for (int i = 0; i < responses.size(); i++)
		{
			Response response = responses.get(i);
			if (response.routing.equalsIgnoreCase(oldRouting))
				response.routing = newRouting;
		}
	}
}
