/*
 * Fetches one mailbox's messages through getVoicemailMessages and, when the task completes, can
 * copy them into the shared voicemail links. process first drops every link for this mailbox and
 * then adds each fetched message, so links for messages no longer returned disappear.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class VoicemailMessageCollection extends CollectionBase {

  public String mailbox;
  public boolean alsoProcess = true;
  public VoicemailMessageCollection(String mailBox) {
    super("getVoicemailMessages");
    mailbox = mailBox;
    sortOrder = 0;
  }

  public VoicemailMessageCollection(String mailBox, boolean process) {
    super("getVoicemailMessages");
    mailbox = mailBox;
    // Passing false skips the automatic processing, so a caller can run process itself with any
    // link collection and choose whether to save.
    alsoProcess = process;
    sortOrder = 0;
  }

  @Override
  public void addExtraParameters() 
  {
    addParam("mailbox", mailbox);
    super.addExtraParameters();
  }

  @Override
  protected void addItem(JSONObject item) 
  {
    addMember(new VoicemailMessage(item));
    super.addItem(item);
  }

  public VoicemailMessage 
  getVoicemailMessage(int i) 
  {
    return (VoicemailMessage)members.get(i);
  }

  @Override
  protected void  
  taskCompleted()
  {
    if(alsoProcess)
    {
      process(true, SystemTypes.getInstance().vmLinks);
    }
  }

  public void 
  process(boolean save, VoicemailLinkCollection vmLinks) 
  {
    vmLinks.removeMailbox(mailbox);
    for(int forEach = 0; forEach < size(); forEach++)
    {
      VoicemailMessage message = getVoicemailMessage(forEach);
      vmLinks.addVM(message);
    }
    if(save)
    {
      vmLinks.save();
    }
    
  }

}
