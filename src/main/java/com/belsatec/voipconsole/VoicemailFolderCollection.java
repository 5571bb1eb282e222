/*
 * Fetches the voicemail folder list through getVoicemailFolders, wraps each JSON item as a
 * VoicemailFolder, and returns them by index with a cast.
 */
package com.belsatec.voipconsole;

import org.json.JSONObject;

public class VoicemailFolderCollection extends CollectionBase 
{
  public VoicemailFolderCollection() 
  {
    super("getVoicemailFolders");
  }

  @Override
  protected void addItem(JSONObject item) 
  {
    addMember(new VoicemailFolder(item));
    super.addItem(item);
  }

  public VoicemailFolder getVoicemailFolder(int index)
  {
    return (VoicemailFolder) members.get(index);
  }

}
