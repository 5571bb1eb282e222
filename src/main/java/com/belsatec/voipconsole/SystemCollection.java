/*
 * Fixed list of six system call destinations, each an ID with display text, marked valid and
 * key-based as soon as it is built.
 */
package com.belsatec.voipconsole;

public class SystemCollection    extends CollectionBase
{
    public SystemCollection()
    {
        super("");
        addElement("hangup", "Hangup");
        addElement("busy", "Busy");
        addElement("noservice", "Recording: Number not in Service");
        addElement("disconnected", "Recording: Number has been Disconnected");
        addElement("dtmf", "DTMF Test");
        addElement("echo", "ECHO Test");
        this.valid        = true;
        this.useKey     = true;
    }
    
    private void    addElement(String id, String desc)
    {
        this.addMember(new ObjectBase(id, desc));
    }
}
