/*
 * Requests one message's file through getVoicemailMessageFile, sending mailbox, folder, message
 * number and an mp3 format. Each returned item is wrapped as a VoicemailFile, and getFile returns
 * the first, so call it only after an item has arrived.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class VoicemailFileCollection extends CollectionBase {
	public String mailbox;
	public String folder;
	public int number;
	public boolean listened;

	public VoicemailFileCollection(String messageMailbox, String messageFolder, int messageNumber, boolean newMessage)
	{
		super("getVoicemailMessageFile");

		mailbox = messageMailbox;
		folder = messageFolder;
		number = messageNumber;
		listened = newMessage; 
	}

	@Override
	public void addExtraParameters() 
	{
		addParam("mailbox", mailbox);
		addParam("folder", folder);
		addParam("message_num", number);
		addParam("format", "mp3");

		super.addExtraParameters();
	}

	@Override
	protected void addItem(JSONObject item) 
	{
		addMember(new VoicemailFile(item));
		super.addItem(item);
	}

	public VoicemailFile getFile()
	{
		return (VoicemailFile) members.get(0);
	}
}
